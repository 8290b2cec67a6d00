package com.calrovia.android.ble.device.band.model.config;

import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.BasicCommand;
import com.calrovia.android.ble.core.utils.Lists;
import com.calrovia.android.ble.device.band.a5.A5Command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/**
 * 心率警报
 */
public class HeartRateAlert extends AbstractConfig {

    private boolean enable = true;
    private int type;

    private int rangeLeft = 40;
    private int rangeRight = 180;

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setRangeLeft(int rangeLeft) {
        this.rangeLeft = rangeLeft;
    }

    public void setRangeRight(int rangeRight) {
        this.rangeRight = rangeRight;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isEnable() {
        return enable;
    }

    public int getRangeLeft() {
        return rangeLeft;
    }

    public int getRangeRight() {
        return rangeRight;
    }

    public int getType() {
        return type;
    }

    @Override
    public ByteBuffer createBuffer() {
        // type 1 与 2 互换后再写入
        int type;
        if (this.type == 1){
            type = 2;
        }else {
            type =1;
        }
        // The stored type is left as set: 1 is written as 2 and anything else as 1. Layout is a
        // 4-byte big-endian type, then the upper bound, the lower bound and the enable flag, one
        // byte each.
        return ByteBuffer.allocate(7).order(ByteOrder.BIG_ENDIAN).putInt(type)
                .put((byte) rangeRight)
                .put((byte) rangeLeft)
                .put((byte) (enable ? 1 : 0));
    }

    @Override
    public List<? extends AbstractConfig> defaultValue() {
        // The default is this instance itself, with enable on and the 40 to 180 range.
        return Lists.newArrayList(this);
    }

    @Override
    public BasicCommand getCommand() {
        return A5Command.PUSH_HEART_RATE_ALERT;
    }

}
