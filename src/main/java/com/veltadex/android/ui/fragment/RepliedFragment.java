/*
 * Lists the user's articles from ReplyManager, with pull-to-refresh and paging once the end of the
 * list is reached. The fragment owns the articles list and hands it to HomeFeedAdapter, so each
 * loader edits it on the main thread and then notifies the adapter. onStart adds the scroll
 * listener and loads the first page when the list is empty, and onStop removes the listener. A
 * NoopMessage on RxBus empties both ReplyManager's stored articles and the list.
 */
package com.veltadex.android.ui.fragment;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bumptech.glide.Glide;
import com.veltadex.android.R;
import com.veltadex.android.core.rx.message.NoopMessage;
import com.veltadex.android.core.rx.RxBus;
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

public class RepliedFragment extends BaseFragment {

    private RecyclerView recyclerView;
    private PullToRefreshLayout refreshLayout;
    private View emptyView;

    /**
     * Shared with the adapter from construction, so every change here must be followed by a notify
     * call.
     */
    private List<Article> articles = new ArrayList<>();
    private HomeFeedAdapter adapter;

    /**
     * Held apart from the base class subscriptions and ended in onDestroy.
     */
    private Subscription replySubscription;

    /**
     * Set by both loaders when they start and cleared in onCompleted or onError; only the scroll
     * listener checks it.
     */
    private boolean isLoading; //加载标志位

    public static RepliedFragment newInstance() {
        return new RepliedFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_replied;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Needs recyclerView, which setupViews assigns.
        recyclerView.addOnScrollListener(scrollListener);
        if (adapter != null) {
            // An empty adapter, on first start or after a NoopMessage cleared the list, triggers a
            // first-page load.
            if (adapter.getItemCount() == 0) {
                loadArticles();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removes every scroll listener, so the next onStart does not add a second copy of
        // scrollListener.
        recyclerView.clearOnScrollListeners();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unsubscribeReplyEvents();
    }

    @Override
    protected void setupViews() {
        emptyView = findView(R.id.empty_image);
        recyclerView = findView(R.id.list);
        adapter = new HomeFeedAdapter(BaseArticleViewHolder.ClickType.ITEM_ALL_LIST, articles);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        refreshLayout = findView(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.RefreshListener() {
            @Override
            public void onRefresh() {
                // Without a network the refresh indicator is stopped and nothing loads.
                if (NetworkUtils.isNetworkAvailable(getActivity())) {
                      loadArticles();
                } else {
                    refreshLayout.setRefreshing(false);
                }
            }
        });
        subscribeReplyEvents();
    }

    private void updateEmptyView() {
        if (adapter != null && adapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            LinearLayoutManager layoutManager = (LinearLayoutManager)RepliedFragment.this.recyclerView.getLayoutManager();
            // With 20 items, a stop with last visible position 19 loads from offset 20. The count
            // > 0 check is needed because an empty list reports position -1, which equals 0 - 1.
            if (newState == RecyclerView.SCROLL_STATE_IDLE
                    && layoutManager.findLastVisibleItemPosition() == adapter.getItemCount() - 1) {
                if (!isLoading && adapter.getItemCount() > 0) {
                    loadMoreArticles();
                }

            }
            //滚动时控制Glide图片加载
            if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                // Skipped once detached, when getActivity() returns null.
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

    private void loadArticles() {
        isLoading = true;
        // Always starts at offset 0. onNext replaces the whole list, and a null result keeps the
        // old one.
        ReplyManager.getInstance().loadUserArticles(0)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<Article>>() {
                    @Override
                    public void onCompleted() {
                        isLoading = false;
                        // Stops the pull-to-refresh spinner on success and error alike;
                        // loadMoreArticles leaves it alone.
                        refreshLayout.setRefreshing(false);
                        updateEmptyView();
                    }

                    @Override
                    public void onError(Throwable e) {
                        isLoading = false;
                        refreshLayout.setRefreshing(false);
                        updateEmptyView();
                    }

                    @Override
                    public void onNext(List<Article> articleIndices) {
                        if (articleIndices != null) {
                            articles.clear();
                            articles.addAll(articleIndices);
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
    }

    private void loadMoreArticles() {
        isLoading = true;
        // The offset is the current size: with 20 articles loaded the request starts at 20, and 10
        // returned are announced as inserted at positions 20 to 29.
        ReplyManager.getInstance().loadUserArticles(articles.size())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<Article>>() {
                    @Override
                    public void onCompleted() {
                        isLoading = false;
                        updateEmptyView();
                    }

                    @Override
                    public void onError(Throwable e) {
                        isLoading = false;
                        updateEmptyView();
                    }

                    @Override
                    public void onNext(List<Article> articleIndices) {
                        if (articleIndices != null) {
                            int lastSize = articles.size();
                            articles.addAll(articleIndices);
                            adapter.notifyItemRangeInserted(lastSize, articleIndices.size());
                        }
                    }
                });
    }

    private void subscribeReplyEvents() {
        replySubscription = RxBus.DEFAULT.observe(NoopMessage.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<NoopMessage>() {
                    @Override
                    public void call(NoopMessage noopMessage) {
                        // Empties ReplyManager's stored user articles and the local list, so the
                        // next onStart sees an empty adapter and reloads.
                        ReplyManager.getInstance().clearUserArticles();
                        articles.clear();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        updateEmptyView();
                    }
                });
    }

    private void unsubscribeReplyEvents() {
        // Null when setupViews never ran.
        if (replySubscription != null) {
            replySubscription.unsubscribe();
        }
    }
}
