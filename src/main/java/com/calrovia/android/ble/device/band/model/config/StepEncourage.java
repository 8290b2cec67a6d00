/*
 * Holds an on/off flag and a step count and encodes them as a 5-byte big-endian
 * PUSH_MOMBO_PLUS_ENCOURAGE_INFO payload. defaultValue turns this same object into the default:
 * enabled with 7000 steps.
 */
package com.calrovia.android.ble.device.band.model.config;

import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.BasicCommand;
import com.calrovia.android.ble.core.utils.Lists;
import com.calrovia.android.ble.device.band.a5.A5Command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/**
 * 起来走
 */
public class StepEncourage extends AbstractConfig {

    private boolean enable;
    private int step;

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public boolean isEnable() {
        return enable;
    }

    public int getStep() {
        return step;
    }

    @Override
    public ByteBuffer createBuffer() {
        ByteBuffer buffer = ByteBuffer.allocate(5).order(ByteOrder.BIG_ENDIAN);
        // Disabled is sent as 2, not 0.
        buffer.put((byte) (enable ? 1 : 2));
        // With the default of 7000, the four bytes are 0x00 0x00 0x1B 0x58.
        buffer.putInt(step);
        return buffer;
    }

    @Override
    public BasicCommand getCommand() {
        return A5Command.PUSH_MOMBO_PLUS_ENCOURAGE_INFO;
    }

    @Override
    public List<? extends AbstractConfig> defaultValue() {
        // These assignments overwrite whatever the caller set before, and the returned list holds
        // this object.
        enable = true;
        step = 7000;
        return Lists.newArrayList(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        StepEncourage encourage = (StepEncourage) o;
        // Step count and flag play no part in equality.
        return getCommand() != null ? getCommand().equals(encourage.getCommand()) : encourage.getCommand() == null;
    }

    @Override
    public int hashCode() {
        return getCommand() != null ? getCommand().hashCode() : 0;
    }
}
