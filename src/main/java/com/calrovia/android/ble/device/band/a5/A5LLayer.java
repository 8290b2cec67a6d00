/*
 * Splits outgoing A5 band traffic into characteristic-sized frames and routes incoming
 * notifications by characteristic. interceptorAccept handles ANCS and standard heart-rate
 * notifications, acceptData parses OTA packets, and onReceiveFullPackage answers complete protocol
 * packages whose command has no action of its own. writeValue picks one of three framing schemes
 * (file, ANCS, or CRC-protected protocol) and queues the frames through the base class
 * writeCommand. A dial-plate upload calls writeHeaderFile, then writeBinFile repeatedly as the
 * offset, length, MTU and frame-count setters are updated, and resetFile clears that state between
 * uploads.
 */
package com.calrovia.android.ble.device.band.a5;

import android.bluetooth.BluetoothGattCharacteristic;

import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.command.IAction;
import com.calrovia.android.ble.core.serializer.protocol.LLFrame;
import com.calrovia.android.ble.core.serializer.protocol.LLayer;
import com.calrovia.android.ble.core.utils.Bytes;
import com.calrovia.android.ble.core.utils.DataUtils;
import com.calrovia.android.ble.core.utils.Lists;
import com.calrovia.android.ble.core.utils.UnsignedBytes;
import com.calrovia.android.ble.device.band.enums.CharacteristicUuid;
import com.calrovia.android.ble.device.band.model.HeartRates;

import io.reactivex.functions.Consumer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

public class A5LLayer extends LLayer<A5LLFrame, A5TLFrame, A5Peripheral> {

    private int startOffset = 0;//开始位置
    private int currentOffset = 0;//当前大小
    private int fileLength = 0;//文件大小
    /**
     * Upper bound on data frames per block in writeBinFile, so a block holds at most fileMtu *
     * frameMax bytes.
     */
    private int frameMax = 0;
    /**
     * Bytes per data frame in writeBinFile. It stays 0 until setFileMtu or resetFile sets it, and
     * writeBinFile divides by it.
     */
    private int fileMtu;
    /**
     * Payload bytes in the first protocol frame. That frame is allocated four extra bytes for
     * serial, total length and index, so a full one is 20 bytes.
     */
    private static final int HEADER_LENGTH = 16;
    /**
     * Payload bytes in each later protocol frame after its one-byte index, so a full one is also
     * 20 bytes.
     */
    private static final int NEXT_LENGTH = 19;
    private ByteBuffer fileSendBuffer; //bin文件需要读取的Buffers

    public A5LLayer(A5Peripheral peripheral) {
        super(peripheral);
    }

    /**
     * Returning true consumes the notification here. OTA traffic and unmatched characteristics
     * return false and are left to the normal path.
     */
    @Override
    public boolean interceptorAccept(A5Peripheral peripheral, byte[] payload, UUID uuid) {
        if (uuid.equals(CharacteristicUuid.PEDOMETER_A5_OTA_UUID.getUuid())) {
            return false;
        }
        if (uuid.toString().equalsIgnoreCase(CharacteristicUuid.PEDOMETER_ANCS_READ_CHARACTERISTIC_UUID.getUuid().toString()) || uuid.toString().equalsIgnoreCase(CharacteristicUuid.PEDOMETER_ANCS_NOTIFY_CHARACTERISTIC_UUID.getUuid().toString())) {
            // The packet needs at least three bytes, since the command is the third byte. It is
            // consumed even when no action matches.
            int cmd = UnsignedBytes.toInt(payload[2]);
            IAction<A5Peripheral> action = ANCSCommand.fromCommand(cmd).getAction();
            if (action != null) {
                A5TLFrame a5TLFrame = new A5TLFrame();
                a5TLFrame.setANCSMessage(true);
                a5TLFrame.setPayload(payload);
                action.doAction(a5TLFrame, peripheral);
            }
            return true;
        } else if (uuid.toString().equalsIgnoreCase(CharacteristicUuid.STANDARD_HEART_RATE_MEASUREMENT_UUID.getUuid().toString())) {
            // The reading is marked realtime and tied to the device info before decoding. A
            // failing consumer is logged and the notification still counts as consumed.
            HeartRates heartRates = new HeartRates();
            heartRates.setDeviceInfo(peripheral.getDeviceInfo());
            heartRates.setType(HeartRates.HEART_RATE_TYPE_REALTIME);
            heartRates.decode(payload);
            Consumer<AbstractMeasureData> realTimeDataReceiver = peripheral.getConsumer();
            if (realTimeDataReceiver != null) {
                try {
                    realTimeDataReceiver.accept(heartRates);
                } catch (Exception e) {
                    Log.e(EventType.NOR, peripheral.getId(), e.getMessage());
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public void acceptData(A5Peripheral peripheral, byte[] packet, UUID service) {
        Log.i(EventType.BLE, peripheral.getId(), "accept data from uuid : " + service.toString() + " data package: " + DataUtils.byte2hexString(packet));
        if (service.equals(CharacteristicUuid.PEDOMETER_A5_OTA_UUID.getUuid())) {
            ByteBuffer buffer = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
            // The layout is flag, serial number, payload length, then, for flag 0x10, a command
            // byte. Serial and length are read only to step past them, and packets with any other
            // flag are dropped.
            int flag = UnsignedBytes.toInt(buffer.get());
            int packetSerialNumber = UnsignedBytes.toInt(buffer.get());
            int payloadLength = UnsignedBytes.toInt(buffer.get());

            if (flag == 0x10) {
                FileSenderCommand cmd = FileSenderCommand.fromCommand(UnsignedBytes.toInt(buffer.get()));
                // Everything after the command byte becomes the file frame's payload. A null
                // command, or one without an action, leaves the packet unhandled.
                byte[] payload = new byte[buffer.limit() - buffer.position()];
                buffer.get(payload);
                A5TLFrame tlFrame = new A5TLFrame();
                tlFrame.setFile(true);
                tlFrame.setPayload(payload);
                IAction<A5Peripheral> action = cmd == null ? null : cmd.getAction();
                if (action != null) {
                    action.doAction(tlFrame, peripheral);
                }
            }
            return;
        }
        super.acceptData(peripheral, packet, service);
    }

    @Override
    public void onReceiveFullPackage(A5TLFrame tlFrame, UUID service) {
        if (service.equals(CharacteristicUuid.PEDOMETER_A5_OTA_UUID.getUuid())) {
            return;
        }
        if (service.equals(CharacteristicUuid.PEDOMETER_A5_INDICATE_CHARACTERISTIC_UUID.getUuid())) {
            tlFrame.setCommand(A5Command.LOGIN);
            return;
        }

        if (tlFrame.getBasicCommand() == A5Command.PEDOMETER_PAIRING_RANDOM) {
            return;
        }
        if (tlFrame.getBasicCommand().getAction() != null) {
            return;
        } else {
            A5TLFrame tlFrame2 = new A5TLFrame();
            tlFrame2.setPacketSerialNumber(tlFrame.getPacketSerialNumber());
            tlFrame2.setAckFrame(false);
            // The reply is AA 01, the received command value, then 01, sent with the incoming
            // serial number. It goes through writeValue's protocol path, so it gets a CRC and is
            // split like any other command.
            byte[] payload = ByteBuffer.allocate(4)
                    .put(DataUtils.hexStringToBytes("AA01"))
                    .put((byte) tlFrame.getBasicCommand().getCommandValue())
                    .put((byte) 0x01)
                    .array();
            tlFrame2.setPayload(payload);
            tlFrame2.setCommand((A5Command) tlFrame.getBasicCommand());
            this.writeValue(tlFrame2, null);
        }
    }

    @Override
    public int getTotalLength(int payloadLength, LLFrame frame, UUID service) {
        if (service.equals(CharacteristicUuid.PEDOMETER_A5_OTA_UUID.getUuid())) {
            return 0;
        }
        return frame.getTotalLength();
    }


    @Override
    public void afterAccept(A5Peripheral connection, A5TLFrame tlFrame) {
        tlFrame.getBasicCommand();
    }

    @Override
    public void writeValue(A5TLFrame tlFrame, CountDownLatch countDownLatch) {

        if (tlFrame.isFile()) {
            A5LLFrame llFrame = new A5LLFrame();
            llFrame.setPayload(tlFrame.getPayload());
            List<LLFrame> list = Lists.newArrayList(llFrame);
            super.writeCommand(new CommandCache(peripheral.getWriteCharacteristic(A5Service.DFU), list, null, null));
            return;
        }
        BluetoothGattCharacteristic writeCharacteristic = null;
        List<LLFrame> list = new ArrayList<>();
        if (tlFrame.isANCSMessage()) {

            byte[] payload = tlFrame.getPayload();
            ByteBuffer buffer = ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN);
            // The count assumes mtu 20: the first frame holds 18 payload bytes after index and
            // length, and each later one holds 19 after its index. Example: a 40-byte payload with
            // mtu 20 gives ceil(22/19)+1 = 3 frames carrying 18, 19 and 3 bytes, sized 20, 20 and
            // 4. Payloads of 18 bytes or fewer give one frame.
            int subFrameCount = (int) Math.ceil((payload.length - 18) / 19.0) + 1;
            for (int i = 1; i <= subFrameCount; i++) {
                byte[] dataBuffer = null;
                A5LLFrame llayerFrame = new A5LLFrame();
                if (i == 1) {
                    dataBuffer = new byte[Math.min(mtu, payload.length + 2)];
                    // Only the low eight bits of the payload length fit in this byte.
                    dataBuffer[1] = (byte) ((payload.length) & 0xFF);
                    buffer.get(dataBuffer, 2, dataBuffer.length - 2);
                } else {
                    // The size is the bytes left after the first frame and i-2 full later frames,
                    // plus one for the index byte, capped at mtu.
                    dataBuffer = new byte[Math.min(mtu, payload.length - (mtu - 2) - (mtu - 1) * (i - 2) + 1)];
                    buffer.get(dataBuffer, 1, dataBuffer.length - 1);
                }
                dataBuffer[0] = (byte) (i & 0xFF);
                llayerFrame.setFrameSerialNumber(i);
                llayerFrame.setPayload(dataBuffer);
                list.add(llayerFrame);

            }
            writeCharacteristic = peripheral.getWriteCharacteristic(A5Service.ANCS);
        } else {
            // The CRC covers the payload alone and is appended, so the length byte and the split
            // both count payload plus CRC.
            byte[] crcBytes = DataUtils.get_crc32_string(tlFrame.getPayload());
            byte[] payload = Bytes.concat(tlFrame.getPayload(), crcBytes);

            // Example: 40 bytes of payload plus CRC gives ceil(24/19)+1 = 3 frames. The first
            // carries 16 bytes from offset 0, the second 19 from offset 16, and the last
            // min(40-16-19, 19) = 5 from offset 35. Sizes of 16 or less give a single frame.
            int subFrameCount = (int) Math.ceil((payload.length - HEADER_LENGTH) * 1.0 / NEXT_LENGTH) + 1;

            for (int i = 1; i <= subFrameCount; i++) {

                byte[] dataBuffer = null;
                A5LLFrame llayerFrame = new A5LLFrame();
                if (i == 1) {
                    dataBuffer = new byte[Math.min(payload.length, HEADER_LENGTH)];
                    ByteBuffer param = ByteBuffer.allocate(dataBuffer.length + 4);
                    param.put(tlFrame.getPacketSerialNumber());
                    // Only the low eight bits of the total length are kept.
                    param.put((byte) payload.length);
                    param.put((byte) i);
                    param.put(payload, 0, dataBuffer.length);
                    dataBuffer = param.array();
                } else {
                    int length = 0;
                    // Every frame but the last is full. The last takes what remains after the
                    // first 16 bytes and the i-2 full frames.
                    if (subFrameCount - i > 0) {
                        length = NEXT_LENGTH;
                    } else {
                        length = Math.min(payload.length - HEADER_LENGTH - (i - 2) * NEXT_LENGTH, NEXT_LENGTH);
                    }
                    ByteBuffer param = ByteBuffer.allocate(length + 1);
                    param.put((byte) i);
                    param.put(payload, HEADER_LENGTH + (i - 2) * NEXT_LENGTH, length);
                    dataBuffer = param.array();

                }
                llayerFrame.setFrameSerialNumber(i);
                llayerFrame.setPayload(dataBuffer);
                list.add(llayerFrame);
            }
            writeCharacteristic = peripheral.getWriteCharacteristic(A5Service.PROTOCOL);
        }
        super.writeCommand(new CommandCache(writeCharacteristic, list, tlFrame.getBasicCommand(), countDownLatch));
    }

    public void setCurrentOffset(int currentOffset) {
        this.currentOffset = currentOffset;
    }

    public void setStartOffset(int startOffset) {
        this.startOffset = startOffset;
    }

    public void setFrameMax(int frameMax) {
        this.frameMax = frameMax;
    }

    public void setFileLength(int length) {
        this.fileLength = length;
    }

    public int getFileMtu() {
        return fileMtu;
    }

    public void setFileMtu(int fileMtu) {
        this.fileMtu = fileMtu;
    }

    /**
     * The first SEND_HEADER frame is command, index 1, total header length, then 17 header bytes.
     * Later frames are command, index and up to 18 bytes, so each full frame is 20 bytes. The
     * header must be at least 17 bytes, since the first read takes 17 unconditionally. Example: a
     * 53-byte header gives frames carrying 17, 18 and 18 bytes.
     */
    public void writeHeaderFile() {
        byte[] buffer = peripheral.getDfuUpgradeFile().getFileHeader();
        BluetoothGattCharacteristic writeCharacteristic = peripheral.getWriteCharacteristic(A5Service.DFU);
        ByteBuffer dataBuffer = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);
        List<LLFrame> list = new ArrayList<>();
        // The band answers the transfer on the ignored A701, so its notification goes on first.
        super.writeCommand(new CommandCache(peripheral.getBluetoothGattAttributes().getEnableCharacteristicByUUid(CharacteristicUuid.PEDOMETER_A5_OTA_UUID.getUuid().toString()), new ArrayList<>(), null, null).setType(1));
        int frameSerialNumber = 1;
        while (dataBuffer.hasRemaining()) {
            int length = frameSerialNumber == 1 ? HEADER_LENGTH + 1 : Math.min(HEADER_LENGTH + 2, dataBuffer.limit() - dataBuffer.position());
            byte[] headerBuffer = new byte[length];
            ByteBuffer sendBuffer = ByteBuffer.allocate(frameSerialNumber == 1 ? length + 3 : length + 2).order(ByteOrder.LITTLE_ENDIAN);
            dataBuffer.get(headerBuffer);
            sendBuffer.put((byte) FileSenderCommand.SEND_HEADER.getCommandValue());
            sendBuffer.put((byte) frameSerialNumber);
            if (frameSerialNumber == 1) {
                // Header length as one byte, so only its low eight bits are kept.
                sendBuffer.put((byte) dataBuffer.limit());
            }
            sendBuffer.put(headerBuffer);
            A5LLFrame a5llFrame = new A5LLFrame();
            a5llFrame.setPayload(sendBuffer.array());
            list.add(a5llFrame);
            frameSerialNumber++;
        }
        super.writeCommand(new CommandCache(writeCharacteristic, list, FileSenderCommand.SEND_HEADER, null));
    }

    /**
     * Sends one block starting at currentOffset: data frames on the write-without-response
     * characteristic, then a BLOCK_VERIFY frame with the block length, its CRC and the offset.
     * currentOffset is not advanced here; the next block depends on setCurrentOffset. An offset
     * outside 0..fileLength-1 sends FILE_VERIFY instead.
     */
    public void writeBinFile() {

        // The buffer is wrapped on first use and kept until resetFile, so a new upgrade file is
        // picked up only after a reset.
        if (fileSendBuffer == null) {
            fileSendBuffer = ByteBuffer.wrap(peripheral.getDfuUpgradeFile().getFileData()).order(ByteOrder.LITTLE_ENDIAN);
        }
        Log.i(EventType.NOR, peripheral.getId(), "currentOffset" + currentOffset + "fileLength:" + fileLength);
        if (currentOffset < fileLength && currentOffset >= 0) {
            fileSendBuffer.position(currentOffset);//设置 position 值
            // Example: fileMtu 20, frameMax 10, fileLength 1000 with 1000 data bytes, offset 900:
            // length = min(200, min(1000, 100)) = 100.
            int length = Math.min(getFileMtu() * frameMax, Math.min(fileLength, fileSendBuffer.limit() - fileSendBuffer.position()));
            byte[] buffers = new byte[length];
            fileSendBuffer.get(buffers);
            ByteBuffer sendBuffer = ByteBuffer.wrap(buffers);

            List<LLFrame> a5llFrames = new ArrayList<>();
            // This is the ceiling of length / fileMtu, capped at frameMax. With length 95 and
            // fileMtu 20 it gives 5 frames of 20, 20, 20, 20 and 15 bytes.
            int subFrameCount = Math.min(frameMax, length % getFileMtu() == 0 ? (length / getFileMtu()) : (length / getFileMtu() + 1));//只需要发送几帧数据
            for (int i = 0; i < subFrameCount; i++) {
                byte[] tempBuffer = new byte[Math.min(getFileMtu(), length - (getFileMtu() * i))];
                A5LLFrame frame = new A5LLFrame();
                sendBuffer.get(tempBuffer);
                frame.setPayload(tempBuffer);
                a5llFrames.add(frame);
            }
            byte[] crcBytes = DataUtils.get_crc32_string(buffers);
            // The frame is command, 0x01, 0x0c, then block length and offset as big-endian ints
            // (the buffer's default order) with the CRC between them, 15 bytes in all.
            ByteBuffer buffer = ByteBuffer.allocate(15).put((byte) FileSenderCommand.BLOCK_VERIFY.getCommandValue()).put((byte) 0x1).put((byte) 0xc).putInt(length).put(crcBytes).putInt(currentOffset);
            A5LLFrame llFrame = new A5LLFrame();
            llFrame.setPayload(buffer.array());
            // Both caches are queued in this order, so the verify frame follows its data frames.
            super.writeCommand(new CommandCache(peripheral.getWriteNoResponseCharacteristic(A5Service.DFU), a5llFrames, FileSenderCommand.SEND_HEADER, null));
            super.writeCommand(new CommandCache(peripheral.getWriteCharacteristic(A5Service.DFU), Lists.newArrayList(llFrame), FileSenderCommand.SEND_HEADER, null));
        } else {
            A5LLFrame llFrame = new A5LLFrame();
            ByteBuffer buffer = ByteBuffer.allocate(3).order(ByteOrder.LITTLE_ENDIAN).put((byte) FileSenderCommand.FILE_VERIFY.getCommandValue()).put((byte) 0x1).put((byte) 0);
            llFrame.setPayload(buffer.array());
            super.writeCommand(new CommandCache(peripheral.getWriteCharacteristic(A5Service.DFU), Lists.newArrayList(llFrame), FileSenderCommand.SEND_HEADER, null));
        }
    }

    /**
     * fileMtu returns to 20, and the next writeBinFile wraps the current upgrade file's data
     * again.
     */
    public void resetFile() {
        this.fileSendBuffer = null;
        this.frameMax = 0;
        this.fileLength = 0;
        this.currentOffset = 0;
        this.startOffset = 0;
        this.fileMtu = 20;

    }
}
