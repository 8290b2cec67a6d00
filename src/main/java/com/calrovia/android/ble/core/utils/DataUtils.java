/*
 * Static helpers for converting between bytes, hex strings and integers, plus a table-driven CRC
 * over byte arrays. Hex text is parsed either leniently by hexStringToBytes, which drops a
 * trailing odd character, or strictly by decodeHex, which throws on an odd length or a bad digit.
 * The CRC variants reuse formatWithZero and hexStringToBytes to render the checksum as padded hex
 * or as four bytes.
 */
package com.calrovia.android.ble.core.utils;

import com.annimon.stream.Optional;
import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DataUtils {
    public DataUtils() {
    }

    /**
     * Expects an uppercase hex digit and returns its value from 0 to 15; any other character gives
     * -1.
     */
    public static byte charToByte(char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    /**
     * Each byte is widened to a char one at a time, so only ASCII maps as expected. trim() then
     * removes leading and trailing characters up to space, which drops NUL padding. A null array
     * gives "".
     */
    public static String asciiCodeBytes2String(byte[] byteArr) {
        if(byteArr == null) {
            return "";
        } else {
            char[] deviceName = new char[byteArr.length];
            String strName = "";

            for(int i = 0; i < byteArr.length; ++i) {
                deviceName[i] = (char)byteArr[i];
            }

            for(int j = 0; j < deviceName.length; ++j) {
                strName = strName + deviceName[j];
            }

            return strName.trim();
        }
    }

    /**
     * Uppercases first because charToByte only knows uppercase digits. With an odd length the last
     * character is ignored; for example, "0A1" gives {0x0A}. Null or empty input gives null.
     */
    public static byte[] hexStringToBytes(String hexString) {
        if(hexString != null && !hexString.equals("")) {
            hexString = hexString.toUpperCase();
            int length = hexString.length() / 2;
            char[] hexChars = hexString.toCharArray();
            byte[] d = new byte[length];

            for(int i = 0; i < length; ++i) {
                int pos = i * 2;
                d[i] = (byte)(charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
            }

            return d;
        } else {
            return null;
        }
    }

    /**
     * Writes two uppercase digits per byte with no separator; for example, {0x0A, 0xFF} gives
     * "0AFF". A null array gives the text "null".
     */
    public static String byte2hexString(byte[] b) {
        String ret = "";
        if(b == null) {
            return "null";
        } else {
            for(int i = 0; i < b.length; ++i) {
                String hex = Integer.toHexString(b[i] & 255);
                if(hex.length() == 1) {
                    ret = ret + "0" + hex;
                } else {
                    ret = ret + hex;
                }
            }
            return ret.toUpperCase().trim();
        }
    }

    /**
     * Like byte2hexString, but the pairs are joined with dashes, as in "0A-FF", and null gives "".
     */
    public static String byte2hex(byte[] buffer) {
        String h = "";
        if(buffer == null) {
            return "";
        } else {
            for(int i = 0; i < buffer.length; ++i) {
                String temp = Integer.toHexString(buffer[i] & 255);
                if(temp.length() == 1) {
                    temp = "0" + temp;
                }

                h = h + temp;
                if(i < buffer.length - 1) {
                    h = h + "-";
                }
            }

            return h.toUpperCase();
        }
    }

    /**
     * Big-endian: the most significant byte comes first; for example, 0x01020304 gives {1, 2, 3,
     * 4}.
     */
    public static byte[] to4Bytes(int x) {
        byte b1 = (byte)(x >> 24 & 255);
        byte b2 = (byte)(x >> 16 & 255);
        byte b3 = (byte)(x >> 8 & 255);
        byte b4 = (byte)(x & 255);
        return new byte[]{b1, b2, b3, b4};
    }

    public static byte[] to2Bytes(short x) {
        byte b1 = (byte)(x >> 8 & 255);
        byte b2 = (byte)(x & 255);
        return new byte[]{b1, b2};
    }

    /**
     * Reads the first four bytes as a big-endian int and ignores any beyond them. Fewer than four
     * bytes raise an IOException, which is logged and turned into 0.
     */
    public static int toInt(byte[] bytes) {
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        DataInputStream dis = new DataInputStream(bais);

        int value;
        try {
            value = dis.readInt();
        } catch (IOException e) {
            Log.e(EventType.NOR, Optional.ofNullable(e.getMessage()).orElse("NPE"));
            value = 0;
        }
        return value;
    }

    /**
     * The short is sign-extended, so {0xFF, 0xFE} gives -2; fewer than two bytes give 0.
     */
    public static int toShort(byte[] bytes) {
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        DataInputStream dis = new DataInputStream(bais);

        int value;
        try {
            value = dis.readShort();
        } catch (IOException e) {
            e.printStackTrace();
            value = 0;
        }
        return value;
    }

    /**
     * Unlike hexStringToBytes, this accepts either case and throws on an odd length or a non-hex
     * digit, naming the digit's index.
     */
    public static byte[] decodeHex(char[] data) {
        int len = data.length;
        if((len & 1) != 0) {
            throw new RuntimeException("Odd number of characters.");
        } else {
            byte[] out = new byte[len >> 1];
            int i = 0;

            for(int j = 0; j < len; ++j) {
                // j is also advanced inside the loop body, so each pass consumes one pair of
                // characters.
                int f = toDigit(data[j], j) << 4;
                ++j;
                f |= toDigit(data[j], j);
                out[i] = (byte)(f & 255);
                ++i;
            }

            return out;
        }
    }

    /**
     * Left-pads with zeros up to size. A longer string comes back unchanged, and null gives "".
     */
    public static String formatWithZero(String num, int size) {
        String ret = "";
        if(num == null) {
            return "";
        } else {
            for(int i = 0; i < size - num.length(); ++i) {
                ret = ret + "0";
            }

            ret = ret + num;
            return ret;
        }
    }

    /**
     * Spaces are removed before parsing. The checksum is returned as lowercase hex padded to eight
     * digits; for example, 0x1A2B gives "00001a2b".
     */
    public static String get_crc32_string(String systemId) {
        byte[] systemid = hexStringToBytes(systemId.replace(" ", "").toUpperCase());
        long ret = crc32(systemid);
        String retVal = Long.toHexString(ret);
        return formatWithZero(retVal, 8);
    }

    /**
     * Gives the same checksum as four big-endian bytes, obtained by round-tripping through the
     * padded hex string.
     */
    public static byte[] get_crc32_string(byte[] systemid) {
        long ret = crc32(systemid);
        String retVal = Long.toHexString(ret);
        String srsult = formatWithZero(retVal, 8);
        return hexStringToBytes(srsult);
    }

    public static byte[] get_crc32_string(byte[] systemid, boolean isLittle) {
        long ret = crc32(systemid);
        ByteBuffer byteBuffer = ByteBuffer.allocate(4);
        if(isLittle) {
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        } else {
            byteBuffer.order(ByteOrder.BIG_ENDIAN);
        }

        // Masking keeps the low 32 bits, which the int cast then stores in the chosen byte order.
        byteBuffer.putInt((int)(ret & 4294967295L));
        return byteBuffer.array();
    }

    /**
     * Fills each of the 256 slots by shifting the index right eight times, XORing in the
     * polynomial constant whenever the bit shifted out is 1.
     */
    private static void init_crc_table(long[] crc_table) {
        for(int i = 0; i < 256; ++i) {
            long crc = i;

            for(int j = 0; j < 8; ++j) {
                if((crc & 1L) == 1L) {
                    crc = crc >> 1 ^ 3988292384L;
                } else {
                    crc >>= 1;
                }
            }

            crc_table[i] = crc;
        }

    }

    public static long crc32(byte[] buffer) {
        // The table is rebuilt on every call. The register starts at 0 and is returned without a
        // final inversion. Each byte indexes the table with the low eight bits of byte XOR
        // register, so the value stays within 32 bits.
        long[] crc_table = new long[256];
        init_crc_table(crc_table);
        int bufferLength = buffer.length;
        long crc = 0L;
        int n = 0;

        for(int length = bufferLength; n < length; ++n) {
            byte b = buffer[n];
            crc = crc_table[(int)(b ^ crc) & 255] ^ crc >> 8;
        }
        return crc;
    }

    private static int toDigit(char ch, int index) {
        // Character.digit returns -1 for anything that is not a digit in radix 16.
        int digit = Character.digit(ch, 16);
        if(digit == -1) {
            throw new RuntimeException("Illegal hexadecimal character " + ch + " at index " + index);
        } else {
            return digit;
        }
    }
}
