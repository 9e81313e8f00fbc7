// Stand-in for the Douban OAuth2 sign-in (a web flow against douban.com, which can't be had here).
// Sign-in completes at once, without network, with an identity made from the platform's name, as
// the Umeng sign-in stand-in does, so the app's own login goes on against its server.
package com.veltadex.android.server.oauth.auth;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class DoubanOAuth {

    public interface Callback {

        void onSuccess(Map<String, String> data);

        void onError(Throwable error);

        void onCancel();

    }

    private static final DoubanOAuth INSTANCE = new DoubanOAuth();

    public static DoubanOAuth getInstance() {
        return INSTANCE;
    }

    public void login(Activity activity, Callback callback) {
        Map<String, String> data = new HashMap<>();
        data.put("douban_user_id", "douban-uid");
        data.put("name", "douban user");
        data.put("access_token", "douban-access-token");
        data.put("refresh_token", "douban-refresh-token");
        data.put("expires_in", "604800");
        callback.onSuccess(data);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

}
