package com.veltadex.android.model;

import com.google.gson.Gson;

import retrofit2.adapter.rxjava.HttpException;

/**
 * The body of an API error: {"error_code": "200004", "error": "..."}.
 */
public class Error {

    private String error_code;
    private String error;

    /**
     * The error code of an HTTP error's body, null for other failures or an unreadable body.
     */
    public static String parseErrorCode(Throwable throwable) {
        if (throwable instanceof HttpException) {
            try {
                String body = ((HttpException) throwable).response().errorBody().string();
                return new Gson().fromJson(body, Error.class).getError_code();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public String getError_code() {
        return error_code;
    }

    public String getError() {
        return error;
    }
}
