// Stand-in for the scale SDK (cn.icomon.icdevicemanager), which no registry here serves.
package cn.icomon.icdevicemanager.model.device;

/** A scale, known to the manager by its MAC address. */
public class ICDevice {
    private String macAddr;

    public String getMacAddr() {
        return macAddr;
    }

    public void setMacAddr(String macAddr) {
        this.macAddr = macAddr;
    }
}
