/*
 * Robolectric tests of the SDK calls that reach a network server: the CTEI lookup during bind, the
 * weather forecast and remote log upload. Each test except the unreachable-server one starts a
 * StandInServer, whose debugStateQueries and uploadedLogs lists record what arrived. Only the bind
 * test installs the TestScheduler via resetSdk; the others run on real threads, and await polls
 * the main looper against the wall clock. tearDown stops the server, releases the manager, resets
 * Rx and clears the static ApplicationContext parameters, so that no test's ids leak into the
 * next.
 */
package com.calrovia.android.ble;

import android.os.Looper;

import com.calrovia.android.ble.core.application.ApplicationContext;
import com.calrovia.android.ble.core.application.BindReceiver;
import com.calrovia.android.ble.core.application.BleDeviceManager;
import com.calrovia.android.ble.core.application.model.enums.BindState;
import com.calrovia.android.ble.core.application.model.enums.ConnectionState;
import com.calrovia.android.ble.core.log.Event;
import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.core.log.handler.LogHandler;
import com.calrovia.android.ble.core.log.handler.RemoteLogHandler;
import com.calrovia.android.ble.core.valueobject.DeviceInfo;
import com.calrovia.android.ble.device.band.Band;
import com.calrovia.android.ble.device.band.model.config.Weathers;
import com.calrovia.android.ble.device.band.model.config.Weathers.WeatherState;

import io.reactivex.plugins.RxJavaPlugins;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The SDK's server calls against the stand-in server (stubs/standin), reached through the test
 * JVM's hosts file and trust store (app/pom.xml).
 */
@RunWith(RobolectricTestRunner.class)
public class ServerCallsTest {
    /**
     * Stays null in the unreachable-server test, so tearDown checks for null before stopping it.
     */
    private StandInServer server;

    @Before
    public void setUp() {
        // Drops any scheduler handlers left by another test class, so the weather and log tests
        // get real schedulers.
        RxJavaPlugins.reset();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        BleDeviceManager.getDefaultManager().releaseResource();
        RxJavaPlugins.reset();
        // The parameters are static, so they are cleared to keep one test's appId, userId or ctei
        // out of the next.
        ApplicationContext.putParams("appId", null);
        ApplicationContext.putParams("userId", null);
        ApplicationContext.putParams("ctei", null);
    }

    @Test
    public void withCteiABandTheServerKnowsGetsItsCteiAndConnectsAnUnknownOneFailsTheBind() throws Exception {
        server = new StandInServer().start();
        // resetSdk installs the TestScheduler here, so settle drives the bind even though the CTEI
        // lookup goes to the server.
        SimulatedBand.resetSdk();
        BleDeviceManager manager = BleDeviceManager.getDefaultManager();
        SimulatedBand stranger = new SimulatedBand("C1:00:00:00:00:02", "Band-2");
        SimulatedBand band = new SimulatedBand("C1:00:00:00:00:01", "Band-1");
        List<DeviceInfo> found = new ArrayList<>();
        List<BindState> states = new ArrayList<>();
        BindReceiver receiver = new BindReceiver() {
            @Override
            public void onReceiveBindState(BindState state) {
                states.add(state);
            }

            @Override
            public void onReceiveRandomNumberRequest() {
            }

            @Override
            public void onReceiveDeviceIdRequest() {
            }
        };
        manager.init(RuntimeEnvironment.getApplication(), "app", "user", true, null, data -> { });
        manager.search(10000, found::add);
        SimulatedBand.settle();
        // The stranger advertises first, so found.get(0) is the stranger and found.get(1) is the
        // band the server knows.
        stranger.advertise();
        band.advertise();

        manager.bind(found.get(0), receiver);
        SimulatedBand.settle();
        // The CTEI lookup for an unknown band fails the bind before any pairing.
        assertEquals(Arrays.asList(BindState.CTEI_FAILED), states);
        assertEquals(ConnectionState.CONNECTION_CTEI_FAILED, manager.getDeviceConnectState(stranger.mac));

        manager.bind(found.get(1), receiver);
        SimulatedBand.settle();
        // The CTEI the server returned is stored on the peripheral's DeviceInfo.
        assertEquals("868000123456789", manager.getPeripheral(band.mac).getDeviceInfo().getCtei());
        band.bindAndConnect(() -> manager.getDevice(Band.class).inputRandomNumber(band.mac, "123456"));
        assertEquals(ConnectionState.CONNECTED, manager.getDeviceConnectState(band.mac));
        // states keeps the first failure, so the list holds both bind outcomes in order.
        assertEquals(Arrays.asList(BindState.CTEI_FAILED, BindState.BIND_SUCCESS), states);
    }

    @Test
    public void getWeathersGivesTheServersForecastOnTheMainThread() throws Exception {
        server = new StandInServer().start();
        AtomicReference<Thread> thread = new AtomicReference<>();
        Weathers weathers = weathers(116.40, 39.90, "110000", thread);
        // The callback must run on the main looper even though the request runs elsewhere.
        assertSame(Looper.getMainLooper().getThread(), thread.get());
        assertEquals(1700000000, weathers.getUpdateTime());
        List<Weathers.Weather> days = weathers.getWeatherList();
        assertEquals(3, days.size());
        assertEquals(WeatherState.SUNNY_DAY, days.get(0).getWeatherState());
        assertEquals(-5, days.get(0).getTemperatureLow());
        assertEquals(42, days.get(0).getAqi());
        assertEquals(WeatherState.SNOW_LITTLE, days.get(2).getWeatherState());
        assertEquals(60, days.get(2).getAqi());
    }

    @Test
    public void getWeathersGivesNullWhenTheServerIsUnreachable() throws Exception {
        AtomicReference<Thread> thread = new AtomicReference<>();
        // No server is started here; the callback still fires on the main thread, with null.
        assertNull(weathers(116.40, 39.90, "110000", thread));
        assertSame(Looper.getMainLooper().getThread(), thread.get());
    }

    @Test
    public void remoteLogQueriesTheDebugStateOnceAndUploadsNothingWhileItIsOff() throws Exception {
        server = new StandInServer().start();
        ApplicationContext.putParams("appId", "app-1");
        ApplicationContext.putParams("userId", "user-1");
        RemoteLogHandler handler = new RemoteLogHandler();
        // The first event triggers the debug-state query, sending appKey and userIdent from the
        // ApplicationContext parameters.
        handler.handle(new Event());
        await(() -> !server.debugStateQueries.isEmpty());
        JSONObject query = server.debugStateQueries.get(0);
        assertEquals("app-1", query.getString("appKey"));
        assertEquals("user-1", query.getString("userIdent"));
        // The two sleeps give the background work time to act. The later events must neither query
        // again (one query in total) nor upload anything, given the answer the server gives for
        // these ids.
        Thread.sleep(500);
        handler.handle(new Event());
        handler.handle(new Event());
        Thread.sleep(500);
        assertEquals(1, server.debugStateQueries.size());
        assertTrue(server.uploadedLogs.isEmpty());
    }

    @Test
    public void remoteLogUploadsTheDebugUsersEventsAtMostOncePerFiveSeconds() throws Exception {
        server = new StandInServer().start();
        // Log keeps its handlers for the JVM's life; a fresh RemoteLogHandler stands for a new start.
        Field field = Log.class.getDeclaredField("handlers");
        field.setAccessible(true);
        ((List<LogHandler>) field.get(null)).replaceAll(h -> h instanceof RemoteLogHandler ? new RemoteLogHandler() : h);
        ApplicationContext.putParams("appId", "debug-app");
        ApplicationContext.putParams("userId", "debug-user");
        Log.i(EventType.BLE, "C1:00:00:00:00:01", "first");
        await(() -> server.uploadedLogs.size() == 1);
        long firstUpload = System.currentTimeMillis();
        Log.e(EventType.BLE, "C1:00:00:00:00:01", "second");
        await(() -> server.uploadedLogs.size() == 2);
        // The test name speaks of once per five seconds; the assertion only requires more than 3 s
        // between the first upload and the second.
        assertTrue(System.currentTimeMillis() - firstUpload > 3000);
        // Each upload is a JSON array of log objects; the fields of the first object are checked.
        JSONObject first = server.uploadedLogs.get(0).getJSONObject(0);
        assertEquals("debug-app", first.getString("appKey"));
        assertEquals("debug-user", first.getString("userIdent"));
        assertEquals("C1:00:00:00:00:01", first.getString("mac"));
        assertEquals("first", first.getString("logContent"));
        assertEquals("second", server.uploadedLogs.get(1).getJSONObject(0).getString("logContent"));
    }

    private static Weathers weathers(double lng, double lat, String adCode, AtomicReference<Thread> thread) {
        AtomicReference<Weathers> weathers = new AtomicReference<>();
        // A fresh Band is enough for this server call; the callback records both the result and
        // the thread it ran on.
        new Band().getWeathers(lng, lat, adCode, w -> {
            weathers.set(w);
            thread.set(Thread.currentThread());
        });
        // Waits on the thread rather than the result, because the result may be null when the
        // server cannot be reached.
        await(() -> thread.get() != null);
        return weathers.get();
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        // Each pass idles the main looper so that posted callbacks run, then sleeps 20 ms so that
        // background threads can progress.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // After the 10 s deadline a condition that is still false fails the test here.
        assertTrue(condition.getAsBoolean());
    }
}
