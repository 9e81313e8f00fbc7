package com.veltadex.android.model;

/**
 * A suggested search word.
 */
public class SearchRecommendation {

    private String text;

    public String getText() {
        return text;
    }
}
