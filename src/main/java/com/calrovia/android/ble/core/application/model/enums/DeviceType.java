/*
 * Maps each device kind the SDK supports to a two-character id and to the GATT service descriptor
 * that identifies it, and resolves a kind from either an id or the service UUIDs a peripheral
 * reports. fromServices walks a UUID list and hands each entry to fromService, which converts it
 * to a ServiceUuid and compares it with each constant's descriptor. Instance methods then use the
 * constant's descriptor to find the write, acknowledgement, enable and read characteristics on a
 * connected Peripheral. The ANCS and file-transport lookups use fixed descriptors whatever the
 * constant is.
 */
package com.calrovia.android.ble.core.application.model.enums;

import android.bluetooth.BluetoothGattCharacteristic;

import com.annimon.stream.Stream;
import com.calrovia.android.ble.core.aggregate.Peripheral;
import com.calrovia.android.ble.core.serializer.ServiceUuid;

import java.util.List;
import java.util.UUID;

public enum DeviceType {
    /**
     * SDK支持的设备类型
     */
    Bracelet("04", ServiceUuid.PEDOMETER_SERVICE_UUID_A5),
    FatScale("02", ServiceUuid.DEVICE_SERVICE_UUID_A6),
    BloodPressure("08", ServiceUuid.DEVICE_A6_SERVICE_UUID_BP),
    SKIP_ROPE("16", ServiceUuid.DEVICE_A7_SERVICE_UUID),
    MEDICINE_BOX("32", ServiceUuid.DEVICE_A8_SERVICE_UUID),
    /**
     * UNKNOWN carries no service descriptor, so fromService never matches it by descriptor and
     * only returns it as the fallback.
     */
    UNKNOWN("00", null);


    /**
     * 设备类型对应的ID
     */
    private String id;

    private ServiceUuid serviceUuid;

    DeviceType(String id, ServiceUuid serviceUuid) {
        this.id = id;
        this.serviceUuid = serviceUuid;
    }

    public String getId() {
        return id;
    }

    /**
     * Returns null, not UNKNOWN, when no constant has the id: "04" gives Bracelet, "99" gives
     * null, and a null id also gives null.
     */
    public static DeviceType fromId(String id) {
        return Stream.of(DeviceType.values())
                .filter(e -> e.id.equals(id))
                .findFirst().orElse(null);
    }

    /**
     * The first UUID in list order that resolves to a known kind wins, and null entries are
     * skipped, so [null, unrelated UUID, fat-scale service UUID] yields FatScale.
     */
    public static DeviceType fromServices(List<UUID> uuids) {
        if (uuids == null || uuids.size() == 0) {
            return UNKNOWN;
        }
        for (UUID uuid : uuids) {
            if (uuid == null) {
                continue;
            }
            DeviceType type = fromService(uuid);
            if (type != UNKNOWN) {
                return type;
            }
        }
        return UNKNOWN;
    }

    public static DeviceType fromService(UUID uuid) {
        if (uuid == null) {
            return DeviceType.UNKNOWN;
        }
        ServiceUuid serviceUuid = ServiceUuid.fromUuid(uuid);
        if (serviceUuid == null) {
            return DeviceType.UNKNOWN;
        }
        // Every constant is checked, including UNKNOWN, whose null descriptor never equals a
        // resolved ServiceUuid.
        for (DeviceType type : DeviceType.values()) {
            if (serviceUuid.equals(type.serviceUuid)) {
                return type;
            }
        }
        return DeviceType.UNKNOWN;
    }

    public BluetoothGattCharacteristic getWriteCharacteristicUuid(Peripheral peripheral) {
        return peripheral.getBluetoothGattAttributes().getWriteCharacteristicByUUid(this.serviceUuid.getWriteCharacteristic());
    }

    /**
     * The acknowledgement channel is the descriptor's write-without-response characteristic,
     * looked up through the same write-characteristic search.
     */
    public BluetoothGattCharacteristic getAckUuid(Peripheral peripheral) {
        return peripheral.getBluetoothGattAttributes().getWriteCharacteristicByUUid(this.serviceUuid.getWriteNoResponseCharacteristic());
    }

    public List<String> getEnableUUids() {
        return serviceUuid.getEnableCharacteristic();
    }

    public List<String> getReadUuids() {
        return serviceUuid.getReadCharacteristic();
    }

    public BluetoothGattCharacteristic getOtherWriteCharacteristic(Peripheral peripheral) {
        return peripheral.getBluetoothGattAttributes().getWriteCharacteristicByUUid(this.serviceUuid.getOtherWriteCharacteristic());
    }

    /**
     * Ignores this constant's descriptor and always looks in the ANCS service.
     */
    public BluetoothGattCharacteristic getANCSWriteCharacteristic(Peripheral peripheral) {
        return peripheral.getBluetoothGattAttributes().getWriteCharacteristicByUUid(ServiceUuid.PEDOMETER_ANCS_SERVICE_UUID.getWriteCharacteristic());
    }

    /**
     * File transport always uses the DFU descriptor's write characteristic, and the NoRes variant
     * below uses its write-without-response characteristic.
     */
    public BluetoothGattCharacteristic getFileTransportCharacteristic(Peripheral peripheral) {
        return peripheral.getBluetoothGattAttributes().getWriteCharacteristicByUUid(ServiceUuid.PEDOMETER_SERVICE_UUID_A5_DFU.getWriteCharacteristic());
    }

    public BluetoothGattCharacteristic getFileTransportNoResCharacteristic(Peripheral peripheral) {
        return peripheral.getBluetoothGattAttributes().getWriteCharacteristicByUUid(ServiceUuid.PEDOMETER_SERVICE_UUID_A5_DFU.getWriteNoResponseCharacteristic());
    }

}
