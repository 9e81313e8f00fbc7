/*
 * Builds reply and article requests on HandpickApi, each with the current access token and
 * subscribed on the io scheduler, so nothing is sent until a caller subscribes. Some requests also
 * change state: likeReply updates the reply it was given after success, refreshArticleStatus
 * copies counters onto the article it was given, and loadUserArticles and loadPickArticles add
 * each page to lists that offset 0 resets. Drafts, expanded flags and scroll positions need no
 * network; they live only in the maps of this shared instance.
 */
package com.veltadex.android.server;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.SparseArray;

import com.veltadex.android.core.net.ApiClient;
import com.veltadex.android.core.api.HandpickApi;
import com.veltadex.android.model.Article;
import com.veltadex.android.model.Notification;
import com.veltadex.android.model.ReplyItem;

import rx.Observable;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reply-related requests, plus in-memory state keyed by article id or category: draft reply text,
 * expanded flags, scroll positions, and paged article lists.
 */
public class ReplyManager {

    /**
     * Form field names for the request bodies built by postReply and reportReply.
     */
    private static final String KEY_ARTICLE_ID = "article_id";
    private static final String KEY_REPLY_ID = "reply_id";
    private static final String KEY_CONTENT = "content";

    private static final String KEY_REASON = "reason";
    private static final String KEY_URL = "url";

    private static final class SingletonHolder {
        public static final ReplyManager instance = new ReplyManager();
    }

    public static ReplyManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Draft reply text by article id; a missing entry reads as an empty string.
     */
    private SparseArray<String> replyTexts = new SparseArray<>();
    /**
     * Expanded state by reply id; a missing entry reads as collapsed.
     */
    private SparseArray<Boolean> replyExpanded = new SparseArray<>();
    /**
     * Position and offset pair per category; a missing category reads as (0, 0).
     */
    private HashMap<String, Pair<Integer, Integer>> scrollPositions = new HashMap<>();

    /**
     * Pages of articles added by the load methods; the getters hand out these lists themselves, so
     * callers see later additions and clears.
     */
    private List<Article> pickArticles  = new ArrayList<>();
    private List<Article> userArticles  = new ArrayList<>();

    private ReplyManager() {

    }

    private HandpickApi getService() {
        return ApiClient.getInstance().getService(HandpickApi.class);
    }

    private String getAccessToken() {
        return AuthManager.getInstance().getAccessToken();
    }

    /**
     * Page and count go to the server as given; loadLatestReplies uses page 0 with count 5 as its
     * fallback.
     */
    public Observable<List<ReplyItem>> loadReplies(int article, int page, int count) {
        return getService()
                .getArticleReplies(getAccessToken(), article, page, count)
                .subscribeOn(rx.schedulers.Schedulers.io());
    }

    public List<Article> getPickArticles() {
        return pickArticles;
    }

    public List<Article> getUserArticles() {
        return userArticles;
    }

    public void clearPickArticles() {
        pickArticles.clear();
    }

    public void clearUserArticles() {
        userArticles.clear();
    }

    public Observable<ReplyItem> postReply(int article, String content) {
        Map<String, String> data = new HashMap<>();
        data.put(KEY_ARTICLE_ID, String.valueOf(article));
        data.put(KEY_CONTENT, content);
        return getService()
                .postReply(getAccessToken(), data)
                .subscribeOn(rx.schedulers.Schedulers.io());
    }

    /**
     * The reply id goes into the body only when positive, so a zero or negative id reports just
     * the url and reason.
     */
    public Observable<Void> reportReply(int id, String url, String reason) {
        Map<String, String> data = new HashMap<>();
        if (id > 0) {
            data.put(KEY_REPLY_ID, String.valueOf(id));
        }
        data.put(KEY_REASON, reason);
        data.put(KEY_URL, url);
        Observable<Void> observable = getService().reportContent(getAccessToken(), data).subscribeOn(rx.schedulers.Schedulers.io());

        return observable;
    }

    /**
     * A null reply fails through the Observable instead of throwing. On completion the caller's
     * reply is marked liked and its count raised by one; if the request errors, the reply is not
     * changed.
     */
    public Observable<Void> likeReply(final ReplyItem reply) {
        if (reply == null) {
            return Observable.error(new IllegalArgumentException());
        }

        return getService()
                .likeReply(getAccessToken(), reply.getId(), reply.getType())
                .doOnCompleted(new Action0() {
                      @Override
                      public void call() {
                          reply.setHasLiked(true);
                          reply.setLikingsCount(reply.getLikingsCount() + 1);
                      }
                  }
                )
                .subscribeOn(rx.schedulers.Schedulers.io());
    }

    /**
     * Unlike likeReply, the reply object is left as it is after deletion.
     */
    public Observable<Void> deleteReply(final ReplyItem reply) {
        if (reply == null) {
            return Observable.error(new IllegalArgumentException());
        }

        return getService()
                .deleteReply(getAccessToken(), reply.getId(), reply.getType())
                .subscribeOn(rx.schedulers.Schedulers.io());
    }

    /**
     * Fetches the article without content and copies only the like count, reply count, liked flag
     * and collected flag onto the article passed in; an empty response becomes an
     * IllegalArgumentException, and the article is left as it was.
     */
    public Observable<Article> refreshArticleStatus(final Article article) {
        if (article == null) {
            return Observable.error(new IllegalArgumentException());
        }

        return getService().getArticleWithoutContent(getAccessToken(), article.getId())
                .flatMap(new Func1<List<Article>, Observable<Article>>() {
                    @Override
                    public Observable<Article> call(List<Article> items) {
                        return (items != null && items.size() > 0)
                                ? Observable.just(items.get(0))
                                : Observable.error(new IllegalArgumentException());
                    }
                })
                .doOnNext(new Action1<Article>() {
                    @Override
                    public void call(Article item) {
                        article.setLikeCount(item.getLikeCount());
                        article.setReplies_count(item.getReplies_count());
                        article.setHasLiked(item.isHasLiked());
                        article.setHasCollected(item.isHasCollected());
                    }
                })
                .subscribeOn(rx.schedulers.Schedulers.io());
    }

    /**
     * Hot replies are requested with a token only for a logged-in user. A failed or empty
     * hot-reply response falls back to the first five regular replies, and errors from that
     * fallback reach the subscriber.
     */
    public Observable<List<ReplyItem>> loadLatestReplies(final Integer id) {
        String token = null;
        if (AuthManager.getInstance().isLoggedIn()) {
            token = AuthManager.getInstance().getAccessToken();
        }

        return getService()
                .getHotReplies(id, token)
                .onErrorReturn(new Func1<Throwable, List<ReplyItem>>() {
                    @Override
                    public List<ReplyItem> call(Throwable throwable) {
                        return new ArrayList<>();
                    }
                })
                .flatMap(new Func1<List<ReplyItem>, Observable<List<ReplyItem>>>() {
                    @Override
                    public Observable<List<ReplyItem>> call(List<ReplyItem> items) {
                        // fall back to the first page of regular replies
                        Observable<List<ReplyItem>> loader;
                        if (items == null || items.size() == 0) {
                            loader = loadReplies(id, 0, 5);
                        } else {
                            loader = Observable.just(items);
                        }

                        return loader;
                    }
                })
                .subscribeOn(rx.schedulers.Schedulers.io());
    }

    public Observable<ReplyItem> fetchReply(final Integer id, String kind) {
        return getService()
                .getReply(id, kind)
                .subscribeOn(rx.schedulers.Schedulers.io());
    }


    /**
     * The notification url decides both the reply kind and the target id; if no id is found,
     * Integer.valueOf throws before any request is built.
     */
    public Observable<ReplyItem> loadNotificationTarget(Notification notification) {
        NotificationUrlParser parser = new NotificationUrlParser(notification.getUrl());
        return getService().getReply(Integer.valueOf(parser.resolveTargetId()), parser.resolveKind())
                .subscribeOn(rx.schedulers.Schedulers.io());
    }

    /**
     * Parses one notification url and keeps the kind and id it works out, so repeated calls give
     * the same answers without parsing again.
     */
    private static class NotificationUrlParser {
        // maps a path segment of the notification url to the reply kind
        private static HashMap<String, String> TYPE_MAPPING;

        static {
            TYPE_MAPPING = new HashMap<>();
            TYPE_MAPPING.put("article", "minisite");
            TYPE_MAPPING.put("post", "group");
            TYPE_MAPPING.put("answer", "ask");
        }

        private final Uri uri;
        private boolean kindResolved = false;
        private String kind;
        private boolean idResolved = false;
        private String targetId;

        public NotificationUrlParser(String notificationUrl) {
            uri = Uri.parse(notificationUrl);
        }

        public String resolveKind() {
            if (kindResolved) {
                return kind;
            }

            // Every segment is checked and a later match overwrites an earlier one, so
            // /post/9/answer/12 gives "ask"; with no match, kind stays null but is still marked
            // resolved.
            List<String> segments = uri.getPathSegments();
            for (String segment : segments) {
                String type = TYPE_MAPPING.get(segment);
                if (type != null) {
                    kind = type;
                }
            }
            kindResolved = true;

            return kind;
        }

        public String resolveTargetId() {
            if (idResolved) {
                return targetId;
            }

            // The kind must be known first because it decides where the id comes from: with no
            // kind the reply_id query parameter is used, otherwise the path.
            resolveKind();
            if (TextUtils.isEmpty(kind)) {
                targetId = uri.getQueryParameter("reply_id");
            } else {
                List<String> segments = uri.getPathSegments();
                // The scan runs from the end and stops at the first all-digit segment it meets, so
                // the last one wins: /article/123/456 gives "456".
                for (int i = segments.size() - 1; i >= 0; i--) {
                    String segment = segments.get(i);
                    if (TextUtils.isDigitsOnly(segment)) {
                        targetId = segment;
                        break;
                    }
                }
            }

            return targetId;
        }
    }

    /**
     * Loads 20 user articles from the offset. Offset 0 clears the list before adding and any other
     * offset appends, so pages must be added in order for the list to follow the server's order.
     */
    public Observable<List<Article>> loadUserArticles(final Integer offset) {
        Observable loader;
        loader = getService()
                .getUkeyReplyArticles(getAccessToken(),
                        offset, 20)
                .doOnNext(new Action1<List<Article>>() {
                    @Override
                    public void call(List<Article> articles) {
                        if (offset == 0) {
                            userArticles.clear();
                        }
                        userArticles.addAll(articles);
                    }
                })
                .subscribeOn(rx.schedulers.Schedulers.io());

        return loader;
    }

    /**
     * Fetches 20 liked replies from the offset, turns their non-zero pick ids into articles
     * through ArticleRepository, then resets pickArticles on offset 0 or appends to it otherwise.
     */
    public Observable<List<Article>> loadPickArticles(final Integer offset) {
        Observable<List<Article>> loader;
        loader = getService()
                .getArticleLikes(getAccessToken(),
                        offset, 20)
                .flatMap(new Func1<List<ReplyItem>, Observable<List<Article>>>() {
                    @Override
                    public Observable<List<Article>> call(List<ReplyItem> items) {
                        List<Integer> articleIds = new ArrayList<Integer>();
                        for (ReplyItem item : items) {
                            int articleId = item.getPickId();
                            if (articleId != 0) {
                                articleIds.add(articleId);
                            }
                        }

                        return ArticleRepository.getInstance().fetchArticlesByIds(articleIds);
                    }
                })
                .doOnNext(new Action1<List<Article>>() {
                    @Override
                    public void call(List<Article> articles) {
                        if (offset == 0) {
                            pickArticles.clear();
                        }
                        pickArticles.addAll(articles);
                    }
                })
                .subscribeOn(rx.schedulers.Schedulers.io());

        return loader;
    }

    @NonNull
    public String getReplyText(int articleId) {
        return replyTexts.get(articleId, "");
    }

    public void setReplyText(int articleId, String replyText) {
        replyTexts.put(articleId, replyText);
    }

    public void clearReplyTexts() {
        replyTexts.clear();
    }

    public boolean isReplyExpanded(int replyId) {
        return replyExpanded.get(replyId, false);
    }

    public void setReplyExpanded(int replyId, boolean expanded) {
        replyExpanded.put(replyId, expanded);
    }

    public void clearReplyExpanded() {
        replyExpanded.clear();
    }

    @NonNull
    public Pair<Integer, Integer> getScrollPosition(String category) {
        // A category with no stored position reads as (0, 0); that default Pair is built fresh on
        // each call and never stored.
        return scrollPositions.containsKey(category)
                ? scrollPositions.get(category)
                : new Pair<>(0, 0);
    }

    public void setScrollPosition(String category, int position, int offset) {
        scrollPositions.put(category, new Pair<>(position, offset));
    }

    public void clearScrollPositions() {
        scrollPositions.clear();
    }

    /**
     * Clears drafts, expanded flags and scroll positions. The pick and user article lists are left as
     * they are.
     */
    public void clearAll() {
        clearReplyTexts();
        clearReplyExpanded();
        clearScrollPositions();
    }
}
