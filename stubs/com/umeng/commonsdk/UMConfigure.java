// Stand-in for Umeng's common SDK configuration (com.umeng.commonsdk.UMConfigure): there is no
// Umeng server here to send the app's key and channel to.
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    public static void preInit(Context context, String appkey, String channel) {
    }

    public static void init(Context context, String appkey, String channel, int deviceType, String pushSecret) {
    }
}
