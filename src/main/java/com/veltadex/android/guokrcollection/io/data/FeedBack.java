/*
 * Mutable bean for one feedback entry holding its content, creation date, email address and author
 * ukey, all as strings with plain getters and setters.
 */
package com.veltadex.android.guokrcollection.io.data;

/**
 * 反馈信息.
 * <p/>
 */
public class FeedBack {
    private String content;
    /**
     * Kept as a String, unlike the long dates in Article, so no parsing or format check happens
     * here.
     */
    private String date_created;
    private String email_address;
    private String ukey_author;

    public String getContent() {
        return content;
    }

    public String getDate_created() {
        return date_created;
    }

    public String getEmail_address() {
        return email_address;
    }

    public String getUkey_author() {
        return ukey_author;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDate_created(String date_created) {
        this.date_created = date_created;
    }

    public void setEmail_address(String email_address) {
        this.email_address = email_address;
    }

    public void setUkey_author(String ukey_author) {
        this.ukey_author = ukey_author;
    }
}
