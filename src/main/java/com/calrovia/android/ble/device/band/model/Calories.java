/*
 * Decodes a calorie record frame, from either the running or the general sports command, into a
 * sport mode, time granularity, start time, time-zone offset and a series of 16-bit calorie
 * values. The command byte at offset 2 decides whether two extra header bytes carry the sport mode
 * and sub-mode, which shifts every later field by two bytes. getCommand lists both commands that
 * decode recognizes.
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
import java.util.List;

/**
 * 卡路里数据
 *
 */
public class Calories extends AbstractMeasureData {

    /**
     * 消耗卡路里
     */
    private List<Short> calories;
    /**
     * 运动模式
     */
    private SportMode sportMode;
    /**
     * 时间粒度
     */
    private int subMode;
    /**
     * 时区
     */
    private int utcOffset;
    /**
     * 数据个数
     */
    private int quantity;
    /**
     * 其他数据
     */
    private int reside;

    public void setCalories(List<Short> calories) {
        this.calories = calories;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setReside(int reside) {
        this.reside = reside;
    }

    public void setSportMode(SportMode sportMode) {
        this.sportMode = sportMode;
    }

    public void setSubMode(int subMode) {
        this.subMode = subMode;
    }

    public void setUtcOffset(int utcOffset) {
        this.utcOffset = utcOffset;
    }

    @Override
    public String toString() {
        return "Calories(sportMode=" + this.getSportMode() + ", subMode=" + this.getSubMode() + ", utcOffset=" + this.getUtcOffset() + ", quantity=" + this.getQuantity() + ", reside=" + this.getReside() + ", calories=" + this.getCalories() + ")";
    }

    public SportMode getSportMode() {
        return this.sportMode;
    }

    public int getSubMode() {
        return this.subMode;
    }

    public int getUtcOffset() {
        return this.utcOffset;
    }

    public int getQuantity() {
        return this.quantity;
    }

    public int getReside() {
        return this.reside;
    }

    public List<Short> getCalories() {
        return this.calories;
    }

    @Override
    public void decode(byte[] raw) {
        ByteBuffer buffer = ByteBuffer.wrap(raw).order(ByteOrder.BIG_ENDIAN);
        ((Buffer) buffer).position(2);
        int what = UnsignedBytes.toInt(buffer.get());
        // A running frame carries no mode bytes, so mode and granularity are fixed. A command byte
        // matching neither branch reads no mode bytes and leaves sportMode and subMode unchanged.
        if (what == A5Command.RUNNING_CALORIE_DATA.getCommandValue()) {
            sportMode = SportMode.RUNNING;
            subMode = 1;
        }
        if (what == A5Command.SPORTS_CALORIE_DATA.getCommandValue()) {
            sportMode = SportMode.fromType(UnsignedBytes.toInt(buffer.get()));
            subMode = UnsignedBytes.toInt(buffer.get());
        }
        utc = buffer.getInt();
        // The raw offset byte is multiplied by 5, so 96 gives 480. reside is a signed short
        // widened to int.
        utcOffset = UnsignedBytes.toInt(buffer.get()) * 5;
        reside = buffer.getShort();
        ((Buffer) buffer).position(buffer.position() + 2);
        calories = new ArrayList<>();
        // Every remaining whole pair of bytes becomes one signed calorie value, and an odd
        // trailing byte is dropped. Example: a 20-byte running frame has utc at 3–6, offset at 7
        // and reside at 8–9, skips 10–11, and yields 4 values from bytes 12–19.
        Observable.range(0, (buffer.limit() - buffer.position()) / 2).subscribe(s -> calories.add(buffer.getShort()));
        // quantity is the number of values decoded, not a count read from the frame.
        quantity = calories.size();
    }

    @Override
    public List<BasicCommand> getCommand() {
        return Lists.newArrayList(A5Command.RUNNING_CALORIE_DATA, A5Command.SPORTS_CALORIE_DATA);
    }
}
