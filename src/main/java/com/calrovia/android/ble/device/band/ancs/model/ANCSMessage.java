/*
 * Common contract for messages that turn themselves into a byte array.
 */
package com.calrovia.android.ble.device.band.ancs.model;

public interface ANCSMessage {
    byte[] serialize();
}
