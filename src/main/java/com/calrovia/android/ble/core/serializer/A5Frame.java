/*
 * Parses the frames of one framing variant. A header frame is marked by the top bit of its first
 * byte and carries the packet serial number, total length, frame number, command version and
 * command. Any other frame carries a 1-based frame number followed by payload. Payload is kept as
 * hex in data, and verify later splits a trailing CRC32 off it and checks it.
 */
package com.calrovia.android.ble.core.serializer;

import com.calrovia.android.ble.core.utils.DataUtils;
import com.calrovia.android.ble.core.utils.Shorts;
import com.calrovia.android.ble.core.utils.UnsignedBytes;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 协议数据帧
 */
public class A5Frame extends BasicFrame {

    @Override
    public boolean isHeaderFrame() {
        return super.isHeaderFrame();
    }

    @Override
    public boolean isCompleted(int size) {
        // There is no acknowledgement shortcut here: the frame is complete only when size equals
        // frameCount.
        return size == getFrameCount();
    }

    @Override
    public BasicFrame fromBytes(byte[] value) throws IllegalArgumentException {
        ByteBuffer buffer = ByteBuffer.wrap(value).order(ByteOrder.BIG_ENDIAN);
        byte frameHeader = buffer.get();
        //判断当帧类型

        //1. 协议头帧
        if ((frameHeader & 0x80) == (0x80)) {
            byte packetSerialNumberHigh = frameHeader;
            byte packetSerialNumberLow = buffer.get();
            this.setPacketSerialNumber(DataUtils.byte2hexString(new byte[] { packetSerialNumberHigh, packetSerialNumberLow }));
            this.setTotalPacketLength(UnsignedBytes.toInt(buffer.get()));
            this.setFrameSerialNumber(UnsignedBytes.toInt(buffer.get()) - 1);
            // Example: a total length of 54 gives ceil(38 / 19.0) + 1 = 3 frames, and a total of
            // 16 or less gives 1.
            this.setFrameCount((int) Math.ceil((this.getTotalPacketLength() - 16) / 19.0) + 1);
            this.setFrameLength(this.getTotalPacketLength());

            this.setCommandVersion(DataUtils.byte2hexString(Shorts.toByteArray(buffer.getShort())));
            this.setPacketCommand((short) UnsignedBytes.toInt(buffer.get()));

            // After seven header bytes the copy starts three bytes back, so data begins at offset
            // 4 and includes the command version and command; a 20-byte frame yields 16 bytes.
            int length = value.length - buffer.position() + 3;
            byte[] bytes = new byte[length];
            System.arraycopy(value, buffer.position() - 3, bytes, 0, length);

            this.setData(DataUtils.byte2hexString(bytes));
        } else {//2. 协议数据帧
            // Frame numbers on the wire start at 1 and are stored from 0, so 0x03 becomes 2.
            this.setFrameSerialNumber(UnsignedBytes.toInt(frameHeader) - 1);

            int length = value.length - buffer.position();
            byte[] bytes = new byte[length];
            System.arraycopy(value, buffer.position(), bytes, 0, length);

            this.setFrameLength(length);
            this.setData(DataUtils.byte2hexString(bytes));
        }
        buffer.clear();
        return this;
    }

    @Override
    public void verify() {
        // data holds two hex characters per byte, so this keeps at most frameLength bytes; it must
        // be at least 8 characters long or the substrings throw.
        String data = getData().substring(0, Math.min(getData().length(), 2 * getFrameLength()));
        String newCrc32 = data.substring(data.length() - 8);
        data = data.substring(0, data.length() - 8);
        this.setCrc32Value(newCrc32);
        this.setData(data);

        // Unlike BasicFrame.verify, the CRC is checked whatever the frame count.
        String calCrc32 = DataUtils.get_crc32_string(getData());
        this.setVerified(newCrc32.equalsIgnoreCase(calCrc32));
    }
}
