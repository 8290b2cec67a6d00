/*
 * Base for decoded measurements. The constructor stamps the creation time and marks the item
 * useful, and subclasses fill it from raw bytes in decode and name their commands. The hooks
 * waitReside, mergeToOne and merge default to no waiting, no merging and a null merge result.
 * HoldingMeasureData reads waitReside of the first item under a key to decide when reception is
 * done. equals and hashCode cover id, utc, deviceInfo, created and useful.
 */
package com.calrovia.android.ble.core.serializer;

import com.calrovia.android.ble.core.valueobject.DeviceInfo;

import java.io.Serializable;
import java.util.List;

/**
 * <p>Description: 测量数据解析器抽象基类 </p>
 */
public abstract class AbstractMeasureData implements Serializable {
    protected String id;
    /**
     * 测量的UTC 时间
     */
    protected int utc;

    /**
     * 设备ID信息
     */
    protected DeviceInfo deviceInfo;

    /**
     * 创建时间
     */
    protected long created;

    protected boolean useful;

    public AbstractMeasureData() {
        // Milliseconds since the epoch; equals compares it, so two readings built at different
        // moments are unequal even with identical content.
        this.created = System.currentTimeMillis();
        this.useful = true;
    }

    /**
     * 根据协议解析数据
     *
     * @param data
     */
    public abstract void decode(byte[] data);

    /**
     * 获取测量数据相关指令
     *
     * @return
     */
    public abstract List<BasicCommand> getCommand();

    /**
     * 是否需要等待后续测量数据
     *
     * @return
     */
    public boolean waitReside() {
        return false;
    }

    /**
     * 是否需要合并测量数据
     *
     * @return
     */
    public boolean mergeToOne() {
        return false;
    }

    /**
     * 合并测量数据
     *
     * @param measureDatas
     * @return
     */
    public AbstractMeasureData merge(List<AbstractMeasureData> measureDatas) {

        return null;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setUseful(boolean useful) {
        this.useful = useful;
    }

    public void setUtc(int utc) {
        this.utc = utc;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof AbstractMeasureData;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof AbstractMeasureData)) return false;
        final AbstractMeasureData other = (AbstractMeasureData) o;
        // Asking the other object's canEqual keeps equals symmetric when a subclass overrides
        // canEqual to reject base instances.
        if (!other.canEqual(this)) return false;
        final Object this$id = this.getId();
        final Object other$id = other.getId();
        if (this$id == null ? other$id != null : !this$id.equals(other$id)) return false;
        if (this.getUtc() != other.getUtc()) return false;
        final Object this$deviceInfo = this.getDeviceInfo();
        final Object other$deviceInfo = other.getDeviceInfo();
        if (this$deviceInfo == null ? other$deviceInfo != null : !this$deviceInfo.equals(other$deviceInfo))
            return false;
        if (this.getCreated() != other.getCreated()) return false;
        if (this.isUseful() != other.isUseful()) return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $id = this.getId();
        // A null id contributes 43.
        result = result * PRIME + ($id == null ? 43 : $id.hashCode());
        result = result * PRIME + this.getUtc();
        final Object $deviceInfo = this.getDeviceInfo();
        result = result * PRIME + ($deviceInfo == null ? 43 : $deviceInfo.hashCode());
        final long $created = this.getCreated();
        // Folds the 64-bit time into an int by XORing its halves: created 0x100000002 gives 1 ^
        // 0x100000002, whose low 32 bits are 3.
        result = result * PRIME + (int) ($created >>> 32 ^ $created);
        // true and false contribute different primes, 79 and 97.
        result = result * PRIME + (this.isUseful() ? 79 : 97);
        return result;
    }

    public String getId() {
        return this.id;
    }

    public int getUtc() {
        return this.utc;
    }

    public DeviceInfo getDeviceInfo() {
        return this.deviceInfo;
    }

    public long getCreated() {
        return this.created;
    }

    public boolean isUseful() {
        return this.useful;
    }
}
