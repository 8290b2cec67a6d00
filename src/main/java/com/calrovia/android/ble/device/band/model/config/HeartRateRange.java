/*
 * Holds an age and three heart-rate zones, each a lower and an upper bound, and writes the six
 * bounds as a six-byte payload for the PUSH_MOMBO_PLUS_HEART_RATE_RANGE command. The age is kept
 * and readable through its getter but is never written into the buffer. Equality and hashing
 * depend only on the constant command, so all instances are equal to one another.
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
 * 心率区间
 */
public class HeartRateRange extends AbstractConfig {

    // 年龄
    private int age;

    // 区间 I
    private int rangeILeft;
    private int rangeIRight;

    // 区间 II
    private int rangeIILeft;
    private int rangeIIRight;

    // 区间 III
    private int rangeIIILeft;
    private int rangeIIIRight;

    public void setAge(int age) {
        this.age = age;
    }

    public void setRangeIIILeft(int rangeIIILeft) {
        this.rangeIIILeft = rangeIIILeft;
    }

    public void setRangeIIIRight(int rangeIIIRight) {
        this.rangeIIIRight = rangeIIIRight;
    }

    public void setRangeIILeft(int rangeIILeft) {
        this.rangeIILeft = rangeIILeft;
    }

    public void setRangeIIRight(int rangeIIRight) {
        this.rangeIIRight = rangeIIRight;
    }

    public void setRangeILeft(int rangeILeft) {
        this.rangeILeft = rangeILeft;
    }

    public void setRangeIRight(int rangeIRight) {
        this.rangeIRight = rangeIRight;
    }

    public int getAge() {
        return age;
    }

    public int getRangeILeft() {
        return rangeILeft;
    }

    public int getRangeIRight() {
        return rangeIRight;
    }

    public int getRangeIILeft() {
        return rangeIILeft;
    }

    public int getRangeIIRight() {
        return rangeIIRight;
    }

    public int getRangeIIILeft() {
        return rangeIIILeft;
    }

    public int getRangeIIIRight() {
        return rangeIIIRight;
    }

    @Override
    public ByteBuffer createBuffer() {
        // 3个区间各占2个字节
        return ByteBuffer.allocate(6).order(ByteOrder.BIG_ENDIAN)
                .put((byte) rangeILeft)
                .put((byte) rangeIRight)
                .put((byte) rangeIILeft)
                .put((byte) rangeIIRight)
                .put((byte) rangeIIILeft)
                .put((byte) rangeIIIRight);
    }

    @Override
    public List<? extends AbstractConfig> defaultValue() {
        // Returns an empty list, so no default zones are provided.
        return Collections.emptyList();
    }

    @Override
    public BasicCommand getCommand() {
        return A5Command.PUSH_MOMBO_PLUS_HEART_RATE_RANGE;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        HeartRateRange that = (HeartRateRange) o;

        return getCommand() != null ? getCommand().equals(that.getCommand()) : that.getCommand() == null;
    }

    @Override
    public int hashCode() {
        return getCommand() != null ? getCommand().hashCode() : 0;
    }
}
