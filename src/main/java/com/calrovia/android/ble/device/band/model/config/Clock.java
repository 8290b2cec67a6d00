/*
 * Describes one alarm and packs it into a fixed 12-byte big-endian buffer for the alarm command
 * returned by getCommand. createBuffer writes two constant 0x01 bytes, then index, the on/off
 * byte, hour, minute, the repeat-day value from Day.dayByte and the four vibration settings.
 * Lombok supplies the accessors, and equality and hash use index alone, so two alarms with the
 * same slot compare equal whatever their time.
 */
package com.calrovia.android.ble.device.band.model.config;

import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.BasicCommand;
import com.calrovia.android.ble.core.serializer.DataType;
import com.calrovia.android.ble.device.band.a5.A5Command;
import com.calrovia.android.ble.device.band.model.enums.Day;
import com.calrovia.android.ble.device.band.model.enums.VibrationMode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
@DataType(1)
@EqualsAndHashCode(callSuper = false,of = "index")
public class Clock extends AbstractConfig  {

    /**
     * Slot number of the alarm; it is the only field used by equals and hashCode, and it is
     * written as the third byte.
     */
    private short index;
    /**
     * 开关 闹钟是否开启
     */
    private boolean enable;
    /**
     * 小时
     */
    private short hour;
    /**
     * 分
     */
    private short min;
    /**
     * 重复日
     */
    private List<Day> repeatDays;
    /**
     * 震动模式 @see {@link VibrationMode}
     */
    private VibrationMode vibrationMode = VibrationMode.CONTINUOUS_VIBRATION;
    /**
     * 震动时长
     */
    private short vibrationDuration;
    /**
     * 震动档位
     */
    private short vibrationLevel;
    private short vibrationLevel1;

    @Override
    public ByteBuffer createBuffer() {
        // Every short is cast to one byte, so only its low eight bits survive; hour 7 and minute
        // 30 go out as 0x07 and 0x1E.
        return ByteBuffer
                .allocate(12)
                .order(ByteOrder.BIG_ENDIAN)
                .put((byte)0x01)
                .put((byte)0x01)
                .put((byte)index)
                .put((byte)(enable?0x01:0x00))
                .put((byte)hour)
                .put((byte)min)
                .put(Day.dayByte(repeatDays))
                .put((byte) vibrationMode.getValue())
                .put((byte)vibrationDuration)
                .put((byte)vibrationLevel)
                .put((byte)vibrationLevel1);
    }

    @Override
    public List<? extends AbstractConfig> defaultValue() {
        return Collections.emptyList();
    }

    @Override
    public BasicCommand getCommand() {
        return A5Command.PUSH_ALARM_CLOCK_TO_PEDOMETER;
    }
}
