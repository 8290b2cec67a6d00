/*
 * Adds a minutes value to the switch-based TLV payload of its superclass, producing a three-byte
 * value. Equality depends only on getCommand.
 */
package com.calrovia.android.ble.device.band.model.config;

import java.nio.ByteBuffer;

/**
 * 唤醒时长设置
 */
public class LightSleepAwake extends SwitchBasedTLVConfig {

    private short minutes;

    public void setMinutes(short minutes) {
        this.minutes = minutes;
    }

    public short getMinutes() {
        return minutes;
    }

    @Override
    protected byte[] getValue() {
        // The buffer leaves one byte for the superclass value before the two-byte big-endian
        // minutes, so 90 minutes follows it as 00 5A. A superclass value longer than one byte
        // would overflow the three-byte buffer.
        ByteBuffer buffer = ByteBuffer.allocate(3).put(super.getValue())
                .putShort(minutes);
        return buffer.array();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        LightSleepAwake that = (LightSleepAwake) o;

        return getCommand() != null ? getCommand().equals(that.getCommand()) : that.getCommand() == null;
    }

    @Override
    public int hashCode() {
        return getCommand() != null ? getCommand().hashCode() : 0;
    }

}
