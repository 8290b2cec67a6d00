// Stand-in for Umeng's analytics agent (com.umeng.analytics.MobclickAgent): keeps its settings;
// there is no analytics server here.
package com.umeng.analytics;

public class MobclickAgent {
    public enum PageMode { AUTO }

    private static PageMode pageMode;
    private static long sessionContinueMillis;

    public static void setPageCollectionMode(PageMode mode) {
        pageMode = mode;
    }

    public static void setSessionContinueMillis(long interval) {
        sessionContinueMillis = interval;
    }
}
