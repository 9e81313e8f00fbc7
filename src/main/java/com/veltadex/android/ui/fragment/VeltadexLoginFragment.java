/*
 * Shows a password login form with a captcha image, links to the agreement, privacy and
 * password-reset pages, and a register entry. setupLoginForm generates one nonce, builds the
 * captcha URL from it, binds all views and listeners, and creates the loading dialog last. A login
 * chains password authentication, user fetch and bind-info refresh, and delivers the result to
 * LoginSubscriber on the main thread. loginSubscription blocks repeated taps while a login is
 * running and is cancelled in onDestroy. On success the fragment posts an empty message on the
 * default bus, syncs pending favorites and finishes the activity.
 */
package com.veltadex.android.ui.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.veltadex.android.R;
import com.veltadex.android.core.net.ApiClient;
import com.veltadex.android.core.rx.RxBus;
import com.veltadex.android.core.rx.message.EmptyMessage;
import com.veltadex.android.core.util.DebugLog;
import com.veltadex.android.model.AuthInfo;
import com.veltadex.android.model.PasswordAuth;
import com.veltadex.android.model.User;
import com.veltadex.android.server.AuthManager;
import com.veltadex.android.server.FavoriteServer;
import com.veltadex.android.server.oauth.OAuthException;
import com.veltadex.android.ui.activity.BrowserActivity;
import com.veltadex.android.ui.dialog.LoadingDialog;

import retrofit2.adapter.rxjava.HttpException;
import rx.functions.Func1;
import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class VeltadexLoginFragment extends BaseFragment {
    /**
     * captchaRand is generated once per form setup, and captchaUrl is derived from it. Both stay
     * fixed afterwards, so every refreshed image and every login request refer to the same nonce.
     */
    private String captchaRand;
    private String captchaUrl;
    private ImageView captchaView;

    private EditText usernameInput;
    private EditText passwordInput;
    private EditText captchaInput;

    /**
     * Null until the first login tap. It is kept after the login ends, and the login button reads
     * isUnsubscribed to tell whether a request is still running.
     */
    private Subscription loginSubscription;

    /**
     * Created at the end of setupLoginForm; the login button shows it and LoginSubscriber
     * dismisses it.
     */
    private LoadingDialog loadingDialog;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_veltadex_login;
    }

    @Override
    protected void setupViews() {
        initToolbar();
        setupLoginForm();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        // Cancelling here stops LoginSubscriber callbacks, which touch the dialog and
        // getActivity(), from running after the fragment is destroyed.
        if (loginSubscription != null) {
            loginSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findView(R.id.toolbar);
        TextView toolbarTitle = (TextView) findView(R.id.toolbar_title);
        toolbarTitle.setText("登录");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // The navigation icon acts as the system back action.
                getActivity().onBackPressed();
            }
        });
    }

    private void setupLoginForm() {
        // The nonce is made once here. Refreshes reuse it, and the login request sends it as
        // captcha_rand alongside the typed captcha.
        captchaRand = AuthManager.getInstance().generateNonce();
        captchaUrl = AuthManager.getInstance().getCaptchaUrl(captchaRand);

        findView(R.id.refreshCaptcha).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // The timestamp makes each captcha request unique
                String captchaUrlUpdate = captchaUrl + "/?" + System.currentTimeMillis();
                DebugLog.debug(VeltadexLoginFragment.this, "captcha url " + captchaUrlUpdate);
                // Disk caching is off as well, so each tap fetches a fresh image, for example
                // captchaUrl "…/c" becomes "…/c/?123". On failure the placeholder drawable is
                // shown.
                Glide.with(VeltadexLoginFragment.this).load(captchaUrlUpdate).diskCacheStrategy(DiskCacheStrategy.NONE).error(R.drawable.attr_common_img_placeholder).into(captchaView);
            }
        });
        // Assigned after the refresh listener is set but before any tap can reach it, so the
        // listener always finds it non-null.
        captchaView = (ImageView) findView(R.id.captchaImage);
        // The first image uses the same timestamped URL scheme as the refresh button.
        String captchaUrlUpdate = captchaUrl + "/?" + System.currentTimeMillis();
        DebugLog.debug(this, "captcha url " + captchaUrlUpdate);
        Glide.with(this).load(captchaUrlUpdate).diskCacheStrategy(DiskCacheStrategy.NONE).error(R.drawable.attr_common_img_placeholder).into(captchaView);

        // The first and the last title in 《》 become links to the agreement and the privacy pages
        TextView licences = (TextView) findView(R.id.licences);
        // The text must hold at least one 《》 pair; with none, the start index is -1 and setSpan
        // rejects the range. For "a《X》b《Y》", the agreement span covers 1 to 4 and the privacy span
        // covers 5 to 8. With a single pair, both spans cover the same range.
        int agreementStart = ((String) licences.getText()).indexOf("《");
        int agreementEnd = ((String) licences.getText()).indexOf("》") + 1;
        int privacyStart = ((String) licences.getText()).lastIndexOf("《");
        int privacyEnd = ((String) licences.getText()).lastIndexOf("》") + 1;
        SpannableStringBuilder licenceText = new SpannableStringBuilder(licences.getText());
        ForegroundColorSpan span = new ForegroundColorSpan(ActivityCompat.getColor(getActivity(), R.color.colorAccent));
        licenceText.setSpan(span, agreementStart, agreementEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        ClickableSpan agreementClick = new ClickableSpan() {
            @Override
            @Instrumented
            public void onClick(View widget) {
                VdsAgent.onClick(this, widget);
                // The agreement page opens in BrowserActivity with swipe-back disabled.
                Intent intent = new Intent(getContext(), BrowserActivity.class);
                intent.putExtra("url", "http://app.example/about/agreement/");
                intent.putExtra("allow_swipe_back", false);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // The link colour comes from the paint's linkColor, and the default ClickableSpan
                // underline is turned off.
                ds.setColor(ds.linkColor);
                ds.setUnderlineText(false);
            }
        };
        licenceText.setSpan(agreementClick, agreementStart, agreementEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        licenceText.setSpan(span, privacyStart, privacyEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        ClickableSpan privacyClick = new ClickableSpan() {
            @Override
            @Instrumented
            public void onClick(View widget) {
                VdsAgent.onClick(this, widget);
                // The privacy page opens the same way as the agreement page, also with swipe-back
                // disabled.
                Intent intent = new Intent(getContext(), BrowserActivity.class);
                intent.putExtra("url", "http://app.example/about/privacy/");
                intent.putExtra("allow_swipe_back", false);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(ds.linkColor);
                ds.setUnderlineText(false);
            }
        };
        licenceText.setSpan(privacyClick, privacyStart, privacyEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        licences.setText(licenceText);
        // LinkMovementMethod is what makes the ClickableSpan taps register, and the transparent
        // highlight hides the pressed background.
        licences.setMovementMethod(LinkMovementMethod.getInstance());
        licences.setHighlightColor(Color.TRANSPARENT);

        usernameInput = (EditText) findView(R.id.username);
        passwordInput = (EditText) findView(R.id.password);
        captchaInput = (EditText) findView(R.id.captcha);

        findView(R.id.forgetPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                Intent intent = new Intent(getContext(), BrowserActivity.class);
                // ApiClient.useDebugHost chooses between the QA and the production reset page.
                intent.putExtra("url",
                        ApiClient.useDebugHost ? "http://account-qa.example:15000/email/forgot_password/" :
                                "https://account.example/email/forgot_password/");
                intent.putExtra("allow_swipe_back", false);
                startActivity(intent);
            }
        });

        findView(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // A tap is turned away with a wait message while loginSubscription exists and its
                // isUnsubscribed() check is false.
                if (loginSubscription != null && !loginSubscription.isUnsubscribed()) {
                    showShortMessage("登录中，请稍候");
                } else if (usernameInput.length() == 0) {
                    showShortMessageRes(R.string.error_username_empty);
                } else if (passwordInput.length() == 0) {
                    showShortMessageRes(R.string.error_password_empty);
                } else if (captchaInput.length() == 0) {
                    showShortMessageRes(R.string.error_captcha_empty);
                } else if (!Patterns.EMAIL_ADDRESS.matcher(usernameInput.getText()).matches()
                        && !Patterns.PHONE.matcher(usernameInput.getText()).matches()) {
                    showShortMessageRes(R.string.error_illegal_username);
                } else {
                    // The dialog is shown before the request, and LoginSubscriber dismisses it on
                    // both completion and error.
                    loadingDialog.show();

                    PasswordAuth passwordAuth = new PasswordAuth();
                    passwordAuth.setUsername(usernameInput.getText().toString());
                    passwordAuth.setPassword(passwordInput.getText().toString());
                    passwordAuth.setCaptcha(captchaInput.getText().toString());
                    passwordAuth.setCaptcha_rand(captchaRand);
                    // Each step starts only from the previous step's emission: the auth info feeds
                    // fetchUser, and the fetched user feeds refreshBindInfo. An error in either of
                    // the first two steps goes straight to onError.
                    loginSubscription = AuthManager.getInstance().loginWithPassword(passwordAuth)
                            .flatMap(new Func1<AuthInfo, Observable<User>>() {
                                @Override
                                public Observable<User> call(AuthInfo authInfo) {
                                    return AuthManager.getInstance().fetchUser(authInfo);
                                }
                            })
                            .flatMap(new Func1<User, Observable<Object>>() {
                                @Override
                                public Observable<Object> call(final User user) {
                                    return AuthManager.getInstance().refreshBindInfo()
                                            .onErrorReturn(new Func1<Throwable, Object>() {
                                                @Override
                                                public Object call(Throwable throwable) {
                                                    return user;
                                                }
                                            });
                                }
                            })
                            .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe(new LoginSubscriber());
                }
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

        // Created last, after the login listener that uses it; that listener only runs on a later
        // tap.
        loadingDialog = new LoadingDialog(getContext());
        loadingDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * succeeded is set by any non-null item. If the chain completes having emitted only nulls,
     * onCompleted just dismisses the dialog and shows nothing.
     */
    private class LoginSubscriber extends Subscriber<Object> {
        private boolean succeeded = false;

        @Override
        public void onNext(Object object) {
            if (object != null) {
                succeeded = true;
            }
        }

        @Override
        public void onCompleted() {
            loadingDialog.dismiss();
            if (succeeded) {
                DebugLog.info(VeltadexLoginFragment.this,
                        "login succeed with user " + AuthManager.getInstance().getUser().toString());

                showShortMessageRes(R.string.info_login_succeed);

                // The empty message tells subscribers on the default bus that login state changed,
                // then pending favorites are synced before the screen closes.
                RxBus.DEFAULT.post(new EmptyMessage());
                FavoriteServer.getInstance().syncPending();

                getActivity().finish();
            }
        }

        @Override
        public void onError(Throwable throwable) {
            // The dialog is dismissed first on every error path, before the message is chosen.
            loadingDialog.dismiss();

            // For an HttpException whose code() is 400, the body is parsed as JSON with a string
            // error_code.
            // Two codes have their own messages; any other code shows the network error. An unreadable body,
            // invalid JSON or a missing error_code shows the network error.
            if (throwable instanceof HttpException && ((HttpException) throwable).code() == 400) {
                try {
                    String body = ((HttpException) throwable).response().errorBody().string();
                    DebugLog.debug(VeltadexLoginFragment.this, "error body " + body);
                    JSONObject obj = new JSONObject(body);
                    switch (obj.getString("error_code")) {
                        case "290022":
                            showShortMessageRes(R.string.error_captcha_failed);
                            break;
                        case "290023":
                            showShortMessageRes(R.string.error_wrong_login_info);
                            break;
                        default:
                            showShortMessageRes(R.string.error_network_error);
                    }
                } catch (IOException | JSONException e) {
                    showShortMessageRes(R.string.error_network_error);
                    e.printStackTrace();
                }
            } else if (throwable instanceof OAuthException) {
                // An OAuthException shows its own errorMessage text unchanged.
                showShortMessage(((OAuthException) throwable).errorMessage);
                throwable.printStackTrace();
            } else {
                showShortMessageRes(R.string.error_network_error);
                throwable.printStackTrace();
            }
        }
    }
}
