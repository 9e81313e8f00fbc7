package com.veltadex.android.model;

import java.io.Serializable;

/**
 * A community notice: its text and the URL of the reply it is about.
 */
public class Notification implements Serializable {

    private String content;
    private String url;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
