/*
 * Lets a user sign in through one of four third-party accounts, or move on to account login or
 * registration. A click on a platform button gets a ThirdPartyAuth from OAuthManager, and
 * ThirdPartyLoginTransformer trades it for AuthInfo through AuthManager.loginThirdParty and then
 * fetches the User. The bind info is then refreshed, with its errors swallowed, and LoginObserver
 * handles the outcome on the main thread. The subscription field blocks a second login while one
 * is running. The transformer stores platform and thirdPartyAuth, which onError reads to open
 * third-party registration, and onActivityResult must pass results on to OAuthManager so the
 * platform SDK flows can finish.
 */
package com.veltadex.android.ui.fragment;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.veltadex.android.R;
import com.veltadex.android.core.rx.RxBus;
import com.veltadex.android.core.rx.message.EmptyMessage;
import com.veltadex.android.core.util.DebugLog;
import com.veltadex.android.core.util.DeviceUtil;
import com.veltadex.android.model.AuthInfo;
import com.veltadex.android.model.ThirdPartyAuth;
import com.veltadex.android.model.User;
import com.veltadex.android.server.AuthManager;
import com.veltadex.android.server.FavoriteServer;
import com.veltadex.android.server.oauth.OAuthException;
import com.veltadex.android.server.oauth.OAuthManager;
import com.veltadex.android.ui.dialog.LoadingDialog;

import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends BaseFragment {

    /**
     * Set in initListeners, which setupViews calls, so it is non-null by the time activity results
     * or clicks arrive.
     */
    private OAuthManager oauthManager;
    /**
     * Holds the running login chain; the click guard and onDestroy both read it.
     */
    private Subscription subscription;
    private LoadingDialog loadingDialog;

    /**
     * Written by the transformer before the server login and read by LoginObserver.onError when
     * the server asks for third-party registration.
     */
    private ThirdPartyAuth thirdPartyAuth;
    /**
     * Written by each new ThirdPartyLoginTransformer and read inside its flatMap at call time, so
     * it always holds the platform of the most recently composed login.
     */
    private String platform;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_login;
    }

    @Override
    protected void setupViews() {
        initToolbar();
        initListeners();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The OAuth SDK callbacks complete only through this forwarding, so dropping it would
        // leave the login observable without an emission.
        oauthManager.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        // Unsubscribing stops LoginObserver from dismissing the dialog or finishing the activity
        // after the fragment is gone.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        super.onDestroy();
    }

    private void initToolbar() {
        Toolbar toolbar = findView(R.id.toolbar);
        TextView toolbarTitle = findView(R.id.toolbar_title);
        toolbarTitle.setText("登录");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                getActivity().onBackPressed();
            }
        });
    }

    private void initListeners() {
        // The same listener instance is shared by all four platform buttons below.
        oauthManager = OAuthManager.getInstance(getContext());
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                // In RxJava 1, subscribe() unsubscribes after onCompleted or onError, so a login
                // that has finished lets the next click through, while clicks during a running
                // login are ignored.
                if (subscription != null && !subscription.isUnsubscribed()) return;

                Observable<User> observable = null;
                // Only WeChat and QQ are checked for an installed client; Weibo and Douban start
                // their flows with no such check.
                if (view.getId() == R.id.loginWechat) {
                    if (!DeviceUtil.isWechatInstalled(getContext())) {
                        showShortMessage(String.format(getString(R.string.share_error_app_not_installed), getString(R.string.share_wechat)));
                        return;
                    }
                    // compose runs the transformer constructor right away, so platform is set to
                    // "weixin" before the OAuth flow even starts.
                    observable = oauthManager.loginWeixin(getActivity())
                            .compose(new ThirdPartyLoginTransformer("weixin"));
                }
                if (view.getId() == R.id.loginWeibo) {
                    observable = oauthManager.loginSina(getActivity())
                            .compose(new ThirdPartyLoginTransformer("weibo"));
                }
                if (view.getId() == R.id.loginQQ) {
                    if (!DeviceUtil.isQqInstalled(getContext())) {
                        showShortMessage(String.format(getString(R.string.share_error_app_not_installed), getString(R.string.share_qq)));
                        return;
                    }
                    observable = oauthManager.loginQq(getActivity())
                            .compose(new ThirdPartyLoginTransformer("qq"));
                }
                if (view.getId() == R.id.loginDouban) {
                    observable = oauthManager.loginDouban(getActivity())
                            .compose(new ThirdPartyLoginTransformer("douban"));
                }
                // The observable stays null only for a view id outside the four platform buttons,
                // and then no dialog is shown.
                if (observable != null) {
                    // The dialog is shown before subscribing and dismissed only in LoginObserver's
                    // onCompleted or onError.
                    loadingDialog.show();
                    subscription = observable
                            .flatMap(new Func1<User, Observable<Object>>() {
                                @Override
                                public Observable<Object> call(final User user) {
                                    // An error from the bind-info refresh is replaced by the
                                    // logged-in user instead of failing the chain, so a login
                                    // whose refresh failed still takes the success path.
                                    return AuthManager
                                            .getInstance()
                                            .refreshBindInfo()
                                            .onErrorReturn(new Func1<Throwable, Object>() {
                                                @Override
                                                public Object call(Throwable throwable) {
                                                    // ignore
                                                    return user;
                                                }
                                            });
                                }
                            })
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new LoginObserver());

                }
            }
        };


        // One listener serves all four buttons and tells them apart by view id in onClick.
        findView(R.id.loginWechat).setOnClickListener(listener);
        findView(R.id.loginWeibo).setOnClickListener(listener);
        findView(R.id.loginQQ).setOnClickListener(listener);
        findView(R.id.loginDouban).setOnClickListener(listener);

        findView(R.id.loginVeltadex).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                new VeltadexLoginFragment().notifyChangeFragment();
            }
        });

        findView(R.id.register).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                RegisterFragment.newInstance().notifyChangeFragment();
            }
        });

        // Created after the click listeners are registered, but clicks only arrive after
        // setupViews returns, so onClick never meets a null dialog.
        loadingDialog = new LoadingDialog(getContext());
        // Touches outside the dialog do not dismiss it while a login is running.
        loadingDialog.setCanceledOnTouchOutside(false);
    }


    /**
     * Success is decided in onCompleted from the succeeded flag, because the last emission can
     * come either from refreshBindInfo or from the onErrorReturn fallback that yields the user.
     */
    private class LoginObserver extends Subscriber<Object> {

        private boolean succeeded = false;

        @Override
        public void onCompleted() {
            loadingDialog.dismiss();
            // If the stream completes without any non-null item, only the dialog is dismissed and
            // the screen stays open.
            if (succeeded) {
                // On success it logs, shows a toast, posts an EmptyMessage on RxBus, syncs pending
                // favorites, and finishes the host activity.
                DebugLog.info(LoginFragment.this, "login succeed with user " + AuthManager.getInstance().getUser().toString());
                showShortMessageRes(R.string.info_login_succeed);
                RxBus.DEFAULT.post(new EmptyMessage());
                FavoriteServer.getInstance().syncPending();
                getActivity().finish(); // 登录成功
            }
        }

        @Override
        public void onError(Throwable e) {
            loadingDialog.dismiss();

            // A 400 response carries a JSON body whose error_code decides the reaction; any
            // error_code outside the three listed cases shows no message.
            if (e instanceof HttpException && ((HttpException) e).code() == 400) {
                try {
                    String body = ((HttpException) e).response().errorBody().string();
                    DebugLog.debug(LoginFragment.this, "error body " + body);
                    JSONObject json = new JSONObject(body);
                    String errorCode = json.getString("error_code");
                    switch (errorCode) {
                        case "290023" :
                            showShortMessageRes(R.string.error_wrong_login_info);
                            break;
                        case "290022" :
                            showShortMessageRes(R.string.error_captcha_failed);
                            break;
                        case "290027" :
                            // This code opens third-party registration with the platform and the
                            // auth data kept before the server login.
                            ThirdPartyRegisterFragment.newInstance(platform, thirdPartyAuth).notifyChangeFragment();
                            break;
                    }
                } catch (IOException e1) {
                    // Failure to read the error body or to parse it as JSON falls back to the
                    // generic network error message.
                    showShortMessageRes(R.string.error_network_error);
                   e1.printStackTrace();
                } catch (JSONException e1) {
                    showShortMessageRes(R.string.error_network_error);
                    e1.printStackTrace();
                }
            } else if (e instanceof OAuthException) {
                // OAuth failures show the message carried by the exception itself.
                showShortMessage(((OAuthException) e).errorMessage);
                e.printStackTrace();
            } else {
                showShortMessageRes(R.string.error_network_error);
                e.printStackTrace();
            }

        }

        @Override
        public void onNext(Object user) {
            // Any non-null item marks success, whether it came from refreshBindInfo or from the
            // error fallback's user.
            if (user != null) {
                succeeded = true;
            }
        }
    }


    /**
     * Turns a platform's OAuth result into the logged-in User in two steps: the server login gives
     * AuthInfo, then AuthInfo is used to fetch the User.
     */
    private class ThirdPartyLoginTransformer implements Observable.Transformer<ThirdPartyAuth, User> {
        ThirdPartyLoginTransformer(String platformName) {
            // This writes the outer fragment's field rather than a field of the transformer, so
            // the last transformer built decides the platform for any later read.
            platform = platformName;
        }

        @Override
        public Observable<User> call(Observable<ThirdPartyAuth> observable) {
            return observable
                    .flatMap(new Func1<ThirdPartyAuth, Observable<AuthInfo>>() {
                        @Override
                        public Observable<AuthInfo> call(ThirdPartyAuth auth) {
                            DebugLog.debug(LoginFragment.this, "third party oauth info " + auth.toString());
                            // Kept before the nickname is cleared on auth, so onError's
                            // registration path gets the data built from the unmodified auth.
                            thirdPartyAuth = new ThirdPartyAuth(auth);
                            // The nickname is cleared only on the object sent to loginThirdParty.
                            auth.setNickname(null);
                            return AuthManager
                                    .getInstance()
                                    .loginThirdParty(platform, auth);
                        }
                    })
                    .flatMap(new Func1<AuthInfo, Observable<User>>() {
                        @Override
                        public Observable<User> call(AuthInfo authInfo) {
                            // Runs only after loginThirdParty emits, because fetchUser needs the
                            // AuthInfo it returns.
                            return AuthManager
                                    .getInstance()
                                    .fetchUser(authInfo);
                        }
                    });
        }
    }


}
