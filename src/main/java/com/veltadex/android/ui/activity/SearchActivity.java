/*
 * Search screen. The keyword field submits on its search IME action or through the search button,
 * and these paths and taps on recommendation chips all go through search(), which stores the
 * keyword and fetches the first page into resultAdapter. Recommendation chips and a field hint
 * load from the flowing-board API on an IO thread and arrive on the main thread; the chips are
 * shown while the result list is empty. search() and loadMoreResults() share searchSubscription,
 * so only one request runs at a time. Paging reuses the stored keyword with the adapter's item
 * count as offset, and each submission is logged through trackSearch.
 */
package com.veltadex.android.ui.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.veltadex.android.R;
import com.veltadex.android.core.net.ApiClient;
import com.veltadex.android.core.api.FlowingBoardApi;
import com.veltadex.android.core.util.DebugLog;
import com.veltadex.android.core.util.KeyboardUtils;
import com.veltadex.android.model.Article;
import com.veltadex.android.model.FlowingBoard;
import com.veltadex.android.model.SearchHint;
import com.veltadex.android.model.SearchRecommendation;
import com.veltadex.android.server.ArticleRepository;
import com.veltadex.android.server.Analytics;
import com.veltadex.android.ui.adapter.SearchResultAdapter;
import com.veltadex.android.ui.widget.FlowLayout;
import com.jakewharton.rxbinding.widget.RxTextView;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import java.util.HashMap;
import java.util.List;

public class SearchActivity extends BaseActivity {

    // UI references
    private EditText keywordInput;
    /**
     * Shown when a search returns an empty list, while errorView is shown when a request fails.
     */
    private View noResultView;
    private View errorView;
    private FlowLayout recommendationLayout;
    private RecyclerView resultsList;
    private LinearLayoutManager layoutManager;
    private SearchResultAdapter resultAdapter;

    /**
     * The request started by search() or loadMoreResults(). RxJava unsubscribes it after its
     * terminal event, and both guards test that before they start the next request.
     */
    private Subscription searchSubscription;
    /**
     * The last submitted query. Pagination and tracking read it instead of the live input, so
     * editing the field does not change the pages being loaded.
     */
    private String keyword;
    /**
     * The first hint from the server. When the input is empty, search() opens this hint's article.
     */
    private SearchHint searchHint;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        initViews();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // hide keyboard if displayed
        if (null != keywordInput) {
            KeyboardUtils.hideKeyboard(this, keywordInput);
        }
    }

    /**
     * setupKeywordInput assigns keywordInput, recommendationLayout, resultAdapter and
     * errorView. loadSearchHints's handler calls keywordInput.setHint, so it must run after them.
     */
    private void initViews() {
        bindButtons();
        setupKeywordInput();
        loadSearchHints();
    }

    private void bindButtons() {
        // init UI reference
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // The toolbar back button behaves like the system back key.
                onBackPressed();
            }
        });

        // init UI reference
        View doSearch = findViewById(R.id.search);
        doSearch.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        // trackSearch runs after search() so it reads the keyword that search()
                        // has just stored from the input.
                        search();
                        trackSearch("关键词输入");
                    }
                }
        );
    }

    private void setupKeywordInput() {
        // init UI reference
        keywordInput = (EditText) findView(R.id.keyword);

        addSubscription(
                // detect IME action
                RxTextView.editorActions(keywordInput)

                        // check IME action is search
                        .filter(new Func1<Integer, Boolean>() {

                            @Override
                            public Boolean call(Integer actionId) {
                                // Only IME_ACTION_SEARCH passes, so other editor actions such as
                                // done or next reach no subscriber.
                                return null != actionId
                                        && actionId.equals(EditorInfo.IME_ACTION_SEARCH);
                            }
                        })

                        // submit search request
                        .subscribe(new Action1<Integer>() {

                            @Override
                            public void call(Integer actionId) {
                                // This takes the same path and tracking label as the search
                                // button.
                                search();
                                trackSearch("关键词输入");
                            }
                        })
        );

        // request focus and show keyboard
        keywordInput.requestFocus();
        KeyboardUtils.showKeyboard(this, keywordInput);

        // init UI references
        recommendationLayout = (FlowLayout) findView(R.id.flowLayout);
        // The layout is cleared so that it holds only the chips added by this load.
        recommendationLayout.removeAllViews();

        // load article recommendations
        addSubscription(
                ApiClient.getInstance().getService(FlowingBoardApi.class)

                        .getSearchRecommendations()

                        .map(new Func1<List<FlowingBoard<SearchRecommendation>>, List<SearchRecommendation>>() {

                            @Override
                            public List<SearchRecommendation> call(List<FlowingBoard<SearchRecommendation>> boards) {
                                // Only the first board's items are used. An empty board list maps
                                // to null, and the next filter drops it. For example, boards []
                                // maps to null, the filter drops it, and only onCompleted fires
                                // with no chips.
                                return boards.size() <= 0 ? null : boards.get(0).getItems();
                            }
                        })

                        // is recommendations loaded
                        .filter(new Func1<List<SearchRecommendation>, Boolean>() {

                            @Override
                            public Boolean call(List<SearchRecommendation> articles) {
                                return null != articles;
                            }
                        })

                        // emit recommendations one by one
                        .flatMap(new Func1<List<SearchRecommendation>, Observable<SearchRecommendation>>() {

                            @Override
                            public Observable<SearchRecommendation> call(List<SearchRecommendation> articles) {
                                return Observable.from(articles);
                            }
                        })

                        // ensure recommendation data is valid
                        .filter(new Func1<SearchRecommendation, Boolean>() {

                            @Override
                            public Boolean call(SearchRecommendation recommendation) {
                                // Entries with null or empty text are skipped, so no blank chip is
                                // inflated.
                                return null != recommendation
                                        && !TextUtils.isEmpty(recommendation.getText());
                            }
                        })

                        .subscribeOn(Schedulers.io())

                        // show recommendations to UI
                        .observeOn(AndroidSchedulers.mainThread())

                        .subscribe(new Subscriber() {

                            @Override
                            public void onNext(Object item) {
                                // Each recommendation that passes the filters becomes one chip,
                                // appended in the order the server sent them.
                                addRecommendationView((SearchRecommendation) item);
                            }

                            @Override
                            public void onCompleted() {
                                // These callbacks are posted to the main thread and run after
                                // onCreate returns, by which time resultAdapter, noResultView and
                                // errorView are assigned. The chips are shown only while no
                                // results are listed, so a search that finished first keeps them
                                // hidden.
                                if (null != resultAdapter && resultAdapter.getItemCount() == 0) {
                                    recommendationLayout.setVisibility(View.VISIBLE);
                                }

                                errorView.setVisibility(View.GONE);
                            }

                            @Override
                            public void onError(Throwable e) {
                                // On failure, the layout is hidden only if no chip was added
                                // before the error.
                                if (recommendationLayout.getChildCount() == 0) {
                                    recommendationLayout.setVisibility(View.GONE);
                                }

                                DebugLog.error(SearchActivity.this, e.getLocalizedMessage(), e);
                                errorView.setVisibility(View.VISIBLE);
                            }

                            public void addRecommendationView(SearchRecommendation prefix) {
                                // The chip is inflated with the layout as parent for its layout
                                // params but is not attached; addView below attaches it.
                                TextView recommendation = (TextView) getLayoutInflater().inflate(
                                        R.layout.item_search_recommendation,
                                        recommendationLayout, false);

                                recommendation.setText(prefix.getText());

                                recommendation.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    @Instrumented
                                    public void onClick(View v) {
                                        VdsAgent.onClick(this, v);
                                        // display prefix in input field
                                        keywordInput.setText(prefix.getText());
                                        // The cursor moves to the end of the inserted text before
                                        // the search runs.
                                        keywordInput.setSelection(keywordInput.getText().length());

                                        // do search
                                        search();
                                        // Chip taps are logged with their own type label instead
                                        // of the keyword-input label.
                                        trackSearch("推荐词");
                                    }
                                });

                                recommendationLayout.addView(recommendation);
                            }
                        })
        );

        // init UI reference
        setupResultsList();

        // init empty views
        noResultView = findView(R.id.noResult);
        errorView = findView(R.id.errorContainer);
    }

    private void loadSearchHints() {
        // The hint list loads once. Completion and errors are ignored, so on failure the field
        // keeps its layout hint and searchHint stays null.
        addSubscription(ApiClient.getInstance().getService(FlowingBoardApi.class)

                .getSearchHints()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onNext(Object response) {
                        showHints((List<SearchHint>) response);
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    public void showHints(List<SearchHint> articles) {
                        if (articles.size() > 0) {
                            // Only the first hint is kept, even if its text is empty. search()
                            // checks its length before opening the article.
                            searchHint = articles.get(0);
                            String hintText = searchHint.hint;
                            if (hintText.length() != 0) {
                                // Hints longer than 14 characters are cut to 14 and followed by
                                // "...". For example, a 20-character hint becomes its first 14
                                // characters plus three dots, 17 in all.
                                if (hintText.length() > 14)
                                    hintText = hintText.substring(0, 14) + "...";

                                keywordInput.setHint(hintText);
                            }
                        }
                    }
                }));
    }

    /**
     * Starts a search only with non-empty input and no request still running. With empty input,
     * if a non-empty hint was loaded, its article is opened instead.
     */
    private void search() {
        // check input
        if (null != keywordInput
                && (null == searchSubscription || searchSubscription.isUnsubscribed())
                && keywordInput.getText().length() != 0) {
            // hide keyboard
            KeyboardUtils.hideKeyboard(this, keywordInput);

            // The keyword is stored before the request so that loadMoreResults and trackSearch use
            // this query. The request below starts at offset 0.
            keyword = keywordInput.getText().toString();

            // load data
            searchSubscription = ArticleRepository.getInstance()
                    .fetchCategory(keyword, 0)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber() {

                        @Override
                        public void onNext(Object response) {
                            // Each emitted list is cast to List<Article> and replaces the adapter
                            // contents through showResults.
                            showResults((List<Article>) response);
                        }

                        @Override
                        public void onCompleted() {
                            errorView.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError(Throwable error) {
                            DebugLog.error(SearchActivity.this, error.getLocalizedMessage(), error);
                            errorView.setVisibility(View.VISIBLE);
                        }

                        public void showResults(List<Article> articles) {
                            // show news
                            if (articles.size() > 0) {
                                // With results, the empty view and the chips are hidden. With an
                                // empty list, both are shown again.
                                noResultView.setVisibility(View.GONE);
                                recommendationLayout.setVisibility(View.GONE);

                            }
                            // nothing to show
                            else {
                                noResultView.setVisibility(View.VISIBLE);
                                recommendationLayout.setVisibility(View.VISIBLE);

                            }

                            // set articles to adapter
                            resultAdapter.setArticles(articles);
                        }
                    });

            // The subscription stays in searchSubscription for the in-flight guard and is also
            // passed to addSubscription.
            addSubscription(searchSubscription);
        } else if (null != searchHint && searchHint.hint.length() > 0 && keywordInput.getText().length() == 0) {
            // This branch runs only with empty input and a loaded non-empty hint. Typed input
            // while a request is running falls through with no action.
            startActivity(ArticleDetailActivity.createIntentForId(this, searchHint.articleId));
        }
    }

    private void setupResultsList() {
        // create recycler view
        resultsList = (RecyclerView) findView(R.id.recyclerView);

        // create layout manager for list view
        layoutManager = new LinearLayoutManager(this);
        resultsList.setLayoutManager(layoutManager);

        // create article adapter
        resultAdapter = new SearchResultAdapter();
        resultsList.setAdapter(resultAdapter);

        resultsList.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // only detect scroll changes when adapter has values
                if (resultAdapter.getItemCount() > 0) {
                    // only load when scroll state is idle
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        // scrolled to bottom
                        int lastPosition = layoutManager.findLastVisibleItemPosition();
                        // The next page loads when scrolling stops with the last visible row
                        // within two of the end. For example, with 20 items a last visible
                        // position of 18 or 19 triggers it. The item-count check above means an
                        // empty list never pages.
                        if (lastPosition >= resultAdapter.getItemCount() - 2) {
                            loadMoreResults();
                        }
                    }
                }
            }
        });
    }

    /**
     * Paging uses the stored keyword rather than the current input, with the adapter's item count
     * as offset: with 20 articles listed, the request asks from offset 20. It shares the guard
     * with search(), so paging waits while a new search is loading, and the reverse.
     */
    private void loadMoreResults() {
        // don't load if currently loading or keyword is empty
        if (null != keywordInput
                && (null == searchSubscription || searchSubscription.isUnsubscribed())
                && !TextUtils.isEmpty(keyword)) {
            // load more data
            searchSubscription = ArticleRepository.getInstance()
                    .fetchCategory(keyword, resultAdapter.getItemCount())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber() {

                        @Override
                        public void onNext(Object response) {

                            appendResults((List<Article>) response);
                        }

                        @Override
                        public void onCompleted() {
                            errorView.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError(Throwable error) {
                            DebugLog.error(SearchActivity.this, error.getLocalizedMessage(), error);
                            errorView.setVisibility(View.VISIBLE);
                        }

                        public void appendResults(List<Article> articles) {
                            // New pages are appended rather than replacing the list, so earlier
                            // pages stay.
                            resultAdapter.appendArticles(articles);
                        }
                    });

            addSubscription(searchSubscription);
        }
    }

    /**
     * Track search count.
     */
    private void trackSearch(String type) {
        // Nothing is logged until a search has stored a non-empty keyword.
        if (!TextUtils.isEmpty(keyword)) {
            // track search keywords
            HashMap<String, String> paramsKeyWords = new HashMap<>();
            paramsKeyWords.put("keywords", keyword);
            // Each submission logs two events: one with the keyword and one with the type label
            // the caller passed.
            Analytics.getInstance().logEvent(this, "search_keywords", paramsKeyWords);

            HashMap<String, String> paramsType = new HashMap<>();
            paramsType.put("type", type);
            Analytics.getInstance().logEvent(this, "search", paramsType);
        }
    }

}
