/*
 * Decodes a packet into a sport mode and an unsigned status, both guarded by a type byte.
 * getCommand binds the class to PEDOMETER_REPORT_APPLY_SPORT_STATUS.
 */
package com.calrovia.android.ble.device.band.model;

import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.BasicCommand;
import com.calrovia.android.ble.core.utils.UnsignedBytes;
import com.calrovia.android.ble.device.band.a5.A5Command;
import com.calrovia.android.ble.device.band.model.enums.SportMode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

public class SportApplyResult extends AbstractMeasureData {
    private SportMode sportMode;
    private int status;

    public void setSportMode(SportMode sportMode) {
        this.sportMode = sportMode;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "SportApplyResult(" +
                "sportMode=" + getSportMode() +
                ", status=" + getStatus() +
                ")";
    }

    public SportMode getSportMode() {
        return sportMode;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public void decode(byte[] rawData) {
        ByteBuffer buffer = ByteBuffer.wrap(rawData).order(ByteOrder.BIG_ENDIAN);
        buffer.position(3);
        // Byte 3 is read signed, but only the value 1 matters. For any other type, bytes 4–5 are
        // not read and the fields keep their prior values, which are null and 0 on a new instance.
        int backType = buffer.get();
        if (backType == 1) {
            // Byte 4 is mapped through SportMode.fromType, and byte 5 becomes the unsigned status.
            sportMode = SportMode.fromType(UnsignedBytes.toInt(buffer.get()));
            this.status = UnsignedBytes.toInt(buffer.get());
        }
    }

    @Override
    public List<BasicCommand> getCommand() {
        return Arrays.asList(A5Command.PEDOMETER_REPORT_APPLY_SPORT_STATUS);
    }
}
