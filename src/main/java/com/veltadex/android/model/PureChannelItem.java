/*
 * Gson-mapped channel entry that pairs a nullable ordinal with the channel name read from
 * channel_name. It is a mutable bean with accessors and a toString for logs.
 */
package com.veltadex.android.model;

import com.google.gson.annotations.SerializedName;

public class PureChannelItem {

    /**
     * Boxed Integer, so a missing ordinal stays null. Unboxing it into an int throws
     * NullPointerException, so check for null before comparing.
     */
    private Integer ordinal;

    @SerializedName("channel_name")
    private String channelName;

    /***********************************************
     * Override
     ***********************************************/

    @Override
    public String toString() {
        // Prints a null ordinal as null and wraps the channel name in quotes, so surrounding
        // whitespace in the name stays visible.
        final StringBuilder sb = new StringBuilder("PureChannelItem{");
        sb.append("ordinal=").append(ordinal);
        sb.append(", channelName='").append(channelName).append('\'');
        sb.append('}');
        return sb.toString();
    }

    /***********************************************
     * Getter & Setter
     ***********************************************/

    public Integer getOrdinal() {
        return ordinal;
    }

    public void setOrdinal(Integer ordinal) {
        this.ordinal = ordinal;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }
}
