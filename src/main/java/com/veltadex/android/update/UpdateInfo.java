package com.veltadex.android.update;

import com.google.gson.annotations.SerializedName;

/**
 * The latest release as the API tells it. forceUpdate is not sent: the app sets it when its own
 * version is below leastVersion.
 */
public class UpdateInfo {

    private int version;

    @SerializedName("least_version")
    private int leastVersion;

    @SerializedName("version_name")
    private String versionName;

    private String desc;

    private String url;

    private boolean forceUpdate;

    public int getVersion() {
        return version;
    }

    public int getLeastVersion() {
        return leastVersion;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getDesc() {
        return desc;
    }

    public String getUrl() {
        return url;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }
}
