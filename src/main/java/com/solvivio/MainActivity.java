/*
 * Launcher activity that starts the React Native app named solvivio in a ReactRootView and keeps
 * the host's ReactInstanceManager in step with its own lifecycle. Both onCreate and onNewIntent
 * relay the launching intent: a sent or viewed file is parked in ShareManagerModule, and every
 * intent goes to AppPushManager. Back presses go to React first, and React hands them back through
 * invokeDefaultOnBackPressed when JS does not handle them.
 */
package com.solvivio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.solvivio.push.AppPushManager;
import com.solvivio.shareManager.ShareManagerModule;

/**
 * The launcher: hosts the JS app in a ReactRootView and relays the intents it is opened with.
 */
public class MainActivity extends Activity implements DefaultHardwareBackBtnHandler {
    private ReactInstanceManager reactInstanceManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relayed before the React view starts, so a shared file is already held when JS first
        // asks for it.
        relay(getIntent());
        reactInstanceManager = ((ReactApplication) getApplication()).getReactNativeHost().getReactInstanceManager();
        ReactRootView rootView = new ReactRootView(this);
        rootView.startReactApplication(reactInstanceManager, "solvivio", null);
        setContentView(rootView);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent replaces the activity's intent, so later getIntent calls see the new one.
        setIntent(intent);
        relay(intent);
    }

    /** A shared file waits in ShareManager until JS calls checkIntent; a tapped push goes to AppPush. */
    private void relay(Intent intent) {
        String action = intent.getAction();
        if ((Intent.ACTION_SEND.equals(action) && intent.hasExtra(Intent.EXTRA_STREAM))
                || (Intent.ACTION_VIEW.equals(action) && intent.getData() != null)) {
            ShareManagerModule.setIntent(intent);
        }
        AppPushManager.instance().onActivityIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The activity is also passed as the back-button handler.
        reactInstanceManager.onHostResume(this, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        reactInstanceManager.onHostPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        reactInstanceManager.onHostDestroy(this);
    }

    @Override
    public void onBackPressed() {
        reactInstanceManager.onBackPressed();
    }

    @Override
    public void invokeDefaultOnBackPressed() {
        super.onBackPressed();
    }
}
