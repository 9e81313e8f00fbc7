/*
 * A Volley request that sends a string parameter map and yields a JSONObject. Volley calls
 * parseNetworkResponse off the main thread to decode the body and build a cache entry, then calls
 * deliverResponse on the main thread to hand the object to the listener. Decoding failures go to
 * the error listener instead.
 */
package com.veltadex.android.guokrcollection.io.net.request;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 带有参数的JSONObject请求
 *
 */
public class JsonObjectParamsRequest extends Request<JSONObject>{
    
    private Listener<JSONObject> listener;
    private Map<String, String> params;

    /**
     * 带参数的JSONObject请求
     * @param method 请求方式
     * @param url 地址
     * @param params 参数
     * @param listener 数据返回监听者
     * @param errorListener 错误监听者
     */
    public JsonObjectParamsRequest(int method, String url, Map<String, String> params,
            Listener<JSONObject> listener, ErrorListener errorListener) {
        super(method, url, errorListener);
        this.params = params;
        this.listener = listener;
    }

    @Override
    protected void deliverResponse(JSONObject json) {
        listener.onResponse(json);
    }
    
    @Override
    protected Map<String, String> getParams() {
        // Volley form-encodes this map as the body for POST and PUT; a null map sends no body.
        return params;
    }

    /**
     * 处理返回的数据转String，再转JSONObject
     */
    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        Response<JSONObject> json;
        try {
            // parseCharset reads the charset from Content-Type and falls back to ISO-8859-1 when
            // none is given.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            json = Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            // A ParseError built from an exception has no networkResponse, so JsonBackHelper
            // reports these failures with its fixed network message.
            json = Response.error(new ParseError(e));
        } catch (JSONException e) {
            json = Response.error(new ParseError(e));
        }
        return json;
    }
}
