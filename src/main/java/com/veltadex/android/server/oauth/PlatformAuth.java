/*
 * Base for per-platform parsers. Each instance owns one ThirdPartyAuth, which subclasses fill from
 * SDK maps and which getAuth returns as the same mutable object.
 */
package com.veltadex.android.server.oauth;

import com.veltadex.android.model.ThirdPartyAuth;

import java.util.Map;

abstract class PlatformAuth {

    protected ThirdPartyAuth auth;

    public PlatformAuth() {
        auth = new ThirdPartyAuth();
    }

    public abstract void parseVerifyInfo(Map<String, String> info);

    public abstract void parsePlatformInfo(Map<String, String> info);

    public ThirdPartyAuth getAuth() {
        return auth;
    }

}
