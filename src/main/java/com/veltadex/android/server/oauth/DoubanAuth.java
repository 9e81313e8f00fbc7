/*
 * Fills a ThirdPartyAuth from the key map Douban's OAuth returns; a missing key sets that field to
 * null.
 */
package com.veltadex.android.server.oauth;

import com.veltadex.android.core.util.DebugLog;

import java.util.Map;

class DoubanAuth extends PlatformAuth {

    /**
     * The log call runs first, so a null map throws before any field is set.
     */
    @Override
    public void parseVerifyInfo(Map<String, String> info) {
        // Douban OAuth 获取到的键：
        // [douban_user_id, name, access_token, refresh_token, expires_in]
        DebugLog.debug(this, "parse verify info with keys " + info.keySet().toString());
        auth.setUid(info.get("douban_user_id"));
        auth.setNickname(info.get("name"));
        auth.setAccessToken(info.get("access_token"));
        auth.setRefreshToken(info.get("refresh_token"));
        auth.setExpiresIn(info.get("expires_in"));
    }

    /**
     * Only logs: loginDouban calls parseVerifyInfo alone, so no profile data is ever read here.
     */
    @Override
    public void parsePlatformInfo(Map<String, String> info) {
        DebugLog.debug(this, "parse platform info with keys " + info.keySet().toString());
    }

}
