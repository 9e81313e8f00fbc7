/*
 * In-app browser screen that loads the URL from its start intent into a custom web view set in a
 * swipe-to-dismiss layout over a translucent background. Startup runs onCreate, then init, which
 * sets up the toolbar menu and views and finally reads the intent extras and loads the page;
 * onNewIntent loads again from the new intent. Link clicks are routed: a configured exit URL
 * closes the screen, non-http(s) links go to other apps, and http(s) links stay in the web view.
 * Web file-upload requests start a system chooser whose result returns through onActivityResult to
 * a stored callback. A single ShareBridge holds share content that the page's scripts and the
 * toolbar's share item both read and write.
 */
package com.veltadex.android.ui.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.veltadex.android.AppSettings;
import com.veltadex.android.R;
import com.veltadex.android.core.util.DebugLog;
import com.veltadex.android.core.util.DeviceUtil;
import com.veltadex.android.model.Article;
import com.veltadex.android.ui.dialog.ShareDialogFragment;
import com.veltadex.android.ui.widget.CustomViewChromeClient;
import com.veltadex.android.ui.widget.VeltadexWebView;
import com.veltadex.android.ui.widget.SwipeBackLayout;
import com.veltadex.sharelibrary.ShareData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BrowserActivity extends BaseActivity {

    /**
     * Extras read by loadUrlFromIntent: a missing URL falls back to about:blank, swipe-back
     * defaults to true and the ad flag defaults to false.
     */
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_EXIT_URL = "exit_url";
    public static final String EXTRA_RELATIVE_ARTICLE = "relative_article";
    public static final String EXTRA_ALLOW_SWIPE_BACK = "allow_swipe_back";
    public static final String EXTRA_IS_AD = "is_ad";
    private static final String ABOUT_BLANK = "about:blank";
    /**
     * Compared in onActivityResult to pick out chooser results from other results.
     */
    private static final int FILE_CHOOSER_REQUEST_CODE = 1111;

    protected VeltadexWebView webView;
    private ContentLoadingProgressBar progressBar;
    private CustomViewChromeClient customViewHelper;
    private Article article;
    private boolean isAd;

    /**
     * Pending upload callback for the older two-argument path; only the Lollipop-and-later
     * callback below is used on newer devices. Each is cleared after it gets a value, so a value
     * is delivered once.
     */
    private ValueCallback<Uri> fileUploadCallback;
    private ValueCallback<Uri[]> fileUploadCallbackLollipop;

    private SwipeBackLayout swipeBackLayout;
    private ColorDrawable translucentBackground;

    /**
     * A single instance serves both the toolbar menu and page scripts, so share content set by one
     * page stays for later shares.
     */
    private ShareBridge shareBridge = new ShareBridge();

    private String url = ABOUT_BLANK;
    /**
     * When the page navigates to exactly this URL, the screen shows a success toast and closes;
     * null turns this off.
     */
    private String exitUrl = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        init();
    }

    @Override
    @Instrumented
    protected void onNewIntent(Intent intent) {
        VdsAgent.onNewIntent(this, intent);
        super.onNewIntent(intent);
        // The new intent must be stored before loading, because loadUrlFromIntent reads
        // getIntent().
        setIntent(intent);
        loadUrlFromIntent();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaves any full-screen custom view when the screen is no longer visible.
        if (customViewHelper.isCustomViewShowing()) {
            customViewHelper.onHideCustomView();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        if (customViewHelper.isCustomViewShowing()) {
            customViewHelper.onHideCustomView();
        }
        // Back always closes the screen rather than stepping back through web history, since super
        // is called in every case.
        super.onBackPressed();
        // Exit slide to the bottom; BaseActivity opens activities with a slide in from the bottom.
        overridePendingTransition(0, R.anim.slide_out_bottom);
    }

    @Override
    protected void onToolbarNavigationClick(View v) {
        if (customViewHelper.isCustomViewShowing()) {
            customViewHelper.onHideCustomView();
        }
        super.onToolbarNavigationClick(v);
        overridePendingTransition(0, R.anim.slide_out_bottom);
    }

    private void init() {
        initToolbarMenu();
        initViews();
        // Comes last because it uses the swipe layout, web view and toolbar menu that the two
        // calls above set up.
        loadUrlFromIntent();
    }

    private void initToolbarMenu() {
        inflateToolbarMenu(R.menu.activity_browser);
        setToolbarTitle("");
        // The toolbar field is set because inflateToolbarMenu ran initToolbar; the layout must
        // contain a toolbar whose menu has a share item.
        Drawable drawable = toolbar.getMenu().findItem(R.id.share).getIcon();
        // Close icon, toolbar background and share-icon tint are picked from fixed resources and
        // colors by night mode; SRC_ATOP tints only the icon's own pixels.
        if (AppSettings.isNightModeOn()) {
            setToolbarNavigationIconRes(R.drawable.ic_close_night);
            setToolbarBackgroundColor(Color.parseColor("#2C3338"));
            drawable.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_ATOP);
        } else {
            setToolbarNavigationIconRes(R.drawable.ic_close);
            setToolbarBackgroundColor(Color.parseColor("#FAFAFA"));
            drawable.setColorFilter(Color.parseColor("#333333"), android.graphics.PorterDuff.Mode.SRC_ATOP);
        }

        setToolbarMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            @Instrumented
            public boolean onMenuItemClick(MenuItem item) {
                VdsAgent.onMenuItemClick(this, item);
                int id = item.getItemId();
                // With no article, a share tap is consumed (true) and nothing happens. Otherwise
                // the bridge shares and false is returned.
                if (id == R.id.share) {
                    if (article == null) {
                        return true;
                    }
                    shareBridge.share();
                }
                return false;
            }
        });
    }

    private void initViews() {
        progressBar = (ContentLoadingProgressBar)findView(R.id.progressBar);
        // Scale of 0 to 100, matching the web view's percentage progress.
        progressBar.setMax(100);
        progressBar.hide();
        swipeBackLayout = (SwipeBackLayout)findView(R.id.swipeBack);
        translucentBackground = new ColorDrawable(ContextCompat.getColor(this, R.color.translucent_activity_background));
        swipeBackLayout.setBackgroundDrawable(translucentBackground);
        swipeBackLayout.setDragEdge(SwipeBackLayout.DragEdge.TOP);
        // Finish anchor is a quarter of the screen height, such as 480 on a 1920-pixel screen.
        swipeBackLayout.setFinishAnchor(DeviceUtil.getScreenHeight(this) / 4);
        swipeBackLayout.setOnSwipeBackListener(new SwipeBackLayout.SwipeBackListener() {
            @Override
            public void onSwiping(float percentFinish, float percentScroll) {
                // Background fades as the swipe grows: percentScroll 0 gives alpha 255, 0.5 gives
                // 127 (127.5 cut down), 1 gives 0.
                int alpha = (int)(255 * (1 - percentScroll));
                translucentBackground.setAlpha(alpha);
            }

            @Override
            public void onSwipeBack(SwipeBackLayout layout) {
                finish();
            }
        });

        webView = (VeltadexWebView)findView(R.id.webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Exact string match. A null exitUrl never matches, since url.equals(null) is
                // false.
                if (url.equals(exitUrl)) {
                    showShortToastRes(R.string.info_operation_succeed);
                    finish();
                } else {
                    Uri uri = Uri.parse(url);
                    String scheme = uri.getScheme();
                    // about:blank and any scheme other than http or https, such as tel:, go to an
                    // outside ACTION_VIEW handler; if no app handles it, a warning is logged and
                    // the link is dropped.
                    if (url.equals(ABOUT_BLANK) || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivity(intent);
                        } else {
                            DebugLog.warn(BrowserActivity.this, "no target activity found for uri " + url);
                        }
                    } else {
                        view.loadUrl(url);
                    }
                }
                // Always true, so the web view never loads a URL by itself; http(s) links are
                // loaded explicitly above.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Only on the first page in history and only for two fixed pages, the first
                // element of class shortcut is removed by a javascript: URL.
                if (!view.canGoBack() && (url.equalsIgnoreCase("http://portal.example/about/agreement/") || url.equalsIgnoreCase("http://portal.example/about/privacy/"))) {
                    view.loadUrl("javascript:document.body.removeChild(document.getElementsByClassName('shortcut')[0])");
                }
            }
        });
        // Must follow the web view and progress bar lookups, because the client takes both in its
        // constructor.
        customViewHelper = createChromeClient();
        VdsAgent.setWebChromeClient(webView, customViewHelper);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.setOnScrollListener(new VeltadexWebView.ScrollListener() {
            @Override
            public void onScrollChanged(View view, int l, int t, int oldl, int oldt) {
                // The web view is set as the swipe layout's scroll child on every scroll event.
                swipeBackLayout.setScrollChild(webView);
                int deltaX = l - oldl;
                int deltaY = t - oldt;
                if (BrowserActivity.this.swipeBackLayout != null) {
                    SwipeBackLayout.DragEdge dragEdge = swipeBackLayout.getDragEdge();
                    if (dragEdge == SwipeBackLayout.DragEdge.TOP || dragEdge == SwipeBackLayout.DragEdge.BOTTOM) {
                        // The drag edge follows the scroll direction: t 300 from oldt 200 gives
                        // deltaY 100, so TOP changes to BOTTOM, and scrolling back up gives TOP
                        // again. Left and right work the same way for horizontal scrolls.
                        if (deltaY > 0) {
                            BrowserActivity.this.swipeBackLayout.setDragEdge(SwipeBackLayout.DragEdge.BOTTOM);
                        }
                        if (deltaY < 0) {
                            BrowserActivity.this.swipeBackLayout.setDragEdge(SwipeBackLayout.DragEdge.TOP);
                        }
                    }
                    if (dragEdge == SwipeBackLayout.DragEdge.LEFT || dragEdge == SwipeBackLayout.DragEdge.RIGHT) {
                        if (deltaX > 0) {
                            BrowserActivity.this.swipeBackLayout.setDragEdge(SwipeBackLayout.DragEdge.RIGHT);
                        }
                        if (deltaX < 0) {
                            BrowserActivity.this.swipeBackLayout.setDragEdge(SwipeBackLayout.DragEdge.LEFT);
                        }
                    }
                }
            }
        });
        // Page scripts can call only the @JavascriptInterface methods of the bridge under this
        // name.
        webView.addJavascriptInterface(shareBridge, "VeltadexBridge");
    }

    private void loadUrlFromIntent() {
        if (getIntent() != null) {
            String url = getIntent().getStringExtra(EXTRA_URL);
            this.url = (url == null ? ABOUT_BLANK : url);
            this.exitUrl = getIntent().getStringExtra(EXTRA_EXIT_URL);
            boolean allowSwipeBack = getIntent().getBooleanExtra(EXTRA_ALLOW_SWIPE_BACK, true);
            // Swipe-to-dismiss is on unless the extra turns it off.
            swipeBackLayout.setEnablePullToBack(allowSwipeBack);
            article = (Article) getIntent().getSerializableExtra(EXTRA_RELATIVE_ARTICLE);
            if (article == null) {
                // With no article, the whole menu is cleared, share item included.
                getToolbarMenu().clear();
            }
            isAd = getIntent().getBooleanExtra(EXTRA_IS_AD, false);
        }
        // Loads the stored URL even when there is no intent, which is about:blank on first use.
        if (webView != null) { webView.loadUrl(this.url); }
    }

    @SuppressWarnings("unused")
    private HashMap<String, String> buildExtraHeaders() {
        HashMap<String, String> extraHeaders = new HashMap<>();
        String DEVICE_ID = Settings.System.getString(getContentResolver(), Settings.System.ANDROID_ID);
        extraHeaders.put("as_rice", "a/"+Build.VERSION.RELEASE+"/"+DEVICE_ID+"/"+Build.MODEL);
        return extraHeaders;
    }

    /**
     * File Chooser Request Handler of WebView
     */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only chooser results are handled: OK with data delivers a file, while cancel or missing
        // data sends null.
        if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK && intent != null) {
                handleFileChooserResult(intent);
            } else if (resultCode == Activity.RESULT_CANCELED || intent == null) {
                cancelFileChooser();
            }
        }
    }

    private CustomViewChromeClient createChromeClient() {
        return new CustomViewChromeClient(webView, (FrameLayout)findViewById(R.id.fullScreenContainer), progressBar) {
            // These two overloads have no @Override; they serve the file-chooser path used before
            // Lollipop, which is why they are marked unused.
            @SuppressWarnings("unused")
            public void openFileChooser(ValueCallback<Uri> callback, String acceptType, String capture) {
                // With an empty accept type no chooser opens and the callback is not stored.
                if (!TextUtils.isEmpty(acceptType)) {
                    fileUploadCallback = callback;
                    startActivityForResult(createFileChooserIntent(acceptType), FILE_CHOOSER_REQUEST_CODE);
                }
            }

            @SuppressWarnings("unused")
            public void openFileChooser(ValueCallback<Uri> callback, String acceptType) {
                if (!TextUtils.isEmpty(acceptType)) {
                    fileUploadCallback = callback;
                    startActivityForResult(createFileChooserIntent(acceptType), FILE_CHOOSER_REQUEST_CODE);
                }
            }

            // For 5.0+ Devices
            @SuppressWarnings("unused")
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams fileChooserParams) {
                String[] acceptTypes = fileChooserParams.getAcceptTypes();
                String acceptType = (acceptTypes != null && acceptTypes.length > 0) ? acceptTypes[0] : null;
                if (TextUtils.isEmpty(acceptType)) {
                    // False tells the web view this client will not deliver a result for the
                    // request.
                    return false;
                } else {
                    fileUploadCallbackLollipop = callback;
                    startActivityForResult(createFileChooserIntent(acceptType), FILE_CHOOSER_REQUEST_CODE);
                    return true;
                }
            }
        };
    }

    private Intent createFileChooserIntent(String acceptTypes) {
        // Opens any openable content of the accepted type, wrapped in a system chooser with no
        // title.
        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        final List<Intent> intents = new ArrayList<>();
        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
        galleryIntent.setType(acceptTypes);

        Intent fileChooserIntent = Intent.createChooser(galleryIntent, null);
        if (acceptTypes.startsWith("video")) {
            intents.add(new Intent(MediaStore.ACTION_VIDEO_CAPTURE));
        } else if (acceptTypes.startsWith("image")) {
            intents.add(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        }
        if (intents.size() > 0) {
            fileChooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[intents.size()]));
        }
        return fileChooserIntent;
    }

    private void handleFileChooserResult(Intent intent) {
        Uri uri = intent.getData();
        // The callback is picked by SDK level, not by which path stored it. On newer devices a
        // result with no data becomes an empty array.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (fileUploadCallbackLollipop != null) {
                Uri[] uris;
                if (uri == null) {
                    uris = new Uri[0];
                } else {
                    uris = new Uri[]{uri};
                }
                fileUploadCallbackLollipop.onReceiveValue(uris);
                fileUploadCallbackLollipop = null;
            }
        } else {
            if (fileUploadCallback != null) {
                fileUploadCallback.onReceiveValue(uri);
                fileUploadCallback = null;
            }
        }
    }

    private void cancelFileChooser() {
        // Both callbacks get null, which tells the web view no file was chosen, and both are
        // cleared.
        if (fileUploadCallback != null) {
            fileUploadCallback.onReceiveValue(null);
            fileUploadCallback = null;
        }
        if (fileUploadCallbackLollipop != null) {
            fileUploadCallbackLollipop.onReceiveValue(null);
            fileUploadCallbackLollipop = null;
        }
    }

    /**
     * JavaScript Bridge
     */

    public class ShareBridge {

        /**
         * Only non-null arguments overwrite fields, so values add up across calls:
         * setShareContent("A", null, null, null) and then setShareContent(null, "B", null, null)
         * share title A with content B.
         */
        private ShareData shareContent;
        /**
         * Once a page has set content, the article fallback in share() no longer applies.
         */
        private boolean contentSet = false;

        public ShareBridge() {
            shareContent = new ShareData();
        }

        @JavascriptInterface
        public void setShareContent(String title, String content, String pic, String url){
            if (url != null) { shareContent.link = url; }
            if (pic != null) { shareContent.imageUrl = pic; }
            if (title != null) { shareContent.title = title; }
            if (content != null) { shareContent.content = content; }
            contentSet = true;
        }

        @JavascriptInterface
        public void share(String title, String content, String pic, String url){
            setShareContent(title, content, pic, url);
            share();
        }


        @JavascriptInterface
        public void share(){

            // Without page content and without an article, whatever fields shareContent already
            // holds are shared.
            if (!contentSet && article != null) {
                shareContent.title = article.getTitle();
                shareContent.content = article.getSummary();
                shareContent.link = article.getPage_source();
                shareContent.imageUrl = article.getHeadline_img();
            }
            // A new dialog each time, given the same shared ShareData object.
            final ShareDialogFragment fragment = new ShareDialogFragment();
            fragment.setShareContent(shareContent);
            final FragmentManager manager = getSupportFragmentManager();
            // A page's script calls in on the bridge thread; the dialog is shown on the main thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    VdsAgent.showDialogFragment(fragment, manager, "ShareDialogFragment");
                }
            });
        }


    }

}
