/*
 * Starts the application from the manifest under Robolectric and drives four of the app's React
 * Native modules through JsSide, which records every event they emit. Each test gets a new JsSide
 * in setUp and closes it in tearDown. The tests cover GetConfigs' constants, OpenSettings with and
 * without a current activity, and ShareManager delivering a shared PDF once. They also cover
 * EventsCollection resolving the device serial and starting a service that stops itself after its
 * timeout.
 */
package com.solvivio;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.solvivio.eventscollection.EventsAgentBackgroundWorksService;
import com.solvivio.eventscollection.EventsCollectionModule;
import com.solvivio.getconfigs.GetConfigsModule;
import com.solvivio.opensettings.OpenSettingsModule;
import com.solvivio.shareManager.ShareManagerModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;


import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppModulesTest {
    private Application app;
    private JsSide js;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        js = new JsSide(app);
    }

    @After
    public void tearDown() {
        // Closing releases JsSide's static mock of Arguments; Mockito refuses a second static mock
        // of the same class on a thread while one is still open, so the next setUp would fail.
        js.close();
    }

    @Test
    public void appStartsFromTheManifestAndGetConfigsGivesItsConstants() {
        assertTrue(app instanceof MainApplication);
        GetConfigsModule configs = js.module("GetConfigs");
        Map<String, Object> expected = new HashMap<>();
        expected.put("app", "solvivio");
        expected.put("buildEnvironment", "release");
        // The whole map is compared, so any extra or missing key fails the test.
        assertEquals(expected, configs.getConstants());
    }

    @Test
    public void openWiFiSettingsNeedsACurrentActivity() {
        OpenSettingsModule settings = js.module("OpenSettings");
        Callback none = mock(Callback.class);
        settings.openWiFiSettings(none);
        // With no current activity the callback gets false.
        verify(none).invoke(false);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Resuming the host makes this activity the context's current one.
        js.context.onHostResume(activity);
        Callback started = mock(Callback.class);
        settings.openWiFiSettings(started);
        verify(started).invoke(true);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void sharedPdfIsDeliveredOnce() {
        ShareManagerModule share = js.module("ShareManager");
        Intent intent = new Intent(Intent.ACTION_SEND).setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://files/report.pdf"));
        ShareManagerModule.setIntent(intent);
        share.checkIntent();
        // A second check of the same intent emits nothing, so only one event is recorded.
        share.checkIntent();
        assertEquals(1, js.names.size());
        JavaOnlyMap body = (JavaOnlyMap) js.bodies("ShareReceived").get(0);
        assertEquals("content://files/report.pdf", body.getString("url"));
        // The type holds "pdf" for the "application/pdf" MIME type.
        assertEquals("pdf", body.getString("type"));
        // A VIEW intent that carries a data URI is delivered too, as a second event.
        ShareManagerModule.setIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://files/view.pdf"), "application/pdf"));
        share.checkIntent();
        assertEquals("content://files/view.pdf", ((JavaOnlyMap) js.bodies("ShareReceived").get(1)).getString("url"));
    }

    @Test
    public void startBackgroundWorksResolvesTheSerialAndTheServiceStopsAfterItsTimeout() {
        EventsCollectionModule events = js.module("EventsCollection");
        Promise first = mock(Promise.class);
        Promise second = mock(Promise.class);
        events.startBackgroundWorks(5000, first);
        events.startBackgroundWorks(5000, second);
        ArgumentCaptor<Object> serial = ArgumentCaptor.forClass(Object.class);
        verify(first).resolve(serial.capture());
        // The second call must resolve with the same serial as the first.
        verify(second).resolve(serial.getValue());
        assertEquals(DeviceUuidFactory.getDeviceSerial(app), serial.getValue());

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(EventsAgentBackgroundWorksService.class.getName(), started.getComponent().getClassName());
        // The service's intent carries the 5000 ms timeout as an int extra.
        assertEquals(5000, started.getIntExtra("timeout", 0));

        EventsAgentBackgroundWorksService service =
                Robolectric.buildService(EventsAgentBackgroundWorksService.class, started).create().startCommand(0, 1).get();
        // After 4999 of the 5000 ms the service is still running; one more millisecond reaches the
        // timeout and it stops itself.
        ShadowLooper.idleMainLooper(4999, TimeUnit.MILLISECONDS);
        assertFalse(shadowOf(service).isStoppedBySelf());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
