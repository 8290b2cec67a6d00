/*
 * Holds a night-time window with an on/off flag and encodes it as a fixed 5-byte PUSH_ATNIGHT
 * payload: flag, start hour, start minute, end hour, end minute. Equality and hashing depend only
 * on the command, so any two NightMode objects count as equal whatever their times.
 */
package com.calrovia.android.ble.device.band.model.config;

import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.BasicCommand;
import com.calrovia.android.ble.device.band.a5.A5Command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.List;

public class NightMode extends AbstractConfig {

    private boolean enable;
    private short startHour;
    private short startMins;
    private short endHour;
    private short endMins;

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setEndHour(short endHour) {
        this.endHour = endHour;
    }

    public void setEndMins(short endMins) {
        this.endMins = endMins;
    }

    public void setStartHour(short startHour) {
        this.startHour = startHour;
    }

    public void setStartMins(short startMins) {
        this.startMins = startMins;
    }

    public boolean isEnable() {
        return enable;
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

    @Override
    public ByteBuffer createBuffer() {
        ByteBuffer buffer = ByteBuffer.allocate(5).order(ByteOrder.BIG_ENDIAN);
        // Disabled is encoded as 2, not 0, unlike the Silence flag.
        buffer.put((byte) (enable ? 1 : 2));
        // Each short is narrowed to its low byte, which holds 0–23 hours and 0–59 minutes
        // unchanged.
        buffer.put((byte) startHour);
        buffer.put((byte) startMins);
        buffer.put((byte) endHour);
        buffer.put((byte) endMins);
        return buffer;
    }

    @Override
    public BasicCommand getCommand() {
        return A5Command.PUSH_ATNIGHT;
    }

    @Override
    public List<? extends AbstractConfig> defaultValue() {
        // No default instance is provided for this setting.
        return Collections.emptyList();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        NightMode mode = (NightMode) o;
        // Field values are not compared, so a hash-based set keeps only one NightMode per command.
        return getCommand() != null ? getCommand().equals(mode.getCommand()) : mode.getCommand() == null;
    }

    @Override
    public int hashCode() {
        return getCommand() != null ? getCommand().hashCode() : 0;
    }
}
