package com.veltadex.android.model;

/**
 * A scalar result, which ApiClient hands on as {"data": ...}.
 */
public class DefaultResult<T> {

    private T data;

    public T getData() {
        return data;
    }
}
