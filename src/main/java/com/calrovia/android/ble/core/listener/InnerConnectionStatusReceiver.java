/*
 * Fans connection-state changes out to registered ConnectionStateReceiver instances on the Android
 * main thread. On CONNECTED it first asks BleDeviceManager to save the binding for that MAC.
 * CONNECTING changes are not forwarded at all. Null receivers are ignored on register and
 * unregister.
 */
package com.calrovia.android.ble.core.listener;

import com.calrovia.android.ble.core.application.BleDeviceManager;
import com.calrovia.android.ble.core.application.ConnectionStateReceiver;
import com.calrovia.android.ble.core.application.model.enums.ConnectionState;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.HashSet;
import java.util.Set;

public class InnerConnectionStatusReceiver {

    /**
     * Being a HashSet, registering the same receiver twice delivers each change to it once, in no
     * defined order.
     */
    private Set<ConnectionStateReceiver> connectionStatusReceivers = new HashSet<>();


    public void updateConnectStatus(String mac, ConnectionState state) {
        if (state == ConnectionState.CONNECTED) {
            // 保存绑定关系
            BleDeviceManager.getDefaultManager().saveBindIfNecessary(mac);
        }
        // The binding step above still runs for CONNECTED, but CONNECTING stops here before any
        // receiver is told.
        if (state == ConnectionState.CONNECTING) {
            return;
        }
        // Both subscription and delivery are put on the main thread, so receivers run there, after
        // this method returns when it is called on another thread.
        Observable.fromIterable(connectionStatusReceivers)
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(receiver -> receiver.onConnectionStateChange(mac, state));
    }

    public void register(ConnectionStateReceiver receiver) {
        if (receiver == null) {
            return;
        }
        connectionStatusReceivers.add(receiver);
    }

    public void unRegister(ConnectionStateReceiver receiver) {
        if (receiver == null) {
            return;
        }
        connectionStatusReceivers.remove(receiver);
    }

}
