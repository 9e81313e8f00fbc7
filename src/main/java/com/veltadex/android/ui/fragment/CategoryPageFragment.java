/*
 * Shows one category's article list inside a parent MainFragment, which pushes state in through
 * updateState and receives tips through showTip. Custom pages request pages of 20 from HandpickApi
 * and copy each result into the ArticleRepository cache; other pages take chosen emissions from
 * the repository's section observables. setupViews reads the arguments and builds the list, but
 * loads only if updateState has already set hasMore; a list handed over earlier waits in the
 * articles field until then. The loading flag is cleared when a request ends, and it keeps
 * refreshes and scroll-triggered load-more requests from overlapping.
 */
package com.veltadex.android.ui.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import com.veltadex.android.AppSettings;
import com.veltadex.android.R;
import com.veltadex.android.core.net.ApiClient;
import com.veltadex.android.core.api.HandpickApi;
import com.veltadex.android.core.rx.RxBus;
import com.veltadex.android.core.rx.message.SimpleMessage;
import com.veltadex.android.core.util.NetworkUtils;
import com.veltadex.android.core.util.ToastUtil;
import com.veltadex.android.model.Article;
import com.veltadex.android.server.Analytics;
import com.veltadex.android.server.ArticleRepository;
import com.veltadex.android.server.AuthManager;
import com.veltadex.android.ui.adapter.ArticleListAdapter;
import com.veltadex.android.ui.card.BaseArticleViewHolder;
import com.veltadex.android.ui.reminder.ReminderHelper;
import com.veltadex.android.ui.view.ArticleItemAnimator;
import com.veltadex.android.ui.view.MessageBar;
import com.veltadex.android.ui.widget.pulltorefresh.PullToRefreshLayout;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * One category page inside MainFragment. Custom pages (isCustom) fetch through HandpickApi and
 * copy each result into the ArticleRepository cache under the category. Other pages read through
 * ArticleRepository.refreshSection and fetchSectionAround.
 */
public class CategoryPageFragment extends BaseFragment implements MainFragment.CategoryPage {

    private static final String TAG = CategoryPageFragment.class.getSimpleName();

    private static final String ARG_CATEGORY = "category";
    private static final String ARG_IS_CUSTOM = "is_custom";
    private static final String ARG_TAB_INDEX = "tab_index";

    private String category;
    private boolean isCustom;
    private int tabIndex;
    /**
     * Set only by updateState and false until then, so setupViews loads nothing before that call.
     * When updateState passes false, it also switches pull-to-refresh off.
     */
    private boolean hasMore;
    private boolean needRefresh;
    /**
     * Holds the list handed in by updateState while the view was not ready. loadInitialData either
     * shows it directly or refreshes, depending on needRefresh.
     */
    private List<Article> articles;

    private RecyclerView recyclerView;
    private PullToRefreshLayout refreshLayout;
    private ArticleListAdapter adapter;

    private ReminderHelper refreshMessages;

    /**
     * Becomes true at the end of setupViews. Before that, updateState only stores the list and
     * never touches the adapter.
     */
    private boolean viewReady;
    /**
     * True while a request that set it is running. loadData and loadMore return early while it is
     * set, and the scroll listener checks it before asking for more.
     */
    private boolean loading;

    private Subscription subscription;

    /**
     * Passes category, isCustom and tabIndex through the arguments Bundle, so readArguments gets
     * them back when the system recreates the fragment.
     */
    public static CategoryPageFragment newInstance(String category, boolean isCustom, int tabIndex) {
        CategoryPageFragment fragment = new CategoryPageFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CATEGORY, category);
        args.putBoolean(ARG_IS_CUSTOM, isCustom);
        args.putInt(ARG_TAB_INDEX, tabIndex);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A plain category page: not custom, tab index 0.
     */
    public static CategoryPageFragment newInstance(String category) {
        return newInstance(category, false, 0);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_category_page;
    }

    public String getCategory() {
        return category;
    }

    @Override
    protected void setupViews() {
        // The arguments must be read before initViews, which takes the adapter's click type,
        // channel and section id from them.
        readArguments();
        initViews();

        // Loads only when updateState has already allowed more data and the adapter holds no real
        // articles yet.
        if (hasMore && adapter.getRealArticleCount() <= 0) {
            loadInitialData();
        }
        // Set after the initial-load decision, so any later updateState goes straight to the
        // adapter instead of the articles field.
        viewReady = true;

        subscribeEvents();

        // Created after loadInitialData may have started a request. Results come back through
        // observeOn(mainThread), which posts them after setupViews has returned, so handleRefresh
        // finds this field already assigned.
        refreshMessages = new ReminderHelper();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds the visible rows so their content is redrawn when the page comes back to the
        // foreground.
        refreshVisibleItems();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with onStop, so the load-more listener is active only between start and stop.
        recyclerView.addOnScrollListener(scrollListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        // clearOnScrollListeners removes every scroll listener on the list, not only
        // scrollListener.
        recyclerView.clearOnScrollListeners();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the SimpleMessage subscription made in setupViews.
        unsubscribeEvents();
    }

    @Override
    public void updateState(boolean hasMore, boolean needRefresh, List<Article> articles) {
        this.hasMore = hasMore;
        this.needRefresh = needRefresh;

        // With hasMore false, nothing is loaded or shown; only the refresh gesture is switched off
        // below.
        if (hasMore) {
            if (viewReady) {
                // When articles are already shown, only the visible rows are rebound.
                if (adapter.getRealArticleCount() > 0) {
                    refreshVisibleItems();
                    if (refreshLayout != null) {
                    }
                } else {
                    // For an empty adapter, a null or empty list triggers a full load from the
                    // start; otherwise the supplied list is shown as it is.
                    if (articles == null || articles.size() == 0) {
                        loadData(true, true);
                    } else {
                        adapter.replaceArticles(articles);
                    }
                }
            } else {
                // The view is not built yet, so the list is kept for loadInitialData.
                this.articles = articles;
            }
        }
        if (refreshLayout != null) {
            // Pull-to-refresh is enabled exactly when more data is allowed.
            refreshLayout.setEnabled(hasMore);
        }
    }

    @Override
    public void setScrollPosition(int scrollPosition) {
        // Only CategorySelectListener.CODE scrolls to the top; every other value is ignored.
        if (scrollPosition == MainFragment.CategorySelectListener.CODE && recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    @Override
    public List<Article> getArticles() {
        // Before setupViews has built the adapter, callers get a new empty list rather than null.
        return adapter != null ? adapter.getArticles() : new ArrayList<Article>();
    }

    private void readArguments() {
        Bundle args = getArguments();
        if (args != null) {
            category = getArguments().getString(ARG_CATEGORY);
            isCustom = getArguments().getBoolean(ARG_IS_CUSTOM, false);
            tabIndex = getArguments().getInt(ARG_TAB_INDEX, 0);
        }
    }

    private void initViews() {
        refreshLayout = (PullToRefreshLayout) findView(R.id.refresh_layout);
        recyclerView = (RecyclerView) findView(R.id.list);

        // The adapter type depends on isCustom: ITEM_SPECIAL for custom pages, ITEM_CATEGORY otherwise.
        adapter = new ArticleListAdapter(isCustom ? BaseArticleViewHolder.ClickType.ITEM_SPECIAL : BaseArticleViewHolder.ClickType.ITEM_CATEGORY);
        adapter.setChannel(category);
        adapter.setSectionId(tabIndex);

        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new ArticleItemAnimator());

        // With a network, pull-to-refresh reloads without fromStart and logs "home_refresh_list".
        // Offline, it stops the spinner and shows an alert tip instead.
        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.RefreshListener() {
            @Override
            public void onRefresh() {
                if (NetworkUtils.isNetworkAvailable(getActivity())) {
                    loadData(false, true);
                    Analytics.getInstance().logEvent(getContext(), "home_refresh_list");
                } else {
                    refreshLayout.setRefreshing(false);
                    showTip(MessageBar.MessageType.ALERT, -1, "_(:з」∠)_ 没有网络");
                }
            }
        });
    }

    private void loadInitialData() {
        // With no articles, it does a full load that passes every emission. With cached articles
        // and needRefresh, it does a refresh that keeps only the last emission. Otherwise it shows
        // the cached list without any request.
        if (articles == null || articles.size() == 0) {
            loadData(true, true);
        } else {
            if (needRefresh) {
                loadData(false, true);
            } else {
                adapter.replaceArticles(articles);
            }
        }
    }

    /**
     * fromStart and isRefresh choose which emissions of the source reach the adapter, and each
     * emitted list replaces the adapter contents in handleRefresh.
     */
    private void loadData(boolean fromStart, final boolean isRefresh) {
        // A second call while a request is running only shows a toast.
        if (loading) {
            ToastUtil.showToast("正在请求");
            return;
        }
        Observable<List<Article>> dataObservable;
        if (isCustom) {
            // Custom pages ignore fromStart and isRefresh and always make one HandpickApi request,
            // without setting loading here.
            dataObservable = fetchCategory();
        } else {
            dataObservable = ArticleRepository.getInstance().refreshSection(category);
            // Every emission of the repository observable replaces the list.
            if (isRefresh && fromStart) {
                loading = true;
            } else if (isRefresh) {
                loading = true;
                // last() passes on only the final emission, once the source completes.
                dataObservable = dataObservable.last();
            } else {
                // When not refreshing, the first emission is skipped and only the second is
                // delivered. If the source emits fewer than two lists, first() signals an error
                // that reaches onError.
                dataObservable = dataObservable.skip(1).first();
            }
        }
        dataObservable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnTerminate(new Action0() {
                    @Override
                    public void call() {
                        if (refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(false);
                        }
                        loading = false;
                        adapter.loadAds();
                    }
                })
                .subscribe(new Subscriber<List<Article>>() {
                    @Override
                    public void onCompleted() {
                        // The tip waits 500 ms, then shows the message refreshMessages holds after
                        // its updates. If that message is empty, it shows the default success text
                        // with the tick icon.
                        refreshLayout.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                String txt = refreshMessages.getMessage();
                                showTip(MessageBar.MessageType.INFO, TextUtils.isEmpty(txt) ? R.drawable.ic_tick : -1,
                                        TextUtils.isEmpty(txt) ? "刷新成功" : txt);
                            }
                        }, 500);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // An error only prints the stack trace and shows a failure tip; the
                        // current list stays on screen.
                        e.printStackTrace();
                        showTip(MessageBar.MessageType.ALERT, -1, "刷新失败");
                    }

                    @Override
                    public void onNext(List<Article> articles) {
                        handleRefresh(articles);
                    }

                    void handleRefresh(List<Article> articles) {
                        // A null emission is ignored.
                        if (articles != null) {
                            adapter.replaceArticles(articles);
                            refreshMessages.updateMessage(articles);
                            if (isCustom) {
                                // Custom results are copied into the repository cache under the
                                // category, so the cache matches what the adapter shows.
                                ArticleRepository.getInstance().replaceCached(category, articles);
                            }
                        }
                    }
                });
    }

    /**
     * Requests the next items after the last real article. An empty category or a running request
     * ends the call at once.
     */
    private void loadMore() {
        if (TextUtils.isEmpty(category) || loading)
            return;

        Observable<List<Article>> dataObservable;
        if (isCustom) {
            loading = true;
            dataObservable = fetchMoreCategory();
        } else {
            // The offset is the current real article count; for example, 20 shown articles ask for
            // the section around position 20.
            dataObservable = ArticleRepository.getInstance().fetchSectionAround(adapter.getRealArticleCount(),
                                                                           category);
            // Online, it waits for the final emission. Offline, it shows an alert tip, skips the
            // first emission and delivers the second, without setting loading.
            if (NetworkUtils.isNetworkAvailable(getActivity())) {
                loading = true;
                dataObservable = dataObservable.last();
            } else {
                showTip(MessageBar.MessageType.ALERT, -1, "_(:з」∠)_ 没有网络");
                dataObservable = dataObservable.skip(1).first();
            }
        }

        // Custom requests already run on the io scheduler through fetchMoreCategory; results are
        // delivered on the main thread.
        dataObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<Article>>() {
                    @Override
                    public void onCompleted() {
                        // Completion and error both clear loading and call setHasMore(false). The
                        // scroll listener sets it back to true before the next loadMore.
                        loading = false;
                        adapter.setHasMore(false);
                    }

                    @Override
                    public void onError(Throwable e) {
                        refreshLayout.setRefreshing(false);
                        loading = false;
                        adapter.setHasMore(false);
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(List<Article> articles) {
                        handleMore(articles);
                    }

                    void handleMore(List<Article> articles) {
                        // Each emitted page is appended; custom pages also append it to the
                        // repository cache.
                        adapter.appendArticles(articles);
                        if (isCustom) {
                            ArticleRepository.getInstance().appendCached(category, articles);
                        }
                    }
                });
    }

    /**
     * Builds the first request for a custom category: retrieve type "by_temp_category", no offset
     * and page size 20. The last argument is 0 in pure mode and 1 otherwise, and the request runs
     * on the io scheduler.
     */
    private Observable<List<Article>> fetchCategory() {
        return ApiClient.getInstance()
                        .getService(HandpickApi.class)
                        .getArticlesByRetrieveType(getToken(),
                                                   "by_temp_category",
                                                   null,
                                                   20,
                                                   category,
                                                   AppSettings.isPureMode() ? 0 : 1)
                        .subscribeOn(Schedulers.io());
    }

    /**
     * The same request as fetchCategory, but with the adapter's real article count as offset; for
     * example, 20 shown articles send offset 20.
     */
    private Observable<List<Article>> fetchMoreCategory() {
        return ApiClient.getInstance()
                        .getService(HandpickApi.class)
                        .getArticlesByRetrieveType(getToken(),
                                                   "by_temp_category",
                                                   adapter.getRealArticleCount(),
                                                   20,
                                                   category,
                                                   AppSettings.isPureMode() ? 0 : 1)
                        .subscribeOn(Schedulers.io());
    }

    private String getToken() {
        // The AuthManager access token is sent as the first argument of both category requests.
        return AuthManager.getInstance().getAccessToken();
    }

    /**
     * Rebinds only the rows currently on screen.
     */
    private void refreshVisibleItems() {
        if (adapter != null) {
            int first;
            int last;
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            first = layoutManager.findFirstVisibleItemPosition();
            last = layoutManager.findLastVisibleItemPosition();
            // The count covers first to last inclusive: first 3 and last 7 give 5 rows starting at
            // 3. When last is not past first, the count is 1.
            int offset = last - first > 0 ? last - first + 1 : 1;
            adapter.notifyItemRangeChanged(first, offset);
        }
    }

    /**
     * When the list comes to rest with the last adapter position visible (for example, position 19
     * of 20 items) and no request is running, it marks the adapter as having more and calls
     * loadMore. An empty adapter never triggers it.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                int lastPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                if (lastPosition == adapter.getItemCount() - 1) {
                    if (!loading && adapter.getItemCount() > 0) {
                        adapter.setHasMore(true);
                        loadMore();
                    }
                }
            }
        }
    };

    private void subscribeEvents() {
        // Every SimpleMessage on the default bus reloads the adapter's ads on the main thread,
        // whatever the message holds. The subscription lasts until onDestroy.
        subscription = RxBus.DEFAULT
                .observe(SimpleMessage.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<SimpleMessage>() {
                    @Override
                    public void call(SimpleMessage msg) {
                        adapter.loadAds();
                    }
                });
    }

    private void unsubscribeEvents() {
        // Skips the call when setupViews never subscribed or the subscription has already ended.
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }

    private void showTip(MessageBar.MessageType type, int icon, String msg) {
        // Tips reach the user only through a MainFragment parent; under any other parent, or with
        // none, they are dropped.
        if (getParentFragment() != null && getParentFragment() instanceof MainFragment) {
            ((MainFragment) getParentFragment()).showMessageBar(type, icon, msg);
        }
    }

}
