/*
 * Fills a ThirdPartyAuth from Sina's maps, taking the uid and tokens at authorisation and the
 * nickname from a JSON profile string.
 */
package com.veltadex.android.server.oauth;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.veltadex.android.core.util.DebugLog;

import java.util.Map;

class SinaAuth extends PlatformAuth {

    @Override
    public void parseVerifyInfo(Map<String, String> info) {
        DebugLog.debug(this, "parse verify info with keys " + info.keySet().toString());
        auth.setAccessToken(info.get("access_token"));
        auth.setUid(info.get("uid"));
        auth.setRefreshToken(info.get("refresh_token"));
        auth.setExpiresIn(info.get("expires_in"));
    }

    @Override
    public void parsePlatformInfo(Map<String, String> info) {
        // 用户信息以 JSON 字符串形式放在 "result" 中
        DebugLog.debug(this, "parse platform info with keys " + info.keySet().toString());
        // If "result" is missing, is not a JSON object or lacks screen_name, this throws instead
        // of leaving the nickname null, unlike the plain map lookups elsewhere.
        JsonObject result = new JsonParser().parse(info.get("result")).getAsJsonObject();
        auth.setNickname(result.get("screen_name").getAsString());
    }

}
