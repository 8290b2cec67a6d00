/*
 * Selects one of six built-in watch-face styles and encodes the choice as a single byte, the enum
 * ordinal, for the dial-style command. defaultValue resets this same instance to FIRST and returns
 * it in a new list, so calling it overwrites any earlier selection. equals and hashCode depend
 * only on the constant command, so all DialPlate objects compare equal.
 */
package com.calrovia.android.ble.device.band.model.config;

import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.BasicCommand;
import com.calrovia.android.ble.core.utils.Lists;
import com.calrovia.android.ble.device.band.a5.A5Command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DialPlate extends AbstractConfig {

    /**
     * The ordinal is the byte sent: FIRST is 0 and SIXTH is 5.
     */
    public enum DialPlateType {
        FIRST,//1.表盘
        SECOND,//2.表盘
        THIRD,//3.表盘
        FOURTH,//4.表盘
        FIFTH,//5.表盘
        SIXTH,//6.表盘
    }

    private DialPlateType type;

    @Override
    public ByteBuffer createBuffer() {
        return ByteBuffer.allocate(1)
                .order(ByteOrder.BIG_ENDIAN)
                .put((byte) type.ordinal());
    }

    @Override
    public List<? extends AbstractConfig> defaultValue() {
        setType(DialPlateType.FIRST);
        return Lists.newArrayList(this);

    }

    @Override
    public BasicCommand getCommand() {
        return A5Command.PUSH_CLOCK_DIA_STYLE;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DialPlate that = (DialPlate) o;

        return getCommand() != null ? getCommand().equals(that.getCommand()) : that.getCommand() == null;
    }

    @Override
    public int hashCode() {
        return getCommand() != null ? getCommand().hashCode() : 0;
    }
}
