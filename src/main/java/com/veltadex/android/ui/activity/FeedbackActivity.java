/*
 * Feedback form with an email-or-number field and a content field, submitted from the toolbar
 * menu. submitFeedback validates both inputs, prefixes the content with device and app version
 * details, and sends it through HandpickApi taken from the shared ApiClient. The soft keyboard is
 * raised on the email field shortly after the inputs are set up, and is hidden on pause and before
 * submitting.
 */
package com.veltadex.android.ui.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.veltadex.android.AppSettings;
import com.veltadex.android.R;
import com.veltadex.android.core.net.ApiClient;
import com.veltadex.android.core.api.HandpickApi;
import com.veltadex.android.core.util.KeyboardUtils;
import com.veltadex.android.core.util.StringUtil;
import com.veltadex.android.model.Feedback;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.Subscriber;

public class FeedbackActivity extends BaseActivity {

    private EditText emailInput;
    private EditText contentInput;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_feedback);

        Toolbar toolbar = (Toolbar) findView(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                finish();
            }
        });

        // Only the feedback_submit item is consumed; returning false reports any other item as not
        // handled.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            @Instrumented
            public boolean onMenuItemClick(MenuItem menuItem) {
                VdsAgent.onMenuItemClick(this, menuItem);
                if (menuItem.getItemId() == R.id.feedback_submit) {
                    submitFeedback();
                    return true;
                }
                return false;
            }
        });
        toolbar.inflateMenu(R.menu.feedback);

        TextView toolbar_title = (TextView) findView(R.id.toolbar_title);
        toolbar_title.setTextAppearance(this, R.style.AppTheme_Toolbar_Narrow_Title);
        toolbar_title.setText(getResources().getString(R.string.feedback_toolbar_title));

        setupInputs();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Called on every pause so the keyboard raised in setupInputs is asked to close when the
        // screen leaves the foreground.
        KeyboardUtils.forceHideKeyboard(emailInput);
    }

    private void setupInputs() {

        emailInput = (EditText) findView(R.id.feedback_email);
        contentInput = (EditText) findView(R.id.feedback_content);

        // The show request is posted on the email view with a 500 ms delay rather than called
        // directly from onCreate.
        emailInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                KeyboardUtils.forceShowKeyboard(emailInput);
            }
        }, 500);
    }

    /**
     * Checks run in a fixed order: blank email, then email format, then blank content. The first
     * failure shows its toast and returns without sending a request.
     */
    private void submitFeedback() {

        KeyboardUtils.forceHideKeyboard(emailInput);

        String email = String.valueOf(emailInput.getText());
        String content = String.valueOf(contentInput.getText());

        if (StringUtil.countNonWhitespace(email) == 0) {
            showShortToastRes(R.string.feedback_error_email_empty);
            return;
        }

        // An address passes if it is a valid email or consists only of digits, so 12345 is
        // accepted and abc is rejected. The empty check above must come first, because
        // TextUtils.isDigitsOnly returns true for an empty string.
        if (!StringUtil.isValidEmail(email) && !TextUtils.isDigitsOnly(email)) {
            showShortToastRes(R.string.feedback_error_email_invalid);
            return;
        }

        if (StringUtil.countNonWhitespace(content) == 0) {
            showShortToastRes(R.string.feedback_error_content_empty);
            return;
        }

        // The prefix goes directly before the user's text with no separator. For example, model M,
        // SDK 23, release 6.0 and versionCode 57 give [M][23][6.0][57] followed by the content.
        content = "[" + Build.MODEL + "]" +
                "[" + Build.VERSION.SDK_INT + "]" +
                "[" + Build.VERSION.RELEASE + "]" +
                "[" + AppSettings.versionCode + "]" +
                content;

        // The service is fetched from the shared ApiClient on each submit rather than kept in a
        // field.
        HandpickApi handpickApi = ApiClient.getInstance().getService(HandpickApi.class);
        // The request runs on the io() scheduler and callbacks are delivered on the main thread.
        // Success is handled in onCompleted (completion), not onNext, so the inputs are cleared only after the
        // call finishes. On error they are kept so the user can resend.
        handpickApi.submitFeedback(content, email)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Feedback>() {
                    @Override
                    public void onCompleted() {
                        Toast toast = Toast.makeText(FeedbackActivity.this, getString(R.string.feedback_complete), Toast.LENGTH_SHORT);
                        if (!(toast instanceof Toast)) {
                            toast.show();
                        } else {
                            VdsAgent.showToast(toast);
                        }
                        emailInput.setText("");
                        contentInput.setText("");
                    }

                    @Override
                    public void onNext(Feedback feedback) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Toast toast = Toast.makeText(FeedbackActivity.this, getString(R.string.feedback_failed), Toast.LENGTH_SHORT);
                        if (!(toast instanceof Toast)) {
                            toast.show();
                        } else {
                            VdsAgent.showToast(toast);
                        }
                    }
                });
    }

}
