/*
 * Keeps advertising state for the app in one shared instance. Each load method fetches one kind of
 * ad item from FlowingBoardApi on the io scheduler, keeps the chosen items in fields, and then
 * fetches the linked articles through loadArticles or loadArticle, which add every non-null
 * article to articleCache. Getters such as getAdItems, getGifAd, getTextLinkArticle and getArticle
 * read that state back, so they give null, empty or default values until the matching load has
 * emitted. Ad-show reporting depends on loadFeedbackItems: a report made before the feedback links
 * arrive raises pendingFeedback, and the links' arrival replays it once.
 */
package com.veltadex.android.server;

import android.text.TextUtils;
import android.util.SparseArray;

import okhttp3.ResponseBody;

import com.veltadex.android.core.net.ApiClient;
import com.veltadex.android.core.api.FlowingBoardApi;
import com.veltadex.android.core.api.HandpickApi;
import com.veltadex.android.model.AdFeedbackItem;
import com.veltadex.android.model.AdGifItem;
import com.veltadex.android.model.AdItem;
import com.veltadex.android.model.Article;
import com.veltadex.android.model.CustomCategory;
import com.veltadex.android.model.TextLinkItem;

import rx.Observable;
import rx.Observer;
import rx.functions.Action1;
import rx.functions.Func1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AdManager {

    /**
     * Lazy holder: the instance is created when getInstance first touches this class, and class
     * initialisation makes that creation happen once.
     */
    public static class SingletonHolder {
        public static AdManager instance = new AdManager();
    }

    public static AdManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Raised when an ad show is reported before feedbackItems exists; checkPendingFeedback lowers
     * it and replays the report.
     */
    private boolean pendingFeedback;
    /**
     * Null until loadFeedbackItems first emits, then holds only the items with a non-empty link,
     * so null (not loaded yet) and empty (nothing to report) lead to different paths in
     * reportAdShow.
     */
    private List<AdFeedbackItem> feedbackItems;

    /**
     * Ad items grouped by tab number, each group in the order set by AdItemComparator; loadAds and
     * getAdItems synchronize on this array itself.
     */
    private SparseArray<List<AdItem>> adItemsByTab = new SparseArray<>();

    private AdGifItem gifAd;
    private TextLinkItem textLink;

    private List<Article> topArticles = new ArrayList<>();
    /**
     * Articles by id, filled by loadArticles and loadArticle; this class only adds or replaces
     * entries.
     */
    private SparseArray<Article> articleCache = new SparseArray<>();

    private AdManager() {
    }

    /**
     * Raises the flag that makes the next checkPendingFeedback call report an ad show.
     */
    public void setPendingFeedback(String caller) {
        this.pendingFeedback = true;
    }

    public void checkPendingFeedback(String caller) {
        if (this.pendingFeedback) {
            // The flag is lowered before reporting, so if feedbackItems were still null,
            // reportAdShow would raise it again and the report would wait instead of being lost.
            this.pendingFeedback = false;
            reportAdShow(caller + " checkPendingFeedback");
        }
    }

    /**
     * The side effect runs on each emission once a caller subscribes: feedbackItems is rebuilt
     * from the items that have a link, and then any report that was waiting for them is sent.
     */
    public Observable<List<AdFeedbackItem>> loadFeedbackItems() {
        return ApiClient.getInstance().getService(FlowingBoardApi.class).getAdFeedbackItems()
                .doOnNext(new Action1<List<AdFeedbackItem>>() {
                    @Override
                    public void call(List<AdFeedbackItem> items) {
                        // A fresh list replaces the old one, so a reload drops links the server no
                        // longer returns.
                        feedbackItems = new ArrayList<>();
                        for (AdFeedbackItem item : items) {
                            if (TextUtils.isEmpty(item.link)) {
                                continue;
                            }
                            feedbackItems.add(item);
                        }
                        checkPendingFeedback("Network");
                    }
                })
                .subscribeOn(rx.schedulers.Schedulers.io());
    }

    /**
     * Sends one request per feedback link, each subscribed on its own on the io scheduler; errors
     * are only printed, so one failing link does not stop the others. An empty list sends nothing
     * and raises no flag.
     */
    public void reportAdShow(String caller) {
        if (feedbackItems == null) {
            // links not loaded yet; report once they arrive
            setPendingFeedback("reportAdShow empty links");
            return;
        }

        for (AdFeedbackItem item : feedbackItems) {
            new com.veltadex.android.core.util.ApiClient().setUrl(item.link).execute()
                    .subscribeOn(rx.schedulers.Schedulers.io())
                    .subscribe(new Observer<ResponseBody>() {
                        @Override
                        public void onNext(ResponseBody response) {
                            handleResponse(response);
                        }

                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                        }

                        private void handleResponse(ResponseBody response) {
                        }
                    });
        }
    }

    /**
     * Keeps only the first gif ad, and only if its article id is positive; otherwise loadArticles
     * gets no ids and returns an empty list without a request. When the article comes back, the
     * ad's three images become the article's custom images.
     */
    public Observable<List<Article>> loadGifAd() {
        return ApiClient.getInstance().getService(FlowingBoardApi.class).getAdGifItems()
                .flatMap(new Func1<List<AdGifItem>, Observable<List<Article>>>() {
            @Override
            public Observable<List<Article>> call(List<AdGifItem> items) {
                // Reset before each load, so an empty response or an invalid first item leaves no
                // earlier ad behind.
                gifAd = null;
                List<Integer> articleIds = new ArrayList<>();
                if (items != null && items.size() > 0) {
                    AdGifItem ad = items.get(0);
                    if (isValidGifAd(ad)) {
                        articleIds.add(ad.articleId);
                        gifAd = ad;
                    }
                }

                return loadArticles(articleIds);
            }
        }).doOnNext(new Action1<List<Article>>() {
            @Override
            public void call(List<Article> articles) {
                if (articles != null && articles.size() > 0 && gifAd != null) {
                    // This is the same object loadArticles put into articleCache, so the custom
                    // images are set on the cached entry too.
                    Article article = articles.get(0);

                    if (article != null) {
                        ArrayList<String> images = new ArrayList<>();
                        images.add(gifAd.image1);
                        images.add(gifAd.image2);
                        images.add(gifAd.image3);
                        article.setCustomImages(images);
                    } else {
                        // A null first article means the ad cannot be shown, so the ad is dropped
                        // and getGifAd returns null.
                        gifAd = null;
                    }
                }
            }
        }).subscribeOn(rx.schedulers.Schedulers.io());
    }

    /**
     * Sorts the received list in place by tab, then index, rebuilds adItemsByTab from the valid
     * items, and loads all their articles in one request.
     */
    public Observable<List<Article>> loadAds() {
        return ApiClient.getInstance().getService(FlowingBoardApi.class).getAdItems()
                .flatMap(new Func1<List<AdItem>, Observable<List<Article>>>() {
                    @Override
                    public Observable<List<Article>> call(List<AdItem> items) {
                        Collections.sort(items, new AdItemComparator());
                        List<Integer> articleIds = new ArrayList<>();
                        // Clearing and refilling happen under the lock, so getAdItems cannot read
                        // the map between the two.
                        synchronized (adItemsByTab) {
                            adItemsByTab.clear();
                            for (AdItem item : items) {
                                if (isValidAd(item)) {
                                    articleIds.add(item.getArticleId());
                                    addAdItem(item);
                                }
                            }
                        }

                        return loadArticles(articleIds);
                    }
                })
                .subscribeOn(rx.schedulers.Schedulers.io());
    }

    /**
     * Keeps the first text link item, or null when the list is empty; loadArticle makes no request
     * if the item's article id is not positive.
     */
    public Observable<List<Article>> loadTextLink() {
        return ApiClient.getInstance().getService(FlowingBoardApi.class).getTextLinkItems()
                .flatMap(new Func1<List<TextLinkItem>, Observable<List<Article>>>() {
                    @Override
                    public Observable<List<Article>> call(List<TextLinkItem> items) {
                        Observable<List<Article>> loader;
                        if (items != null && items.size() > 0) {
                            textLink = items.get(0);
                            loader = loadArticle(textLink.getArticleId());
                        } else {
                            textLink = null;
                            loader = Observable.just(Collections.<Article>emptyList());
                        }

                        return loader;
                    }
                })
                .subscribeOn(rx.schedulers.Schedulers.io());
    }



    public Observable<List<Article>> loadTopArticles() {
        return ApiClient.getInstance().getService(HandpickApi.class).getTopArticles(null)
                .doOnNext(new Action1<List<Article>>() {
                    @Override
                    public void call(List<Article> articles) {
                        if (articles != null && articles.size() > 0) {
                            // Keeps at most the first article; subList returns a view backed by
                            // the received list, not a copy.
                            topArticles = articles.subList(0, 1);
                        } else {
                            topArticles = new ArrayList<>();
                        }
                    }
                })
                .subscribeOn(rx.schedulers.Schedulers.io());
    }

    public void reset() {

    }

    public List<AdItem> getAdItems(String category) {
        // An unknown category maps to tab -1, and a tab with no valid ads gives null.
        int tabIndex = getTabIndex(category);
        synchronized (adItemsByTab) {
            // The group list itself is returned, not a copy, and the next loadAds builds new group
            // lists rather than changing it.
            return adItemsByTab.get(tabIndex, null);
        }
    }

    public AdGifItem getGifAd() {
        return gifAd;
    }

    public List<Article> getTopArticles(String category) {
        return topArticles;
    }

    public Article getArticle(int id) {
        Article origin = articleCache.get(id);
        // Copies the cached article, or builds a blank one when the id is not cached, so callers
        // never get null and never hold the cached instance.
        return origin != null ? new Article(origin) : new Article();
    }

    public String getTextLinkText() {
        return textLink != null ? textLink.getText() : "";
    }

    public Article getTextLinkArticle() {
        // Gives null until the text link's article has been cached.
        return articleCache.get(getTextLinkArticleId());
    }

    public int getTextLinkArticleId() {
        return textLink != null ? textLink.getArticleId() : 0;
    }

    public boolean hasTextLink() {
        // True only for a text link with a positive article id, the same condition loadArticle
        // needs before it makes a request.
        return textLink != null && textLink.getArticleId() > 0;
    }

    private boolean isValidAd(AdItem ad) {
        // An ad counts only with a non-empty picture and a positive article id; others are neither
        // grouped nor have their articles fetched.
        return !TextUtils.isEmpty(ad.getPicture()) && ad.getArticleId() > 0;
    }

    private boolean isValidGifAd(AdGifItem ad) {
        return ad.articleId > 0;
    }

    /**
     * Adds the ad to its tab group and sets its adapter index to the group size before adding plus
     * its own index: with ads of index 3 and 5 on one tab, in that sorted order, the first gets 0
     * + 3 = 3 and the second 1 + 5 = 6.
     */
    private void addAdItem(AdItem ad) {
        int tabIndex = ad.getTab();
        List<AdItem> group = adItemsByTab.get(tabIndex, null);
        if (group == null) {
            group = new ArrayList<>();
            adItemsByTab.put(tabIndex, group);
        }

        ad.setAdapterIndex(group.size() + ad.getIndex());
        group.add(ad);
    }

    /**
     * A null or empty id list gives an immediate empty list with no request; otherwise one request
     * carries all ids with the current access token, and each non-null result is cached under its
     * own id.
     */
    private Observable<List<Article>> loadArticles(List<Integer> ids) {
        if (ids == null || ids.size() == 0) {
            return Observable.just(Collections.<Article>emptyList());
        }

        return ApiClient.getInstance().getService(HandpickApi.class).getArticlesByIds(
                AuthManager.getInstance().getAccessToken(), ids)
                .doOnNext(new Action1<List<Article>>() {
                    @Override
                    public void call(List<Article> articles) {
                        for (Article article : articles) {
                            if (article != null) {
                                AdManager.this.articleCache.put(article.getId(), article);
                            }
                        }
                    }
                })
                .subscribeOn(rx.schedulers.Schedulers.io());
    }

    private Observable<List<Article>> loadArticle(int id) {
        // A zero or negative id gives an empty list without a request.
        if (id <= 0) {
            return Observable.just(Collections.<Article>emptyList());
        }

        return ApiClient.getInstance().getService(HandpickApi.class).getArticle(
                AuthManager.getInstance().getAccessToken(), id)
                .doOnNext(new Action1<List<Article>>() {
                    @Override
                    public void call(List<Article> articles) {
                        for (Article article : articles) {
                            if (article != null) {
                                AdManager.this.articleCache.put(article.getId(), article);
                            }
                        }
                    }
                })
                .subscribeOn(rx.schedulers.Schedulers.io());
    }

    /**
     * "home" is tab 0; any other name is looked up with ArticleRepository.findCategory and uses
     * its ordinal, and a name that is not found gives -1.
     */
    private int getTabIndex(String category) {
        int tabIndex;
        // the home feed is tab 0, other tabs follow the category ordinal
        if ("home".equals(category)) {
            tabIndex = 0;
        } else {
            CustomCategory customCategory = ArticleRepository.findCategory(category);
            tabIndex = customCategory != null ? customCategory.getOrdinal() : -1;
        }

        return tabIndex;
    }

    /**
     * Orders ad items by tab, then by index within a tab, returning -1, 0 or 1: tab 2 index 1
     * sorts before tab 2 index 4, and both sort before tab 3 index 0.
     */
    private static class AdItemComparator implements Comparator {

        public int compare(Object a, Object b) {
            AdItem pa = (AdItem) a;
            AdItem pb = (AdItem) b;

            int result = -1;
            if (pa.getTab() >= pb.getTab()) {
                if (pa.getTab() > pb.getTab()) {
                    result = 1;
                } else {
                    if (pa.getIndex() >= pb.getIndex()) {
                        result = pa.getIndex() > pb.getIndex() ? 1 : 0;
                    }
                }
            }

            return result;
        }
    }

    /**
     * Orders categories by ascending ordinal, returning -1, 0 or 1 from comparisons rather than a
     * subtraction.
     */
    public static class CategoryComparator implements Comparator {

        public int compare(Object a, Object b) {
            CustomCategory ca = (CustomCategory) a;
            CustomCategory cb = (CustomCategory) b;

            return ca.getOrdinal() < cb.getOrdinal() ? -1
                    : (ca.getOrdinal() > cb.getOrdinal() ? 1 : 0);
        }
    }
}
