/*
 * Holds ten on/off flags for what the watch face shows and packs them into one bit mask for its
 * TLVConfig parent. getValue sets one bit per flag, from bit 0 for time up to bit 9 for stand-up
 * time, and hands the integer to DataUtils.to4Bytes. getType supplies the DIAL_PLATE_DISPLAY type
 * that goes with that value. The setters and getters only store and read the fields, so the mask
 * reflects whatever flags are set at the moment getValue runs.
 */
package com.calrovia.android.ble.device.band.model.config;

import com.calrovia.android.ble.core.utils.DataUtils;

/**
 * 表盘显示设置
 */
public class DialPlateDisplayContent extends TLVConfig {

    /**
     * 时间
     */
    private boolean displayTime;

    /**
     * 连接状态
     */
    private boolean displayConnectStatus;
    /**
     * 电池
     */
    private boolean displayBattery;
    /**
     * 步数
     */
    private boolean displayStep;
    /**
     * 日期
     */
    private boolean displayDate;
    /**
     * 星期
     */
    private boolean displayWeek;
    /**
     * 月份
     */
    private boolean displayMonth;
    /**
     * 心率
     */
    private boolean displayHeartRate;
    /**
     * 运动时间
     */
    private boolean displaySportTime;
    /**
     * 久坐
     */
    private boolean displayStandUpTime;

    public void setDisplayBattery(boolean displayBattery) {
        this.displayBattery = displayBattery;
    }

    public void setDisplayConnectStatus(boolean displayConnectStatus) {
        this.displayConnectStatus = displayConnectStatus;
    }

    public void setDisplayDate(boolean displayDate) {
        this.displayDate = displayDate;
    }

    public void setDisplayHeartRate(boolean displayHeartRate) {
        this.displayHeartRate = displayHeartRate;
    }

    public void setDisplayMonth(boolean displayMonth) {
        this.displayMonth = displayMonth;
    }

    public void setDisplaySportTime(boolean displaySportTime) {
        this.displaySportTime = displaySportTime;
    }

    public void setDisplayStandUpTime(boolean displayStandUpTime) {
        this.displayStandUpTime = displayStandUpTime;
    }

    public void setDisplayStep(boolean displayStep) {
        this.displayStep = displayStep;
    }

    public void setDisplayTime(boolean displayTime) {
        this.displayTime = displayTime;
    }

    public void setDisplayWeek(boolean displayWeek) {
        this.displayWeek = displayWeek;
    }

    public boolean isDisplayTime() {
        return displayTime;
    }

    public boolean isDisplayConnectStatus() {
        return displayConnectStatus;
    }

    public boolean isDisplayBattery() {
        return displayBattery;
    }

    public boolean isDisplayStep() {
        return displayStep;
    }

    public boolean isDisplayDate() {
        return displayDate;
    }

    public boolean isDisplayWeek() {
        return displayWeek;
    }

    public boolean isDisplayMonth() {
        return displayMonth;
    }

    public boolean isDisplayHeartRate() {
        return displayHeartRate;
    }

    public boolean isDisplaySportTime() {
        return displaySportTime;
    }

    public boolean isDisplayStandUpTime() {
        return displayStandUpTime;
    }

    /**
     * Fields start false, so an object with no setter calls yields a mask of 0.
     */
    @Override
    protected byte[] getValue() {
        // Each flag ORs in its own bit and leaves v unchanged when false; for example time,
        // battery and heart rate give 0x001 | 0x004 | 0x080 = 0x085 (133), and all ten flags give
        // 0x3FF (1023).
        int v = displayTime ? 1 : 0;
        v = displayConnectStatus ? v | 0x002 : v;
        v = displayBattery ? v | 0x004 : v;
        v = displayStep ? v | 0x008 : v;
        v = displayDate ? v | 0x010 : v;
        v = displayWeek ? v | 0x020 : v;
        v = displayMonth ? v | 0x040 : v;
        v = displayHeartRate ? v | 0x080 : v;
        // Bits 8 and 9 lie above the lowest byte, so the mask needs more than one byte; bits 10
        // and up always stay zero.
        v = displaySportTime ? v | 0x100 : v;
        v = displayStandUpTime ? v | 0x200 : v;
        return DataUtils.to4Bytes(v);
    }

    @Override
    public Type getType() {
        return Type.DIAL_PLATE_DISPLAY;
    }

}
