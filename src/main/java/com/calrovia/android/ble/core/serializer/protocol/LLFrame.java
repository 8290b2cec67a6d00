/*
 * One link-layer chunk parsed from a notification by fromBytes, with a writeDone flag that
 * LLayer's write queue checks before sending the next chunk.
 */
package com.calrovia.android.ble.core.serializer.protocol;

public abstract class LLFrame<T extends LLFrame> extends BaseFrame {
    private boolean writeDone;

    public LLFrame() {
    }

    // 多帧时末尾的4个字节不属于数据体
    public static byte[] trimPayload(int totalLength, int totalFrame, byte[] payload) {
        // Example: totalLength 30 over 2 frames keeps 26 bytes; the result is clamped between 0
        // and payload.length.
        int trimEnd = totalLength - (totalFrame > 1 ? 4:0);
        trimEnd = Math.max(0, Math.min(trimEnd, payload.length));
        byte[] valueTrim = new byte[trimEnd];
        System.arraycopy(payload, 0, valueTrim, 0, valueTrim.length);
        return valueTrim;
    }


    public boolean isWriteDone() {
        return this.writeDone;
    }

    public void setWriteDone(boolean writeDone) {
        this.writeDone = writeDone;
    }


    public abstract T fromBytes(byte[] value, int mtu);
}
