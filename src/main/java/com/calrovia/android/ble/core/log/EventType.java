package com.calrovia.android.ble.core.log;

/**
 * Categories for log events, each carrying a fixed tag string exposed through getTag.
 */
public enum EventType {
    UNKNOWN(""), BLE("SG-Bluetooth"), NET("SG-Network"), APP("SG-Application"), NOR("SG-Normal");
    private String tag;

    public String getTag() {
        return tag;
    }

    EventType(String tag) {
        this.tag = tag;
    }

}
