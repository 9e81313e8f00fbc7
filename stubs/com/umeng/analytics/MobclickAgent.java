// Stand-in for Umeng analytics' MobclickAgent (com.umeng.analytics, not served by any registry).
// Sessions, pages and events are taken and recorded nowhere.
package com.umeng.analytics;

import android.content.Context;

import java.util.Map;

public class MobclickAgent {

    public static class UMAnalyticsConfig {

        public UMAnalyticsConfig(Context context, String appKey, String channel) {
        }

    }

    public static void startWithConfigure(UMAnalyticsConfig config) {
    }

    public static void setDebugMode(boolean debug) {
    }

    public static void setCheckDevice(boolean check) {
    }

    public static void openActivityDurationTrack(boolean open) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onPageStart(String page) {
    }

    public static void onPageEnd(String page) {
    }

    public static void onEvent(Context context, String event, Map<String, String> data) {
    }

    public static void onEvent(Context context, String event) {
    }

}
