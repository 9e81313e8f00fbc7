// Stand-in for Umeng social's UMShareAPI (com.umeng.socialize, not served by any registry). Sign-in
// completes at once, without network, with an identity made from the platform's name (e.g. uid
// "qq-uid", nickname "qq user"), so the app's own login goes on against its server.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

public class UMShareAPI {

    private static final UMShareAPI INSTANCE = new UMShareAPI();

    public static UMShareAPI get(Context context) {
        return INSTANCE;
    }

    public void doOauthVerify(Activity activity, SHARE_MEDIA media, UMAuthListener listener) {
        listener.onComplete(media, 0, identity(media));
    }

    public void getPlatformInfo(Activity activity, SHARE_MEDIA media, UMAuthListener listener) {
        listener.onComplete(media, 2, identity(media));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * The keys each platform's sign-in gives, in one map.
     */
    private static Map<String, String> identity(SHARE_MEDIA media) {
        String name = media.name().toLowerCase();
        Map<String, String> data = new HashMap<>();
        data.put("access_token", name + "-access-token");
        data.put("refresh_token", name + "-refresh-token");
        data.put("expires_in", "7776000");
        data.put("uid", name + "-uid");
        data.put("openid", name + "-uid");
        data.put("unionid", name + "-uid");
        data.put("screen_name", name + " user");
        data.put("nickname", name + " user");
        data.put("result", "{\"screen_name\":\"" + name + " user\"}");
        return data;
    }

}
