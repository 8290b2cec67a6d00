/*
 * Big-endian int from four bytes, the lower three masked to 0..255: {0x01,0x02,0x03,0x04} gives
 * 0x01020304. Arrays need four bytes.
 */
package com.calrovia.android.ble.core.utils;

/**
 * Big-endian int conversions.
 */
public final class Ints {

    private Ints() {
    }

    public static int fromBytes(byte b1, byte b2, byte b3, byte b4) {
        return b1 << 24 | (b2 & 0xFF) << 16 | (b3 & 0xFF) << 8 | (b4 & 0xFF);
    }

    /**
     * Reads the first four bytes.
     */
    public static int fromByteArray(byte[] bytes) {
        return fromBytes(bytes[0], bytes[1], bytes[2], bytes[3]);
    }
}
