/*
 * Decodes a sleep blood-oxygen packet into a signed reside value and a list of samples, each with
 * a status, an oxygen value and a heart rate. decode derives every sample's utc from one start
 * time and a fixed step instead of reading it, and getCommand binds the class to
 * SLEEP_BLOOD_OXYGEN. BloodOxygenStatus has setters, so callers can also build samples by hand.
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

public class SleepBloodOxygen extends AbstractMeasureData {
    private int reside;
    // 血氧数据
    private List<BloodOxygenStatus> bloodOxygenStatuses = new ArrayList<>();

    public void setBloodOxygenStatuses(List<BloodOxygenStatus> bloodOxygenStatuses) {
        this.bloodOxygenStatuses = bloodOxygenStatuses;
    }

    public void setReside(int reside) {
        this.reside = reside;
    }

    @Override
    public String toString() {
        return "SleepBloodOxygen(" +
                "reside=" + getReside() +
                ", bloodOxygenStatuses=" + getBloodOxygenStatuses() +
                ")";
    }

    public int getReside() {
        return reside;
    }

    public List<BloodOxygenStatus> getBloodOxygenStatuses() {
        return bloodOxygenStatuses;
    }

    @Override
    public void decode(byte[] rawData) {
        ByteBuffer buffer = ByteBuffer.wrap(rawData).order(ByteOrder.BIG_ENDIAN);
        buffer.position(3);
        // After the 3 skipped bytes, the header holds reside at bytes 3–4, the sample count at
        // 5–6, the start utc at 7–10 and the step byte at 11. The three-byte samples start at byte
        // 12.
        reside = buffer.getShort();
        // The count is read as a signed short, so only 0 to 32767 is usable, and Observable.range
        // throws IllegalArgumentException for a negative count.
        short count = buffer.getShort();
        int beginTime = buffer.getInt();
        int interval = UnsignedBytes.toInt(buffer.get());
        Observable.range(0, count)
                .subscribe(integer -> {
                    BloodOxygenStatus bloodOxygenStatus = new BloodOxygenStatus();
                    // Example: beginTime 1000 and interval 2 give utc values 1000, 1010 and 1020
                    // for samples 0, 1 and 2.
                    bloodOxygenStatus.utc = beginTime + (interval * 5 * integer);
                    bloodOxygenStatus.status = UnsignedBytes.toInt(buffer.get());
                    bloodOxygenStatus.bloodOxygenValue = UnsignedBytes.toInt(buffer.get());
                    bloodOxygenStatus.heartRate = UnsignedBytes.toInt(buffer.get());
                    bloodOxygenStatuses.add(bloodOxygenStatus);
                });
    }

    @Override
    public List<BasicCommand> getCommand() {
        return Collections.singletonList(A5Command.SLEEP_BLOOD_OXYGEN);
    }

    public static class BloodOxygenStatus {
        // 血氧数值utc
        private int utc;
        // 计算状态 0数据有效 1 预热 2 腕带信号弱 3 手臂在运动 4 用户活动中 5 传感器检测异常 6 计算结果异常
        private int status;
        // 血氧值
        private int bloodOxygenValue;
        // 心率
        private int heartRate;

        public void setBloodOxygenValue(int bloodOxygenValue) {
            this.bloodOxygenValue = bloodOxygenValue;
        }

        public void setHeartRate(int heartRate) {
            this.heartRate = heartRate;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public void setUtc(int utc) {
            this.utc = utc;
        }

        public int getUtc() {
            return utc;
        }

        public int getStatus() {
            return status;
        }

        public int getBloodOxygenValue() {
            return bloodOxygenValue;
        }

        public int getHeartRate() {
            return heartRate;
        }
    }
}
