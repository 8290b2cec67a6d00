/*
 * Works out which device protocol a peripheral speaks from the GATT services it advertises. For
 * each protocol it also gives the service to use for main traffic, an ANCS service and Wi-Fi
 * setup. getProtocolTypeByServices walks the discovered UUIDs in order and returns the protocol of
 * the first one that getProtocolByService recognises. That method turns a UUID into a ServiceUuid,
 * then finds the first constant whose list contains it. The three instance getters return null by
 * default, and each constant overrides only the ones it supports.
 */
package com.calrovia.android.ble.core.serializer;

import com.calrovia.android.ble.core.application.model.enums.DeviceType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public enum ProtocolType {
    /**
     * Its empty list can never match, so UNKNOWN is only ever the fallback result and is never
     * found by the lookup loop.
     */
    UNKNOWN(Collections.emptyList()),
    A5(Arrays.asList(ServiceUuid.PEDOMETER_SERVICE_UUID_A5)){
        @Override
        public ServiceUuid getServiceUUID(DeviceType deviceType) {
            return ServiceUuid.PEDOMETER_SERVICE_UUID_A5;
        }

        @Override
        public ServiceUuid getAncsServiceUUID(DeviceType deviceType) {
            return ServiceUuid.PEDOMETER_ANCS_SERVICE_UUID;
        }



    },
    /**
     * Both the fat scale and the blood pressure service map back to A6, which then picks between
     * them by device type.
     */
    A6(Arrays.asList(ServiceUuid.DEVICE_SERVICE_UUID_A6, ServiceUuid.DEVICE_A6_SERVICE_UUID_BP)) {
        @Override
        public ServiceUuid getServiceUUID(DeviceType deviceType) {
            // deviceType must not be null here, since switching on a null enum throws
            // NullPointerException; any other device type falls through to the base method and
            // gets null.
            switch (deviceType) {
                case FatScale:
                    return ServiceUuid.DEVICE_SERVICE_UUID_A6;
                case BloodPressure:
                    return ServiceUuid.DEVICE_A6_SERVICE_UUID_BP;
                default:
                    return super.getServiceUUID(deviceType);
            }

        }

        @Override
        public ServiceUuid getAncsServiceUUID(DeviceType deviceType) {
            // Delegates to the base method, so A6 has no ANCS service and callers get null.
            return super.getAncsServiceUUID(deviceType);
        }

        @Override
        public ServiceUuid getBleWifiServiceUUID(DeviceType deviceType) {
            // A6 is the only protocol with a Wi-Fi service; every other constant returns null.
            return ServiceUuid.DEVICE_WIFI_SERVICE_UUID;
        }

    },
    A7(Arrays.asList(ServiceUuid.DEVICE_A7_SERVICE_UUID)){
        @Override
        public ServiceUuid getServiceUUID(DeviceType deviceType) {
            return ServiceUuid.DEVICE_A7_SERVICE_UUID;
        }
    },

    A8(Arrays.asList(ServiceUuid.DEVICE_A8_SERVICE_UUID)) {
        @Override
        public ServiceUuid getServiceUUID(DeviceType deviceType) {
            return ServiceUuid.DEVICE_A8_SERVICE_UUID;
        }
    };

    private List<ServiceUuid> deviceGattServiceUUIDList;

    ProtocolType(List<ServiceUuid> deviceGattServiceUUIDList) {
        this.deviceGattServiceUUIDList = deviceGattServiceUUIDList;
    }

    /**
     * Example: for [an unknown UUID, 0000A610-...] the first maps to no ServiceUuid and is
     * skipped, and the second resolves to DEVICE_A6_SERVICE_UUID_BP, so A6 is returned; a null or
     * empty list gives UNKNOWN.
     */
    public static ProtocolType getProtocolTypeByServices(List<UUID> uuids) {
        if (null == uuids || uuids.size() == 0) {
            return UNKNOWN;
        }
        // 根据服务UUID解析出其对应的协议类型
        for (UUID serviceUuid : uuids) {
            if (null != serviceUuid) {
                ProtocolType protocolType = getProtocolByService(serviceUuid);
                if (!UNKNOWN.equals(protocolType)) {
                    return protocolType;
                }
            }
        }
        return UNKNOWN;
    }

    public static ProtocolType getProtocolByService(UUID uuid) {
        if (null == uuid) {
            return UNKNOWN;
        }
        // 根据UUID 获取serviceUuid类型
        ServiceUuid serviceUuid = ServiceUuid.fromUuid(uuid);
        if (null == serviceUuid) {
            return UNKNOWN;
        }
        // Constants are tried in declaration order, and each listed ServiceUuid appears in one
        // list only; the A5 DFU and ANCS services are in none, so they resolve to UNKNOWN.
        for (ProtocolType value : ProtocolType.values()) {
            if (value.deviceGattServiceUUIDList.contains(serviceUuid)) {
                return value;
            }
        }
        return UNKNOWN;
    }

    public ServiceUuid getBleWifiServiceUUID(DeviceType deviceType) {
        return null;
    }

    public ServiceUuid getServiceUUID(DeviceType deviceType) {
        return null;
    }

    public ServiceUuid getAncsServiceUUID(DeviceType deviceType) {
        return null;
    }
}
