/*
 * Builds the PUSH_ENCOURAGE_MULTI payload for the goal-reminder setting from an on/off flag, a
 * target-type byte and a target value. defaultValue fills these with enabled, type 1 and 7000,
 * then returns this same instance. Equality and hashing depend only on the command.
 */
package com.calrovia.android.ble.device.band.model.config;

import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.BasicCommand;
import com.calrovia.android.ble.core.utils.Lists;
import com.calrovia.android.ble.device.band.a5.A5Command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public class TargetEncourage extends AbstractConfig {

    private boolean enable;
    //current device selector target type 1
    private int targetType;
    //current device target default is 7000
    private int target;

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setTarget(int target) {
        this.target = target;
    }

    public void setTargetType(int targetType) {
        this.targetType = targetType;
    }

    public boolean isEnable() {
        return enable;
    }

    public int getTargetType() {
        return targetType;
    }

    public int getTarget() {
        return target;
    }

    @Override
    public ByteBuffer createBuffer() {
        // Six big-endian bytes: 0x01 when enabled or 0x02 when disabled, the low byte of
        // targetType, then target as a 4-byte int. The defaults give 01 01 00 00 1B 58.
        return ByteBuffer.allocate(6).order(ByteOrder.BIG_ENDIAN)
                .put((byte) (enable ? 0x01 : 0x02))
                .put((byte) targetType)
                .putInt(target);
    }

    @Override
    public BasicCommand getCommand() {
        return A5Command.PUSH_ENCOURAGE_MULTI;
    }

    @Override
    public List<? extends AbstractConfig> defaultValue() {
        // Mutates this instance, so values set through the setters are replaced.
        this.enable = true;
        this.targetType = 1;
        this.target = 7000;
        return Lists.newArrayList(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TargetEncourage obj = (TargetEncourage) o;
        // Only the command is compared, so instances with different targets are still equal.
        return getCommand() != null ? getCommand().equals(obj.getCommand()) : obj.getCommand() == null;
    }

    @Override
    public int hashCode() {
        return getCommand() != null ? getCommand().hashCode() : 0;
    }
}
