package com.veltadex.android.guokrcollection.io.data;

/**
 * 错误信息.
 * <p/>
 * The error_code and error of a response whose ok is false.
 */
public class ErrorInfo {
    private int error_code;
    private String error;

    public void setError_code(int error_code) {
        this.error_code = error_code;
    }

    public void setError(String error) {
        this.error = error;
    }
}
