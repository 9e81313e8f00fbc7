/*
 * Declares Retrofit endpoints for articles, replies, likes, favorites, feedback, content reports
 * and the update check, all returned as RxJava Observables. Most article reads go to
 * handpick/v2/article.json and differ only in retrieve_type, offset, limit, category and ad, some
 * fixed in the path and some passed in. Article likes and favorites each pair a POST with a DELETE
 * on the same path. Several favorite calls come twice, once returning the body and once wrapped in
 * Response for status and headers.
 */
package com.veltadex.android.core.api;

import com.veltadex.android.model.Article;
import com.veltadex.android.model.DailyToken;
import com.veltadex.android.model.FavoriteArticle;
import com.veltadex.android.model.Feedback;
import com.veltadex.android.model.ReplyItem;
import com.veltadex.android.update.UpdateInfo;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import rx.Observable;

import java.util.List;
import java.util.Map;

/**
 * 精选相关API
 */
public interface HandpickApi {

    /**
     * 获取文章列表
     * @param token 2.0 token
     * @param ukey 文章id
     */
    @GET("handpick/v2/article.json")
    Observable<List<Article>> getArticle(
        @Query("access_token") String token,
        @Query("pick_id") final Integer ukey
    );

    /**
     * 获取文章列表
     * @param token 2.0 token
     * @param idList 过滤的文章id
     */
    @GET("handpick/v2/article.json")
    Observable<List<Article>> getArticlesByIds(
        @Query("access_token") String token,
        @Query("pick_id") final List<Integer> idList
    );

    /**
     * 获取头部推荐的文章列表
     */
    @GET("handpick/v2/article.json?retrieve_type=by_recommend&limit=3")
    Observable<List<Article>> getRecommendArticles();

    /**
     * 获取热门文章。
     * @param accessToken Access Token
     */
    @GET("handpick/v2/article.json?retrieve_type=by_top")
    Observable<List<Article>> getTopArticles(
        @Query("access_token") String accessToken
    );

    /**
     * The POST creates the like, and unlikeArticle undoes it with a DELETE on the same path and
     * pick_id. Observable<Void> ignores any body, so callers see only success or error.
     */
    @POST("handpick/article_liking.json")
    Observable<Void> likeArticle(
            @Query("access_token") String accessToken,
            @Query("pick_id") int articleId
    );

    /**
     * Asks for at most five replies through the fixed limit=5; a null accessToken is dropped from
     * the query rather than sent.
     */
    @GET("handpick/reply.json?retrieve_type=by_hot_replies&limit=5")
    Observable<List<ReplyItem>> getHotReplies(
            @Query("article_id") Integer articleId,
            @Query("access_token") String accessToken
    );

    /**
     * Offset paging over one article's replies. offset and limit are primitive ints, so both are
     * always sent, unlike the Integer parameters elsewhere that Retrofit omits when null.
     */
    @GET("handpick/reply.json")
    Observable<List<ReplyItem>> getArticleReplies(
            @Query("access_token") String token,
            @Query("article_id") final int articleId,
            @Query("offset") final int offset,
            @Query("limit") final int limit
    );

    /**
     * A reply is identified by reply_id together with source, the same pair that likeReply and
     * getReply use.
     */
    @DELETE("handpick/reply.json")
    Observable<Void> deleteReply(
            @Query("access_token") String token,
            @Query("reply_id") final int replyId,
            @Query("source") final String source
    );

    /**
     * The configured converter writes DailyToken into the request body, and access_token goes in
     * the query.
     */
    @POST("handpick/v2/token-init-daily.json")
    Observable<Void> initDailyToken(@Query("access_token") String token, @Body DailyToken body);

    /**
     * With retrieve_type=by_offset and limit=20 fixed in the path, this sends no offset at all.
     */
    @GET("handpick/v2/article.json?retrieve_type=by_offset&limit=20")
    Observable<List<Article>> getAdArticles(
            @Query("access_token") String token,
            @Query("ad") Integer ad
    );

    /**
     * Same as getAdArticles plus an offset. A null offset or ad is left out, so with offset null
     * this sends exactly the request of getAdArticles.
     */
    @GET("handpick/v2/article.json?retrieve_type=by_offset&limit=20")
    Observable<List<Article>> getAdArticlesAtOffset(
            @Query("access_token") String token,
            @Query("offset") Integer offset,
            @Query("ad") Integer ad
    );

    /**
     * Adds a category filter to getAdArticlesAtOffset; getCategoryArticles sends the same query
     * without the offset.
     */
    @GET("handpick/v2/article.json?retrieve_type=by_offset&limit=20")
    Observable<List<Article>> getCategoryAdArticlesAtOffset(
            @Query("access_token") String token,
            @Query("offset") Integer offset,
            @Query("category") String category,
            @Query("ad") Integer ad
    );

    /**
     * Reads favorites as a timeline with detail=true. since and until bound the window, and a null
     * bound is omitted from the query.
     */
    @GET("handpick/collect.json?detail=true&retrieve_type=by_timeline")
    Observable<List<FavoriteArticle>> getFavoriteArticlesByTimeline(
            @Query("access_token") String accessToken,
            @Query("since") Long since,
            @Query("until") Long until,
            @Query("limit") Integer limit
    );

    /**
     * Form-encoded and sent without an access token; submitFeedbackForAuthor posts to the same
     * path with an extra ukey_author field.
     */
    @FormUrlEncoded
    @POST("handpick/feedback.json")
    Observable<Feedback> submitFeedback(@Field("content") String content,
                                        @Field("address") String address);

    @GET("handpick/v2/article.json?retrieve_type=by_offset&limit=20")
    Observable<List<Article>> getCategoryArticles(
            @Query("access_token") String token,
            @Query("category") String category,
            @Query("ad") Integer ad
    );

    /**
     * 获取文章列表。
     * @param token Access Token
     * @param moveType prev，next
     * @param refreshPickId 参考文章（可空）
     * @param ad 是否返回广告（可空）
     */
    @GET("handpick/v2/article.json?retrieve_type=by_touch_move")
    Observable<List<Article>> getTouchMoveArticles(
        @Query("access_token") String token,
        @Query("move_type") String moveType,
        @Query("refresh_pick_id") Integer refreshPickId,
        @Query("ad") Integer ad
    );

    /**
     * 获取文章列表。
     * @param token Access Token
     * @param retrieveType 获取方式
     * @param offset 加载的偏移量
     * @param limit 加载的数量
     * @param category 文章的Category
     * @param ad 广告（if possible）
     */
    @GET("handpick/v2/article.json")
    Observable<List<Article>> getArticlesByRetrieveType(
        @Query("access_token") String token,
        @Query("retrieve_type") String retrieveType,
        @Query("offset") Integer offset,
        @Query("limit") Integer limit,
        @Query("category") String category,
        @Query("ad") Integer ad
    );

    /**
     * Same endpoint and fields as submitFeedback, with the author's ukey added as one more form
     * field.
     */
    @FormUrlEncoded
    @POST("handpick/feedback.json")
    Observable<Feedback> submitFeedbackForAuthor(@Field("content") String content,
                                                 @Field("address") String address,
                                                 @Field("ukey_author") String author);

    /**
     * by_ukey_reply selects the listing, and unlike the by_offset reads, limit is passed in rather
     * than fixed in the path.
     */
    @GET("handpick/v2/article.json?retrieve_type=by_ukey_reply")
    Observable<List<Article>> getUkeyReplyArticles(
        @Query("access_token") String accessToken,
        @Query("offset") Integer offset,
        @Query("limit") Integer limit
    );

    /**
     * A List query parameter repeats once per element, so pickIds [3, 7] becomes
     * pick_id=3&pick_id=7. favoriteArticlesResponse sends the identical request.
     */
    @POST("handpick/collect.json")
    Observable<List<FavoriteArticle>> favoriteArticles(
            @Query("access_token") String accessToken,
            @Query("pick_id") List<Integer> pickIds
    );

    /* Report Reply / Article */
    @FormUrlEncoded
    @POST("censor/report.json")
    Observable<Void> reportContent(
        @Query("access_token") String accessToken,
        @FieldMap Map<String, String> data
    );

    /**
     * Needs no token: wd carries the search text, only offset varies, and limit=20 is fixed.
     */
    @GET("handpick/search.json?limit=20")
    Observable<List<Article>> searchArticles(
            @Query("wd") String key,
            @Query("offset") Integer offset
    );

    /**
     * Like getArticle, but not_expand_content=true in the path asks the server to leave article
     * content out of the result.
     */
    @GET("handpick/v2/article.json?&not_expand_content=true")
    Observable<List<Article>> getArticleWithoutContent(
            @Query("access_token") String token,
            @Query("pick_id") final int ukey
    );

    /**
     * Lists articles from one source, up to twenty per request through the fixed limit, paged by
     * offset.
     */
    @GET("handpick/v2/article.json?retrieve_type=by_source&limit=20")
    Observable<List<Article>> getSourceArticles(
            @Query("source") String source,
            @Query("offset") Integer offset
    );

    /**
     * Liking a reply needs both reply_id and source, matching how deleteReply and getReply
     * identify a reply.
     */
    @POST("handpick/article_reply_liking.json")
    Observable<Void> likeReply(
            @Query("access_token") String accessToken,
            @Query("reply_id") int replyId,
            @Query("source") String source
    );

    /**
     * Undoes likeArticle; pickId is a primitive int, so it is always sent.
     */
    @DELETE("handpick/article_liking.json")
    Observable<Void> unlikeArticle(
            @Query("access_token") String accessToken,
            @Query("pick_id") int pickId
    );

    /**
     * Paged by offset and limit like getUkeyReplyArticles, but it returns ReplyItem entries
     * instead of articles.
     */
    @GET("handpick/reply.json?retrieve_type=by_ukey")
    Observable<List<ReplyItem>> getUkeyReplies(
            @Query("access_token")  String accessToken,
            @Query("offset")  Integer offset,
            @Query("limit")  Integer limit
    );

    /**
     * Returns a single ReplyItem rather than a list, looked up by reply_id and source with no
     * access token.
     */
    @GET("handpick/reply.json")
    Observable<ReplyItem> getReply(
            @Query("reply_id") final Integer replyId,
            @Query("source") final String source
    );

    /**
     * Same path as likeArticle but with GET; results map to ReplyItem entries and are paged by
     * offset and limit.
     */
    @GET("handpick/article_liking.json")
    Observable<List<ReplyItem>> getArticleLikes(
            @Query("access_token") String accessToken,
            @Query("offset") Integer offset,
            @Query("limit") Integer limit
    );

    /**
     * Each map entry becomes one form field, so the caller decides which reply keys are sent.
     */
    @FormUrlEncoded
    @POST("handpick/reply.json")
    Observable<ReplyItem> postReply(@Query("access_token") String accessToken,
                                    @FieldMap Map<String, String> fields);


    /**
     * Deletes several favorites in one call, repeating pick_id for each id in the list.
     */
    @DELETE("handpick/collect.json")
    Observable<Void> removeFavorites(@Query("access_token") String accessToken, @Query("pick_id") List<Integer> pickIds);

    /**
     * Single-id form of favoriteArticles; the reply is still parsed as a list of FavoriteArticle.
     */
    @POST("handpick/collect.json")
    Observable<List<FavoriteArticle>> addFavorite(
        @Query("access_token") String accessToken,
        @Query("pick_id") int pickId
    );

    /**
     * Same request as favoriteArticles. The Response wrapper hands status and headers to the
     * subscriber and turns HTTP errors into values.
     */
    @POST("handpick/collect.json")
    Observable<Response<List<FavoriteArticle>>> favoriteArticlesResponse(
        @Query("access_token") String accessToken,
        @Query("pick_id") List<Integer> pickIds
    );

    /**
     * Response-wrapped form of removeFavorites, so a failed delete shows up as a status code
     * instead of an error.
     */
    @DELETE("handpick/collect.json")
    Observable<Response<Void>> removeFavoritesResponse(
        @Query("access_token") String accessToken,
        @Query("pick_id") List<Integer> pickIds
    );

    /**
     * Response-wrapped form of addFavorite, sending the same single pick_id.
     */
    @POST("handpick/collect.json")
    Observable<Response<List<FavoriteArticle>>> addFavoriteResponse(
            @Query("access_token") String accessToken,
            @Query("pick_id") int pickId
    );

    /**
     * Single-id DELETE on the favorites path; removeFavoriteResponse is its Response-wrapped twin.
     */
    @DELETE("handpick/collect.json")
    Observable<Void> removeFavorite(
            @Query("access_token") String accessToken,
            @Query("pick_id") int pickId
    );

    /**
     * Lets a caller check the status of a single-favorite delete without the error path.
     */
    @DELETE("handpick/collect.json")
    Observable<Response<Void>> removeFavoriteResponse(
            @Query("access_token") String accessToken,
            @Query("pick_id") int pickId
    );

    /**
     * 检查更新：最新版本、最低可用版本、更新说明和安装包地址
     */
    @GET("handpick/app_version.json")
    Observable<UpdateInfo> getUpdateInfo();
}
