package com.solvivio.umeng;

import android.content.Context;

import com.umeng.commonsdk.UMConfigure;

/**
 * Umeng's configuration as the app starts it.
 */
public class RNUMConfigure {
    public static void init(Context context, String appkey, String channel, int type, String secret) {
        // Passes all five arguments on unchanged and in the same order.
        UMConfigure.init(context, appkey, channel, type, secret);
    }
}
