/*
 * Finishes a sign-up after a third-party login. The source name ("from") and a serialized
 * ThirdPartyAuth come in as fragment arguments, and setupViews reads them. The screen shows a
 * welcome line naming the source and pre-fills the nickname from the auth data. On confirm, the
 * nickname is checked locally, then the server confirms it is available, the third-party login
 * runs with the chosen nickname, and the user is fetched. After that a success message is shown
 * and the host activity finishes, while failures map to either a nickname or a network message.
 */
package com.veltadex.android.ui.fragment;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.veltadex.android.R;
import com.veltadex.android.core.util.DebugLog;
import com.veltadex.android.model.AuthInfo;
import com.veltadex.android.model.ThirdPartyAuth;
import com.veltadex.android.model.User;
import com.veltadex.android.server.AuthManager;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.Observable;
import rx.Subscriber;

/**
 * 从第三方登陆后，直接注册的 {@link Fragment}
 */
public class ThirdPartyRegisterFragment extends BaseFragment {

    private static final String ARG_FROM = "from";
    private static final String ARG_AUTH_INFO = "auth_info";

    public static ThirdPartyRegisterFragment newInstance(String from, ThirdPartyAuth authInfo) {
        ThirdPartyRegisterFragment fragment = new ThirdPartyRegisterFragment();
        Bundle args = new Bundle();
        args.putString(ARG_FROM, from);
        args.putSerializable(ARG_AUTH_INFO, authInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_third_party_register;
    }

    private String from;
    private ThirdPartyAuth authInfo;

    private EditText nicknameInput;

    @Override
    protected void setupViews() {
        // When there are no arguments, setup continues with from and authInfo null, so no source
        // is named and no nickname is pre-filled.
        if (getArguments() != null) {
            Bundle args = getArguments();
            from = args.getString(ARG_FROM, null);
            authInfo = (ThirdPartyAuth) args.getSerializable(ARG_AUTH_INFO);
            // An empty source stops setup here, leaving the toolbar and the confirm button
            // unwired.
            if (TextUtils.isEmpty(from)) {
                DebugLog.error(this, "invalid arguments");
                return;
            }
        }

        setupToolbar();
        setupWelcomeAndConfirm();
    }

    private void setupToolbar() {
        Toolbar toolbar = findView(R.id.toolbar);
        TextView titleView = findView(R.id.toolbar_title);
        titleView.setText("创建账号");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // The toolbar's back arrow defers to the host activity's back handling.
                getActivity().onBackPressed();
            }
        });
    }

    private void setupWelcomeAndConfirm() {
        TextView welcomeView = findView(R.id.welcome);
        // The source checks are independent and ignore case, so "QQ" matches "qq". An unknown or
        // null source leaves source null, and the welcome text stays as the layout sets it.
        String source = null;
        if ("douban".equalsIgnoreCase(from)) {
            source = "豆瓣";
        }
        if ("qq".equalsIgnoreCase(from)) {
            source = getString(R.string.share_qq);
        }
        if ("weixin".equalsIgnoreCase(from)) {
            source = getString(R.string.share_wechat);
        }
        if ("weibo".equalsIgnoreCase(from)) {
            source = getString(R.string.share_weibo);
        }
        if (source != null) {
            welcomeView.setText(getString(R.string.register_welcome, source));
        }

        nicknameInput = findView(R.id.nickname);
        if (authInfo != null) {
            nicknameInput.setText(authInfo.getNickname());
        }
        findView(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // An empty field is caught here. A nickname containing any space, such as "a b" or
                // a space-only entry, is rejected just below before any request is made.
                if (nicknameInput.length() == 0) {
                    // 昵称为空
                    showShortMessageRes(R.string.error_nickname_empty);
                } else {
                    String nickname = nicknameInput.getText().toString();
                    if (nickname.contains(" ")) {
                        // 昵称存在非法字符
                        showShortMessageRes(R.string.error_nickname_illegal_character);
                        return;
                    }

                    // The steps run in order, and each one starts only after the previous one
                    // emits: availability check, then third-party login, then fetching the user.
                    addSubscription(AuthManager.getInstance().checkNicknameAvailable(nicknameInput.getText().toString())
                            .flatMap(new Func1<Boolean, Observable<AuthInfo>>() {
                                @Override
                                public Observable<AuthInfo> call(Boolean available) {
                                    // An unavailable nickname becomes an IllegalArgumentException,
                                    // which lets onError tell it apart from login or network
                                    // failures.
                                    if (available) {
                                        // The nickname is read from the field again when the check
                                        // returns and is stored on the auth data that is sent with
                                        // the login.
                                        authInfo.setNickname(nicknameInput.getText().toString());
                                        return AuthManager.getInstance().loginThirdParty(from, authInfo);
                                    } else {
                                        return Observable
                                                .error(new IllegalArgumentException("Nickname is unavailable!"));
                                    }
                                }
                            })
                            .flatMap(new Func1<AuthInfo, Observable<User>>() {
                                @Override
                                public Observable<User> call(AuthInfo authInfo) {
                                    return AuthManager.getInstance().fetchUser(authInfo);
                                }
                            })
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Subscriber<User>() {
                                @Override
                                public void onNext(User user) {
                                    onRegistered(user);
                                }

                                public void onRegistered(User user) {
                                }

                                @Override
                                public void onCompleted() {
                                    showShortMessageRes(R.string.info_sign_up_succeed);
                                    getActivity().finish();
                                }

                                @Override
                                public void onError(Throwable e) {
                                    // Only the unavailable-nickname error gets its own message;
                                    // every other failure, from the availability check, login or
                                    // user fetch, shows the network error message.
                                    if (e instanceof IllegalArgumentException) {
                                        showShortMessageRes(R.string.error_nickname_unavailable);
                                    } else {
                                        showShortMessageRes(R.string.error_network_error);
                                    }
                                }
                            }));
                }
            }
        });
    }
}
