/*
 * Callback that acts on a transport-layer frame and its peripheral; LLayer may pass a null frame.
 */
package com.calrovia.android.ble.core.serializer.command;

import com.calrovia.android.ble.core.aggregate.Peripheral;
import com.calrovia.android.ble.core.serializer.protocol.TLFrame;

public interface IAction<T extends Peripheral> {
    void doAction(TLFrame frame, T peripheral);
}
