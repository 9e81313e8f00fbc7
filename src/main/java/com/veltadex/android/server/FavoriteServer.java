/*
 * Keeps the current user's bookmarked articles in an in-memory list and mirrors them in a per-user
 * local SQLite "favorite" table, announcing list changes as ListMessage insert/delete events on
 * RxBus. Server calls run on the io scheduler, and every change to the in-memory list happens in
 * main-thread callbacks. fetchPage pages backward by favored timestamp. When online it diffs the
 * server page against the matching local page through syncDiff. enqueueOp collects the resulting
 * operations in pendingAdds, where opposite operations cancel, and flushPending writes them to the
 * table when the page completes. A NoopMessage on the bus resets everything, including the
 * database helper that is tied to the user key.
 */
package com.veltadex.android.server;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.util.SparseArray;

import com.veltadex.android.VeltadexHandpick;
import com.veltadex.android.core.database.DBManager;
import com.veltadex.android.core.database.FavoriteDatabaseHelper;
import com.veltadex.android.core.net.ApiClient;
import com.veltadex.android.core.api.HandpickApi;
import com.veltadex.android.core.rx.RxBus;
import com.veltadex.android.core.rx.message.ListMessage;
import com.veltadex.android.core.rx.message.NoopMessage;
import com.veltadex.android.core.util.NetworkUtils;
import com.veltadex.android.core.util.SerializeUtil;
import com.veltadex.android.model.Article;
import com.veltadex.android.model.FavoriteArticle;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FavoriteServer {
    private static final String TAG = "FavorServer";
    private static final int PAGE_SIZE = 20;

    /**
     * Newest-first: later pages are appended after the oldest item and new bookmarks go in at
     * index 0. It is mutated only from main-thread callbacks.
     */
    private List<Article> favorites = new ArrayList<>();
    // pending operations, keyed by pick id, to be written to the local favorite table
    private SparseArray<SyncOp> pendingAdds = new SparseArray<>();
    private SparseArray<SyncOp> pendingRemoves = new SparseArray<>();

    // whether favorites have been loaded at least once
    private boolean fullyLoaded;

    private long lastFetchTime;

    private long lastRefreshTime;
    /**
     * Created lazily by getDbHelper for the current user key; reset sets it to null so the next
     * access opens the helper for whichever user is signed in then.
     */
    private SQLiteOpenHelper dbHelper;

    public static FavoriteServer getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private FavoriteServer() {
        // The subscription is made once in the constructor of the singleton, so it lives for the
        // whole process.
        observeAccountChanges();
    }

    private void observeAccountChanges() {
        RxBus.DEFAULT
            .observe(NoopMessage.class)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Action1<NoopMessage>() {
                @Override
                public void call(NoopMessage noopMessage) {
                    // The size is captured before reset empties the list, so the delete event
                    // covers every row shown; with 35 items the event is start 0, count 35.
                    int prevCount = favorites.size();
                    reset();
                    postRemoveEvent(0, prevCount);
                }
            });
    }

    public List<Article> getFavorites() {
        // A read-only view backed by the live list, so callers see later changes but cannot mutate
        // it.
        return Collections.unmodifiableList(favorites);
    }

    public void reset() {
        dbHelper = null;
        favorites.clear();
        pendingAdds.clear();
        pendingRemoves.clear();
        // Clearing the flag makes the next fetchFavorites go back to fetchPage instead of
        // replaying memory.
        fullyLoaded = false;
    }

    SQLiteOpenHelper getDbHelper() {
        if (dbHelper == null) {
            AuthManager am = AuthManager.getInstance();
            // The table lives in a database helper keyed by the user key, so each account gets its
            // own local favorites.
            dbHelper = new FavoriteDatabaseHelper(VeltadexHandpick.context, am.getUkey());
        }

        return dbHelper;
    }

    /**
     * fetch the latest articles bookmarked
     *
     * @param forceRefresh whether to ignore the favorites already held in memory
     * @return observable
     */
    public Observable<List<Article>> fetchFavorites(boolean forceRefresh) {
        // On the first call or when forced, this loads the newest page starting from now, and
        // forceFresh=true replaces the list. Otherwise the cached list is replayed as one insert
        // event with the refresh flag, so the UI can rebuild without I/O.
        if (forceRefresh || !fullyLoaded) {
            return fetchPage(nowSeconds(), PAGE_SIZE, true);
        }
        postInsertEvent(0, favorites.size(), true);
        return Observable.just(getFavorites());
    }

    /**
     * bookmark one article
     *
     * @param article given article
     * @return observable
     */
    public Observable<Article> addFavorite(final Article article) {
        return requestAdd(article.getId())
            .flatMap(new Func1<List<FavoriteArticle>, Observable<Article>>() {
                @Override
                public Observable<Article> call(List<FavoriteArticle> favoriteArticles) {
                    // An empty server reply yields Observable.empty: the caller gets completion
                    // without an item, and neither memory nor the table changes.
                    if (favoriteArticles != null && favoriteArticles.size() > 0) {
                        FavoriteArticle fa = favoriteArticles.get(0);
                        applyFavoriteData(article, fa);

                        // op=1 with sync=1 is only queued here; the row is written on the next
                        // flushPending.
                        SyncOp adds = new SyncOp(article.getId(), 1, 1, article);
                        enqueueAdd(adds);

                        return Observable.just(article);
                    }

                    return Observable.empty();
                }
            })
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext(new Action1<Article>() {
                @Override
                public void call(Article article) {
                    // Until a full load has happened, the article is not inserted by hand; the
                    // first fetchPage fills the list from scratch.
                    if (!fullyLoaded) return;

                    favorites.add(0, article);
                    postInsertEvent(0, 1, false);
                }
            });
    }

    /**
     * remove one bookmark
     *
     * @param article given article
     * @return observable
     */
    public Observable<Article> removeFavorite(final Article article) {
        return requestRemove(article.getId())
            .flatMap(new Func1<Void, Observable<Article>>() {
                @Override
                public Observable<Article> call(Void ignored) {
                    // The article's favored date, ukey and collected flag are cleared in place, so
                    // any screen holding the same object sees it as not bookmarked.
                    clearFavoriteData(article);

                    // The delete goes into the same pendingAdds map, so if an add for this id is
                    // still queued, enqueueOp cancels both and no row is ever written.
                    SyncOp removes = new SyncOp(article.getId(), -1, 1, article);
                    enqueueAdd(removes);

                    return Observable.just(article);
                }
            })
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext(new Action1<Article>() {
                @Override
                public void call(Article article) {
                    // indexOf relies on Article equality; an article not held in memory produces
                    // no event.
                    int pos = favorites.indexOf(article);
                    if (pos > -1) {
                        favorites.remove(pos);
                        postRemoveEvent(pos, 1);
                    }
                }
            });
    }

    /**
     * load more favorites
     *
     * @return observable
     */
    public Observable<List<Article>> loadMoreFavorites() {
        // The cursor is the favored date of the last, oldest item, and fetchPage fetches strictly
        // older rows. With an empty list nothing is emitted and the observable just completes.
        return favorites.size() > 0
            ? fetchPage(favorites.get(favorites.size() - 1).getDateFavored(), PAGE_SIZE, false)
            : Observable.<List<Article>>empty();
    }

    /**
     * fetch one page which starts from some timestamp, PLUS operations sync
     *
     * @param pageStart  page start, normally should be a DateTime in seconds
     * @param pageSize   page size
     * @param forceFresh whether the loaded page replaces the favorites held in memory
     * @return observable
     */
    public Observable<List<Article>> fetchPage(final long pageStart, final int pageSize, final boolean forceFresh) {
        Observable<PageResult> source;
        final Context ctx = VeltadexHandpick.context;
        // Online pages are diffed and flushed; offline pages come only from the local table, with
        // no diff and no flush.
        if (NetworkUtils.isNetworkAvailable(ctx)) {
            source = requestPageBefore(pageStart, pageSize)
                .flatMap(new Func1<List<FavoriteArticle>, Observable<PageResult>>() {
                    @Override
                    public Observable<PageResult> call(List<FavoriteArticle> favoriteArticles) {
                        PageResult pr = new PageResult();
                        List<Article> rawResults = new ArrayList<Article>();
                        Article article;

                        for (FavoriteArticle fa : favoriteArticles) {
                            article = fa.getPick();
                            // Entries without an article payload are dropped, so a page can be
                            // shorter than pageSize.
                            if (null != article) {
                                applyFavoriteData(article, fa);
                                rawResults.add(article);
                            }
                        }

                        pr.pickedArticles = rawResults;
                        // The local page with the same bounds is read on the io thread, so
                        // syncDiff compares like with like.
                        pr.localArticles = loadLocalPage(pageStart, pageSize);

                        // diff
                        syncDiff(pr.localArticles, pr.pickedArticles);
                        return Observable.just(pr);
                    }
                })
                .onErrorReturn(new Func1<Throwable, PageResult>() {
                    // On any network or mapping error the page falls back to local rows;
                    // pickedArticles stays null, which tells the final step to use localArticles.
                    @Override
                    public PageResult call(Throwable throwable) {
                        PageResult pr = new PageResult();
                        pr.localArticles = loadLocalPage(pageStart, pageSize);

                        return pr;
                    }
                })
                .doOnCompleted(new Action0() {
                    // The flush runs when this chain completes, including after an error has been
                    // turned into a fallback page, so any ops queued by syncDiff reach the table.
                    @Override
                    public void call() {
                        flushPending();
                    }
                })
                .subscribeOn(Schedulers.io());
        } else {
            source = Observable.create(new Observable.OnSubscribe<PageResult>() {
                @Override
                public void call(Subscriber<? super PageResult> subscriber) {
                    PageResult pr = new PageResult();
                    pr.localArticles = loadLocalPage(pageStart, pageSize);
                    subscriber.onNext(pr);
                    subscriber.onCompleted();
                }
            }).subscribeOn(Schedulers.io());
        }

        // Merging happens on the main thread because favorites is only touched there.
        return source.observeOn(AndroidSchedulers.mainThread()).flatMap(new Func1<PageResult, Observable<List<Article>>>() {
            @Override
            public Observable<List<Article>> call(PageResult pr) {
                List<Article> result = null;
                if (pr.pickedArticles != null) {
                    result = pr.pickedArticles;
                } else {
                    result = pr.localArticles;
                }

                // A forced clear refills the list from position 0; otherwise rows are appended
                // after the current ones.
                int insertStart = forceFresh ? 0 : favorites.size();
                // Example: with 20 items held and a load-more page of 15, the event is start 20,
                // count 15; a forced page of 20 gives start 0, count 20 after the clear.
                int insertCnt = result.size();
                if (forceFresh) {
                    favorites.clear();
                }

                favorites.addAll(result);
                postInsertEvent(insertStart, insertCnt, forceFresh);

                return Observable.<List<Article>>just(result);
            }
        }).doOnCompleted(new Action0() {
            @Override
            public void call() {
                // Set after the first page completes, whether it came from the server, the
                // fallback or the offline path.
                if (!fullyLoaded) {
                    fullyLoaded = true;
                }
            }
        });
    }

    // compare local with fetched result if the timestamp has intersection
    private void syncDiff(List<Article> local, List<Article> fetched) {
        // A null fetched list is the fallback or offline case, where there is nothing to compare.
        if (local == null || fetched == null) return;

        List<SyncOp> work = new ArrayList<>();

        // An empty local page against a non-empty server page means the local table lacks all of
        // them, so each server article is queued as an add.
        if (local.size() == 0 && fetched.size() > 0) {
            // when local is empty while fetched is not, we sync the data directly
            for (Article a : fetched) {
                enqueueAdd(new SyncOp(a.getId(), 1, 1, a));
            }
        } else if (local.size() > 0 && fetched.size() == 0) {
            // when fetched size == 0, we just return, NOT sync the local
        } else if (local.size() == 0 && fetched.size() == 0) {
            // nothing to sync
        } else if (local.size() != fetched.size()) {
            // Walks both pages newest-first, matching by favored date only. Example: local dates
            // [50,40,30] and fetched [50,30]. 50 matches 50. For 30, local 40 is newer, so a
            // remove is queued for 40; then 30 matches 30. The result is one remove.
            int localStart = 0;

            for (int i = 0; i < fetched.size(); i++) {
                Article fa = fetched.get(i);

                if (localStart < local.size()) {
                    int marker = localStart;

                    for (; localStart < local.size(); localStart++) {
                        Article la = local.get(localStart);
                        // A local article newer than the current fetched one has no server
                        // counterpart at this position, so it is deleted locally and the walk
                        // moves to the next local article.
                        if (fa.getDateFavored() < la.getDateFavored()) {
                            // local article is newer than the fetched one, so it is gone remotely
                            work.add(new SyncOp(la.getId(), -1, 1, la));
                            ++marker;

                            continue;
                        }

                        if (fa.getDateFavored() == la.getDateFavored()) {
                            // matched: step past this local article
                            ++marker;
                            localStart = marker;
                        } else {
                            // Reached when the fetched article is newer than the current local
                            // one, meaning it is missing locally; an add for it is queued and the
                            // local index is kept for the next fetched article.
                            if (localStart - marker > 1) {
                                // we skipped more than 1, great!
                            } else {
                                // 1 or 0 steps, we insert an add Action
                                work.add(new SyncOp(fa.getId(), 1, 1, fa));
                            }
                        }
                        // The inner loop stops at the first match or add, so the next fetched
                        // article resumes at localStart.
                        break;
                    }
                } else {
                    // append into local
                    work.add(new SyncOp(fa.getId(), 1, 1, fa));
                    ++localStart;
                }
            }

            // enqueue the collected operations
            for (SyncOp op : work) {
                enqueueAdd(op);
            }
        } else {
            // same size: nothing to sync if both ends match
            Article localTop = local.get(0);
            Article localFoot = local.get(local.size() - 1);

            Article fTop = fetched.get(0);
            Article fFoot = fetched.get(fetched.size() - 1);

            if (localTop.getDateFavored() == fTop.getDateFavored() && localFoot.getDateFavored() == fFoot.getDateFavored()) {
                return;
            }

            // job like above
            SyncOp op;
            // Same merge walk as above, used when the sizes match but the end dates differ.
            int localStart = 0;
            for (int i = 0; i < fetched.size(); i++) {
                Article fa = fetched.get(i);

                if (localStart < local.size()) {
                    int marker = localStart;

                    for (; localStart < local.size(); localStart++) {
                        Article la = local.get(localStart);
                        if (fa.getDateFavored() < la.getDateFavored()) {
                            // remove article
                            work.add(new SyncOp(la.getId(), -1, 1, la));
                            ++marker;

                            continue;
                        }

                        if (fa.getDateFavored() == la.getDateFavored()) {
                            // matched: step past this local article
                            ++marker;
                            localStart = marker;
                        } else {
                            if (localStart - marker > 1) {
                                // we skipped more than 1, great!
                            } else {
                                op = new SyncOp(fa.getId(), 1, 1, fa);
                                work.add(op);
                            }
                        }
                        break;
                    }
                } else {
                    // append into local
                    op = new SyncOp(fa.getId(), 1, 1, fa);
                    work.add(op);
                    ++localStart;
                }
            }

            // enqueue the collected operations
            for (SyncOp pending : work) {
                enqueueAdd(pending);
            }
        }
    }

    /**
     * flush pending operations into the local favorite table
     */
    public void flushPending() {
        final SparseArray<SyncOp> syncOps;
        // The copy-and-clear holds the same monitor as the synchronized enqueueOp, so ops queued
        // during the database write wait for the next flush instead of being lost; the write
        // itself runs outside the lock.
        synchronized (this) {
            syncOps = pendingAdds.clone();
            pendingAdds.clear();
        }

        saveOperations(syncOps);
    }

    /**
     * Returns rows strictly older than pageStart, newest first with ties ordered by pick_id
     * descending, at most pageSize. Rows whose blob fails to deserialize are skipped, so fewer may
     * come back.
     */
    public List<Article> loadLocalPage(long pageStart, int pageSize) {
        SQLiteDatabase db = getDbHelper().getReadableDatabase();
        String sel = "timestamp<?";

        Cursor cursor = db.query("favorite", null, sel, new String[]{String.valueOf(pageStart)}, null, null, "timestamp DESC, pick_id DESC", String.valueOf(pageSize));
        Article one;
        List<Article> result = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {
                int idx = cursor.getColumnIndex("model");
                byte[] buf = cursor.getBlob(idx);
                if ((one = (Article) SerializeUtil.deserialize(buf)) != null) {
                    result.add(one);
                }
            } while (cursor.moveToNext());
        }

        cursor.close();
        return result;
    }

    /**
     * All ops are applied in one transaction: a positive op upserts the row for that pick id
     * (CONFLICT_REPLACE), a negative op deletes it, and an op of 0 is skipped.
     */
    public void saveOperations(SparseArray<SyncOp> addWork) {
        SQLiteDatabase db = getDbHelper().getWritableDatabase();
        db.beginTransaction();

        for (int i = 0; i < addWork.size(); i++) {
            final int key = addWork.keyAt(i);
            SyncOp syncOp = addWork.get(key);

            if (syncOp.op > 0) {
                final Article a = syncOp.article;

                ContentValues cv = new ContentValues();
                cv.put("pick_id", key);
                cv.put("op", syncOp.op);
                cv.put("sync", syncOp.sync);
                // The favored date is stored as the timestamp column, the key that loadLocalPage
                // filters and sorts on.
                cv.put("timestamp", a.getDateFavored());
                cv.put("model", SerializeUtil.serialize(a));

                db.insertWithOnConflict("favorite", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            } else if (syncOp.op < 0) {
                db.delete("favorite", "pick_id=?", new String[]{String.valueOf(key)});
            }

            // Resetting zeroes op and drops the article reference, so the same object is skipped
            // if it is ever seen again.
            syncOp.reset();
        }

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    private Observable<List<FavoriteArticle>> requestAdd(int pickId) {
        return ApiClient.getInstance()
            .getService(HandpickApi.class)
            .addFavorite(getUserKey(), pickId)
            .subscribeOn(Schedulers.io());
    }

    private Observable<List<FavoriteArticle>> requestPicksByIds(List<Integer> ids) {
        return ApiClient.getInstance()
            .getService(HandpickApi.class)
            .favoriteArticles(getUserKey(), ids)
            .subscribeOn(Schedulers.io());
    }

    private Observable<Void> requestRemove(int articleId) {
        return ApiClient.getInstance()
            .getService(HandpickApi.class)
            .removeFavorite(getUserKey(), articleId)
            .subscribeOn(Schedulers.io());
    }

    private Observable<List<FavoriteArticle>> requestPageBefore(long before, int count) {
        return ApiClient.getInstance()
            .getService(HandpickApi.class)
            .getFavoriteArticlesByTimeline(getUserKey(), null, before, count)
            .subscribeOn(Schedulers.io());
    }

    private String getUserKey() {
        // Server calls are keyed by the access token, whereas the local database is keyed by the
        // user key from getUkey.
        return AuthManager.getInstance().getAccessToken();
    }

    private void postInsertEvent(int start, int count, boolean refresh) {
        ListMessage lm = new ListMessage();
        // ListMessage fields carry other meanings here: pageIndex holds the event type, pageSize
        // the start position, totalCount the count, and hasMore the refresh flag.
        lm.pageIndex = ListMessage.TYPE_INSERT;
        lm.pageSize = start;
        lm.totalCount = count;
        lm.hasMore = refresh;
        RxBus.DEFAULT.post(lm);
    }

    private void postRemoveEvent(int start, int count) {
        ListMessage lm = new ListMessage();
        lm.pageIndex = ListMessage.TYPE_DELETE;
        lm.pageSize = start;
        lm.totalCount = count;
        RxBus.DEFAULT.post(lm);
    }

    @SuppressWarnings("unused")
    private void postUpdateEvent(int itemPos, int start, boolean payload) {
        ListMessage lm = new ListMessage();
        lm.pageIndex = payload ? ListMessage.TYPE_INSERT : ListMessage.TYPE_DELETE;
        lm.pageSize = start;
        lm.totalCount = 1;
        lm.itemPosition = itemPos;
        RxBus.DEFAULT.post(lm);
    }

    private int toInt(double db) {
        // Truncates toward zero, so a fractional creation time becomes whole seconds.
        return Double.valueOf(db).intValue();
    }

    private int nowSeconds() {
        // Current time in whole seconds, used as an exclusive upper bound so the first page starts
        // with the newest favorite.
        return (int) (System.currentTimeMillis() / 1000);
    }

    public void syncPending() {
        // Fire-and-forget: errors are only printed and a success does nothing more.
        uploadLocalFavorites()
            .subscribe(new Subscriber<Void>() {
                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                }

                @Override
                public void onNext(Void aVoid) {
                    onSuccess(aVoid);
                }

                public void onSuccess(Void v) {
                }
            });
    }

    /**
     * Moves articles flagged favor=1 in the shared article table into pendingAdds with sync=-1,
     * then clears those flags. It then fetches server records for those ids, sets sync=1 on each
     * matched op and flushes on completion or error. Ops the server did not return are written
     * with sync still -1.
     */
    public Observable<Void> uploadLocalFavorites() {
        return Observable.create(new Observable.OnSubscribe<List<Integer>>() {
            @Override
            public void call(Subscriber<? super List<Integer>> subscriber) {
                DBManager dbManager = DBManager.getInstance();
                SQLiteDatabase db = dbManager.getWritableDatabase();

                try {
                    Cursor cursor = db.query("article",
                        new String[]{"data"},
                        "favor=1", null, null, null, "date_picked DESC");

                    Article a;
                    List<Integer> results = new ArrayList<>();
                    if (cursor.moveToFirst()) {
                        do {
                            int idx = cursor.getColumnIndex("data");
                            byte[] data = cursor.getBlob(idx);
                            a = (Article) SerializeUtil.deserialize(data);
                            if (a != null) {
                                results.add(a.getId());
                                // A direct put that bypasses enqueueOp's cancel rule, so any op
                                // already queued for this id is overwritten.
                                pendingAdds.put(a.getId(), new SyncOp(a.getId(), 1, -1, a));

                                // Also reset article in DB
                                ArticleRepository.getInstance().setFavor(a, false);
                            }
                        } while (cursor.moveToNext());
                    }

                    cursor.close();

                    // We have synced all currently favored articles to pending queue
                    // so it safe to reset that data in DB
                    ContentValues cv = new ContentValues();
                    cv.put("favor", 0);
                    // The flags are cleared in bulk only after every row has been queued, so a
                    // failed query leaves them in place.
                    db.update("article", cv, "favor=1", null);

                    subscriber.onNext(results);
                    subscriber.onCompleted();
                } catch (SQLiteException e) {
                    e.printStackTrace();
                    subscriber.onError(e);
                }
            }
        })
            .flatMap(new Func1<List<Integer>, Observable<List<FavoriteArticle>>>() {
                @Override
                public Observable<List<FavoriteArticle>> call(List<Integer> ids) {
                    return requestPicksByIds(ids);
                }
            })
            .flatMap(new Func1<List<FavoriteArticle>, Observable<Void>>() {
                @Override
                public Observable<Void> call(List<FavoriteArticle> favoriteArticles) {
                    for (FavoriteArticle fa : favoriteArticles) {
                        // Looked up by pick id; an item no longer queued is skipped.
                        SyncOp op = pendingAdds.get(fa.getPickId());
                        if (op == null) continue;
                        applyFavoriteData(op.article, fa);
                        op.sync = 1;
                    }

                    // Emits a single null so the subscriber's onNext runs exactly once.
                    return Observable.just((Void) null);
                }
            })
            .doOnError(new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    // When error occurs, we should still flush the changes
                    flushPending();
                }
            })
            .doOnCompleted(new Action0() {
                @Override
                public void call() {
                    flushPending();
                }
            })
            .subscribeOn(Schedulers.io());
    }

    private void enqueueAdd(@NonNull SyncOp addOp) {
        enqueueOp(addOp, pendingAdds);
    }

    private void enqueueRemove(@NonNull SyncOp removeOp) {
        enqueueOp(removeOp, pendingRemoves);
    }

    private synchronized void enqueueOp(@NonNull SyncOp action, @NonNull SparseArray<SyncOp> array) {
        int pid = action.pickId;
        int op = action.op;

        if (op == 0) return;
        // The sign of the product decides. Nothing queued gives 0, so the op is stored. A queued
        // +1 meeting -1 gives -1, so the entry is removed and nothing is written. A queued +1
        // meeting +1 gives 1, so the first op is kept. An op of 0 is ignored.
        int prevSr = ((null != array.get(pid)) ? array.get(pid).op : 0);
        int sr = prevSr * op;

        if (sr < 0) {
            // opposite operations cancel out
            array.remove(pid);
        } else if (sr == 0) {
            array.put(pid, action);
        } else {
            // same operation already queued
        }
    }

    private void applyFavoriteData(final Article a, FavoriteArticle fa) {
        // The server creation time becomes the favored date that drives paging, sorting and
        // syncDiff matching.
        a.setDateFavored(toInt(fa.getDateCreated()));
        a.setUkey(fa.getuKey());
        a.setHasCollected(true);
    }

    private void clearFavoriteData(Article a) {
        a.setDateFavored(0L);
        a.setUkey("");
        a.setHasCollected(false);
    }

    /**
     * pending favorite operation on one article
     */
    public static class SyncOp {
        /**
         * pickId is the SparseArray key. A positive op means upsert and a negative op means
         * delete. sync is stored as is: 1 for server-confirmed entries, -1 for migrated ones not
         * yet matched.
         */
        public int pickId;
        public int op;
        public int sync;
        public Article article;

        public long timestamp;

        public SyncOp() {
        }

        public SyncOp(int pickId, int op, int sync, Article article) {
            this.pickId = pickId;
            this.op = op;
            this.sync = sync;
            this.article = article;
        }

        public void reset() {
            this.pickId = 0;
            this.op = 0;
            this.sync = 0;
            this.article = null;
        }
    }

    /**
     * pickedArticles is null when the page did not come from the server; the merge step then uses
     * localArticles.
     */
    public static class PageResult {
        public List<Article> pickedArticles;
        public List<Article> localArticles;
    }

    private static final class InstanceHolder {
        public static final FavoriteServer INSTANCE = new FavoriteServer();
    }
}
