/*
 * Lists each known GATT service with its UUID and the characteristic UUID strings a connection
 * uses on it: to enable, to read, to write with response, to write without response, and an
 * alternate write target. The base methods supply the defaults: an empty enable list, a shared
 * list of six read characteristics, and null for each write kind. Each constant overrides only
 * what its service has. fromUuid maps a discovered service UUID back to its constant, which
 * ProtocolType then maps to a protocol.
 */
package com.calrovia.android.ble.core.serializer;

import com.calrovia.android.ble.core.utils.Lists;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

// 写了好多 服务的ID
public enum ServiceUuid {
    /**
     * The only constant with an alternate write characteristic, which is the same string the Wi-Fi
     * service writes to; its enable list ends with the characteristic the DFU service enables.
     */
    DEVICE_SERVICE_UUID_A6(UUID.fromString("0000A602-0000-1000-8000-00805f9b34fb")){
        @Override
        public List<String> getEnableCharacteristic() {
            return Lists.newArrayList("0000BBB1-0000-1000-8000-00805F9B34FB",
                    "0000A625-0000-1000-8000-00805f9b34fb",
                    "0000a620-0000-1000-8000-00805f9b34fb",
                    "0000a621-0000-1000-8000-00805f9b34fb",
                    "0000A701-0000-1000-8000-00805f9b34fb");
        }

        @Override
        public String getWriteCharacteristic() {
            return "0000A624-0000-1000-8000-00805f9b34fb";
        }
        @Override
        public String getOtherWriteCharacteristic() {
            return "0000BBB0-0000-1000-8000-00805F9B34FB";
        }

        @Override
        public String getWriteNoResponseCharacteristic() {
            return "0000A622-0000-1000-8000-00805f9b34fb";
        }
    },
    /**
     * Shares its write and write-without-response strings with the fat scale service and enables
     * three of that service's five characteristics.
     */
    DEVICE_A6_SERVICE_UUID_BP(UUID.fromString("0000A610-0000-1000-8000-00805f9b34fb")) {

        @Override
        public List<String> getEnableCharacteristic() {
            return Lists.newArrayList("0000A625-0000-1000-8000-00805f9b34fb",
                    "0000a620-0000-1000-8000-00805f9b34fb",
                    "0000a621-0000-1000-8000-00805f9b34fb");
        }


        @Override
        public String getWriteCharacteristic() {
            return "0000A624-0000-1000-8000-00805f9b34fb";
        }

        @Override
        public String getWriteNoResponseCharacteristic() {
            return "0000A622-0000-1000-8000-00805f9b34fb";
        }
    },
    /**
     * Has no write-without-response characteristic, so the base method's null applies here and for
     * A8 too.
     */
    DEVICE_A7_SERVICE_UUID(UUID.fromString("0000FFD0-0000-1000-8000-00805f9b34fb")) {
        @Override
        public List<String> getEnableCharacteristic() {
            return Lists.newArrayList("0000FFD2-0000-1000-8000-00805f9b34fb");
        }

        @Override
        public String getWriteCharacteristic() {
            return "0000FFD1-0000-1000-8000-00805f9b34fb";
        }
    },
    DEVICE_A8_SERVICE_UUID(UUID.fromString("0000FF00-0000-1000-8000-00805f9b34fb")) {
        @Override
        public List<String> getEnableCharacteristic() {
            return Lists.newArrayList("0000FF01-0000-1000-8000-00805f9b34fb");
        }

        @Override
        public String getWriteCharacteristic() {
            return "0000FF02-0000-1000-8000-00805f9b34fb";
        }
    },



    PEDOMETER_SERVICE_UUID_A5(UUID.fromString("0000A500-0000-1000-8000-00805f9b34fb")) {
        // Only calls the base method, so this service also returns null for write without
        // response.
        @Override
        public String getWriteNoResponseCharacteristic() {
            return super.getWriteNoResponseCharacteristic();
        }

        @Override
        public List<String> getEnableCharacteristic() {
            return Lists.newArrayList("0000fcc7-0000-1000-8000-00805f9b34fb",
                    "0000A503-0000-1000-8000-00805f9b34fb",
                    "0000A501-0000-1000-8000-00805f9b34fb",
                    "0000A701-0000-1000-8000-00805f9b34fb");
        }

        @Override
        public String getWriteCharacteristic() {
            return "0000A502-0000-1000-8000-00805f9b34fb";
        }
    },

    /**
     * Found by fromUuid but listed in no ProtocolType, so on its own it resolves to UNKNOWN.
     */
    PEDOMETER_SERVICE_UUID_A5_DFU(UUID.fromString("0000A700-0000-1000-8000-00805f9b34fb")) {
        @Override
        public List<String> getEnableCharacteristic() {
            return Lists.newArrayList("0000A701-0000-1000-8000-00805f9b34fb");
        }

        @Override
        public String getWriteCharacteristic() {
            return "0000A702-0000-1000-8000-00805f9b34fb";
        }

        @Override
        public String getWriteNoResponseCharacteristic() {
            return "0000A703-0000-1000-8000-00805f9b34fb";
        }
    },
    /**
     * Replaces the six-entry default read list with only its last entry and keeps the default
     * empty enable list.
     */
    PEDOMETER_ANCS_SERVICE_UUID(UUID.fromString("0000fcc0-0000-1000-8000-00805f9b34fb")){
        @Override
        public List<String> getReadCharacteristic() {
            return Lists.newArrayList("0000fcc8-0000-1000-8000-00805f9b34fb");
        }

        @Override
        public String getWriteCharacteristic() {
            return "0000fcc6-0000-1000-8000-00805f9b34fb";
        }
    },
    DEVICE_WIFI_SERVICE_UUID(UUID.fromString("0000AAAA-0000-1000-8000-00805F9B34FB")){
        @Override
        public String getWriteCharacteristic() {
            return "0000BBB0-0000-1000-8000-00805F9B34FB";
        }
    },
    /**
     * Overrides nothing, so it has only the defaults: nothing to enable, the shared read list and
     * no write characteristic.
     */
    PEDOMETER_REALTIME_HR(UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb"));




    /**
     * Not final: setUuid can replace it, and since each enum constant exists once, the change is
     * seen by every caller and by fromUuid.
     */
    private UUID uuid;
    ServiceUuid(UUID uuid) {
        this.uuid = uuid;
    }



    public UUID getUuid() {
        return uuid;
    }

    /**
     * An immutable empty list, so callers must not add to it.
     */
    public List<String> getEnableCharacteristic() {
        return  Collections.emptyList();
    }


    /**
     * Inherited by every constant except the ANCS service.
     */
    public List<String> getReadCharacteristic() {

        return Lists.newArrayList("00002a29-0000-1000-8000-00805f9b34fb",
                "00002a24-0000-1000-8000-00805f9b34fb",
                "00002a27-0000-1000-8000-00805f9b34fb",
                "00002a26-0000-1000-8000-00805f9b34fb",
                "00002a23-0000-1000-8000-00805f9b34fb", "0000fcc8-0000-1000-8000-00805f9b34fb");
    }

    public String getWriteCharacteristic() {
        return null;
    }


    public String getOtherWriteCharacteristic() {
        return null;
    }

    public String getWriteNoResponseCharacteristic() {
        return null;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    /**
     * Returns the first constant whose UUID equals the argument, or null for a null or unknown
     * UUID; UUID.equals compares numeric values, so the mixed letter case in the strings above
     * does not matter.
     */
    public static ServiceUuid fromUuid(UUID uuid) {
        if (null != uuid) {
            for (ServiceUuid value : ServiceUuid.values()) {
                if (value.uuid.equals(uuid)) {
                    return value;
                }
            }
        }
        return null;
    }
}
