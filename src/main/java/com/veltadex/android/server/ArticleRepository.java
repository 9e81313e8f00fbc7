package com.veltadex.android.server;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.veltadex.android.AppSettings;
import com.veltadex.android.R;
import com.veltadex.android.core.database.DBManager;
import com.veltadex.android.core.net.ApiClient;
import com.veltadex.android.core.api.HandpickApi;
import com.veltadex.android.core.util.CarouselCache;
import com.veltadex.android.core.util.DebugLog;
import com.veltadex.android.core.util.SerializeUtil;
import com.veltadex.android.model.Article;
import com.veltadex.android.model.CustomCategory;
import com.veltadex.android.ui.widget.VeltadexWebView;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * 文章库
 * 本地进行内存级缓存
 */
public class ArticleRepository {

    /**
     * 文章库单例
     */
    private static final class InstanceHolder {
        /**
         * Built on the first getInstance call. JVM class initialization makes this happen exactly
         * once, even across threads.
         */
        public static final ArticleRepository instance = new ArticleRepository();
    }

    /**
     * 获取单例
     */
    public static ArticleRepository getInstance() {
        return InstanceHolder.instance;
    }

    private static final int PAGE_SIZE = 20;

    /**
     * 文章分类名称映射
     */
    private static HashMap<String, String> CATEGORY_TITLES = new HashMap<>();
    private static HashMap<String, CustomCategory> customCategories = new HashMap<>();

    private SparseIntArray scrollOffsets = new SparseIntArray();

    /**
     * 文章缓存，按频道分组
     */
    private HashMap<String, List<Article>> sectionCache = new HashMap<>();


    /**
     * 记录被修改过的文章
     */
    private HashMap<Integer, Article> modifiedArticles = new HashMap<>();

    private SparseArray<Article> articlesById = new SparseArray<>();
    private HashMap<String, List<Article>> sectionLists = new HashMap<>();
    private List<Integer> readArticleIds;

    private Integer firstId;
    private Integer lastId;

    private ArticleRepository() {
        // Every SectionType gets a list up front, so lookups by enum name never return null.
        for (SectionType section : SectionType.values()) {
            sectionLists.put(section.name(), new ArrayList<>());
        }
        readArticleIds = new ArrayList<>();
    }

    private HandpickApi getApi() {
        return ApiClient.getInstance().getService(HandpickApi.class);
    }

    public List<Article> getSectionArticles(String sectionName) {
        // Returns the live list, not a copy. For a name that has never been stored, the result is
        // null. Names are matched in upper case.
        return sectionLists.get(sectionName.toUpperCase());
    }

    public Observable<List<Article>> observeSectionArticles(String sectionName) {
        if (TextUtils.isEmpty(sectionName)) {
            // An empty name gives an empty list instead of a lookup.
            return Observable.just(Collections.emptyList());
        } else {
            return Observable.just(sectionLists.get(sectionName.toUpperCase()));
        }
    }


    /**
     * 查询本地已阅读及收藏的文章
     */
    public Observable<Void> restoreFromDatabase() {
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                try {
                    SQLiteDatabase db = DBManager.getInstance().getReadableDatabase();
                    Cursor cursor = db.query("article", new String[]{"data"}
                            , "read=1", null, null, null, "date_picked DESC");
                    if (cursor.moveToFirst()) {
                        do {
                            byte[] byteData = cursor.getBlob(cursor.getColumnIndex("data"));
                            Article article = (Article) SerializeUtil.deserialize(byteData);
                            // Ids are kept unique, because readArticleIds is a list rather than a
                            // set.
                            if (article != null && !readArticleIds.contains(article.getId())) {
                                readArticleIds.add(article.getId());
                            }
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                    cursor = db.query("article", new String[]{"data"}
                            , "favor=1", null, null, null, "date_picked DESC");
                    List<Article> favorArticles = new ArrayList<>();
                    if (cursor.moveToFirst()) {
                        do {
                            byte[] byteData = cursor.getBlob(cursor.getColumnIndex("data"));
                            Article favorArticle = (Article) SerializeUtil.deserialize(byteData);
                            if (favorArticle != null) {
                                favorArticles.add(favorArticle);
                            }
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                    // This replaces the FAVOR section and sorts it by favor time.
                    storeSectionType(favorArticles, SectionType.FAVOR);

                    // null is the only value emitted; it just signals that the restore finished.
                    subscriber.onNext(null);
                } catch (SQLiteException e) {
                    e.printStackTrace();
                    subscriber.onError(e);
                }
                subscriber.onCompleted();
            }
        }).subscribeOn(rx.schedulers.Schedulers.io());
    }

    public void setScrollOffset(int position, int scrollOffset) {
        scrollOffsets.put(position, scrollOffset);
    }

    public int getScrollOffset(int position) {
        // SparseIntArray returns 0 for a position that was never set.
        return scrollOffsets.get(position);
    }

    /**
     * 保存要持久化的数据
     */
    public void saveModifiedArticles() {
        Observable.just(1)
                .observeOn(rx.schedulers.Schedulers.io())
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer ignored) {
                        // Writes a copy of the values, so the write sees a fixed set even if the
                        // map changes meanwhile. Entries are removed from modifiedArticles only
                        // when the cache is cleared, so each call writes every article recorded
                        // since then.
                        List<Article> modified;
                        synchronized (ArticleRepository.this) {
                            modified = new ArrayList<>(modifiedArticles.values());
                        }
                        saveArticlesToDb(Collections.unmodifiableCollection(modified));
                    }
                });
    }

    /**
     * 标记文章已阅读
     *
     * @param article 文章
     */
    public synchronized void markRead(Article article) {
        if (article != null) {
            // Only articles already held in articlesById are marked. Any other article is ignored
            // and is not added to readArticleIds.
            Article articleInDB = articlesById.get(article.getId());
            if (articleInDB != null) {
                articleInDB.setIsRead(true);
                if (!readArticleIds.contains(article.getId())) {
                    readArticleIds.add(article.getId());
                }

                modifiedArticles.put(articleInDB.getId(), articleInDB);
            }
        }
    }

    /**
     * 查询文章是否已阅读
     *
     * @param article 文章
     * @return 若为已阅读返回true
     */
    public boolean isRead(Article article) {
        // Answers from readArticleIds alone, not from the article's own flag. Each call is a
        // linear scan.
        return readArticleIds.contains(article.getId());
    }

    /**
     * 修改文章的favor状态
     *
     * @param article 文章
     * @param favor   是否favor
     */
    public synchronized void setFavor(Article article, boolean favor) {
        if (article != null) {
            Article articleInDB = articlesById.get(article.getId());
            if (articleInDB != null) {
                articleInDB.setIsFavor(favor);
                // This is the live FAVOR list, so the changes below are visible to everyone
                // holding it.
                List<Article> favorArticles = getSectionArticles(SectionType.FAVOR.name());
                if (favor) {
                    // Stamping the current time puts a new favorite at the top under
                    // FavorComparator.
                    articleInDB.setDateFavored(System.currentTimeMillis());
                    int existPos = favorArticles.indexOf(articleInDB);
                    if (existPos == -1) {
                        favorArticles.add(articleInDB);
                    } else {
                        // An equal article is already listed, so it is replaced with the held
                        // instance and the list keeps exactly one copy.
                        favorArticles.set(existPos, articleInDB);
                    }
                } else {
                    favorArticles.remove(articleInDB);
                }
                // Both favoring and unfavoring are queued, so the favor column is rewritten on the
                // next save.
                modifiedArticles.put(articleInDB.getId(), articleInDB);
                Collections.sort(favorArticles, new FavorComparator());
            }
        }
    }

    /**
     *  获取收藏的文章
     * @return 收藏的文章列表
     */
    public List<Article> getFavorArticles() {
        return getSectionArticles(SectionType.FAVOR.name());
    }

    /**
     * 获取发现推荐的文章
     *
     * @return 推荐文章列表
     */
    public Observable<List<Article>> fetchRecommendations() {
        return getApi().getRecommendArticles()
                .doOnNext(new Action1<List<Article>>() {
                    @Override
                    public void call(final List<Article> recommendations) {
                        storeSectionType(recommendations, SectionType.RECOMMENDATION);
                    }
                })
                .subscribeOn(rx.schedulers.Schedulers.io());
    }

    /**
     * 通过ids获取文章
     *
     * @param articleIds ids
     * @return 文章列表
     */
    public Observable<List<Article>> fetchArticlesByIds(List<Integer> articleIds) {
        return getApi().getArticlesByIds(AuthManager.getInstance().getAccessToken(), articleIds)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .doOnNext(new Action1<List<Article>>() {
                    @Override
                    public void call(final List<Article> articles) {
                        // Each server copy takes its favor and read flags from the instance
                        // already held, then replaces it. These articles are not queued for
                        // saving.
                        for (Article article : articles) {
                            Article cached = articlesById.get(article.getId());

                            if (cached != null) {
                                article.setIsFavor(cached.isFavor());
                                article.setIsRead(cached.isRead());
                            }

                            articlesById.put(article.getId(), article);
                        }
                    }
                });
    }

    /**
     * 通过id获取文章
     *
     * @param articleId id
     * @return 文章
     */
    public Observable<Article> fetchArticle(int articleId) {
        return getApi().getArticle(AuthManager.getInstance().getAccessToken(), articleId)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .map(new Func1<List<Article>, Article>() {
                    @Override
                    public Article call(List<Article> articles) {
                        if (articles == null || articles.size() == 0) {
                            return null;
                        }

                        return articles.get(0);
                    }
                })
                .filter(new Func1<Article, Boolean>() {
                    @Override
                    public Boolean call(Article article) {
                        return article != null;
                    }
                })
                .doOnNext(new Action1<Article>() {
                    @Override
                    public void call(final Article article) {
                        Article cached = articlesById.get(article.getId());

                        if (cached != null) {
                            article.setIsFavor(cached.isFavor());
                            article.setIsRead(cached.isRead());
                        }

                        articlesById.put(article.getId(), article);
                    }
                });
    }

    /**
     * 获取文章
     *
     * @param articleId 文章ID
     * @return 文章
     */
    public Observable<Article> loadArticle(final int articleId) {
        final Observable<Article> network = getApi().getArticle(
                AuthManager.getInstance().getAccessToken(), articleId)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .map(new Func1<List<Article>, Article>() {
                    @Override
                    public Article call(List<Article> articles) {
                        if (articles == null || articles.size() == 0) {
                            return null;
                        }

                        return articles.get(0);
                    }
                })
                .filter(new Func1<Article, Boolean>() {
                    @Override
                    public Boolean call(Article article) {
                        return article != null;
                    }
                })
                .doOnNext(new Action1<Article>() {
                    @Override
                    public void call(final Article article) {
                        Article cached = articlesById.get(article.getId());

                        if (cached != null) {
                            article.setIsFavor(cached.isFavor());
                            article.setIsRead(cached.isRead());
                        }

                        articlesById.put(article.getId(), article);
                    }
                });

        final Observable<Article> localDB = Observable.defer(new Func0<Observable<Article>>() {
                    @Override
                    public Observable<Article> call() {
                        return loadArticleFromDb(articleId);
                    }
                })
                .subscribeOn(rx.schedulers.Schedulers.io())
                .doOnNext(new Action1<Article>() {
                    @Override
                    public void call(final Article article) {
                        // An article from the database fills the cache only when nothing is held
                        // for its id. A network result always overwrites the held one.
                        if (articlesById.get(article.getId()) == null) {
                            articlesById.put(article.getId(), article);
                        }
                    }
                });

        final Observable<Article> cache = Observable.create(
                new Observable.OnSubscribe<Article>() {
                    @Override
                    public void call(final Subscriber<? super Article> subscriber) {
                        // When nothing is cached for this id, this source emits nothing and only
                        // finishes.
                        Article article = articlesById.get(articleId);
                        if (article != null) {
                            subscriber.onNext(article);
                        }

                        subscriber.onCompleted();
                    }
                });

        // The sources are passed in the order memory, database, network.
        return Observable.concat(cache, localDB, network);
    }

    public Observable<Article> loadArticleFromDb(int articleId) {
        Observable<Article> result;

        SQLiteDatabase db = null;
        try {
            db = DBManager.getInstance().getReadableDatabase();
            Cursor cursor = db.query("article", new String[]{"data"}
                    , "id=?"
                    , new String[]{String.valueOf(articleId)}
                    , null, null, "date_picked DESC"
                    , "1");
            Article article = null;

            if (cursor.moveToFirst()) {
                byte[] byteData = cursor.getBlob(cursor.getColumnIndex("data"));
                article = (Article) SerializeUtil.deserialize(byteData);
            }
            cursor.close();

            if (article == null) {
                // A missing row, an article that fails to deserialize and a database error all
                // give the same empty source.
                result = Observable.empty();
            } else {
                result = Observable.just(article);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
            result = Observable.empty();
        }
        return result;
    }

    public Article getCachedArticle(int articleId) {
        return articlesById.get(articleId);
    }

    private void storeSectionType(List<Article> articles, SectionType sectionType) {
        storeSectionByName(articles, sectionType.name());
    }

    private synchronized void storeSectionByName(List<Article> articles, String categoryKey) {
        if (!TextUtils.isEmpty(categoryKey)) {
            if (articles == null) {
                articles = new ArrayList<>();
            }
            // In pure mode, articles whose category is "ad" are removed from the passed list
            // itself before they are stored.
            if (AppSettings.isPureMode()) {
                Iterator<Article> articleIterator = articles.iterator();
                while (articleIterator.hasNext()) {
                    Article article = articleIterator.next();
                    if ("ad".equals(article.getCategory())) {
                        articleIterator.remove();
                    }
                }
            }
            for (Article temp : articles) {
                Article current = articlesById.get(temp.getId());

                // Carries over the favor flag from the instance already held. The read flag always
                // comes from readArticleIds, whatever the incoming article says.
                if (current != null) {
                    temp.setIsFavor(current.isFavor());
                }
                temp.setIsRead(isRead(temp));

                articlesById.put(temp.getId(), temp);

                // Only articles never seen before are queued for saving. Articles that are already
                // known replace the held instance but are not queued again.
                if (current == null) {
                    modifiedArticles.put(temp.getId(), temp);
                }
            }

            // Section keys are upper-case enum-style names. The FAVOR section sorts by favor time,
            // and every other section uses the home order.
            String sectionName = categoryKey.toUpperCase();
            Collections.sort(articles,
                    sectionName.equals(SectionType.FAVOR.name())
                            ? new FavorComparator()
                            : new HomeComparator());

            sectionLists.put(sectionName, articles);
        }
    }

    /**
     * 保存至指定数据分区
     *
     * @param articles    要存储的数据
     * @param sectionType 数据分区
     * @param atPosition  目标位置
     */
    private void insertSectionType(List<Article> articles,
                                   SectionType sectionType,
                                   Integer atPosition) {
        insertSectionByName(articles, sectionType.name(), atPosition);
    }

    private synchronized void insertSectionByName(List<Article> articles,
                                     String categoryKey,
                                     Integer atPosition) {
        if (!TextUtils.isEmpty(categoryKey)) {
            // Works on a copy, so ad filtering and de-duplication never change the caller's list.
            // storeSectionByName differs: it filters and sorts the passed list in place and then
            // keeps that same list object as the section.
            List<Article> morePagedArticles = new ArrayList<>();
            morePagedArticles.addAll(articles);

            if (AppSettings.isPureMode()) {
                Iterator<Article> articleIterator = morePagedArticles.iterator();
                while (articleIterator.hasNext()) {
                    Article article = articleIterator.next();
                    if ("ad".equals(article.getCategory())) {
                        articleIterator.remove();
                    }
                }
            }

            for (Article temp : morePagedArticles) {
                Article current = articlesById.get(temp.getId());

                if (current != null) {
                    temp.setIsFavor(current.isFavor());
                }
                temp.setIsRead(isRead(temp));

                articlesById.put(temp.getId(), temp);

                if (current == null) {
                    modifiedArticles.put(temp.getId(), temp);
                }
            }

            Collections.sort(morePagedArticles,
                    categoryKey.toUpperCase().equals(SectionType.FAVOR.name())
                            ? new FavorComparator()
                            : new HomeComparator());


            List<Article> targetSection = getSectionArticles(categoryKey);

            // 减少非必要的重复项
            Iterator<Article> deduplicationIterator = morePagedArticles.iterator();
            while (deduplicationIterator.hasNext()) {
                Article temp = deduplicationIterator.next();
                if (targetSection.contains(temp)) {
                    deduplicationIterator.remove();
                }
            }

            // A null, negative or out-of-range position means append at the end. Example: with 10
            // items, position 10 or 15 becomes 10, and -1 becomes 10 too.
            if (atPosition == null
                    || atPosition < 0
                    || atPosition >= targetSection.size()) {
                atPosition = targetSection.size();
            }

            // 保存结果列表
            targetSection.addAll(atPosition,
                    morePagedArticles);
        }
    }

    /**
     * 追加报存至指定数据分区
     *
     * @param articles    要存储的数据
     * @param sectionType 数据分区
     */
    private void appendSectionType(List<Article> articles, SectionType sectionType) {
        insertSectionType(articles, sectionType, null);
    }

    private void appendSectionByName(List<Article> articles, String categoryName) {
        insertSectionByName(articles, categoryName, null);
    }

    /**
     * 在列表上方更新新数据
     */
    public Observable<List<Article>> fetchHomeBefore(Integer articleId) {
        return getApi().getTouchMoveArticles(
                AuthManager.getInstance().getAccessToken(),
                "down",
                articleId,
                AppSettings.isPureMode() ? 0 : 1)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .doOnNext(new Action1<List<Article>>() {
                    @Override
                    public void call(List<Article> articles) {
                        if (articles != null) {
                            // A full page (PAGE_SIZE, 20 items) replaces the whole HOME list. A
                            // shorter page is inserted at position 0, above the articles already
                            // held.
                            if (articles.size() == PAGE_SIZE) {
                                storeSectionType(articles, SectionType.HOME);
                            } else {
                                insertSectionType(articles, SectionType.HOME, 0);
                            }
                        }
                    }
                });
    }

    /**
     * 在列表下方追加更多历史数据
     */
    public Observable<List<Article>> fetchHomeAfter(Integer articleId) {
        return getApi().getTouchMoveArticles(
                AuthManager.getInstance().getAccessToken(),
                "up",
                articleId,
                AppSettings.isPureMode() ? 0 : 1)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .doOnNext(new Action1<List<Article>>() {
                    @Override
                    public void call(List<Article> articles) {
                        appendSectionType(articles, SectionType.HOME);
                    }
                });
    }

    public Observable<List<Article>> fetchHomeByIds(List<Integer> articleIds) {
        return getApi().getArticlesByIds(AuthManager.getInstance().getAccessToken(), articleIds)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .doOnNext(new Action1<List<Article>>() {
                    @Override
                    public void call(List<Article> articles) {
                        if (articles != null) {
                            storeSectionType(articles, SectionType.HOME);
                        }
                    }
                });
    }

    /**
     * 获取最新的数据源
     */
    public Observable<List<Article>> refreshHome() {
        final Observable<List<Article>> network = getApi().getAdArticles(
                AuthManager.getInstance().getAccessToken(),
                AppSettings.isPureMode() ? 0 : 1)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .doOnNext(new Action1<List<Article>>() {
                    @Override
                    public void call(List<Article> articles) {
                        storeSectionType(articles, SectionType.HOME);
                    }
                });

        final Observable<List<Article>> localDB = Observable.defer(new Func0<Observable<List<Article>>>() {
                    @Override
                    public Observable<List<Article>> call() {
                        return loadLatestFromDb();
                    }
                })
                .subscribeOn(rx.schedulers.Schedulers.io())
                .onErrorResumeNext(Observable.empty())
                .doOnNext(new Action1<List<Article>>() {
                    @Override
                    public void call(List<Article> articles) {
                        storeSectionType(articles, SectionType.HOME);
                    }
                });

        return Observable.concat(
                getCachedHome().onErrorResumeNext(Observable.empty()),
                localDB,
                network);
    }

    /**
     * 根据分类更新数据源
     */
    public Observable<List<Article>> refreshSection(final String categoryKey) {
        Observable<List<Article>> network = getApi().getCategoryArticles(
                AuthManager.getInstance().getAccessToken(),
                categoryKey,
                AppSettings.isPureMode() ? 0 : 1)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .doOnNext(new Action1<List<Article>>() {
                    @Override
                    public void call(List<Article> articles) {
                        storeSectionByName(articles, categoryKey);
                    }
                });

        final Observable<List<Article>> localDB = Observable.defer(new Func0<Observable<List<Article>>>() {
                    @Override
                    public Observable<List<Article>> call() {
                        return loadCategoryFromDb(categoryKey);
                    }
                })
                .subscribeOn(rx.schedulers.Schedulers.io())
                .onErrorResumeNext(Observable.empty())
                .doOnNext(new Action1<List<Article>>() {
                    @Override
                    public void call(List<Article> articles) {
                        storeSectionByName(articles, categoryKey);
                    }
                });

        return Observable.concat(
                getCachedSection(categoryKey).onErrorResumeNext(Observable.empty()),
                localDB,
                network);
    }

    /**
     * 在指定的文章前后刷新数据源
     */
    public Observable<List<Article>> refreshHomeAround(final int articleId) {
        final Observable<List<Article>> network = getApi().getAdArticlesAtOffset(
                AuthManager.getInstance().getAccessToken(),
                articleId, AppSettings.isPureMode() ? 0 : 1)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .onErrorResumeNext(Observable.empty())
                .doOnNext(new Action1<List<Article>>() {
                    @Override
                    public void call(List<Article> articles) {
                        appendSectionType(articles, SectionType.HOME);
                    }
                });

        final Observable<List<Article>> localDB = Observable.defer(new Func0<Observable<List<Article>>>() {
                    @Override
                    public Observable<List<Article>> call() {
                        return loadMoreFromDb(articleId);
                    }
                })
                .subscribeOn(rx.schedulers.Schedulers.io())
                .onErrorResumeNext(Observable.empty())
                .doOnNext(new Action1<List<Article>>() {
                    @Override
                    public void call(List<Article> articles) {
                        appendSectionType(articles, SectionType.HOME);
                    }
                });

        return Observable.concat(
                getCachedHomeFrom(articleId).onErrorResumeNext(Observable.empty()),
                localDB,
                network);
    }

    public Observable<List<Article>> fetchSectionAround(final int articleId, final String categoryKey) {
        final Observable<List<Article>> network = getApi().getCategoryAdArticlesAtOffset(
                AuthManager.getInstance().getAccessToken(),
                articleId,
                categoryKey,
                AppSettings.isPureMode() ? 0 : 1)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .onErrorResumeNext(Observable.empty())
                .doOnNext(new Action1<List<Article>>() {
                    @Override
                    public void call(List<Article> articles) {
                        appendSectionByName(articles, categoryKey);
                    }
                });

        final Observable<List<Article>> localDB = loadCategoryFrom(categoryKey, articleId)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .onErrorResumeNext(Observable.empty())
                .doOnNext(new Action1<List<Article>>() {
                    @Override
                    public void call(List<Article> articles) {
                        appendSectionByName(articles, categoryKey);
                    }
                });

        return Observable.concat(
                getCachedSectionFrom(articleId, categoryKey).onErrorResumeNext(Observable.empty()),
                localDB,
                network);
    }

    private static final int CACHE_SIZE = PAGE_SIZE;

    /**
     * 获取本地第一页缓存数据源
     */
    public Observable<List<Article>> getCachedHome() {
        return getCachedHomeLimit(CACHE_SIZE);
    }

    /**
     * 获取指定长度的本地第一页缓存数据源
     *
     * @param limit 指定长度
     */
    public Observable<List<Article>> getCachedHomeLimit(final int limit) {
        return Observable.create(new Observable.OnSubscribe<List<Article>>() {
            @Override
            public void call(Subscriber<? super List<Article>> subscriber) {
                List<Article> homeArticles = getSectionArticles(SectionType.HOME.name());
                List<Article> firstPage = new ArrayList<>();
                // Copies into a new list, so callers cannot change the section through the result.
                if (homeArticles.size() <= limit) {
                    firstPage.addAll(homeArticles);
                } else {
                    firstPage.addAll(homeArticles.subList(0, limit));
                }
                subscriber.onNext(firstPage);
                subscriber.onCompleted();
            }
        });
    }

    /**
     * 获取指定频道的默认缓存数据
     */
    public Observable<List<Article>> getCachedSection(final String categoryKey) {
        return getCachedSectionLimit(categoryKey, CACHE_SIZE);
    }

    /**
     * 获取指定频道的指定长度缓存数据
     *
     * @param limit 指定长度
     */
    public Observable<List<Article>> getCachedSectionLimit(final String categoryKey, final int limit) {
        return Observable.create(new Observable.OnSubscribe<List<Article>>() {
            @Override
            public void call(Subscriber<? super List<Article>> subscriber) {
                List<Article> sectionArticles = getSectionArticles(categoryKey.toUpperCase());
                List<Article> firstPage = new ArrayList<>();
                if (sectionArticles.size() <= limit) {
                    firstPage.addAll(sectionArticles);
                } else {
                    firstPage.addAll(sectionArticles.subList(0, limit));
                }
                subscriber.onNext(firstPage);
                subscriber.onCompleted();
            }
        });
    }

    /**
     * 获取特定位置开始的本地缓存数据源
     */
    public Observable<List<Article>> getCachedHomeFrom(final int from) {
        return getCachedHomeRange(from, CACHE_SIZE);
    }

    /**
     * 获取特定位置开始的指定长度本地缓存数据源
     *
     * @param from  特定位置
     * @param limit 指定长度
     */
    public Observable<List<Article>> getCachedHomeRange(final int from, final int limit) {
        return Observable.create(new Observable.OnSubscribe<List<Article>>() {
            @Override
            public void call(Subscriber<? super List<Article>> subscriber) {
                List<Article> homeArticles = getSectionArticles(SectionType.HOME.name());
                List<Article> firstPage = new ArrayList<>();

                // Precondition: `from` must not be negative, or subList throws. Example: with 45
                // articles, from = 40 and limit = 20, remaining is 5 and items 40 to 44 are
                // emitted. With from >= 45 the emitted list is empty.
                int remaining = homeArticles.size() - from;
                if (remaining > 0) {
                    int count = remaining > limit ? limit : remaining;
                    firstPage.addAll(homeArticles.subList(from, from + count));
                }
                subscriber.onNext(firstPage);
                subscriber.onCompleted();
            }
        });
    }


    /**
     * 获取指定频道中特定位置开始的本地缓存数据源
     */
    public Observable<List<Article>> getCachedSectionFrom(final int from, final String categoryKey) {
        return getCachedSectionRange(from, categoryKey, CACHE_SIZE);
    }

    /**
     * 获取指定频道中特定位置开始的指定长度本地缓存数据源
     */
    public Observable<List<Article>> getCachedSectionRange(final int from, final String categoryKey, final int limit) {
        return Observable.create(new Observable.OnSubscribe<List<Article>>() {
            @Override
            public void call(Subscriber<? super List<Article>> subscriber) {
                // getSectionArticles upper-cases the key itself, so either case works here.
                List<Article> homeArticles = getSectionArticles(categoryKey);
                List<Article> firstPage = new ArrayList<>();

                int remaining = homeArticles.size() - from;
                if (remaining > 0) {
                    int count = remaining > limit ? limit : remaining;
                    firstPage.addAll(homeArticles.subList(from, from + count));
                }
                subscriber.onNext(firstPage);
                subscriber.onCompleted();
            }
        });
    }

    /**
     * 从本地数据库加载首页最新数据
     */
    public Observable<List<Article>> loadLatestFromDb() {
        return loadLatestFromDbLimit(CACHE_SIZE);
    }

    /**
     * 从本地数据库加载首页指定长度数据
     *
     * @param limit 指定长度
     */
    public Observable<List<Article>> loadLatestFromDbLimit(final int limit) {
        return queryArticles(0, limit);
    }

    /**
     * 从本地数据库加载特定位置开始的首页数据
     */
    public Observable<List<Article>> loadMoreFromDb(int from) {
        return queryArticles(from, CACHE_SIZE);
    }

    public Observable<List<Article>> queryArticles(int from, int limit) {
        Observable<List<Article>> result;

        try {
            SQLiteDatabase db = DBManager.getInstance().getReadableDatabase();
            Cursor cursor = db.query("article", new String[]{"data"}
                    , "date_picked<?"
                    , new String[]{String.valueOf(System.currentTimeMillis())}
                    , null, null, "date_picked DESC"
                    , from + "," + limit);
            List<Article> resultList = new ArrayList<>();
            if (cursor.moveToFirst()) {
                do {
                    byte[] byteData = cursor.getBlob(cursor.getColumnIndex("data"));
                    Article article = (Article) SerializeUtil.deserialize(byteData);
                    if (article != null) {
                        resultList.add(article);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            result = Observable.just(resultList);
        } catch (SQLiteException | IllegalStateException e) {
            e.printStackTrace();
            result = Observable.empty();
        }

        return result;
    }

    /**
     * 从本地数据库加载最近数据
     */
    public Observable<List<Article>> loadCategoryFromDb(String category) {
        return loadCategoryFirst(category, CACHE_SIZE);
    }

    /**
     * 从本地加载指定频道的第一页数据
     *
     * @param limit 指定长度
     */
    public Observable<List<Article>> loadCategoryFirst(String category, int limit) {
        return queryCategory(category, 0, limit);
    }

    /**
     * 从本地加载指定频道中特定位置后的数据
     */
    public Observable<List<Article>> loadCategoryFrom(String category, int offset) {
        return queryCategory(category, offset, CACHE_SIZE);
    }

    /**
     * 从本地数据库加载特定位置开始的最近新闻数据
     * 由于在数据库中并不记录新闻分类，只能以级联的方式，先提取所有新闻数据，再在内存中进行筛选
     */
    public Observable<List<Article>> queryCategory(String category, int from, int limit) {
        Observable<List<Article>> result;

        try {
            SQLiteDatabase db = DBManager.getInstance().getReadableDatabase();
            List<Article> resultList = new ArrayList<>();
            final int QUERY_SIZE = 100;
            int foundSize = 0;
            int offset = 0;

            // The database does not store an article's category, so this loop pages through every
            // row 100 at a time, newest first, and filters by category in memory. It keeps going
            // until it has from + limit matches. For example, with from = 20 and limit = 20 it
            // collects 40 matches and returns items 20 to 39.
            while (resultList.size() < (limit + from)) {
                Cursor cursor = db.query("article", new String[]{"data"}
                        , "date_picked<?"
                        , new String[]{String.valueOf(System.currentTimeMillis())}
                        , null, null, "date_picked DESC"
                        , offset + "," + QUERY_SIZE);

                // A page with no rows is the only exit when the table holds fewer than from +
                // limit matching articles. Without this check the loop would keep querying past
                // the end of the table.
                foundSize = cursor.getCount();

                if (foundSize <= 0) {
                    cursor.close();
                    break;
                } else {
                    offset += QUERY_SIZE;
                }

                if (cursor.moveToFirst()) {
                    do {
                        // Stops partway through a page once enough matches have been collected, so
                        // the result never holds more than from + limit items.
                        if (resultList.size() >= (limit + from)) {
                            break;
                        }

                        byte[] byteData = cursor.getBlob(cursor.getColumnIndex("data"));
                        Article article = (Article) SerializeUtil.deserialize(byteData);
                        if (article != null && category != null
                                && category.equalsIgnoreCase(article.getCategory())) {
                            resultList.add(article);
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }

            // Returns the empty source when no more than `from` matches exist. The emitted list is
            // a subList view of resultList, not a copy.
            if (resultList.size() <= from) {
                result = Observable.empty();
            } else {
                result = Observable.just(resultList.subList(from, resultList.size()));
            }
        } catch (SQLiteException | IllegalStateException e) {
            e.printStackTrace();
            result = Observable.empty();
        }

        return result;
    }

    public Observable<List<Article>> refreshFavors() {
        final Observable<List<Article>> localDB = Observable.defer(new Func0<Observable<List<Article>>>() {
                    @Override
                    public Observable<List<Article>> call() {
                        return loadFavorsFromDb(System.currentTimeMillis());
                    }
                })
                .subscribeOn(rx.schedulers.Schedulers.io())
                .doOnNext(new Action1<List<Article>>() {
                    @Override
                    public void call(List<Article> articles) {
                        storeSectionType(articles, SectionType.FAVOR);
                    }
                });

        // Favorites have no network source, only memory and then the database.
        return Observable.concat(getCachedFavors(System.currentTimeMillis()),
                localDB);
    }

    public Observable<List<Article>> refreshFavorsBefore(final long from) {
        final Observable<List<Article>> localDB = Observable.defer(new Func0<Observable<List<Article>>>() {
                    @Override
                    public Observable<List<Article>> call() {
                        return loadFavorsFromDb(from);
                    }
                })
                .subscribeOn(rx.schedulers.Schedulers.io())
                .doOnNext(new Action1<List<Article>>() {
                    @Override
                    public void call(List<Article> articles) {
                        // Older favorites are de-duplicated and appended at the end. The list is
                        // not re-sorted as a whole.
                        appendSectionType(articles, SectionType.FAVOR);
                    }
                });
        return Observable.concat(getCachedFavors(from),
                localDB);
    }

    public Observable<List<Article>> getLatestFavors() {
        return getCachedFavors(System.currentTimeMillis());
    }

    /**
     * 从本地数据中获取最新的指定长度收藏
     *
     * @param limit 指定长度
     */
    public Observable<List<Article>> getLatestFavorsLimit(int limit) {
        return getCachedFavorsLimit(System.currentTimeMillis(), limit);
    }


    /**
     * 获取本地内存中的收藏数据
     * 仅返回第一页数据
     */
    public Observable<List<Article>> getCachedFavors(final long from) {
        return getCachedFavorsLimit(from, PAGE_SIZE);
    }

    /**
     * 获取本地内存中的收藏数据
     * 仅返回指定长度的数据
     */
    public Observable<List<Article>> getCachedFavorsLimit(final long from, final int limit) {
        return Observable.create(new Observable.OnSubscribe<List<Article>>() {
            @Override
            public void call(Subscriber<? super List<Article>> subscriber) {
                List<Article> favorArticles = getSectionArticles(SectionType.FAVOR.name());
                List<Article> firstPage = new ArrayList<>();
                int index = -1;
                for (int i = 0; i < favorArticles.size(); i++) {
                    // Starts at the first article in list order whose date_picked is earlier than
                    // `from`, and takes at most `limit` items from there. If no article qualifies,
                    // it emits a new empty list.
                    if (favorArticles.get(i).getDate_picked() < from) {
                        index = i;
                        break;
                    }
                }

                if (index != -1) {
                    // This is a view of the live FAVOR list, not a copy. Any structural change to
                    // that list after this point invalidates the emitted view.
                    firstPage = favorArticles.subList(index, favorArticles.size());
                    if (firstPage.size() >= limit) {
                        subscriber.onNext(firstPage.subList(0, limit));
                    } else {
                        subscriber.onNext(firstPage);
                    }
                } else {
                    subscriber.onNext(new ArrayList<Article>());
                }

                subscriber.onCompleted();
            }
        });
    }

    /**
     * 从本地数据库加载收藏文章
     */
    public Observable<List<Article>> getFavorsFromDb() {
        return loadFavorsFromDb(System.currentTimeMillis());
    }

    /**
     * 获取基准时间点最新的指定长度收藏文章
     *
     * @param limit 指定长度
     */
    public Observable<List<Article>> getFavorsFromDbLimit(int limit) {
        return loadFavorsFromDbLimit(System.currentTimeMillis(), limit);
    }

    /**
     * 从本地数据的指定基准时间点加载收藏文章
     *
     * @param from 基准时间点
     */
    public Observable<List<Article>> loadFavorsFromDb(long from) {
        return loadFavorsFromDbLimit(from, CACHE_SIZE);
    }

    /**
     * 数据库中加载收藏的文章, 且时间在指定时间之前的文章
     */
    public Observable<List<Article>> loadFavorsFromDbLimit(long from, int limit) {
        Observable<List<Article>> result;

        try {
            SQLiteDatabase db = DBManager.getInstance().getReadableDatabase();
            Cursor cursor = db.query("article", new String[]{"data"}
                    , "date_picked<? AND favor=1"
                    , new String[]{String.valueOf(from)}
                    , null, null, "date_picked DESC", String.valueOf(limit));
            List<Article> resultList = new ArrayList<>();
            if (cursor.moveToFirst()) {
                do {
                    byte[] byteData = cursor.getBlob(cursor.getColumnIndex("data"));
                    Article article = (Article) SerializeUtil.deserialize(byteData);
                    if (article != null) {
                        resultList.add(article);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            result = Observable.just(resultList);
        } catch (SQLiteException e) {
            e.printStackTrace();
            result = Observable.empty();
        }

        return result;
    }

    /**
     * 搜索新闻
     */
    public Observable<List<Article>> fetchCategory(String keyword, Integer from) {
        return getApi().searchArticles(keyword, from).subscribeOn(rx.schedulers.Schedulers.io());
    }

    /**
     * 收藏文章
     */
    public Observable<Void> voteArticle(int articleId) {
        return getApi().likeArticle(AuthManager.getInstance().getAccessToken(),
                articleId).subscribeOn(rx.schedulers.Schedulers.io());
    }

    /**
     * 取消收藏文章
     */
    public Observable<Void> cancelVote(int articleId) {
        return getApi().unlikeArticle(AuthManager.getInstance().getAccessToken(),
                articleId).subscribeOn(rx.schedulers.Schedulers.io());
    }

    /**
     * 获取指定分类下的数据
     */
    public Observable<List<Article>> fetchCategoryNewer(String categoryKey, Integer from) {
        return getApi().getSourceArticles(categoryKey, from).subscribeOn(rx.schedulers.Schedulers.io());
    }

    /**
     * 预载新闻，将新闻及图片存入WebView缓存中
     */
    public void preloadArticles(final Context context) {
        getApi().getAdArticles(AuthManager.getInstance().getAccessToken(),
                AppSettings.isPureMode() ? 0 : 1)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .onErrorResumeNext(Observable.empty())
                .filter(new Func1<List<Article>, Boolean>() {
                    @Override
                    public Boolean call(List<Article> articles) {
                        return articles != null && articles.size() > 0;
                    }
                })
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Object>() {
                    private List<Article> pendingArticles = new ArrayList<>();
                    private VeltadexWebView webView = null;
                    private int total = 0;
                    private int index = 0;
                    private String notificationTitle = "";

                    @Override
                    public void onNext(Object o) {
                        enqueue((List<Article>) o);
                    }

                    // 释放 webView
                    private void release() {
                        if (webView != null) {
                            webView.destroy();
                            webView = null;
                        }
                        pendingArticles.clear();
                    }

                    @Override
                    public void onCompleted() {
                        // Only the first page load starts here. Each later one is started from
                        // onPageFinished, so at most one article loads at a time. total is fixed
                        // at the queue size at this moment.
                        if (pendingArticles.size() > 0) {
                            total = pendingArticles.size();
                            Article article = pendingArticles.remove(0);
                            if (webView != null) {
                                DebugLog.info(ArticleRepository.this, "start preload, total count = " + total);
                                webView.loadUrl(article.getLink_v2());
                                if (context != null) {
                                    NotificationServer.showProgressNotification(context,
                                            index,
                                            total - 1,
                                            notificationTitle);
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        throwable.printStackTrace();
                        release();
                    }

                    public void enqueue(List<Article> articles) {
                        // The WebView and its client are created once, on the first batch. With a
                        // null context nothing is created or loaded, although the articles are
                        // still queued.
                        if (webView == null && context != null) {
                            webView = new VeltadexWebView(context);
                            webView.setWebViewClient(new WebViewClient() {
                                @Override
                                public void onPageFinished(WebView webView, String url) {
                                    DebugLog.info(ArticleRepository.this, "preload No." + index + " finished");
                                    // index counts the pages already started after the first one.
                                    // The notification shows it against total - 1. For example, 5
                                    // articles go from 0/4 up to 4/4.
                                    if (pendingArticles.size() > 0) {
                                        webView.loadUrl(pendingArticles.remove(0).getLink_v2());
                                        index++;
                                        NotificationServer.showProgressNotification(context,
                                                index,
                                                total - 1,
                                                notificationTitle);
                                    } else {
                                        DebugLog.info(ArticleRepository.this, "all preload finished!");
                                        // Id 1 is the same notification id that the 30-second
                                        // timer below cancels.
                                        NotificationServer.cancelNotification(context, 1);
                                        release();
                                    }
                                }
                            });

                            notificationTitle = context.getString(R.string.notification_title_preload);
                        }

                        pendingArticles.addAll(articles);
                    }
                });

        // 30秒后取消进度通知
        Observable.timer(30L, TimeUnit.SECONDS)
                .subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long aLong) {
                        NotificationServer.cancelNotification(context, 1);
                    }

                });
    }

    /**
     * 存储文章列表至数据库
     *
     * @param articles 存储文章列表
     */
    public static void saveArticlesToDb(Collection<Article> articles) {
        // A null or empty collection is a no-op, and the database is not opened.
        if (articles != null && articles.size() != 0) {
            SQLiteDatabase db = null;
            try {
                db = DBManager.getInstance().getWritableDatabase();
                // All rows are written in one transaction. Without setTransactionSuccessful,
                // endTransaction rolls back every row of the batch.
                db.beginTransaction();

                ContentValues values;
                for (Article article : articles) {
                    values = new ContentValues();
                    values.put("id", article.getId());
                    // ContentValues stores booleans as 1 or 0. The read=1, favor=1 and favor=0
                    // queries elsewhere rely on this.
                    values.put("read", article.isRead());
                    values.put("favor", article.isFavor());
                    values.put("date_picked", article.getDate_picked());
                    // 将文章对象序列化存入
                    values.put("data", SerializeUtil.serialize(article));

                    // A row that clashes with an existing one on a unique column replaces it
                    // instead of failing the batch.
                    db.insertWithOnConflict("article",
                            null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }

                db.setTransactionSuccessful();
            } catch (SQLiteException e) {
                e.printStackTrace();
            } finally {
                // db stays null when opening the database throws, and then there is no transaction
                // to end.
                if (db != null) {
                    db.endTransaction();
                }
            }
        }
    }

    /**
     * 获取缓存大小
     * 数据库文件与缓存目录的大小之和
     */
    public static Observable<Long> getCacheSize(final Context context) {
        final File database = context.getDatabasePath("veltadex_handpick.db");
        final File cacheDir = context.getCacheDir();

        return Observable.create(new Observable.OnSubscribe<Long>() {
            @Override
            public void call(Subscriber<? super Long> subscriber) {
                long result = 0;

                // A missing database file counts as 0 bytes.
                if (database == null || !database.exists() || !database.isFile()) {
                    result += 0;
                } else {
                    result += database.length();
                }

                if (cacheDir != null) {
                    result += sizeOf(cacheDir);
                }
                subscriber.onNext(result);
                subscriber.onCompleted();
            }
        });
    }

    /**
     * 获取指定文件及文件夹大小
     *
     * @param file 指定本地文件
     * @return 占用空间
     */
    private static long sizeOf(File file) {
        long result = 0;
        if (file.isFile()) {
            // 获取文件大小
            result += file.length();
        } else {
            // 递归获取文件夹大小
            File files[] = file.listFiles();
            for (File child : files) {
                result += sizeOf(child);
            }
        }
        return result;
    }

    /**
     * 清除本地数据库及WebView缓存
     *
     * @param context   上下文环境
     * @param deleteAll 是否删除全部文章（包括收藏）
     * @return 异步操作句柄
     */
    public static Observable<Void> clearArticles(final Context context, final boolean deleteAll) {
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                try {
                    SQLiteDatabase db = DBManager.getInstance().getWritableDatabase();

                    if (deleteAll) {
                        // 删除所有缓存
                        db.delete("article",
                                "1", null);
                    } else {
                        // 删除除收藏以外的缓存
                        db.delete("article",
                                "favor=0", null);
                    }
                    synchronized (getInstance()) {
                        getInstance().modifiedArticles.clear();
                    }

                } catch (SQLiteException e) {
                    e.printStackTrace();
                }

                // The value is emitted even after an SQLiteException, so the WebView cache is
                // still cleared.
                subscriber.onNext(null);
                subscriber.onCompleted();
            }
        }).subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .doOnNext(new Action1<Void>() {
                    @Override
                    public void call(Void ignored) {
                        // 清除webview相关内容
                        new WebView(context).clearCache(true);
                    }
                });
    }

    public class FavorComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            return compareByFavor((Article) o1, (Article) o2);
        }

        public int compareByFavor(Article article1, Article article2) {
            // Equal ids give 0. Otherwise the result is never 0: the most recent dateFavored comes
            // first, then the most recent date_picked, then the higher id. This keeps the order
            // total, so sorting stays stable across calls.
            int result = -1;
            if (article1.getId() == article2.getId()) {
                result = 0;
            } else if (article1.getDateFavored() != article2.getDateFavored()) {
                if (article1.getDateFavored() > article2.getDateFavored()) {
                    result = -1;
                } else {
                    result = 1;
                }
            } else if (article1.getDate_picked() != article2.getDate_picked()) {
                if (article1.getDate_picked() > article2.getDate_picked()) {
                    result = -1;
                } else {
                    result = 1;
                }
            } else if (article1.getId() > article2.getId()) {
                result = -1;
            } else {
                result = 1;
            }
            return result;
        }
    }

    public class HomeComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            return compareForHome((Article) o1, (Article) o2);
        }

        public int compareForHome(Article article1, Article article2) {
            int result = -1;
            // Equal ids give 0. Top articles come before the rest, then the most recent
            // date_picked, then the higher id.
            if (article1.getId() == article2.getId()) {
                result = 0;
            } else if (article1.is_top() != article2.is_top()) {
                if (article1.is_top()) {
                    result = -1;
                } else {
                    result = 1;
                }
            } else if (article1.getDate_picked() != article2.getDate_picked()) {
                if (article1.getDate_picked() > article2.getDate_picked()) {
                    result = -1;
                } else {
                    result = 1;
                }
            } else if (article1.getId() > article2.getId()) {
                result = -1;
            } else {
                result = 1;
            }
            return result;
        }
    }

    public enum SectionType {
        /**
         * These names, not the enum values, are the keys used in sectionLists.
         */
        FAVOR, HOME, AD, RECOMMENDATION;
    }

    static {
        CATEGORY_TITLES.put("home", "全部");
        CATEGORY_TITLES.put("science", "科技");
        CATEGORY_TITLES.put("game", "游戏");
        CATEGORY_TITLES.put("gossip", "八卦");
        CATEGORY_TITLES.put("funny", "奇趣");
        CATEGORY_TITLES.put("life", "生活");
        CATEGORY_TITLES.put("health", "健康");
        CATEGORY_TITLES.put("learning", "学习");
        CATEGORY_TITLES.put("humanities", "人文");
        CATEGORY_TITLES.put("nature", "自然");
        CATEGORY_TITLES.put("entertainment", "娱乐");
        CATEGORY_TITLES.put("ad", "广告");
        CATEGORY_TITLES.put("pic", "图片");
        CATEGORY_TITLES.put("video", "视频");
    }

    public static String getCategoryTitle(String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        // Lookup order is custom categories, then the built-in titles, then the key itself. Keys
        // are case-sensitive.
        if (customCategories.containsKey(key)) {
            return customCategories.get(key).getTitle();
        } else if (CATEGORY_TITLES.containsKey(key)) {
            return CATEGORY_TITLES.get(key);
        } else {
            return key;
        }
    }

    public static void registerCategories(List<CustomCategory> categoryList) {
        for (CustomCategory customCategory : categoryList) {
            // A later category with the same key replaces the earlier one. The map is static and
            // shared by all callers.
            customCategories.put(customCategory.getKey(), customCategory);
        }
    }

    @Nullable
    public static CustomCategory findCategory(String key) {
        if (TextUtils.isEmpty(key) || !customCategories.containsKey(key)) {
            return null;
        }
        return customCategories.get(key);
    }

    public void replaceCached(String sectionName, List<Article> articles) {
        List<Article> cached;
        // The existing list object is cleared and reused, so anyone holding it sees the new
        // contents.
        if (sectionCache.containsKey(sectionName)) {
            cached = sectionCache.get(sectionName);
            cached.clear();
        } else {
            cached = new ArrayList<>();
        }

        cached.addAll(articles);
        sectionCache.put(sectionName, cached);
    }

    public void appendCached(String sectionName, List<Article> articles) {
        List<Article> cached;
        if (sectionCache.containsKey(sectionName)) {
            cached = sectionCache.get(sectionName);
        } else {
            cached = new ArrayList<>();
        }

        cached.addAll(articles);
        sectionCache.put(sectionName, cached);
    }

    /**
     * Returns the live list when one exists. Otherwise it returns a fresh empty list that is not
     * stored.
     */
    public List<Article> getCached(String sectionName) {
        if (sectionCache.containsKey(sectionName)) {
            return sectionCache.get(sectionName);
        } else {
            return new ArrayList<>();
        }
    }

    public Integer getFirstId() {
        return firstId;
    }

    public Integer getLastId() {
        return lastId;
    }

    public void setFirstId(Integer firstId) {
        this.firstId = firstId;
    }

    public void setLastId(Integer lastId) {
        this.lastId = lastId;
    }

    public Observable<List<Article>> refreshHomeLatest() {
        return Observable.defer(new Func0<Observable<List<Article>>>() {
                    @Override
                    public Observable<List<Article>> call() {
                        return loadLatestFromDb();
                    }
                })
                .subscribeOn(rx.schedulers.Schedulers.io())
                .onErrorResumeNext(Observable.empty())
                .doOnNext(new Action1<List<Article>>() {
                    @Override
                    public void call(List<Article> articles) {
                        if (articles != null && articles.size() > 0) {
                            setFirstId(articles.get(0).getId());
                            setLastId(articles.get(articles.size() - 1).getId());
                            //首页去除轮播文章列表
                            List<Article> articlesTemp = new ArrayList<Article>();
                            Set<Integer> carouselIds = CarouselCache.getArticleIds();
                            if (carouselIds.size() > 0) {
                                for (Article article : articles) {
                                    if (!carouselIds.contains(article.getId())) {
                                        articlesTemp.add(article);
                                    }
                                }
                                storeSectionType(articlesTemp, SectionType.HOME);
                            } else {
                                storeSectionType(articles, SectionType.HOME);
                            }
                        }
                    }
                });
    }
}
