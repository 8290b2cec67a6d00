/*
 * Application whose ReactNativeHost serves React Native's main package and SolvivioPackage, loads
 * the JS entry module index, and has developer support off. onCreate pre-initializes push through
 * AppPushManager before any activity starts.
 */
package com.solvivio;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.solvivio.push.AppPushManager;

import java.util.Arrays;
import java.util.List;

/**
 * The app's start: a React Native application whose host serves React Native's own modules and
 * the app's native modules.
 */
public class MainApplication extends Application implements ReactApplication {

    private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            // With developer support off, the host loads the bundled JS rather than a development
            // server's.
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            return Arrays.asList(new MainReactPackage(), new SolvivioPackage());
        }

        @Override
        protected String getJSMainModuleName() {
            return "index";
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        AppPushManager.preInit(this);
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }
}
