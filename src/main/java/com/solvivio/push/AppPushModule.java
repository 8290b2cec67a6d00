/*
 * React Native module AppPush whose setReady lets JavaScript start push registration and begin
 * receiving events.
 */
package com.solvivio.push;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class AppPushModule extends ReactContextBaseJavaModule {
    private ReactApplicationContext reactContext;

    public AppPushModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "AppPush";
    }

    @ReactMethod
    public void setReady() {
        // Order matters: init registers with the push service, then attachReact flushes events
        // queued so far to this context. Both calls need AppPushManager.preInit to have run.
        AppPushManager.instance().init(this.reactContext.getApplicationContext());
        AppPushManager.instance().attachReact(this.reactContext);
    }
}
