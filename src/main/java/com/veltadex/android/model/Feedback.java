/*
 * Plain holder of one feedback entry: its text, author ukey, email address and creation time. The
 * snake_case fields match their keys by name. date_created is a String here, so no date parsing or
 * formatting happens in this class.
 */
package com.veltadex.android.model;

public class Feedback {

    private String content;
    private String ukey_author;
    private String email_address;
    private String date_created;

    @Override
    public String toString() {
        // Prints the email address in full, so logging this object writes that address to the log.
        return new StringBuilder().
                append("Feedback").
                append("{content='").append(content).
                append("', ukey_author='").append(ukey_author).
                append("', email_address='").append(email_address).
                append("', date_created='").append(date_created).
                append("'}").
                toString();
    }

    public String getDate_created() {
        return date_created;
    }

    public void setDate_created(String date_created) {
        this.date_created = date_created;
    }

    public String getEmail_address() {
        return email_address;
    }

    public void setEmail_address(String email_address) {
        this.email_address = email_address;
    }

    public String getUkey_author() {
        return ukey_author;
    }

    public void setUkey_author(String ukey_author) {
        this.ukey_author = ukey_author;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
