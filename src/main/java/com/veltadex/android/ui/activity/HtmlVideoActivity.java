/*
 * Full-screen web page player that loads the URL passed in EXTRA_URL into a VeltadexWebView, with
 * a CustomViewChromeClient built from that view and fullScreenContainer. setupWebView runs on
 * create and again on each new intent, installing fresh clients and loading the new URL. Any
 * showing custom view is hidden on stop and on back press.
 */
package com.veltadex.android.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.veltadex.android.R;
import com.veltadex.android.ui.widget.CustomViewChromeClient;
import com.veltadex.android.ui.widget.VeltadexWebView;

public class HtmlVideoActivity extends BaseActivity {

    public static final String EXTRA_URL = "key_url";

    private static final String BLANK_URL = "about:blank";

    /**
     * Created in setupWebView; onStop and onBackPressed read it, so it must be set before either
     * of them runs.
     */
    private CustomViewChromeClient fullscreenClient;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_html_video);

        setupWebView();
    }

    @Override
    @Instrumented
    protected void onNewIntent(Intent intent) {
        VdsAgent.onNewIntent(this, intent);
        super.onNewIntent(intent);
        // setIntent is needed because setupWebView reads the URL from getIntent(), which would
        // otherwise still return the first intent.
        setIntent(intent);
        setupWebView();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (fullscreenClient.isCustomViewShowing())
            fullscreenClient.onHideCustomView();
    }

    @Override
    public void onBackPressed() {
        // The custom view is hidden before the normal back handling, and the exit plays a
        // slide-out-to-bottom animation.
        if (fullscreenClient.isCustomViewShowing()) {
            fullscreenClient.onHideCustomView();
        }
        super.onBackPressed();
        overridePendingTransition(0, R.anim.slide_out_bottom);
    }

    private void setupWebView() {
        VeltadexWebView webView = (VeltadexWebView) findView(R.id.webView);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                String scheme = Uri.parse(url).getScheme();
                if (!url.equals(BLANK_URL)) {
                    if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) {
                        view.loadUrl(url);
                    }
                }
                return true;
            }
        });

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setAllowFileAccess(true);

        FrameLayout fullScreenContainer = (FrameLayout) findViewById(R.id.fullScreenContainer);
        fullscreenClient = new CustomViewChromeClient(webView, fullScreenContainer, null);
        if (!(webView instanceof WebView)) {
            webView.setWebChromeClient(fullscreenClient);
        } else {
            VdsAgent.setWebChromeClient((WebView) webView, fullscreenClient);
        }

        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }

}
