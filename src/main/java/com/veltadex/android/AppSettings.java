/*
 * Keeps app-wide settings in static fields. init loads five boolean flags from PreferenceStore,
 * reads the package version code and resolves a channel string. The getters return the cached
 * values. Each setter writes its field and then persists it under the same key that init reads.
 * init has to run first: before it, every flag reads false and versionCode and channel stay null.
 * The nested types hold only constants: analytics event names, tracking parameter keys and
 * navigation actions.
 */
package com.veltadex.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.veltadex.android.core.util.ChannelUtil;
import com.veltadex.android.core.util.PreferenceStore;

public class AppSettings {

    public static final int SMALL_LIMIT = 100;
    public static final int LARGE_LIMIT = 150;

    /**
     * Both are set only by init. HandpickApplicationLike reads channel right after init to
     * configure GrowingIO and MagicWindow, so reading it any earlier yields null.
     */
    public static String versionCode;
    public static String channel;

    /**
     * These are cached copies of the stored flags, and the getters return only these fields. A
     * value written to PreferenceStore without going through a setter stays invisible until the
     * next init.
     */
    private static boolean preDownloadOn;

    private static boolean largeFontOn;

    private static boolean replyNotificationOn;
    private static boolean nightModeOn;

    private static boolean pureMode = false;

    public static void init(Context context){
        // The store has to be initialized before the reads below. init does it itself, so callers
        // need no separate setup step.
        PreferenceStore.getInstance().init(context);
        preDownloadOn = PreferenceStore.getInstance().getBooleanOrDefault("pre_download_on", false);
        largeFontOn = PreferenceStore.getInstance().getBooleanOrDefault("large_font_on", false);
        nightModeOn = PreferenceStore.getInstance().getBooleanOrDefault("night_mode_on", false);
        // Unlike the other flags, reply notifications default to on when no value has been stored
        // yet, as on a fresh install.
        replyNotificationOn = PreferenceStore.getInstance().getBooleanOrDefault("reply_notification_on", true);
        pureMode = PreferenceStore.getInstance().getBooleanOrDefault("pure_mode", false);

        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(),
                    0);
            // The integer version code is kept as text, so 4314 becomes "4314".
            versionCode = String.valueOf(packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // If the package lookup fails, versionCode becomes an empty string instead of staying
            // null.
            versionCode = "";
        }
        // The channel is resolved through ChannelUtil and kept for the analytics setup that
        // HandpickApplicationLike runs after init.
        channel = ChannelUtil.getChannel(context, "QDDEV");
    }

    public static boolean isPreDownloadOn() {
        return preDownloadOn;
    }

    public static boolean isLargeFontOn() {
        return largeFontOn;
    }

    public static boolean isNightModeOn() {
        return nightModeOn;
    }

    public static boolean isReplyNotificationOn() {
        return replyNotificationOn;
    }

    public static boolean isPureMode() {
        return pureMode;
    }

    /**
     * Each setter updates the cached field before persisting it. Getters see the new value at
     * once, and the next init reads it back from the same key.
     */
    public static void setPreDownloadOn(boolean preDownloadOn) {
        AppSettings.preDownloadOn = preDownloadOn;
        PreferenceStore.getInstance().putBoolean("pre_download_on", AppSettings.preDownloadOn);
    }

    public static void setLargeFontOn(boolean largeFontOn) {
        AppSettings.largeFontOn = largeFontOn;
        PreferenceStore.getInstance().putBoolean("large_font_on", AppSettings.largeFontOn);
    }

    public static void setNightModeOn(boolean nightModeOn) {
        AppSettings.nightModeOn = nightModeOn;
        PreferenceStore.getInstance().putBoolean("night_mode_on", AppSettings.nightModeOn);
    }

    public static void setReplyNotificationOn(boolean replyNotificationOn) {
        AppSettings.replyNotificationOn = replyNotificationOn;
        PreferenceStore.getInstance().putBoolean("reply_notification_on",
                AppSettings.replyNotificationOn);
    }

    public static void setPureMode(boolean pureMode) {
        AppSettings.pureMode = pureMode;
        PreferenceStore.getInstance().putBoolean("pure_mode", AppSettings.pureMode);
    }

    /**
     * Page names for tracking, as interface constants.
     */
    public interface TrackPages {

        String SPLASH = "splash";

    }

    /**
     * Tracking parameter keys, also as interface constants.
     */
    public interface TrackParams {

        String FROM = "from";

        String CATEGORY = "category";

    }

    /**
     * Analytics event names. Because they are compile-time constants, they are read as
     * AppSettings.AnalyticsEvents.X without creating an instance of this inner class.
     */
    public final class AnalyticsEvents {

        public static final String MAIN_FLOW_TOP = "main_flow_top";

        public static final String FLOW_AD = "flow_ad";

        public static final String TEXT_LINK = "text_link";

        public static final String ARTICLE_BOTTOM_AD = "article_bottom_ad";

        public static final String SPLASH_ENTER_ARTICLE = "splash_enter_article";

        public static final String HOME_CAROUSEL_ENTER_ARTICLE = "home_carousel_enter_article";

        public static final String HOME_LIST_ENTER_ARTICLE = "home_list_enter_article";

        public static final String HOME_LOAD_LIST = "home_load_list";

        public static final String HOME_REFRESH_LIST = "home_refresh_list";

        public static final String HOME_ENTER_CATEGORY = "home_enter_category";

        public static final String CATEGORY_ARTICLE = "category_article";

        public static final String ARTICLE_SLIDE_ARTICLE = "article_slide_article";

        public static final String ARTICLE_COLLECT_SUCCESS = "article_collect_success";

        public static final String ARTICLE_COLLECT_CANCEL = "article_collect_cancel";

        public static final String ARTICLE_ENTER_WEB = "article_enter_web";

        public static final String ARTICLE_SHARE = "article_share";

        public static final String ARTICLE_SHARE_WEIXIN = "article_share_weixin";

        public static final String ARTICLE_SHARE_PENGYOUQUAN = "article_share_pengyouquan";

        public static final String ARTICLE_SHARE_WEIBO = "article_share_weibo";

        public static final String ARTICLE_SHARE_QQ = "article_share_qq";

        public static final String ARTICLE_SHARE_YOUDAO = "article_share_youdao";

        public static final String ARTICLE_ENTER_RELATIVE = "article_enter_relative";

        public static final String SIDEBAR_ENTER_COLLECTION = "sidebar_enter_collection";

        public static final String SETTING_FONT_ON = "setting_font_on";

        public static final String SETTING_DOWNLOAD_ON = "setting_download_on";

        public static final String SETTING_NIGHT_MODE_ON = "setting_night_mode_on";

        public static final String SETTING_REPLY_NOTIFY_ON = "setting_reply_notify_on";

        public static final String SEARCH = "search";

        public static final String SEARCH_KEYWORDS = "search_keywords";

        public static final String TOP_BANNER = "top_banner";

        /**
         * Parameter keys that go with the events above.
         */
        public final class EventParams {

            public static final String ARTICLE_ID = "article_id";

            public static final String POSITION = "position";

            public static final String CATEGORY = "category";

            public static final String FROM = "from";

            public static final String TO = "to";

            public static final String STYLE = "style";

            public static final String TYPE = "type";

            public static final String KEYWORDS = "keywords";

            public static final String BANNER_INDEX = "banner_index";

            public static final String FLOW_INDEX = "flow_index";

            public static final String TEXT_VALUE = "text_value";

            public static final String LINK_VALUE = "link_value";

            public static final String AD_ID = "ad_id";

            public static final String AD_INDEX = "ad_index";

        }

    }

    /**
     * Navigation actions as plain enum constants; no behaviour is attached to them here.
     */
    public enum NavigationAction {

        CHANGE_FRAGMENT,

        CHANGE_ACTIVITY,

        TO_CATEGORY_TAB,

        SHOW_SHARE_DIALOG,

        SHOW_ALL_NOTIFICATIONS

    }

}
