/*
 * Holds a quiet-hours window with an on/off flag and a second flag named isEnableRaise, and
 * encodes them into a 13-byte PUSH_DISTURB payload. As in the other configs here, equality and
 * hashing use only the command.
 */
package com.calrovia.android.ble.device.band.model.config;

import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.BasicCommand;
import com.calrovia.android.ble.device.band.a5.A5Command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.List;

/**
 * 免打扰
 */
public class Silence extends AbstractConfig {

    private boolean enable;
    private short startHour;
    private short startMins;
    private short endHour;
    private short endMins;
    /**
     * Starts false, so the raise byte is 0 unless setEnableRaise(true) is called.
     */
    private boolean isEnableRaise = false;

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setEnableRaise(boolean enableRaise) {
        isEnableRaise = enableRaise;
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

    public boolean isEnableRaise() {
        return isEnableRaise;
    }

    @Override
    public ByteBuffer createBuffer() {
        // Nine bytes are written and the last four stay zero, since ByteBuffer.allocate
        // zero-fills. The layout is flag, start hour, start minute, end hour, end minute, three
        // zero bytes, then the raise flag.
        ByteBuffer buffer = ByteBuffer.allocate(13).order(ByteOrder.BIG_ENDIAN);
        // Disabled is 0 here, whereas NightMode and StepEncourage send 2.
        buffer.put((byte) (enable ? 1 : 0));
        buffer.put((byte) startHour);
        buffer.put((byte) startMins);
        buffer.put((byte) endHour);
        buffer.put((byte) endMins);
        // This padding keeps the raise flag at offset 8.
        buffer.put(new byte[3]);
        buffer.put((byte) (isEnableRaise ? 1 : 0));
        return buffer;
    }

    @Override
    public List<? extends AbstractConfig> defaultValue() {
        // No default instance is provided for this setting.
        return Collections.emptyList();
    }

    @Override
    public BasicCommand getCommand() {
        return A5Command.PUSH_DISTURB;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Silence silence = (Silence) o;
        // Two Silence objects with different windows are still equal.
        return getCommand() != null ? getCommand().equals(silence.getCommand()) : silence.getCommand() == null;
    }

    @Override
    public int hashCode() {
        return getCommand() != null ? getCommand().hashCode() : 0;
    }
}
