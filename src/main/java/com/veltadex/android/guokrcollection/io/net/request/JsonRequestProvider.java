/*
 * Builds RequestJson objects whose success and error callbacks both go to one JsonBackHelper. GET
 * and DELETE move the parameters into the query string and send no body parameters, while POST
 * keeps the address and sends them as the form body. Any other method returns null, so callers
 * must check before queueing.
 */
package com.veltadex.android.guokrcollection.io.net.request;

import android.net.Uri;

import com.android.volley.Request.Method;
import com.veltadex.android.guokrcollection.io.net.helper.JsonBackHelper;

import java.util.Map;

/**
 * 所有请求的入口
 *
 */
public class JsonRequestProvider {
    
    /**
     * @param method 请求的方式，参见{@link com.android.volley.Request.Method}
     * @param url 地址，参数可以直接放到此处，注意换行符的问题
     * @param params 参数，Get方式不需要传params，可以直接放到url处
     * @param jsonBackHelper json响应观察者，请求结果的处理在其回调方法中
     * 
     * @return RequestJson
     * @see RequestJson，com.android.volley.Request
     */
    public static RequestJson getRequest(int method, String url, Map<String, String> params, JsonBackHelper jsonBackHelper){
        RequestJson json = null;
        String tempUrl = null;
        switch (method) {
            case Method.GET:
                tempUrl = appendParams(url, params);
                json = new RequestJson(method, tempUrl, null, jsonBackHelper);
                break;
            case Method.POST:
                json = new RequestJson(Method.POST, url, params, jsonBackHelper);
                break;
            case Method.DELETE:
                tempUrl = appendParams(url, params);
                json = new RequestJson(method, tempUrl, null, jsonBackHelper);
                break;
            default:
                break;
        }
        return json;
    }
    
    /**
     * Example: "a.json" with {id=5, q="x y"} gives "a.json?id=5&q=x%20y", with pairs in the map's
     * iteration order; a null map returns the address unchanged.
     */
    private static String appendParams(String url, Map<String, String> params){
        StringBuilder builder = new StringBuilder(url);
        if(params == null){
            return builder.toString();
        }
        // An empty map still appends the separator here, and the trim at the end removes it again.
        if (url.contains("?")) {
            builder.append("&");
        } else {
            builder.append("?");
        }
        // Keys are appended as given and values URL-encoded, in the map's iteration order.
        for (String string : params.keySet()) {
            builder.append(string).append("=").append(Uri.encode(params.get(string))).append("&");
        }
        // Drops the last character, which is either the trailing & after the final pair or the
        // lone separator.
        return builder.toString().substring(0, builder.length() - 1);
    }
}
