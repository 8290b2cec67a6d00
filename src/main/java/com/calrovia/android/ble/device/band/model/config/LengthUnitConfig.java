/*
 * Sends the length unit, metre or inch, as one byte for the PUSH_UNIT command, and maps a numeric
 * code back to a unit through the enum's fromCommand. defaultValue selects metres, and equality
 * depends only on the constant command.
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
 * 长度单位设置
 */
public class LengthUnitConfig extends AbstractConfig {

    private UnitType unitType;

    public void setUnitType(UnitType unitType) {
        this.unitType = unitType;
    }

    public UnitType getUnitType() {
        return unitType;
    }

    @Override
    public ByteBuffer createBuffer() {

        // Writes the enum's own code (M 0, INCH 1) rather than its ordinal. Reading the enum's
        // private field directly works because the enum is nested in this class. unitType must be
        // set first because it is dereferenced here.
        return ByteBuffer.allocate(1).order(ByteOrder.BIG_ENDIAN).put((byte)unitType.command);
    }

    @Override
    public List<? extends AbstractConfig> defaultValue() {
        this.unitType = UnitType.M;
        return Lists.newArrayList(this);
    }

    @Override
    public BasicCommand getCommand() {
        return A5Command.PUSH_UNIT;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        LengthUnitConfig that = (LengthUnitConfig) o;

        return getCommand() != null ? getCommand().equals(that.getCommand()) : that.getCommand() == null;
    }

    @Override
    public int hashCode() {
        return getCommand() != null ? getCommand().hashCode() : 0;
    }

    public enum UnitType {
        M(0),
        INCH(1); //寸

        private int command;

        UnitType(int command) {
            this.command = command;
        }

        public int getCommand() {
            return command;
        }

        /**
         * Searches the constants one by one; any unmatched code falls back to M, so a code of 5
         * yields M rather than an error.
         */
        public static UnitType fromCommand(int command) {
            for (UnitType unitType : UnitType.values()) {
                if (unitType.getCommand() == command) {
                    return unitType;
                }
            }
            return M;
        }
    }
}
