/*
 * Reads a byte as 0..255, so (byte) 0xFF gives 255.
 */
package com.calrovia.android.ble.core.utils;

public final class UnsignedBytes {

    private UnsignedBytes() {
    }

    public static int toInt(byte value) {
        return value & 0xFF;
    }
}
