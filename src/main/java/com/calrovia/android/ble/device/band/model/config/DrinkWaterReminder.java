/*
 * Carries the drink-water reminder settings, a daily time window, a repeat interval and vibration
 * options, and serialises them into a 15-byte buffer for the DRINK_WATER_REMINDER command. Plain
 * setters fill the fields before createBuffer is called, and nothing is checked or clamped on the
 * way. equals and hashCode use only the constant command, so every instance equals every other,
 * and defaultValue returns null rather than a list.
 */
package com.calrovia.android.ble.device.band.model.config;

import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.BasicCommand;
import com.calrovia.android.ble.device.band.a5.A5Command;
import com.calrovia.android.ble.device.band.model.enums.VibrationMode;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * 喝水提示
 */
public class DrinkWaterReminder extends AbstractConfig {


    /**
     * Starts at 1 and is written unchanged as the first byte of the buffer.
     */
    private int type = 1;

    /**
     * 智能提醒
     */
    private boolean enable;

    /**
     * 开始的时间(小时)
     */
    private int startHour;
    /**
     * 开是时间(分)
     */
    private int startMins;
    /**
     * 结束时间小时
     */
    private int endHour;
    /**
     * 结束时间分钟
     */
    private int endMins;
    /**
     * 震动间隔时间(分钟)
     */
    private int durationMins;
    /**
     * 震动模式 @see {@link VibrationMode}
     */
    private VibrationMode vibrationMode;
    /**
     * 震动时长
     */
    private int vibrationDuration;
    /**
     * 震动档位
     */
    private int vibrationLevel;
    private int vibrationLevel1;

    public void setDurationMins(int durationMins) {
        this.durationMins = durationMins;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setEndHour(int endHour) {
        this.endHour = endHour;
    }

    public void setEndMins(int endMins) {
        this.endMins = endMins;
    }

    public void setStartHour(int startHour) {
        this.startHour = startHour;
    }

    public void setStartMins(int startMins) {
        this.startMins = startMins;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setVibrationDuration(int vibrationDuration) {
        this.vibrationDuration = vibrationDuration;
    }

    public void setVibrationLevel(int vibrationLevel) {
        this.vibrationLevel = vibrationLevel;
    }

    public void setVibrationLevel1(int vibrationLevel1) {
        this.vibrationLevel1 = vibrationLevel1;
    }

    public void setVibrationMode(VibrationMode vibrationMode) {
        this.vibrationMode = vibrationMode;
    }

    public int getType() {
        return type;
    }

    /**
     * 是否启用
     */
    public boolean isEnable() {
        return enable;
    }

    public int getStartHour() {
        return startHour;
    }

    public int getStartMins() {
        return startMins;
    }

    public int getEndHour() {
        return endHour;
    }

    public int getEndMins() {
        return endMins;
    }

    public int getDurationMins() {
        return durationMins;
    }

    public VibrationMode getVibrationMode() {
        return vibrationMode;
    }

    public int getVibrationDuration() {
        return vibrationDuration;
    }

    public int getVibrationLevel() {
        return vibrationLevel;
    }

    public int getVibrationLevel1() {
        return vibrationLevel1;
    }

    @Override
    public ByteBuffer createBuffer() {

        // The fields add up to exactly the 15 bytes allocated: type 1, enable as an int 4, the
        // four time fields 4, the interval 2, and the four vibration fields 4.
        return ByteBuffer.allocate(15)
                .put((byte) type)
                .putInt(enable ? 0x01 : 0x00)
                .put((byte) startHour)//开始时间
                .put((byte) startMins)//开始时间分钟
                .put((byte) endHour)//结束时间
                .put((byte) endMins)//结束时间分钟
                .putShort((short) durationMins)//间隔时间
                .put((byte) vibrationMode.getValue())
                .put((byte) vibrationDuration)
                .put((byte) vibrationLevel)
                .put((byte) vibrationLevel1);
    }

    @Override
    public BasicCommand getCommand() {
        return A5Command.DRINK_WATER_REMINDER;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DrinkWaterReminder that = (DrinkWaterReminder) o;

        return getCommand() != null ? getCommand().equals(that.getCommand()) : that.getCommand() == null;
    }

    @Override
    public int hashCode() {
        return getCommand() != null ? getCommand().hashCode() : 0;
    }

    @Override
    public List<? extends AbstractConfig> defaultValue() {
        return null;
    }
}
