/*
 * Packs lock names into 16-byte records and reads them back. findSuitEncoding tries a fixed list
 * of charsets and picks the first one that encodes the name and decodes it back unchanged.
 * buildLockName then writes that charset's sign byte followed by the encoded name, padded with
 * spaces. readLockName reverses this using the sign byte. The remaining helpers trim a string to a
 * byte length, test its length and strip a leading sign character.
 */
package com.melvelia.multilocksdk.helpers;

import android.util.Log;

import hugo.weaving.DebugLog;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;

public class StringUtils {
    private static final String TAG = StringUtils.class.getSimpleName();

    public static final String EASTERN_EUROPE_ENCODING = "Windows-1250";
    public static final String FRENCH_ENCODING = "Windows-1252";
    public static final String ARABIC_ENCODING = "Windows-1256";
    public static final String LATIN_ENCODING = "ISO-8859-1";
    public static final String CHINESE_ENCODING = "GB18030";
    public static final String RUSSIAN_ENCODING = "Windows-1251";
    public static final String TURKISH_ENCODING = "Windows-1254";
    public static final String HEBREW_ENCODING = "Windows-1255";
    public static final String UTF_8_ENCODING = "UTF-8";

    /**
     * Each sign is an ASCII letter stored as byte 0 of a name record, and readLockName uses it to
     * pick the charset for decoding.
     */
    public static final int EASTERN_EUROPE_BYTE = 'E';
    public static final int FRENCH_BYTE = 'F';
    public static final int TURKISH_BYTE = 'T';
    public static final int ARABIC_BYTE = 'A';
    public static final int HEBREW_BYTE = 'H';
    public static final int CHINESE_BYTE = 'C';
    public static final int RUSSIAN_BYTE = 'R';
    public static final int LATIN_BYTE = 'L';
    //Has to be in ASCII
    public static final int UTF_8_BYTE = '^';

    /**
     * The two maps are inverses of each other, filled in the static block below.
     */
    private static final HashMap<Byte, String> ENCODING_SIGN_ENCODING = new HashMap<Byte, String>();
    private static final HashMap<String, Byte> ENCODING_TO_SIGN_ENCODING = new HashMap<String, Byte>();

    static {
        ENCODING_SIGN_ENCODING.put((byte) EASTERN_EUROPE_BYTE, EASTERN_EUROPE_ENCODING);
        ENCODING_SIGN_ENCODING.put((byte) HEBREW_BYTE, HEBREW_ENCODING);
        ENCODING_SIGN_ENCODING.put((byte) TURKISH_BYTE, TURKISH_ENCODING);
        ENCODING_SIGN_ENCODING.put((byte) FRENCH_BYTE, FRENCH_ENCODING);
        ENCODING_SIGN_ENCODING.put((byte) CHINESE_BYTE, CHINESE_ENCODING);
        ENCODING_SIGN_ENCODING.put((byte) RUSSIAN_BYTE, RUSSIAN_ENCODING);
        ENCODING_SIGN_ENCODING.put((byte) ARABIC_BYTE, ARABIC_ENCODING);
        ENCODING_SIGN_ENCODING.put((byte) LATIN_BYTE, LATIN_ENCODING);
        ENCODING_SIGN_ENCODING.put((byte) UTF_8_BYTE, UTF_8_ENCODING);

        ENCODING_TO_SIGN_ENCODING.put(EASTERN_EUROPE_ENCODING, (byte) EASTERN_EUROPE_BYTE);
        ENCODING_TO_SIGN_ENCODING.put(FRENCH_ENCODING, (byte) FRENCH_BYTE);
        ENCODING_TO_SIGN_ENCODING.put(HEBREW_ENCODING, (byte) HEBREW_BYTE);
        ENCODING_TO_SIGN_ENCODING.put(RUSSIAN_ENCODING, (byte) RUSSIAN_BYTE);
        ENCODING_TO_SIGN_ENCODING.put(CHINESE_ENCODING, (byte) CHINESE_BYTE);
        ENCODING_TO_SIGN_ENCODING.put(TURKISH_ENCODING, (byte) TURKISH_BYTE);
        ENCODING_TO_SIGN_ENCODING.put(ARABIC_ENCODING, (byte) ARABIC_BYTE);
        ENCODING_TO_SIGN_ENCODING.put(LATIN_ENCODING, (byte) LATIN_BYTE);
        ENCODING_TO_SIGN_ENCODING.put(UTF_8_ENCODING, (byte) UTF_8_BYTE);

    }

    /**
     * Order decides the result, because findSuitEncoding returns the first charset that fits. A
     * plain ASCII name such as "Door" therefore gets Windows-1250 and sign 'E', and UTF-8 is tried
     * last.
     */
    private static final String[] encodingKeys = {
            EASTERN_EUROPE_ENCODING,
            FRENCH_ENCODING,
            HEBREW_ENCODING,
            RUSSIAN_ENCODING,
            CHINESE_ENCODING,
            TURKISH_ENCODING,
            ARABIC_ENCODING,
            LATIN_ENCODING,
            UTF_8_ENCODING
    };

    /**
     * Cuts name to at most maxBytes bytes in the default charset, dropping whole characters from
     * its end, so none is split by the cut.
     */
    public static String cutToBytes(String name, int maxBytes) {
        while (name.getBytes().length > maxBytes) {
            // Each pass removes one whole code point, so a surrogate pair goes as a unit. With
            // UTF-8, "abcé" is 5 bytes; a limit of 4 drops "é" and leaves "abc".
            name = name.substring(0, name.offsetByCodePoints(name.length(), -1));
        }
        return name;
    }

    /**
     * Builds the byte array of lock name.
     * @param name - New lock name.
     * @return byte array of the lock name - if name is encodable.
     */
    @DebugLog
    public static byte[] buildLockName(String name) {
        byte[] groundByteChar;
        byte[] encodingByte;
        Byte encodingByteRep;
        byte[] offeredArr;

        try {
            encodingByteRep = findSuitEncoding(name);
            encodingByte = new byte[1];
            // When no charset fits, findSuitEncoding returns null, and unboxing it here throws the
            // NullPointerException that is caught below.
            encodingByte[0] = encodingByteRep;
        } catch (NullPointerException e) { //No encoding could be found;
            return null;
        }

        ByteBuffer encodedBuffer;
        CharBuffer nameBuffer = CharBuffer.wrap(name);
        Charset c = Charset.forName(ENCODING_SIGN_ENCODING.get(encodingByteRep));
        encodedBuffer = c.encode(nameBuffer);
        // The encoder's backing array can be longer than the bytes it produced, so only bytes up
        // to the limit are kept.
        groundByteChar = Arrays.copyOf(encodedBuffer.array(), encodedBuffer.limit());

        offeredArr = new byte[16];

        // This array needs to be filled with spaces, so devices won't delete the dead characters.
        Arrays.fill(offeredArr, (byte) ' ');

        System.arraycopy(encodingByte, 0, offeredArr, 0, 1);
        // Layout: byte 0 is the sign, bytes 1 to 12 hold the name, and the rest stay spaces.
        // "Front door" is 10 bytes in Windows-1250, giving 'E', the 10 name bytes and 5 spaces. A
        // name needing more than 12 bytes gives null.
        if (groundByteChar.length > 12) {
            return null; // Name too long
        }
        System.arraycopy(groundByteChar, 0, offeredArr, 1, groundByteChar.length);

        return offeredArr;
    }

    @DebugLog
    private static Byte findSuitEncoding(String name) {

        Charset c;
        ByteBuffer encodedBuffer;
        ByteBuffer groundBuffer;
        CharBuffer outputBuffer;
        byte[] groundByteChar;
        boolean isCorrect = false;

        for (String encoding : encodingKeys) {
            c = Charset.forName(encoding);
            encodedBuffer = c.encode(name);
            groundByteChar = Arrays.copyOf(encodedBuffer.array(), encodedBuffer.limit());
            groundBuffer = ByteBuffer.wrap(groundByteChar);
            outputBuffer = c.decode(groundBuffer);
            // A charset that cannot map a character replaces it, so the decoded text no longer
            // equals the name and the next charset is tried.
            if (name.equals(outputBuffer.toString())) {
                String nameOut = outputBuffer.toString();
                // Only the last character decides the result
                for (char s : nameOut.toCharArray()) {
                    // 26 is the ASCII substitute control character and 63 is '?'. Because only the
                    // last character counts, a name ending in '?' is rejected by every charset. An
                    // empty name leaves isCorrect false and also gets null.
                    if ((s == 26 || s == 63)) {
                        isCorrect = false;
                    } else {
                        isCorrect = true;
                    }
                }

                if (isCorrect) {
                    return ENCODING_TO_SIGN_ENCODING.get(encoding);
                }
            }
        }
        return null;
    }

    public static String readLockName(byte encodingSign, byte[] name) {
        CharBuffer decodedBuffer;
        ByteBuffer groundBuffer;
        String encodingStr = ENCODING_SIGN_ENCODING.get(encodingSign);
        if (encodingStr == null) {
            // An unknown sign byte makes the bytes decode with the platform's default charset.
            return new String(name);
        }
        Charset c = Charset.forName(encodingStr);
        groundBuffer = ByteBuffer.wrap(name);
        // Nothing here trims, so padding spaces passed in with the name come back as trailing
        // spaces.
        decodedBuffer = c.decode(groundBuffer);

        return decodedBuffer.toString();
    }

    public static boolean isOldNameFound(String name) {
        // True for any name longer than 3 characters.
        return name.length() > 3;
    }

    public static String removeNewNameByte(String name) {
        for (byte encoding : ENCODING_SIGN_ENCODING.keySet()) {
            Log.d(TAG, "Encoding : " + encoding);

            try {
                // Every sign is ASCII, so each one decodes to a single character. At most one
                // leading character is removed: "EFront" becomes "Front", and so does any name
                // that starts with one of the nine sign characters.
                if (name.startsWith(new String(new byte[]{encoding}, "UTF-8"))) {
                    name = name.substring(1);
                    break;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return name;
    }
}
