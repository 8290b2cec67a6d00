/*
 * Frame for the A5 wire protocol, which carries a three-byte header: start byte 0xAA, wrapper
 * version 0x01, then one command byte. Incoming data has its command resolved from that header,
 * and outgoing data gets the header prepended, with totalLength set to match. When isFile is set,
 * both methods return at once and keep whatever payload was set directly. FileSenderCommand relies
 * on that to send bare file-transfer packets.
 */
package com.calrovia.android.ble.device.band.a5;

import com.calrovia.android.ble.core.aggregate.Peripheral;
import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.core.serializer.protocol.TLFrame;
import com.calrovia.android.ble.core.utils.DataUtils;
import com.calrovia.android.ble.core.utils.UnsignedBytes;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import lombok.Getter;
import lombok.Setter;

public class A5TLFrame extends TLFrame<A5Command> {

    @Setter
    @Getter
    private boolean isANCSMessage;// 标记当前消息是否ANCS消息

    private boolean isFile;

    @Override
    public void acceptPayloadFromDevice(byte[] value) {

        if (isFile) {
            // 文件数据不做任何处理
            return;
        }

        // 跳过开始符和协议版本号
        ByteBuffer buffer = ByteBuffer.wrap(value).order(ByteOrder.BIG_ENDIAN);
        // Position 2 skips the start byte and version, so the next get() reads the command byte at
        // index 2.
        buffer.position(2);
        // 获取协议号，并处理
        command = A5Command.fromCommand(UnsignedBytes.toInt(buffer.get()));
        Log.i(EventType.NOR, "command: " + command);
        // array() returns the whole backing array regardless of position, so the stored payload
        // still begins with the three header bytes.
        payload = buffer.array();
        Log.i(EventType.BLE, mac, "final data package: " + DataUtils.byte2hex(payload));
    }

    @Override
    public void process(Peripheral peripheral) {
        super.process(peripheral);
    }

    /**
     * 包装数据byte帧 文件数据不包装
     *
     * @param buffer 不包含开始符aa、协议封装版本、协议号的payload
     */
    @Override
    public void wrapBytes(ByteBuffer buffer) {

        if (isFile) {
            return;
        }

        // buffer.array() is copied whole, so its backing array must be exactly limit bytes long or
        // the put overflows. For example, limit 5 gives 8 bytes: AA 01 cmd followed by the 5 data
        // bytes.
        payload = ByteBuffer.allocate(buffer.limit() + 3)
                .put((byte) 0xAA)// 开始符
                .put((byte) 0x01)// 封装协议版本号
                .put((byte) command.getCommandValue())// 协议号，一个字节
                .put(buffer.array())// 数据源
                .array();

        totalLength = payload.length;
        // Frames wrapped here are always marked as non-ack frames.
        isAckFrame = false;
    }

    public void setFile(boolean file) {
        isFile = file;
    }

    public boolean isFile() {
        return isFile;
    }
}
