package com.veltadex.android.model;

import com.google.gson.annotations.SerializedName;
import com.veltadex.android.core.util.DateUtil;

/**
 * A reply to an article. type names where it was posted (minisite, group, ask) and goes back to
 * the server as the source parameter.
 */
public class ReplyItem {

    private int id;
    private String type;
    @SerializedName("pick_id")
    private int pickId;
    private String url;
    private String html;
    private User author;
    @SerializedName("likings_count")
    private int likingsCount;
    @SerializedName("current_user_has_liked")
    private boolean hasLiked;
    /**
     * ISO 8601 time, e.g. 2016-05-12T10:22:33+08:00.
     */
    @SerializedName("date_created")
    private String dateCreated;

    /**
     * Relative time such as 今天12:00 or 3天前.
     */
    public String getDateCreatedDisplay() {
        return dateCreated == null ? "" : DateUtil.formatIsoTime(dateCreated);
    }

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public int getPickId() {
        return pickId;
    }

    public String getUrl() {
        return url;
    }

    public String getHtml() {
        return html;
    }

    public User getAuthor() {
        return author;
    }

    public int getLikingsCount() {
        return likingsCount;
    }

    public void setLikingsCount(int likingsCount) {
        this.likingsCount = likingsCount;
    }

    public boolean isHasLiked() {
        return hasLiked;
    }

    public void setHasLiked(boolean hasLiked) {
        this.hasLiked = hasLiked;
    }
}
