/*
 * Holds a sleep schedule and yields it as a 6-byte value for its TLV parent, tagged with
 * Type.SLEEP_PLAN. The start and awake times take one byte each and the duration takes two.
 */
package com.calrovia.android.ble.device.band.model.config;

import java.nio.ByteBuffer;

public class SleepPlan extends TLVConfig {
    private int sleepStartHour;
    private int sleepStartMinutes;
    private int sleepAwakeHour;
    private int sleepAwakeMinutes;
    /**
     * Kept as a short because it is the only field written as two bytes.
     */
    private short sleepDurationMinutes;

    public void setSleepAwakeHour(int sleepAwakeHour) {
        this.sleepAwakeHour = sleepAwakeHour;
    }

    public void setSleepAwakeMinutes(int sleepAwakeMinutes) {
        this.sleepAwakeMinutes = sleepAwakeMinutes;
    }

    public void setSleepDurationMinutes(short sleepDurationMinutes) {
        this.sleepDurationMinutes = sleepDurationMinutes;
    }

    public void setSleepStartHour(int sleepStartHour) {
        this.sleepStartHour = sleepStartHour;
    }

    public void setSleepStartMinutes(int sleepStartMinutes) {
        this.sleepStartMinutes = sleepStartMinutes;
    }

    public int getSleepStartHour() {
        return sleepStartHour;
    }

    public int getSleepStartMinutes() {
        return sleepStartMinutes;
    }

    public int getSleepAwakeHour() {
        return sleepAwakeHour;
    }

    public int getSleepAwakeMinutes() {
        return sleepAwakeMinutes;
    }

    public short getSleepDurationMinutes() {
        return sleepDurationMinutes;
    }

    @Override
    protected byte[] getValue() {
        // ByteBuffer defaults to big-endian, so a duration of 480 minutes ends the array as 0x01
        // 0xE0, while the int times are narrowed to their low byte. array() hands back the
        // buffer's backing array.
        return ByteBuffer.allocate(6)
            .put((byte) sleepStartHour)
            .put((byte) sleepStartMinutes)
            .put((byte) sleepAwakeHour)
            .put((byte) sleepAwakeMinutes)
            .putShort(sleepDurationMinutes).array();
    }

    @Override
    public Type getType() {
        return Type.SLEEP_PLAN;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SleepPlan plan = (SleepPlan) o;
        // Equality ignores all five schedule fields and compares only getCommand.
        return getCommand() != null ? getCommand().equals(plan.getCommand()) : plan.getCommand() == null;
    }

    @Override
    public int hashCode() {
        return getCommand() != null ? getCommand().hashCode() : 0;
    }
}
