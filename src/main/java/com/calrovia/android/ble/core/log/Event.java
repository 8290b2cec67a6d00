package com.calrovia.android.ble.core.log;

import com.calrovia.android.ble.core.utils.PreferenceUtils;

import lombok.Getter;

/**
 * One log record, filled by Log and read by the log handlers.
 */
@Getter
public class Event {

    String appId;

    String userId;

    String mac;

    String content;

    Priority priority;

    EventType type;

    long ts;

    /**
     * The device id cached for this event's mac, or null.
     */
    public String getDeviceId() {
        // This reads preferences on every call, so it follows the device info cached most
        // recently.
        return mac == null ? null : PreferenceUtils.getDeviceId(mac);
    }
}
