/*
 * Drives the AppPush module under Robolectric and checks the exact ordered list of appPushEvent
 * bodies it sends to JS. Inputs come through the stub Umeng PushAgent's handlers and callbacks,
 * PushActivity and AppPushManager. AppPushManager is one static instance that the application
 * creates at start, and AppPushReset clears it before each test's application starts, so preInit
 * runs once per test. Most tests call setReady first, so a registerSuccess body leads the list.
 * Expected bodies are built with event and compared whole, so a body with a key too many or too
 * few fails the assertion.
 */
package com.solvivio.push;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.bridge.JavaOnlyMap;
import com.solvivio.JsSide;
import com.solvivio.MainActivity;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppPushTest {
    private Application app;
    /**
     * Each test reads what reached JS through this object: bodies(name) gives the bodies sent
     * under that event name in the order they were sent, and names is expected empty before
     * setReady.
     */
    private JsSide js;
    private AppPushModule push;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        js = new JsSide(app);
        push = js.module("AppPush");
    }

    @After
    public void tearDown() {
        js.close();
    }

    /**
     * Builds an expected body from key and value pairs, then adds provider umeng and the type,
     * which every appPushEvent body here carries; provider and type are put last, so they win over
     * the same keys in the pairs. Example: event("registerFailed", "s1", "-11", "s2", "network")
     * gives s1=-11, s2=network, provider=umeng, type=registerFailed.
     */
    private static JavaOnlyMap event(String type, Object... keysAndValues) {
        JavaOnlyMap body = JavaOnlyMap.of(keysAndValues);
        body.putString("provider", "umeng");
        body.putString("type", type);
        return body;
    }

    /**
     * Expected notification, launchApp and customAction bodies repeat these five fields by name,
     * and add extra only when the message sets it.
     */
    private static UMessage message(String title) {
        UMessage msg = new UMessage();
        msg.title = title;
        msg.text = "Time to walk";
        msg.display_type = "notification";
        msg.custom = "steps";
        msg.ticker = "Reminder";
        return msg;
    }

    /**
     * Gives the token of the first registerSuccess body sent, or null when none was. The stub
     * agent makes a random token and keeps it in shared preferences, so tests read it back instead
     * of naming a fixed value.
     */
    private String deviceToken() {
        for (Object body : js.bodies("appPushEvent")) {
            if (((JavaOnlyMap) body).getString("type").equals("registerSuccess")) {
                return ((JavaOnlyMap) body).getString("deviceToken");
            }
        }
        return null;
    }

    @Test
    public void setReadyRegistersAndSendsTheDeviceToken() {
        push.setReady();
        String token = deviceToken();
        // With no registerSuccess body, token is null and this line fails with a
        // NullPointerException rather than an assertion message.
        assertFalse(token.isEmpty());
        // singletonList: after one setReady, exactly this one body has been sent.
        assertEquals(Collections.singletonList(event("registerSuccess", "deviceToken", token)), js.bodies("appPushEvent"));
    }

    @Test
    public void pushedMessageBecomesANotificationEventWithExtraOnlyWhenPresent() {
        push.setReady();
        UMessage plain = message("Walk");
        UMessage withExtra = message("Drink");
        // Only this message sets extra, so only its body carries extra, as a nested map; the body
        // for plain has no extra key at all.
        withExtra.extra = Collections.singletonMap("page", "water");
        PushAgent agent = PushAgent.getInstance(app);
        // getNotification both returns the notification, whose title extra is the message title,
        // and sends a notification body; the second call is made only for its body.
        assertEquals("Walk", agent.getMessageHandler().getNotification(app, plain).extras.getString("android.title"));
        agent.getMessageHandler().getNotification(app, withExtra);
        // Order counts: registerSuccess from setReady comes first, then one notification body per
        // getNotification call, in call order.
        assertEquals(Arrays.asList(
                event("registerSuccess", "deviceToken", deviceToken()),
                event("notification", "title", "Walk", "text", "Time to walk", "display_type", "notification",
                        "custom", "steps", "ticker", "Reminder"),
                event("notification", "title", "Drink", "text", "Time to walk", "display_type", "notification",
                        "custom", "steps", "ticker", "Reminder", "extra", JavaOnlyMap.of("page", "water"))),
                js.bodies("appPushEvent"));
    }

    @Test
    public void tapCustomActionAndFailedRegistrationReachJs() {
        push.setReady();
        PushAgent agent = PushAgent.getInstance(app);
        // launchApp must both start MainActivity, checked on the next line, and send a launchApp
        // body.
        agent.getNotificationClickHandler().launchApp(app, message("Walk"));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        agent.getNotificationClickHandler().dealWithCustomAction(app, message("Sleep"));
        // The stub agent keeps the callback that setReady registered with, so this plays a failed
        // registration; its code and description come back under s1 and s2.
        agent.getRegisterCallback().onFailure("-11", "network");
        assertEquals(Arrays.asList(
                event("registerSuccess", "deviceToken", deviceToken()),
                event("launchApp", "title", "Walk", "text", "Time to walk", "display_type", "notification",
                        "custom", "steps", "ticker", "Reminder"),
                event("customAction", "title", "Sleep", "text", "Time to walk", "display_type", "notification",
                        "custom", "steps", "ticker", "Reminder"),
                event("registerFailed", "s1", "-11", "s2", "network")),
                js.bodies("appPushEvent"));
    }

    @Test
    public void tappedNotificationOpensPushActivityWhichHandsTheBodyToMainActivity() {
        push.setReady();
        // setup takes the activity through create, start and resume, so it has handled the body
        // extra and started MainActivity before the next line reads it.
        PushActivity activity = Robolectric.buildActivity(PushActivity.class,
                new Intent().putExtra("body", "{\"msg\":\"hi\"}")).setup().get();
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // MainActivity's intent, handed to the manager, yields its body unchanged; the empty
        // Intent after it adds no body, as the list of two shows.
        AppPushManager.instance().onActivityIntent(main);
        AppPushManager.instance().onActivityIntent(new Intent());
        assertEquals(Arrays.asList(
                event("registerSuccess", "deviceToken", deviceToken()),
                event("onActivityIntent", "body", "{\"msg\":\"hi\"}")),
                js.bodies("appPushEvent"));
    }

    @Test
    public void eventsBeforeSetReadyQueueAndReplayOnceInOrder() {
        // Before setReady nothing may reach JS: both intents wait in the manager, and the empty
        // names list checks that nothing was sent.
        AppPushManager.instance().onActivityIntent(new Intent().putExtra("openPushNotification", "a"));
        AppPushManager.instance().onActivityIntent(new Intent().putExtra("openPushNotification", "b"));
        assertTrue(js.names.isEmpty());
        // The second setReady replays nothing more. The queued bodies appear once, first and in
        // order. Each call registers again, and the stub agent hands back the same stored token
        // both times, hence two equal registerSuccess bodies.
        push.setReady();
        push.setReady();
        JavaOnlyMap registered = event("registerSuccess", "deviceToken", deviceToken());
        assertEquals(Arrays.asList(event("onActivityIntent", "body", "a"), event("onActivityIntent", "body", "b"),
                registered, registered), js.bodies("appPushEvent"));
    }

    @Test
    public void preInitRunsOnceAndNeedsTheUmengMetaData() {
        // The app's start made the first preInit.
        assertEquals("Already initialized",
                assertThrows(RuntimeException.class, () -> AppPushManager.preInit(app)).getMessage());
        // The cleared instance is needed first; otherwise preInit throws Already initialized again
        // before it reads the meta-data.
        AppPushReset.forget();
        // An empty Bundle takes every meta-data key away from the installed package, so neither
        // the appKey nor the messageSecret lookup finds a value.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = new Bundle();
        assertEquals("Cannot find umeng appKey or messageSecret",
                assertThrows(RuntimeException.class, () -> AppPushManager.preInit(app)).getMessage());
    }
}
