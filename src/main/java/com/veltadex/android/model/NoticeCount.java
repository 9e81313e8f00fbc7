/*
 * Gson model of the unread notice count, read from the unread_count key.
 */
package com.veltadex.android.model;

import com.google.gson.annotations.SerializedName;

public class NoticeCount {

    @SerializedName("unread_count")
    private int unreadCount;

    public int getUnreadCount() {
        return unreadCount;
    }
}
