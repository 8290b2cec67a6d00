package com.solvivio;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.calrovia.android.ble.SimulatedBand;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.solvivio.eventscollection.EventsCollectionModule;
import com.solvivio.getconfigs.GetConfigsModule;
import com.solvivio.lzManager.LZManagerModule;
import com.solvivio.opensettings.OpenSettingsModule;
import com.solvivio.shareManager.ShareManagerModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mockito;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

/**
 * The README's start command: the manifest's MainApplication starts under Robolectric, JsSide
 * plays the JS side, and each module the app's ReactPackage creates is called as JS would call it.
 * Not a test: the default test run does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    private static void print(String line) {
        System.out.println("[example] " + line);
    }

    /** A promise that prints how it settled. */
    private static Promise promise(String call) {
        return Mockito.mock(Promise.class, invocation -> {
            print(call + " -> " + invocation.getMethod().getName() + Arrays.toString(invocation.getArguments()));
            return null;
        });
    }

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        print("application: " + app.getClass().getName());
        try (JsSide js = new JsSide(app)) {
            js.onEvent = (name, body) -> print("event " + name + " " + body);

            GetConfigsModule configs = js.module("GetConfigs");
            print("GetConfigs constants -> " + configs.getConstants());

            OpenSettingsModule settings = js.module("OpenSettings");
            settings.openWiFiSettings(args -> print("OpenSettings.openWiFiSettings (no activity) -> " + Arrays.toString(args)));
            js.context.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
            settings.openWiFiSettings(args -> print("OpenSettings.openWiFiSettings -> " + Arrays.toString(args)));

            ShareManagerModule share = js.module("ShareManager");
            ShareManagerModule.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/Download/report.pdf"))
                    .setDataAndType(Uri.parse("file:///sdcard/Download/report.pdf"), "application/pdf"));
            print("ShareManager.checkIntent");
            share.checkIntent();

            EventsCollectionModule events = js.module("EventsCollection");
            events.startBackgroundWorks(3000, promise("EventsCollection.startBackgroundWorks(3000)"));

            // LZManager with simulated bands: a bonded one that reconnects, and a new one the search finds.
            SimulatedBand.resetSdk();
            SimulatedBand bonded = new SimulatedBand("C1:00:00:00:00:01", "Band-1");
            SimulatedBand nearby = new SimulatedBand("C1:00:00:00:00:02", "Band-2");
            LZManagerModule lz = js.module("LZManager");
            lz.start();
            print("LZManager.setDevices([{mac: " + bonded.mac + "}])");
            lz.setDevices(JavaOnlyArray.of(new HashMap<>(Collections.singletonMap("mac", bonded.mac))));
            SimulatedBand.settle();
            bonded.advertise();
            bonded.reconnect();
            lz.updateConfig(bonded.mac, JavaOnlyMap.of("configType", "STEPS", "mode", "ENABLE"),
                    promise("LZManager.updateConfig(" + bonded.mac + ", {configType: STEPS})"));
            print("LZManager.search");
            lz.search();
            SimulatedBand.settle();
            nearby.advertise();
            lz.stopSearch();
            lz.removeDevices();
        }
    }
}
