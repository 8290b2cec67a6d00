/*
 * Builds the REQUEST_DATA payload that asks the device for one kind of stored data, chosen by the
 * Type set before createBuffer runs. Type pairs each data kind with its one-byte code and can map
 * a code back to its constant. Codes 0x01–0x0f and 0x81–0x8d form two groups, and 0xfe requests
 * everything. No default configuration is defined.
 */
package com.calrovia.android.ble.device.band.model.config;

import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.BasicCommand;
import com.calrovia.android.ble.device.band.a5.A5Command;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * 同步数据
 */
public class SynchronizeData extends AbstractConfig {

    private Type type;

    public void setType(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    @Override
    public ByteBuffer createBuffer() {
        // Writes the type code byte, then four zero bytes. A null type throws NullPointerException
        // here. Codes above 0x7f, such as 0x81, keep their bit pattern when cast to a byte.
        return ByteBuffer.allocate(5).put((byte) type.getValue()).putInt(0);
    }

    @Override
    public BasicCommand getCommand() {
        return A5Command.REQUEST_DATA;
    }

    @Override
    public List<? extends AbstractConfig> defaultValue() {
        // Returns null rather than an empty list, so callers must null-check it.
        return null;
    }

    public enum Type {
        NORMAL_HEART_RATE(0x01),
        SLEEP_ANALYSIS_RESULT(0x02),
        SPORT_PACE(0x03),
        SPORT_HEART_RATE(0x04),
        SPORT_CALORIES(0x05),
        REST_HEART_RATE(0x06),
        STEP_DETAIL(0x07),
        TODAY_STEP_DETAIL(0x08),
        TODAY_HEART_RATE_DETAIL(0x09),
        LAST_CHARGE(0x0a),
        CURRENT_LIGHT(0x0b),
        DIAL_DATA(0x0c),
        SPORT_PITCH(0x0d),
        SPORT_PACE_IMPERIAL(0x0e),
        HEART_RATE_RANGE(0x0f),

        HOURLY_DATA(0x81),
        DAILY_DATA(0x82),
        SPORT_REPORT(0x83),
        BLOOD_OXYGEN_SINGLE(0x84),
        MEDITATION_REPORT(0x85),
        SLEEP_QUALITY_REPORT(0x86),
        TODAY_BLOOD_OXYGEN_REPORT(0x87),
        HEART_RATE_STATE_REPORT(0x88),
        BLOOD_OXYGEN(0x89),
        SLEEP_BREATH_QUALITY(0x8a),
        PRESSURE_REPORT(0x8b),
        SINGLE_HEART_RATE_REPORT(0x8c),
        DAILY_REPORT_EXTRA(0x8d),

        ALL_DATA(0xfe),
        ;
        private int value;

        Type(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear search over the constants. A code that no constant carries, such as 0x10, returns
         * null instead of throwing. This overloads, and does not replace, the enum's built-in
         * valueOf(String).
         */
        public static Type valueOf(int value) {
            for (Type type : Type.values()) {
                if (type.value == value)
                    return type;
            }
            return null;
        }
    }
}
