/*
 * Serializes a three-way heart-rate detection mode as a single byte for the PUSH_HEART_DETECTION
 * command. defaultValue switches this instance to ENABLE and returns it as the only default, and
 * equality rests only on the constant command.
 */
package com.calrovia.android.ble.device.band.model.config;

import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.BasicCommand;
import com.calrovia.android.ble.core.utils.Lists;
import com.calrovia.android.ble.device.band.a5.A5Command;

import java.nio.ByteBuffer;
import java.util.List;

public class HeartRateSmartSwitch extends AbstractConfig {

    private Mode mode;

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public Mode getMode() {
        return mode;
    }

    @Override
    public ByteBuffer createBuffer() {
        // The wire value is the enum ordinal (CLOSE 0, ENABLE 1, SMART 2), so reordering the
        // constants changes what is sent. The mode must be set first, by setMode or defaultValue,
        // because a null mode is dereferenced here.
        return ByteBuffer.allocate(1).put((byte) mode.ordinal());
    }

    @Override
    public List<? extends AbstractConfig> defaultValue() {
        mode = Mode.ENABLE;
        return Lists.newArrayList(this);
    }

    @Override
    public BasicCommand getCommand() {
        return A5Command.PUSH_HEART_DETECTION;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        HeartRateSmartSwitch that = (HeartRateSmartSwitch) o;

        return getCommand() != null ? getCommand().equals(that.getCommand()) : that.getCommand() == null;
    }

    @Override
    public int hashCode() {
        return getCommand() != null ? getCommand().hashCode() : 0;
    }

    public enum Mode {
        CLOSE,
        ENABLE,
        SMART
    }
}
