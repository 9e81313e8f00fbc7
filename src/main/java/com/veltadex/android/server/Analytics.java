/*
 * Sends analytics through the MobclickAgent SDK from one shared instance. init reads the app key
 * from the application's manifest meta-data and starts the agent with the build's channel;
 * onResume and onPause forward the session lifecycle; page and event calls pass straight to the
 * agent. Page tracking by class covers only the activities and fragments registered in the
 * constructor, and calls for any other class send nothing.
 */
package com.veltadex.android.server;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.veltadex.android.AppSettings;
import com.veltadex.android.core.util.DebugLog;
import com.veltadex.android.ui.activity.AboutActivity;
import com.veltadex.android.ui.activity.BrowserActivity;
import com.veltadex.android.ui.activity.RecommendAppActivity;
import com.veltadex.android.ui.fragment.ArticleDetailFragment;
import com.veltadex.android.ui.fragment.FavoriteFragment;
import com.veltadex.android.ui.fragment.HomeFragment;
import com.veltadex.android.ui.fragment.SettingFragment;
import com.veltadex.android.ui.fragment.SplashFragment;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class Analytics {

    private static class SingletonHolder {
        public static final Analytics instance = new Analytics();
    }

    public static Analytics getInstance() {
        return SingletonHolder.instance;
    }

    private String appKey;
    /**
     * Class-to-page-name table, filled once in the constructor; startPage and endPage look names
     * up only here.
     */
    private Map<Class, String> pageNames = new HashMap<>();

    private Analytics() {
        pageNames.put(AboutActivity.class, "AboutActivity");
        pageNames.put(BrowserActivity.class, "BrowserActivity");
        pageNames.put(RecommendAppActivity.class, "RecommendAppActivity");

        pageNames.put(ArticleDetailFragment.class, "ArticleDetailFragment");
        pageNames.put(FavoriteFragment.class, "FavoriteFragment");
        pageNames.put(HomeFragment.class, "HomeFragment");
        pageNames.put(SettingFragment.class, "SettingFragment");
        pageNames.put(SplashFragment.class, "SplashFragment");
    }

    /**
     * Reads one string from the application's meta-data; if the package cannot be found, the
     * exception is printed and null is returned.
     */
    private String readMetaData(Context context, String key) {
        String value = null;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(),
                    PackageManager.GET_META_DATA);
            value = info.metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return value;
    }

    /**
     * The key and channel are given to the agent before it starts, and automatic activity duration
     * tracking is then turned off, leaving page timing to startPage and endPage.
     */
    public void init(Context context) {
        appKey = readMetaData(context, "UMENG_APPKEY");

        MobclickAgent.UMAnalyticsConfig config = new MobclickAgent.UMAnalyticsConfig(
                context, appKey, AppSettings.channel);

        MobclickAgent.startWithConfigure(config);
        MobclickAgent.setDebugMode(false);
        MobclickAgent.setCheckDevice(false);
        MobclickAgent.openActivityDurationTrack(false);
    }

    public void onResume(Context context) {
        MobclickAgent.onResume(context);
    }

    public void onPause(Context context) {
        MobclickAgent.onPause(context);
    }

    public void onAppStart(Context context) {
    }

    private String getPageName(Class c) {
        return pageNames.get(c);
    }

    /**
     * A class with no registered name sends nothing; endPage follows the same rule, so starts and
     * ends stay paired.
     */
    public void startPage(Class c) {
        String pageName = getPageName(c);
        if (pageName != null) {
            onPageStart(pageName);
        }
    }

    public void endPage(Class c) {
        String pageName = getPageName(c);
        if (pageName != null) {
            onPageEnd(pageName);
        }
    }

    public void onPageStart(String page) {
        MobclickAgent.onPageStart(page);
    }

    public void onPageEnd(String page) {
        MobclickAgent.onPageEnd(page);
    }

    /**
     * Writes the event name and every data pair to the debug log before sending; data is iterated,
     * so it cannot be null.
     */
    public void logEvent(Context context, String event, Map<String, String> data) {
        DebugLog.info("MobclickTest", "event=" + event);
        for (Map.Entry<String, String> entry : data.entrySet()) {
            DebugLog.info("MobclickTest", "      data key=" + entry.getKey() + " value=" + entry.getValue());
        }

        MobclickAgent.onEvent(context, event, data);
    }

    /**
     * Sends the event without data and without debug logging.
     */
    public void logEvent(Context context, String event) {
        MobclickAgent.onEvent(context, event);
    }
}
