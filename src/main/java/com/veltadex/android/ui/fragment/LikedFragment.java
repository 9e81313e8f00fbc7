/*
 * Lists liked articles from ReplyManager in a pull-to-refresh RecyclerView that pages in more at
 * the bottom. The adapter is built over the likedArticles list itself, and the load methods change
 * that list in place and then notify the adapter, so the list and the adapter stay in step only if
 * both are updated together. The first load runs in onStart when the adapter is empty, refresh
 * reloads from offset 0, and paging uses the current list size as offset. A NoopMessage on RxBus
 * clears ReplyManager's pick articles and the list.
 */
package com.veltadex.android.ui.fragment;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bumptech.glide.Glide;
import com.veltadex.android.R;
import com.veltadex.android.core.rx.RxBus;
import com.veltadex.android.core.rx.message.NoopMessage;
import com.veltadex.android.core.util.NetworkUtils;
import com.veltadex.android.model.Article;
import com.veltadex.android.server.ReplyManager;
import com.veltadex.android.ui.adapter.HomeFeedAdapter;
import com.veltadex.android.ui.card.BaseArticleViewHolder;
import com.veltadex.android.ui.widget.pulltorefresh.PullToRefreshLayout;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link LikedFragment} shows articles picked by users.
 */
public class LikedFragment extends BaseFragment {

    public static LikedFragment newInstance() {
        return new LikedFragment();
    }

    private PullToRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private HomeFeedAdapter adapter;

    /**
     * Set by each load method and cleared in its callbacks. Only the scroll listener checks it
     * before paging.
     */
    private boolean loading;

    /**
     * Shown when the adapter has no items after a load or a clear, and hidden otherwise.
     */
    private View emptyView;

    private Subscription eventSubscription;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_liked;
    }

    @Override
    protected void setupViews() {
        emptyView = findView(R.id.empty_image);

        recyclerView = (RecyclerView) findView(R.id.list);
        // likedArticles already exists here because field initializers run at construction, before
        // setupViews.
        adapter = new HomeFeedAdapter(BaseArticleViewHolder.ClickType.ITEM_ARCHIVE_LIST, likedArticles);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        refreshLayout = (PullToRefreshLayout) findView(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.RefreshListener() {
            @Override
            public void onRefresh() {
                // Without a network the spinner is just stopped and no request is made.
                if (NetworkUtils.isNetworkAvailable(getActivity())) {
                    loadArticles();
                } else {
                    refreshLayout.setRefreshing(false);
                }
            }
        });

        subscribeEvents();
    }

    private List<Article> likedArticles = new ArrayList<>();

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) LikedFragment.this.recyclerView.getLayoutManager();
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                // Pages only when the last adapter position is visible, nothing is loading and the
                // list is non-empty.
                if (lastVisibleItem == adapter.getItemCount() - 1
                        && !loading && adapter.getItemCount() > 0) {
                    loadMoreArticles();
                }
            }
            // Image requests pause while the list settles after a fling, and resume in every other
            // state, including idle and dragging.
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

    @Override
    public void onStart() {
        super.onStart();
        recyclerView.addOnScrollListener(scrollListener);
        // Each start with an empty adapter triggers a load, so the first load happens here rather
        // than in setupViews.
        if (adapter != null && adapter.getItemCount() == 0) {
            loadArticles();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clears all scroll listeners, so paging stops until the next onStart.
        recyclerView.clearOnScrollListeners();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unsubscribeEvents();
    }

    private void updateEmptyView() {
        if (adapter != null) {
            if (adapter.getItemCount() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    private void loadArticles() {
        // Offset 0 reloads from the start, and the result replaces the whole list.
        loading = true;
        ReplyManager.getInstance().loadPickArticles(0)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<Article>>() {
                    @Override
                    public void onError(Throwable e) {
                        // On error the spinner stops and the empty view is updated, while the list
                        // keeps its old content.
                        loading = false;
                        refreshLayout.setRefreshing(false);
                        updateEmptyView();
                    }

                    @Override
                    public void onNext(List<Article> articles) {
                        handleArticles(articles);
                    }

                    @Override
                    public void onCompleted() {
                        loading = false;
                        refreshLayout.setRefreshing(false);
                        updateEmptyView();
                    }

                    private void handleArticles(List<Article> articles) {
                        if (articles != null) {
                            likedArticles.clear();
                            likedArticles.addAll(articles);
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
    }

    private void loadMoreArticles() {
        loading = true;
        // The offset is the current list size, so with 20 loaded articles it asks from 20.
        ReplyManager.getInstance().loadPickArticles(likedArticles.size())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<Article>>() {
                    @Override
                    public void onError(Throwable e) {
                        loading = false;
                        updateEmptyView();
                    }

                    @Override
                    public void onNext(List<Article> articles) {
                        handleArticles(articles);
                    }

                    @Override
                    public void onCompleted() {
                        loading = false;
                        updateEmptyView();
                    }

                    private void handleArticles(List<Article> articles) {
                        if (articles != null) {
                            int start = likedArticles.size();
                            likedArticles.addAll(articles);
                            // New rows are announced as inserted at the old size; with 20 existing
                            // and 10 new, that is positions 20 to 29.
                            adapter.notifyItemRangeInserted(start, articles.size());
                        }
                    }
                });
    }

    private void subscribeEvents() {
        eventSubscription = RxBus.DEFAULT.observe(NoopMessage.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<NoopMessage>() {
                    @Override
                    public void call(NoopMessage message) {
                        // Clears ReplyManager's pick articles as well as the local list.
                        ReplyManager.getInstance().clearPickArticles();
                        likedArticles.clear();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        updateEmptyView();
                    }
                });
    }

    private void unsubscribeEvents() {
        if (eventSubscription != null) {
            // Ends the bus subscription made in setupViews.
            eventSubscription.unsubscribe();
        }
    }
}
