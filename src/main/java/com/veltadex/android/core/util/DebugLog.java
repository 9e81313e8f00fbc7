package com.veltadex.android.core.util;

import android.util.Log;

import com.veltadex.android.BuildConfig;

/**
 * Log wrapper. The tag is the string itself, or the simple class name of any other object.
 * debug and info are written only in debug builds; warn and error always.
 */
public class DebugLog {

    public static void LOGD(Object tag, String message) {
        debug(tag, message);
    }

    public static void debug(Object tag, String message) {
        if (BuildConfig.DEBUG) {
            Log.d(tagOf(tag), message);
        }
    }

    public static void info(Object tag, String message) {
        if (BuildConfig.DEBUG) {
            Log.i(tagOf(tag), message);
        }
    }

    public static void warn(Object tag, String message) {
        Log.w(tagOf(tag), message);
    }

    public static void error(Object tag, String message) {
        Log.e(tagOf(tag), message);
    }

    public static void error(Object tag, String message, Throwable throwable) {
        Log.e(tagOf(tag), message, throwable);
    }

    private static String tagOf(Object tag) {
        return tag instanceof String ? (String) tag : tag.getClass().getSimpleName();
    }

}
