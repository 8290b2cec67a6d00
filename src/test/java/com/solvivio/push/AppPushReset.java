package com.solvivio.push;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;

/**
 * Robolectric starts the manifest's MainApplication, and with it AppPushManager.preInit, before
 * every test in one JVM: this forgets the previous test's manager first.
 */
public class AppPushReset implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        forget();
    }

    static void forget() {
        try {
            Field instance = AppPushManager.class.getDeclaredField("_instance");
            instance.setAccessible(true);
            // The field is static, so the target is null. Clearing it lets the next preInit run
            // instead of throwing "Already initialized".
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
