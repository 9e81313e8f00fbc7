package com.veltadex.android.model;

import com.google.gson.annotations.SerializedName;

/**
 * A one-line text ad and the article it opens.
 */
public class TextLinkItem {

    private String text;
    @SerializedName("article_id")
    private int articleId;

    public String getText() {
        return text;
    }

    public int getArticleId() {
        return articleId;
    }
}
