/*
 * Joins any number of byte arrays into one new array, in argument order.
 */
package com.calrovia.android.ble.core.utils;

/**
 * bytes 工具类
 *
 */
public final class Bytes {

    private Bytes() {
    }

    /**
     * 将多个字节数组拼在一起
     *
     * @param byteBuffer byte数组
     * @return 合并后的数据
     */
    public static byte[] concat(byte[]... byteBuffer) {
        // Two passes: the lengths are summed first so the result is allocated once, then each
        // array is copied at a running offset. For example, {1,2} and {3} give {1,2,3}, and no
        // arguments give an empty array.
        int length = 0;
        for (byte[] bytes : byteBuffer) {
            length += bytes.length;
        }
        byte[] joined = new byte[length];

        int currentIndex = 0;
        for (byte[] bytes : byteBuffer) {
            System.arraycopy(bytes, 0, joined, currentIndex, bytes.length);
            currentIndex += bytes.length;
        }
        return joined;
    }
}
