/*
 * Result of applying a config item: success or why it failed.
 */
package com.calrovia.android.ble.core.application.model.enums;

public enum ConfigStatus {
    SUCCESS, FAILED, DEVICE_NOT_FOUND, DEVICE_NOT_CONNECTED, SETTING_TIMEOUT, UN_SUPPORT_CONFIG_ITEM, FILE_ERROR
}
