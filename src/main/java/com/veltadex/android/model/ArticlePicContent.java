/*
 * Holds a picture article's text and its list of picture items, which Gson maps from the content
 * and pics keys. It also derives a flat list of image URLs on the first request for it. That list
 * is built once from picItems and then cached, so it does not follow later changes to picItems.
 */
package com.veltadex.android.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ArticlePicContent implements Serializable {

    public static final long serialVersionUID = -7817969810776010000L;

    @SerializedName("content")
    private String content;
    @SerializedName("pics")
    private List<ArticlePicItem> picItems;

    /**
     * Lazy cache filled by getImageUrls. It is serialized along with the object, so a deserialized
     * instance keeps the list it had.
     */
    private ArrayList<String> imageUrls;


    /***********************************************
     * Getter & Setter
     ***********************************************/

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public List<ArticlePicItem> getPicItems() {
        return picItems;
    }

    public void setPicItems(List<ArticlePicItem> picItems) {
        this.picItems = picItems;
    }

    public ArrayList<String> getImageUrls() {
        // The list is built only while the cache is null. After that, setPicItems has no effect on
        // the result, and the same mutable list is returned on every call.
        if (imageUrls == null) {
            imageUrls = new ArrayList<>();
            // With no pics the cache becomes an empty list rather than null. An item with a null
            // url adds a null entry.
            if (picItems != null) {
                for (ArticlePicItem item : picItems) {
                    imageUrls.add(item.getUrl());
                }
            }
        }
        return imageUrls;
    }

    /***********************************************
     * Inner structure
     ***********************************************/

    public static class ArticlePicItem implements Serializable {

        public static final long serialVersionUID = -7817969810776010010L;

        //图片链接url
        private String url;
        //图片描述
        private String description;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }
    }
}
