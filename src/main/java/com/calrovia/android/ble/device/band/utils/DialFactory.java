/*
 * Turns a downloaded image into a watch-face file for a band. Image fetches the picture once,
 * scales it to the background and preview sizes, and emits both as four-byte-per-pixel arrays.
 * createAlbumDialFile then takes one of two paths. Without a template, imageToRgb565 converts both
 * arrays, and compress wraps them in a package of tag-length-value records with CRC32 fields and a
 * QuickLZ-compressed body. With a template, replaceTemplate patches the bytes in at fixed offsets
 * and recomputes a chain of checksums. The finished bytes are written to a cache file, and its
 * path is emitted.
 */
package com.calrovia.android.ble.device.band.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.core.utils.DataUtils;
import com.calrovia.android.ble.core.utils.StringUtils;
import com.calrovia.android.ble.core.valueobject.DeviceInfo;

import io.reactivex.Observable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class DialFactory {

    /**
     * Waits for getData's two-element list (index 0 background, index 1 preview) and forwards it
     * with the Image's sizes. Both Observables are built with create, so no download or conversion
     * runs until someone subscribes.
     */
    public static Observable<String> createAlbumDialFile(Context context, DeviceInfo deviceInfo, Image image, byte[] template) {
        return image.getData().flatMap(list -> createAlbumDialFile(context, deviceInfo, list.get(0), list.get(1),
                image.bgWidth, image.bgHeight, image.preWidth, image.preHeight, template));
    }

    /**
     * With no template, it builds a new file from RGB565 pixels of the background followed by the
     * preview. With a template, it patches the raw bytes into it. Either way it writes to the
     * external cache dir as WatchFace-Custom.lsf, replacing any earlier file, and emits the path,
     * or the write error.
     */
    public static Observable<String> createAlbumDialFile(Context context, DeviceInfo deviceInfo, byte[] bgData, byte[] previewData,
                                                         int bgWidth, int bgHeight, int preWidth, int preHeight, byte[] template) {
        // Serves both as the output file name and, through compress, as the name stored in the
        // 24-byte field of the 32-byte content descriptor.
        final String fileName = "WatchFace-Custom";
        return Observable.create(emitter -> {
            byte[] buff;
            if (template == null) {
                // Each conversion yields width*height*2+4 bytes; a 240x240 background gives
                // 240*240*2+4 = 115204 bytes.
                byte[] bg = imageToRgb565(bgData, bgWidth, bgHeight);
                byte[] pre = imageToRgb565(previewData, preWidth, preHeight);
                // Background bytes come first and the preview follows, and compress treats the
                // pair as one content block.
                byte[] contentBuff = mergeBytes(bg, pre);
                buff = compress(contentBuff, fileName, deviceInfo);
            } else {
                buff = replaceTemplate(template, bgData, previewData);
            }

            File file = new File(context.getExternalCacheDir() + "/" + fileName + ".lsf");
            try (FileOutputStream outputStream = new FileOutputStream(file)) {
                outputStream.write(buff);
            } catch (Exception e) {
                // The return keeps onNext from running after an error has been signalled.
                emitter.onError(e);
                return;
            }
            emitter.onNext(file.getPath());
        });
    }

    /**
     * 替换模板背景
     */
    static byte[] replaceTemplate(byte[] templateData, byte[] bgData, byte[] previewData) {
        // wrap shares templateData rather than copying it, so the caller's template array is
        // modified in place and is the same array returned at the end.
        ByteBuffer buffer = ByteBuffer.wrap(templateData);
        Log.i(EventType.NOR, "背景图size" + bgData.length);
        Log.i(EventType.NOR, "预览图size" + previewData.length);
        Log.i(EventType.NOR, "模版文件size" + templateData.length);


        Log.i(EventType.NOR, "替换背景和预览图");
        // The lengths are not checked. Writing past the template's capacity throws
        // BufferOverflowException, and a preview longer than 157700 bytes would spill into the
        // background area, which the following put then overwrites.
        buffer.position(2577);
        buffer.put(previewData);
        buffer.position(160277);
        buffer.put(bgData);

        Log.i(EventType.NOR, "替换表盘内容crc");
        // The order of the checksum steps matters: each later range includes offsets written by an
        // earlier step, and each result is stored outside its own range. This first CRC spans both
        // images (2577..680978) and goes to 204 and 681011.
        byte[] crcContent = getCrcArray(buffer, 2577, 680978);
        buffer.position(204);
        buffer.put(crcContent);
        buffer.position(681011);
        buffer.put(crcContent);

        Log.i(EventType.NOR, "替换表盘hederCrc");
        // The range 176..2576 contains offset 204, so this must run after the content CRC is
        // stored; offset 172 lies just outside the range it is written to.
        byte[] crcHeader = getCrcArray(buffer, 176, 2576);
        buffer.position(680979);
        buffer.put(crcHeader);
        buffer.position(172);
        buffer.put(crcHeader);

        Log.i(EventType.NOR, "替换表盘数据Crc");
        // Covers 172..681014, which holds the values just written at 172, 204, 680979 and 681011.
        // Its own targets, 681036, 128 and 55, lie outside the range.
        byte[] crcData = getCrcArray(buffer, 172, 681014);
        buffer.position(681036);
        buffer.put(crcData);
        buffer.position(128);
        buffer.put(crcData);
        buffer.position(55);
        buffer.put(crcData);

        //替换tagResBinVerCrc
        Log.i(EventType.NOR, "替换tagResBinVerCrc");
        // The range 107..139 includes offset 128 from the previous step, so it has to follow the
        // data CRC.
        byte[] tagResBinVerCrc = getCrcArray(buffer, 107, 139);
        buffer.position(103);
        buffer.put(tagResBinVerCrc);

        //替换subBinCrc,binDataCrc
        Log.i(EventType.NOR, "替换subBinCrc,binDataCrc");
        // Runs from 103 to the last byte, taking in the values at 103 and 681036, and is written
        // to three earlier offsets below 103.
        byte[] subBinCrc = getCrcArray(buffer, 103, templateData.length - 1);
        buffer.position(95);
        buffer.put(subBinCrc);
        buffer.position(87);
        buffer.put(subBinCrc);
        buffer.position(27);
        buffer.put(subBinCrc);

        //替换ota文件头crc
        Log.i(EventType.NOR, "替换ota文件头crc");
        // The range 4..102 contains 27, 55, 87 and 95, so it must be the final checksum; the
        // result lands at offset 0.
        byte[] otaHeaderCrc = getCrcArray(buffer, 4, 102);
        buffer.position(0);
        buffer.put(otaHeaderCrc);
        return buffer.array();
    }

    /**
     * Both ends are inclusive: start 176 and end 2576 read 2401 bytes. The buffer's position is
     * left at end+1, which is harmless because every caller sets the position before its next put.
     * A range past the limit throws BufferUnderflowException.
     */
    static byte[] getCrcArray(ByteBuffer byteBuffer, int start, int end) {
        int size = end - start + 1;
        byte[] buffArray = new byte[size];
        byteBuffer.position(start);
        byteBuffer.get(buffArray, 0, size);
        return DataUtils.get_crc32_string(buffArray, true);
    }

    /**
     * Builds the same layout as compress, but the content records are stored uncompressed and
     * every part is logged in hex. Both length/CRC pairs in the config therefore describe the same
     * bytes.
     */
    static byte[] unCompress(byte[] contentBuff, String name, DeviceInfo deviceInfo) {
        String nameStr = StringUtils.trimWithByteLen(name, 24);
        byte[] nameByte = nameStr.getBytes();
        // array() returns the whole 24-byte backing array whatever flip does, so a shorter name is
        // padded with zero bytes.
        ByteBuffer buff = ByteBuffer.allocate(24).put(nameByte);
        buff.flip();
        Log.i(EventType.NOR, "tlvnameByte:" + DataUtils.byte2hex(nameByte));

        // The sizes add up to the 32-byte allocation: 4 bytes for 0x45, 4 for the content length
        // and 24 for the name.
        byte[] descBuf = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(0x45)
                .putInt(contentBuff.length)

                .put(buff.array())
                .array();
        Log.i(EventType.NOR, "tlvdescBuf:" + DataUtils.byte2hex(descBuf));
        byte[] binCrc = DataUtils.get_crc32_string(contentBuff, true);
        Log.i(EventType.NOR, "tlvbinCrc:" + DataUtils.byte2hex(binCrc));

        String version = StringUtils.trimWithByteLen("V001", 4);
        byte[] verBytes = version.getBytes();
        Log.i(EventType.NOR, "tlvverBytes:" + DataUtils.byte2hex(verBytes));
        // The 3 covers the tag byte plus the two-byte length. The 22 covers the fixed fields after
        // the version string: two bytes and five ints.
        byte[] header = ByteBuffer.allocate(3 + 22 + verBytes.length + binCrc.length).order(ByteOrder.LITTLE_ENDIAN)

                .put((byte) OtaTlvTag.resBinVer.tag)
                .putShort((short) 30)
                .put(verBytes)
                .put((byte) 0x31)
                .put((byte) 0x30)
                .putInt(0x7fffffff)

                .putInt(0x45)
                .putInt(contentBuff.length)
                .put(binCrc)

                .putInt(0x01)
                .putInt(0x20)
                .array();
        Log.i(EventType.NOR, "tlvheader:" + DataUtils.byte2hex(header));
        byte[] headerCrc = DataUtils.get_crc32_string(header, true);
        Log.i(EventType.NOR, "tlvheaderCrc:" + DataUtils.byte2hex(headerCrc));

        // The header appears twice, once after its CRC and again after the content, which is why
        // header.length is counted twice in the allocation.
        byte[] contentTlv = ByteBuffer.allocate(headerCrc.length + header.length + descBuf.length + contentBuff.length + header.length).order(ByteOrder.LITTLE_ENDIAN)
                .put(headerCrc)
                .put(header)
                .put(descBuf)
                .put(contentBuff)
                .put(header)
                .array();


        int size = contentTlv.length;
        byte[] contentCrc = DataUtils.get_crc32_string(contentTlv, true);

        // Here the section count is 0 and the platform byte is 0x00, and both length/CRC pairs
        // repeat size and contentCrc.
        byte[] otaConfig = ByteBuffer.allocate(28 + contentCrc.length * 2).order(ByteOrder.LITTLE_ENDIAN)

                .put((byte) OtaTlvTag.binCfg.tag)
                .putShort((short) 33)


                .put((byte) 0x01)//compressType
                .put((byte) 0x00)//platformType
                .put((byte) 0x31)//altNum
                .putInt(0x7fffffff) //altnum

                .putShort((short) 0)//SectionCount
                .putInt(0x67) //m_startAddr
                .putInt(size)//m_lenthAfterUnCompress
                .put(contentCrc)//m_crc

                .putInt(size)//m_lenthAfterUnCompress
                .put(contentCrc)//m_crc

                .putInt(0x07)//PlatformFlag
                .array();

        // The record's length field is the combined size of the resource header and the config
        // that follow it.
        byte[] tlvConfig = ByteBuffer.allocate(3 + header.length + otaConfig.length).order(ByteOrder.LITTLE_ENDIAN)

                .put((byte) OtaTlvTag.subBinDesc.tag)
                .putShort((short) (header.length + otaConfig.length))

                .put(header)
                .put(otaConfig)
                .array();
        Log.i(EventType.NOR, "binDesc:" + DataUtils.byte2hex(tlvConfig));


        String modelStr = StringUtils.trimWithByteLen(deviceInfo.getModelNumber(), deviceInfo.getModelNumber().length());
        byte[] modelByte = modelStr.getBytes();
        Log.i(EventType.NOR, "modelByte:" + DataUtils.byte2hex(modelByte));

        String hardVer = StringUtils.trimWithByteLen("H10", 3);
        byte[] hardVerBytes = hardVer.getBytes();
        Log.i(EventType.NOR, "hardVerBytes:" + DataUtils.byte2hex(hardVerBytes));
        // The 12 covers the tag, the two-byte length, the 0x01 byte and the two ints; the model,
        // hardware and CRC lengths are added on top.
        byte[] descData = ByteBuffer.allocate(12 + modelByte.length + hardVerBytes.length + contentCrc.length).order(ByteOrder.LITTLE_ENDIAN)

                .put((byte) OtaTlvTag.fileDesc.tag)
                .putShort((short) 21)
                .put((byte) 0x01)
                .put(modelByte)
                .put(hardVerBytes)

                .putInt(0x67)
                .putInt(size)
                .put(contentCrc)
                .array();
        Log.i(EventType.NOR, "fileDesc:" + DataUtils.byte2hex(descData));

        byte[] desc = ByteBuffer.allocate(descData.length + tlvConfig.length).order(ByteOrder.LITTLE_ENDIAN)
                .put(descData)
                .put(tlvConfig)
                .array();
        Log.i(EventType.NOR, "tlvContent:" + DataUtils.byte2hex(desc));

        DataUtils.get_crc32_string(desc, true);

        // desc.length is cast to short for the two-byte length field of the hdr record.
        byte[] allBuff = ByteBuffer.allocate(3 + desc.length).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) OtaTlvTag.hdr.tag)
                .putShort((short) desc.length)
                .put(desc)
                .array();
        Log.i(EventType.NOR, "otaheadContent:" + DataUtils.byte2hex(allBuff));


        // Only the first 99 bytes of the hdr record feed this checksum. System.arraycopy throws if
        // allBuff is shorter than 99 bytes.
        byte[] verByte = new byte[99];
        System.arraycopy(allBuff, 0, verByte, 0, 99);
        byte[] tlvDesCrc = DataUtils.get_crc32_string(verByte, true);

        byte[] finalDesc = ByteBuffer.allocate(tlvDesCrc.length + allBuff.length).order(ByteOrder.LITTLE_ENDIAN)
                .put(tlvDesCrc)
                .put(allBuff)
                .array();
        // The result is the 99-byte checksum, then the hdr record, then the uncompressed content
        // records.
        contentBuff = mergeBytes(finalDesc, contentTlv);
        return contentBuff;
    }

    /**
     * Each tag is written as a single byte, followed by a two-byte little-endian length and that
     * many bytes of value.
     */
    enum OtaTlvTag {
        //资源文件描述
        hdr(0x20),

        //资源文件细节描述
        fileDesc(0x01),

        //二进制固件描述
        subBinDesc(0x22),

        //二进制配置
        binCfg(0x03),

        //二进制版本信息 code 区
        codeBinVer(0x04),

        //二进制信息 res 区
        resBinVer(0x05),
        ;

        int tag;

        OtaTlvTag(int tag) {
            this.tag = tag;
        }
    }

    /**
     * Builds the content records, compresses them in 2048-byte chunks, and puts in front a
     * descriptor whose config gives both the compressed size and CRC and the uncompressed size and
     * CRC.
     */
    static byte[] compress(byte[] contentBuff, String name, DeviceInfo deviceInfo) {
        String nameStr = StringUtils.trimWithByteLen(name, 24);
        byte[] nameByte = nameStr.getBytes();
        ByteBuffer buff = ByteBuffer.allocate(24).put(nameByte);
        buff.flip();
        byte[] descBuf = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(0x45)
                .putInt(contentBuff.length)

                .put(buff.array())
                .array();
        byte[] binCrc = DataUtils.get_crc32_string(contentBuff, true);

        String version = StringUtils.trimWithByteLen("V001", 4);
        byte[] verBytes = version.getBytes();

        byte[] header = ByteBuffer.allocate(3 + 22 + verBytes.length + binCrc.length).order(ByteOrder.LITTLE_ENDIAN)

                .put((byte) OtaTlvTag.resBinVer.tag)
                .putShort((short) 30)
                .put(verBytes)
                .put((byte) 0x31)
                .put((byte) 0x30)
                .putInt(0x7fffffff)

                .putInt(0x45)
                .putInt(contentBuff.length)
                .put(binCrc)

                .putInt(0x01)
                .putInt(0x20)
                .array();
        byte[] headerCrc = DataUtils.get_crc32_string(header, true);


        // Layout: header CRC, header, 32-byte descriptor, RGB565 content, header again. This whole
        // array is what gets compressed.
        byte[] contentTlv = ByteBuffer.allocate(headerCrc.length + header.length + descBuf.length + contentBuff.length + header.length).order(ByteOrder.LITTLE_ENDIAN)
                .put(headerCrc)
                .put(header)
                .put(descBuf)
                .put(contentBuff)
                .put(header)
                .array();


        // The uncompressed length is the loop bound. The same size is also written into the config
        // as the length after decompression.
        int size = contentTlv.length;

        contentBuff = contentTlv;


        // Sized for the worst case: every 2048-byte chunk stored raw with its 9-byte block header.
        ByteBuffer bbuf = ByteBuffer.allocate(contentBuff.length + 9 * (contentBuff.length / 2048 + 1)).order(ByteOrder.LITTLE_ENDIAN);

        int pos = 0;
        int qlzSize = 2048;

        do {
            //压缩数据
            int handleLen = Math.min(qlzSize, contentBuff.length - pos);
            byte[] subBytes = new byte[handleLen];
            System.arraycopy(contentBuff, pos, subBytes, 0, subBytes.length);
            byte[] compress = QuickLZ.compress(subBytes, 3);
            // A null or empty result from QuickLZ is skipped, so it adds nothing to the stream.
            if (compress != null && compress.length > 0) {
                bbuf.put(compress);
            }
            pos += qlzSize;
        } while (pos < size);

        // After flip the limit equals the number of compressed bytes written, which becomes len.
        bbuf.flip();
        int len = bbuf.limit();
        contentBuff = new byte[len];
        bbuf.get(contentBuff, 0, contentBuff.length);
        // Two different checksums are used here: contentCrc covers the compressed stream, while
        // contentCrcAlgo covers the uncompressed records.
        byte[] contentCrc = DataUtils.get_crc32_string(contentBuff, true);

        byte[] contentCrcAlgo = DataUtils.get_crc32_string(contentTlv, true);

        // Compressed length and its CRC come first, then uncompressed size and its CRC. Section
        // count 8 and platform byte 0x20 differ from the values unCompress writes.
        byte[] otaConfig = ByteBuffer.allocate(28 + contentCrc.length + contentCrcAlgo.length).order(ByteOrder.LITTLE_ENDIAN)

                .put((byte) OtaTlvTag.binCfg.tag)
                .putShort((short) 33)


                .put((byte) 0x01)//compressType
                .put((byte) 0x20)//platformType
                .put((byte) 0x31)//altNum
                .putInt(0x7fffffff) //altnum

                .putShort((short) 8)//SectionCount
                .putInt(0x67) //m_startAddr
                .putInt(len)//m_lenthAfterUnCompress
                .put(contentCrc)//m_crc

                .putInt(size)//m_lenthAfterUnCompress
                .put(contentCrcAlgo)//m_crc

                .putInt(0x07)//PlatformFlag
                .array();
        Log.i(EventType.NOR, "otaConfig:" + DataUtils.byte2hex(otaConfig));

        byte[] tlvConfig = ByteBuffer.allocate(3 + header.length + otaConfig.length).order(ByteOrder.LITTLE_ENDIAN)

                .put((byte) OtaTlvTag.subBinDesc.tag)
                .putShort((short) (header.length + otaConfig.length))

                .put(header)
                .put(otaConfig)
                .array();

        String modelStr = StringUtils.trimWithByteLen(deviceInfo.getModelNumber(), deviceInfo.getModelNumber().length());
        byte[] modelByte = modelStr.getBytes();
        String hardVer = StringUtils.trimWithByteLen("H10", 3);
        byte[] hardVerBytes = hardVer.getBytes();
        // Unlike unCompress, this descriptor records the compressed length and its CRC.
        byte[] descData = ByteBuffer.allocate(12 + modelByte.length + hardVerBytes.length + contentCrc.length).order(ByteOrder.LITTLE_ENDIAN)

                .put((byte) OtaTlvTag.fileDesc.tag)
                .putShort((short) 21)
                .put((byte) 0x01)
                .put(modelByte)
                .put(hardVerBytes)

                .putInt(0x67)
                .putInt(len)
                .put(contentCrc)
                .array();

        byte[] desc = ByteBuffer.allocate(descData.length + tlvConfig.length).order(ByteOrder.LITTLE_ENDIAN)
                .put(descData)
                .put(tlvConfig)
                .array();

        DataUtils.get_crc32_string(desc);

        byte[] allBuff = ByteBuffer.allocate(3 + desc.length).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) OtaTlvTag.hdr.tag)
                .putShort((short) desc.length)
                .put(desc)
                .array();

        // The same 99-byte prefix checksum as in unCompress. It needs allBuff to be at least 99
        // bytes long.
        byte[] verByte = new byte[99];
        System.arraycopy(allBuff, 0, verByte, 0, 99);
        byte[] tlvDesCrc = DataUtils.get_crc32_string(verByte, true);

        byte[] finalDesc = ByteBuffer.allocate(tlvDesCrc.length + allBuff.length).order(ByteOrder.LITTLE_ENDIAN)
                .put(tlvDesCrc)
                .put(allBuff)
                .array();

        // The final file is the checksum, the hdr record and then the QuickLZ stream, in that
        // order.
        contentBuff = mergeBytes(finalDesc, contentBuff);

        return contentBuff;
    }

    /**
     * Reads four bytes per pixel and writes a 4-byte header followed by two bytes per pixel, row
     * by row.
     */
    static byte[] imageToRgb565(byte[] bytes, int width, int height) {
        // The row stride is four bytes per pixel, which matches the ARGB_8888 arrays produced by
        // getData.
        int index = width * 4;
        ByteBuffer buff = ByteBuffer.allocate(width * height * 2 + 4).order(ByteOrder.LITTLE_ENDIAN);

        // Packs the width from bit 10 and the height from bit 21, with 0x04 in the low bits. For
        // 240x240: 245760 + 4 + 503316480 = 503562244, written little-endian because the order is
        // switched only afterwards.
        int imageInfo = width << 10;
        imageInfo += 0x04;
        imageInfo += height << 21;
        buff.putInt(imageInfo);
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                int pos = index * i + j * 4;
                // Takes the first three of each pixel's four bytes as red, green and blue; the
                // fourth byte is ignored.
                int red = (bytes[pos] & 0xFF);
                int green = (bytes[pos + 1] & 0xFF);
                int blue = (bytes[pos + 2] & 0xFF);

                red = roundedDown(red, 5);//除8
                green = roundedDown(green, 6);//除4
                blue = roundedDown(blue, 5);//除8
                // Rounding can reach 256, for example red 255 becomes 31.875 steps, rounded to
                // 32*8; the clamps pull such values back to the top of the 5- and 6-bit ranges.
                if (red > 248) red = 248;
                if (green > 252) green = 252;
                if (blue > 248) blue = 248;
                // Red is a multiple of 8, so shifting it left by 8 puts its top five bits in
                // 11..15. Green is a multiple of 4, so shifting by 3 lands in 5..10, and blue
                // shifted right by 3 fills 0..4. For example 248/252/248 packs to 0xFFFF.
                int rgb565 = (red << 8 | green << 3 | blue >>> 3);
                // Each pixel is stored high byte first, while the header above was already written
                // little-endian.
                buff.order(ByteOrder.BIG_ENDIAN);
                buff.putShort((short) rgb565);
            }
        }
        return buff.array();
    }

    /**
     * Concatenates the arrays in argument order. A null varargs array gives an empty result.
     */
    static byte[] mergeBytes(byte[]... data) {
        if (data == null) {
            return new byte[0];
        }
        int len = 0;
        for (int i = 0; i < data.length; i++) {
            len += data[i].length;
        }
        byte[] result = new byte[len];
        int pos = 0;
        for (int i = 0; i < data.length; i++) {
            byte[] bytes = data[i];
            for (int i1 = 0; i1 < bytes.length && pos < result.length; i1++) {
                result[pos++] = bytes[i1];
            }
        }
        return result;
    }

    /**
     * Rounds value to the nearest multiple of 2^(8-len). For example 205 with len 5 uses step 8:
     * 25.625 rounds to 26, giving 208.
     */
    static int roundedDown(double value, int len) {
        int step = 1 << (8 - len);
        double scaled = value / step;
        int rounded = (int) Math.floor(scaled);
        // Only a fraction above one half rounds up, so 252 with len 5 gives exactly 31.5 and stays
        // at 31*8 = 248.
        if (scaled * 10 % 10 > 5) rounded++;
        return rounded * step;
    }

    /**
     * Holds the source URL, the two target sizes and the context, and keeps the decoded bitmap
     * after the first download.
     */
    public static class Image {

        private String url;
        /**
         * Stays null until getBitmap succeeds; after that, every later subscription reuses it
         * instead of downloading again.
         */
        private Bitmap bitmap;
        private int bgWidth;
        private int bgHeight;
        private int preWidth;
        private int preHeight;
        private Context context;

        public Image(String url, int bgWidth, int bgHeight, int preWidth, int preHeight, Context context) {
            this.url = url;
            this.bgWidth = bgWidth;
            this.bgHeight = bgHeight;
            this.preWidth = preWidth;
            this.preHeight = preHeight;
            this.context = context;
        }

        /**
         * Scales the same cached bitmap twice, background first and preview second, and emits the
         * raw pixel copies in that order.
         */
        private Observable<List<byte[]>> getData() {
            return getBitmap().flatMap(bitmap -> Observable.create(emitter -> {
                List<byte[]> list = new ArrayList<>();
                Bitmap bitmapImg = zoomImg(bitmap, bgWidth, bgHeight);
                // Because zoomImg always returns ARGB_8888, getByteCount is width*height*4,
                // matching what imageToRgb565 indexes.
                ByteBuffer byteBuffer = ByteBuffer.allocate(bitmapImg.getByteCount());
                bitmapImg.copyPixelsToBuffer(byteBuffer);
                byte[] data = byteBuffer.array();
                list.add(data);
                bitmapImg = zoomImg(bitmap, preWidth, preHeight);
                byteBuffer = ByteBuffer.allocate(bitmapImg.getByteCount());
                bitmapImg.copyPixelsToBuffer(byteBuffer);
                data = byteBuffer.array();
                list.add(data);
                emitter.onNext(list);
            }));
        }

        /**
         * Downloads and decodes the image only once, then caches it in bitmap for later
         * subscriptions. A malformed URL or a failed download is emitted as the error.
         */
        private Observable<Bitmap> getBitmap() {
            return Observable.create(emitter -> {
                if (bitmap == null) {
                    URL imageUrl = null;
                    try {
                        imageUrl = new URL(url);
                    } catch (MalformedURLException e) {
                        emitter.onError(e);
                        return;
                    }
                    try {
                        HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
                        conn.connect();
                        InputStream is = conn.getInputStream();
                        // decodeStream returns null when the stream cannot be decoded, and that
                        // null would be stored in bitmap and emitted.
                        bitmap = BitmapFactory.decodeStream(is);
                        is.close();
                    } catch (IOException e) {
                        emitter.onError(e);
                        return;
                    }
                }
                emitter.onNext(bitmap);
            });
        }

        private Bitmap zoomImg(Bitmap bm, int newWidth, int newHeight) {
            // 获得图片的宽高
            int width = bm.getWidth();
            int height = bm.getHeight();
            // 计算缩放比例
            float scaleWidth = ((float) newWidth) / width;
            float scaleHeight = ((float) newHeight) / height;
            // 取得想要缩放的matrix参数
            Matrix matrix = new Matrix();
            // The two axes are scaled independently, so the aspect ratio is not kept. A 1000x500
            // source sent to 240x240 uses 0.24 horizontally and 0.48 vertically.
            matrix.postScale(scaleWidth, scaleHeight, 0, 0);
            // 得到新的图片
            Bitmap newbm = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(newbm);
            Paint paint = new Paint();
            canvas.drawBitmap(bm, matrix, paint);
            return newbm;
        }
    }
}
