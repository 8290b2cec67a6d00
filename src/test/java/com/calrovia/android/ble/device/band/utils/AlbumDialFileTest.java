/*
 * Builds an album dial file from seeded random RGBA pixels for a 40 by 40 background and an 8 by 8
 * preview, then reads the file back and checks that its body is a run of stored QuickLZ blocks.
 * The blocks are walked by their own length fields, decoded with DialBytesTest.decompress and
 * joined. The RGB565 images must sit in that joined content right after a 69-byte prefix.
 */
package com.calrovia.android.ble.device.band.utils;

import android.content.Context;

import com.calrovia.android.ble.core.valueobject.DeviceInfo;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

public class AlbumDialFileTest {

    @Test
    public void anAlbumDialFileOfNoiseHoldsStoredBlocksThatDecodeBackToTheImages() throws Exception {
        File dir = Files.createTempDirectory("dial").toFile();
        Context context = mock(Context.class);
        // DialFactory writes into the external cache directory, so the path asserted below lies in
        // the temporary directory.
        when(context.getExternalCacheDir()).thenReturn(dir);
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setModelNumber("LS460");
        // A fixed seed gives the same pixel bytes on every run.
        Random random = new Random(3);
        byte[] background = new byte[40 * 40 * 4];
        byte[] preview = new byte[8 * 8 * 4];
        random.nextBytes(background);
        random.nextBytes(preview);

        String path = DialFactory.createAlbumDialFile(context, deviceInfo, background, preview, 40, 40, 8, 8, null).blockingFirst();
        assertEquals(new File(dir, "WatchFace-Custom.lsf").getPath(), path);
        ByteBuffer file = ByteBuffer.wrap(Files.readAllBytes(new File(path).toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // The blocks start where the file's descriptor says (0x67 with a 5-character model).
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        // Bytes 1 to 4 of each block hold its little-endian total length, which is both the slice
        // size and the step to the next block; the loop ends at the file's limit.
        for (int at = 0x67; at < file.limit(); at += file.getInt(at + 1)) {
            byte[] block = Arrays.copyOfRange(file.array(), at, at + file.getInt(at + 1));
            assertEquals(0x4E, block[0]);
            content.write(DialBytesTest.decompress(block, new HashSet<>()));
        }
        byte[] images = DialFactory.mergeBytes(DialFactory.imageToRgb565(background, 40, 40), DialFactory.imageToRgb565(preview, 8, 8));
        assertEquals(4 + 33 + 32 + images.length + 33, content.size());
        // 69 is 4 + 33 + 32, the content bytes that come before the images in the size sum above.
        assertArrayEquals(images, Arrays.copyOfRange(content.toByteArray(), 69, 69 + images.length));
    }
}
