package com.veltadex.android.guokrcollection.io.data;

/**
 * 精选头图.
 * <p/>
 * Filled by Gson from an item of jingxuan_head: the article it opens, its picture and title.
 */
public class Lucky {
    private int article_id;
    private String picture;
    private String custom_title;
}
