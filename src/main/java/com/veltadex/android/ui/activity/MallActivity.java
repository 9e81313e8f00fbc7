/*
 * Lets the back key step back through the web page history first, and leaves the screen only when
 * none remains.
 */
package com.veltadex.android.ui.activity;

/**
 * 商城 Web 页面，返回键优先在网页内后退
 */

public class MallActivity extends BrowserActivity {

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
