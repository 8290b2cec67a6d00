/*
 * Callback told of each connection state change, keyed by the band's mac.
 */
package com.calrovia.android.ble.core.application;

import com.calrovia.android.ble.core.application.model.enums.ConnectionState;

public interface ConnectionStateReceiver {

    void onConnectionStateChange(String mac, ConnectionState state);
}
