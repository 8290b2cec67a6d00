package com.calrovia.android.ble.core.valueobject;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.annimon.stream.Optional;
import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.core.serializer.CharacteristicRegister;
import com.calrovia.android.ble.core.serializer.Service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * The characteristics of one service discovery: the reads still to do, and the characteristics
 * still waiting for their notification or indication to be turned on.
 */
public class BluetoothGattAttributes {

    /**
     * The standard Client Characteristic Configuration descriptor (0x2902) switches notifications
     * and indications.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Failed descriptor writes tolerated before enabling gives up.
     */
    private static final int MAX_RETRIES = 3;

    private final BluetoothGatt gatt;

    private final Service service;

    private final List<String> waitReads;

    /**
     * Not final: refresh replaces the list.
     */
    private List<BluetoothGattCharacteristic> waitEnables;

    private int retries;

    public BluetoothGattAttributes(BluetoothGatt gatt, Service service) {
        this.gatt = gatt;
        this.service = service;
        // The list is copied so read() can take entries off without changing the service's own
        // list. A null list becomes empty.
        this.waitReads = new ArrayList<>(Optional.ofNullable(service.getReadCharacteristic()).orElse(Collections.emptyList()));
        this.waitEnables = findWaitEnables();
    }

    private List<BluetoothGattCharacteristic> findWaitEnables() {
        List<BluetoothGattCharacteristic> characteristics = new ArrayList<>();
        for (String uuid : Optional.ofNullable(service.getEnableCharacteristic()).orElse(Collections.emptyList())) {
            BluetoothGattCharacteristic characteristic = find(uuid);
            // Only characteristics found on the gatt that CharacteristicRegister enables at once
            // are kept.
            if (characteristic != null && CharacteristicRegister.enableImmediate(characteristic.getUuid())) {
                characteristics.add(characteristic);
            }
        }
        return characteristics;
    }

    /**
     * Searches every discovered service; null for a null or unknown UUID.
     */
    private BluetoothGattCharacteristic find(String uuid) {
        if (uuid == null) {
            return null;
        }
        // UUID.fromString throws on a malformed uuid string.
        UUID target = UUID.fromString(uuid);
        // The first service holding the characteristic wins.
        for (BluetoothGattService gattService : gatt.getServices()) {
            BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(target);
            if (characteristic != null) {
                return characteristic;
            }
        }
        return null;
    }

    public BluetoothGattCharacteristic getWriteCharacteristicByUUid(String uuid) {
        return find(uuid);
    }

    public BluetoothGattCharacteristic getReadCharacteristicByUUid(String uuid) {
        return find(uuid);
    }

    public BluetoothGattCharacteristic getEnableCharacteristicByUUid(String uuid) {
        return find(uuid);
    }

    /**
     * Reads the next read characteristic; its onCharacteristicRead calls this again. When none is
     * left, enabling starts.
     */
    public void read() {
        while (!waitReads.isEmpty()) {
            // Each uuid is taken off before its read, so a missing characteristic or a refused
            // read is skipped, not retried.
            BluetoothGattCharacteristic characteristic = find(waitReads.remove(0));
            if (characteristic != null && gatt.readCharacteristic(characteristic)) {
                return;
            }
        }
        // Enabling starts after the last read, and also at once when there was nothing to read.
        enable();
    }

    /**
     * Turns on the first waiting characteristic; false when nothing waits.
     */
    public boolean enable() {
        if (waitEnables.isEmpty()) {
            return false;
        }
        // Only the head of the list is turned on. The caller removes it with removeWaitEnables and
        // calls enable again to move on.
        notify(waitEnables.get(0), true);
        return true;
    }

    public void removeWaitEnables(BluetoothGattCharacteristic characteristic) {
        waitEnables.remove(characteristic);
    }

    /**
     * Turns one characteristic's notification (or indication, where it indicates) on or off
     * through its 0x2902 descriptor. Does nothing once the retries are used up.
     */
    public boolean notify(BluetoothGattCharacteristic characteristic, boolean on) {
        // After the fourth failure counted by disable, retries exceeds MAX_RETRIES and nothing
        // more is written.
        if (characteristic == null || retries > MAX_RETRIES) {
            return false;
        }
        gatt.setCharacteristicNotification(characteristic, on);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (!on) {
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        } else if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        } else {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        }
        return gatt.writeDescriptor(descriptor);
    }

    /**
     * Counts one failed descriptor write: false while a refresh and another enable are allowed,
     * true once the retries are used up, when nothing is left waiting.
     */
    public boolean disable() {
        // The first three calls return false. The fourth returns true and empties the waiting
        // list.
        if (++retries <= MAX_RETRIES) {
            return false;
        }
        waitEnables.clear();
        return true;
    }

    /**
     * Clears the gatt's cache through its hidden refresh, and makes every characteristic wait to
     * be enabled again.
     */
    public void refresh(BluetoothGatt gatt) {
        try {
            // refresh is not public API, so it is called by reflection. A failure is only logged,
            // and the list is rebuilt either way.
            gatt.getClass().getMethod("refresh").invoke(gatt);
        } catch (Exception e) {
            Log.e(EventType.BLE, gatt.getDevice().getAddress(), Optional.ofNullable(e.getMessage()).orElse("NPE"));
        }
        // Rebuilding from the service makes the characteristics that were already enabled wait
        // again.
        waitEnables = findWaitEnables();
    }
}
