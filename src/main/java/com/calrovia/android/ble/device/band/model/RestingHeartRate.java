/*
 * Decodes a resting heart-rate packet into a list of timestamped samples, each with a blood-oxygen
 * value and a heart rate. decode skips 7 bytes, reads a signed 16-bit group count, then reads one
 * 6-byte group per sample and appends it to restingHeartRateStatuses. Observable.range runs the
 * lambda on the calling thread, so the list is filled by the time decode returns.
 */
package com.calrovia.android.ble.device.band.model;

import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.BasicCommand;
import com.calrovia.android.ble.core.utils.UnsignedBytes;
import com.calrovia.android.ble.device.band.a5.A5Command;

import io.reactivex.Observable;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * @see A5Command#RESTING_HEART_RATE
 */
public class RestingHeartRate extends AbstractMeasureData {

    /**
     * One sample: a 4-byte utc, then unsigned blood-oxygen and heart-rate bytes in that order.
     */
    public static class RestingHeartRateStatus {

        @Override
        public String toString() {
            return "RestingHeartRate.RestingHeartRateStatus(utc=" + this.getUtc() + ", bloodOxygenValue=" + this.getBloodOxygenValue() + ", heartRate=" + this.getHeartRate() + ")";
        }

        private int utc;
        private int bloodOxygenValue;
        private int heartRate;

        public void setBloodOxygenValue(int bloodOxygenValue) {
            this.bloodOxygenValue = bloodOxygenValue;
        }

        public void setHeartRate(int heartRate) {
            this.heartRate = heartRate;
        }

        public void setUtc(int utc) {
            this.utc = utc;
        }

        public int getUtc() {
            return this.utc;
        }

        public int getBloodOxygenValue() {
            return this.bloodOxygenValue;
        }

        public int getHeartRate() {
            return this.heartRate;
        }
    }

    public void setRestingHeartRateStatuses(List<RestingHeartRateStatus> restingHeartRateStatuses) {
        this.restingHeartRateStatuses = restingHeartRateStatuses;
    }

    @Override
    public String toString() {
        return "RestingHeartRate(restingHeartRateStatuses=" + this.getRestingHeartRateStatuses() + ")";
    }

    public List<RestingHeartRateStatus> getRestingHeartRateStatuses() {
        return this.restingHeartRateStatuses;
    }

    /**
     * Package-private; decode appends to it instead of replacing it, so repeated decodes
     * accumulate.
     */
    List<RestingHeartRateStatus> restingHeartRateStatuses = new ArrayList<>();

    @Override
    public void decode(byte[] bytes) {

        ByteBuffer byteBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);

        //use bb.position(7); jump forward seven bytes to pass the packet header
        ((Buffer) byteBuffer).position(7);

        // The count is read as a signed short from bytes 7 and 8; e.g. 3 groups occupy bytes 9 to
        // 26.
        int groupCount = byteBuffer.getShort();
        Observable.range(0, groupCount)
                .subscribe(integer -> {

                    RestingHeartRateStatus status = new RestingHeartRateStatus();
                    status.utc = byteBuffer.getInt();
                    // Blood oxygen comes before heart rate in each group; swapping these two reads
                    // would swap the two values.
                    status.bloodOxygenValue = UnsignedBytes.toInt(byteBuffer.get());
                    status.heartRate = UnsignedBytes.toInt(byteBuffer.get());
                    restingHeartRateStatuses.add(status);
                });
    }

    @Override
    public List<BasicCommand> getCommand() {

        return Collections.singletonList(A5Command.RESTING_HEART_RATE);
    }
}
