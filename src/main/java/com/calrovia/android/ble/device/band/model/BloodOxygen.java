/*
 * Decodes a blood-oxygen history frame into a list of timestamped samples. decode reads a
 * big-endian record count at offset 7, followed by that many 6-byte records, and appends each to
 * bloodOxygenStatuses. The list is not cleared first, so decoding twice on one instance
 * accumulates records.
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

public class BloodOxygen extends AbstractMeasureData {

    List<BloodOxygenStatus> bloodOxygenStatuses = new ArrayList<>();

    public void setBloodOxygenStatuses(List<BloodOxygenStatus> bloodOxygenStatuses) {
        this.bloodOxygenStatuses = bloodOxygenStatuses;
    }

    @Override
    public String toString() {
        return "BloodOxygen(bloodOxygenStatuses=" + this.getBloodOxygenStatuses() + ")";
    }

    public List<BloodOxygenStatus> getBloodOxygenStatuses() {
        return this.bloodOxygenStatuses;
    }

    @Override
    public void decode(byte[] raw) {
        final ByteBuffer buffer = ByteBuffer.wrap(raw).order(ByteOrder.BIG_ENDIAN);
        ((Buffer) buffer).position(7);
        // Observable.range with no scheduler emits synchronously, so every record is read before
        // decode returns. Each record is a 4-byte utc, one unsigned oxygen byte and one unsigned
        // heart-rate byte, so a count of 2 needs 7 + 2 + 12 = 21 bytes. A count with its high bit
        // set reads as negative and makes range throw. A frame that is too short throws
        // BufferUnderflowException.
        Observable.range(0, buffer.getShort()).subscribe(integer -> {
            BloodOxygenStatus bloodOxygenStatus = new BloodOxygenStatus();
            bloodOxygenStatus.utc = buffer.getInt();
            bloodOxygenStatus.bloodOxygenValue = UnsignedBytes.toInt(buffer.get());
            bloodOxygenStatus.heartRate = UnsignedBytes.toInt(buffer.get());
            bloodOxygenStatuses.add(bloodOxygenStatus);
        });
    }

    @Override
    public List<BasicCommand> getCommand() {
        return Collections.singletonList(A5Command.BLOOD_OXYGEN);
    }

    public static class BloodOxygenStatus {
        private int utc;
        /**
         * decode never sets status, so it stays 0 unless setStatus is called.
         */
        private int status;
        private int bloodOxygenValue;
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
            return this.utc;
        }

        public int getStatus() {
            return this.status;
        }

        public int getBloodOxygenValue() {
            return this.bloodOxygenValue;
        }

        public int getHeartRate() {
            return this.heartRate;
        }

    }
}
