package com.veltadex.android.server.oauth;

/**
 * A sign-in refused by the platform; errorMessage is the platform's own text, shown as is.
 */
public class OAuthException extends Exception {

    public final String errorMessage;

    public OAuthException(String errorMessage) {
        super(errorMessage);
        this.errorMessage = errorMessage;
    }

}
