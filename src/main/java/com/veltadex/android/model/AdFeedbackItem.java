/*
 * Gson-mapped pair of an ordinal and a link, read directly as public fields.
 */
package com.veltadex.android.model;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class AdFeedbackItem {

    @SerializedName("ordinal")
    public int ordinal;
    @SerializedName("link")
    public String link;
}
