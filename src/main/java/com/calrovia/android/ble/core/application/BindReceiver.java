/*
 * Callback a bind reports through: each bind state, plus requests for a random number and a device
 * id.
 */
package com.calrovia.android.ble.core.application;

import com.calrovia.android.ble.core.application.model.enums.BindState;

/**
 * Receives the progress of a bind.
 */
public interface BindReceiver {

    void onReceiveBindState(BindState bindState);

    void onReceiveRandomNumberRequest();

    void onReceiveDeviceIdRequest();
}
