/*
 * Builds the one-byte PUSH_WEARING_WAY payload from the type value. The default is this instance
 * as it stands. Equality and hashing depend only on the command.
 */
package com.calrovia.android.ble.device.band.model.config;

import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.BasicCommand;
import com.calrovia.android.ble.device.band.a5.A5Command;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

public class Wearing extends AbstractConfig {

    private int type;

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    @Override
    public ByteBuffer createBuffer() {
        // Keeps the low 8 bits of type; the buffer is full after the put, with position equal to
        // its limit of 1.
        return ByteBuffer.allocate(1).put((byte) type);
    }

    @Override
    public BasicCommand getCommand() {
        return A5Command.PUSH_WEARING_WAY;
    }

    @Override
    public List<? extends AbstractConfig> defaultValue() {
        // Arrays.asList gives a fixed-size list, so adding to the returned list throws
        // UnsupportedOperationException.
        return Arrays.asList(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Wearing obj = (Wearing) o;
        // Instances with different types compare equal, because only the command is checked.
        return getCommand() != null ? getCommand().equals(obj.getCommand()) : obj.getCommand() == null;
    }

    @Override
    public int hashCode() {
        return getCommand() != null ? getCommand().hashCode() : 0;
    }
}
