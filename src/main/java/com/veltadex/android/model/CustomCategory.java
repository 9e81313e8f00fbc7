package com.veltadex.android.model;

/**
 * A home tab: key is the article category, ordinal its tab position.
 */
public class CustomCategory {

    private String key;
    private String title;
    private int ordinal;

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public int getOrdinal() {
        return ordinal;
    }
}
