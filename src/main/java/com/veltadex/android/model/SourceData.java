package com.veltadex.android.model;

import java.io.Serializable;

/**
 * The source an article comes from (source_data in the article JSON). key lists its articles.
 */
public class SourceData implements Serializable {

    private String key;
    private String title;
    private String summary;
    private String image;

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public String getImage() {
        return image;
    }
}
