/*
 * Decodes heart-rate packets into a list of per-sample heart rates plus timing and sport metadata.
 * decode has two paths. If type was set to HEART_RATE_TYPE_REALTIME beforehand, the bytes are a
 * flags byte followed by one 8- or 16-bit reading, and the timestamp comes from the phone clock.
 * Otherwise the bytes are a prefixed packet whose command byte chooses which extra header fields
 * come before the timestamp, offset and sample bytes. Callers must call setType before decode to
 * reach the realtime path, since decode replaces type only for the sport and all-type commands.
 */
package com.calrovia.android.ble.device.band.model;

import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.BasicCommand;
import com.calrovia.android.ble.core.utils.Lists;
import com.calrovia.android.ble.core.utils.UnsignedBytes;
import com.calrovia.android.ble.device.band.a5.A5Command;
import com.calrovia.android.ble.device.band.model.enums.SportMode;

import io.reactivex.Observable;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 心率
 *
 * @see A5Command#HEART_RATE_DATA
 * @see A5Command#HEART_RATE_ALL
 * @see A5Command#HEARTRATE_TODAY
 * @see A5Command#SPORTS_HEART_RATE_DATA 带子模式的运动心率
 * @see A5Command#RUNNING_HEART_RATE_DATA 不带子模式的运动心率
 */
public class HeartRates extends AbstractMeasureData {

    @Override
    public String toString() {
        return "HeartRates(type=" + this.getType() + ", utcOffSet=" + this.getUtcOffSet() + ", sportMode=" + this.getSportMode() + ", subMode=" + this.getSubMode() + ", reside=" + this.getReside() + ", heartRates=" + this.getHeartRates() + ", status=" + this.getStatus() + ")";
    }

    /**
     * 静息心率
     */
    public static final int HEART_RATE_TYPE_NORMAL = 0;
    /**
     * 运动心率
     */
    public static final int HEART_RATE_TYPE_SPORT = 1;
    /**
     * 睡眠心率
     */
    public static final int HEART_RATE_TYPE_SLEEP = 2;
    /**
     * 定时心率
     */
    public static final int HEART_RATE_TYPE_RANGE = 3;

    /**
     * 历史心率
     */
    public static final int HEART_RATE_TYPE_HISTORY = 4;

    /**
     * 跑步心率
     */
    public static final int HEART_RATE_TYPE_RUN = 5;

    /**
     * 实时心率
     */
    public static final int HEART_RATE_TYPE_REALTIME = 6;


    /**
     * 心率类型
     * <p>
     * 静息心率： 0
     * <p>
     * 运动心率： 1
     * <p>
     * 睡眠心率： 2
     */
    protected int type = HEART_RATE_TYPE_NORMAL;

    /**
     * 距离本地时间的偏移量, 原始值*5
     */
    private int utcOffSet;

    /**
     * 运动心率信息,运动模式
     *
     * @see SportMode
     */
    private SportMode sportMode;

    /**
     * 运动心率信息,运动子模式
     */
    private int subMode;

    /**
     * 留空
     */
    private int reside;

    /**
     * 心率
     */
    private List<Integer> heartRates;

    /**
     * 状态数据
     */
    private int status;

    public void setHeartRates(List<Integer> heartRates) {
        this.heartRates = heartRates;
    }

    public void setReside(int reside) {
        this.reside = reside;
    }

    public void setSportMode(SportMode sportMode) {
        this.sportMode = sportMode;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setSubMode(int subMode) {
        this.subMode = subMode;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUtcOffSet(int utcOffSet) {
        this.utcOffSet = utcOffSet;
    }

    public int getType() {
        return this.type;
    }

    public int getUtcOffSet() {
        return this.utcOffSet;
    }

    public SportMode getSportMode() {
        return this.sportMode;
    }

    public int getSubMode() {
        return this.subMode;
    }

    public int getReside() {
        return this.reside;
    }

    public List<Integer> getHeartRates() {
        return this.heartRates;
    }


    public int getStatus() {
        return this.status;
    }

    @Override
    public void decode(byte[] bytes) {

        // Type alone selects this path, so it must be set before decode; the packet's bytes are
        // not examined to choose.
        if (this.type == HEART_RATE_TYPE_REALTIME) {

            int off = 0;
            byte statusByte = bytes[off++];
            // Flags byte: bit 0 selects a 16-bit reading, and bits 1 and 2 are the lead and skin
            // flags that are repacked below.
            boolean hr16Bit = (statusByte & 0x01) > 0;
            boolean lead_on = (statusByte & 0x02) > 0;
            boolean skin_contact = (statusByte & 0x04) > 0;
            // Status puts skin contact in bit 1 and lead in bit 0; e.g. a flags byte of 0x06 gives
            // status 3, and 0x04 gives 2.
            this.status = ((skin_contact ? 1 : 0) << 1) | ((lead_on ? 1 : 0));

            int heartRate = 0;
            if (!hr16Bit) {

                /**
                 * 单字节心率信息
                 */
                heartRate = bytes[off++] & 0xFF;
            } else if (bytes.length >= 3) {

                // 16-bit little-endian value taken from bytes 1 and 2. If fewer than 3 bytes arrive,
                // the heart rate stays 0.
                heartRate = (bytes[2] & 0xFF) << 8 | bytes[1] & 0xFF;
            }
            // A single-element list keeps the same shape as the multi-sample path.
            this.heartRates = new ArrayList<>(Arrays.asList(heartRate));
            // A realtime reading carries no timestamp, so the offset is fixed at 1 and utc is
            // taken from the clock in seconds since the epoch.
            this.utcOffSet = 1;
            this.utc = (int) (System.currentTimeMillis() / 1000);
            return;
        }

        ByteBuffer byteBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);

        //use bb.position(2); jump forward two bytes to pass the packet header
        ((Buffer) byteBuffer).position(2);

        // The command is read as unsigned, 0 to 255. The checks below are separate ifs;
        // HEART_RATE_DATA and HEARTRATE_TODAY match none of them and leave type and sportMode as
        // they were.
        int command = UnsignedBytes.toInt(byteBuffer.get());

        if (command == A5Command.RUNNING_HEART_RATE_DATA.getCommandValue()) {
            this.type = HEART_RATE_TYPE_SPORT;
            this.sportMode = SportMode.RUNNING;
        }

        if (command == A5Command.SPORTS_HEART_RATE_DATA.getCommandValue()) {

            this.type = HEART_RATE_TYPE_SPORT;
            // Sport packets carry mode and sub-mode bytes before the timestamp, which shifts every
            // later field by two.
            this.sportMode = SportMode.fromType(UnsignedBytes.toInt(byteBuffer.get()));
            this.subMode = UnsignedBytes.toInt(byteBuffer.get());
        }

        if (command == A5Command.HEART_RATE_ALL.getCommandValue()) {
            // This command carries its own type byte, which replaces any type set earlier.
            this.type = UnsignedBytes.toInt(byteBuffer.get());
        }

        this.utc = byteBuffer.getInt();
        // E.g. a raw offset byte of 12 becomes 60.
        this.utcOffSet = UnsignedBytes.toInt(byteBuffer.get()) * 5;
        // Signed 16-bit field kept as read; the two bytes after it are skipped.
        this.reside = byteBuffer.getShort();

        ((Buffer) byteBuffer).position(byteBuffer.position() + 2);

        List<Integer> heartRateList = new ArrayList<>();

        // Every remaining byte is one unsigned heart rate. Observable.range without a scheduler
        // emits on the calling thread, so the list is complete before it is assigned.
        Observable.range(0, byteBuffer.limit() - byteBuffer.position())
                .subscribe(integer -> heartRateList.add(UnsignedBytes.toInt(byteBuffer.get())));

        this.heartRates = heartRateList;
    }


    @Override
    public List<BasicCommand> getCommand() {

        // HEART_RATE_DATA and HEARTRATE_TODAY come here too and use the plain header with no extra
        // fields.
        return Lists.newArrayList(A5Command.RUNNING_HEART_RATE_DATA, A5Command.SPORTS_HEART_RATE_DATA, A5Command.HEART_RATE_DATA, A5Command.HEARTRATE_TODAY, A5Command.HEART_RATE_ALL);
    }
}
