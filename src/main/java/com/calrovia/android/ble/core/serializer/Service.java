/*
 * Describes a GATT service by its UUID and the characteristic UUID strings to enable, read and
 * write.
 */
package com.calrovia.android.ble.core.serializer;

import java.util.List;
import java.util.UUID;

public interface Service {


    UUID getUuid();

    List<String> getEnableCharacteristic();

    List<String> getReadCharacteristic();

    String getWriteCharacteristic();


    String getWriteNoResponseCharacteristic();
}
