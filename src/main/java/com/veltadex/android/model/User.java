/*
 * Models a community user whose avatar is a nested object of three sizes. getAvatarLarge and
 * getAvatarNormal read through it and return null when it is absent. toString shows the large
 * avatar.
 */
package com.veltadex.android.model;

/**
 * A community user: {ukey, nickname, avatar: {large, normal, small}}. Also kept in preferences as
 * JSON.
 */
public class User {

    private String ukey;
    private String nickname;
    private Avatar avatar;

    /**
     * Null when the user has no avatar.
     */
    public String getAvatarLarge() {
        return avatar == null ? null : avatar.large;
    }

    public String getAvatarNormal() {
        return avatar == null ? null : avatar.normal;
    }

    @Override
    public String toString() {
        return "User{" +
                "ukey='" + ukey + '\'' +
                ", nickname='" + nickname + '\'' +
                ", avatar=" + getAvatarLarge() +
                '}';
    }

    public String getUkey() {
        return ukey;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public Avatar getAvatar() {
        return avatar;
    }

    /**
     * Replacing the avatar changes what getAvatarLarge, getAvatarNormal and toString report.
     */
    public void setAvatar(Avatar avatar) {
        this.avatar = avatar;
    }

    /**
     * Holds the avatar image URLs by size. Only normal has a getter; User reads large directly,
     * which Java allows for a nested class's private fields.
     */
    public static class Avatar {

        private String large;
        private String normal;
        private String small;

        public String getNormal() {
            return normal;
        }

        public void setLarge(String large) {
            this.large = large;
        }

        public void setNormal(String normal) {
            this.normal = normal;
        }

        public void setSmall(String small) {
            this.small = small;
        }
    }
}
