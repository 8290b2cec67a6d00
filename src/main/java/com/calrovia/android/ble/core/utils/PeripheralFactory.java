/*
 * Maps device type names to Peripheral subclasses and builds instances by reflection. Classes
 * enter through register. A scan is matched by its advertised service UUIDs against the
 * DeviceEntry list held by BleDeviceManager, while a MAC is matched through the type
 * PreferenceUtils stores for it. The chosen class must expose the matching public constructor, and
 * each new instance is tagged with its DeviceSource.
 */
package com.calrovia.android.ble.core.utils;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

import com.calrovia.android.ble.core.aggregate.DeviceEntry;
import com.calrovia.android.ble.core.aggregate.Peripheral;
import com.calrovia.android.ble.core.application.BleDeviceManager;
import com.calrovia.android.ble.core.application.model.enums.DeviceSource;
import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.core.valueobject.DeviceInfo;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PeripheralFactory {
    /**
     * Shared registry from device type to class, held in a concurrent map so registration and
     * lookup can run on different threads.
     */
    public static Map<String, Class<? extends Peripheral>> peripheralTypes = new ConcurrentHashMap<>();


    /**
     * The parameter is a raw Class, so nothing checks that it extends Peripheral. Registering an
     * existing type replaces its class.
     */
    public static void register(String deviceType, Class deviceEntry) {
        peripheralTypes.put(deviceType, deviceEntry);
    }


    /**
     * Returns null when no class matches, when the class lacks a public (ScanResult) constructor,
     * or when construction fails; the last two cases are logged.
     */
    public static Peripheral create(ScanResult scanResult) {
        List<UUID> uuids = DeviceInfo.parseGattServicesUuid(scanResult.getScanRecord().getBytes());
        Class<? extends Peripheral> clazz = PeripheralFactory.getPeripheral(uuids);
        if (clazz == null) {
            return null;
        }
        Peripheral peripheral = null;
        try {
            Constructor constructor = clazz.getConstructor(ScanResult.class);
            peripheral = (Peripheral) constructor.newInstance(scanResult);
            peripheral.setDeviceSource(DeviceSource.SEARCH);
        } catch (Exception e) {
            Log.e(EventType.NOR, "getConstructor[ScanResult] OR create Instance ERROR");
        }
        return peripheral;
    }

    public static Peripheral create(String mac) {
        // Looks up the type saved for this MAC. The class needs a public (String) constructor, and
        // the result is marked INITIALIZED rather than SEARCH.
        Class<? extends Peripheral> clazz = PeripheralFactory.getPeripheral(PreferenceUtils.getDeviceType(mac));
        if (clazz == null) {
            return null;
        }
        Peripheral peripheral = null;
        try {
            Constructor constructor = clazz.getConstructor(String.class);
            peripheral = (Peripheral) constructor.newInstance(mac);
            peripheral.setDeviceSource(DeviceSource.INITIALIZED);
        } catch (Exception e) {
            Log.e(EventType.NOR, mac, "getConstructor[Mac] OR create Instance ERROR");
        }
        return peripheral;
    }

    public static Peripheral create(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
        List<UUID> uuids = DeviceInfo.parseGattServicesUuid(scanRecord);
        Class<? extends Peripheral> clazz = PeripheralFactory.getPeripheral(uuids);
        if (clazz == null) {
            return null;
        }
        Peripheral peripheral = null;
        try {
            // The constructor must take exactly (BluetoothDevice, int, byte[]), with a primitive
            // int rather than Integer.
            Constructor constructor = clazz.getConstructor(BluetoothDevice.class, int.class, byte[].class);
            peripheral = (Peripheral) constructor.newInstance(bluetoothDevice, rssi, scanRecord);
            peripheral.setDeviceSource(DeviceSource.SEARCH);
        } catch (Exception e) {
            Log.e(EventType.NOR, bluetoothDevice.getAddress(), "getConstructor[Mac] OR create Instance ERROR");
        }
        return peripheral;

    }


    public static Class<? extends Peripheral> getPeripheral(List<UUID> serviceUuids) {
        if (serviceUuids == null || serviceUuids.size() == 0) {
            return null;
        }

        // The first UUID in list order that maps to a registered class wins; null entries are
        // skipped.
        for (UUID serviceUuid : serviceUuids) {
            if (serviceUuid == null) {
                continue;
            }
            Class<? extends Peripheral> clazz = getPeripheral(serviceUuid);
            if (clazz != null) {
                return clazz;
            }
        }

        return null;
    }

    public static Class<? extends Peripheral> getPeripheral(UUID serviceUuid) {
        if (serviceUuid == null) {
            return null;
        }
        Collection<DeviceEntry> entrys = BleDeviceManager.getDefaultManager().getDeviceEntries().values();
        // Stops at the first entry with this service. If that entry's type has no registered
        // class, the result is null even when a later entry also matches.
        for (DeviceEntry entry : entrys) {
            if (entry.getService().equals(serviceUuid)) {
                return peripheralTypes.get(entry.getDeviceType());
            }
        }
        return null;
    }

    public static Class<? extends Peripheral> getPeripheral(String deviceType) {
        if (deviceType == null) {
            return null;
        }
        return peripheralTypes.get(deviceType);
    }


    public static String getDeviceType(Class<? extends Peripheral> deviceCls) {
        // Reverse lookup by class identity. If a class is registered under several types,
        // whichever the map yields first is returned.
        for (Map.Entry<String, Class<? extends Peripheral>> entry : peripheralTypes.entrySet()) {
            if (entry.getValue() == deviceCls) {
                return entry.getKey();
            }
        }
        return null;
    }
}
