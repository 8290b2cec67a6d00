/*
 * Decodes a heart-rate statistics packet into a timestamp and three section times. decode skips
 * the 3-byte prefix, reads a big-endian 4-byte utc, then reads three signed 16-bit counts and
 * doubles each one.
 */
package com.calrovia.android.ble.device.band.model;

import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.BasicCommand;
import com.calrovia.android.ble.core.utils.Lists;
import com.calrovia.android.ble.device.band.a5.A5Command;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/**
 * @see A5Command#HEART_RATE_STATISTICS
 */
public class HeartRateStatistic extends AbstractMeasureData {

    @Override
    public String toString() {
        return "HeartRateStatistic(sectionITime=" + this.getSectionITime() + ", sectionIITime=" + this.getSectionIITime() + ", sectionIIITime=" + this.getSectionIIITime() + ")";
    }

    /**
     * Each section time holds the packet's raw count times two.
     */
    private int sectionITime;

    private int sectionIITime;

    private int sectionIIITime;

    public int getSectionITime() {
        return this.sectionITime;
    }

    public int getSectionIITime() {
        return this.sectionIITime;
    }

    public int getSectionIIITime() {
        return this.sectionIIITime;
    }

    @Override
    public void decode(byte[] bytes) {

        ByteBuffer byteBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);

        //use bb.position(3); jump forward three bytes to pass the packet command
        ((Buffer) byteBuffer).position(3);

        // Bytes 3 to 6 hold the timestamp; each following section count is doubled, e.g. a raw 45
        // is stored as 90.
        this.utc = byteBuffer.getInt();
        //每个单位按2计算
        this.sectionITime = byteBuffer.getShort() * 2;
        this.sectionIITime = byteBuffer.getShort() * 2;
        this.sectionIIITime = byteBuffer.getShort() * 2;

        ((Buffer) byteBuffer).clear();
    }

    @Override
    public List<BasicCommand> getCommand() {
        return Lists.newArrayList(A5Command.HEART_RATE_STATISTICS);
    }
}
