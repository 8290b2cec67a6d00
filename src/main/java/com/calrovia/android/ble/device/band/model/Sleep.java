/*
 * Decodes a sleep-data packet into a start utc, a scaled offset, a signed reside value and a
 * run-length expanded list of sleep levels, which the getters and toString read back. getCommand
 * binds the decoder to SLEEP_DATA, and the setters let callers fill an instance without a packet.
 */
package com.calrovia.android.ble.device.band.model;

import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.BasicCommand;
import com.calrovia.android.ble.core.utils.Lists;
import com.calrovia.android.ble.core.utils.UnsignedBytes;
import com.calrovia.android.ble.device.band.a5.A5Command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Sleep extends AbstractMeasureData {

    private int reside;
    private int utcOffset;
    private List<Integer> levelSet;

    public void setReside(int reside) {
        this.reside = reside;
    }

    public void setUtcOffset(int utcOffset) {
        this.utcOffset = utcOffset;
    }

    public void setLevelSet(List<Integer> levelSet) {
        this.levelSet = levelSet;
    }

    @Override
    public String toString() {
        return "Sleep(" +
                "utcOffset=" + getUtcOffset() +
                ", levelSet=" + getLevelSet() +
                ", reside=" + getReside() +
                ")";
    }

    public int getUtcOffset() {
        return utcOffset;
    }

    public List<Integer> getLevelSet() {
        return levelSet;
    }

    public int getReside() {
        return reside;
    }

    @Override
    public void decode(byte[] rawData) {
        ByteBuffer buffer = ByteBuffer.wrap(rawData).order(ByteOrder.BIG_ENDIAN);
        buffer.position(3);
        while (buffer.position() < rawData.length - 1) {
            this.utc = buffer.getInt();
            utcOffset = UnsignedBytes.toInt(buffer.get()) * 5;
            reside = buffer.getShort();
            buffer.position(buffer.position() + 2);

            int contentLength = buffer.limit() - buffer.position();
            levelSet = new ArrayList<>();
            while (contentLength > 0) {
                byte levelByte = buffer.get();
                contentLength--;
                int level = levelByte & 0x7f;
                // 最高位为 1 时，下一个字节是该等级的重复次数
                boolean isCompress = (levelByte & 0x80) > 0;
                if (isCompress) {
                    // Example: the bytes 0x83 0x04 0x02 expand to [3, 3, 3, 3, 2], and a count
                    // byte of 0 adds nothing for that level.
                    Integer[] append = new Integer[UnsignedBytes.toInt(buffer.get())];
                    Arrays.fill(append, level);
                    levelSet.addAll(Arrays.asList(append));
                    contentLength--;
                } else {
                    levelSet.add(level);
                }

            }
        }

    }

    @Override
    public List<BasicCommand> getCommand() {
        return Lists.newArrayList(A5Command.SLEEP_DATA);
    }
}
