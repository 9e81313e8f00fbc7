package com.veltadex.android.model;

/**
 * JSON body of token-init-daily.json: {"token": ...}.
 */
public class DailyToken {

    private String token;

    public void setToken(String token) {
        this.token = token;
    }
}
