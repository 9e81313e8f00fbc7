/*
 * Shows one article as a web page inside a nested scroll view, with a publisher card, recommended
 * articles, hot replies and a bottom ad below it. After the base class inflates the content,
 * initContentViews builds the holders. The page loads only once the content is inflated and the
 * fragment is visible to the user; whichever of initContentViews or setUserVisibleHint sees both
 * conditions last starts the load, and pageLoaded stops a second one. When the main page finishes,
 * the WebViewClient reveals the web view and source card, restores the saved scroll offset,
 * applies night mode and fetches recommendations. onDestroy saves the scroll position for the next
 * visit to the same article.
 */
package com.veltadex.android.ui.fragment;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v4.widget.NestedScrollView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.veltadex.android.AppSettings;
import com.veltadex.android.R;
import com.veltadex.android.core.rx2.NestedScrollViewEvents;
import com.veltadex.android.core.util.DebugLog;
import com.veltadex.android.core.util.DensityUtil;
import com.veltadex.android.core.util.DeviceUtil;
import com.veltadex.android.core.util.JdUtil;
import com.veltadex.android.core.util.TaobaoLauncher;
import com.veltadex.android.model.AdItem;
import com.veltadex.android.model.Article;
import com.veltadex.android.model.ReplyItem;
import com.veltadex.android.model.SourceData;
import com.veltadex.android.server.AdManager;
import com.veltadex.android.server.Analytics;
import com.veltadex.android.server.ArticleRepository;
import com.veltadex.android.server.ReplyManager;
import com.veltadex.android.ui.activity.ArticleDetailActivity;
import com.veltadex.android.ui.activity.BrowserActivity;
import com.veltadex.android.ui.activity.SourceDetailActivity;
import com.veltadex.android.ui.adapter.HomeFeedAdapter;
import com.veltadex.android.ui.card.AdViewHolder;
import com.veltadex.android.ui.card.BaseArticleViewHolder;
import com.veltadex.android.ui.card.CardViewHolder;
import com.veltadex.android.ui.card.ReplyListHolder;
import com.veltadex.android.ui.card.ReplyViewHolder;
import com.veltadex.android.ui.view.helper.RoundedImageViewTarget;
import com.veltadex.android.ui.widget.CustomViewChromeClient;
import com.veltadex.android.ui.widget.VeltadexWebView;
import com.jakewharton.rxbinding.view.ViewScrollChangeEvent;

import rx.functions.Action1;
import rx.Subscriber;
import rx.Subscription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ArticleDetailFragment extends ArticleDetailBaseFragment {

    private NestedScrollView scrollView;
    private WebViewHolder webHolder;
    private RecommendHolder recommendHolder;
    private SourceHolder sourceHolder;
    private ReplyListHolder hotCommentsHolder;
    private AdViewHolder dataFlowAdHolder;

    private ContentLoadingProgressBar progressBar;
    private CustomViewChromeClient chromeClient;
    private Subscription recommendSubscription;

    /**
     * Filled by loadRelatedArticles and read by RecommendHolder.refresh; each call to
     * loadRelatedArticles replaces it with a new empty list.
     */
    private List<Article> relatedArticles;

    /**
     * Mirrors the last visibility hint; initContentViews and onPageFinished read it, so it must be
     * set before content inflates to cause an immediate load.
     */
    private boolean userVisible = false;
    /**
     * Set once the web view has been asked to load and never cleared here, so later visibility
     * hints do not reload the page.
     */
    private boolean pageLoaded = false;


    /**
     * The article travels in the arguments bundle as a Serializable, so it survives re-creation of
     * the fragment.
     */
    public static ArticleDetailFragment newInstance(Article article) {
        ArticleDetailFragment fragment = new ArticleDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("key_article", article);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    protected int getContentLayoutId() {
        return R.layout.stub_normal_article;
    }

    @Override
    protected void onContentInflated(View contentView) {
        initContentViews();
        // The theme is applied at inflation only when visible.
        if (userVisible) {
            applyTheme();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        userVisible = isVisibleToUser;
        // Covers the case where content was inflated while hidden; the visible-at-inflation case
        // is handled at the end of initContentViews.
        if (contentInflated && userVisible && !pageLoaded) {
            webHolder.loadArticle();
            pageLoaded = true;
        }
        // Each time this fragment becomes visible, its own scroll view is handed to the activity,
        // so the activity tracks the fragment now on screen.
        if (isVisibleToUser && contentInflated
                && getActivity() instanceof ArticleDetailActivity) {
            ((ArticleDetailActivity) getActivity()).setNestedScrollChild(
                    scrollView);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // A full-screen custom view, such as a playing video, is closed when the fragment stops so
        // it is not left over the activity.
        if (chromeClient != null && chromeClient.isCustomViewShowing()) {
            chromeClient.onHideCustomView();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This subscription is not added through addSubscription, so it is cancelled here rather
        // than in the base onStop.
        if (recommendSubscription != null) {
            recommendSubscription.unsubscribe();
        }
        // Saved per article id; onPageFinished reads it back and scrolls there once the page loads
        // again.
        if (article != null && scrollView != null) {
            ArticleRepository.getInstance().setScrollOffset(article.getId(), scrollView.getScrollY());
        }
    }

    @Override
    protected void onRetry() {
        webHolder.reloadPage();
    }


    private void initContentViews() {
        // A maximum of 100 fits a percentage scale; the bar starts hidden and is handed to the
        // chrome client in setupWebView.
        progressBar = (ContentLoadingProgressBar)findView(R.id.progressBar);
        progressBar.setMax(100);
        progressBar.hide();

        scrollView = (NestedScrollView)findView(R.id.scrollView);
        // throttleLast passes on only the latest scroll event in each 500 ms window, so a long
        // fling reaches the page about twice a second rather than on every frame.
        addSubscription(NestedScrollViewEvents.scrollChangeEvents(scrollView)
                .throttleLast(500, TimeUnit.MILLISECONDS)
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ViewScrollChangeEvent>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(ViewScrollChangeEvent scrollChangeEvent) {
                        // Scroll events can arrive before webHolder exists, because the holder is
                        // created after this subscription.
                        if (webHolder.webView == null) return;
                        int yInPixel = scrollView.computeVerticalScrollOffset();
                        int yInDp = DensityUtil.pxToDp(getContext(), yInPixel);
                        int height = DensityUtil.pxToDp(getContext(),
                                DeviceUtil.screenHeight);
                        // Both the scroll offset and the screen height are converted from pixels
                        // to dp before being passed to the page's scrollLoadImg function.
                        webHolder.webView.loadUrl("javascript:window.scrollLoadImg("
                                + yInDp + "," + height + ")");
                    }
                }));

        // Source, recommendation and hot-comment cards start hidden and are shown only when their
        // data arrives.
        webHolder = new WebViewHolder(findView(R.id.webView));
        sourceHolder = new SourceHolder(findView(R.id.sourceHolder));
        sourceHolder.itemView.setVisibility(View.GONE);
        recommendHolder = new RecommendHolder(findView(R.id.recommendHolder));
        recommendHolder.itemView.setVisibility(View.GONE);

        hotCommentsHolder = new ReplyListHolder(findView(R.id.hotCommentsHolder), article);
        hotCommentsHolder.itemView.setVisibility(View.GONE);
        hotCommentsHolder.setListener(new ReplyListHolder.ReplyActionListener() {
            @Override
            public void onReplyAction(ReplyItem replyItem, String source,
                    ReplyViewHolder holder) {
                showReplyOptions(replyItem, source, holder);
            }
        });

        setupBottomAd();

        // Each emitted list is appended and the reply card is shown again, so a source that emits
        // several lists updates the card after each one.
        addSubscription(ReplyManager.getInstance()
                .loadLatestReplies(article.getId())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<ReplyItem>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(List<ReplyItem> replyItems) {
                        hotCommentsHolder.addReplies(replyItems);
                        hotCommentsHolder.showReplies(replyEditor);
                    }
                }));
        // Same load path as setUserVisibleHint, used when the fragment was already visible at
        // inflation.
        if (userVisible) {
            webHolder.loadArticle();
            pageLoaded = true;
            if (getActivity() instanceof ArticleDetailActivity) {
                ((ArticleDetailActivity) getActivity()).setNestedScrollChild(
                        scrollView);
            }
        }
    }

    private void loadRelatedArticles() {
        relatedArticles = new ArrayList<>();
        // Errors are ignored, so on failure refresh never runs and the recommendation card keeps
        // the GONE state set in initContentViews.
        recommendSubscription = ArticleRepository.getInstance().fetchRecommendations()
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<Article>>() {
                    @Override
                    public void call(List<Article> articles) {
                        relatedArticles.addAll(articles);
                        recommendHolder.refresh();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {

                    }
                });
    }

    private void applyNightMode(WebView webView) {
        boolean night = AppSettings.isNightModeOn();
        // Calls the page's openNightMode or closeNightMode, depending on the app setting.
        webView.loadUrl("javascript:" + (night ? "open" : "close") + "NightMode();");
    }

    /**
     * Holder around the article web view; the item view must be a VeltadexWebView or the cast in
     * the constructor fails.
     */
    public class WebViewHolder extends CardViewHolder<Object> {

        public VeltadexWebView webView;

        public WebViewHolder(View itemView) {
            super(itemView);
            this.webView = (VeltadexWebView)itemView;
            setupWebView(webView);
            if (article.isVideoArticle()) {
                // Video articles render on a hardware layer.
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
        }

        public void loadArticle() {
            HashMap<String, String> extraHeaders = new HashMap<>();
            // Asks for caching of up to 86400 seconds, one day.
            extraHeaders.put("Cache-Control", "max-age=86400");
            // Ad articles load their page_source, others their link_v2; onReceivedHttpError picks
            // the main page URL the same way.
            String url = isAdArticle ?
                    article.getPage_source() : article.getLink_v2();
            webView.loadUrl(url, extraHeaders);
        }

        public void reloadPage() {
            if (webView != null) {
                webView.reload();
            }
        }
    }

    public class SourceHolder extends CardViewHolder<Article> {

        public TextView titleView;
        public TextView summaryView;
        public ImageView avatarView;
        public ViewGroup sourceContainer;

        public SourceHolder(View itemView) {
            super(itemView);
            titleView = (TextView)findView(R.id.title);
            summaryView = (TextView)findView(R.id.summary);
            avatarView = (ImageView)findView(R.id.image);
            sourceContainer = (ViewGroup)findView(R.id.relativeLayout);
        }

        /**
         * Leaves the card hidden when the article or its source data is null.
         */
        public void bindSource(Article ref) {
            if (ref == null) return;
            final SourceData sourceData = ref.getSource_data();
            if (sourceData == null) return;

            itemView.setVisibility(View.VISIBLE);
            titleView.setText(sourceData.getTitle());
            summaryView.setText(sourceData.getSummary());
            // Image loading failures are swallowed, leaving the avatar empty while the title and
            // summary still show.
            try {
                Glide.with(ArticleDetailFragment.this)
                        .load(sourceData.getImage())
                        .asBitmap()
                        .into(new RoundedImageViewTarget(avatarView,
                                R.dimen.article_detail_source_avatar));
            } catch (Exception e) {}

            sourceContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    // Tapping opens the source detail page unless the source title equals this
                    // fixed string, in which case the tap does nothing.
                    if (!"\u679c\u58f3\u5c0f\u4f19\u4f34".equals(
                            sourceData.getTitle())) {
                        startActivity(SourceDetailActivity.createIntent(
                                getContext(), sourceData));
                    }
                }
            });
        }
    }

    public class RecommendHolder extends CardViewHolder<Object> {

        public LinearLayout container;

        public RecommendHolder(View itemView) {
            super(itemView);
            container = (LinearLayout)findView(R.id.container);
        }

        /**
         * One card per related article, each opening that article on a page of its own.
         */
        public void refresh() {
            // Old cards are removed first, so repeated refreshes do not stack duplicates; the
            // adapter is used only to create and bind holders, whose views are added straight into
            // the LinearLayout.
            container.removeAllViews();
            HomeFeedAdapter adapter = new HomeFeedAdapter(BaseArticleViewHolder.ClickType.ITEM_SINGLE, relatedArticles);
            for (int i = 0; i < adapter.getItemCount(); i++) {
                BaseArticleViewHolder holder = adapter.createHolder(container, adapter.getItemViewType(i));
                adapter.bindHolder(holder, i);
                container.addView(holder.itemView);
            }
            // An empty result hides the whole card.
            itemView.setVisibility(relatedArticles.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    public void setupWebView(WebView webView) {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();
                // Normal articles never navigate inside the web view: JD and Taobao links go to
                // their launchers, other http or https links open in BrowserActivity, and any
                // other scheme is dropped.
                if (article == null || !isAdArticle) {
                    if (JdUtil.isJdUrl(url)) {
                        JdUtil.openUrl(getContext(), url);
                    } else if (TaobaoLauncher.isTaobaoUrl(url)) {
                        TaobaoLauncher.openTaobaoUrl(getContext(), url);
                    } else if (scheme.equalsIgnoreCase("http")
                            || scheme.equalsIgnoreCase("https")) {
                        // sourceLink is set by the page through the bridge call made in
                        // onPageFinished, so the event is logged only when that exact link is
                        // tapped.
                        if (sourceLink != null && sourceLink.equals(url)) {
                            Analytics.getInstance().logEvent(getContext(), "article_enter_web");
                        }
                        // The background is made transparent and any error view hidden before
                        // BrowserActivity opens.
                        container.setBackgroundColor(Color.TRANSPARENT);
                        errorContainer.setVisibility(View.GONE);
                        Intent intent = new Intent(getActivity(), BrowserActivity.class);
                        intent.putExtra("url", url);
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.slide_in_bottom, 0);
                    }
                } else {
                    // Ad articles keep navigation inside the same web view for http and https
                    // URLs, skipping about:blank.
                    if (!"about:blank".equals(url) && (
                            scheme.equalsIgnoreCase("http")
                            || scheme.equalsIgnoreCase("https"))) {
                        view.loadUrl(url);
                    }
                }
                // Returning true in every branch means the WebView never handles a navigation
                // itself.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

            }

            @Override
            public void onPageFinished(final WebView webView, String url) {
                // After 400 ms the web view and, for normal articles, the source card become
                // visible.
                webView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        webHolder.itemView.setVisibility(View.VISIBLE);
                        if (!isAdArticle) {
                            sourceHolder.bindSource(article);
                        }
                    }
                }, 400);

                // After 800 ms the placeholder fades out, and if the activity reports an anchor
                // view id other than the Integer.MIN_VALUE sentinel, the scroll view jumps to that
                // view.
                webView.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (fakeArticleView.getVisibility() == View.VISIBLE) {
                            fakeArticleView.clearAnimation();
                            fakeArticleView.startAnimation(fadeOutAnimation);
                        }

                        if (getActivity() instanceof ArticleDetailActivity
                                && isVisible()) {
                            ArticleDetailActivity activity =
                                    (ArticleDetailActivity)getActivity();
                            int elementIndex = activity.getAnchorViewId();
                            if (elementIndex != Integer.MIN_VALUE) {
                                View chosenElement = findView(elementIndex);
                                if (chosenElement != null) {
                                    scrollView.scrollTo(0, chosenElement.getTop());
                                }
                            }
                        }
                    }
                }, 800);

                // The saved offset is applied at once, before the 800 ms anchor scroll, so an
                // anchor overrides it; an article saved at 1200 px but opened with an anchor ends
                // at the anchor's top.
                int yOffset = ArticleRepository.getInstance().getScrollOffset(article.getId());
                scrollView.scrollTo(0, yOffset);
                // Only the normal article's own link runs this block; it sends the href of the
                // first link inside the first article-source element to the bridge, applies night
                // mode after 200 ms and loads recommendations.
                if (url.equals(article.getLink_v2())) {
                    webView.loadUrl("javascript:VeltadexBridge.setSourceLink("
                            + "document.getElementsByClassName('article-source')[0]"
                            + ".getElementsByTagName('a')[0].href" + ")");
                    webView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            applyNightMode(webView);
                        }
                    }, 200);
                    loadRelatedArticles();
                }

                // Registration is repeated here only for the visible fragment.
                if (userVisible && getActivity() instanceof ArticleDetailActivity) {
                    ((ArticleDetailActivity) getActivity()).setNestedScrollChild(
                            scrollView);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                    String description, String failingUrl) {
                DebugLog.warn(ArticleDetailFragment.this,
                        String.format("receive error %s %s with url %s",
                                errorCode, description, failingUrl));

                // WebViewClient ERROR_* codes are negative; these show the network-disabled view
                // without a retry action, while any other code shows the generic error with retry.
                if (errorCode < 0) {
                    fakeArticleView.clearAnimation();
                    fakeArticleView.startAnimation(fadeOutAnimation);
                    errorContainer.setVisibility(View.VISIBLE);
                    errorImage.setImageResource(R.drawable.ic_network_disabled);
                    errorMessage.setText(R.string.error_network_disabled);
                    errorAction.setVisibility(View.GONE);
                } else {
                    fakeArticleView.clearAnimation();
                    fakeArticleView.startAnimation(fadeOutAnimation);
                    errorContainer.setVisibility(View.VISIBLE);
                    errorImage.setImageResource(R.drawable.ic_network_error);
                    errorMessage.setText(R.string.error_network_error);
                    errorAction.setVisibility(View.VISIBLE);
                }
                // The web view is cleared to a blank page after the error view is shown.
                view.loadUrl("about:blank");
            }

            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public void onReceivedHttpError(WebView view,
                                            WebResourceRequest request,
                                            WebResourceResponse errorResponse) {
                DebugLog.warn(ArticleDetailFragment.this, String.format(
                        "receive http error %s on %s %s",
                        errorResponse.getStatusCode(), request.getMethod(),
                        request.getUrl().toString()));

                // Only an HTTP error on the main page URL shows the error view; failing images or
                // scripts are just logged.
                String pageUrl = isAdArticle ? article.getPage_source() : article.getLink_v2();
                if (request.getUrl().toString()
                        .equals(pageUrl)) {
                    fakeArticleView.clearAnimation();
                    fakeArticleView.startAnimation(fadeOutAnimation);
                    errorContainer.setVisibility(View.VISIBLE);
                    errorImage.setImageResource(R.drawable.ic_network_error);
                    errorMessage.setText(R.string.error_network_error);
                    errorAction.setVisibility(View.VISIBLE);
                    view.loadUrl("about:blank");
                }
            }
        });

        // Kept in a field so onStop can close a custom view; it receives the full-screen container
        // and the progress bar.
        chromeClient = new CustomViewChromeClient(webView,
                (FrameLayout)findView(R.id.fullScreenContainer),
                progressBar);
        VdsAgent.setWebChromeClient(webView, chromeClient);

        // Large-font mode scales page text to 150 percent, otherwise 100.
        webView.getSettings().setTextZoom(
                AppSettings.isLargeFontOn() ? 150 : 100);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setAllowFileAccess(true);

        // Exposed under the name VeltadexBridge, which the setSourceLink script in onPageFinished
        // calls.
        webView.addJavascriptInterface(bridge, "VeltadexBridge");
    }

    private void setupBottomAd() {
        dataFlowAdHolder = new AdViewHolder(
                findView(R.id.dataFlowAdHolder),
                BaseArticleViewHolder.ClickType.ITEM_ARTICLE_BOTTOM);
        dataFlowAdHolder.itemView.setVisibility(View.GONE);

        // After 500 ms the first ad item is taken; the card stays hidden when the list is null or
        // empty or no article matches its id.
        dataFlowAdHolder.itemView.postDelayed(new Runnable() {
            @Override
            public void run() {
                List<AdItem> adItems =
                        AdManager.getInstance().getAdItems("");
                if (adItems != null && adItems.size() > 0) {
                    AdItem adItem = adItems.get(0);
                    Article article =
                            AdManager.getInstance().getArticle(
                                    adItem.getArticleId());
                    if (article != null) {
                        // The ad's picture replaces the article's headline thumbnail before
                        // binding, with -1 as the position.
                        article.setHeadline_img_tb(adItem.getPicture());
                        dataFlowAdHolder.itemView.setVisibility(View.VISIBLE);
                        dataFlowAdHolder.bind(article, -1);
                    }
                }
            }
        }, 500);
    }
}
