// Stand-in for Umeng's analytics agent (com.umeng.analytics.MobclickAgent): there is no analytics
// server here, so its settings have nothing to act on.
package com.umeng.analytics;

public class MobclickAgent {
    public enum PageMode { AUTO }

    public static void setPageCollectionMode(PageMode mode) {
    }

    public static void setSessionContinueMillis(long interval) {
    }
}
