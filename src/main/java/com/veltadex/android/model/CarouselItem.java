package com.veltadex.android.model;

import android.text.TextUtils;

import com.veltadex.android.core.util.CarouselCache;

import java.io.Serializable;

/**
 * A home carousel page: the article it opens, its picture and an optional title.
 */
public class CarouselItem implements Serializable {

    private int article_id;
    private String picture;
    private String custom_title;

    /**
     * The article CarouselCache fetched for this item, null until then.
     */
    public Article getArticle() {
        return CarouselCache.getArticle(article_id);
    }

    public boolean isValid() {
        return article_id > 0 && !TextUtils.isEmpty(picture);
    }

    public int getArticle_id() {
        return article_id;
    }

    public String getPicture() {
        return picture;
    }

    public String getCustom_title() {
        return custom_title;
    }
}
