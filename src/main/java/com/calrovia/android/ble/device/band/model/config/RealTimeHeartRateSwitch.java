/*
 * Holds a single on/off flag tied to the REALTIME_HR command; defaultValue returns this instance
 * in a list without changing the flag, so a fresh object defaults to false. Equality and hashing
 * use only the command, so all instances compare equal.
 */
package com.calrovia.android.ble.device.band.model.config;

import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.BasicCommand;
import com.calrovia.android.ble.core.utils.Lists;
import com.calrovia.android.ble.device.band.a5.A5Command;

import java.nio.ByteBuffer;
import java.util.List;

public class RealTimeHeartRateSwitch extends AbstractConfig {

    private boolean enable;

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isEnable() {
        return enable;
    }

    @Override
    public ByteBuffer createBuffer() {
        return null;
    }

    @Override
    public BasicCommand getCommand() {
        return A5Command.REALTIME_HR;
    }

    @Override
    public List<? extends AbstractConfig> defaultValue() {
        // The returned list wraps this very object, so later setEnable calls change the default
        // entry too.
        return Lists.newArrayList(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RealTimeHeartRateSwitch rthrs = (RealTimeHeartRateSwitch) o;
        return getCommand() != null ? getCommand().equals(rthrs.getCommand()) : rthrs.getCommand() == null;
    }

    @Override
    public int hashCode() {
        return getCommand() != null ? getCommand().hashCode() : 0;
    }
}
