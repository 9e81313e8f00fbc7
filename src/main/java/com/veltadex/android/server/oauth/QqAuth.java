/*
 * Fills a ThirdPartyAuth from QQ's maps: the openid becomes the uid, and the nickname comes from
 * screen_name in the profile step.
 */
package com.veltadex.android.server.oauth;

import com.veltadex.android.core.util.DebugLog;

import java.util.Map;

class QqAuth extends PlatformAuth {

    @Override
    public void parseVerifyInfo(Map<String, String> info) {
        // A null map throws here, and a missing key leaves its field null.
        DebugLog.debug(this, "parse verify info with keys " + info.keySet().toString());
        auth.setAccessToken(info.get("access_token"));
        auth.setExpiresIn(info.get("expires_in"));
        auth.setUid(info.get("openid"));
    }

    @Override
    public void parsePlatformInfo(Map<String, String> info) {
        DebugLog.debug(this, "parse platform info with keys " + info.keySet().toString());
        auth.setNickname(info.get("screen_name"));
    }

}
