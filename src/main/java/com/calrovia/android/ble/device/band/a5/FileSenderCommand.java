/*
 * Handles file-transfer replies from the band, with each constant's action moving the transfer
 * forward through peripheral.getlLayer(). SEND_HEADER and RECEIVE_FILE_SENDER_RESPONSE parse the
 * same reply of status, MTU, max block length, start offset, current offset and file length, store
 * these in the layer, and start writing. BLOCK_VERIFY moves the current offset and writes on.
 * FILE_VERIFY then sends COMPLETE_NOTIFY, and the reply to that sends STATUS_NOTIFY.
 * STATUS_NOTIFY's reply resets the file, sends an A5 FILE_DIAL_CONFIRM frame and reports SUCCESS.
 * A nonzero status in any reply resets the file and reports FILE_ERROR to the dial plate receiver.
 */
package com.calrovia.android.ble.device.band.a5;

import com.calrovia.android.ble.core.application.model.enums.ConfigStatus;
import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.BasicCommand;
import com.calrovia.android.ble.core.serializer.command.IAction;
import com.calrovia.android.ble.core.utils.DataUtils;
import com.calrovia.android.ble.core.utils.UnsignedBytes;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public enum FileSenderCommand implements BasicCommand<A5Peripheral, A5TLFrame> {

    /**
     * 发送表盘信息
     */
    SEND_HEADER(0x2) {
        @Override
        public IAction<A5Peripheral> getAction() {
            return (frame, peripheral) -> {
                ByteBuffer buffer = ByteBuffer.wrap(frame.getPayload());
                // get() returns a signed byte, and an empty payload gives -1, which takes the
                // error path.
                int status = buffer.hasRemaining() ? buffer.get() : -1;
                // The 14 bytes that must follow the status are 1 + 1 + 4 + 4 + 4, for MTU, block
                // length and the three ints.
                if (status != 0x0 || buffer.remaining() < 14) {
                    // Exceptions from the reset or the notification are only logged, and the
                    // action still returns.
                    try {
                        // 重置当前传输文件
                        peripheral.getlLayer().resetFile();
                        peripheral.getDialPlateReceiver().accept(ConfigStatus.FILE_ERROR);
                    } catch (Exception e) {
                        Log.e(EventType.NOR, peripheral.getId(), e.getMessage());
                    }
                    return;
                }

                int mtu = UnsignedBytes.toInt(buffer.get());
                int maxBlockLength = UnsignedBytes.toInt(buffer.get());
                // wrap() leaves the buffer big-endian, so offset bytes 00 00 10 00 read as 4096.
                int startOffset = buffer.getInt();
                int currentOffset = buffer.getInt();
                int fileLength = buffer.getInt();

                // 设置属性值
                peripheral.getlLayer().setFileMtu(mtu);
                peripheral.getlLayer().setFrameMax(maxBlockLength);
                peripheral.getlLayer().setStartOffset(startOffset);
                peripheral.getlLayer().setCurrentOffset(currentOffset);
                peripheral.getlLayer().setFileLength(fileLength);
                peripheral.getlLayer().writeBinFile();
            };
        }
    },
    /**
     * 设备请求文件传输
     */
    RECEIVE_FILE_SENDER_RESPONSE(0x10) {
        @Override
        public IAction<A5Peripheral> getAction() {
            return (frame, peripheral) -> {
                ByteBuffer buffer = ByteBuffer.wrap(frame.getPayload());
                int status = buffer.hasRemaining() ? buffer.get() : -1;
                // The same checks and field layout as SEND_HEADER apply here.
                if (status != 0x0 || buffer.remaining() < 14) {
                    try {
                        // 重置当前传输文件
                        peripheral.getlLayer().resetFile();
                        peripheral.getDialPlateReceiver().accept(ConfigStatus.FILE_ERROR);
                    } catch (Exception e) {
                        Log.e(EventType.NOR, peripheral.getId(), e.getMessage());
                    }
                    return;
                }


                /*
                 * 该命令用于设备端告知之前发送的文件需要从哪一部分开始发送 文件长度以及MTU 并且可收FrameMax
                 */
                int mtu = UnsignedBytes.toInt(buffer.get());
                int maxBlockLength = UnsignedBytes.toInt(buffer.get());
                int startOffset = buffer.getInt();
                int currentOffset = buffer.getInt();
                int fileLength = buffer.getInt();

                peripheral.getlLayer().setFileMtu(mtu);
                peripheral.getlLayer().setFrameMax(maxBlockLength);
                peripheral.getlLayer().setStartOffset(startOffset);
                peripheral.getlLayer().setCurrentOffset(currentOffset);
                peripheral.getlLayer().setFileLength(fileLength);
                peripheral.getlLayer().writeBinFile();
            };
        }

    },

    BLOCK_VERIFY(0x03) {
        @Override
        public IAction<A5Peripheral> getAction() {
            return (frame, peripheral) -> {
                // 进行单帧子文件group校验的返回
                ByteBuffer payloadValue = ByteBuffer.wrap(frame.getPayload());
                int status = payloadValue.hasRemaining() ? payloadValue.get() : -1;
                // After the status, four bytes must remain to hold the new offset.
                if (status != 0x0 || payloadValue.remaining() < 4) {
                    // 失败，进行文件表盘传送发送重置工作
                    try {
                        // 重置当前传输文件
                        peripheral.getlLayer().resetFile();
                        peripheral.getDialPlateReceiver().accept(ConfigStatus.FILE_ERROR);
                    } catch (Exception e) {
                        Log.e(EventType.NOR, peripheral.getId(), e.getMessage());
                    }
                    return;
                }

                // The device's value replaces the current offset before the next write.
                int fileSize = payloadValue.getInt();
                peripheral.getlLayer().setCurrentOffset(fileSize);
                peripheral.getlLayer().writeBinFile();
            };
        }
    },


    FILE_VERIFY(0x04) {
        @Override
        public IAction<A5Peripheral> getAction() {
            return (frame, peripheral) -> {
                // 进行整体文件bin校验校验的返回
                ByteBuffer payloadValue = ByteBuffer.wrap(frame.getPayload()).order(ByteOrder.LITTLE_ENDIAN);

                // Only one byte is read, so the little-endian order set above has no effect on it.
                int status = payloadValue.get();
                try {
                    if (status != 0x0) {
                        // 失败，进行文件表盘发送重置工作
                        peripheral.getlLayer().resetFile();
                        peripheral.getDialPlateReceiver().accept(ConfigStatus.FILE_ERROR);
                        return;
                    }

                    A5TLFrame tlFrame = new A5TLFrame();
                    // With isFile set, wrapBytes leaves this three-byte payload unwrapped: command
                    // id, length 1, value 0.
                    tlFrame.setFile(true);

                    // 成功，通知设备升级
                    ByteBuffer value = ByteBuffer.allocate(3)
                            .put((byte) COMPLETE_NOTIFY.getCommandValue())// protocol id
                            .put((byte) 0x01)// 长度
                            .put((byte) 0x00);

                    tlFrame.setPayload(value.array());

                    peripheral.getlLayer().writeValue(tlFrame, null);
                } catch (Exception e) {
                    Log.e(EventType.NOR, peripheral.getId(), e.getMessage());
                }
            };
        }
    },

    /**
     * 通知升级操作
     */
    COMPLETE_NOTIFY(0x05) {
        @Override
        public IAction<A5Peripheral> getAction() {
            return (frame, peripheral) -> {
                ByteBuffer payloadValue = ByteBuffer.wrap(frame.getPayload()).order(ByteOrder.LITTLE_ENDIAN);
                int status = payloadValue.get();

                try {
                    if (status != 0x0) {
                        // 失败，进行文件表盘发送重置工作
                        peripheral.getlLayer().resetFile();
                        peripheral.getDialPlateReceiver().accept(ConfigStatus.FILE_ERROR);
                        return;
                    }

                    // The same pattern as FILE_VERIFY, this time announcing STATUS_NOTIFY.
                    A5TLFrame tlFrame = new A5TLFrame();
                    tlFrame.setFile(true);

                    // 成功，通知设备升级
                    ByteBuffer value = ByteBuffer.allocate(3)
                            .put((byte) STATUS_NOTIFY.getCommandValue())// protocol id
                            .put((byte) 0x01)// 长度
                            .put((byte) 0x00);

                    tlFrame.setPayload(value.array());

                    peripheral.getlLayer().writeValue(tlFrame, null);
                } catch (Exception e) {
                    Log.e(EventType.NOR, peripheral.getId(), e.getMessage());
                }
            };
        }
    },

    /**
     * 设备端应答升级结果
     */
    STATUS_NOTIFY(0x06) {
        @Override
        public IAction<A5Peripheral> getAction() {
            return (frame, peripheral) -> {
                ByteBuffer payloadValue = ByteBuffer.wrap(frame.getPayload()).order(ByteOrder.LITTLE_ENDIAN);
                int status = payloadValue.get();

                try {
                    if (status != 0x0) {
                        // 失败，进行文件表盘发送重置工作
                        peripheral.getlLayer().resetFile();
                        peripheral.getDialPlateReceiver().accept(ConfigStatus.FILE_ERROR);
                        return;
                    }

                    // The file state is reset even on success, before the confirmation is sent.
                    peripheral.getlLayer().resetFile();

                    // 以AA01开头,大字节序
                    ByteBuffer value = ByteBuffer.allocate(4)
                            .order(ByteOrder.BIG_ENDIAN)
                            .put(DataUtils.hexStringToBytes("AA01"))
                            .put((byte) A5Command.FILE_DIAL_CONFIRM.getCommandValue())
                            .put((byte) 0x01);

                    A5TLFrame tlFrame = new A5TLFrame();
                    tlFrame.setPacketSerialNumber(new byte[]{(byte) 0x80, 0x00});
                    tlFrame.setPayload(value.array());
                    tlFrame.setCommand(A5Command.FILE_DIAL_CONFIRM);
                    tlFrame.setAckFrame(false);

                    // The order is fixed: recovery is cleared, the confirmation is written, and
                    // SUCCESS is reported last.
                    peripheral.setRecovery(false);
                    peripheral.getlLayer().writeValue(tlFrame, null);
                    peripheral.getDialPlateReceiver().accept(ConfigStatus.SUCCESS);
                } catch (Exception e) {
                    Log.e(EventType.NOR, peripheral.getId(), e.getMessage());
                }
            };
        }
    };

    private int commandValue;

    FileSenderCommand(int commandValue) {
        this.commandValue = commandValue;
    }

    @Override
    public int getCommandValue() {
        return commandValue;
    }

    /**
     * Returns null for an unknown value, unlike ANCSCommand, which falls back to UNKNOWN.
     */
    public static FileSenderCommand fromCommand(int command) {
        for (FileSenderCommand fileSenderCommand : FileSenderCommand.values()) {
            if (fileSenderCommand.commandValue == command) {
                return fileSenderCommand;
            }
        }
        return null;
    }

    @Override
    public List<AbstractMeasureData> decode(A5TLFrame frame, A5Peripheral peripheral) {
        return null;
    }

    /**
     * Default for the enum; every constant overrides this with its own action.
     */
    @Override
    public IAction<A5Peripheral> getAction() {
        return null;
    }

    @Override
    public BasicCommand getWaitCommand(A5Peripheral peripheral) {
        return null;
    }

    @Override
    public BasicCommand nextCommand(A5Peripheral peripheral) {
        return null;
    }
}
