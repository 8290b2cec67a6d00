/*
 * Serializes a heart-rate detection on/off flag with an optional daily time window for the
 * PUSH_HEART_RATE_DETECTION_PEDOMETER command. The window bytes are appended only when at least
 * one time field is positive, so the payload is either one byte or five. The scale flag is stored
 * and readable but is not part of the payload, and equality depends only on the constant command.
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
 * 心率检测开关;
 */
public class HeartRateSwitch extends AbstractConfig {

    private boolean enable;

    //是否是秤类设备
    private boolean isFatScale;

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

    public void setFatScale(boolean fatScale) {
        isFatScale = fatScale;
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

    public boolean isFatScale() {
        return isFatScale;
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
        // Only positive values count, so a window left at all zeros, or set to 00:00 to 00:00,
        // sends just the flag byte.
        boolean exist = startHour > 0 || startMins > 0 || endHour > 0 || endMins > 0;
        // Enabled is encoded as 0x01 and disabled as 0x02, not 0.
        ByteBuffer byteBuffer = ByteBuffer.allocate(1 + (exist ? 4 : 0)) //当值存时才生成 开始结束时间
                .order(ByteOrder.BIG_ENDIAN)
                .put((byte) (enable ? 0x01 : 0x02));
        if (exist) {
            // Each field is cast to one byte. For example, enabled with a window from 22:00 to
            // 07:00 gives 01 16 00 07 00.
            byteBuffer.put((byte) startHour)
                    .put((byte) startMins)
                    .put((byte) endHour)
                    .put((byte) endMins);
        }
        return byteBuffer;
    }


    @Override
    public BasicCommand getCommand() {
        return A5Command.PUSH_HEART_RATE_DETECTION_PEDOMETER;
    }

    @Override
    public List<? extends AbstractConfig> defaultValue() {
        // Turns this instance on and returns it as the single default, leaving the time window
        // untouched.
        enable = true;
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

        HeartRateSwitch that = (HeartRateSwitch) o;

        return getCommand() != null ? getCommand().equals(that.getCommand()) : that.getCommand() == null;
    }

    @Override
    public int hashCode() {
        return getCommand() != null ? getCommand().hashCode() : 0;
    }
}
