/*
 * Maps each request name to an Integer triple of Volley HTTP method, URL key in APIHelper and a
 * running index, so callers can look up how to send a call by a string. NetManager.requestJson
 * reads slot 0 as the method and slot 1 as the key into APIHelper.URLMAP. The index in slot 2 runs
 * from 0 to 8 in the order the entries are put.
 */
package com.veltadex.android.guokrcollection.io.net;

import com.android.volley.Request;
import com.veltadex.android.guokrcollection.io.net.helper.APIHelper;

import java.util.HashMap;

public class ControlMap {

    /**
     * Request method, URL key and index for each control key.
     */
    private static final HashMap<String, Integer[]> CONTROL_MAP = new HashMap<String, Integer[]>() {
        {
            // The anonymous subclass's instance initializer fills the map once, at class load.
            // Because get hands back these same arrays, a caller that writes into one changes it
            // for every later lookup.
            put(ControlKey.ARTICLE_LIST, new Integer[]{Request.Method.GET, APIHelper.URLKey.ARTICLE_LIST, 0});
            put(ControlKey.ARTICLE_DETAIL, new Integer[]{Request.Method.GET, APIHelper.URLKey.ARTICLE_DETAIL, 1});
            put(ControlKey.REPLY_CREATE, new Integer[]{Request.Method.POST, APIHelper.URLKey.REPLY_CREATE, 2});
            put(ControlKey.REPLY_RETRIEVE, new Integer[]{Request.Method.GET, APIHelper.URLKey.REPLY_RETRIEVE, 3});
            put(ControlKey.REPLY_DELETE, new Integer[]{Request.Method.DELETE, APIHelper.URLKey.REPLY_DELETE, 4});
            put(ControlKey.ADVERTISE_ANDROID_RETRIEVE, new Integer[]{Request.Method.GET, APIHelper.URLKey.ADVERTISE_ANDROID_RETRIEVE, 5});
            put(ControlKey.FEED_BACK, new Integer[]{Request.Method.POST, APIHelper.URLKey.FEED_BACK, 6});
            put(ControlKey.ARTICLE_LUCKY, new Integer[]{Request.Method.GET, APIHelper.URLKey.ARTICLE_LUCKY, 7});
            put(ControlKey.WELCOME_ADVERTISEMENT, new Integer[]{Request.Method.GET, APIHelper.URLKey.WELCOME_ADVERTISEMENT, 8});
        }
    };


    /**
     * Returns null for any name never put, such as a misspelled key. NetManager.requestJson then
     * throws NullPointerException on the [0] index before anything is queued.
     */
    public static final Integer[] get(String controlKey) {
        return CONTROL_MAP.get(controlKey);
    }

    /**
     * These strings are the map keys. Two constants with the same value would share one entry, and
     * the later put would win.
     */
    public interface ControlKey {
        public static final String ARTICLE_LIST = "article_list";

        public static final String ARTICLE_DETAIL = "article_detail";

        public static final String REPLY_CREATE = "reply_create";

        public static final String REPLY_RETRIEVE = "reply_retrieve";

        public static final String REPLY_DELETE = "reply_delete";

        public static final String ADVERTISE_ANDROID_RETRIEVE = "advertise_android_retrieve";

        public static final String FEED_BACK = "feed_back";

        public static final String ARTICLE_LUCKY = "article_lucky";

        public static final String WELCOME_ADVERTISEMENT = "welcome_advertisement";
    }
}
