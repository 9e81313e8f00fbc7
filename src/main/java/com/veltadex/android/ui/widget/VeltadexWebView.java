package com.veltadex.android.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

/**
 * The app's WebView. JavaScript is on, since pages call the app through its bridges and the app
 * calls page functions with javascript: URLs. Scroll changes go to the ScrollListener.
 */
public class VeltadexWebView extends WebView {

    private ScrollListener scrollListener;

    public VeltadexWebView(Context context) {
        super(context);
        init();
    }

    public VeltadexWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        getSettings().setJavaScriptEnabled(true);
    }

    public void setOnScrollListener(ScrollListener listener) {
        this.scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    public interface ScrollListener {
        void onScrollChanged(View view, int l, int t, int oldl, int oldt);
    }
}
