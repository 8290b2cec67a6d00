/*
 * Starts the app's Application under Robolectric, then drives each native module in turn through a
 * JsSide, printing every result, callback and event with an [example] prefix. The Bluetooth side
 * is fed by hand: the shadow adapter is switched on, a scan result is pushed into the registered
 * scan callbacks, the fat-scale SDK's delegate is told of a connection and a weight, and
 * SimulatedBand objects play the LZ bands. Steps run in one sequence and later ones rely on
 * earlier ones: checkIntent after setIntent, addDevice after the scan result, removeDevice after
 * the reading, updateConfig after the bonded band reconnects.
 */
package com.solvivio;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import cn.icomon.icdevicemanager.ICDeviceManager;
import cn.icomon.icdevicemanager.model.data.ICWeightData;
import cn.icomon.icdevicemanager.model.device.ICDevice;
import cn.icomon.icdevicemanager.model.other.ICConstant;

import com.calrovia.android.ble.SimulatedBand;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.solvivio.bodyFatScale.ICFatScaleModule;
import com.solvivio.eventscollection.EventsCollectionModule;
import com.solvivio.getconfigs.GetConfigsModule;
import com.solvivio.lzManager.LZManagerModule;
import com.solvivio.opensettings.OpenSettingsModule;
import com.solvivio.push.AppPushModule;
import com.solvivio.shareManager.ShareManagerModule;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mockito;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: the manifest's MainApplication starts under Robolectric, JsSide
 * plays the JS side, and each module the app's ReactPackage creates is called as JS would call it.
 * Not a test: the default test run does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * The prefix lets the example's own lines be told apart from the rest of the run's output.
     */
    private static void print(String line) {
        System.out.println("[example] " + line);
    }

    /** A promise that prints how it settled. */
    private static Promise promise(String call) {
        // The mock's default answer handles every Promise method, so resolve and reject alike
        // print the method name and its arguments; it returns null for all of them, which fits
        // Promise's void methods.
        return Mockito.mock(Promise.class, invocation -> {
            print(call + " -> " + invocation.getMethod().getName() + Arrays.toString(invocation.getArguments()));
            return null;
        });
    }

    /**
     * Robolectric builds the application and its shadows only for a JUnit method run by its
     * runner, which is why the example takes this shape.
     */
    @Test
    public void run() {
        // RuntimeEnvironment hands back the application Robolectric built from the manifest, whose
        // onCreate has already run.
        Application app = RuntimeEnvironment.getApplication();
        print("application: " + app.getClass().getName());
        // JsSide is AutoCloseable, so it is closed after the last module call even if a call
        // throws.
        try (JsSide js = new JsSide(app)) {
            js.onEvent = (name, body) -> print("event " + name + " " + body);

            GetConfigsModule configs = js.module("GetConfigs");
            print("GetConfigs constants -> " + configs.getConstants());

            OpenSettingsModule settings = js.module("OpenSettings");
            // This first call runs before any activity is resumed, so the context has no current
            // activity; the next line hands it a set-up Robolectric activity through onHostResume,
            // and the call is repeated.
            settings.openWiFiSettings(args -> print("OpenSettings.openWiFiSettings (no activity) -> " + Arrays.toString(args)));
            js.context.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
            settings.openWiFiSettings(args -> print("OpenSettings.openWiFiSettings -> " + Arrays.toString(args)));

            ShareManagerModule share = js.module("ShareManager");
            // setIntent is static, so the intent waits in the class until checkIntent is called;
            // setDataAndType sets the same file URI again together with the PDF MIME type.
            ShareManagerModule.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/Download/report.pdf"))
                    .setDataAndType(Uri.parse("file:///sdcard/Download/report.pdf"), "application/pdf"));
            print("ShareManager.checkIntent");
            share.checkIntent();

            EventsCollectionModule events = js.module("EventsCollection");
            events.startBackgroundWorks(3000, promise("EventsCollection.startBackgroundWorks(3000)"));

            ICFatScaleModule scale = js.module("ICFatScale");
            // The adapter is switched on through its shadow so that it reports enabled when
            // initSDK and isBLEEnable run.
            BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            shadowOf(adapter).setEnabled(true);
            scale.initSDK();
            scale.isBLEEnable(promise("ICFatScale.isBLEEnable"));
            print("ICFatScale.scanDevice, a fat scale (type byte 2) advertises");
            scale.scanDevice();
            BluetoothDevice found = adapter.getRemoteDevice("C8:B2:1E:00:00:01");
            shadowOf(found).setName("Body Fat Scale");
            // parseFromBytes turns raw advertisement bytes into the ScanRecord form a scanner
            // passes to its callbacks.
            ScanRecord record = ScanRecord.parseFromBytes(new byte[]{4, (byte) 0xFF, 0x10, 0x01, 2});
            // Robolectric's scanner delivers no results itself; it records the callbacks given to
            // startScan, so the result goes to each of them here, with RSSI -60 and timestamp 0.
            for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(found, record, -60, 0));
            }
            scale.stopScan();
            scale.addDevice("C8:B2:1E:00:00:01", args -> print("ICFatScale.addDevice -> " + Arrays.toString(args)));
            // A fresh ICDevice with the same MAC as the added scale identifies it in the delegate
            // calls below.
            ICDevice device = new ICDevice();
            device.setMacAddr("C8:B2:1E:00:00:01");
            ICWeightData reading = new ICWeightData();
            reading.isStabilized = true;
            reading.weight_kg = 70.5;
            reading.bmr = 1650;
            print("the scale connects and weighs");
            // The SDK's delegate is called directly, as the SDK would report a connect and then a
            // stabilized reading of 70.5 kg with BMR 1650.
            ICDeviceManager.shared().getDelegate().onDeviceConnectionChanged(device, ICConstant.ICDeviceConnectState.Connected);
            ICDeviceManager.shared().getDelegate().onReceiveWeightData(device, reading);
            scale.removeDevice("C8:B2:1E:00:00:01", args -> print("ICFatScale.removeDevice -> " + Arrays.toString(args)));
            AppPushModule push = js.module("AppPush");
            print("AppPush.setReady");
            push.setReady();
            // The message is passed straight to the push agent's message handler, as if the push
            // server had delivered it.
            UMessage message = new UMessage();
            message.title = "Solvivio";
            message.text = "Time for a walk";
            message.display_type = "notification";
            print("push server -> message " + message.title);
            PushAgent.getInstance(app).getMessageHandler().getNotification(app, message);
            // LZManager with simulated bands: a bonded one that reconnects, and a new one the search finds.
            SimulatedBand.resetSdk();
            SimulatedBand bonded = new SimulatedBand("C1:00:00:00:00:01", "Band-1");
            SimulatedBand nearby = new SimulatedBand("C1:00:00:00:00:02", "Band-2");
            LZManagerModule lz = js.module("LZManager");
            lz.start();
            print("LZManager.setDevices([{mac: " + bonded.mac + "}])");
            // setDevices takes a JS-style array of maps, here one map holding the bonded band's
            // mac.
            lz.setDevices(JavaOnlyArray.of(new HashMap<>(Collections.singletonMap("mac", bonded.mac))));
            // settle is called before the bands advertise: here after setDevices, and again after
            // search.
            SimulatedBand.settle();
            bonded.advertise();
            bonded.reconnect();
            // JavaOnlyMap.of reads its arguments as key, value pairs, giving {configType: STEPS,
            // mode: ENABLE}.
            lz.updateConfig(bonded.mac, JavaOnlyMap.of("configType", "STEPS", "mode", "ENABLE"),
                    promise("LZManager.updateConfig(" + bonded.mac + ", {configType: STEPS})"));
            print("LZManager.search");
            lz.search();
            SimulatedBand.settle();
            nearby.advertise();
            // Search is stopped and every device removed before JsSide closes.
            lz.stopSearch();
            lz.removeDevices();
        }
    }
}
