/*
 * Gson model of one recommended app that maps the server's capitalised App_* keys onto camel-case
 * fields and exposes them through getters only.
 */
package com.veltadex.android.model;

import com.google.gson.annotations.SerializedName;

/**
 * A recommended app. App_num is boxed so an item without it can be told apart.
 */
public class AppRecommendation {

    @SerializedName("App_name")
    private String appName;
    @SerializedName("App_summary")
    private String appSummary;
    @SerializedName("App_icon")
    private String appIcon;
    @SerializedName("App_url")
    private String appUrl;
    @SerializedName("App_num")
    private Integer appNum;

    public String getAppName() {
        return appName;
    }

    public String getAppSummary() {
        return appSummary;
    }

    public String getAppIcon() {
        return appIcon;
    }

    public String getAppUrl() {
        return appUrl;
    }

    /**
     * Null when the JSON has no App_num, so unboxing it straight into an int would throw.
     */
    public Integer getAppNum() {
        return appNum;
    }
}
