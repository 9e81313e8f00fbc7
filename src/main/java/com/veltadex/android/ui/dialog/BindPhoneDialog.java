/*
 * Shows a dialog that binds a phone number to the account in two steps. First the user types the
 * characters from an image captcha to request an SMS code. Then they enter that code (and, when
 * required, a new password twice) and confirm. The captcha image URL is built from a nonce, and
 * the same nonce is sent with the code request. Each code request starts a 60-second countdown on
 * the request button, which is cancelled if the request fails. requestBinding wires the confirm
 * button and shows the dialog, emitting true once the server returns a non-null result; a null
 * result reveals the password fields so the user confirms again.
 */
package com.veltadex.android.ui.dialog;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.veltadex.android.R;
import com.veltadex.android.core.util.DebugLog;
import com.veltadex.android.model.Error;
import com.veltadex.android.server.AuthManager;

import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;

import java.util.concurrent.TimeUnit;

/**
 * 绑定手机对话框
 */
public class BindPhoneDialog extends ReactiveConfirmDialog {

    /**
     * Argument key for whether the password fields start visible; bindContentView reads it back
     * into showPassword.
     */
    private static final String SHOW_PASSWORD_KEY = "show_password";

    /**
     * Length of the countdown after each code request; the tick handler counts remainingSeconds
     * down from this, one per second.
     */
    private static final int COOLDOWN_SECONDS = 60;

    /**
     * When true, the confirm step validates and sends the password pair; it comes from the
     * arguments, and showPasswordFields only ever sets it to true.
     */
    private boolean showPassword = false;

    private EditText phoneNumberEdit;

    private EditText verifyCodeEdit;

    private TextView requestVerifyCodeButton;

    private EditText passwordEdit;

    private EditText passwordConfirmEdit;

    private EditText captchaEdit;

    private ImageView captchaImageView;

    /**
     * URL for the current nonce, kept so the refresh button can reload the image with a new
     * timestamp but the same nonce.
     */
    private String captchaUrl;

    /**
     * Generated once per bindContentView and passed to both getCaptchaUrl and sendBindVerifyCode,
     * so the code request carries the same nonce as the image the user read.
     */
    private String captchaToken;

    /**
     * In-flight code request; while it is still subscribed, further taps only show the
     * data-fetching toast.
     */
    private Subscription sendCodeSubscription;

    /**
     * Countdown ticker; while it is subscribed it blocks new code requests, and onDestroyView
     * cancels it so ticks stop setting button text once the view is gone.
     */
    private Subscription cooldownSubscription;

    /**
     * Seconds left in the countdown, shown on the request button; starts at COOLDOWN_SECONDS and
     * reaches 0 after 60 ticks.
     */
    private int remainingSeconds;

    /**
     * Read only once, when bindContentView attaches it to the confirm view, so it has to be set
     * before that point; a later assignment does not reach the button.
     */
    private View.OnClickListener confirmClickListener;

    private View confirmView;

    /**
     * The flag goes into the arguments bundle rather than a field so the fragment framework keeps
     * it if the dialog is re-created.
     */
    public static BindPhoneDialog newInstance(boolean showPassword) {
        BindPhoneDialog dialog = new BindPhoneDialog();

        Bundle args = new Bundle();
        args.putBoolean(SHOW_PASSWORD_KEY, showPassword);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_bind_phone;
    }

    @Override
    protected void bindContentView(View contentView) {
        // Arguments are absent when the dialog is built without newInstance; the flag then stays
        // false.
        if (getArguments() != null) {
            showPassword = getArguments().getBoolean(SHOW_PASSWORD_KEY, false);
        }

        // 根据是否显示密码调整高度
        contentView.getLayoutParams().height = getContext().getResources().getDimensionPixelSize(
                showPassword ? R.dimen.dialog_bind_phone_height_large
                        : R.dimen.dialog_bind_phone_height
        );

        setTitle("绑定手机号");
        rootLayout.findViewById(R.id.linearLayout).setVisibility(View.GONE);

        phoneNumberEdit = (EditText) contentView.findViewById(R.id.phoneNumber);
        verifyCodeEdit = (EditText) contentView.findViewById(R.id.verifyCode);

        requestVerifyCodeButton = (TextView) contentView.findViewById(R.id.requestVerifyCode);
        // Checks run in order and the first failing one shows its toast: a running countdown, a
        // phone shorter than 11 characters, an empty captcha field, then a request still in
        // flight. Only when all pass is a code requested and the countdown started.
        requestVerifyCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isUnsubscribed matters because the countdown unsubscribes itself at zero; a
                // finished countdown therefore no longer blocks a new request.
                if (cooldownSubscription != null && !cooldownSubscription.isUnsubscribed()) {
                    Toast.makeText(getContext(), R.string.info_cooling_down, Toast.LENGTH_SHORT).show();
                }
                else if (phoneNumberEdit.length() < 11) {
                    Toast.makeText(getContext(), R.string.error_illegal_phone, Toast.LENGTH_SHORT).show();
                }
                else if (captchaEdit.length() == 0) {
                    Toast.makeText(getContext(), "请输入图中字符", Toast.LENGTH_SHORT).show();
                }
                else if (sendCodeSubscription != null && !sendCodeSubscription.isUnsubscribed()) {
                    Toast.makeText(getContext(), R.string.info_data_fetching, Toast.LENGTH_SHORT).show();
                }
                else {
                    String captcha = captchaEdit.getText().toString();
                    // The phone, the typed captcha and the nonce are sent together; results are
                    // observed on the main thread because the handlers show toasts and change the
                    // button.
                    sendCodeSubscription = AuthManager.getInstance().sendBindVerifyCode(
                            phoneNumberEdit.getText().toString(),
                            captcha,
                            captchaToken)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Subscriber<Object>() {
                                // Nothing is done on success; the countdown started below is
                                // already running.
                                @Override
                                public void onNext(Object o) {

                                }

                                @Override
                                public void onError(Throwable e) {
                                    e.printStackTrace();

                                    // Only HTTP errors carry a body to parse; any other failure,
                                    // such as no connection, gets the generic network toast.
                                    if (e instanceof HttpException) {

                                        try {
                                            // The error body is read as JSON into Error; a null
                                            // body, an unreadable stream or bad JSON throws and
                                            // lands in the catch, which shows the generic network
                                            // toast.
                                            String json = ((HttpException) e).response().errorBody().string();
                                            Gson gson = new Gson();
                                            Error error = gson.fromJson(json, Error.class);

                                            // Three known codes map to string resources named
                                            // after them, e.g. "290019" shows
                                            // R.string.error_290019; any other code shows the
                                            // server's own error text if it is non-empty, else the
                                            // generic toast.
                                            if ("290018".equals(error.getError_code())) {
                                                Toast.makeText(getContext(), R.string.error_290018, Toast.LENGTH_SHORT).show();
                                            }
                                            else if ("290019".equals(error.getError_code())) {
                                                Toast.makeText(getContext(), R.string.error_290019, Toast.LENGTH_SHORT).show();
                                            }
                                            else if ("290010".equals(error.getError_code())) {
                                                Toast.makeText(getContext(), R.string.error_290010, Toast.LENGTH_SHORT).show();
                                            }
                                            // 其他错误，根据返回内容提示
                                            else if (!TextUtils.isEmpty(error.getError())) {
                                                Toast.makeText(getContext(), error.getError(), Toast.LENGTH_SHORT).show();
                                            }
                                            else {
                                                Toast.makeText(getContext(), R.string.error_network_error, Toast.LENGTH_SHORT).show();
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                            Toast.makeText(getContext(), R.string.error_network_error, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                    else {
                                        Toast.makeText(getContext(), R.string.error_network_error, Toast.LENGTH_SHORT).show();
                                    }

                                    // 恢复为正常状态
                                    if (cooldownSubscription != null) {
                                        cooldownSubscription.unsubscribe();
                                        requestVerifyCodeButton.setText("发送验证码");
                                        requestVerifyCodeButton.setEnabled(true);
                                    }
                                }

                                @Override
                                public void onCompleted() {

                                }
                            });

                    // The countdown starts as soon as the request is subscribed, not when it
                    // succeeds; onError above cancels it if the request fails.
                    remainingSeconds = COOLDOWN_SECONDS;
                    requestVerifyCodeButton.setText(
                            String.format("%d秒后重新发送", remainingSeconds)
                    );
                    // interval emits its first tick one second after subscription; ticks are
                    // observed on the main thread because they set button text.
                    cooldownSubscription = Observable.interval(1, TimeUnit.SECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Action1<Long>() {
                                @Override
                                public void call(Long aLong) {
                                    // Trace: starting at 60, the first tick shows 59, and the
                                    // sixtieth tick reaches 0, restores the label and
                                    // unsubscribes, which stops the ticks and lifts the block in
                                    // the click handler.
                                    remainingSeconds--;
                                    requestVerifyCodeButton.setText(
                                            String.format("%d秒后重新发送", remainingSeconds)
                                    );

                                    // 恢复正常状态
                                    if (remainingSeconds <= 0) {
                                        requestVerifyCodeButton.setText("发送验证码");
                                        cooldownSubscription.unsubscribe();
                                    }
                                }
                            }, new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {

                                }
                            }, new Action0() {
                                @Override
                                public void call() {
                                    requestVerifyCodeButton.setText("发送验证码");
                                }
                            });
                }
            }
        });

        // Attaches whatever confirmClickListener holds at this moment.
        confirmView = contentView.findViewById(R.id.confirm);
        confirmView.setOnClickListener(confirmClickListener);

        passwordEdit = (EditText) contentView.findViewById(R.id.password);
        passwordConfirmEdit = (EditText) contentView.findViewById(R.id.passwordConfirm);
        // The password views keep their state from the layout unless the flag asks for them here.
        if (showPassword) {
            showPasswordFields();
        }

        // Assigned after the request-button listener is created; that listener reads captchaEdit
        // only on click, by which time it is set.
        captchaEdit = (EditText) contentView.findViewById(R.id.captcha);
        captchaImageView = (ImageView) contentView.findViewById(R.id.captchaImage);

        // 用于构造验证码 URL 的 token
        captchaToken = AuthManager.getInstance().generateNonce();
        // 后续刷新图片时使用
        captchaUrl = AuthManager.getInstance().getCaptchaUrl(captchaToken);
        // 加上时间戳，防止缓存
        String requestUrl = captchaUrl + "/?" + System.currentTimeMillis();
        // The timestamp query makes each load a distinct URL, and with disk caching turned off
        // Glide fetches the image from the server rather than reusing a stored copy.
        DebugLog.LOGD(getContext(), "captcha url " + requestUrl);

        // 请求图片验证码
        Glide.with(this).load(requestUrl)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .placeholder(R.drawable.attr_common_img_placeholder)
                .into(captchaImageView);

        // Reloads with the same nonce and a fresh timestamp, so captchaToken, which is sent with
        // code requests, still matches the image shown.
        contentView.findViewById(R.id.refreshCaptcha).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 加上时间戳，防止缓存
                String requestUrl = captchaUrl + "/?" + System.currentTimeMillis();
                DebugLog.LOGD(getContext(), "captcha url " + requestUrl);

                // 请求图片验证码
                Glide.with(getContext()).load(requestUrl)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .placeholder(R.drawable.attr_common_img_placeholder)
                        .into(captchaImageView);
            }
        });
    }

    /**
     * 设置确认按钮点击事件
     */
    private void setConfirmClickListener(View.OnClickListener listener) {
        // Only stores the listener; it takes effect only if set before bindContentView wires the
        // confirm view.
        this.confirmClickListener = listener;
    }

    /**
     * 要求输入密码
     */
    private void showPasswordFields() {
        // Besides showing the views, it sets the flag so that the next confirm validates and sends
        // the password pair.
        showPassword = true;
        passwordEdit.setVisibility(View.VISIBLE);
        passwordConfirmEdit.setVisibility(View.VISIBLE);
    }

    /**
     * Lazy: nothing happens until subscription, and each subscription installs the confirm
     * listener and shows the dialog tagged with the class's simple name. The stream emits only
     * true, once the server returns a non-null result, then completes and the dialog closes;
     * validation failures and server errors only show toasts and never reach the subscriber.
     */
    public Observable<Boolean> requestBinding(final FragmentManager fragmentManager) {
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(final Subscriber<? super Boolean> subscriber) {
                setConfirmClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Validation order: a phone of at least 11 characters, then a non-empty
                        // SMS code; when passwords are required they must match and be non-empty.
                        // Equality is checked first, so two empty fields pass it and then fail the
                        // empty check.
                        if (phoneNumberEdit.length() < 11) {
                            Toast.makeText(getContext(), R.string.error_illegal_phone, Toast.LENGTH_SHORT).show();
                        }
                        else if (verifyCodeEdit.length() == 0) {
                            Toast.makeText(getContext(), R.string.error_captcha_empty, Toast.LENGTH_SHORT).show();
                        }
                        else {
                            final String phone = phoneNumberEdit.getText().toString();
                            final String code = verifyCodeEdit.getText().toString();
                            final String password = passwordEdit.getText().toString();
                            final String passwordConfirm = passwordConfirmEdit.getText().toString();

                            if (showPassword) {
                                if (passwordEdit.length() != passwordConfirmEdit.length()
                                        || !password.equals(passwordConfirm)) {
                                    Toast.makeText(getContext(), R.string.error_password_unequal, Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                if (passwordEdit.length() == 0) {
                                    Toast.makeText(getContext(), R.string.error_password_empty, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }

                            // Wrapping the flag in just and flatMap picks the call variant when
                            // the chain runs; without passwords, null is passed for both password
                            // arguments.
                            Observable.just(showPassword)
                                    .flatMap(new Func1<Boolean, Observable<?>>() {
                                        @Override
                                        public Observable<?> call(Boolean requirePassword) {
                                            return requirePassword
                                                    ? AuthManager.getInstance().bindPhoneNumber(
                                                    phone, code, password, passwordConfirm)
                                                    : AuthManager.getInstance().bindPhoneNumber(phone, code, null, null);
                                        }
                                    })
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new Subscriber<Object>() {
                                        @Override
                                        public void onNext(Object o) {
                                            // A non-null item is treated as success. A null item
                                            // reveals the password fields and leaves the dialog
                                            // open, so the user fills them in and taps confirm
                                            // again, and that second call sends the passwords.
                                            if (o != null) {
                                                subscriber.onNext(true);

                                                // The caller's subscriber is completed before the
                                                // dialog is dismissed.
                                                subscriber.onCompleted();
                                                dismiss();
                                            }
                                            else {
                                                showPasswordFields();
                                            }
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            // A null code means none could be read from the error,
                                            // so the trace is printed and the generic toast shown.
                                            // Three codes have their own messages; any other code
                                            // gets the generic network message, unlike the code
                                            // request above, which falls back to the server's
                                            // text.
                                            String code = Error.parseErrorCode(e);
                                            if (code != null) {
                                                switch (code) {
                                                    case "290005":
                                                        showToast(R.string.error_290005);
                                                        break;
                                                    case "290010":
                                                        showToast(R.string.error_290010);
                                                        break;
                                                    case "290012":
                                                        showToast(R.string.error_290012);
                                                        break;
                                                    default:
                                                        showToast(R.string.error_network_error);
                                                }
                                            }
                                            else {
                                                e.printStackTrace();
                                                showToast(R.string.error_network_error);
                                            }
                                        }

                                        @Override
                                        public void onCompleted() {

                                        }
                                    });
                        }
                    }
                });

                // The listener is stored before show, so it is already in place when the content
                // view is bound.
                BindPhoneDialog.this.show(fragmentManager, BindPhoneDialog.class.getSimpleName());
            }
        });
    }

    private void showToast(int stringRes) {
        Toast.makeText(getContext(), stringRes, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDestroyView() {
        // Only the countdown is cancelled here; without this its ticks would keep setting text on
        // the destroyed view's button.
        if (cooldownSubscription != null) {
            cooldownSubscription.unsubscribe();
        }
        super.onDestroyView();
    }

}
