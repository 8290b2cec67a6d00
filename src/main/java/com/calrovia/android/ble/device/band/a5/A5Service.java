/*
 * Maps each GATT service on the band to its service UUID and to the characteristic UUID strings a
 * caller enables notifications on, reads, writes with a response, or writes without one. Each
 * constant overrides only the getters that apply to it, and the enum-level methods at the bottom
 * supply the rest. Those defaults return null for the service UUID, the enable list and both write
 * characteristics, and return one shared list for reads. The UUID strings mix upper- and
 * lower-case hex, while UUID.toString always yields lower case.
 */
package com.calrovia.android.ble.device.band.a5;

import com.calrovia.android.ble.core.serializer.Service;
import com.calrovia.android.ble.core.utils.Lists;
import com.calrovia.android.ble.device.band.enums.CharacteristicUuid;

import java.util.List;
import java.util.UUID;

public enum A5Service implements Service {

    /**
     * PROTOCOL's enable list includes A701, which is also the only characteristic DFU enables, so
     * both services ask for that characteristic.
     */
    PROTOCOL {
        @Override
        public UUID getUuid() {
            return UUID.fromString("0000A500-0000-1000-8000-00805f9b34fb");
        }

        @Override
        public List<String> getEnableCharacteristic() {
            return Lists.newArrayList(
                    "0000fcc7-0000-1000-8000-00805f9b34fb",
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
     * DFU is the only constant with a write-without-response characteristic; for every other
     * constant that getter falls through to the null default.
     */
    DFU {
        @Override
        public UUID getUuid() {
            return UUID.fromString("0000A700-0000-1000-8000-00805f9b34fb");
        }

        @Override
        public List<String> getEnableCharacteristic() {
            return Lists.newArrayList(
                    "0000A701-0000-1000-8000-00805f9b34fb");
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
     * ANCS replaces the shared read list with its single fcc8 entry, which is also the last entry
     * of the default list.
     */
    ANCS {
        @Override
        public UUID getUuid() {
            return UUID.fromString("0000fcc0-0000-1000-8000-00805f9b34fb");
        }

        @Override
        public List<String> getReadCharacteristic() {
            return Lists.newArrayList(
                    "0000fcc8-0000-1000-8000-00805f9b34fb");
        }

        @Override
        public String getWriteCharacteristic() {
            return "0000fcc6-0000-1000-8000-00805f9b34fb";
        }

    },

    /**
     * REALTIME_HR overrides only its UUID, so its enable and write getters return null and its
     * read getter returns the shared default list.
     */
    REALTIME_HR {
        @Override
        public UUID getUuid() {
            return UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
        }

    },

    ALICE {
        @Override
        public UUID getUuid() {
            return UUID.fromString("0000AC00-0000-1000-8000-00805F9B34FB");
        }

        @Override
        public String getWriteCharacteristic() {
            // ALICE takes its write characteristic from CharacteristicUuid, so it arrives in
            // UUID.toString form, lower case, unlike the literal strings in this enum.
            return CharacteristicUuid.DEVICE_ALICE_WRITE_DATA_UUID.getUuid().toString();
        }
    };

    /**
     * Read list used by every constant except ANCS; it holds standard Device Information
     * characteristics plus fcc8.
     */
    @Override
    public List<String> getReadCharacteristic() {
        return Lists.newArrayList("00002a29-0000-1000-8000-00805f9b34fb",
                "00002a24-0000-1000-8000-00805f9b34fb",
                "00002a27-0000-1000-8000-00805f9b34fb",
                "00002a26-0000-1000-8000-00805f9b34fb",
                "00002a23-0000-1000-8000-00805f9b34fb",
                "0000fcc8-0000-1000-8000-00805f9b34fb");
    }

    /**
     * Callers must handle null from this default and from the three below it, since ANCS,
     * REALTIME_HR and ALICE do not override them all.
     */
    @Override
    public List<String> getEnableCharacteristic() {
        return null;
    }

    @Override
    public UUID getUuid() {
        return null;
    }

    @Override
    public String getWriteCharacteristic() {
        return null;
    }

    @Override
    public String getWriteNoResponseCharacteristic() {
        return null;
    }

}
