/*
 * Shows the home article list: setupViews wires a RecyclerView and pull-to-refresh, loadArticles
 * fills the adapter from the repository's cached and remote home observables, and scrolling to the
 * last item pages in more through loadMoreArticles. The loading flag is shared by these paths and
 * reloadSavedArticles, and loadArticles and loadMoreArticles refuse to start while it is set. Each
 * finished refresh then runs loadAdFeedbacks, which has its own adsLoading guard. State passed to
 * updateState before the views exist is kept in pendingArticles and applied by loadInitialData
 * when setupViews runs.
 */
package com.veltadex.android.ui.fragment;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import com.veltadex.android.R;
import com.veltadex.android.core.rx.RxBus;
import com.veltadex.android.core.rx.message.EmptyMessage;
import com.veltadex.android.core.rx.message.NoopMessage;
import com.veltadex.android.core.util.CarouselCache;
import com.veltadex.android.core.util.NetworkUtils;
import com.veltadex.android.core.util.ToastUtil;
import com.veltadex.android.model.AdFeedbackItem;
import com.veltadex.android.model.Article;
import com.veltadex.android.server.AdManager;
import com.veltadex.android.server.Analytics;
import com.veltadex.android.server.ArticleRepository;
import com.veltadex.android.ui.adapter.ArticleListAdapter;
import com.veltadex.android.ui.card.BaseArticleViewHolder;
import com.veltadex.android.ui.reminder.ReminderHelper;
import com.veltadex.android.ui.view.ListItemAnimator;
import com.veltadex.android.ui.view.MessageBar;
import com.veltadex.android.ui.widget.pulltorefresh.PullToRefreshLayout;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func6;
import rx.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Home article list fragment */
public class HomeFragment extends BaseFragment implements MainFragment.CategoryPage {
    private static final String TAG = HomeFragment.class.getSimpleName();

    /**
     * Static, so it is shared by every instance. The bus handlers set it when the fragment is not
     * resumed, and onResume clears it before calling reloadSavedArticles.
     */
    public static boolean shouldReloadOnResume = false;

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    private RecyclerView articleList;
    private PullToRefreshLayout refreshLayout;
    private ArticleListAdapter adapter;

    /**
     * Set while a list request runs. While it is true, loadArticles and loadMoreArticles show a
     * toast and return, and each request's terminal callback clears it.
     */
    private boolean loading;
    /**
     * Kept apart from loading, so an ad request in flight never blocks an article refresh, and a
     * second ad request is skipped while one runs.
     */
    private boolean adsLoading;
    /**
     * False until the end of setupViews. updateState uses it to choose between acting on the views
     * and keeping the articles in pendingArticles.
     */
    private boolean initialized;
    /**
     * Articles handed to updateState before setupViews ran. loadInitialData shows them, or
     * refreshes from the server instead when reloadFromServer is set.
     */
    private List<Article> pendingArticles;
    /**
     * Set only by updateState. setupViews loads data only when it is true, and it enables or
     * disables pull-to-refresh.
     */
    private boolean hasMore;
    private boolean reloadFromServer;

    private ReminderHelper headerHelper;

    private Subscription loginSubscription, logoutSubscription;

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) articleList.getLayoutManager();
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                // Pages only when the list is non-empty, no request is marked loading and the last
                // adapter position is visible; with 20 items, position 19 must be on screen.
                if (lastVisibleItem == adapter.getItemCount() - 1 && !loading
                        && adapter.getItemCount() > 0) {
                    // The adapter's hasMore is set before the request. loadMoreArticles sets it
                    // back to false when its request completes or fails.
                    adapter.setHasMore(true);
                    loadMoreArticles();

                    Analytics.getInstance().logEvent(getContext(), "home_load_list");
                }
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_home;
    }

    @Override
    protected void setupViews() {
        articleList = (RecyclerView) findView(R.id.article_list);
        refreshLayout = (PullToRefreshLayout) findView(R.id.article_refresh_layout);

        articleList.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new ArticleListAdapter(BaseArticleViewHolder.ClickType.ITEM_DETAIL);
        adapter.setChannel("home");
        articleList.setAdapter(adapter);
        articleList.setItemAnimator(new ListItemAnimator());

        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.RefreshListener() {
            @Override
            public void onRefresh() {
                // Without a network the spinner is stopped at once and an alert is shown, and no
                // request is started.
                if (NetworkUtils.isNetworkAvailable(getActivity())) {
                    // Refresh skips the cache: loadArticles(false, true) uses only the last remote
                    // emission.
                    loadArticles(false, true);
                    Analytics.getInstance().logEvent(getContext(), "home_refresh_list");
                } else {
                    refreshLayout.setRefreshing(false);
                    showMessage(MessageBar.MessageType.ALERT, -1, "_(:з」∠)_ 没有网络");
                }
            }
        });

        // Loads only when updateState set hasMore and the adapter holds no real articles.
        if (hasMore && adapter.getRealArticleCount() <= 0) {
            loadInitialData();
        }

        // Set after the initial load has started, so later updateState calls act on the views
        // directly.
        initialized = true;

        // Both bus subscriptions last until onDestroy unsubscribes them.
        subscribeLoginEvent();
        subscribeLogoutEvent();

        headerHelper = new ReminderHelper();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebinds the visible rows each time the fragment resumes.
        refreshVisibleItems();

        // The shared flag is cleared before reloading, so one deferred bus message causes one
        // reload.
        if (shouldReloadOnResume) {
            shouldReloadOnResume = false;
            reloadSavedArticles();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The listener is added in onStart and onStop clears all scroll listeners, so paging only
        // triggers while the fragment is started.
        articleList.addOnScrollListener(scrollListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the subscriptions made in setupViews.
        unsubscribeLoginEvent();
        unsubscribeLogoutEvent();
    }

    @Override
    public void onStop() {
        super.onStop();
        articleList.clearOnScrollListeners();
    }

    private void loadInitialData() {
        // Pending articles are either replaced by a server refresh, when reloadFromServer is set,
        // or shown directly. With none pending, cache and then remote are loaded.
        if (pendingArticles != null && pendingArticles.size() != 0) {
            if (reloadFromServer) {
                loadArticles(false, true);
            } else {
                adapter.replaceArticles(pendingArticles);
            }
        } else {
            loadArticles(true, true);
        }
    }

    /**
     * Updates the initial state of the fragment.
     *
     * @param hasMore         whether articles should be shown
     * @param fromServer      whether pending articles are reloaded from the server
     * @param articles
     *            Articles to show before the first load.
     */
    @Override
    public void updateState(boolean hasMore, boolean fromServer, List<Article> articles) {
        this.hasMore = hasMore;
        this.reloadFromServer = fromServer;

        // When hasMore is false nothing is loaded; only the refresh layout is disabled below.
        if (hasMore) {
            if (initialized) {
                // If articles are already shown, the visible rows are rebound and a
                // pull-to-refresh is started. Otherwise the given articles are shown or, if none
                // were given, cache and then remote are loaded.
                if (adapter.getRealArticleCount() > 0) {
                    refreshVisibleItems();
                    if (refreshLayout != null) {
                        refreshLayout.autoRefresh();
                    }
                } else {
                    if (articles == null || articles.size() == 0) {
                        loadArticles(true, true);
                    } else {
                        adapter.replaceArticles(articles);
                    }
                }
            } else {
                // Before setupViews the articles are only stored, and loadInitialData applies them
                // later.
                pendingArticles = articles;
            }
        }

        // refreshLayout is null until setupViews, so before that only the fields above change.
        if (refreshLayout != null) {
            refreshLayout.setEnabled(this.hasMore);
        }
    }

    @Override
    public void setScrollPosition(int position) {
        // Only the CategorySelectListener.CODE value has an effect, and it always scrolls to the
        // top. Other positions are ignored.
        if (position == MainFragment.CategorySelectListener.CODE && articleList != null) {
            articleList.scrollToPosition(0);
        }
    }

    @Override
    public List<Article> getArticles() {
        if (adapter != null) {
            // Drops the adapter's first entry. With 5 entries it returns entries 1 to 4 as a
            // subList view over the list getArticles returned, and with 0 or 1 entries it returns
            // a new empty list.
            int count = adapter.getArticles().size();
            if (count > 1) {
                return adapter.getArticles().subList(1, count);
            } else {
                return new ArrayList<>();
            }
        } else {
            return new ArrayList<>();
        }
    }

    /** Load articles */
    private void loadArticles(final boolean loadCache, final boolean loadRemote) {
        if (loading) {
            ToastUtil.showToast("正在请求");
            return;
        }

        loading = true;
        Observable<List<Article>> observable;

        // With both flags, the cached home list is emitted first and the remote list after it.
        // onErrorResumeNext turns a cache error into an empty completion, so the remote request
        // still runs.
        if (loadRemote && loadCache) {
            observable = ArticleRepository.getInstance().refreshHome();
            observable = Observable.concat(ArticleRepository.getInstance().getCachedHome()
                    .onErrorResumeNext(Observable.empty()), observable);
        } else if (loadRemote) {
            // Remote-only keeps just the final emission of refreshHome.
            observable = ArticleRepository.getInstance().refreshHome()
                    .last();
        } else {
            // Any other flag combination requests nothing and clears the flag again.
            loading = false;
            return;
        }

        // The request is subscribed on the io scheduler and its results are delivered on the main
        // thread, where the views are touched.
        observable.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnTerminate(new Action0() {
                @Override
                public void call() {
                    // doOnTerminate runs on both completion and error. Either way the spinner
                    // stops, loading clears and ads are loaded after the refresh attempt.
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(false);
                    }
                    loading = false;

                    loadAdFeedbacks();
                }
            })
            .subscribe(new Subscriber<List<Article>>() {
                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                    showMessage(MessageBar.MessageType.ALERT, -1, "_(:з」∠)_ 刷新失败");
                }

                @Override
                public void onNext(List<Article> articles) {
                    handleArticles(articles);
                }

                @Override
                public void onCompleted() {
                    // The result message is posted 500 ms later. It shows headerHelper's text when
                    // there is any, otherwise the tick icon with the success text.
                    refreshLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            String header = headerHelper.getMessage();
                            showMessage(MessageBar.MessageType.INFO, TextUtils.isEmpty(header) ?
                                            R.drawable.ic_tick : -1,
                                    TextUtils.isEmpty(header) ? "刷新成功" : header);
                        }
                    }, 500);
                }

                private void handleArticles(List<Article> articles) {
                    // Each emission replaces the whole list, so a cached list is shown first and
                    // then overwritten by the remote one. The first article's id is recorded in
                    // the repository, and headerHelper recomputes its message from the new list.
                    if (articles != null) {
                        adapter.replaceArticles(articles);
                        if (articles.size() > 0) {
                            ArticleRepository.getInstance().setFirstId(articles.get(0).getId());
                        }

                        headerHelper.updateMessage(articles);
                    }
                }
            });
    }


    /** Load more articles to bottom */
    private void loadMoreArticles() {
        if (loading) {
            ToastUtil.showToast("正在请求");
            return;
        }

        loading = true;
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            // Passes the count of real articles already shown, for example 20, and uses only the
            // last emission.
            ArticleRepository.getInstance()
                    .refreshHomeAround(adapter.getRealArticleCount())
                    .last()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<List<Article>>() {
                        @Override
                        public void onNext(List<Article> articles) {
                            handleArticles(articles);
                        }

                        @Override
                        public void onCompleted() {
                            // Completion and error both clear loading and reset hasMore on the
                            // adapter.
                            loading = false;
                            adapter.setHasMore(false);
                        }

                        @Override
                        public void onError(Throwable e) {
                            loading = false;
                            e.printStackTrace();
                            adapter.setHasMore(false);
                        }

                        private void handleArticles(List<Article> articles) {
                            // A null or empty page changes nothing. Otherwise the articles are
                            // appended, and the id of the last appended article becomes the
                            // repository's last id.
                            if (articles != null && articles.size() > 0) {
                                adapter.appendArticles(articles);
                                ArticleRepository.getInstance()
                                        .setLastId(articles.get(articles.size() - 1)
                                                .getId());
                            }
                        }
                    });
        } else {
            showMessage(MessageBar.MessageType.ALERT, -1, "_(:з」∠)_ 没有网络");
            // No request was made, so the flag is cleared right away.
            loading = false;
        }
    }

    /** Load ad feedbacks */
    private void loadAdFeedbacks() {
        if (adsLoading) {
            return;
        }

        adsLoading = true;
        // zip waits for the carousel cache refresh and the five AdManager loads. The combiner
        // ignores their values, so only the terminal event matters.
        Observable.zip(
                CarouselCache.refresh(),
                AdManager.getInstance().loadAds(),
                AdManager.getInstance().loadTextLink(),
                AdManager.getInstance().loadGifAd(),
                AdManager.getInstance().loadTopArticles(),
                AdManager.getInstance().loadFeedbackItems(),
                new Func6<List<File>, List<Article>, List<Article>, List<Article>, List<Article>, List<AdFeedbackItem>, Object>() {
                    @Override
                    public Object call(List<File> files, List<Article> articles, List<Article> articles2, List<Article> articles4, List<Article> articles3, List<AdFeedbackItem> items) {
                        return null;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Object>() {
                    @Override
                    public void onCompleted() {
                        // The adapter's loadAds runs only after the zip completes. An error from
                        // any source goes to onError instead, and the adapter is not asked to load
                        // ads.
                        adapter.loadAds();
                        adsLoading = false;
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        adsLoading = false;
                    }

                    @Override
                    public void onNext(Object o) {}
                });
    }

    /** Update content in visible views */
    private void refreshVisibleItems() {
        if (adapter != null) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) articleList.getLayoutManager();
            int first = layoutManager.findFirstVisibleItemPosition();
            int last = layoutManager.findLastVisibleItemPosition();
            // Position 0 is left out of the rebind, the same entry getArticles drops. For first 0
            // and last 5, first becomes 1 and range is 5, rebinding 1 to 5; for first 3 and last
            // 3, range is 1.
            if (first == 0) {
                first += 1;
            }
            int range = last - first > 0 ? last - first + 1 : 1;
            adapter.notifyItemRangeChanged(first, range);
        }
    }

    private void subscribeLoginEvent() {
        // Each EmptyMessage is handled on the main thread. It reloads at once if the fragment is
        // resumed, and otherwise defers the reload to onResume through the static flag.
        loginSubscription = RxBus.DEFAULT.observe(EmptyMessage.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<EmptyMessage>() {
                    @Override
                    public void call(EmptyMessage message) {
                        if (isResumed()) {
                            reloadSavedArticles();
                        } else {
                            shouldReloadOnResume = true;
                        }
                    }
                });
    }

    private void unsubscribeLoginEvent() {
        if (loginSubscription != null && !loginSubscription.isUnsubscribed()) {
            loginSubscription.unsubscribe();
        }
    }

    private void subscribeLogoutEvent() {
        // NoopMessage gets the same handling as EmptyMessage: an immediate reload when resumed,
        // otherwise one deferred to onResume.
        logoutSubscription = RxBus.DEFAULT.observe(NoopMessage.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<NoopMessage>() {
                    @Override
                    public void call(NoopMessage message) {
                        if (isResumed()) {
                            reloadSavedArticles();
                        } else {
                            shouldReloadOnResume = true;
                        }
                    }
                });

    }

    private void unsubscribeLogoutEvent() {
        if (logoutSubscription != null && !logoutSubscription.isUnsubscribed()) {
            logoutSubscription.unsubscribe();
        }
    }

    private void reloadSavedArticles() {
        // Re-fetches the articles currently in the adapter by their ids, and does nothing if there
        // are none. It sets loading without checking it, and clears it on completion or error.
        List<Integer> articleIds = adapter.getArticleIds();
        if (articleIds.size() > 0) {
            loading = true;
            ArticleRepository.getInstance().fetchHomeByIds(articleIds)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<List<Article>>() {
                        @Override
                        public void onError(Throwable e) {
                            loading = false;
                        }

                        @Override
                        public void onNext(List<Article> articles) {
                            handleArticles(articles);
                        }

                        @Override
                        public void onCompleted() {
                            loading = false;
                            adapter.loadAds();
                        }

                        private void handleArticles(List<Article> articles) {
                            // A non-empty result clears the adapter's top articles, replaces the
                            // list and resets AdManager before onCompleted loads ads again. The
                            // repository's first and last ids are taken from the new content.
                            if (articles != null && articles.size() > 0) {
                                adapter.clearTopArticles();
                                adapter.replaceArticles(articles);

                                AdManager.getInstance().reset();

                                ArticleRepository.getInstance().setFirstId(articles.get(0).getId());
                                ArticleRepository.getInstance()
                                        .setLastId(adapter.getLastArticleId());
                            }
                        }
                    });
        }
    }

    private void showMessage(MessageBar.MessageType type, int icon, String text) {
        // Messages go to the parent MainFragment's message bar. Without such a parent they are
        // dropped.
        if (getParentFragment() != null && getParentFragment() instanceof MainFragment) {
            ((MainFragment) getParentFragment()).showMessageBar(type, icon, text);
        }
    }
}
