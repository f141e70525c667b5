package com.melvelia.multilocksdk.bluetooth;

/**
 * Integer fields of the lock's frames, little-endian (lowest byte first), as the lock sends
 * lengths, chunk numbers and error codes.
 */
public class Utils {

    public static byte[] toBytes(int value, int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length && i < 4; i++) {
            bytes[i] = (byte) (value >> (8 * i));
        }
        return bytes;
    }

    public static int toInt(byte[] bytes) {
        int value = 0;
        for (int i = 0; i < bytes.length && i < 4; i++) {
            value |= (bytes[i] & 0xFF) << (8 * i);
        }
        return value;
    }
}
