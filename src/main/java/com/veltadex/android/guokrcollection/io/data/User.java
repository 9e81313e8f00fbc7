/*
 * Mutable bean for user data, matching the fields listed in the class comment: an access token,
 * expires_in and insert_time as longs, a nickname and a ukey. Each field has one plain getter and
 * setter.
 */
package com.veltadex.android.guokrcollection.io.data;

/**
 * user.
 * <p/>
 * *ukey*
 * access_token
 * insert_time
 * nickname
 * expires_in
 */
public class User {


    private String access_token;
    /**
     * No expiry check exists in this class; expires_in and insert_time are both stored exactly as
     * set, with no conversion.
     */
    private long expires_in;
    private long insert_time;
    private String nickname;
    private String ukey;

    public String getAccess_token() {
        return access_token;
    }

    public long getExpires_in() {
        return expires_in;
    }

    public long getInsert_time() {
        return insert_time;
    }

    public String getNickname() {
        return nickname;
    }

    public String getUkey() {
        return ukey;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public void setExpires_in(long expires_in) {
        this.expires_in = expires_in;
    }

    public void setInsert_time(long insert_time) {
        this.insert_time = insert_time;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setUkey(String ukey) {
        this.ukey = ukey;
    }
}
