/*
 * Names the days of the week and packs a list of them into one bitmask byte, with Monday in bit 0
 * through Sunday in bit 6.
 */
package com.calrovia.android.ble.device.band.model.enums;

import java.util.List;

/**
 * 星期
 *
 */
public enum Day {
    MONDAY,
    TUESDAY,
    WEDNESDAY,
    THURSDAY,
    FRIDAY,
    SATURDAY,
    SUNDAY,
    ;

    public static byte dayByte(List<Day> days) {
        byte b = 0;
        // A null or empty list gives 0, the same as a list naming no day.
        if (days != null && !days.isEmpty()) {
            for (Day day : days) {
                // For example, MONDAY and WEDNESDAY give 0b00000101. A repeated day sets the same
                // bit again with no effect, and bit 7 is never set.
                switch (day) {
                    case MONDAY:
                        b |= 0b00000001;
                        break;
                    case TUESDAY:
                        b |= 0b00000010;
                        break;
                    case WEDNESDAY:
                        b |= 0b00000100;
                        break;
                    case THURSDAY:
                        b |= 0b00001000;
                        break;
                    case FRIDAY:
                        b |= 0b00010000;
                        break;
                    case SATURDAY:
                        b |= 0b00100000;
                        break;
                    case SUNDAY:
                        b |= 0b01000000;
                        break;
                }
            }
        }
        return b;
    }
}
