/*
 * Decodes a pressure packet into timestamped pressure scores. decode jumps to byte 11 for an
 * unsigned group count, then reads 5 bytes per group and appends each group to pressureDataList.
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
import java.util.Collections;
import java.util.List;

/**
 * @see A5Command#PRESSURE_DATA
 */
public class Pressure extends AbstractMeasureData {

    /**
     * One sample: a timestamp and an unsigned score from 0 to 255.
     */
    public static class PressureData {

        @Override
        public String toString() {
            return "Pressure.PressureData(utc=" + this.getUtc() + ", pressureScore=" + this.getPressureScore() + ")";
        }

        private int utc;
        private int pressureScore;

        public void setPressureScore(int pressureScore) {
            this.pressureScore = pressureScore;
        }

        public void setUtc(int utc) {
            this.utc = utc;
        }

        public int getUtc() {
            return this.utc;
        }

        public int getPressureScore() {
            return this.pressureScore;
        }
    }

    public void setPressureDataList(List<PressureData> pressureDataList) {
        this.pressureDataList = pressureDataList;
    }

    @Override
    public String toString() {
        return "Pressure(pressureDataList=" + this.getPressureDataList() + ")";
    }

    public List<PressureData> getPressureDataList() {
        return this.pressureDataList;
    }

    /**
     * Starts empty and decode appends to it, so one instance decoded twice holds the entries of
     * both packets.
     */
    private List<PressureData> pressureDataList = new ArrayList<>();

    @Override
    public void decode(byte[] bytes) {

        ByteBuffer byteBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);

        //use bb.position(11); jump forward eleven bytes to get the groups count
        ((Buffer) byteBuffer).position(11);

        // Unsigned count from 0 to 255; a count of 0 leaves the list unchanged.
        int groupCount = UnsignedBytes.toInt(byteBuffer.get());

        // E.g. a count of 3 reads bytes 12 to 26: each group is a 4-byte big-endian utc followed
        // by one unsigned score byte.
        for (int i = 0; i < groupCount; i++) {
            PressureData pressureData = new PressureData();
            pressureData.utc = byteBuffer.getInt();
            pressureData.pressureScore = UnsignedBytes.toInt(byteBuffer.get());

            this.pressureDataList.add(pressureData);
        }
    }

    @Override
    public List<BasicCommand> getCommand() {
        return Collections.singletonList(A5Command.PRESSURE_DATA);
    }
}
