package com.veltadex.android.core.hotfix;

import d.c.GET;
import d.c.Query;

import com.veltadex.android.core.hotfix.patch.PatchInfo;

import e.Observable;

public interface PatchApi {

    @GET(value = "https://patch-server.example/apis/patch")
    Observable<PatchInfo> fetchPatch(@Query(value = "name") String patchName,
                                     @Query(value = "version") String appVersion,
                                     @Query(value = "channel") String channel);
}
