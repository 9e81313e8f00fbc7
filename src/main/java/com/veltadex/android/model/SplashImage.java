package com.veltadex.android.model;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * An open-screen item. spec names the screen shape (ad19201080, ad21601080), time is the display
 * time in ms, handpick_id the article it opens and display its hint text.
 */
public class SplashImage implements Serializable {

    private String spec;
    private String image;
    private String video;
    private int version;
    private int time;
    private int handpick_id;
    private String display;

    public boolean hasImage() {
        return !TextUtils.isEmpty(image);
    }

    public boolean hasVideo() {
        return !TextUtils.isEmpty(video);
    }

    /**
     * Needs a spec and something to show.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(spec) && (hasImage() || hasVideo());
    }

    public String getSpec() {
        return spec;
    }

    public String getImage() {
        return image;
    }

    public String getVideo() {
        return video;
    }

    public int getVersion() {
        return version;
    }

    public int getTime() {
        return time;
    }

    public int getHandpick_id() {
        return handpick_id;
    }

    public String getDisplay() {
        return display;
    }
}
