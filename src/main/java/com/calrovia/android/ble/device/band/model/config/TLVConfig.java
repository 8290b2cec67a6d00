/*
 * Base type for tag-length-value settings sent with TLV_SETTINGS. Subclasses supply the value
 * bytes by overriding getValue, and may fix the tag by overriding getType. createBuffer frames
 * either this single entry or, when a non-empty batch list is set, every entry in that list,
 * always behind a leading entry-count byte. Type pairs each tag code with the class that produces
 * its value.
 */
package com.calrovia.android.ble.device.band.model.config;

import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.BasicCommand;
import com.calrovia.android.ble.device.band.a5.A5Command;

import java.nio.ByteBuffer;
import java.util.List;

public class TLVConfig extends AbstractConfig {

    /**
     * Only stored and returned; createBuffer never reads it.
     */
    private int settingCount;
    private Type type;
    /**
     * When non-empty, createBuffer encodes only these entries and ignores this object's own type
     * and value.
     */
    private List<TLVConfig> batchTlvConfigs;

    public void setBatchTlvConfigs(List<TLVConfig> batchTlvConfigs) {
        this.batchTlvConfigs = batchTlvConfigs;
    }

    public void setSettingCount(int settingCount) {
        this.settingCount = settingCount;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public int getSettingCount() {
        return settingCount;
    }

    public Type getType() {
        return type;
    }

    public List<TLVConfig> getBatchTlvConfigs() {
        return batchTlvConfigs;
    }

    @Override
    public ByteBuffer createBuffer() {
        if (null != batchTlvConfigs && batchTlvConfigs.size() > 0) {
            // Size is one count byte plus, for each entry, a tag byte, a length byte and its
            // value. For example, entries with 3- and 9-byte values need 1 + 12 + 2*2 = 17 bytes.
            int byteSize = 0;
            for (TLVConfig config : batchTlvConfigs) {
                // getValue is called once here and twice more while writing, so it must return the
                // same length every time. Otherwise the writes no longer match the allocation and
                // can throw BufferOverflowException.
                byteSize += config.getValue().length;
            }
            ByteBuffer byteBuffer = ByteBuffer.allocate(1 + byteSize + batchTlvConfigs.size() * 2);
            // The count and each length are stored in a single byte, so more than 255 entries or a
            // value over 255 bytes wraps.
            byteBuffer.put((byte) batchTlvConfigs.size());
            for (TLVConfig config : batchTlvConfigs) {
                byteBuffer.put((byte) config.getType().getCode())
                        .put((byte) config.getValue().length)
                        .put(config.getValue());
            }
            return byteBuffer;
        } else {
            // Single-entry form: count 1, tag, length, value. With the base class's empty value,
            // this is just 01, tag, 00. A null type throws NullPointerException.
            byte[] data = getValue();
            ByteBuffer byteBuffer = ByteBuffer.allocate(3 + data.length);
            byteBuffer.put((byte) 1)
                    .put((byte) getType().getCode())
                    .put((byte) data.length)
                    .put(data);

            return byteBuffer;
        }
    }

    /**
     * Empty by default; subclasses override this to carry their payload.
     */
    protected byte[] getValue() {
        return new byte[]{};
    }

    @Override
    public BasicCommand getCommand() {
        return A5Command.TLV_SETTINGS;
    }

    @Override
    public List<? extends AbstractConfig> defaultValue() {
        return null;
    }

    /**
     * Each tag code names the class that serializes it. Several tags share SwitchBasedTLVConfig,
     * and both time targets share StandUpTime.
     */
    public enum Type {
        DIAL_PLATE_DISPLAY(0x0a, DialPlateDisplayContent.class),
        LIGHT_SLEEP_AWAKE_SWITCH(0x0c, LightSleepAwake.class),
        BLOOD_OXYGEN_SWITCH(0x20, SwitchBasedTLVConfig.class),
        MUSIC_SWITCH(0x22, SwitchBasedTLVConfig.class),
        DRINK_SWITCH(0x23, SwitchBasedTLVConfig.class),
        MEDIATION_SWITCH(0x24, SwitchBasedTLVConfig.class),
        HR_SWITCH(0x25, SwitchBasedTLVConfig.class),
        TARGET_REMINDER_SWITCH(0x26, SwitchBasedTLVConfig.class),
        SLEEP_BREATH_SWITCH(0x27, SwitchBasedTLVConfig.class),
        WOMEN_HEALTH_SWITCH(0x28, WomenHealth.class),
        MENSTRUATION_SWITCH(0x29, WomenHealth.Menstruation.class),
        OVULATION_SWITCH(0x2a, WomenHealth.Ovulation.class),
        SPORT_TIME_TARGET(0x2c, StandUpTime.class),
        STAND_UP_TIME_TARGET(0x2d, StandUpTime.class),
        FIND_MOBILE_SWITCH(0x32, SwitchBasedTLVConfig.class),
        SLEEP_PLAN(0x34, SleepPlan.class);

        private int code;
        private Class serializerClazz;

        Type(int code, Class serializerClazz) {
            this.code = code;
            this.serializerClazz = serializerClazz;
        }

        public Class getSerializerClazz() {
            return serializerClazz;
        }

        public int getCode() {
            return code;
        }
    }

}
