/*
 * Checks StringUtils.trimWithByteLen on multi-byte UTF-8 text, and checks QuickLZ.compress at
 * level 3 by decoding its blocks with decompress. Text built from repeated words must shrink below
 * half its size and use all five match forms. Zeros must round-trip, and random noise and an
 * 11-byte input must come out as stored blocks. AlbumDialFileTest reuses decompress to read dial
 * files.
 */
package com.calrovia.android.ble.device.band.utils;

import com.calrovia.android.ble.core.utils.StringUtils;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The bytes DialFactory builds a dial file from: names trimmed to a UTF-8 length, and QuickLZ
 * blocks, checked with a decoder written from the block format notes.
 */
public class DialBytesTest {

    @Test
    public void trimWithByteLenKeepsWholeCodePoints() {
        // "中" and "文" take three UTF-8 bytes each, so "a中文" is 7 bytes; a 6-byte limit drops "文"
        // whole instead of cutting it.
        assertEquals("a中", StringUtils.trimWithByteLen("a中文", 6));
        assertEquals("a中文", StringUtils.trimWithByteLen("a中文", 7));
        // The emoji is 4 bytes, so a 3-byte limit keeps nothing of it.
        assertEquals("", StringUtils.trimWithByteLen("😀b", 3));
        assertEquals("😀", StringUtils.trimWithByteLen("😀b", 4));
        assertEquals("", StringUtils.trimWithByteLen(null, 4));
    }

    @Test
    public void quickLzBlocksDecodeBackToTheirInput() {
        Random random = new Random(7);
        String[] words = {"band", "sleep", "heart", "rate", "step", "dial", "watch", "alarm"};
        StringBuilder text = new StringBuilder("xyz-xyz+");
        while (text.length() < 1800) {
            text.append(words[random.nextInt(words.length)]).append(" ,.;".charAt(random.nextInt(4)));
            if (random.nextInt(20) == 0) {
                text.append(random.nextInt(100000));
            }
        }
        text.append(text.substring(0, 240));
        byte[] noise = new byte[2048];
        random.nextBytes(noise);

        Set<Integer> forms = new HashSet<>();
        byte[] textBytes = text.toString().getBytes();
        byte[] block = QuickLZ.compress(textBytes, 3);
        assertEquals(0x4F, block[0]);
        assertTrue(block.length < textBytes.length / 2);
        assertArrayEquals(textBytes, decompress(block, forms));
        assertEquals(new HashSet<>(Arrays.asList(1, 2, 12, 3, 4)), forms);

        assertArrayEquals(new byte[2048], decompress(QuickLZ.compress(new byte[2048], 3), forms));
        byte[] stored = QuickLZ.compress(noise, 3);
        assertEquals(0x4E, stored[0]);
        assertArrayEquals(noise, decompress(stored, forms));
        assertEquals(0x4E, QuickLZ.compress("abcabcabcab".getBytes(), 3)[0]);
    }

    /**
     * Decodes one block; forms collects the match encodings met (1, 2, 12, 3 and 4 bytes long,
     * 12 for the two-byte form that carries a length).
     */
    static byte[] decompress(byte[] block, Set<Integer> forms) {
        // Header layout: byte 0 is the kind, bytes 1 to 4 the block's own length, bytes 5 to 8 the
        // decoded size; data starts at 9.
        assertEquals(block.length, le(block, 1, 4));
        int size = le(block, 5, 4);
        byte[] out = new byte[size];
        if (block[0] == 0x4E) {
            System.arraycopy(block, 9, out, 0, size);
            assertEquals(size + 9, block.length);
            return out;
        }
        int src = 9;
        int dst = 0;
        int control = 0;
        // Starting at 31 makes the first pass read a control word.
        int items = 31;
        while (dst < size) {
            if (items == 31) {
                control = le(block, src, 4);
                // A negative word means bit 31 is set as a marker, so each word flags 31 items in
                // bits 0 to 30: 0 for a literal byte, 1 for a match.
                assertTrue(control < 0);
                src += 4;
                items = 0;
            }
            if ((control >>> items++ & 1) == 0) {
                out[dst++] = block[src++];
                continue;
            }
            int first = block[src] & 0xFF;
            int form;
            int length = 3;
            int offset;
            // The low two bits of the first byte pick the form; for example, a two-byte value
            // 0x0106 has low bits 2, length (65 & 15) + 3 = 4 and offset 0x0106 >>> 6 = 4.
            if ((first & 3) == 0) {
                form = 1;
                offset = first >>> 2;
            } else if ((first & 3) == 1) {
                form = 2;
                offset = le(block, src, 2) >>> 2;
            } else if ((first & 3) == 2) {
                form = 12;
                length = (le(block, src, 2) >>> 2 & 15) + 3;
                offset = le(block, src, 2) >>> 6;
            } else if ((first >>> 2 & 31) != 0) {
                form = 3;
                length = (le(block, src, 3) >>> 2 & 31) + 2;
                offset = le(block, src, 3) >>> 7;
            } else {
                form = 4;
                length = (le(block, src, 4) >>> 7 & 255) + 3;
                offset = le(block, src, 4) >>> 15;
            }
            forms.add(form);
            // form % 10 gives the bytes the match used: 1, 2, 2, 3 or 4.
            src += form % 10;
            // A match needs an offset of at least 3, must start no later than 11 bytes before the
            // end, and must leave the last 4 output bytes to literals.
            assertTrue(offset >= 3 && dst <= size - 11 && dst + length <= size - 4);
            for (int k = 0; k < length; k++, dst++) {
                // Copying byte by byte lets a match overlap its own output, so offset 3 with
                // length 9 repeats a 3-byte pattern three times.
                out[dst] = out[dst - offset];
            }
        }
        // The whole block must be consumed, with no bytes left over.
        assertEquals(block.length, src);
        return out;
    }

    private static int le(byte[] bytes, int from, int count) {
        int value = 0;
        for (int k = count - 1; k >= 0; k--) {
            // Bytes are read from the last one down, giving little-endian order: 0x34 then 0x12
            // yields 0x1234, and four bytes with the top bit set give a negative int.
            value = value << 8 | bytes[from + k] & 0xFF;
        }
        return value;
    }
}
