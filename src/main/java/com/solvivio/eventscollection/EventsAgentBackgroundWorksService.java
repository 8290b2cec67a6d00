/*
 * Keeps a started service running for the number of milliseconds in the intent's "timeout" int
 * extra, then stops it through a main-looper handler. Each start replaces the pending stop, and
 * destruction drops it.
 */
package com.solvivio.eventscollection;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Keeps the app's process busy for the "timeout" extra's milliseconds, then stops itself.
 */
public class EventsAgentBackgroundWorksService extends Service {
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int timeout = intent == null ? 0 : intent.getIntExtra("timeout", 0);
        // Clearing first makes a repeated start restart the countdown instead of queuing several
        // stops. A null intent or a missing extra gives 0, so the stop runs on the next main-loop
        // turn.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(this::stopSelf, timeout);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
