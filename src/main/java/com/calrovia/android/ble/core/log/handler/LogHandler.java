/*
 * Single-method sink through which each logged Event reaches an output.
 */
package com.calrovia.android.ble.core.log.handler;

import com.calrovia.android.ble.core.log.Event;

public interface LogHandler {


    void handle(Event event);

}
