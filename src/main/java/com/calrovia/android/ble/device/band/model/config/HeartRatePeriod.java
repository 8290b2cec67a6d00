/*
 * Holds the heart-rate sampling switch and interval and serializes them as a two-byte payload for
 * the HEART_PERIOD command. Equality and hashing go only through getCommand, which returns one
 * constant, so any two instances compare equal.
 */
package com.calrovia.android.ble.device.band.model.config;

import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.BasicCommand;
import com.calrovia.android.ble.device.band.a5.A5Command;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * 心率检测间隔
 */
public class HeartRatePeriod extends AbstractConfig {

    private boolean enable;
    private int period;

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public boolean isEnable() {
        return enable;
    }

    public int getPeriod() {
        return period;
    }

    @Override
    public ByteBuffer createBuffer() {
        // The enable flag comes first as 1 or 0, then the period cast to one byte, so only its low
        // 8 bits survive: a period of 300 is sent as 44.
        return ByteBuffer.allocate(2).put((byte) (enable ? 1 : 0)).put((byte) period);
    }

    @Override
    public List<? extends AbstractConfig> defaultValue() {
        // Returns null, not a list, so callers of defaultValue must handle the absence of a
        // default here.
        return null;
    }

    @Override
    public BasicCommand getCommand() {
        return A5Command.HEART_PERIOD;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        HeartRatePeriod that = (HeartRatePeriod) o;

        return getCommand() != null ? getCommand().equals(that.getCommand()) : that.getCommand() == null;
    }

    @Override
    public int hashCode() {
        return getCommand() != null ? getCommand().hashCode() : 0;
    }
}
