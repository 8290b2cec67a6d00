/*
 * Decodes a meditation packet into a list of sessions, each with a start timestamp and a duration.
 * decode skips 5 bytes, reads a signed 16-bit session count, then reads one 6-byte group per
 * session and appends it to meditationStatuses.
 */
package com.calrovia.android.ble.device.band.model;

import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.BasicCommand;
import com.calrovia.android.ble.device.band.a5.A5Command;

import io.reactivex.Observable;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * @see A5Command#MEDITATION
 */
public class Meditation extends AbstractMeasureData {

    @Override
    public String toString() {
        return "Meditation(meditationStatuses=" + this.getMeditationStatuses() + ")";
    }

    /**
     * One session: a 4-byte big-endian start utc, then a signed 16-bit duration.
     */
    public static class MeditationStatus {

        /**
         * 冥想开始时间
         */
        private int utc;

        /**
         * 冥想时长
         */
        private int duration;

        public void setDuration(int duration) {
            this.duration = duration;
        }

        public void setUtc(int utc) {
            this.utc = utc;
        }

        public int getUtc() {
            return this.utc;
        }

        public int getDuration() {
            return this.duration;
        }
    }

    public void setMeditationStatuses(List<MeditationStatus> meditationStatuses) {
        this.meditationStatuses = meditationStatuses;
    }

    public List<MeditationStatus> getMeditationStatuses() {
        return this.meditationStatuses;
    }

    /**
     * decode appends to this list instead of replacing it, so decoding twice into one instance
     * collects the sessions of both packets.
     */
    List<MeditationStatus> meditationStatuses = new ArrayList<>();

    @Override
    public void decode(byte[] bytes) {

        ByteBuffer byteBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);

        //use bb.position(5); jump forward five bytes to pass the packet header
        ((Buffer) byteBuffer).position(5);

        // E.g. a count of 2 consumes bytes 5 to 18: two bytes of count, then two 6-byte groups.
        int groupCount = byteBuffer.getShort();

        Observable.range(0, groupCount)
                .subscribe(integer -> {

                    MeditationStatus meditationStatus = new MeditationStatus();
                    meditationStatus.utc = byteBuffer.getInt();
                    meditationStatus.duration = byteBuffer.getShort();
                    meditationStatuses.add(meditationStatus);
                });
    }

    @Override
    public List<BasicCommand> getCommand() {
        return Collections.singletonList(A5Command.MEDITATION);
    }
}
