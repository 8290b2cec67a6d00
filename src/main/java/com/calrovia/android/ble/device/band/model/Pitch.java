/*
 * Decodes a pitch packet into mode, sub-mode, timestamp, offset and a list of signed 16-bit pitch
 * samples. decode reads the command byte at index 2. That byte decides whether mode fields come
 * before the shared timestamp, offset and reserved header. Each remaining byte pair is one sample.
 */
package com.calrovia.android.ble.device.band.model;

import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.BasicCommand;
import com.calrovia.android.ble.core.utils.UnsignedBytes;
import com.calrovia.android.ble.device.band.a5.A5Command;
import com.calrovia.android.ble.device.band.model.enums.SportMode;

import io.reactivex.Observable;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * @see A5Command#PITCH_DATA
 */
public class Pitch extends AbstractMeasureData {


    @Override
    public String toString() {
        return "Pitch(sportMode=" + this.getSportMode() + ", subMode=" + this.getSubMode() + ", utcOffset=" + this.getUtcOffset() + ", reside=" + this.getReside() + ", pitches=" + this.getPitches() + ")";
    }

    private SportMode sportMode;
    private int subMode;

    private int utcOffset;

    private int reside;

    private List<Short> pitches;

    public void setPitches(List<Short> pitches) {
        this.pitches = pitches;
    }

    public void setReside(int reside) {
        this.reside = reside;
    }

    public void setSportMode(SportMode sportMode) {
        this.sportMode = sportMode;
    }

    public void setSubMode(int subMode) {
        this.subMode = subMode;
    }

    public void setUtcOffset(int utcOffset) {
        this.utcOffset = utcOffset;
    }

    public SportMode getSportMode() {
        return this.sportMode;
    }

    public int getSubMode() {
        return this.subMode;
    }

    public int getUtcOffset() {
        return this.utcOffset;
    }

    public int getReside() {
        return this.reside;
    }

    public List<Short> getPitches() {
        return this.pitches;
    }

    @Override
    public void decode(byte[] bytes) {

        ByteBuffer byteBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);

        //use bb.position(2); jump forward two bytes to pass the packet header
        ((Buffer) byteBuffer).position(2);

        // Only the two commands tested here set the mode. Any other command value reads no mode
        // bytes and leaves sportMode and subMode as they were, so the timestamp then starts at
        // byte 3.
        int command = UnsignedBytes.toInt(byteBuffer.get());
        if (command == A5Command.RUNNING_CALORIE_DATA.getCommandValue()) {
            this.sportMode = SportMode.RUNNING;
            // This command has no mode bytes, so mode and sub-mode are fixed here.
            this.subMode = 1;
        }
        if (command == A5Command.SPORTS_CALORIE_DATA.getCommandValue()) {

            this.sportMode = SportMode.fromType(UnsignedBytes.toInt(byteBuffer.get()));
            // With mode bytes present, the timestamp starts at byte 5 instead of 3.
            this.subMode = UnsignedBytes.toInt(byteBuffer.get());
        }
        this.utc = byteBuffer.getInt();

        // The raw byte is multiplied by 5, e.g. 4 becomes 20.
        this.utcOffset = UnsignedBytes.toInt(byteBuffer.get()) * 5;
        this.reside = byteBuffer.getShort();

        ((Buffer) byteBuffer).position(byteBuffer.position() + 2);
        List<Short> pitchList = new ArrayList<>();

        // Integer division drops an odd trailing byte; samples are read as signed shorts, so raw
        // values above 32767 come out negative.
        Observable.range(0, (byteBuffer.limit() - byteBuffer.position()) / 2)
                .subscribe(integer -> pitchList.add(byteBuffer.getShort()));

        this.pitches = pitchList;
    }

    @Override
    public List<BasicCommand> getCommand() {

        return Collections.singletonList(A5Command.PITCH_DATA);
    }
}
