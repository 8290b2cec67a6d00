/*
 * ReactPackage that hands React Native seven native modules, each built on the same
 * ReactApplicationContext, and no view managers. MainApplication's host lists it after
 * MainReactPackage, so these modules sit beside React Native's own.
 */
package com.solvivio;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.solvivio.bodyFatScale.ICFatScaleModule;
import com.solvivio.eventscollection.EventsCollectionModule;
import com.solvivio.getconfigs.GetConfigsModule;
import com.solvivio.lzManager.LZManagerModule;
import com.solvivio.opensettings.OpenSettingsModule;
import com.solvivio.push.AppPushModule;
import com.solvivio.shareManager.ShareManagerModule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The app's own native modules, as JS sees them.
 */
public class SolvivioPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext context) {
        // A new set of module instances is built on every call, so each React context gets its
        // own.
        return Arrays.<NativeModule>asList(
                new GetConfigsModule(context),
                new OpenSettingsModule(context),
                new ShareManagerModule(context),
                new EventsCollectionModule(context),
                new ICFatScaleModule(context),
                new AppPushModule(context),
                new LZManagerModule(context));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext context) {
        // The app adds no native UI components, so the list is empty.
        return Collections.emptyList();
    }
}
