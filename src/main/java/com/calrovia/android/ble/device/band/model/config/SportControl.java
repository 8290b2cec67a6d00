/*
 * Encodes a SportMode and a start flag into a SPORT_CONTROL payload of four zero bytes, the mode's
 * type byte and the flag byte. Equality uses only the command, so mode and flag are ignored.
 */
package com.calrovia.android.ble.device.band.model.config;

import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.BasicCommand;
import com.calrovia.android.ble.device.band.a5.A5Command;
import com.calrovia.android.ble.device.band.model.enums.SportMode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.List;

/**
 * 运动控制
 */
public class SportControl extends AbstractConfig {

    private SportMode sportMode;
    private boolean start;

    public void setSportMode(SportMode sportMode) {
        this.sportMode = sportMode;
    }

    public void setStart(boolean start) {
        this.start = start;
    }

    public SportMode getSportMode() {
        return sportMode;
    }

    public boolean isStart() {
        return start;
    }

    @Override
    public ByteBuffer createBuffer() {
        // Nine bytes are allocated but only six are written, so offsets 6 to 8 stay zero.
        ByteBuffer buffer = ByteBuffer.allocate(9).order(ByteOrder.BIG_ENDIAN);
        buffer.putInt(0);
        // sportMode must be set before encoding, or this line throws NullPointerException; getType
        // is narrowed to one byte.
        buffer.put((byte) sportMode.getType());
        // The flag is inverted on the wire: start true sends 0, false sends 1.
        buffer.put((byte) (start ? 0 : 1));
        return buffer;
    }

    @Override
    public List<? extends AbstractConfig> defaultValue() {
        return Collections.emptyList();
    }

    @Override
    public BasicCommand getCommand() {
        return A5Command.SPORT_CONTROL;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SportControl control = (SportControl) o;
        return getCommand() != null ? getCommand().equals(control.getCommand()) : control.getCommand() == null;
    }

    @Override
    public int hashCode() {
        return getCommand() != null ? getCommand().hashCode() : 0;
    }
}
