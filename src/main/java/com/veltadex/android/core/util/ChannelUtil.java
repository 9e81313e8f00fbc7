/*
 * Finds the distribution channel name from three sources in turn: a static in-memory value, the
 * default SharedPreferences entry saved for the current version code, and finally the first APK
 * entry under "META-INF/gkchannel". A channel found in the APK is written back to preferences
 * together with the version code, so after an app update the preference check fails and the APK is
 * read again. Nothing is cached when no source yields a channel, so each later call repeats the
 * APK scan.
 */
package com.veltadex.android.core.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 获取渠道的小道具
 *
 * step 1: 调用 getChannel(Context)
 * step 2: 自动 readPreferencesChannel --> 如果有就返回，没有就调用 readApkChannel
 * step 3: readApkChannel --> 调用 saveChannel 将渠道号保存到 Preferences, 缓存版本号->接口返回
 *
 */
public class ChannelUtil {

    private static final String CHANNEL_KEY = "gkchannel";
    private static final String VERSION_KEY = "gkchannel_version";
    /**
     * Empty until a lookup succeeds; once set, later calls return it without touching preferences
     * or the APK.
     */
    private static String cachedChannel;

    public static String getChannel(Context context) {
        return getChannel(context, "");
    }

    /**
     * defaultChannel is returned only when memory, preferences and APK all come back empty.
     */
    public static String getChannel(Context context, String defaultChannel) {
        String channel = defaultChannel;
        if (!TextUtils.isEmpty(cachedChannel)) {
            channel = cachedChannel;
        } else {
            cachedChannel = readPreferencesChannel(context);
            if (!TextUtils.isEmpty(cachedChannel)) {
                channel = cachedChannel;
            } else {
                // Runs only when preferences had no value for this version code, so the APK zip is
                // opened once per install or update in the normal case.
                cachedChannel = readApkChannel(context, CHANNEL_KEY);
                if (!TextUtils.isEmpty(cachedChannel)) {
                    saveChannel(context, cachedChannel);
                    channel = cachedChannel;
                }
            }
        }

        return channel;
    }

    /**
     * 从Apk中获取各个渠道版本, 格式 META-INF/gkchannel_xxx
     * @param channelKey "gkchannel"
     */
    private static String readApkChannel(Context context, String channelKey) {
        // sourceDir is the installed APK path, opened as a zip to look for the channel marker
        // entry.
        String apkFile = context.getApplicationInfo().sourceDir;
        ZipFile zipFile = null;
        String channel = "";
        String prefix = "META-INF/" + channelKey;
        try {
            zipFile = new ZipFile(apkFile);
            Enumeration<?> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = ((ZipEntry) entries.nextElement());
                String entryName = entry.getName();
                // The first entry in zip order with the prefix wins; later marker entries are
                // ignored.
                if (entryName.startsWith(prefix)) {
                    channel = entryName;
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The channel is everything after the first underscore: "META-INF/gkchannel_store_a"
        // splits into three parts and gives "store_a". No match, or a name without an underscore,
        // gives fewer than two parts and an empty channel.
        String[] s = channel.split("_");
        if (s.length >= 2) {
            channel = channel.substring(s[0].length() + 1);
        } else {
            channel = "";
        }
        return channel;
    }

    /**
     * 把渠道写入 preferences
     */
    private static void saveChannel(Context context, String channel) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(CHANNEL_KEY, channel);
        // Storing the version code lets readPreferencesChannel discard this value once the app
        // version changes.
        editor.putInt(VERSION_KEY, getVersionCode(context));
        // commit writes synchronously, so the value is on disk when getChannel returns.
        editor.commit();
    }

    /**
     * 如果APP有更新，那么 preferences 也需要更新
     */
    private static String readPreferencesChannel(Context context) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int currentVersionCode = getVersionCode(context);
        // cant get version code
        if (currentVersionCode == -1) {
            return "";
        }
        int cachedVersionCode = defaultSharedPreferences.getInt(VERSION_KEY, -1);
        // not cached
        if (cachedVersionCode == -1) {
            return "";
        }
        // not compatible
        if (currentVersionCode != cachedVersionCode) {
            return "";
        }

        return defaultSharedPreferences.getString(CHANNEL_KEY, "");
    }

    private static int getVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // -1 marks failure and is checked by readPreferencesChannel.
            return -1;
        }
    }

}
