/*
 * Bean of a password login's username, password and captcha answer, set and read through plain
 * accessors with no renamed keys.
 */
package com.veltadex.android.model;

/**
 * The form fields of a password login.
 */
public class PasswordAuth {

    private String username;
    private String password;
    private String captcha;
    /**
     * Without a SerializedName, a reflective serializer such as Gson writes this field under the
     * key captcha_rand.
     */
    private String captcha_rand;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getCaptcha() {
        return captcha;
    }

    public void setCaptcha(String captcha) {
        this.captcha = captcha;
    }

    public String getCaptcha_rand() {
        return captcha_rand;
    }

    public void setCaptcha_rand(String captcha_rand) {
        this.captcha_rand = captcha_rand;
    }
}
