/*
 * Lists articles for one source, passed in as a SourceData intent extra, by paging through
 * ArticleRepository.fetchCategoryNewer with the source key. loadArticles fetches from offset 0 and
 * replaces the list, and scrolling near the end calls loadMoreArticles to append. Both methods
 * share one subscription field, so isLoading makes each a no-op while a request is still running.
 * onNewIntent rereads the source and reloads.
 */
package com.veltadex.android.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.veltadex.android.AppSettings;
import com.veltadex.android.R;
import com.veltadex.android.model.Article;
import com.veltadex.android.model.SourceData;
import com.veltadex.android.server.ArticleRepository;
import com.veltadex.android.ui.adapter.SourceAdapter;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

import java.util.List;

public class SourceDetailActivity extends BaseActivity {

    // constants
    private static final String EXTRA_SOURCE = "source";

    /**
     * The source travels as a Serializable extra, and readSource reads it back.
     */
    public static Intent createIntent(Context context, @NonNull SourceData source) {
        Intent intent = new Intent(context, SourceDetailActivity.class);

        intent.putExtra(EXTRA_SOURCE, source);
        return intent;
    }

    private SourceData source;
    private LinearLayoutManager layoutManager;
    private SourceAdapter adapter;

    private Subscription subscription;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_source_detail);
        // readSource must run before initView, because the adapter is built with the source.
        readSource();
        initView();
        loadArticles();

    }

    @Override
    @Instrumented
    protected void onNewIntent(Intent intent) {
        VdsAgent.onNewIntent(this, intent);
        super.onNewIntent(intent);
        // setIntent makes readSource read the new intent's source; the reload is
        // skipped if a request is still running.
        setIntent(intent);
        readSource();
        loadArticles();
    }

    private void initView() {
        // init toolbar
        initToolbar();
        setToolbarTitle("");
        // The toolbar colour and close icon follow the night-mode setting, which is read once
        // here.
        if (AppSettings.isNightModeOn()) {
            setToolbarBackgroundColor(Color.parseColor("#2C3338"));
            setToolbarNavigationIconRes(R.drawable.ic_close_night);
        } else {
            setToolbarBackgroundColor(Color.parseColor("#FAFAFA"));
            setToolbarNavigationIconRes(R.drawable.ic_close);
        }

        // init recycler view
        RecyclerView recyclerView = (RecyclerView) findView(R.id.recyclerView);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new SourceAdapter(source);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int position = layoutManager.findLastVisibleItemPosition();
                    // The next page loads when scrolling stops within five rows of the end. For
                    // example, with 30 items a last visible position of 25 or more calls
                    // loadMoreArticles.
                    if (position >= adapter.getItemCount() - 5) {
                        loadMoreArticles();
                    }
                }
            }
        });
    }

    private void readSource() {
        source = (SourceData) getIntent().getSerializableExtra(EXTRA_SOURCE);
    }

    private void loadArticles() {
        if (!isLoading()) {
            // Offset 0 requests the first page, and its result replaces whatever the adapter held.
            subscription = ArticleRepository.getInstance()
                    .fetchCategoryNewer(source.getKey(), 0)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber() {

                        @Override
                        public void onNext(Object response) {
                            showArticles((List<Article> ) response);
                        }

                        @Override
                        public void onCompleted() {
                            adapter.setLoadingMore(false);
                        }

                        @Override
                        public void onError(Throwable error) {
                            error.printStackTrace();
                            showShortToastRes(R.string.error_network_error);
                            adapter.setLoadingMore(false);
                        }

                        public void showArticles(List<Article> articles) {
                            adapter.setArticles(articles);
                        }
                    });
            addSubscription(subscription);

            // Setting the flag after subscribing is fine because the callbacks are posted to the
            // main thread and run later, so the reset in onCompleted or onError cannot come first.
            adapter.setLoadingMore(true);
        }
    }

    private void loadMoreArticles() {
        if (!isLoading()) {
            // The offset is the adapter's item count minus two. For example, with 22 items the
            // next page starts at 20.
            subscription = ArticleRepository.getInstance()
                    .fetchCategoryNewer(source.getKey(), adapter.getItemCount() - 2)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber() {

                        @Override
                        public void onNext(Object response) {
                            appendArticles((List<Article> ) response);
                        }

                        @Override
                        public void onCompleted() {
                            adapter.setLoadingMore(false);
                        }

                        @Override
                        public void onError(Throwable error) {
                            error.printStackTrace();
                            // On error, a short network-error toast is shown and the loading state
                            // is cleared, while the pages already listed stay.
                            showShortToastRes(R.string.error_network_error);
                            adapter.setLoadingMore(false);
                        }

                        public void appendArticles(List<Article> articles) {
                            adapter.appendArticles(articles);
                        }
                    });
            addSubscription(subscription);

            adapter.setLoadingMore(true);
        }
    }

    private boolean isLoading() {
        // This is true while a request started here has neither completed nor failed, since RxJava
        // unsubscribes a subscriber after its terminal event.
        return null != subscription && !subscription.isUnsubscribed();
    }
}
