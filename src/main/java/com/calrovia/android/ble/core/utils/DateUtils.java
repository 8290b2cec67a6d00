/*
 * Time helpers that encode the current clock and time zone into compact byte forms.
 * getCurrentTimezoneOffset renders the zone offset as "GMT±HH:MM". getTimezoneCode turns that text
 * into a two-digit hex count of quarter hours shifted by 48, and getTimeZone packs it into one
 * byte. Timestamps come out as four bytes: either Unix seconds in big-endian order or seconds
 * since 2010-01-01 in little-endian order.
 */
package com.calrovia.android.ble.core.utils;

import android.text.TextUtils;

import com.annimon.stream.Optional;
import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {
    private static final long MILLS_OF_HOUR = 3600000L;
    private static final long MILLS_OF_MINUTES = 60000L;
    private static final int MINUTES_OF_HOUR = 60;

    /**
     * Bit masks over an int, each named for the bits it keeps.
     */
    public static class MaskCode {
        public static final int SAVE_HIGH_8_BIT = -16777216;
        public static final int SAVE_SECONDLY_HIGH_8_BIT = 16711680;
        public static final int SAVE_SECONDLY_LOW_8_BIT = 65280;
        public static final int SAVE_LOW_8_BIT = 255;
        public static final int SAVE_HIGH_4_BIT = 61440;
        public static final int SAVE_LOW_4_BIT = 15;
        public static final int SAVE_LOW_11_BIT = 2047;
        public static final int SAVE_12TH_BIT = 2048;
        public static final int SAVE_13TO15_BIT = 28672;
        public static final int SAVE_16TH_BIT = 32768;
        public static final int SAVE_LOW_12_BIT = 4095;
        public static final int SAVE_LOW_16_BIT = 65535;
        public static final int SAVE_LOW_32_BIT = -1;

        public MaskCode() {
        }
    }

    private DateUtils() {
    }

    /**
     * Expects the "GMT+HH:MM" layout, with hours at indices 4 and 5 and minutes from index 7. For
     * example, "GMT+08:00" gives 480 minutes, and 480 / 15 + 48 = 80, hex "50"; "GMT-05:30" gives
     * -330 / 15 + 48 = 26, hex "1a". Offsets below -12:00 make the code negative and give null, as
     * do null, empty or unparsable input.
     */
    public static String getTimezoneCode(String timezone) {
        String timezoneCode = null;
        if (timezone != null && timezone.length() != 0) {
            try {
                boolean negative = timezone.contains("-");
                int hour = Integer.parseInt(timezone.substring(4, 6));
                int mins = Integer.parseInt(timezone.substring(7));
                if (negative) {
                    hour = -hour;
                    mins = -mins;
                }

                int timezoneInt = hour * 60 + mins;
                timezoneInt = timezoneInt / 15 + 48;
                if (timezoneInt < 0) {
                    return null;
                }

                timezoneCode = Integer.toHexString(timezoneInt);
                if (timezoneCode.length() < 2) {
                    timezoneCode = "0" + timezoneCode;
                }
            } catch (Exception e) {
                Log.e(EventType.NOR, Optional.ofNullable(e.getMessage()).orElse("NPE"));
            }

            return timezoneCode;
        } else {
            return null;
        }
    }

    public static String getCurrentTimezoneOffset() {
        int timezoneOffset = getCurrentTimezoneOffsetInMillis();
        // Dividing by the long constants makes both fields longs. abs() strips the sign from each,
        // and the sign is then added once; for example, -16200000 ms gives "GMT-04:30".
        String hTime = String.format("%02d:%02d", Math.abs(timezoneOffset / MILLS_OF_HOUR), Math.abs(timezoneOffset / MILLS_OF_MINUTES % MINUTES_OF_HOUR));
        return "GMT" + (timezoneOffset >= 0 ? "+" : "-") + hTime;
    }

    /**
     * Uses the offset in effect at this moment, so daylight saving time is included.
     */
    public static int getCurrentTimezoneOffsetInMillis() {
        TimeZone timeZone = TimeZone.getDefault();
        Calendar currentTime = Calendar.getInstance(timeZone);
        return timeZone.getOffset(currentTime.getTimeInMillis());
    }

    public static int getCurrentYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    public static int getCurrentMonth() {
        // Calendar months start at 0, hence the +1.
        return Calendar.getInstance().get(Calendar.MONTH) + 1;
    }

    public static int getCurrentDay() {
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    public static int getCurrentHour() {
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }

    public static int getCurrentMin() {
        return Calendar.getInstance().get(Calendar.MINUTE);
    }

    public static int getCurrentSecond() {
        return Calendar.getInstance().get(Calendar.SECOND);
    }

    public static byte[] getUtcBytes() {
        Calendar cal = Calendar.getInstance();
        // Epoch seconds are written as hex, padded to eight digits and decoded into four
        // big-endian bytes.
        String utc = DataUtils.formatWithZero(Long.toHexString(cal.getTimeInMillis() / 1000L), 8);
        return DataUtils.decodeHex(utc.toCharArray());
    }

    public static byte getTimeZone() {
        String timezoneCode = getTimezoneCode(getCurrentTimezoneOffset());
        if (TextUtils.isEmpty(timezoneCode)) {
            // Used when no code could be derived; under getTimezoneCode, "50" is the code for
            // +08:00.
            timezoneCode = "50";
        }

        return (byte) Integer.parseInt(timezoneCode, 16);
    }

    /**
     * Takes the local wall-clock fields and reinterprets them as Asia/Shanghai time. It then
     * counts the seconds since 2010-01-01 00:00:00 in that zone and returns them in little-endian
     * order.
     */
    public static byte[] getUTCbytes() {

        Calendar cal = Calendar.getInstance();
        String year = "" + cal.get(Calendar.YEAR);
        String month = "" + (cal.get(Calendar.MONTH) + 1);
        String day = "" + cal.get(Calendar.DAY_OF_MONTH);
        String hour = "" + cal.get(Calendar.HOUR_OF_DAY);
        String minute = "" + cal.get(Calendar.MINUTE);
        String second = "" + cal.get(Calendar.SECOND);
        String timeStr = year + "-" + month + "-" + day + " " + hour + ":" + minute + ":" + second;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        Date currentTime = null;
        Date zeroTime = null;

        try {
            currentTime = sdf.parse(timeStr);
            zeroTime = sdf.parse("2010-01-01 00:00:00");
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return long2FourBytes((currentTime.getTime() - zeroTime.getTime()) / 1000L);
    }

    /**
     * Returns the low 32 bits of sec in little-endian order; for example, 16909060 (0x01020304)
     * gives {4, 3, 2, 1}.
     */
    public static byte[] long2FourBytes(long sec) {
        byte[] result = new byte[4];
        result[0] = (byte) (255L & sec);
        result[1] = (byte) ((65280L & sec) >>> 8);
        result[2] = (byte) ((16711680L & sec) >>> 16);
        result[3] = (byte) ((-16777216L & sec) >>> 24);
        return result;
    }
}
