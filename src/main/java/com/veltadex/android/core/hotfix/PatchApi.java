/*
 * Retrofit service for the patch-info request: a GET with name, version and channel query
 * parameters, whose response is delivered as an RxJava Observable of PatchInfo.
 */
package com.veltadex.android.core.hotfix;

import retrofit2.http.GET;
import retrofit2.http.Query;

import com.veltadex.android.core.hotfix.patch.PatchInfo;

import rx.Observable;

public interface PatchApi {

    @GET(value = "https://patch-server.example/apis/patch")
    Observable<PatchInfo> fetchPatch(@Query(value = "name") String patchName,
                                     @Query(value = "version") String appVersion,
                                     @Query(value = "channel") String channel);
}
