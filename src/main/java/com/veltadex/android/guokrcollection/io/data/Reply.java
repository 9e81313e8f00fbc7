package com.veltadex.android.guokrcollection.io.data;

/**
 * 回复.
 * <p/>
 * Filled by Gson from reply.json's result.
 */
public class Reply {
    private int id;
    private String html;
    private String date_created;
    private Author author;
}
