package com.calrovia.android.ble.core.application.model.enums;

/**
 * Peripheral compares ordinals: CONNECTING < CONNECT_GATT < the failure states < CONNECTED.
 */
public enum ConnectionState {
    /**
     * Keep this order. Moving a constant changes Peripheral's ordinal comparisons.
     */
    UN_KNOWN,
    CONNECTION_UNINITIALIZED,
    DISCONNECTING,
    DISCONNECTED,
    CONNECTION_FAILED,
    CONNECT_WAIT,
    CONNECTING,
    CONNECT_GATT,
    CONNECTION_AUTHORIZATION_FAILED,
    CONNECTION_CTEI_FAILED,
    CONNECTED
}
