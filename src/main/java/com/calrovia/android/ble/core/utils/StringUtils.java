package com.calrovia.android.ble.core.utils;

public final class StringUtils {

    private StringUtils() {
    }

    /**
     * The longest prefix whose UTF-8 form fits in byteLen bytes, never cutting a code point; ""
     * for null.
     */
    public static String trimWithByteLen(String text, int byteLen) {
        if (text == null) {
            return "";
        }
        int end = 0;
        int bytes = 0;
        while (end < text.length()) {
            int codePoint = text.codePointAt(end);
            // These are the UTF-8 byte lengths per code point range. For "aé", byteLen 2 gives
            // "a", because "é" would bring the total to 3 bytes.
            bytes += codePoint < 0x80 ? 1 : codePoint < 0x800 ? 2 : codePoint < 0x10000 ? 3 : 4;
            if (bytes > byteLen) {
                break;
            }
            // charCount is 2 for a surrogate pair, so a pair is never split. A byteLen of 0 or
            // less gives "".
            end += Character.charCount(codePoint);
        }
        return text.substring(0, end);
    }
}
