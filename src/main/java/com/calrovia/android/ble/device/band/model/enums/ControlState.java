/*
 * Maps integer command codes to band control actions such as music, volume, phone finding and
 * weather requests. valueOf(int) scans the constants in declaration order and returns the first
 * one whose code matches.
 */
package com.calrovia.android.ble.device.band.model.enums;

public enum ControlState {
    /**
     * 无效
     */
    INVALID(0),
    /**
     * 手环紧急呼叫
     */
    EMERGENCY(1),
    /**
     * 查找手机
     */
    FIND_PHONE(2),
    /**
     * 拍照
     */
    TAKE_PHOTH(3),
    /**
     * 播放音乐
     */
    MUSIC_ON(4),
    /**
     * 停止音乐播放
     */
    MUSIC_OFF(5),
    /**
     * 下一首
     */
    MUSIC_NEXT(6),
    /**
     * 上一首
     */
    MUSIC_PRE(7),
    /**
     * 增大音量
     */
    VOLUME_INC(8),
    /**
     * 减小音量
     */
    VOLUME_DEC(9),
    /**
     * 停止查找手机
     */
    STOP_FIND_PHONE(10),
    /**
     * 停止从手机响铃
     */
    STOP_PHONE_ALARM(11),
    /**
     * 请求手机推送天气温度数据给手环
     */
    REQUEST_WRATHER(12),

    ;
    private int command;

    ControlState(int cmd) {
        this.command = cmd;
    }

    public static ControlState valueOf(int cmd) {
        for (ControlState state : values()) {
            if (cmd == state.command) {
                return state;
            }
        }
        // Unmatched codes, including negative ones, fall back to INVALID rather than null, so the
        // result never needs a null check.
        return ControlState.INVALID;
    }
}
