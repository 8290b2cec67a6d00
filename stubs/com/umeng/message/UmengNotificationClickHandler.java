// Stand-in for Umeng's notification click handler (com.umeng.message.UmengNotificationClickHandler).
package com.umeng.message;

import android.content.Context;
import android.content.Intent;

import com.umeng.message.entity.UMessage;

public class UmengNotificationClickHandler {
    /** Opens the app at its launcher activity. */
    public void launchApp(Context context, UMessage msg) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** A custom action is the app's own to handle. */
    public void dealWithCustomAction(Context context, UMessage msg) {
    }
}
