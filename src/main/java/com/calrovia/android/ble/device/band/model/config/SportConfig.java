/*
 * Holds a pace and a distance and encodes them into a 10-byte big-endian PUSH_SPORTS_INFO payload:
 * four zero bytes, pace as two bytes, distance as four. Equality uses only the command.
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
 * 运动配置
 */
public class SportConfig extends AbstractConfig {

    private int distance;
    private short pace;

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public void setPace(short pace) {
        this.pace = pace;
    }

    public short getPace() {
        return pace;
    }

    public int getDistance() {
        return distance;
    }


    @Override
    public ByteBuffer createBuffer() {
        ByteBuffer buffer = ByteBuffer.allocate(10).order(ByteOrder.BIG_ENDIAN);
        // These four leading zero bytes are fixed filler, so the pace starts at offset 4.
        buffer.putInt(0);
        // For example, a pace of 300 goes out as 0x01 0x2C.
        buffer.putShort(pace);
        // Distance fills offsets 6 to 9, which uses the whole 10-byte buffer.
        buffer.putInt(distance);
        return buffer;
    }

    @Override
    public BasicCommand getCommand() {
        return A5Command.PUSH_SPORTS_INFO;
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
        SportConfig config = (SportConfig) o;
        return getCommand() != null ? getCommand().equals(config.getCommand()) : config.getCommand() == null;
    }

    @Override
    public int hashCode() {
        return getCommand() != null ? getCommand().hashCode() : 0;
    }
}
