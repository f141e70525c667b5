package com.melvelia.multilocksdk.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.melvelia.multilocksdk.bluetooth.Utils;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Security of the lock link.
 * <ul>
 * <li>A new lock: the app sends a fresh P-256 public key (command 10, 65 bytes, uncompressed) and
 * gets the lock's; both sides compute the ECDH secret. The handshake (command 11) sends the
 * app's 32-byte random and the lock answers with its own random and an IV. The long-term key is
 * HMAC-SHA256(secret, "LTK") and the session key HMAC-SHA256(LTK, "SES" | app random | lock
 * random).</li>
 * <li>A known lock: the long-term key stored for the lock name and the handshake id the lock gave
 * ("BLE_ID" + name in the preferences named {@link #TAG}) are used by the KDF (command 14). The
 * lock answers a 32-byte random and an IV; the session key is HMAC-SHA256(LTK, "KDF" |
 * random).</li>
 * <li>Encrypted frames (command 120) are a 4-byte frame number (little-endian) and the AES-256/GCM
 * ciphertext with its 128-bit tag, the frame number as associated data. Each frame's IV is the IV
 * the lock handed out with the frame number added to its last four bytes; the frames the lock
 * sends use that IV with the top bit of its first byte flipped. Each side numbers its frames from
 * 0 after each new IV and accepts a frame only with a number above the last one it accepted, so a
 * lost frame costs nothing and a replayed one is refused.</li>
 * </ul>
 */
public class SecUtils {
    public static final String TAG = SecUtils.class.getSimpleName();
    private static final String BLE_ID = "BLE_ID";
    private static final String LTK = "LTK";
    private static final String CURVE = "secp256r1";
    private static final int TAG_BITS = 128;

    private static Context mContext;
    private static KeyPair mKeyPair;
    private static byte[] mSecret;
    private static byte[] mHandshakeRandom;
    private static byte[] mLongTermKey;
    private static byte[] mSessionKey;
    private static byte[] mTxIv;
    private static byte[] mRxIv;
    private static long mTxNumber;
    private static long mRxNumber;

    public static void secInit(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * The raw random never goes on the air: its SHA-256 digest is sent in its place.
     */
    public static byte[] manipulateRandom(byte[] random) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(random);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A fresh key pair for each key exchange; its public key in uncompressed form (0x04 | X | Y).
     */
    public static synchronized byte[] getPublicKey() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec(CURVE));
        mKeyPair = generator.generateKeyPair();
        return encodePoint(((ECPublicKey) mKeyPair.getPublic()).getW());
    }

    private static byte[] encodePoint(ECPoint point) {
        byte[] out = new byte[65];
        out[0] = 0x04;
        toFixed(point.getAffineX(), out, 1);
        toFixed(point.getAffineY(), out, 33);
        return out;
    }

    private static void toFixed(BigInteger value, byte[] out, int offset) {
        byte[] bytes = value.toByteArray();
        int length = Math.min(bytes.length, 32);
        System.arraycopy(bytes, bytes.length - length, out, offset + 32 - length, length);
    }

    private static ECPublicKeySpec decodePoint(byte[] encoded, ECParameterSpec params) throws GeneralSecurityException {
        if (encoded == null || encoded.length != 65 || encoded[0] != 0x04) {
            throw new GeneralSecurityException("bad public key");
        }
        BigInteger x = new BigInteger(1, Arrays.copyOfRange(encoded, 1, 33));
        BigInteger y = new BigInteger(1, Arrays.copyOfRange(encoded, 33, 65));
        return new ECPublicKeySpec(new ECPoint(x, y), params);
    }

    /**
     * The lock's public key (answer to command 10): the ECDH secret of this connection.
     */
    public static synchronized void onLockPublicKey(byte[] lockPublicKey) throws GeneralSecurityException {
        if (mKeyPair == null) {
            throw new GeneralSecurityException("no key pair");
        }
        ECParameterSpec params = ((ECPublicKey) mKeyPair.getPublic()).getParams();
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(mKeyPair.getPrivate());
        agreement.doPhase(KeyFactory.getInstance("EC").generatePublic(decodePoint(lockPublicKey, params)), true);
        mSecret = agreement.generateSecret();
        mKeyPair = null;
    }

    /**
     * The random the app sends with the handshake (command 11).
     */
    public static synchronized void setHandshakeRandom(byte[] random) {
        mHandshakeRandom = random == null ? null : random.clone();
    }

    /**
     * The lock's handshake answer: the long-term and session keys of a new pairing.
     */
    public static synchronized boolean onHandshake(byte[] lockRandom) throws GeneralSecurityException {
        if (mSecret == null || mHandshakeRandom == null) {
            return false;
        }
        mLongTermKey = hmac(mSecret, LTK.getBytes());
        mSessionKey = hmac(mLongTermKey, "SES".getBytes(), mHandshakeRandom, lockRandom);
        mSecret = null;
        mHandshakeRandom = null;
        return true;
    }

    /**
     * The lock's KDF answer: the session key from the long-term key stored for this lock.
     */
    public static synchronized boolean onKdf(String lockName, byte[] lockRandom) throws GeneralSecurityException {
        String stored = prefs().getString(LTK + lockName, null);
        if (stored == null) {
            return false;
        }
        mLongTermKey = Base64.decode(stored, Base64.NO_WRAP);
        mSessionKey = hmac(mLongTermKey, "KDF".getBytes(), lockRandom);
        return true;
    }

    private static byte[] hmac(byte[] key, byte[]... parts) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        for (byte[] part : parts) {
            mac.update(part);
        }
        return mac.doFinal();
    }

    public static synchronized void setNextIv2(byte[] iv) {
        if (iv == null || iv.length != 16) {
            Log.e(TAG, "IV must have 16 bytes");
            return;
        }
        mTxIv = iv.clone();
        mRxIv = peerIv(iv);
        mTxNumber = 0;
        mRxNumber = 0;
    }

    /**
     * The IV of the frames the lock sends, from the IV it handed out.
     */
    private static byte[] peerIv(byte[] iv) {
        byte[] peer = iv.clone();
        peer[0] ^= (byte) 0x80;
        return peer;
    }

    public static synchronized void resetNextIv2() {
        mTxIv = null;
        mRxIv = null;
    }

    /**
     * The IV of one frame: the base IV with the frame number added to its last four bytes.
     */
    private static byte[] frameIv(byte[] base, long number) {
        byte[] iv = base.clone();
        long carry = number;
        for (int i = 15; i >= 12; i--) {
            carry += iv[i] & 0xFF;
            iv[i] = (byte) carry;
            carry >>= 8;
        }
        return iv;
    }

    /**
     * A null key or IV means the session's.
     */
    public static synchronized byte[] encrypt2(byte[] key, byte[] data, byte[] iv) throws GeneralSecurityException {
        byte[] base = iv != null ? iv : mTxIv;
        if (base == null) {
            throw new GeneralSecurityException("no IV");
        }
        byte[] number = Utils.toBytes((int) mTxNumber, 4);
        byte[] out = gcm(Cipher.ENCRYPT_MODE, key != null ? key : mSessionKey, frameIv(base, mTxNumber), number, data);
        mTxNumber++;
        byte[] frame = new byte[4 + out.length];
        System.arraycopy(number, 0, frame, 0, 4);
        System.arraycopy(out, 0, frame, 4, out.length);
        return frame;
    }

    public static synchronized byte[] decrypt2(byte[] key, byte[] data, byte[] iv) throws GeneralSecurityException {
        byte[] base = iv != null ? iv : mRxIv;
        if (base == null || data == null || data.length < 4) {
            throw new GeneralSecurityException("no IV or short frame");
        }
        byte[] number = Arrays.copyOfRange(data, 0, 4);
        long value = Utils.toInt(number) & 0xFFFFFFFFL;
        if (value < mRxNumber) {
            throw new GeneralSecurityException("frame number already used");
        }
        byte[] out = gcm(Cipher.DECRYPT_MODE, key != null ? key : mSessionKey, frameIv(base, value), number,
                Arrays.copyOfRange(data, 4, data.length));
        mRxNumber = value + 1;
        return out;
    }

    private static byte[] gcm(int mode, byte[] key, byte[] iv, byte[] aad, byte[] data) throws GeneralSecurityException {
        if (key == null || iv == null || data == null) {
            throw new GeneralSecurityException("no session key or IV");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
        cipher.updateAAD(aad);
        return cipher.doFinal(data);
    }

    public static void setPersistentHandshakeId(String lockName, byte id) {
        prefs().edit().putInt(BLE_ID + lockName, id).apply();
    }

    /**
     * -1 when the lock gave this app no handshake id.
     */
    public static byte getPersistentHandshakeId(String lockName) {
        return (byte) prefs().getInt(BLE_ID + lockName, -1);
    }

    /**
     * Keeps the long-term key of this connection for the lock, for the KDF of the next ones.
     */
    public static synchronized void storePersistentForLock(String lockName) {
        if (mLongTermKey != null) {
            prefs().edit().putString(LTK + lockName, Base64.encodeToString(mLongTermKey, Base64.NO_WRAP)).apply();
        }
    }

    private static SharedPreferences prefs() {
        return mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
    }
}
