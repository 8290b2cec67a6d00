/*
 * Describes one text event reminder and builds its variable-length buffer for the
 * PUSH_EVENT_REMINDER command. createBuffer trims the content, folds four booleans into a flag
 * byte, and sizes the buffer from the fixed fields plus the optional bytes and the text length. It
 * then writes the header, the text, the flag, the optional delay bytes and the schedule, in that
 * order. Lombok generates the accessors, and equality uses index alone.
 */
package com.calrovia.android.ble.device.band.model.config;

import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.BasicCommand;
import com.calrovia.android.ble.core.serializer.DataType;
import com.calrovia.android.ble.core.utils.StringUtils;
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
public class EventReminder extends AbstractConfig {

    private int index;
    /**
     * 内容
     */
    private String content;
    /**
     * 开关 提醒是否开启
     */
    private boolean enable;
    /**
     * 延后停止唤醒
     */
    private boolean enableDelaySleep;
    /**
     * 浅睡在闹钟之前叫醒
     */
    private boolean enableLightAwake;
    /**
     * 删除
     */
    private boolean delete;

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
        // The trimmed string is encoded three times below, for the size, the length prefix and the
        // data, and the three results must agree in length.
        String contentUTF8 = StringUtils.trimWithByteLen(content, 24);
        // Flag bits are 0x01 enabled, 0x02 delayed stop, 0x04 light-sleep wake and 0x80 delete;
        // enabled plus delete gives 0x81.
        int flag = 0;
        if (enable) {
            flag |= 0x01;
        }
        if (enableDelaySleep) {
            flag |= 0x02;
        }
        if (enableLightAwake) {
            flag |= 0x04;
        }
        if (delete) {
            flag |= 0x80;
        }

        // one extra byte for each optional field written below
        int totalLen = 11;
        if (enableLightAwake) {
            totalLen++;
        }

        if (enableDelaySleep) {
            totalLen++;
        }
        // Example: content "Meeting" (7 bytes) with only light-sleep wake on gives 11 + 1 + 7 = 19
        // bytes.
        totalLen += contentUTF8.getBytes().length;

        ByteBuffer byteBuffer = ByteBuffer
                .allocate(totalLen)
                .order(ByteOrder.BIG_ENDIAN)
                .put((byte) 0x01)
                //索引
                .put((byte) index)
                //存储的最大长度是24 字节
                .put((byte) contentUTF8.getBytes().length)
                .put(contentUTF8.getBytes())
                //标志位
                .put((byte) flag);

        // When both options are on, the delay byte 0x0F comes before the light-sleep byte 0x0A;
        // swapping these blocks changes the layout even though the size stays the same.
        if (enableDelaySleep) {
            //延后停止唤醒的时长
            byteBuffer.put((byte) 0x0F);
        }
        if (enableLightAwake) {
            //浅睡前十分钟唤醒
            byteBuffer.put((byte) 0x0A);
        }
        byteBuffer.put((byte) hour)
                .put((byte) min)
                .put(Day.dayByte(repeatDays))
                .put((byte) vibrationMode.getValue())
                .put((byte) vibrationDuration)
                .put((byte) vibrationLevel)
                .put((byte) vibrationLevel1);
        return byteBuffer;
    }

    @Override
    public List<? extends AbstractConfig> defaultValue() {
        return Collections.emptyList();
    }

    @Override
    public BasicCommand getCommand() {
        return A5Command.PUSH_EVENT_REMINDER;
    }
}
