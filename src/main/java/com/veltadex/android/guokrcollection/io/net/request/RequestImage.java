/*
 * Passes every argument straight to Volley's ImageRequest, which decodes the reply into a Bitmap
 * with the given config, scaled down to fit maxWidth and maxHeight where those are not 0.
 */
package com.veltadex.android.guokrcollection.io.net.request;

import android.graphics.Bitmap;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.ImageRequest;

/**
 * Image请求
 *
 */
public class RequestImage extends ImageRequest{

    public RequestImage(String url, Listener<Bitmap> listener, int maxWidth, int maxHeight, Bitmap.Config decodeConfig,
            ErrorListener errorListener) {
        super(url, listener, maxWidth, maxHeight, decodeConfig, errorListener);
    }
}
