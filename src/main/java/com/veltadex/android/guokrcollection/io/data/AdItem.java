/*
 * Mutable bean for one advertised app with plain getters and setters and no validation. It holds
 * text for icon, name, summary and url, plus two ints, App_num and ordinal. Unset strings stay
 * null and unset ints stay zero, since nothing assigns defaults.
 */
package com.veltadex.android.guokrcollection.io.data;

/**
 * 广告信息.
 * <p/>
 */
public class AdItem {
    private String App_icon;
    private String App_name;
    private int App_num;
    private String App_summary;
    private String App_url;
    /**
     * Nothing here enforces that ordinals are unique or fall in any range.
     */
    private int ordinal;

    public String getApp_icon() {
        return App_icon;
    }

    public String getApp_name() {
        return App_name;
    }

    public int getApp_num() {
        return App_num;
    }

    public String getApp_summary() {
        return App_summary;
    }

    public String getApp_url() {
        return App_url;
    }

    public int getOrdinal() {
        return ordinal;
    }

    public void setApp_icon(String app_icon) {
        App_icon = app_icon;
    }

    public void setApp_name(String app_name) {
        App_name = app_name;
    }

    public void setApp_num(int app_num) {
        App_num = app_num;
    }

    public void setApp_summary(String app_summary) {
        App_summary = app_summary;
    }

    public void setApp_url(String app_url) {
        App_url = app_url;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }
}
