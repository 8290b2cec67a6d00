/*
 * Turns a hexadecimal device ID into a decimal serial number built from two zero-padded,
 * eight-digit halves.
 */
package com.calrovia.android.ble.core.utils;

import android.text.TextUtils;

/**
 * 单位转换工具类
 *
 */
public class ConvertUtil {
    /**
     * 将16位硬件物理设备ID转换为16位的设备SN码
     *
     * @param deviceId 16位硬件设备ID
     * @return 设备SN码
     */
    public static String converDeviceIdToDeviceSNFor16Digits(String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            return null;
        }

        //把设备ID的前6个十六进制字符转换成10进制数据
        String highCode = String.valueOf(Integer.parseInt(deviceId.substring(0, 6), 16));
        // Six hex digits are at most 16777215, so the high half never exceeds eight digits; for
        // example, "0000FF" becomes 255 and is padded to "00000255".
        if (highCode.length() < 8) {
            highCode = getX0(8 - highCode.length()) + highCode;
        }

        // Everything after the sixth character is read as one int, so it must fit in a signed int.
        // The result can reach ten digits, and padding never shortens it; for example,
        // "000000000A" becomes "00000010".
        String lowCode = String.valueOf(Integer.parseInt(deviceId.substring(6), 16));
        if (lowCode.length() < 8) {
            lowCode = getX0(8 - lowCode.length()) + lowCode;
        }

        return highCode + lowCode;
    }

    /**
     * 根据位数i，生成补位的“0”字符串。例如补8位，则输出”00000000“
     *
     * @param i 需要补的位数
     * @return 由i个“0”组成的字符串
     */
    private static String getX0(int i) {
        // A count of zero or less gives an empty string.
        if (i <= 0) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (int j = 0; j < i; j++) {
            stringBuilder.append("0");
        }
        return stringBuilder.toString();
    }
}
