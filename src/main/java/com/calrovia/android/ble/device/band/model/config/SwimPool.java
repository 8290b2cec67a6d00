/*
 * Builds the swim-pool setting payload sent with PUSH_SWIMMING_INFO from a single lane-length
 * value. defaultValue sets that value to 20 and returns this same instance as the only default.
 * equals and hashCode compare only the command, so any two SwimPool objects are equal whatever
 * their lengths.
 */
package com.calrovia.android.ble.device.band.model.config;

import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.BasicCommand;
import com.calrovia.android.ble.core.utils.Lists;
import com.calrovia.android.ble.device.band.a5.A5Command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public class SwimPool extends AbstractConfig {

    private int channelLength;

    public void setChannelLength(int channelLength) {
        this.channelLength = channelLength;
    }

    public int getChannelLength() {
        return channelLength;
    }

    @Override
    public ByteBuffer createBuffer() {
        // Five bytes: four zero bytes, then the low 8 bits of channelLength. For example, 20 gives
        // 00 00 00 00 14, and 300 wraps to 0x2C. The buffer comes back with its position at 5.
        return ByteBuffer.allocate(5).order(ByteOrder.BIG_ENDIAN).putInt(0).put((byte) channelLength);
    }

    @Override
    public BasicCommand getCommand() {
        return A5Command.PUSH_SWIMMING_INFO;
    }

    @Override
    public List<? extends AbstractConfig> defaultValue() {
        // Overwrites this object's field rather than building a fresh default, so a value set
        // earlier is lost.
        this.channelLength = 20;
        return Lists.newArrayList(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SwimPool obj = (SwimPool) o;
        // Only the command is compared, so every SwimPool instance equals every other one.
        return getCommand() != null ? getCommand().equals(obj.getCommand()) : obj.getCommand() == null;
    }

    @Override
    public int hashCode() {
        return getCommand() != null ? getCommand().hashCode() : 0;
    }
}
