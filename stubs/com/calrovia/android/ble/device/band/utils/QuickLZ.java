/*
 * Compresses a whole array into one level 3 block and returns it with its 9-byte header. QuickLZ's
 * own Java compress throws a RuntimeException for a level other than 1 or 3 and writes a level 1
 * block for level 1, while this stub never reads the level.
 */
package com.calrovia.android.ble.device.band.utils;

import java.util.Arrays;

/**
 * Stands in for the QuickLZ compression library (QuickLZ 1.5 level 3 block format, as
 * DialFactory uses it). Written from the project's format notes, not from QuickLZ's source:
 * each call compresses one self-describing block with fresh state.
 */
public class QuickLZ {

    private static final int HEADER_LENGTH = 9;

    private static final int ITEMS_PER_CONTROL_WORD = 31;

    private static final int MAX_OFFSET = 131071;

    private static final int MAX_LENGTH = 258;

    private static final int HASH_SIZE = 4096;

    private static final int MAX_CANDIDATES = 64;

    /**
     * Only level 3 is produced, whatever the level asked for.
     */
    public static byte[] compress(byte[] source, int level) {
        int n = source.length;
        byte[] out = new byte[HEADER_LENGTH + n + (n / ITEMS_PER_CONTROL_WORD + 1) * 4];
        int[] head = new int[HASH_SIZE];
        Arrays.fill(head, -1);
        int[] previous = new int[n];
        int hashed = 0;
        int dst = HEADER_LENGTH;
        int controlPos = 0;
        int control = 0;
        int items = ITEMS_PER_CONTROL_WORD;
        int i = 0;
        while (i < n) {
            if (items == ITEMS_PER_CONTROL_WORD) {
                if (i > 0) {
                    putLittleEndian(out, controlPos, control | 1 << 31, 4);
                }
                controlPos = dst;
                dst += 4;
                control = 0;
                items = 0;
            }
            int length = 0;
            int offset = 0;
            // A match starts at n - 11 at the latest and ends by n - 4.
            if (i <= n - 11) {
                for (; hashed < i; hashed++) {
                    int h = hash(source, hashed);
                    previous[hashed] = head[h];
                    head[h] = hashed;
                }
                int limit = Math.min(MAX_LENGTH, n - 4 - i);
                int candidates = 0;
                for (int j = head[hash(source, i)]; j >= 0 && i - j <= MAX_OFFSET && candidates < MAX_CANDIDATES; j = previous[j], candidates++) {
                    int l = 0;
                    while (l < limit && source[j + l] == source[i + l]) {
                        l++;
                    }
                    if (i - j >= 3 && l > length) {
                        length = l;
                        offset = i - j;
                    }
                }
            }
            if (length >= 3) {
                control |= 1 << items;
                dst = putMatch(out, dst, length, offset);
                i += length;
            } else {
                out[dst++] = source[i++];
            }
            items++;
        }
        if (n > 0) {
            putLittleEndian(out, controlPos, control | 1 << 31, 4);
        }
        if (dst >= n + HEADER_LENGTH) {
            byte[] stored = new byte[n + HEADER_LENGTH];
            System.arraycopy(source, 0, stored, HEADER_LENGTH, n);
            return header(stored, 0x4E, n);
        }
        return header(Arrays.copyOf(out, dst), 0x4F, n);
    }

    private static int hash(byte[] source, int i) {
        int value = (source[i] & 0xFF) | (source[i + 1] & 0xFF) << 8 | (source[i + 2] & 0xFF) << 16;
        return (value * 0x9E3779B1 >>> 20) & (HASH_SIZE - 1);
    }

    /**
     * Writes the shortest encoding that holds the match.
     */
    private static int putMatch(byte[] out, int dst, int length, int offset) {
        if (length == 3 && offset <= 63) {
            return putLittleEndian(out, dst, offset << 2, 1);
        }
        if (length == 3 && offset <= 16383) {
            return putLittleEndian(out, dst, offset << 2 | 1, 2);
        }
        if (length <= 18 && offset <= 1023) {
            return putLittleEndian(out, dst, (length - 3) << 2 | offset << 6 | 2, 2);
        }
        if (length <= 33) {
            return putLittleEndian(out, dst, (length - 2) << 2 | offset << 7 | 3, 3);
        }
        return putLittleEndian(out, dst, (length - 3) << 7 | offset << 15 | 3, 4);
    }

    private static int putLittleEndian(byte[] out, int dst, int value, int bytes) {
        for (int k = 0; k < bytes; k++) {
            out[dst++] = (byte) (value >>> (8 * k));
        }
        return dst;
    }

    private static byte[] header(byte[] block, int flags, int rawSize) {
        block[0] = (byte) flags;
        putLittleEndian(block, 1, block.length, 4);
        putLittleEndian(block, 5, rawSize, 4);
        return block;
    }
}
