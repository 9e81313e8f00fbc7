package com.veltadex.android.core.api;

import com.veltadex.android.model.DefaultResult;

import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;

/**
 * 七牛接口
 */
public interface QiniuApi {

    /**
     * 获取七牛上传Token
     * @param accessToken 2.0 token
     */
    @GET("qiniu_token.json")
    Observable<DefaultResult<String>> getQiniuToken(
        @Query("access_token") String accessToken
    );
}
