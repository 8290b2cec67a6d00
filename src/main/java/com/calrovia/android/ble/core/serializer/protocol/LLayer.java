/*
 * Base link layer for one peripheral: it reassembles incoming notification chunks into a complete
 * transport-layer frame and drives a queue of outgoing writes one frame at a time. On receive,
 * acceptData builds an LLFrame of the subclass's first type argument through fromBytes and stores
 * it by frame serial number in llFrames. Once totalFrame chunks are present, it concatenates and
 * trims them and hands the payload to a new TLFrame of the second type argument, which then
 * processes itself. On send, writeCommand queues a CommandCache and writeNext writes its frames in
 * order, each waiting until onLLFrameWriteDone marks the previous one done. When a command has no
 * frames left, it is removed and the next queued one starts.
 */
package com.calrovia.android.ble.core.serializer.protocol;

import android.bluetooth.BluetoothGattCharacteristic;

import com.calrovia.android.ble.core.aggregate.Peripheral;
import com.calrovia.android.ble.core.application.model.enums.ConnectionState;
import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.core.serializer.BasicCommand;
import com.calrovia.android.ble.core.utils.Bytes;
import com.calrovia.android.ble.core.utils.DataUtils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

/**
 * Link Layer <br>
 * Peripheral : 蓝牙连接对象 <br>
 * LLFrame : 链路层数据包 LLFrame<br>
 * TLFrame : 发送给应用层的数据包
 */
// 所有链路层都会继承这个类
public abstract class LLayer<T extends LLFrame, R extends TLFrame, P extends Peripheral> {

    /**
     * Used for every write, while acceptData uses the peripheral passed to it instead.
     */
    protected P peripheral;

    /**
     * Keyed by frame serial number; its size is the next serial number expected.
     */
    protected Map<Integer, T> llFrames = new HashMap<>();

    /**
     * -1 while no packet is being received; set from frame 0.
     */
    protected int totalFrame = -1;

    protected int totalLength = 0;

    /**
     * Default passed to fromBytes until setMtu is called.
     */
    protected int mtu = 20;

    protected Queue<CommandCache> commandCacheQueue = new ConcurrentLinkedQueue<>();

    /**
     * Head of the queue while it is being written; peek leaves it queued until onLLFrameWriteDone
     * removes it.
     */
    protected CommandCache currentCommand = null;

    /**
     * Last frame handed to the GATT write; the next frame waits until this one is marked done.
     */
    protected T currentLLFrame;

    public LLayer(P peripheral) {
        this.peripheral = peripheral;
    }

    /**
     * 接收数据包
     *
     * @param peripheral
     * @param value
     * @param uuid
     */
    // 接收数据
    public void acceptData(final P peripheral, final byte[] value, final UUID uuid) {
        Log.i(EventType.BLE, peripheral.getId(), "accept data from uuid : " + uuid.toString() + " data package: " + DataUtils.byte2hexString(value));
        if (interceptorAccept(peripheral, value, uuid)) {
            return;
        }
        // The first and second type arguments of the direct superclass are used as the LLFrame and
        // TLFrame classes; if that superclass is not parameterized, the data is ignored.
        Type type = getClass().getGenericSuperclass();
        if (!(type instanceof ParameterizedType)) {
            return;
        }
        Type[] typeArg = ((ParameterizedType) type).getActualTypeArguments();
        if (null == typeArg || typeArg.length == 0) {
            return;
        }
        Class<?> frameClass = (Class<?>) typeArg[0];
        T dealFrame = null;
        try {
            // Needs a public no-argument constructor; any failure here leaves dealFrame null, so
            // the data is dropped below.
            T lfFrame = (T) frameClass.newInstance();
            dealFrame = (T) lfFrame.fromBytes(value, getMtu());
        } catch (Exception e) {
            Log.e(EventType.NOR, peripheral.getId(), "could not create instance");
        }
        // 检查数据包的完整性: a frame past the next expected one (a lost frame, or no first frame yet) is dropped
        if (null == dealFrame || dealFrame.getFrameSerialNumber() > llFrames.size()) {
            Log.i(EventType.NOR, peripheral.getId(), "illegal deSerializer, unreginized value");
            return;
        }
        // 首帧，重置缓存
        if (dealFrame.getFrameSerialNumber() == 0) {
            llFrames.clear();
            totalFrame = dealFrame.getTotalFrame();
            if (totalFrame == 0) {
                return;
            }
        }

        llFrames.put(dealFrame.getFrameSerialNumber(), dealFrame);
        // Example: with totalFrame 3 it waits after frames 0 and 1 and assembles after frame 2; a
        // single-frame packet assembles at once.
        if (llFrames.size() < totalFrame){
            return;
        }
        // 收到完整的数据包后 再对其进行解析赋值
        byte[] payloadTotal = llFrames.get(0).getPayload();
        byte[] packetSerialNumber = llFrames.get(0).getPacketSerialNumber();
        for (int i = 1; i < llFrames.size(); i++) {
            payloadTotal = Bytes.concat(payloadTotal, llFrames.get(i).getPayload());
        }
        // Example: totalLength 30 from 2 frames with 34 payload bytes gives trimEnd 26 and is
        // kept; totalLength 40 gives 36, more than 34, so the packet is dropped and receive state
        // is reset.
        totalLength = getTotalLength(payloadTotal.length, llFrames.get(0), uuid);
        int trimEnd = totalLength - (totalFrame > 1 ? 4 : 0);
        if (trimEnd < 0 || trimEnd > payloadTotal.length) {
            Log.i(EventType.NOR, peripheral.getId(), "illegal total length: " + totalLength + ", payload length: " + payloadTotal.length);
            llFrames.clear();
            totalFrame = -1;
            totalLength = -1;
            return;
        }
        payloadTotal = LLFrame.trimPayload(totalLength, totalFrame, payloadTotal);
        // Receive state is reset before the frame is processed, so the next packet starts clean
        // whatever processing does.
        llFrames.clear();
        totalFrame = -1;
        totalLength = -1;

        Class<?> classTlFrame = (Class<?>) typeArg[1];
        try {
            R dealTLFrame = (R) classTlFrame.newInstance();
            // The payload is parsed first, then the address and packet serial number are set so
            // both the subclass hook and process see them; an exception at any step is logged and
            // skips the remaining steps.
            dealTLFrame.acceptPayloadFromDevice(payloadTotal);
            dealTLFrame.setMac(peripheral.getId());
            dealTLFrame.setPacketSerialNumber(packetSerialNumber);
            onReceiveFullPackage(dealTLFrame, uuid);
            dealTLFrame.process(peripheral);
        } catch (Exception e) {
            Log.e(EventType.NOR, peripheral.getId(), "could not create instance:" + e.getMessage());
        }
    }

    /**
     * Returning true consumes the raw data before any parsing or reassembly.
     */
    public boolean interceptorAccept(P peripheral, byte[] value, UUID uuid) {
        return false;
    }

    public void afterAccept(P peripheral, R frame) {
        // nextCommand is called once for this check and again below to get the command used.
        if (null == frame.getBasicCommand() || frame.getBasicCommand().nextCommand(peripheral) == null) {
            return;
        }
        BasicCommand command = frame.getBasicCommand().nextCommand(peripheral);
        if (command.getAction() != null) {
            command.getAction().doAction(frame, peripheral);
        }
    }

    public abstract void onReceiveFullPackage(R tlData, UUID uuid);

    public abstract void writeValue(R tlData, CountDownLatch countDownLatch);


    public abstract int getTotalLength(int payloadLength, LLFrame llFrame, UUID uuid);

    public int getMtu() {
        return mtu;
    }

    public void setMtu(int mtu) {
        this.mtu = mtu;
    }



    /**
     * If another command is in progress, writeNext returns false and this one waits in the queue.
     */
    protected void writeCommand(CommandCache commandCache) {
        Log.i(EventType.NOR, peripheral.getId(), "write command to queue:" + commandCache.command);
        commandCacheQueue.offer(commandCache);
        writeNext();
    }


    // 写入下一帧
    public boolean writeNext() {
        // 为空说明已经把这个东西处理完成啦
        if (currentCommand == null) {
            // 队列里面没有东西，说明没有需要做的事
            if (commandCacheQueue.isEmpty()) {
                Log.i(EventType.NOR, peripheral.getId(), "当前无需要处理的写命令包");
                return false;
            }
            // 取出但是不删除这个队列 表明正在处理这些事情
            currentCommand = commandCacheQueue.peek();
        }

        // 当前帧是空，或者当前帧已经真正的写完了
        if (null == currentLLFrame || currentLLFrame.isWriteDone()) {
            // 特殊情况的回调
            if (currentCommand.getType() == 1 || currentCommand.getType() == 2) {
                // Type 1 enables and type 2 disables notification on the command's characteristic,
                // in place of writing a frame.
                boolean enable = currentCommand.getType() == 1;
                // Asked once: after its descriptor write, writeNext finds no frame and ends it.
                currentCommand.type = 0;
                peripheral.getBluetoothGattAttributes().notify(currentCommand.characteristic, enable);
                return true;
            }
            // 获取到下一条数据 这里是一帧一帧的拿啊
            LLFrame next = currentCommand.getNext();
            if (next != null) {
                Log.i(EventType.BLE, peripheral.getId(), "write value to characteristic " + currentCommand.characteristic.getUuid().toString() + "payload " + DataUtils.byte2hexString(next.getPayload()));
                // 将数据体写入这个特征中
                currentCommand.characteristic.setValue(next.getPayload());
                // 记录当前需要做的帧
                currentLLFrame = (T) next;
                // 判断当前这个蓝牙状态是否可以进行 写入
                if (peripheral.getConnectionState() == ConnectionState.CONNECTED || peripheral.getConnectionState() == ConnectionState.CONNECT_GATT) {
                    // Only onLLFrameWriteDone marks this frame done, so nothing more is written
                    // until it is called.
                    peripheral.getBluetoothGatt().writeCharacteristic(currentCommand.characteristic);
                } else {
                    // clear() drops every queued command, including this one, without counting
                    // down their latches.
                    clear();
                }
            } else {
                // Reached once the last frame has been written; onLLFrameWriteDone then finishes
                // the command.
                Log.i(EventType.NOR, peripheral.getId(), "没有要写入的帧：" + currentCommand);
                return false;
            }
        } else {
            // The previous frame has not yet been marked done.
            Log.i(EventType.NOR, peripheral.getId(), "当前有正在执行的命令：" + currentCommand.command);
            return false;
        }
        // Returns true when a notification change or frame write was started, and also after
        // clear() on a lost connection; false when nothing is queued, the command has no frames
        // left, or a frame is still in flight.
        return true;
    }

    /**
     * Example for a command with two frames: after frame 1 completes, writeNext sends frame 2 and
     * returns true, so this returns; after frame 2 completes, getNext gives null, writeNext
     * returns false, and the command is finished below.
     */
    public void onLLFrameWriteDone() {
        if (null != currentLLFrame) {
            currentLLFrame.setWriteDone(true);
        }
        if (writeNext()) {
            return;
        }
        // Null after clear() or when nothing was queued.
        if (currentCommand == null) {
            return;
        }
        if (currentCommand.countDownLatch != null && currentCommand.countDownLatch.getCount() > 0) {
            try {
                Log.i(EventType.NOR, peripheral.getId(), "countDownLatch");
                currentCommand.countDownLatch.countDown();
            } catch (Exception e) {
                Log.e(EventType.NOR, peripheral.getId(), e.getMessage());
            }
        }
        // 说明命令已经做完了
        BasicCommand nextCommand = null;
        // The follow-up command is read before the cache is removed from the queue.
        if (null != currentCommand.command) {
            //  获取下一个命令
            nextCommand = currentCommand.command.nextCommand(peripheral);
        }

        // 从头指针 移除当前做好的命令
        commandCacheQueue.remove(currentCommand);
        // 将当前命令设为空
        currentCommand = null;
        // Starts the next queued command; currentLLFrame still holds the finished frame, which is
        // marked done, so the check passes.
        writeNext();
        // 说明队列里面已经没有命令了 并且 当前的链路层还原是存在命令 也就是说这个蓝牙命令全部做完了
        // 执行下一个命令的回调
        if (commandCacheQueue.isEmpty() && nextCommand != null && nextCommand.getAction() != null) {
            // Runs only when no other command is waiting, and with a null frame.
            nextCommand.getAction().doAction(null, peripheral);
        }
    }

    /**
     * Resets only the write side; partially received frames stay stored.
     */
    public void clear() {
        commandCacheQueue.clear();
        currentCommand = null;
        currentLLFrame = null;
    }

    /**
     * One queued write: the characteristic, its frames in order with a cursor, the originating
     * command, an optional latch, and a type of 0 for frame writes or 1 and 2 for notification
     * changes.
     */
    public static  class CommandCache {
        private  BluetoothGattCharacteristic characteristic;
        private List<LLFrame> llFrames;
        private BasicCommand command;
        private int nextWriteIndex = 0;
        private CountDownLatch countDownLatch;
        private int type = 0;

        public CommandCache(BluetoothGattCharacteristic characteristic, List<LLFrame> llFrames, BasicCommand command, CountDownLatch countDownLatch) {
            this.characteristic = characteristic;
            this.llFrames = llFrames;
            this.command = command;
            this.countDownLatch = countDownLatch;
        }

        /**
         * Hands out frames in order and never rewinds, so each cache is used once.
         */
        LLFrame getNext(){
            if (nextWriteIndex < llFrames.size()) {
                return llFrames.get(nextWriteIndex ++);
            }
           return null;
        }

        public int getType() {
            return type;
        }

        public CommandCache setType(int type) {
            this.type = type;
            return this;
        }
    }


}
