/*
 * Exposes a React Native module named OpenSettings. Its one JavaScript method opens the system
 * Wi-Fi settings screen from the current activity and reports the outcome through a callback.
 */
package com.solvivio.opensettings;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class OpenSettingsModule extends ReactContextBaseJavaModule {
    @Override
    public String getName() {
        return "OpenSettings";
    }
    
    @ReactMethod
    public void openWiFiSettings(Callback cb) {
        // JavaScript receives false when no activity is in the foreground, true after the launch,
        // or the exception message string if startActivity throws.
        Activity activity = this.getCurrentActivity();
        if (activity == null) {
            cb.invoke(false);
            return;
        }
        try {
            activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            cb.invoke(true);
        } catch (Exception e) {
            cb.invoke(e.getMessage());
        }
    }

    public OpenSettingsModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }
}
