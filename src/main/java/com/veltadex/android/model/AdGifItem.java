package com.veltadex.android.model;

/**
 * A list ad shown as three images.
 */
public class AdGifItem {

    public int articleId;
    public String image1;
    public String image2;
    public String image3;
}
