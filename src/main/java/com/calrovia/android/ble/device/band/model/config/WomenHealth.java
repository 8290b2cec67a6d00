/*
 * TLV settings for the women's health feature, built on SwitchBasedTLVConfig, whose isEnable flag
 * supplies the on/off state. WomenHealth writes a nine-byte value under the WOMEN_HEALTH_SWITCH
 * tag. Menstruation and Ovulation each copy their parent's value into four bytes under their own
 * tags. TLVConfig.createBuffer adds the count, tag and length framing around each value.
 */
package com.calrovia.android.ble.device.band.model.config;

import java.nio.ByteBuffer;

public class WomenHealth extends SwitchBasedTLVConfig {

    private int menstruationDay;
    private int period;

    public void setMenstruationDay(int menstruationDay) {
        this.menstruationDay = menstruationDay;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public int getMenstruationDay() {
        return menstruationDay;
    }

    public int getPeriod() {
        return period;
    }

    @Override
    protected byte[] getValue() {
        // Byte 0 is menstruationDay and byte 1 is period, each truncated to 8 bits. Bytes 2–7 stay
        // zero, and byte 8 is 1 when enabled or 0 otherwise. For example, 5 and 28 enabled give 05
        // 1C 00 00 00 00 00 00 01.
        byte[] data = new byte[9];
        data[0] = (byte) (menstruationDay);
        data[1] = (byte) (period);
        data[8] = (byte) (isEnable() ? 0x01 : 0x00);
        return data;
    }

    @Override
    public TLVConfig.Type getType() {
        return TLVConfig.Type.WOMEN_HEALTH_SWITCH;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        WomenHealth obj = (WomenHealth) o;
        // Only the command is compared, so two WomenHealth objects with different days or switch
        // states are equal.
        return getCommand() != null ? getCommand().equals(obj.getCommand()) : obj.getCommand() == null;
    }

    @Override
    public int hashCode() {
        return getCommand() != null ? getCommand().hashCode() : 0;
    }

    /**
     * menstruation: 月经周期
     */
    public static class Menstruation extends SwitchBasedTLVConfig {

        @Override
        protected byte[] getValue() {
            // Always returns 4 bytes: the parent's value followed by zero padding. A parent value
            // longer than 4 bytes makes put throw BufferOverflowException.
            ByteBuffer byteBuffer = ByteBuffer.allocate(4)
                    .put(super.getValue());
            return byteBuffer.array();
        }

        @Override
        public TLVConfig.Type getType() {
            return TLVConfig.Type.MENSTRUATION_SWITCH;
        }
    }

    /**
     * ovulation
     */
    public static class Ovulation extends SwitchBasedTLVConfig {

        @Override
        protected byte[] getValue() {
            // Same 4-byte padding of the parent value as Menstruation, but sent under the
            // OVULATION_SWITCH tag.
            ByteBuffer byteBuffer = ByteBuffer.allocate(4)
                    .put(super.getValue());
            return byteBuffer.array();
        }

        @Override
        public TLVConfig.Type getType() {
            return TLVConfig.Type.OVULATION_SWITCH;
        }
    }

}
