/*
 * Runs phone sign-up in a WebView and turns its result into a login. The sign-up URL names
 * about:blank as its success page. When the WebView finishes loading that page, the cookies for
 * the sign-up URL are parsed into AuthInfo and the user is fetched with it. On completion pending
 * favorites are synced and the activity finishes; on error the fragment goes back instead.
 */
package com.veltadex.android.ui.fragment;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.veltadex.android.R;
import com.veltadex.android.core.net.ApiClient;
import com.veltadex.android.model.AuthInfo;
import com.veltadex.android.model.User;
import com.veltadex.android.server.AuthManager;
import com.veltadex.android.server.FavoriteServer;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.Observable;
import rx.schedulers.Schedulers;
import rx.Subscriber;

public class RegisterFragment extends BaseFragment {

    /**
     * Both the success parameter of the sign-up URL and the page matched in onPageFinished, so the
     * two uses stay in step.
     */
    private static final String BLANK_PAGE_URL = "about:blank";

    public static RegisterFragment newInstance() {
        return new RegisterFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_register;
    }

    @Override
    protected void setupViews() {
        setupToolbar();

        WebView webView = findView(R.id.webView);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Loads every link in this same WebView and returns true, so navigation stays
                // inside the fragment.
                webView.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                // Only the success page starts the login step; other pages just load.
                if (BLANK_PAGE_URL.equalsIgnoreCase(url)) {
                    // Reads cookies for the same URL that was loaded, so the sign-up host's
                    // cookies are the ones parsed.
                    String cookie = CookieManager.getInstance().getCookie(getSignUpUrl());
                    addSubscription(AuthManager.getInstance().parseCookie(cookie)
                            .observeOn(Schedulers.io())
                            .flatMap(new Func1<AuthInfo, Observable<User>>() {
                                @Override
                                public Observable<User> call(AuthInfo authInfo) {
                                    return AuthManager.getInstance().fetchUser(authInfo);
                                }
                            })
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Subscriber<User>() {
                                @Override
                                public void onCompleted() {
                                    showShortMessage("注册成功");
                                    // Runs only after fetchUser's stream completes, so the user is
                                    // fetched before favorites sync and the activity closes.
                                    FavoriteServer.getInstance().syncPending();
                                    getActivity().finish();
                                }

                                @Override
                                public void onError(Throwable e) {
                                    showShortMessage("注册成功");
                                    getActivity().onBackPressed();
                                }

                                @Override
                                public void onNext(User user) {
                                }
                            })
                    );
                }
            }
        });
        webView.loadUrl(getSignUpUrl());
    }

    private void setupToolbar() {
        Toolbar toolbar = findView(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                getActivity().onBackPressed();
            }
        });
        TextView title = findView(R.id.toolbar_title);
        title.setText("");
    }

    private String getSignUpUrl() {
        StringBuilder builder = new StringBuilder();
        boolean useDebugHost = ApiClient.useDebugHost;

        if (!useDebugHost) {
            builder.append("https://account.appsite.example/phone/sign_up/");
        } else {
            builder.append(String.format(
                    "http://account.%s.appsite.example:15000/phone/sign_up/",
                    ApiClient.DEBUG_ENVS[ApiClient.debugEnvIndex])
            );
        }
        builder.append("?success=").append(BLANK_PAGE_URL);
        return builder.toString();
    }
}
