/*
 * Fills a ThirdPartyAuth from Weixin's maps; unionid becomes the uid, while openid is kept in its
 * own field.
 */
package com.veltadex.android.server.oauth;

import com.veltadex.android.core.util.DebugLog;

import java.util.Map;

class WeixinAuth extends PlatformAuth {

    @Override
    public void parseVerifyInfo(Map<String, String> info) {
        // A null map is skipped and leaves earlier fields untouched, whereas the other parsers
        // throw on null.
        if (info != null) {
            DebugLog.debug(this, "parse verify info with keys " + info.keySet().toString());
            auth.setAccessToken(info.get("access_token"));
            auth.setUid(info.get("unionid"));
            auth.setOpenid(info.get("openid"));
            auth.setRefreshToken(info.get("refresh_token"));
            auth.setExpiresIn(info.get("expires_in"));
        }
    }

    @Override
    public void parsePlatformInfo(Map<String, String> info) {
        // Same null guard as the verify step; only the nickname is taken from the profile map.
        if (info != null) {
            DebugLog.debug(this, "parse platform info with keys " + info.keySet().toString());
            auth.setNickname(info.get("nickname"));
        }
    }

}
