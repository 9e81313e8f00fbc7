/*
 * Receives the outcome of a request: a server error, a network failure, server data by request
 * code, or cached database data.
 */
package com.veltadex.android.guokrcollection.io.net;

public interface DataBackListener {

    void onRequestError(String requestCode, Object object);

    void onNetError(String message);

    void onDataBack(String requestCode, Object data);

    void onDateBackByDB(Object data);
}
