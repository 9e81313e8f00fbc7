/*
 * Declares the Retrofit endpoints under auth/ for signing in and managing an account. Each returns
 * an RxJava Observable except one, which returns a Call. Sign-in and token refresh all go to
 * auth/oauth.json with client_id, timestamp and signature as query parameters, and they differ by
 * grant_type and by what travels in the body. Most of the account calls take an access token as a
 * query parameter instead.
 */
package com.veltadex.android.core.api;

import com.veltadex.android.model.AuthInfo;
import com.veltadex.android.model.BindThirdPartyInfo;
import com.veltadex.android.model.NicknameAvailable;
import com.veltadex.android.model.ThirdPartyAuth;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;

import rx.Observable;

/**
 * Nothing here computes the timestamp or signature; callers supply both on every sign-in or
 * refresh call.
 */
public interface AuthApi {
    /**
     * Third-party sign-in: the configured converter serializes the ThirdPartyAuth argument as the
     * request body, and grant_type selects the flow.
     */
    @POST("auth/oauth.json")
    Observable<AuthInfo> oauthLogin(@Query("client_id") Integer clientId,
                              @Query("timestamp") Long timestamp,
                              @Query("signature") String signature,
                              @Query("grant_type") String grantType,
                              @Body ThirdPartyAuth authInfo);

    /**
     * grant_type=refresh is fixed in the path, and Retrofit appends client_id, timestamp and
     * signature after it, while ukey and refresh_token go in the form body. refreshOauthTokenCall
     * sends the identical request as a Call, which can be run synchronously with execute().
     */
    @FormUrlEncoded
    @POST("auth/oauth.json?grant_type=refresh")
    Observable<AuthInfo> refreshOauthToken(@Query("client_id") Integer clientId,
                                       @Query("timestamp") Long timestamp,
                                       @Query("signature") String signature,
                                       @Field("ukey") String userId,
                                       @Field("refresh_token") String refreshToken);

    /**
     * Same URL as oauthLogin but form-encoded: username, password and the captcha pair are body
     * fields, and Retrofit leaves out a null captcha field rather than sending it empty.
     */
    @FormUrlEncoded
    @POST("auth/oauth.json")
    Observable<AuthInfo> loginWithPassword(@Query("client_id") Integer clientId,
                                              @Query("timestamp") Long timestamp,
                                              @Query("signature") String signature,
                                              @Query("grant_type") String grantType,
                                              @Field("username") String username,
                                              @Field("password") String password,
                                              @Field("captcha") String captcha,
                                              @Field("captcha_rand") String captchaRand);

    /**
     * retrieve_type=is_available is fixed in the path, so nickname is the only value that varies
     * and no token is needed.
     */
    @GET("auth/account.json?retrieve_type=is_available")
    Observable<NicknameAvailable> isNicknameAvailable(
        @Query("nickname") String nickname);

    /**
     * There is no body, so grant_type alone names which third-party account to drop; the reply is
     * not mapped to a model type.
     */
    @POST("auth/oauth2/unbind.json")
    Observable<Object> unbindOauth2(
        @Query("access_token") String accessToken,
        @Query("grant_type") String grantType
    );

    /**
     * Counterpart of unbindOauth2: it sends the same access_token and grant_type queries plus a
     * ThirdPartyAuth body of the kind oauthLogin takes.
     */
    @POST("auth/oauth2/bind.json")
    Observable<Object> bindOauth2(
            @Query("access_token") String accessToken,
            @Query("grant_type") String grantType,
            @Body ThirdPartyAuth authInfo
    );

    /**
     * 更新用户信息。
     * @param accessToken Access Token
     * @param nickname 昵称
     * @param avatar_url 头像Url
     */
    @PUT("auth/account.json")
    Observable<Object> updateAccount(
        @Query("access_token") String accessToken,
        @Query("nickname") String nickname,
        @Query("avatar_url") String avatar_url
    );

    /**
     * Takes no access token, so it can be called before sign-in; action_type is sent as given, and
     * the captcha pair goes in the form body as in loginWithPassword.
     */
    @FormUrlEncoded
    @POST("auth/verify_code.json")
    Observable<Object> sendVerifyCode(
        @Query("phone") String phone,
        @Query("action_type") String actionType,
        @Field("captcha") String captcha,
        @Field("captcha_rand") String captchaRand
    );

    /**
     * phone, random_code and both password fields travel in the form body while the token stays in
     * the query; nothing in this declaration compares password with password_confirm.
     */
    @FormUrlEncoded
    @POST("auth/phone/bind.json")
    Observable<Object> bindPhone(
        @Query("access_token") String accessToken,
        @Field("phone") String phone,
        @Field("random_code") String randomCode,
        @Field("password") String password,
        @Field("password_confirm") String passwordConfirm
    );

    /**
     * 强制刷新access_token
     * @param clientId 应用id
     * @param timestamp 客户端时间戳
     * @param signature 签名
     * @param userId 用户统一key
     * @param refreshToken refresh token
     */
    @FormUrlEncoded
    @POST("auth/oauth.json?grant_type=refresh")
    Call<AuthInfo> refreshOauthTokenCall(@Query("client_id") Integer clientId,
                                               @Query("timestamp") Long timestamp,
                                               @Query("signature") String signature,
                                               @Field("ukey") String userId,
                                               @Field("refresh_token") String refreshToken);

    /**
     * Same request as oauthLogin, but wrapped in Response so a subscriber can read the status code
     * and headers. A non-2xx reply then arrives as a value instead of an error.
     */
    @POST("auth/oauth.json")
    Observable<Response<AuthInfo>> oauthLoginWithResponse(@Query("client_id") Integer clientId,
                                              @Query("timestamp") Long timestamp,
                                              @Query("signature") String signature,
                                              @Query("grant_type") String grantType,
                                              @Body ThirdPartyAuth authInfo);

    /**
     * 获取用户绑定手机信息。
     * @param accessToken Access Token
     */
    @GET("auth/phone/info.json")
    Observable<Object> getPhoneInfo(@Query("access_token") String accessToken);

    /**
     * 获取用户的某个第三方账号的绑定信息
     * @param name 名称
     * @param accessToken Access Token
     */
    @GET("auth/external_oauth2.json")
    Observable<BindThirdPartyInfo> getThirdPartyBindInfo(
            @Query("ukey") String name,
            @Query("access_token") String accessToken
    );

    /**
     * 获取用户邮箱信息
     * @param accessToken Access Token
     */
    @GET("auth/email.json")
    Observable<Object> getEmailInfo(@Query("access_token") String accessToken);

    /**
     * 解绑手机号
     * @param accessToken Access Token
     */
    @POST("auth/phone/unbind.json")
    Observable<Object> unbindPhone(@Query("access_token") String accessToken);
}
