/*
 * Decodes a sleep-analysis packet into summary times and durations, a list of segments, and up to
 * three optional scores that a flag byte announces. decode is the only place that fills
 * SleepStatus segments, because that nested class has no setters. The outer setters and getters
 * expose every summary field, and getCommand binds the decoder to SLEEP_ANALYSIS_RESULT.
 */
package com.calrovia.android.ble.device.band.model;

import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.BasicCommand;
import com.calrovia.android.ble.core.utils.UnsignedBytes;
import com.calrovia.android.ble.device.band.a5.A5Command;

import io.reactivex.Observable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SleepAnalysisResult extends AbstractMeasureData {

    private int sleepTime;
    private int getUpTime;
    private int awakeDuration;
    private int awakeTimes;
    private int remTimes;
    private int lightDuration;
    private int deepDuration;
    // 睡眠特征，0表示快速入睡，1表示正常入睡，2表示入睡太慢
    private int sleepCharacteristic;
    private int remainCount;
    /**
     * Starts empty and decode appends to it, so segments from a list passed to setSleepStatuses,
     * or from an earlier decode, stay in front of the new ones.
     */
    private List<SleepStatus> sleepStatuses = new ArrayList<>();
    // 呼吸质量评估
    private int breathScore;
    // 打鼾水平，0无，1轻度，2重度
    private int breathLevel;
    // 睡眠评分(前提设备支持)
    private int sleepScore;

    public void setSleepTime(int sleepTime) {
        this.sleepTime = sleepTime;
    }

    public void setGetUpTime(int getUpTime) {
        this.getUpTime = getUpTime;
    }

    public void setAwakeDuration(int awakeDuration) {
        this.awakeDuration = awakeDuration;
    }

    public void setAwakeTimes(int awakeTimes) {
        this.awakeTimes = awakeTimes;
    }

    public void setRemTimes(int remTimes) {
        this.remTimes = remTimes;
    }

    public void setLightDuration(int lightDuration) {
        this.lightDuration = lightDuration;
    }

    public void setDeepDuration(int deepDuration) {
        this.deepDuration = deepDuration;
    }

    public void setSleepCharacteristic(int sleepCharacteristic) {
        this.sleepCharacteristic = sleepCharacteristic;
    }

    public void setRemainCount(int remainCount) {
        this.remainCount = remainCount;
    }

    public void setSleepStatuses(List<SleepStatus> sleepStatuses) {
        this.sleepStatuses = sleepStatuses;
    }

    public void setBreathScore(int breathScore) {
        this.breathScore = breathScore;
    }

    public void setBreathLevel(int breathLevel) {
        this.breathLevel = breathLevel;
    }

    public void setSleepScore(int sleepScore) {
        this.sleepScore = sleepScore;
    }

    @Override
    public String toString() {
        return "SleepAnalysisResult(" +
                "sleepTime=" + getSleepTime() +
                ", getUpTime=" + getGetUpTime() +
                ", awakeDuration=" + getAwakeDuration() +
                ", awakeTimes=" + getAwakeTimes() +
                ", remTimes=" + getRemTimes() +
                ", lightDuration=" + getLightDuration() +
                ", deepDuration=" + getDeepDuration() +
                ", sleepCharacteristic=" + getSleepCharacteristic() +
                ", remainCount=" + getRemainCount() +
                ", sleepStatuses=" + getSleepStatuses() +
                ", breathScore=" + getBreathScore() +
                ", breathLevel=" + getBreathLevel() +
                ", sleepScore=" + getSleepScore() +
                ")";
    }

    public int getSleepTime() {
        return sleepTime;
    }

    public int getGetUpTime() {
        return getUpTime;
    }

    public int getAwakeDuration() {
        return awakeDuration;
    }

    public int getAwakeTimes() {
        return awakeTimes;
    }

    public int getRemTimes() {
        return remTimes;
    }

    public int getLightDuration() {
        return lightDuration;
    }

    public int getDeepDuration() {
        return deepDuration;
    }

    public int getSleepCharacteristic() {
        return sleepCharacteristic;
    }

    public int getRemainCount() {
        return remainCount;
    }

    public List<SleepStatus> getSleepStatuses() {
        return sleepStatuses;
    }

    public int getBreathScore() {
        return breathScore;
    }

    public int getBreathLevel() {
        return breathLevel;
    }

    public int getSleepScore() {
        return sleepScore;
    }

    @Override
    public void decode(byte[] rawData) {
        ByteBuffer buffer = ByteBuffer.wrap(rawData).order(ByteOrder.BIG_ENDIAN);
        buffer.position(3);
        this.sleepTime = buffer.getInt();
        this.getUpTime = buffer.getInt();
        this.awakeDuration = buffer.getInt();
        this.awakeTimes = buffer.getInt();
        this.remTimes = buffer.getInt();
        this.lightDuration = buffer.getInt();
        this.deepDuration = buffer.getInt();
        this.sleepCharacteristic = UnsignedBytes.toInt(buffer.get());
        this.remainCount = UnsignedBytes.toInt(buffer.get());
        buffer.get();
        // Only the low three bits are tested below, and higher bits are ignored.
        int supportFlag = UnsignedBytes.toInt(buffer.get());
        UnsignedBytes.toInt(buffer.get());
        UnsignedBytes.toInt(buffer.get());
        // Each entry is 13 bytes: start and end as ints, one depth byte, then duration as an int,
        // in that read order.
        int deepCount = UnsignedBytes.toInt(buffer.get());
        // Observable.range emits synchronously on subscribe, so all segments are read in order
        // before the flag bytes below, and a count of 0 reads none. With a count of 2 the segments
        // occupy bytes 38–63 and the optional bytes start at 64.
        Observable.range(0, deepCount).subscribe(integer -> {
            SleepStatus sleepStatus = new SleepStatus();
            sleepStatus.startTime = buffer.getInt();
            sleepStatus.endTime = buffer.getInt();
            sleepStatus.depth = UnsignedBytes.toInt(buffer.get());
            sleepStatus.duration = buffer.getInt();
            sleepStatuses.add(sleepStatus);
        });
        // The optional bytes follow in bit order 0, 1, 2, and each is present only when its bit is
        // set, so a later byte's position depends on the earlier bits. For example, flags 0x05
        // read breathScore and then sleepScore from the next byte, leaving breathLevel untouched.
        // A field whose bit is clear keeps its prior value, which is 0 on a new instance.
        boolean breath = (supportFlag & 0x01) == 1;
        if (breath) {
            this.breathScore = UnsignedBytes.toInt(buffer.get());
        }
        boolean level = ((supportFlag >> 1) & 0x01) == 1;
        if (level) {
            this.breathLevel = UnsignedBytes.toInt(buffer.get());
        }

        boolean score = ((supportFlag >> 2) & 0x01) == 1;
        if (score) {
            this.sleepScore = UnsignedBytes.toInt(buffer.get());
        }
    }

    @Override
    public List<BasicCommand> getCommand() {
        return Collections.singletonList(A5Command.SLEEP_ANALYSIS_RESULT);
    }

    /**
     * One sleep segment. The enclosing class writes its private fields directly during decode, and
     * there are no setters, so an instance created elsewhere stays all zero.
     */
    public static class SleepStatus {

        private int depth;
        private int endTime;
        private int startTime;
        private int duration;

        public int getDepth() {
            return depth;
        }

        public int getEndTime() {
            return endTime;
        }

        public int getStartTime() {
            return startTime;
        }

        public int getDuration() {
            return duration;
        }
    }
}
