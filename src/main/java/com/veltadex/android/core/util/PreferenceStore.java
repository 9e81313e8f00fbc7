/*
 * Process-wide typed get/put wrapper over one private SharedPreferences file, reached through
 * getInstance. init(Context) must run before it does anything: until then every put is dropped
 * silently and every get returns the given default, or null, 0 or false. All writes go through one
 * cached Editor and are committed synchronously.
 */
package com.veltadex.android.core.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Wrapper of SharedPreference
 */
public class PreferenceStore {

    public static final String TAG = PreferenceStore.class.getSimpleName();

    /**
     * Holder idiom: the instance is created when getInstance first touches this class, and JVM
     * class initialization makes that happen once.
     */
    private static class SingletonHolder {
        public static PreferenceStore instance = new PreferenceStore();
    }

    public static PreferenceStore getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Key strings for entries in this store, passed to the accessors below.
     */
    public interface PreferenceKeys {
        String KEY_MIGRATE = "migrate";
        String KEY_NIGHT_MODE_ON = "night_mode_on";
        String KEY_REPLY_NOTIFICATION_ON = "reply_notification_on";
        String KEY_PRE_DOWNLOAD_ON = "pre_download_on";
        String KEY_LARGE_FONT_ON = "large_font_on";
        String KEY_PURE_MODE = "pure_mode";
        String KEY_SPLASH_INFO = "splash_info";
        String KEY_CAROUSES_INFO = "carouses_info";
        String KEY_NIGHT_MODE_GUIDE = "night_mode_guide";
        String KEY_AUTH_INFO = "auth_info";
        String KEY_USER_INFO = "user_info";
        String KEY_BIND_INFO = "bind_info";
        String KEY_PATCH_VERSION = "patch_version";
    }

    private SharedPreferences prefs;
    /**
     * Created once in init and reused by every put and remove; each commit writes the changes made
     * since the previous commit.
     */
    private SharedPreferences.Editor editor;
    private boolean initialized = false;

    private PreferenceStore() {
    }

    /**
     * The lint suppression covers storing the result of edit() without committing it here. Calling
     * init again replaces both the preferences and the editor.
     */
    @SuppressLint("CommitPrefEdits")
    public void init(Context context) {
        prefs = context.getSharedPreferences(
                "com.veltadex.android",
                Context.MODE_PRIVATE);
        editor = prefs.edit();
        initialized = true;
    }

    /**
     * Null until init has run.
     */
    public SharedPreferences getPrefs() {
        return prefs;
    }

    public void putString(String key, String value) {
        if (initialized) {
            editor.putString(key, value);
            // commit blocks until the write finishes; its boolean result is ignored.
            editor.commit();
        }
    }

    public String getStringOrDefault(String key, String defaultValue) {
        String result = defaultValue;
        if (initialized) {
            // Reading a key that was stored with a different type throws ClassCastException from
            // SharedPreferences.
            result = prefs.getString(key, defaultValue);
        }
        return result;
    }

    /**
     * Null both for an absent key and before init.
     */
    public String getString(String key) {
        String result = null;
        if (initialized) {
            result = prefs.getString(key, null);
        }
        return result;
    }

    public void putInt(String key, int value) {
        if (initialized) {
            editor.putInt(key, value);
            editor.commit();
        }
    }

    public void putFloat(String key, float value) {
        if (initialized) {
            editor.putFloat(key, value);
            editor.commit();
        }
    }

    public float getFloatOrDefault(String key, float defaultValue) {
        float result = defaultValue;
        if (initialized) {
            result = prefs.getFloat(key, defaultValue);
        }
        return result;
    }

    public int getIntOrDefault(String key, int defaultValue) {
        int result = defaultValue;
        if (initialized) {
            result = prefs.getInt(key, defaultValue);
        }
        return result;
    }

    /**
     * An absent key gives 0, the same as a stored 0; getIntOrDefault can tell them apart.
     */
    public int getInt(String key) {
        int result = 0;
        if (initialized) {
            result = prefs.getInt(key, 0);
        }
        return result;
    }

    public void putLong(String key, long value) {
        if (initialized) {
            editor.putLong(key, value);
            editor.commit();
        }
    }

    public long getLongOrDefault(String key, long defaultValue) {
        long result = defaultValue;
        if (initialized) {
            result = prefs.getLong(key, defaultValue);
        }
        return result;
    }

    public long getLong(String key) {
        long result = 0L;
        if (initialized) {
            result = prefs.getLong(key, 0L);
        }
        return result;
    }

    public void putBoolean(String key, boolean value) {
        if (initialized) {
            editor.putBoolean(key, value);
            editor.commit();
        }
    }

    public boolean getBoolean(String key) {
        boolean result = false;
        if (initialized) {
            result = prefs.getBoolean(key, false);
        }
        return result;
    }

    public boolean getBooleanOrDefault(String key, boolean defaultValue) {
        boolean result = defaultValue;
        if (initialized) {
            result = prefs.getBoolean(key, defaultValue);
        }
        return result;
    }

    public void remove(String key) {
        if (initialized) {
            // Removal is committed at once, like the puts.
            editor.remove(key).commit();
        }
    }

}
