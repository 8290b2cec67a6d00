/*
 * Creates a random UUID on first call, stores it in the device_id preferences file, and returns
 * the stored one afterwards. getDeviceSerial is synchronized, so two threads racing on first use
 * get the same id; initialize only forces creation early.
 */
package com.solvivio;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A stable per-install id, kept in the app's SharedPreferences and created on first need.
 */
public class DeviceUuidFactory {
    private static final String PREFS_FILE = "device_id";
    private static final String PREFS_DEVICE_ID = "device_id";

    public static void initialize(Context context) {
        getDeviceSerial(context);
    }

    public static synchronized String getDeviceSerial(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        String id = prefs.getString(PREFS_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(PREFS_DEVICE_ID, id).apply();
        }
        return id;
    }
}
