/*
 * React Native module ShareManager that turns a shared-file intent into a ShareReceived event
 * carrying a url and a type. setIntent stores one pending intent in a static field, and
 * checkIntent, called from JavaScript, sends that intent and clears it. onShareReceived can also
 * be called directly with a context and an intent.
 */
package com.solvivio.shareManager;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.HashMap;
import java.util.Map;

public class ShareManagerModule extends ReactContextBaseJavaModule {
    private ReactContext reactContext;
    private static Intent intent;
    /**
     * Maps MIME types to short names; any other type becomes null in the payload.
     */
    private static Map<String, String> typeMap = new HashMap<String, String>() {{
        put("application/pdf", "pdf");
    }};

    public ShareManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @ReactMethod
    public void checkIntent() {
        // Held against setIntent, so an intent stored meanwhile is not cleared unread.
        synchronized (ShareManagerModule.class) {
            if (ShareManagerModule.intent != null) {
                ShareManagerModule.onShareReceived(this.reactContext, ShareManagerModule.intent);
                ShareManagerModule.intent = null;
            }
        }
    }

    /**
     * Locks on the class, the same monitor checkIntent holds, and a newer intent replaces an
     * unsent one.
     */
    public static synchronized void setIntent(Intent intent) {
        ShareManagerModule.intent = intent;
    }

    public static void onShareReceived(ReactContext context, Intent intent) {
        WritableMap result = Arguments.createMap();
        try {
            String url, type;
            Uri data = intent.getData();
            if (data != null) {
                // A content URI is passed on whole, as for EXTRA_STREAM; only a path becomes a file URL.
                url = ContentResolver.SCHEME_CONTENT.equals(data.getScheme()) ? data.toString() : "file://" + data.getPath();
            } else {
                // With neither data nor EXTRA_STREAM, this line throws, and the catch below
                // returns without emitting.
                url = ((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM)).toString();
            }
            type = intent.getType();
            // A missing MIME type ends the call with no event.
            if (url == null || type == null) return;
            // For example, application/pdf becomes pdf, while image/png becomes null.
            type = ShareManagerModule.typeMap.get(type);
            result.putString("url", url);
            result.putString("type", type);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        context
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit("ShareReceived", result);
    }

    @Override
    public String getName() {
        return "ShareManager";
    }
}
