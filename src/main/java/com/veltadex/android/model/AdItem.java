package com.veltadex.android.model;

import com.google.gson.annotations.SerializedName;

/**
 * A feed ad: the article it opens, its picture, the tab it shows in (0 is home, otherwise a
 * CustomCategory ordinal) and its index in that tab.
 */
public class AdItem {

    @SerializedName("article_id")
    private int articleId;
    private String picture;
    private int tab;
    private int index;
    /**
     * Set locally: the ad's position once the ads before it in the same tab are counted.
     */
    private transient int adapterIndex;

    public int getArticleId() {
        return articleId;
    }

    public String getPicture() {
        return picture;
    }

    public int getTab() {
        return tab;
    }

    public int getIndex() {
        return index;
    }

    public void setAdapterIndex(int adapterIndex) {
        this.adapterIndex = adapterIndex;
    }

    public int getAdapterIndex() {
        return adapterIndex;
    }
}
