package com.calrovia.android.ble.device.band.model.config;

/**
 * A TLV switch: one byte, 0x01 on and 0x00 off, under the type setType stored.
 */
public class SwitchBasedTLVConfig extends TLVConfig {

    private boolean enable;

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isEnable() {
        return enable;
    }

    @Override
    protected byte[] getValue() {
        // The value is always exactly one byte.
        return new byte[]{(byte) (enable ? 0x01 : 0x00)};
    }
}
