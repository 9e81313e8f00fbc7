/*
 * Wraps the server's is_available answer for a nickname check, and reports a missing or null value
 * as false.
 */
package com.veltadex.android.model;

import com.google.gson.annotations.SerializedName;

/**
 * NicknameAvailable
 * 是否可用的本地数据结构
 */
public class NicknameAvailable {

    @SerializedName("is_available")
    private Boolean isAvailable;

    /**
     * Null means the key was absent. It is reported as not available instead of throwing on
     * unboxing.
     */
    public boolean getAvailable () {
        return isAvailable != null && isAvailable.booleanValue();
    }

    public void setAvailable (Boolean isAvailable) {
        this.isAvailable = isAvailable;
    }

    @Override
    public String toString() {
        return "NicknameAvailable{" +
                "isAvailable=" + isAvailable +
                '}';
    }
}
