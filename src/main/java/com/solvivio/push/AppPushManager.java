/*
 * Holds the single push manager, which ties an UmengPushAgent to a shared AppPushEventEmitter.
 * preInit must run once before any instance() call, which otherwise throws, and a second preInit
 * also throws. init and attachReact are later steps that forward to the agent and the emitter.
 */
package com.solvivio.push;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.facebook.react.bridge.ReactContext;
import com.solvivio.DeviceUuidFactory;

public class AppPushManager {
    private static AppPushManager _instance = null;
    public static AppPushManager instance() {
        if (_instance == null) {
            throw new RuntimeException("Not initialized");
        }
        return _instance;
    }

    private UmengPushAgent umengPushAgent;

    private AppPushEventEmitter eventEmitter;

    private AppPushManager(Application application) {
        this.eventEmitter = new AppPushEventEmitter();
        this.umengPushAgent = new UmengPushAgent(application, this.eventEmitter);
    }

    /**
     * Builds the agent, whose constructor reads manifest meta-data and throws if the app key or
     * message secret is missing, so this call fails with it.
     */
    public static void preInit(Application application) {
        if (AppPushManager._instance != null) {
            throw new RuntimeException("Already initialized");
        }
        AppPushManager._instance = new AppPushManager(application);
    }

    /**
     * DeviceUuidFactory is initialized with the application context before the agent registers for
     * push.
     */
    public void init(Context context) {
        DeviceUuidFactory.initialize(context.getApplicationContext());
        this.umengPushAgent.init(context);
    }

    public void onActivityIntent(Intent intent) {
        this.umengPushAgent.onActivityIntent(intent);
    }

    public void attachReact(ReactContext reactContext) {
        this.eventEmitter.attachReact(reactContext);
    }
}
