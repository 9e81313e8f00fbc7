// Stand-in for MagicWindow's MLink (com.zxinsight, not served by any registry). It keeps the
// registered callbacks by key; router(uri) hands a link to the callback registered under the link's
// last path segment (e.g. app://mlink/webswich?articleId=1), with the link's query parameters as
// its params, or to the default callback when no key matches. There are no deferred links, so
// checkYYB finds none.
package com.zxinsight;

import android.content.Context;
import android.net.Uri;

import com.zxinsight.mlink.MLinkCallback;

import java.util.HashMap;
import java.util.Map;

public class MLink {

    private static MLink instance;

    private final Context context;
    private final Map<String, MLinkCallback> callbacks = new HashMap<>();
    private MLinkCallback defaultCallback;

    private MLink(Context context) {
        this.context = context;
    }

    public static synchronized MLink getInstance(Context context) {
        if (instance == null) {
            instance = new MLink(context.getApplicationContext());
        }
        return instance;
    }

    public void registerDefault(MLinkCallback callback) {
        defaultCallback = callback;
    }

    public void register(String key, MLinkCallback callback) {
        callbacks.put(key, callback);
    }

    public void router(Uri uri) {
        MLinkCallback callback = callbacks.get(uri.getLastPathSegment());
        if (callback == null) {
            callback = defaultCallback;
        }
        if (callback != null) {
            Map<String, String> params = new HashMap<>();
            for (String name : uri.getQueryParameterNames()) {
                params.put(name, uri.getQueryParameter(name));
            }
            callback.execute(params, uri, context);
        }
    }

    public void checkYYB() {
    }

}
