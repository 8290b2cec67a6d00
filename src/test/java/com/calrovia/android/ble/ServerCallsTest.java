package com.calrovia.android.ble;

import android.os.Looper;

import com.calrovia.android.ble.core.application.ApplicationContext;
import com.calrovia.android.ble.core.log.Event;
import com.calrovia.android.ble.core.log.handler.RemoteLogHandler;
import com.calrovia.android.ble.device.band.Band;
import com.calrovia.android.ble.device.band.model.config.Weathers;
import com.calrovia.android.ble.device.band.model.config.Weathers.WeatherState;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
    private StandInServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        ApplicationContext.putParams("appId", null);
        ApplicationContext.putParams("userId", null);
    }

    @Test
    public void getWeathersGivesTheServersForecastOnTheMainThread() throws Exception {
        server = new StandInServer().start();
        AtomicReference<Thread> thread = new AtomicReference<>();
        Weathers weathers = weathers(116.40, 39.90, "110000", thread);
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
        assertNull(weathers(116.40, 39.90, "110000", thread));
        assertSame(Looper.getMainLooper().getThread(), thread.get());
    }

    @Test
    public void remoteLogQueriesTheDebugStateOnceAndUploadsNothingWhileItIsOff() throws Exception {
        server = new StandInServer().start();
        ApplicationContext.putParams("appId", "app-1");
        ApplicationContext.putParams("userId", "user-1");
        RemoteLogHandler handler = new RemoteLogHandler();
        handler.handle(new Event());
        await(() -> !server.debugStateQueries.isEmpty());
        JSONObject query = server.debugStateQueries.get(0);
        assertEquals("app-1", query.getString("appKey"));
        assertEquals("user-1", query.getString("userIdent"));
        Thread.sleep(500);
        handler.handle(new Event());
        handler.handle(new Event());
        Thread.sleep(500);
        assertEquals(1, server.debugStateQueries.size());
        assertTrue(server.uploadedLogs.isEmpty());
    }

    private static Weathers weathers(double lng, double lat, String adCode, AtomicReference<Thread> thread) {
        AtomicReference<Weathers> weathers = new AtomicReference<>();
        new Band().getWeathers(lng, lat, adCode, w -> {
            weathers.set(w);
            thread.set(Thread.currentThread());
        });
        await(() -> thread.get() != null);
        return weathers.get();
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }
}
