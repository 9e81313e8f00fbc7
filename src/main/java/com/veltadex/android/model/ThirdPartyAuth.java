/*
 * Holds a sign-in platform's credentials (token pair, uid, openid, expiry and nickname), and
 * SerializedName maps the snake_case keys. The copy constructor duplicates all six fields, so a
 * copy can be changed apart from its source. toString leaves both tokens out.
 */
package com.veltadex.android.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A platform's sign-in credentials, sent as the JSON body of auth/oauth.json and
 * auth/oauth2/bind.json.
 */
public class ThirdPartyAuth implements Serializable {

    @SerializedName("access_token")
    private String accessToken;
    private String uid;
    @SerializedName("refresh_token")
    private String refreshToken;
    /**
     * Kept as the string sent; nothing here turns it into a number or a time.
     */
    @SerializedName("expires_in")
    private String expiresIn;
    private String openid;
    private String nickname;

    /**
     * Makes an empty instance that is filled through the setters below.
     */
    public ThirdPartyAuth() {

    }

    /**
     * Copies field by field, so auth must not be null. The fields are immutable strings, so the
     * copy shares nothing mutable with auth.
     */
    public ThirdPartyAuth(ThirdPartyAuth auth) {
        accessToken = auth.accessToken;
        uid = auth.uid;
        refreshToken = auth.refreshToken;
        expiresIn = auth.expiresIn;
        openid = auth.openid;
        nickname = auth.nickname;
    }

    @Override
    public String toString() {
        return "ThirdPartyAuth{" +
                "uid='" + uid + '\'' +
                ", openid='" + openid + '\'' +
                ", nickname='" + nickname + '\'' +
                ", expiresIn='" + expiresIn + '\'' +
                '}';
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void setExpiresIn(String expiresIn) {
        this.expiresIn = expiresIn;
    }

    public void setOpenid(String openid) {
        this.openid = openid;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
