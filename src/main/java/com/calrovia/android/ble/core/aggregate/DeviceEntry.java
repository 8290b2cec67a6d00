package com.calrovia.android.ble.core.aggregate;

import com.calrovia.android.ble.core.application.BleDeviceManager;

import java.util.UUID;

/**
 * A device module loaded through ServiceLoader by BleDeviceManager.init.
 */
public interface DeviceEntry {

    /**
     * Receives the manager that loads this module.
     */
    void init(BleDeviceManager manager);

    /**
     * The advertised service UUID that makes a scan result a device of this module.
     */
    UUID getService();

    String getDeviceType();

    void destroy();
}
