/*
 * Handles ANCS requests from the band. Each constant except UNKNOWN returns an action that parses
 * the frame payload and replies through peripheral.sendANCSMessage. CALL_STOP answers or ends a
 * phone call and sends back a five-byte result. GET_APP_MSG_CONTENT looks up a stored AppMessage
 * by a 4-byte big-endian id, records the requested title and content lengths, and sends the
 * message plus one following part if there is one. APP_MSG_RESPONSE records whether the band
 * accepted a message and resends it up to three times. fromCommand maps a command value to its
 * constant, falling back to UNKNOWN.
 */
package com.calrovia.android.ble.device.band.a5;

import com.annimon.stream.Optional;
import com.calrovia.android.ble.core.application.ApplicationContext;
import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.BasicCommand;
import com.calrovia.android.ble.core.serializer.command.IAction;
import com.calrovia.android.ble.device.band.ancs.ANCS;
import com.calrovia.android.ble.device.band.ancs.model.AppMessage;
import com.calrovia.android.ble.device.band.ancs.utils.PhoneCall;

import java.nio.ByteBuffer;
import java.util.List;

public enum ANCSCommand implements BasicCommand<A5Peripheral, A5TLFrame> {

    UNKNOWN(-1),

    CALL_STOP(0xa0) {

        @Override
        public IAction<A5Peripheral> getAction() {
            return (frame, peripheral) -> {
                byte[] payload = frame.getPayload();
                // Seven bytes are needed because indexes 2 through 6 are read below.
                if (payload == null || payload.length < 7) {
                    return;
                }
                byte[] params = new byte[5];// 应答数据

                // 分别获取检验和
                int checkSum1 = ((payload[5] & 0xff) << 8) + (payload[6] & 0xff);
                int checkSum2 = (payload[2] & 0xff) + (payload[3] & 0xff) + (payload[4] & 0xff);

                // Reply layout: 0xC0, the echoed payload[3], a result byte, a zero pad, then a
                // one-byte checksum.
                params[0] = (byte) 0xc0;
                params[1] = payload[3];
                params[2] = 0x00;// 处理结果

                // 接听或者挂断电话
                if (checkSum1 == checkSum2 && payload[3] == 1) {
                    // 如果是接听
                    if (payload[4] == 1) {
                        if (PhoneCall.receiveCall()) {
                            params[2] = 0x01;
                        }
                    } else if (PhoneCall.stopCall(ApplicationContext.context)) {
                        params[2] = 0x01;
                    }
                }

                params[3] = 0x00;// 低位补零
                // 校验和
                params[4] = (byte) ((params[0] & 0xff) + (params[1] & 0xff) + (params[2] & 0xff));

                peripheral.sendANCSMessage(params);
            };
        }
    },

    GET_APP_MSG_CONTENT(0xa1) {

        @Override
        public IAction<A5Peripheral> getAction() {
            return (frame, peripheral) -> {
                // A short payload or an unknown id yields null, and then nothing is sent.
                AppMessage message = this.parseAppMessage(frame.getPayload());
                if (message == null) {
                    return;
                }

                // 发送消息
                peripheral.sendANCSMessage(message.serialize());

                // 查看是否分包，有则发送下一包
                message = ANCS.getInstance().queryNextAppMessage(message.getId());
                if (message != null) {
                    peripheral.sendANCSMessage(message.serialize());
                }

            };
        }

        private AppMessage parseAppMessage(byte[] payload) {
            // Eight bytes are required because the id sits at indexes 4 to 7.
            if (payload == null || payload.length < 8) {
                return null;
            }
            byte[] idBytes = new byte[4];
            System.arraycopy(payload, 4, idBytes, 0, 4);// 获取id字节
            // A new ByteBuffer is big-endian, so id bytes 00 00 01 02 give 258.
            ByteBuffer idBuffer = ByteBuffer.allocate(4).put(idBytes);
            idBuffer.flip();
            int id = idBuffer.getInt();

            AppMessage appMessage = ANCS.getInstance().queryAppMessage(id);
            if (appMessage == null) {
                return null;
            }
            appMessage.setGetContent(true);
            // The last two bytes of the payload are excluded from the entry area. For example, a
            // 16-byte payload leaves 6 bytes, which is two key/length entries.
            int totalInfoSize = payload.length - 8 - 2;// 所取AppMessage信息的总长度

            if (totalInfoSize > 0) {
                byte[] infoBytes = new byte[totalInfoSize];
                System.arraycopy(payload, 8, infoBytes, 0, totalInfoSize);

                int currentSize = 0;
                while (currentSize < totalInfoSize) {
                    // Each entry is a one-byte key plus a big-endian two-byte length, and an
                    // incomplete trailing entry ends the loop.
                    if (currentSize + 3 > totalInfoSize) {
                        break;
                    }
                    // 下标位数 + 2bytes
                    byte key = infoBytes[currentSize];
                    byte[] hlBytes = new byte[2];
                    System.arraycopy(infoBytes, currentSize + 1, hlBytes, 0, 2);
                    ByteBuffer hlBuffer = ByteBuffer.allocate(2).put(hlBytes);
                    hlBuffer.flip();
                    // getShort is signed, so a length of 0x8000 or more comes out negative.
                    short contentLen = hlBuffer.getShort();

                    // The loop advances past the key and the 2-byte length to the next key.
                    currentSize = currentSize + 3;

                    // Key 2 sets the title length and key 3 the content length; a repeated key
                    // overwrites the earlier value.
                    switch (key) {
                        case 2:
                            appMessage.setTitleLength(contentLen);
                            break;

                        case 3:
                            appMessage.setContentLength(contentLen);
                            break;

                        default:
                            // Any other key ends parsing, so entries after it are ignored.
                            currentSize = totalInfoSize;
                            break;
                    }
                }
            }

            return appMessage;
        }
    },

    APP_MSG_RESPONSE(0x04) {

        @Override
        public IAction<A5Peripheral> getAction() {
            return (frame, peripheral) -> {
                byte[] payload = frame.getPayload();
                // Nine bytes are needed because the status byte at index 8 is read.
                if (payload == null || payload.length < 9) {
                    return;
                }
                byte[] idBytes = new byte[4];
                System.arraycopy(payload, 4, idBytes, 0, 4);// 获取id字节

                ByteBuffer idBuffer = ByteBuffer.allocate(4).put(idBytes);
                idBuffer.flip();
                int id = idBuffer.getInt();

                // Status 1 or 4 counts as accepted only if the checksum described at checkSum also
                // matches.
                boolean result = ((payload[8] == 1) || (payload[8] == 4)) && checkSum(payload, peripheral.getId());
                AppMessage message = ANCS.getInstance().queryAppMessage(id);
                if (message == null) {
                    return;
                }
                message.setWriteSuccess(result);

                // 失败重发机制
                if (!result) {
                    // Failures with counts 0, 1 and 2 resend and raise the count, ending at 3. A
                    // fourth failure resets the count to 0 without sending. Success leaves the
                    // count as it is.
                    if (message.getResendCount() < 3) {
                        // resend message
                        peripheral.sendANCSMessage(message.serialize());
                        message.setResendCount(message.getResendCount() + 1);
                    } else {
                        message.setResendCount(0);
                    }
                }

            };
        }

        // data[1] gives the index of a big-endian two-byte checksum, and bytes 2 up to that index
        // are summed. For example, data[1]=9 sums bytes 2 to 8 and compares the result with
        // data[9] and data[10]. An out-of-range index throws, which is logged and gives false.
        private boolean checkSum(byte[] data, String mac) {
            boolean result = false;

            try {
                int index = data[1] & 0xff;

                int checkSum = 0; // 从第2个字节起累加
                for (int i = 2; i < index; i++) {
                    checkSum += (data[i] & 0xff);
                }

                int packetSum = ((data[index] & 0xff) << 8) + (data[index + 1] & 0xff);

                result = (packetSum == checkSum);
            } catch (Exception e) {
                Log.e(EventType.NOR, mac, Optional.ofNullable(e.getMessage()).orElse("NPE"));
            }

            return result;
        }
    };

    int command;

    ANCSCommand(int command) {
        this.command = command;
    }

    /**
     * Linear scan over all constants; any value with no match, including -1, yields UNKNOWN.
     */
    public static ANCSCommand fromCommand(int command) {
        for (ANCSCommand ancsCommand : values()) {
            if (ancsCommand.command == command) {
                return ancsCommand;
            }
        }
        return UNKNOWN;
    }

    @Override
    public int getCommandValue() {
        return command;
    }

    @Override
    public List<AbstractMeasureData> decode(A5TLFrame frame, A5Peripheral peripheral) {
        return null;
    }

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
