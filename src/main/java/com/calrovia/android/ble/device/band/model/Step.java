/*
 * Decodes a step record frame. After a three-byte header it reads a UTC start, a one-byte
 * frequency, two ignored shorts, a count, and that many four-byte step values appended to steps.
 * Its own utc field stands behind the overridden getUtc and setUtc.
 */
package com.calrovia.android.ble.device.band.model;

import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.BasicCommand;
import com.calrovia.android.ble.core.utils.UnsignedBytes;
import com.calrovia.android.ble.device.band.a5.A5Command;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Step extends AbstractMeasureData {
    private int utc;
    private int frequency;
    /**
     * decode appends without clearing, so decoding twice into one object accumulates both frames'
     * values.
     */
    List<Integer> steps = new ArrayList<>();

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public void setSteps(List<Integer> steps) {
        this.steps = steps;
    }

    @Override
    public void setUtc(int utc) {
        this.utc = utc;
    }

    @Override
    public String toString() {
        return "Step(utc=" + this.getUtc() + ", frequency=" + this.getFrequency() + ", steps=" + this.getSteps() + ")";
    }

    @Override
    public int getUtc() {
        return utc;
    }

    public int getFrequency() {
        return frequency;
    }

    public List<Integer> getSteps() {
        return steps;
    }

    @Override
    public void decode(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
        ((Buffer) buffer).position(3);
        utc = buffer.getInt();
        frequency = UnsignedBytes.toInt(buffer.get());
        buffer.getShort();
        buffer.getShort();
        // The count is a signed short. A negative value reads no steps, and a count of 3 reads 12
        // bytes.
        short count = buffer.getShort();
        for (int i = 0; i < count; i++) {
            steps.add(buffer.getInt());
        }
    }

    @Override
    public List<BasicCommand> getCommand() {
        return Arrays.asList(A5Command.STEP_HISTORY, A5Command.STEP_TODAY);
    }

}
