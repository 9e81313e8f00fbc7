/*
 * Gson target for the user's bound third-party accounts, with one Item per provider. A provider
 * absent from the JSON stays null.
 */
package com.veltadex.android.model;

import com.google.gson.annotations.SerializedName;

public class BindThirdPartyInfo {

    /**
     * 第三方信息
     */
    public static class Item {
        @SerializedName("oauth2_nickname")
        public String nickname;

        @SerializedName("oauth2_uid")
        public String uid;

        @SerializedName("access_token")
        public String accessToken;

        /**
         * Boxed Long, so a missing expires_in stays null instead of 0.
         */
        @SerializedName("expires_in")
        public Long expiresIn;
    }

    /**
     * 新浪微博信息
     */
    public Item weibo;

    /**
     * qq信息
     */
    public Item qq;

    /**
     * 微信信息
     */
    public Item weixin;

    /**
     * 豆瓣信息
     */
    public Item douban;
}
