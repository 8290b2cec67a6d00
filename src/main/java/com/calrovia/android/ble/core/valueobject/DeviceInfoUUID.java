/*
 * Maps the standard Device Information Service UUID and its characteristic UUIDs to handlers that
 * turn a read value into DeviceInfo fields. A caller looks up a UUID with fromUuid and, when a
 * constant comes back, passes the characteristic bytes to its onRead. Each characteristic handler
 * logs the value and stores it through a DeviceInfo setter. The service constant's handler does
 * nothing, so only characteristic reads change the DeviceInfo.
 */
package com.calrovia.android.ble.core.valueobject;

import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.core.utils.DataUtils;

import java.util.UUID;

public enum DeviceInfoUUID {

    /**
     * Device information Service UUID 0x180A
     */
    SERVICE_UUID(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb")) {
        // The service UUID carries no value of its own, so there is nothing to store.
        @Override
        public void onRead(DeviceInfo deviceInfo, byte[] data) {

        }
    },

    /**
     * Manufacturer Name String characteristic UUID 0x2A29
     */
    MANUFACTURER_CHARACTERISTIC_UUID(UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb")) {
        @Override
        public void onRead(DeviceInfo deviceInfo, byte[] data) {
            Log.i(EventType.APP, deviceInfo.getMac(), "onRead manufacturer" + DataUtils.asciiCodeBytes2String(data));
            deviceInfo.setManufactureName(DataUtils.asciiCodeBytes2String(data));
        }
    },

    /**
     * Model Number String characteristic UUID 0x2A24
     */
    MODEL_CHARACTERISTIC_UUID(UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb")) {
        @Override
        public void onRead(DeviceInfo deviceInfo, byte[] data) {
            // Decodes with the platform default charset and trims whitespace, unlike the other
            // string handlers, which use DataUtils.
            String modelNumber = new String(data).trim();
            Log.i(EventType.APP, deviceInfo.getMac(), "onRead model" + DataUtils.asciiCodeBytes2String(data));
            deviceInfo.setModelNumber(modelNumber);
        }
    },

    /**
     * Hardware Revision String characteristic UUID 0x2A27
     */
    HARDWARE_REVISION_CHARACTERISTIC_UUID(UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb")) {
        @Override
        public void onRead(DeviceInfo deviceInfo, byte[] data) {
            Log.i(EventType.APP, deviceInfo.getMac(), "onRead hardware version" + DataUtils.asciiCodeBytes2String(data));
            deviceInfo.setHardwareVersion(DataUtils.asciiCodeBytes2String(data));
        }
    },

    /**
     * Firmware Revision String characteristic UUID 0x2A26
     */
    FIRMWARE_REVISION_CHARACTERISTIC_UUID(UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb")) {
        @Override
        public void onRead(DeviceInfo deviceInfo, byte[] data) {
            String softwareVersion = DataUtils.asciiCodeBytes2String(data);
            Log.i(EventType.APP, deviceInfo.getMac(), "onRead model" + DataUtils.asciiCodeBytes2String(data));
            deviceInfo.setSoftwareVersion(softwareVersion);
        }
    },

    /**
     * system id characteristic 0x2A23
     */
    SYSTEM_ID_CHARACTERISTIC_UUID(UUID.fromString("00002a23-0000-1000-8000-00805f9b34fb")) {
        @Override
        public void onRead(DeviceInfo deviceInfo, byte[] data) {
            // Keeps at most the first 12 hex digits (6 bytes). An 8-byte System ID gives 16
            // digits, of which 12 are kept; shorter values are kept whole.
            String deviceId = DataUtils.byte2hexString(data);
            deviceId = deviceId.substring(0, Math.min(12, deviceId.length()));
            Log.i(EventType.APP, deviceInfo.getMac(), "onRead system id" + DataUtils.asciiCodeBytes2String(data));
            // setDeviceId also derives sn from this id.
            deviceInfo.setDeviceId(deviceId);
        }
    };

    private UUID uuid;

    DeviceInfoUUID(UUID uuid) {
        this.uuid = uuid;
    }

    /**
     * Each constant supplies its own body, which receives the raw characteristic bytes and the
     * DeviceInfo to update.
     */
    public abstract void onRead(DeviceInfo deviceInfo, byte[] data);

    /**
     * Scans all constants in declaration order. An unknown UUID returns null, so callers must
     * check before calling onRead.
     */
    public static DeviceInfoUUID fromUuid(UUID uuid) {
        for (DeviceInfoUUID deviceInfoUUID : DeviceInfoUUID.values()) {
            if (deviceInfoUUID.uuid.equals(uuid)) {
                return deviceInfoUUID;
            }
        }
        return null;
    }
}
