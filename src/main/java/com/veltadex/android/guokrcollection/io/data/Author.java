/*
 * Mutable bean describing an author. It holds an Avatar object, a follower count, gender,
 * nickname, title, two url strings, a ukey, and two boolean flags, is_exists and
 * is_title_authorized. Each field has one plain getter and setter, and the flags are read through
 * isIs_exists and isIs_title_authorized. Nothing is validated, so unset strings and the avatar
 * stay null while the count and flags stay zero or false.
 */
package com.veltadex.android.guokrcollection.io.data;

import com.veltadex.android.model.User.Avatar;

/**
 * 作者信息.
 * <p/>
 */
public class Author {
    /**
     * Avatar is a nested type of the User class in the model package, not of the User class in
     * this package.
     */
    private Avatar avatar;
    private int followers_count;
    private String gender;
    private boolean is_exists;
    private boolean is_title_authorized;
    private String nickname;
    private String resource_url;
    private String title;
    private String ukey;
    private String url;

    public Avatar getAvatar() {
        return avatar;
    }

    public int getFollowers_count() {
        return followers_count;
    }

    public String getGender() {
        return gender;
    }

    public String getNickname() {
        return nickname;
    }

    public String getResource_url() {
        return resource_url;
    }

    public String getTitle() {
        return title;
    }

    public String getUkey() {
        return ukey;
    }

    public String getUrl() {
        return url;
    }

    public boolean isIs_exists() {
        return is_exists;
    }

    public boolean isIs_title_authorized() {
        return is_title_authorized;
    }

    public void setAvatar(Avatar avatar) {
        this.avatar = avatar;
    }

    public void setFollowers_count(int followers_count) {
        this.followers_count = followers_count;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setIs_exists(boolean is_exists) {
        this.is_exists = is_exists;
    }

    public void setIs_title_authorized(boolean is_title_authorized) {
        this.is_title_authorized = is_title_authorized;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setResource_url(String resource_url) {
        this.resource_url = resource_url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUkey(String ukey) {
        this.ukey = ukey;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
