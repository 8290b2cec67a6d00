/*
 * Builds the PUSH_TIME_FORMAT payload from a single type value. defaultValue returns this instance
 * without changing it, so a new instance's default type is 0. Equality and hashing depend only on
 * the command.
 */
package com.calrovia.android.ble.device.band.model.config;

import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.BasicCommand;
import com.calrovia.android.ble.core.utils.Lists;
import com.calrovia.android.ble.device.band.a5.A5Command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public class TimeFormat extends AbstractConfig {

    private int type;

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    @Override
    public ByteBuffer createBuffer() {
        // Three bytes are allocated but only the first is written, so the other two stay zero. For
        // example, type 1 gives 01 00 00, with the position left at 1. Only the low 8 bits of type
        // are kept.
        return ByteBuffer.allocate(3).order(ByteOrder.BIG_ENDIAN).put((byte) type);
    }

    @Override
    public BasicCommand getCommand() {
        return A5Command.PUSH_TIME_FORMAT;
    }

    @Override
    public List<? extends AbstractConfig> defaultValue() {
        // Unlike SwimPool or TargetEncourage, nothing is reset here; the current field value is
        // the default.
        return Lists.newArrayList(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TimeFormat obj = (TimeFormat) o;
        return getCommand() != null ? getCommand().equals(obj.getCommand()) : obj.getCommand() == null;
    }

    @Override
    public int hashCode() {
        return getCommand() != null ? getCommand().hashCode() : 0;
    }
}
