/*
 * Translates between three ways of naming a lock provider: manufacturer names as reported, short
 * local provider strings, and one-byte codes. getProvider maps a manufacturer name to a code,
 * getByteFromProvider maps a local string to a code, and getLocalProviderFromByte turns a code
 * back into a local string. An input that matches no case falls back to ASSA_ABLOY_BYTE or "assa".
 * The abstract class also holds a context and a provider string for subclasses.
 */
package com.melvelia.multilocksdk.helpers;

import android.content.Context;

public abstract class Provider {
	public static final String LOCAL_PROVIDER_MELVELIA = "mtl";
	public static final String LOCAL_PROVIDER_YALE = "yale";
	public static final String LOCAL_PROVIDER_NEMEF = "menef";
	public static final String LOCAL_PROVIDER_VACHETE = "vachetta";
	public static final String LOCAL_PROVIDER_TESSA = "tessa";
	public static final String LOCAL_PROVIDER_ASSA_ABLOY = "assa";
	public static final String LOCAL_PROVIDER_KESO = "keso";
	public static final String LOCAL_PROVIDER_FAB = "fab";
	/**
	 * LOCAL_PROVIDER_DEFAULT and DEFAULT_BYTE are matched by none of these switches. The string
	 * "default" maps to ASSA_ABLOY_BYTE, and byte 0 maps back to "assa".
	 */
	public static final String LOCAL_PROVIDER_DEFAULT = "default";
	public static final String LOCAL_PROVIDER_MTL_TEST = "MTLTest";

	public static final byte MELVELIA_BYTE = 1;
	public static final byte DEFAULT_BYTE = 0;
	public static final byte YALE_BYTE = 2;
	public static final byte NEMEF_BYTE = 3;
	public static final byte VACHETE_BYTE = 4;
	public static final byte TESSA_BYTE = 5;
	public static final byte ASSA_ABLOY_BYTE = 6;
	public static final byte MTL_TEST_BYTE = 7;
	public static final byte KESO_BYTE = 8;
    public static final byte FAB_BYTE = 9;

	protected String provider;
	protected Context context;

	public Provider(Context context) {
		this.context = context;
	}

	/**
	 * Any unlisted manufacturer gets ASSA_ABLOY_BYTE, and this method never returns 0.
	 */
	public static byte getProvider(String manufacturer) {
		byte provider;
		// Matching is exact and case-sensitive, so "Vachette" falls through to the default while
		// both "VACHETTE" and "VACH" give 4. As with any String switch, a null manufacturer throws
		// NullPointerException.
		switch (manufacturer) {
		case "Mul-T-Lock":
			provider = MELVELIA_BYTE;
			break;
		case "Yale":
			provider = YALE_BYTE;
			break;
		case "Nemef":
			provider = NEMEF_BYTE;
			break;
		case "VACHETTE":
		case "VACH":
			provider = VACHETE_BYTE;
			break;
		case "TESA":
			provider = TESSA_BYTE;
			break;
		case "MTLTest":
			provider = MTL_TEST_BYTE;
			break;
		case "KESO":
			provider = KESO_BYTE;
			break;
        case "FAB":
            provider = FAB_BYTE;
            break;
		default:
			provider = ASSA_ABLOY_BYTE;
			break;
		}

		return provider;
	}

	/**
	 * next two methods needs to be united for better support and maintaining
	 */
	public static byte getByteFromProvider(String provider) {
		byte b;
		// Takes the local strings, not manufacturer names: "yale" gives 2, but "Yale" and
		// "default" fall through to 6.
		switch (provider) {
			case LOCAL_PROVIDER_MELVELIA:
				b = MELVELIA_BYTE;
				break;
			case LOCAL_PROVIDER_YALE:
				b = YALE_BYTE;
				break;
			case LOCAL_PROVIDER_ASSA_ABLOY:
				b = ASSA_ABLOY_BYTE;
				break;
            case LOCAL_PROVIDER_FAB:
                b = FAB_BYTE;
                break;
			case LOCAL_PROVIDER_NEMEF:
				b = NEMEF_BYTE;
				break;
			case LOCAL_PROVIDER_TESSA:
				b = TESSA_BYTE;
				break;
			case LOCAL_PROVIDER_VACHETE:
				b = VACHETE_BYTE;
				break;
			case LOCAL_PROVIDER_MTL_TEST:
				b = MTL_TEST_BYTE;
				break;
			case LOCAL_PROVIDER_KESO:
				b = KESO_BYTE;
				break;
			default:
				b = ASSA_ABLOY_BYTE;
		}
		return b;
	}

	/**
	 * For codes 1 to 9 with returnProvider false, getByteFromProvider of the result gives the same
	 * code back; code 0 comes back as 6. With returnProvider true, test code 7 becomes "mtl" and
	 * code 8 becomes "assa", naming the provider they belong to.
	 */
	public static String getLocalProviderFromByte(byte provider, boolean returnProvider) {
		String s;
		switch (provider) {
			case MELVELIA_BYTE:
				s = LOCAL_PROVIDER_MELVELIA;
				break;
			case YALE_BYTE:
				s = LOCAL_PROVIDER_YALE;
				break;
			case NEMEF_BYTE:
				s = LOCAL_PROVIDER_NEMEF;
				break;
			case VACHETE_BYTE:
				s = LOCAL_PROVIDER_VACHETE;
				break;
			case TESSA_BYTE:
				s = LOCAL_PROVIDER_TESSA;
				break;
			case ASSA_ABLOY_BYTE:
				s = LOCAL_PROVIDER_ASSA_ABLOY;
				break;
			case MTL_TEST_BYTE:
				if (returnProvider) {
					s = LOCAL_PROVIDER_MELVELIA;
				} else {
					s = LOCAL_PROVIDER_MTL_TEST;
				}
				break;
			case KESO_BYTE:
				if (returnProvider) {
					s = LOCAL_PROVIDER_ASSA_ABLOY;
				} else {
					s = LOCAL_PROVIDER_KESO;
				}
				break;
            case FAB_BYTE:
                s = LOCAL_PROVIDER_FAB;
                break;
			default:
				// Covers 0, negative bytes and every byte above 9.
				s = LOCAL_PROVIDER_ASSA_ABLOY;
		}
		return s;
	}
}
