/*
 * Decodes a sport pace packet into mode, sub-mode, timestamp, offset and a list of signed 16-bit
 * speed samples. decode reads a fixed 14-byte header and treats each remaining pair of bytes as
 * one speed.
 */
package com.calrovia.android.ble.device.band.model;

import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.BasicCommand;
import com.calrovia.android.ble.core.utils.Lists;
import com.calrovia.android.ble.core.utils.UnsignedBytes;
import com.calrovia.android.ble.device.band.a5.A5Command;
import com.calrovia.android.ble.device.band.model.enums.SportMode;

import io.reactivex.Observable;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * @see A5Command#SPORTS_PACE_DATA
 */
public class Pace extends AbstractMeasureData {

    @Override
    public String toString() {
        return "Pace(sportMode=" + this.getSportMode() + ", subMode=" + this.getSubMode() + ", utcOffset=" + this.getUtcOffset() + ", reside=" + this.getReside() + ", speeds=" + this.getSpeeds() + ")";
    }

    private SportMode sportMode;
    private int subMode;

    private int utcOffset;

    private int reside;

    private List<Short> speeds;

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

    public List<Short> getSpeeds() {
        return this.speeds;
    }

    @Override
    public void decode(byte[] bytes) {

        ByteBuffer byteBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);

        //use bb.position(3); jump forward three bytes
        ((Buffer) byteBuffer).position(3);

        // Bytes 3 and 4 are the mode and sub-mode, both unsigned; the mode is converted through
        // SportMode.fromType.
        this.sportMode = SportMode.fromType(UnsignedBytes.toInt(byteBuffer.get()));
        this.subMode = UnsignedBytes.toInt(byteBuffer.get());
        this.utc = byteBuffer.getInt();

        // The raw offset byte is multiplied by 5, e.g. 6 becomes 30.
        this.utcOffset = UnsignedBytes.toInt(byteBuffer.get()) * 5;
        // This signed 16-bit field and the two skipped bytes after it end the header at byte 14.
        this.reside = byteBuffer.getShort();

        ((Buffer) byteBuffer).position(byteBuffer.position() + 2);
        List<Short> paceList = new ArrayList<>();

        // Integer division drops an odd trailing byte; e.g. a 21-byte packet leaves 7 bytes,
        // giving 3 speeds with the last byte unread.
        Observable.range(0, (byteBuffer.limit() - byteBuffer.position()) / 2)
                .subscribe(integer -> paceList.add(byteBuffer.getShort()));

        this.speeds = paceList;
    }

    @Override
    public List<BasicCommand> getCommand() {

        return Lists.newArrayList(A5Command.SPORTS_PACE_DATA);
    }
}
