/*
 * Where a device record came from: initialization, a search, or a system-connected device.
 */
package com.calrovia.android.ble.core.application.model.enums;

public enum DeviceSource {
    INITIALIZED, SEARCH, SYSTEM_CONNECTED_DEVICE
}
