/*
 * Declares community endpoints for looking up users by ukey and for reading, counting and ignoring
 * notifications. The notice calls take a descriptor list that is sent as one repeated query
 * parameter per entry, so a caller can pass the same filter to both the count and the list calls.
 */
package com.veltadex.android.core.api;

import com.veltadex.android.model.NoticeCount;
import com.veltadex.android.model.Notification;
import com.veltadex.android.model.User;

import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Query;

import rx.Observable;

import java.util.List;

/**
 * 通知相关API
 */
public interface NoticeApi {

    @GET("community/user.json?retrieve_type=by_ukey")
    Observable<List<User>> getUserByUkey(
        @Query("ukey") String ukey
    );

    /**
     * 通知的已读状态被修改。
     * @param accessToken Access Token
     * @param id 要标记的通知id
     */
    @PUT("community/notice_ignore.json")
    Observable<Object> ignoreNotice(
        @Query("access_token") String accessToken,
        @Query("nid") Integer id
    );

    /**
     * Differs from getNotices only by the fixed get_all=yes in the path.
     */
    @GET("community/notice.json?get_all=yes")
    Observable<List<Notification>> getAllNotices(
        @Query("access_token") String accessToken,
        @Query("offset") Integer offset,
        @Query("limit") Integer limit,
        @Query("descriptor") List<String> descriptorList
    );

    /**
     * An empty descriptor list adds no descriptor parameter to the query at all.
     */
    @GET("community/notice/count.json")
    Observable<NoticeCount> getNoticeCount(
        @Query("access_token") String accessToken,
        @Query("descriptor") List<String> descriptorList
    );

    @GET("community/notice.json")
    Observable<List<Notification>> getNotices(
            @Query("access_token") String accessToken,
            @Query("offset") Integer offset,
            @Query("limit") Integer limit,
            @Query("descriptor") List<String> descriptorList
    );
}
