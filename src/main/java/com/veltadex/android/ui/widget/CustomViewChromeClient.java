/*
 * Swaps the WebView for a page's fullscreen view and back, and drives an optional progress bar
 * from the page's load progress. onShowCustomView and onHideCustomView share customView and
 * customViewCallback: a non-null customView marks the fullscreen state, so a show is accepted only
 * after the previous view has been hidden.
 */
package com.veltadex.android.ui.widget;

import android.support.v4.widget.ContentLoadingProgressBar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * Chrome client that shows a page's fullscreen view (a playing video) in the given container in
 * place of the WebView, and the loading progress in the progress bar, which may be null.
 */
public class CustomViewChromeClient extends WebChromeClient {

    private WebView webView;
    private FrameLayout fullScreenContainer;
    private ContentLoadingProgressBar progressBar;

    /**
     * Non-null exactly while a fullscreen view sits in the container; it gates both show and hide,
     * and isCustomViewShowing reads it.
     */
    private View customView;
    private CustomViewCallback customViewCallback;

    public CustomViewChromeClient(WebView webView, FrameLayout fullScreenContainer,
                                  ContentLoadingProgressBar progressBar) {
        this.webView = webView;
        this.fullScreenContainer = fullScreenContainer;
        this.progressBar = progressBar;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        if (progressBar != null) {
            progressBar.setProgress(newProgress);
            // Progress runs from 0 to 100: any value below 100, such as 40, keeps the bar shown,
            // and 100 hides it.
            if (newProgress < 100) {
                progressBar.show();
            } else {
                progressBar.hide();
            }
        }
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // A second view while one is showing is refused.
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        customView = view;
        customViewCallback = callback;
        fullScreenContainer.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        fullScreenContainer.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
    }

    @Override
    public void onHideCustomView() {
        // A hide with nothing showing, or a repeated hide, does nothing, so the callback is told
        // at most once per shown view.
        if (customView == null) {
            return;
        }
        fullScreenContainer.removeView(customView);
        fullScreenContainer.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        // State is cleared before the callback runs, so a show made from inside that callback is
        // accepted rather than refused.
        customView = null;
        customViewCallback.onCustomViewHidden();
        customViewCallback = null;
    }

    public boolean isCustomViewShowing() {
        return customView != null;
    }
}
