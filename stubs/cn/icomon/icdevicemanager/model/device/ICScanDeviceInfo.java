// Stand-in for the scale SDK (cn.icomon.icdevicemanager), which no registry here serves.
package cn.icomon.icdevicemanager.model.device;

import cn.icomon.icdevicemanager.model.other.ICConstant;

/** A scale seen by a scan. */
public class ICScanDeviceInfo {
    private final String name;
    private final ICConstant.ICDeviceType type;
    private final String macAddr;

    public ICScanDeviceInfo(String name, ICConstant.ICDeviceType type, String macAddr) {
        this.name = name;
        this.type = type;
        this.macAddr = macAddr;
    }

    public String getName() {
        return name;
    }

    public ICConstant.ICDeviceType getType() {
        return type;
    }

    public String getMacAddr() {
        return macAddr;
    }
}
