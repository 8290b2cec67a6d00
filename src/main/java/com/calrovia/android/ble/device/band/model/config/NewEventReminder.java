package com.calrovia.android.ble.device.band.model.config;

import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.BasicCommand;
import com.calrovia.android.ble.core.utils.StringUtils;
import com.calrovia.android.ble.device.band.a5.A5Command;
import com.calrovia.android.ble.device.band.model.enums.Day;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import lombok.EqualsAndHashCode;

/**
 * Equality also covers the superclass fields, not only type.
 */
@EqualsAndHashCode(callSuper = true)
public class NewEventReminder extends EventReminder {

    private int type;

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }


    /**
     * Content is cut to 24 bytes before encoding, so the payload is at most 12 + 24 = 36 bytes.
     */
    @Override
    public ByteBuffer createBuffer() {
        final String remind = StringUtils.trimWithByteLen(getContent(), 24);
        // The 12 fixed bytes are a leading 1, index, type, length, enable, hour, minute, one day
        // byte and four vibration bytes. This assumes Day.dayByte yields a single byte.
        return ByteBuffer
            .allocate(12 + remind.getBytes().length)
            .order(ByteOrder.BIG_ENDIAN)
            .put((byte) (1))
            .put((byte) getIndex())
            .put((byte) type)
            .put((byte) (remind.getBytes().length))
            .put(remind.getBytes())
            .put((byte) (isEnable() ? 1 : 0))
            .put((byte) getHour())
            .put((byte) getMin())
            .put(Day.dayByte(getRepeatDays()))
            .put((byte) getVibrationMode().getValue())
            .put((byte) getVibrationDuration())
            .put((byte) getVibrationLevel())
            .put((byte) getVibrationLevel1());
    }

    @Override
    public BasicCommand getCommand() {
        return A5Command.NEW_EVENT_REMINDER;
    }

    @Override
    public List<? extends AbstractConfig> defaultValue() {
        return null;
    }
}
