package com.calrovia.android.ble.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calrovia.android.ble.core.aggregate.Peripheral;
import com.calrovia.android.ble.core.application.BleDeviceManager;
import com.calrovia.android.ble.core.application.model.enums.ConnectionState;
import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Connects the bands that do not auto-connect, and follows Bluetooth and bond state changes.
 */
public class BleBroadcastReceiver extends BroadcastReceiver {

    /**
     * Bands waiting for their connect, in the order they were added.
     */
    private final Set<String> queue = new CopyOnWriteArraySet<>();

    /**
     * The queue is a set, so adding a queued mac again keeps one entry in its first place.
     */
    public void add(String mac) {
        queue.add(mac);
    }

    public void remove(String mac) {
        queue.remove(mac);
    }

    /**
     * Connects every queued band the manager knows. The queue is kept while Bluetooth is off.
     */
    public void connect() {
        // While Bluetooth is off nothing is taken off the queue. The STATE_ON broadcast calls
        // connect again.
        if (!BluetoothClient.getClient().isBluetoothEnabled()) {
            return;
        }
        // A CopyOnWriteArraySet iterates over a snapshot, so removing entries inside the loop is
        // allowed.
        for (String mac : queue) {
            // A band the manager does not know stays queued for a later connect.
            Peripheral peripheral = BleDeviceManager.getDefaultManager().getPeripheral(mac);
            // Only the caller that takes the band off the queue connects it.
            if (peripheral == null || !queue.remove(mac)) {
                continue;
            }
            // A peripheral rebuilt from its mac alone has no BluetoothDevice yet.
            if (peripheral.getBluetoothDevice() == null) {
                peripheral.setBluetoothDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac));
            }
            Log.i(EventType.NOR, mac, "connect queued device");
            peripheral.connect();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // Only STATE_ON acts. When Bluetooth turns off, the queue and all peripherals are left
            // as they are.
            if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON) {
                connect();
                BleDeviceManager.getDefaultManager().connectBondedDevices();
            }
        } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
            // The extra may be missing, in which case no peripheral is looked up.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
            Peripheral peripheral = device == null ? null : BleDeviceManager.getDefaultManager().getPeripheral(device.getAddress());
            // Discovery waits while bonding; it is started again once the bond settles.
            if (peripheral != null && peripheral.getConnectionState() == ConnectionState.CONNECT_GATT
                    && !peripheral.isServiceDiscovered()
                    && (bondState == BluetoothDevice.BOND_BONDED || bondState == BluetoothDevice.BOND_NONE)) {
                peripheral.discoverService(bondState, false);
            }
        }
    }
}
