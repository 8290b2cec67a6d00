/*
 * Base frame model and default parser. fromBytes reads a 2-byte header: frame count in the high
 * nibble and frame number in the low nibble of byte 0, payload length in byte 1. It then takes the
 * command from bytes 2-3 of a first frame and stores the payload as hex. A frame whose count and
 * number are both 0 is an acknowledgement and completes a packet on its own. For packets of more
 * than one frame, verify strips the trailing 8 hex characters as a CRC32 and compares them with
 * one computed over the rest; A5Frame overrides both parsing and verification.
 */
package com.calrovia.android.ble.core.serializer;

import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.core.utils.DataUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 功能：数据帧基类
 */
public class BasicFrame {

    /**
     * Bytes before the payload: the count/number byte and the length byte.
     */
    private static final int FRAME_HEADER_LENGTH = 2;

    private static final int FRAME_CRC_LENGTH = 4;

    private String commandVersion;
    // 数据类型
    private int dataType;
    // 数据包唯一标示符
    private String packetSerialNumber;
    private byte categoryId;
    private byte port;
    //数据包总大小
    protected int totalPacketLength;
    // 数据分帧总数
    private int frameCount;
    // 数据分帧序号  --从0开始
    private int frameSerialNumber;
    // 数据帧长度
    private int frameLength;
    // 数据帧负载
    private byte[] contentData;
    // 校验和
    private String crc32Value;
    // 是否校验成功
    private boolean isVerified;
    // 协议命令
    private short packetCommand;

    private String data;//hex 字符串数据

    public void setCategoryId(byte categoryId) {
        this.categoryId = categoryId;
    }

    public void setCommandVersion(String commandVersion) {
        this.commandVersion = commandVersion;
    }

    public void setContentData(byte[] contentData) {
        this.contentData = contentData;
    }

    public void setCrc32Value(String crc32Value) {
        this.crc32Value = crc32Value;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public void setFrameCount(int frameCount) {
        this.frameCount = frameCount;
    }

    public void setFrameLength(int frameLength) {
        this.frameLength = frameLength;
    }

    public void setFrameSerialNumber(int frameSerialNumber) {
        this.frameSerialNumber = frameSerialNumber;
    }

    public void setPacketCommand(short packetCommand) {
        this.packetCommand = packetCommand;
    }

    public void setPacketSerialNumber(String packetSerialNumber) {
        this.packetSerialNumber = packetSerialNumber;
    }

    public void setPort(byte port) {
        this.port = port;
    }

    public void setTotalPacketLength(int totalPacketLength) {
        this.totalPacketLength = totalPacketLength;
    }

    public void setVerified(boolean verified) {
        isVerified = verified;
    }

    public byte getCategoryId() {
        return categoryId;
    }

    public String getCommandVersion() {
        return commandVersion;
    }

    public String getPacketSerialNumber() {
        return packetSerialNumber;
    }

    public int getTotalPacketLength() {
        return totalPacketLength;
    }

    public int getFrameSerialNumber() {
        return frameSerialNumber;
    }

    public int getFrameLength() {
        return frameLength;
    }

    public String getData() {
        return data;
    }

    public String getCrc32Value() {
        return crc32Value;
    }

    public short getPacketCommand() {
        return packetCommand;
    }

    public boolean isVerified() {
        return isVerified;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public int getDataType() {
        return dataType;
    }

    public byte[] getContentData() {
        return contentData;
    }

    public byte getPort() {
        return port;
    }

    /**
     * 包生成方案
     *
     * @param value
     * @return
     * @throws IllegalArgumentException
     */
    public BasicFrame fromBytes(byte[] value) throws IllegalArgumentException {
        // Two bytes or fewer carry no payload, so a warning is logged and the frame is returned
        // unchanged.
        if (value.length <= FRAME_HEADER_LENGTH) {
            Log.w(EventType.BLE, "无法解析的包:" + DataUtils.byte2hexString(value));
            return this;
        }
        this.setFrameLength(value[1] & 0xFF);
        // The byte is signed, so the shift can sign-extend; masking with 0x0F keeps one nibble, so
        // 0xA2 gives count 10 and number 2.
        this.setFrameCount((value[0] >> 4) & 0x0F);
        this.setFrameSerialNumber(value[0] & 0x0F);

        // The header fields are already set, but a frame shorter than its declared length leaves
        // data and command untouched.
        if (this.getFrameLength() + FRAME_HEADER_LENGTH > value.length) {//数据不足一整帧时不解析内容
            return this;
        }

        // Example: byte 0 of 0x30 is the first of three frames, so bytes 2-3 hold the big-endian
        // command; 0x00 is an acknowledgement and is skipped.
        if (this.getFrameSerialNumber() == 0 && this.getFrameCount() != 0) {
            byte[] command = new byte[2];
            System.arraycopy(value, 2, command, 0, 2);//2-3 字节为命令号
            this.setPacketCommand(ByteBuffer.wrap(command).order(ByteOrder.BIG_ENDIAN).getShort());
        }

        byte[] content = new byte[this.getFrameLength()];
        // Payload starts right after the header, so for a first frame it includes the two command
        // bytes.
        System.arraycopy(value, FRAME_HEADER_LENGTH, content, 0, this.getFrameLength());//封装帧内容
        this.setData(DataUtils.byte2hexString(content));

        return this;
    }

    public boolean isAckPackage() {
        return frameCount == 0 && frameSerialNumber == 0;
    }

    public boolean isCompleted(int size) {
        // An acknowledgement counts as complete without waiting for more frames.
        return size == frameCount || isAckPackage();
    }

    public boolean isHeaderFrame() {
        return this.frameSerialNumber == 0;
    }

    public void verify() {
        this.setVerified(true);
        // Packets of 0 or 1 frames count as verified with no CRC check.
        if (getFrameCount() > 1) {
            // With two hex characters per byte, data is trimmed to frameLength bytes before the
            // 8-character CRC is split off.
            String data = this.data.substring(0, Math.min(this.data.length(), 2 * getFrameLength()));
            String newCrc32 = data.substring(data.length() - 8);
            data = data.substring(0, data.length() - 8);
            this.setCrc32Value(newCrc32);
            this.setData(data);

            String calCrc32 = DataUtils.get_crc32_string(data);
            this.setVerified(newCrc32.equalsIgnoreCase(calCrc32));
        }
    }
}
