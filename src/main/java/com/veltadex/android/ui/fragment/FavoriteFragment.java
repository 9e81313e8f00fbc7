/*
 * Shows the favorites tab. The adapter is built over the list returned by
 * FavoriteServer.getFavorites(), and the fetch methods only start FavoriteServer requests and
 * reset the loading flag and spinner when they end. Their onNext ignores the fetched lists; the
 * adapter hears about row changes only through ListMessage events on RxBus, which also update the
 * empty image. setupViews starts the first load, onStart reloads an empty list for a logged-in
 * user, and the scroll listener asks for more at the end of the list.
 */
package com.veltadex.android.ui.fragment;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bumptech.glide.Glide;
import com.veltadex.android.VeltadexHandpick;
import com.veltadex.android.R;
import com.veltadex.android.core.rx.RxBus;
import com.veltadex.android.core.rx.message.ListMessage;
import com.veltadex.android.core.util.NetworkUtils;
import com.veltadex.android.model.Article;
import com.veltadex.android.server.AuthManager;
import com.veltadex.android.server.FavoriteServer;
import com.veltadex.android.ui.adapter.HomeFeedAdapter;
import com.veltadex.android.ui.card.BaseArticleViewHolder;
import com.veltadex.android.ui.widget.pulltorefresh.PullToRefreshLayout;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

import java.util.List;

public class FavoriteFragment extends BaseFragment {

    private RecyclerView  recyclerView;
    private HomeFeedAdapter adapter;
    private PullToRefreshLayout refreshLayout;
    private View emptyView;
    /**
     * True while any of the three requests is running. It blocks the onStart reload and load-more,
     * but not pull-to-refresh.
     */
    private boolean       loading;

    private Subscription subscription;

    public static FavoriteFragment newInstance() {
        return new FavoriteFragment();
    }

    @Override
    public void onStart() {
        super.onStart();
        recyclerView.addOnScrollListener(scrollListener);
        // As on the liked and replied tabs, a start with an empty list loads it again (a logout
        // clears it), once a user is logged in.
        if (!loading && adapter.getItemCount() == 0 && AuthManager.getInstance().isLoggedIn()) {
            loadFavorites();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // clearOnScrollListeners removes every listener on the list.
        recyclerView.clearOnScrollListeners();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the ListMessage subscription made in setupViews.
        unsubscribeEvents();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_favorite;
    }

    @Override
    protected void setupViews() {
        emptyView = findView(R.id.empty_image);

        // Init list view
        recyclerView = (RecyclerView) findView(R.id.list);
        // Uses the ITEM_FLOW click type; rows come from the list that
        // FavoriteServer.getFavorites() returns.
        adapter = new HomeFeedAdapter(BaseArticleViewHolder.ClickType.ITEM_FLOW, FavoriteServer.getInstance().getFavorites());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        // Init refresh layout
        refreshLayout = (PullToRefreshLayout) findView(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.RefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh runs only with a network; without one, the spinner is simply stopped.
                if (NetworkUtils.isNetworkAvailable(VeltadexHandpick.context)) {
                    refreshFavorites();
                } else {
                    refreshLayout.setRefreshing(false);
                }
            }
        });

        // The first load uses fetchFavorites(false), while pull-to-refresh uses
        // fetchFavorites(true).
        loadFavorites();
        subscribeEvents();
    }

    /**
     * Shows the empty image exactly when the adapter has no rows. It is called after each load or
     * refresh ends and after each insert or delete event.
     */
    private void updateEmptyView() {
        if (adapter != null && adapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    private void loadFavorites() {
        // Completion and error both update the empty image, clear loading and stop the spinner, so
        // a failed load still ends the refresh state.
        loading = true;
        FavoriteServer.getInstance()
                .fetchFavorites(false)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<Article>>() {
                    @Override
                    public void onCompleted() {
                        updateEmptyView();
                        loading = false;
                        refreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onError(Throwable e) {
                        updateEmptyView();
                        loading = false;
                        refreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onNext(List<Article> articles) {
                    }
                });
    }

    private void refreshFavorites() {
        loading = true;
        FavoriteServer.getInstance()
                .fetchFavorites(true)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<Article>>() {
                    @Override
                    public void onCompleted() {
                        updateEmptyView();
                        loading = false;
                        refreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onError(Throwable e) {
                        updateEmptyView();
                        loading = false;
                        refreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onNext(List<Article> articles) {
                    }
                });
    }

    private void loadMoreFavorites() {
        // Only loading is reset here; the empty image is left alone, since the scroll listener
        // starts this only when the list has rows.
        loading = true;
        FavoriteServer.getInstance()
                .loadMoreFavorites()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<Article>>() {
                    @Override
                    public void onCompleted() {
                        loading = false;
                    }

                    @Override
                    public void onError(Throwable e) {
                        loading = false;
                    }

                    @Override
                    public void onNext(List<Article> articles) {
                    }
                });
    }

    private void subscribeEvents() {
        subscription = RxBus.DEFAULT
                .observe(ListMessage.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ListMessage>() {
                    @Override
                    public void call(ListMessage msg) {

                        if (adapter != null) {
                            if (msg.pageIndex == ListMessage.TYPE_INSERT) {
                                // An insert with hasMore rebinds the whole list. Otherwise, with
                                // pageSize 10 and totalCount 5 for example, rows 10 to 14 are
                                // announced as inserted.
                                if (msg.hasMore) {
                                    adapter.notifyDataSetChanged();
                                } else {
                                    adapter.notifyItemRangeInserted(msg.pageSize, msg.totalCount);
                                }
                                updateEmptyView();

                            } else if (msg.pageIndex == ListMessage.TYPE_DELETE) {
                                // A delete announces totalCount rows removed, starting at position
                                // pageSize.
                                adapter.notifyItemRangeRemoved(msg.pageSize, msg.totalCount);
                                updateEmptyView();
                            }
                        }
                    }
                });
    }

    private void unsubscribeEvents() {
        if (subscription != null) {
            subscription.unsubscribe();
        }
    }

    /**
     * When the list comes to rest with the last row visible and no request running, it loads more
     * favorites.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                int lastPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                if (lastPosition == adapter.getItemCount() - 1) {
                    if (!loading && adapter.getItemCount() > 0) {
                        loadMoreFavorites();
                    }
                }
            }

            // Glide requests pause while a fling settles and resume in every other state. The
            // activity check avoids calling Glide while the fragment is detached.
            if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                if (getActivity() != null) {
                    Glide.with(getActivity()).pauseRequests();
                }
            } else {
                if (getActivity() != null) {
                    Glide.with(getActivity()).resumeRequests();
                }
            }
        }
    };
}
