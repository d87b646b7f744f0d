package com.huawei.opengauss.jdbc.util;

/**
 * Big-endian conversion between int and bytes.
 */
public class ByteConverter {
    /**
     * Writes a 4-byte big-endian int.
     *
     * @param target the array to write into
     * @param idx where the 4 bytes start
     * @param value the value
     */
    public static void int4(byte[] target, int idx, int value) {
        target[idx] = (byte) (value >>> 24);
        target[idx + 1] = (byte) (value >>> 16);
        target[idx + 2] = (byte) (value >>> 8);
        target[idx + 3] = (byte) value;
    }

    /**
     * Reads a 4-byte big-endian int.
     *
     * @param bytes the array to read from
     * @param idx where the 4 bytes start
     * @return the value
     */
    public static int int4(byte[] bytes, int idx) {
        return ((bytes[idx] & 255) << 24) | ((bytes[idx + 1] & 255) << 16) | ((bytes[idx + 2] & 255) << 8)
                | (bytes[idx + 3] & 255);
    }
}
