/*
 * Describes one sedentary reminder, keyed by index, and serializes it as a fixed 15-byte payload
 * for the PUSH_SEDENTARY_TO_PEDOMETER command. The fields set through the setters are read
 * together in createBuffer, which lays them out in a fixed order. Equality and hashing use the
 * index alone, so two reminders with the same index count as the same entry whatever their other
 * settings. defaultValue supplies no entries.
 */
package com.calrovia.android.ble.device.band.model.config;

import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.BasicCommand;
import com.calrovia.android.ble.device.band.a5.A5Command;
import com.calrovia.android.ble.device.band.model.enums.Day;
import com.calrovia.android.ble.device.band.model.enums.VibrationMode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.List;

public class LongSit extends AbstractConfig {

    private boolean enable;
    private short duration;
    private short vibrationLevel;

    private short vibrationLevel1;
    /**
     * Slot number of this reminder, and the only field that takes part in equals and hashCode.
     */
    private short index;
    // 重复天
    private List<Day> repeatDays;
    private short startHour;
    private short startMins;
    private short endHour;
    private short endMins;
    private VibrationMode vibrationMode;
    private short vibrationDuration;

    /**
     * The vibration mode starts as continuous vibration, so createBuffer can read its value before
     * setVibrationMode is called.
     */
    public LongSit() {
        super();
        vibrationMode = VibrationMode.CONTINUOUS_VIBRATION;
    }

    public void setDuration(short duration) {
        this.duration = duration;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setEndHour(short endHour) {
        this.endHour = endHour;
    }

    public void setEndMins(short endMins) {
        this.endMins = endMins;
    }

    public void setIndex(short index) {
        this.index = index;
    }

    public void setRepeatDays(List<Day> repeatDays) {
        this.repeatDays = repeatDays;
    }

    public void setStartHour(short startHour) {
        this.startHour = startHour;
    }

    public void setStartMins(short startMins) {
        this.startMins = startMins;
    }

    public void setVibrationDuration(short vibrationDuration) {
        this.vibrationDuration = vibrationDuration;
    }

    public void setVibrationLevel(short vibrationLevel) {
        this.vibrationLevel = vibrationLevel;
    }

    public void setVibrationLevel1(short vibrationLevel1) {
        this.vibrationLevel1 = vibrationLevel1;
    }

    public void setVibrationMode(VibrationMode vibrationMode) {
        this.vibrationMode = vibrationMode;
    }

    /**
     * A subclass can refuse equality with a plain LongSit by overriding this. equals calls it on
     * the other object so that the relation stays symmetric.
     */
    protected boolean canEqual(Object other) {
        return other instanceof LongSit;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof LongSit))
            return false;
        LongSit other = (LongSit) o;
        if (!other.canEqual(this))
            return false;
        if (this.getIndex() != other.getIndex())
            return false;
        return true;
    }

    public boolean isEnable() {
        return enable;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;

        // With PRIME 59 and result 1, the hash is 59 plus the index; for example, index 2 gives
        // 61.
        result = result * PRIME + this.getIndex();

        return result;
    }

    public short getIndex() {
        return index;
    }

    public short getStartHour() {
        return startHour;
    }

    public short getStartMins() {
        return startMins;
    }

    public short getEndHour() {
        return endHour;
    }

    public short getEndMins() {
        return endMins;
    }

    public short getDuration() {
        return duration;
    }

    public List<Day> getRepeatDays() {
        return repeatDays;
    }

    public VibrationMode getVibrationMode() {
        return vibrationMode;
    }

    public short getVibrationDuration() {
        return vibrationDuration;
    }

    public short getVibrationLevel() {
        return vibrationLevel;
    }

    public short getVibrationLevel1() {
        return vibrationLevel1;
    }

    @Override
    public BasicCommand getCommand() {
        return A5Command.PUSH_SEDENTARY_TO_PEDOMETER;
    }

    @Override
    public ByteBuffer createBuffer() {
        // Layout is three constant 1 bytes, then the index, enable as 1 or 0, start hour and
        // minute, end hour and minute, duration, the repeat-day value from Day.dayByte, the
        // vibration mode value, vibration duration, and both vibration levels. The fourteen
        // single-byte puts leave exactly one byte for the repeat days, and each short is cast to a
        // byte, keeping its low 8 bits.
        return ByteBuffer.allocate(15).order(ByteOrder.BIG_ENDIAN)
                .put((byte) 1).put((byte) 1).put((byte) 1).put((byte) index)
                .put((byte) (enable ? 1 : 0))
                .put((byte) startHour).put((byte) startMins)
                .put((byte) endHour).put((byte) endMins)
                .put((byte) duration).put(Day.dayByte(repeatDays))
                .put((byte) vibrationMode.getValue()).put((byte) vibrationDuration)
                .put((byte) vibrationLevel).put((byte) vibrationLevel1);
    }

    @Override
    public List<? extends AbstractConfig> defaultValue() {
        return Collections.emptyList();
    }
}
