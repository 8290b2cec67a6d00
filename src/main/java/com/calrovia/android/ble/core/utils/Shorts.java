/*
 * Turns a short into bytes by handing it to DataUtils.to2Bytes.
 */
package com.calrovia.android.ble.core.utils;

public final class Shorts {

    private Shorts() {
    }

    /**
     * Big-endian.
     */
    public static byte[] toByteArray(short value) {
        return DataUtils.to2Bytes(value);
    }
}
