/*
 * Turns the device GPS on or off through a two-byte payload, a constant 0x01 followed by 1 or 0
 * for enable. defaultValue switches this instance off and returns it in a new list. equals and
 * hashCode use only the constant command, so all GpsState objects compare equal.
 */
package com.calrovia.android.ble.device.band.model.config;

import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.BasicCommand;
import com.calrovia.android.ble.core.utils.Lists;
import com.calrovia.android.ble.device.band.a5.A5Command;

import java.nio.ByteBuffer;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * 设置GPS状态
 */
@Setter
@Getter
public class GpsState extends AbstractConfig {

    private boolean enable;

    @Override
    public ByteBuffer createBuffer() {
        // Off yields 01 00 and on yields 01 01.
        return ByteBuffer
                .allocate(2)
                .put((byte) 0x01)
                .put((byte)(enable ? 0x01 : 0x00));

    }

    @Override
    public List<? extends AbstractConfig> defaultValue() {
        this.setEnable(false);
        return Lists.newArrayList(this);

    }

    @Override
    public BasicCommand getCommand() {
        return A5Command.PUSH_GPS_STATE;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GpsState that = (GpsState) o;

        return getCommand() != null ? getCommand().equals(that.getCommand()) : that.getCommand() == null;
    }

    @Override
    public int hashCode() {
        return getCommand() != null ? getCommand().hashCode() : 0;
    }
}
