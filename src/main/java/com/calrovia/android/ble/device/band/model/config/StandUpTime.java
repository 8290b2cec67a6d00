/*
 * Holds one int target with no getter and hands it to its TLV parent as four bytes under
 * Type.STAND_UP_TIME_TARGET. Equality compares only getCommand, not the value.
 */
package com.calrovia.android.ble.device.band.model.config;

import com.calrovia.android.ble.core.utils.DataUtils;

public class StandUpTime extends TLVConfig {
    private int value;

    /**
     * The value starts at 0 until set, and is read only when getValue encodes it.
     */
    public void setValue(int value) {
        this.value = value;
    }

    @Override
    protected byte[] getValue() {
        // The value is encoded as 4 bytes by DataUtils.to4Bytes.
        return DataUtils.to4Bytes(value);
    }



    @Override
    public Type getType() {
        return Type.STAND_UP_TIME_TARGET;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        StandUpTime time = (StandUpTime) o;
        return getCommand() != null ? getCommand().equals(time.getCommand()) : time.getCommand() == null;
    }

    @Override
    public int hashCode() {
        return getCommand() != null ? getCommand().hashCode() : 0;
    }
}
