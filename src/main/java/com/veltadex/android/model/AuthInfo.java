/*
 * Gson model of the login result, mapping the snake_case token keys onto fields; the setters let a
 * stored copy be changed and saved again.
 */
package com.veltadex.android.model;

import com.google.gson.annotations.SerializedName;

/**
 * The login answer of auth/oauth.json, also kept in preferences as JSON.
 */
public class AuthInfo {

    @SerializedName("access_token")
    private String accessToken;
    private String ukey;
    private String nickname;
    /**
     * Without this name Gson would look for a refreshtoken key and leave the field null.
     */
    @SerializedName("refresh_token")
    private String refreshtoken;

    /**
     * Lists the access token, ukey and nickname; the refresh token does not appear in the string.
     */
    @Override
    public String toString() {
        return "AuthInfo{" +
                "accessToken='" + accessToken + '\'' +
                ", ukey='" + ukey + '\'' +
                ", nickname='" + nickname + '\'' +
                '}';
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getUkey() {
        return ukey;
    }

    public void setUkey(String ukey) {
        this.ukey = ukey;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getRefreshtoken() {
        return refreshtoken;
    }

    public void setRefreshtoken(String refreshtoken) {
        this.refreshtoken = refreshtoken;
    }
}
