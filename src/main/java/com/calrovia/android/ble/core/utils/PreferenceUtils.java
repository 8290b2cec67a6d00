package com.calrovia.android.ble.core.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.calrovia.android.ble.core.application.ApplicationContext;
import com.calrovia.android.ble.core.valueobject.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's SharedPreferences. Before BleDeviceManager.init sets the context, reads give their
 * default and writes are dropped.
 */
public class PreferenceUtils {

    private static final String NAME = "ble_sdk";

    private static final String SCAN_STARTS = "scan_starts";

    /**
     * Android allows an app 5 scan starts in 30 s.
     */
    private static final int SCAN_LIMIT = 5;

    private static final long SCAN_WINDOW_MILLIS = 30 * 1000;

    private static SharedPreferences getPreferences() {
        Context context = ApplicationContext.context;
        return context == null ? null : context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key) {
        return getString(key, null);
    }

    public static String getString(String key, String defaultValue) {
        SharedPreferences preferences = getPreferences();
        return preferences == null ? defaultValue : preferences.getString(key, defaultValue);
    }

    public static void putString(String key, String value) {
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            preferences.edit().putString(key, value).apply();
        }
    }

    /**
     * Kept so that DeviceInfo(mac) and PeripheralFactory.create(mac) rebuild the device after a
     * restart.
     */
    public static void cacheDeviceInfo(String mac, DeviceInfo deviceInfo) {
        putString(mac + "_name", deviceInfo.getDeviceName());
        putString(mac + "_protocol_type", deviceInfo.getProtocolType());
        putString(mac + "_device_type", deviceInfo.getDeviceType());
        putString(mac + "_device_id", deviceInfo.getDeviceId());
    }

    public static String getDeviceName(String mac) {
        return getString(mac + "_name");
    }

    public static String getProtocolType(String mac) {
        return getString(mac + "_protocol_type");
    }

    public static String getDeviceType(String mac) {
        return getString(mac + "_device_type");
    }

    public static String getDeviceId(String mac) {
        return getString(mac + "_device_id");
    }

    /**
     * 0 when a scan may start now (the start is counted), else the milliseconds until the oldest
     * of the last 5 starts leaves the 30 s window.
     */
    public static synchronized long scanDelay() {
        long now = System.currentTimeMillis();
        List<Long> starts = new ArrayList<>();
        for (String start : TextUtils.split(getString(SCAN_STARTS, ""), ",")) {
            if (now - Long.parseLong(start) < SCAN_WINDOW_MILLIS) {
                starts.add(Long.parseLong(start));
            }
        }
        if (starts.size() >= SCAN_LIMIT) {
            return starts.get(0) + SCAN_WINDOW_MILLIS - now;
        }
        starts.add(now);
        putString(SCAN_STARTS, TextUtils.join(",", starts));
        return 0;
    }
}
