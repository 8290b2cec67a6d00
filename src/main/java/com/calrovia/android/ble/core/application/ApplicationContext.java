package com.calrovia.android.ble.core.application;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's application context and its named parameters (appId, userId, log, ctei).
 */
public class ApplicationContext {

    /**
     * This is null until BleDeviceManager.init sets it. Until then PreferenceUtils reads defaults
     * and drops writes.
     */
    public static Context context;

    /**
     * ConcurrentHashMap rejects null values, which is why putParams removes the key instead of
     * storing null.
     */
    private static Map<String, Object> params = new ConcurrentHashMap<>();

    /**
     * A null value removes the key.
     */
    public static void putParams(String key, Object value) {
        if (value == null) {
            params.remove(key);
        } else {
            params.put(key, value);
        }
    }

    public static Object getParams(String key) {
        return params.get(key);
    }
}
