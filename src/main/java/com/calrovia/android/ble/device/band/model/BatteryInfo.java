/*
 * Decodes a battery report frame into charge state and voltage. It then converts the voltage to a
 * percentage over a linear range chosen from the device model number and software version. decode
 * needs a non-null deviceInfo from the base class, because it passes that object's model and
 * version straight to decodeBatteryPercent.
 */
package com.calrovia.android.ble.device.band.model;

import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.BasicCommand;
import com.calrovia.android.ble.core.utils.DataUtils;

import java.util.List;

/**
 * 电池信息
 *
 */
public class BatteryInfo extends AbstractMeasureData {

    /**
     * 充电状态
     */
    private int state;

    /**
     * 电池电压
     */
    private float voltage = -1;
    private int batteryPercent = -1;

    public void setBatteryPercent(int batteryPercent) {
        this.batteryPercent = batteryPercent;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setVoltage(float voltage) {
        this.voltage = voltage;
    }

    @Override
    public String toString() {
        return "BatteryInfo(state=" + this.getState() + ", voltage=" + this.getVoltage() + ", batteryPercent=" + this.getBatteryPercent() + ")";
    }

    public int getState() {
        return this.state;
    }

    public float getVoltage() {
        return this.voltage;
    }

    public int getBatteryPercent() {
        return this.batteryPercent;
    }

    @Override
    public void decode(byte[] raw) {
        /**
         * 0x68 a5 读取信息反馈： 0222  08 00 68 a5 03 11 00 05  03 00 00 00 80 16 3A 28  0C 47 48 01 00  00 00 00 00
         * 0x68 a5 读取信息反馈： 0222  08 00 68 a5 03 14 18 17  05 00 00 00 80 16  D7 71  0C 47 48 01 60  1F 00 00 00
         */
        try {
            // State is the byte at index 6. Voltage comes from bytes 7–8 through
            // DataUtils.toShort, divided by 1000. A frame shorter than 9 bytes throws inside the
            // try, the exception is discarded, and voltage keeps its prior value, which is -1 if
            // it was never decoded.
            if (raw.length > 6) {
                this.state = raw[6] & 0xff;
                this.voltage = DataUtils.toShort(new byte[]{raw[7], raw[8]}) / 1000f;
            }
        }catch (Exception e){

        }
        // utc is the phone's current time in seconds, not a time carried in the frame.
        this.utc = (int) (System.currentTimeMillis() / 1000L);
        decodeBatteryPercent(this.deviceInfo.getModelNumber(), this.deviceInfo.getSoftwareVersion());
    }

    public void decodeBatteryPercent(String modelNumber, String version) {
        float startVoltage, endVoltage;
        if (!modelNumber.contains("407") && !modelNumber.contains("410")) {
            startVoltage = 4.1f;
            if (modelNumber.contains("405") && version.length() >= 2) {
                // The version is compared as text after its first character, not as a number:
                // "V58" gives "58" <= "59" and 3.64 V, while "V60" gives 3.55 V.
                endVoltage = version.substring(1).compareTo("59") <= 0 ? 3.64f : 3.55f;
            } else {
                endVoltage = 3.6f;
            }
        } else {
            startVoltage = 3.0f;
            endVoltage = 2.1f;
        }
        this.batteryPercent = calculateBatteryPercent(this.voltage, startVoltage, endVoltage);
    }

    private int calculateBatteryPercent(float batteryVoltage, float beginVoltage, float endVoltage) {
        if (batteryVoltage <= endVoltage) {
            return 0;
        }
        if (batteryVoltage < beginVoltage) {
            // Example: 2.5 V in the 3.0–2.1 V range gives 0.4/0.9*100 = 44.4, rounded up to 45. At
            // or below the lower bound, including an undecoded -1, the result is 0; at or above
            // the upper bound it is 100.
            return (int) Math.ceil((batteryVoltage - endVoltage) / (beginVoltage - endVoltage) * 100.0f);
        }
        return 100;
    }

    @Override
    public List<BasicCommand> getCommand() {
        return null;
    }
}
