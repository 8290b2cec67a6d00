package com.solvivio;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.facebook.react.bridge.Promise;
import com.solvivio.eventscollection.EventsCollectionModule;
import com.solvivio.getconfigs.GetConfigsModule;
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

            AppPushModule push = js.module("AppPush");
            print("AppPush.setReady");
            push.setReady();
            UMessage message = new UMessage();
            message.title = "Solvivio";
            message.text = "Time for a walk";
            message.display_type = "notification";
            print("push server -> message " + message.title);
            PushAgent.getInstance(app).getMessageHandler().getNotification(app, message);
        }
    }
}
