/*
 * Decodes a three-byte payload. Its first byte decides whether the second is stored as a GPS
 * request value or as a sport status, and the third becomes the sport mode. The fields have no
 * setters, so only decode fills them, and getCommand binds the class to SPORTS_MODE_NOTIFY.
 */
package com.calrovia.android.ble.device.band.model;

import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.BasicCommand;
import com.calrovia.android.ble.core.utils.Lists;
import com.calrovia.android.ble.core.utils.UnsignedBytes;
import com.calrovia.android.ble.device.band.a5.A5Command;
import com.calrovia.android.ble.device.band.model.enums.SportMode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public class SportNotify extends AbstractMeasureData {

    // 请求GPS
    private int requestGPS;
    // 运动状态
    private int sportStatus;
    // 指定测量类型
    private SportMode sportMode;

    @Override
    public String toString() {
        return "SportNotify(" +
                "requestGPS=" + getRequestGPS() +
                ", sportStatus=" + getSportStatus() +
                ", sportMode=" + getSportMode() +
                ")";
    }

    public int getRequestGPS() {
        return requestGPS;
    }

    public int getSportStatus() {
        return sportStatus;
    }

    public SportMode getSportMode() {
        return sportMode;
    }

    @Override
    public void decode(byte[] rawData) {
        ByteBuffer buffer = ByteBuffer.wrap(rawData).order(ByteOrder.BIG_ENDIAN);
        buffer.position(3);
        // Exactly one of requestGPS and sportStatus is written per decode, and the other keeps its
        // prior value, which is 0 on a new instance. Example: bytes 3–5 of 01 02 04 set requestGPS
        // to 2 and map 4 through SportMode.fromType.
        boolean isGPSRequest = UnsignedBytes.toInt(buffer.get()) == 1;
        if (isGPSRequest) {
            this.requestGPS = UnsignedBytes.toInt(buffer.get());
        } else {
            this.sportStatus = UnsignedBytes.toInt(buffer.get());
        }
        this.sportMode = SportMode.fromType(UnsignedBytes.toInt(buffer.get()));

        buffer.clear();
    }

    @Override
    public List<BasicCommand> getCommand() {
        return Lists.newArrayList(A5Command.SPORTS_MODE_NOTIFY);
    }
}
