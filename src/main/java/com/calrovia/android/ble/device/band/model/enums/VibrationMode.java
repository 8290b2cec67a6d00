/*
 * Lists the band's vibration patterns, one continuous and four intermittent, each holding an
 * integer code from 0 to 4 that matches its declaration order and is returned by getValue.
 */
package com.calrovia.android.ble.device.band.model.enums;

public enum VibrationMode {

    CONTINUOUS_VIBRATION(0),    // 持续震动
    INTERMITTENT_VIBRATION1(1), // 间歇震动1
    INTERMITTENT_VIBRATION2(2), // 间歇震动2
    INTERMITTENT_VIBRATION3(3), // 间歇震动3
    INTERMITTENT_VIBRATION4(4), // 间歇震动4
    ;

    private int vibrationModeValue;

    VibrationMode(int value) {
        this.vibrationModeValue = value;
    }

    public int getValue() {
        return vibrationModeValue;
    }
}
