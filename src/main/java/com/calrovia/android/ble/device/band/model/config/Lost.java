/*
 * Turns the anti-loss alert on or off through a one-byte payload for the PUSH_ANTI_LOST command.
 * defaultValue switches this instance on and returns it as the only default.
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
 * 防丢器
 */
public class Lost extends AbstractConfig {

    private boolean enable;

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isEnable() {
        return enable;
    }

    @Override
    public ByteBuffer createBuffer() {
        // On is encoded as 1 and off as 2, so a zero byte is never sent for this setting.
        return ByteBuffer.allocate(1).order(ByteOrder.BIG_ENDIAN).put((byte) (enable ? 1 : 2));
    }

    @Override
    public List<? extends AbstractConfig> defaultValue() {
        enable = true;
        return Lists.newArrayList(this);
    }

    @Override
    public BasicCommand getCommand() {
        return A5Command.PUSH_ANTI_LOST;
    }

    /**
     * Compares only getCommand, which returns a constant, so any two Lost instances are equal and
     * would collapse into one entry in a hash-based set.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Lost that = (Lost) o;

        return getCommand() != null ? getCommand().equals(that.getCommand()) : that.getCommand() == null;
    }

    @Override
    public int hashCode() {
        return getCommand() != null ? getCommand().hashCode() : 0;
    }
}
