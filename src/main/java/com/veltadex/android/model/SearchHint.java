package com.veltadex.android.model;

/**
 * The hint shown in the empty search field and the article it opens.
 */
public class SearchHint {

    public String hint;
    public int articleId;
}
