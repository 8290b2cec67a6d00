/*
 * Each test resets the band SDK, opens a JsSide, gets LZManagerModule from it and plays one band
 * at MAC named "Band-1". tearDown releases the default BleDeviceManager, closes JsSide and resets
 * RxJava's plugins. The helpers build the flow in layers: search runs with an empty device list
 * and the band advertises; bind adds the bind call, login and the band's number request;
 * bindAndConnect adds the bind result and device info, then clears band writes and JS events.
 * settle() is called after module calls and before the band is driven further. Bind outcomes
 * arrive as bindStateChange events, while syncData and updateConfig answer through promises.
 */
package com.solvivio.lzManager;

import android.app.Application;

import com.calrovia.android.ble.SimulatedBand;
import com.calrovia.android.ble.core.application.BleDeviceManager;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;
import com.solvivio.JsSide;

import io.reactivex.plugins.RxJavaPlugins;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static com.calrovia.android.ble.SimulatedBand.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

/** LZManager as JS calls it, created through the app's ReactPackage, with the band played. */
@RunWith(RobolectricTestRunner.class)
public class LZManagerTest {
    private static final String MAC = "C1:00:00:00:00:01";
    /**
     * The frame, as spaced hex, that the band must receive on A502 when JS binds with "123456".
     */
    private static final String PAIRING_123456 = "80 00 0E 01 AA 01 7B 00 31 32 33 34 35 36 E0 8B 71 5F";

    private JsSide js;
    private LZManagerModule lz;
    private SimulatedBand band;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        SimulatedBand.resetSdk();
        js = new JsSide(app);
        lz = js.module("LZManager");
        band = new SimulatedBand(MAC, "Band-1");
    }

    @After
    public void tearDown() {
        // Releasing the default manager keeps its connection state from reaching the next test.
        BleDeviceManager.getDefaultManager().releaseResource();
        js.close();

        // Restores RxJava's default plugin hooks so that none carry over.
        RxJavaPlugins.reset();
    }

    /** JS's [{mac}, ...]; the native array hands HashMaps to the module. */
    private static JavaOnlyArray devices(String... macs) {
        List<Object> list = new ArrayList<>();
        for (String mac : macs) {
            HashMap<String, String> device = new HashMap<>();
            device.put("mac", mac);
            list.add(device);
        }
        return JavaOnlyArray.from(list);
    }

    private void search() {
        // The list is empty, so no band is known before the search.
        lz.setDevices(devices());
        lz.search();
        settle();
        band.advertise();
    }

    /** Search, bind with JS's number and let the band ask for its own "123456". */
    private void bind(String number) {
        search();
        lz.bind(MAC, number);
        settle();
        band.login();
        // The band always asks for "123456", so binding with any other number is a mismatch.
        band.askNumber("123456");
    }

    private void bindAndConnect() {
        bind("123456");
        band.bindResult(0);
        band.deviceInfo();
        // Clearing here makes later counts start at zero, so writes and events from binding are
        // not counted.
        band.writes.clear();
        js.names.clear();
        js.bodies.clear();
    }

    private JavaOnlyMap body(String event, int index) {
        return (JavaOnlyMap) js.bodies(event).get(index);
    }

    private Promise updateConfig(String mac, String configType, String mode) {
        Promise promise = mock(Promise.class);
        // JS passes the config as a map with configType and mode keys; the promise is returned so
        // the caller can verify it.
        lz.updateConfig(mac, JavaOnlyMap.of("configType", configType, "mode", mode), promise);
        settle();
        return promise;
    }

    @Test
    public void setDevicesConnectsTheBondedBandAndRemoveDevicesReleasesIt() {
        lz.start();
        // Listing MAC as a known device lets the module connect to it when the band advertises and
        // reconnects.
        lz.setDevices(devices(MAC));
        settle();
        band.advertise();
        band.reconnect();
        List<String> states = new ArrayList<>();
        for (Object body : js.bodies("connectStatusChange")) {
            // deviceId is the id read from the band, not its MAC.
            assertEquals("112233445566", ((JavaOnlyMap) body).getString("deviceId"));
            states.add(((JavaOnlyMap) body).getMap("data").getString("connectStatus"));
        }
        // CONNECT_GATT comes before the band's device id is read, so JS is not told of it.
        assertEquals(Arrays.asList("CONNECTED"), states);

        lz.removeDevices();
        // removeDevices releases the manager and closes the band's GATT connection.
        assertFalse(BleDeviceManager.getDefaultManager().isInitialized());
        assertTrue(shadowOf(band.gatt).isClosed());
        // Releasing emits no further connection status.
        assertEquals(1, js.bodies("connectStatusChange").size());
    }

    @Test
    public void searchReportsEachNearbyBandOnce() {
        search();
        // One more advertisement during the search and one after stopSearch; neither adds a
        // result.
        band.advertise();
        lz.stopSearch();
        band.advertise();
        JavaOnlyMap found = JavaOnlyMap.of("deviceType", "lz_bracelet", "deviceName", "Band-1", "mac", MAC,
                "rssi", -60, "deviceId", null, "sn", null);
        assertEquals(Arrays.asList(found), js.bodies("findDevice"));
    }

    @Test
    public void bindSendsJsNumberToTheBandAndReportsSuccessWithTheDeviceInfo() {
        bind("123456");
        // The pairing frame is the second write on A502.
        assertEquals(PAIRING_123456, band.writes("A502").get(1));
        band.bindResult(0);
        JavaOnlyMap success = body("bindStateChange", 0);
        assertEquals("BIND_SUCCESS", success.getString("bindState"));
        assertEquals(MAC, success.getString("mac"));
        assertEquals("112233445566", success.getMap("deviceInfo").getString("deviceId"));
        assertEquals("lz_bracelet", success.getMap("deviceInfo").getString("deviceType"));
        // The bind yields exactly one event.
        assertEquals(1, js.bodies("bindStateChange").size());

        lz.bind("C1:00:00:00:00:09", "123456");
        // An unknown MAC is reported as INVALID_DEVICE, with no device info.
        assertEquals(JavaOnlyMap.of("bindState", "INVALID_DEVICE", "mac", "C1:00:00:00:00:09"), body("bindStateChange", 1));
    }

    @Test
    public void aWrongNumberIsReportedAsMismatchAndNeverSent() {
        bind("654321");
        for (Object body : js.bodies("bindStateChange")) {
            assertEquals("RANDOM_NUMBER_MISS_MATCH", ((JavaOnlyMap) body).getString("bindState"));
        }
        // Keeps the loop above from passing when there are no events at all.
        assertFalse(js.bodies("bindStateChange").isEmpty());
        // Only the one earlier A502 write went out, so JS's number never reached the band.
        assertEquals(1, band.writes("A502").size());
    }

    @Test
    public void unbindDisconnectsAndForgetsTheBand() {
        bindAndConnect();
        lz.unbind(MAC);
        assertTrue(shadowOf(band.gatt).isClosed());
        Promise sync = mock(Promise.class);
        lz.syncData(MAC, sync);
        // After unbind, syncData rejects with a null code.
        verify(sync).reject(isNull(), anyString());
    }

    @Test
    public void syncDataResolvesOnceTheRequestIsWritten() {
        bindAndConnect();
        Promise sync = mock(Promise.class);
        lz.syncData(MAC, sync);
        // Resolves with null once the request frame is written; exactly one frame goes out.
        verify(sync).resolve(null);
        assertEquals(Arrays.asList("80 00 0C 01 AA 01 F0 FE 00 00 00 00 7F 6C 07 D5"), band.writes("A502"));
    }

    @Test
    public void updateConfigResolvesEachModeOnTheBandsSuccess() {
        bindAndConnect();
        String[][] settings = {{"SMART_HR", "SMART"}, {"SMART_HR", "ENABLE"}, {"SMART_HR", "DISABLE"},
                {"BLOOD_OXYGEN", "ENABLE"}, {"BLOOD_OXYGEN", "DISABLE"}};
        for (String[] setting : settings) {
            verify(updateConfig(MAC, setting[0], setting[1])).resolve(null);
        }
        List<String> written = band.writes("A502");
        // One frame per setting, five in all.
        assertEquals(5, written.size());
        assertEquals("80 00 08 01 AA 01 76 02 B4 7F 2C 0A", written.get(0));
        // Index 3 is the frame for BLOOD_OXYGEN ENABLE.
        assertEquals("80 00 0B 01 AA 01 FB 01 20 01 01 F9 8E 1E 9B", written.get(3));
    }

    @Test
    public void updateConfigAndSyncDataRejections() {
        bindAndConnect();
        // Rejection codes: an unknown MAC is INVALID_DEVICE; SMART_HR takes SMART, ENABLE or
        // DISABLE but not OFF; BLOOD_OXYGEN takes ENABLE or DISABLE but not SMART; STEPS is an
        // unknown type.
        verify(updateConfig("C1:00:00:00:00:09", "SMART_HR", "SMART")).reject(eq("INVALID_DEVICE"), anyString());
        verify(updateConfig(MAC, "SMART_HR", "OFF")).reject(eq("INVALID_MODE"), anyString());
        verify(updateConfig(MAC, "BLOOD_OXYGEN", "SMART")).reject(eq("INVALID_MODE"), anyString());
        verify(updateConfig(MAC, "STEPS", "ENABLE")).reject(eq("INVALID_CONFIG_TYPE"), anyString());
        band.disconnect();
        // Once the band has disconnected, even a valid setting is rejected as
        // DEVICE_NOT_CONNECTED.
        verify(updateConfig(MAC, "SMART_HR", "SMART")).reject(eq("DEVICE_NOT_CONNECTED"), anyString());
        // None of the rejected calls wrote anything to the band.
        assertTrue(band.writes("A502").isEmpty());

        Promise sync = mock(Promise.class);
        lz.syncData("C1:00:00:00:00:09", sync);
        // For syncData, an unknown MAC rejects with a null code.
        verify(sync).reject(isNull(), anyString());
    }

    @Test
    public void receiveDataSendsHeartRatesBloodOxygenAndSleepReportsByDeviceId() {
        bindAndConnect();
        // Three sends and a multi-packet push on A503 feed the module; three receiveData events
        // are expected: heart rates, blood oxygen and a sleep report, in that order.
        band.send(0x10, "AA 01 53 5F 5E 10 00 03 00 00 00 00 48 49 4A");
        band.send(0x11, "AA 01 10 01 5F 5E 10 00 03 00 00 00 00 48");
        band.send(0x12, "AA 01 8E 00 00 00 01 5F 5E 10 00 0C 00 61 3C");
        band.push("A503", "80 13 3A 01 AA 01 82 5F 5E 10 00 5F 5E 8C 20 00 00 00 0A 00",
                "02 00 00 02 00 00 00 01 00 00 00 B4 00 00 00 78 01 00 00 07",
                "03 00 00 01 5F 5E 10 00 5F 5E 2C 20 02 00 00 1C 20 50 01 5A", "04 FE EC 88 F4");
        assertEquals(3, js.bodies("receiveData").size());
        for (Object body : js.bodies("receiveData")) {
            assertEquals("112233445566", ((JavaOnlyMap) body).getString("deviceId"));
        }
        ReadableMap rates = body("receiveData", 0).getMap("data");
        assertEquals("heartRates", rates.getString("dataType"));
        assertEquals(1600000000, rates.getInt("startTime"));
        // Heart rates come back as doubles.
        assertEquals(Arrays.asList(72.0, 73.0, 74.0), rates.getArray("heartRates").toArrayList());
        ReadableMap oxygen = body("receiveData", 1).getMap("data");
        assertEquals("bloodOxygen", oxygen.getString("dataType"));
        assertEquals(JavaOnlyMap.of("timestamp", 1600000000, "isNormal", true, "bloodOxygen", 97, "heartRate", 60),
                oxygen.getArray("list").getMap(0));
        ReadableMap sleep = body("receiveData", 2).getMap("data");
        assertEquals("sleepReport", sleep.getString("dataType"));
        // The sleep report's light duration, deep duration and score are 180, 120 and 90.
        assertEquals(Arrays.asList(180, 120, 90), Arrays.asList(sleep.getInt("lightDuration"),
                sleep.getInt("deepDuration"), sleep.getInt("sleepScore")));
        // The first sleep entry lasts 7200.
        assertEquals(7200, sleep.getArray("list").getMap(0).getInt("duration"));
    }
}
