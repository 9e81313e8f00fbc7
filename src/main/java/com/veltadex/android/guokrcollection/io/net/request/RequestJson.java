/*
 * Passes one JsonBackHelper as both success and error listener, so every outcome of the request
 * reaches that helper and its DataBackListener.
 */
package com.veltadex.android.guokrcollection.io.net.request;

import com.veltadex.android.guokrcollection.io.net.helper.JsonBackHelper;

import java.util.Map;

/**
 * Json请求
 *
 */
public class RequestJson extends JsonObjectParamsRequest{

    public RequestJson(int method, String url, Map<String, String> params, JsonBackHelper jsonBackHelper) {
        super(method, url, params, jsonBackHelper, jsonBackHelper);
    }

}
