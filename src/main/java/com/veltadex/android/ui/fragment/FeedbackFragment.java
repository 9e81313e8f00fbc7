/*
 * Collects a contact address and a message, validates them, and posts them through the feedback
 * API with device and app details prefixed to the message. setupViews and onHiddenChanged each
 * install the same toolbar submit handler and raise the keyboard after 500 ms, because the toolbar
 * menu belongs to the host activity and is replaced whenever this fragment is hidden.
 * submitFeedback shows only the first failed check; otherwise it sends the request on the IO
 * scheduler and handles the outcome on the main thread, clearing both fields only once the request
 * completes.
 */
package com.veltadex.android.ui.fragment;

import android.os.Build;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.EditText;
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

public class FeedbackFragment extends BaseFragment {

    public static final String TAG = FeedbackFragment.class.getSimpleName();

    /**
     * Bound in setupViews; submitFeedback, onHiddenChanged and onPause all read them, so
     * setupViews must have run first.
     */
    private EditText emailInput;
    private EditText contentInput;

    public static FeedbackFragment newInstance() {
        FeedbackFragment fragment = new FeedbackFragment();
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_feedback;
    }

    @Override
    protected void setupViews() {
        emailInput = (EditText) findView(R.id.feedback_email);
        contentInput = (EditText) findView(R.id.feedback_content);

        // The toolbar is owned by the host activity, so this fragment inflates its own menu into
        // it and wires the click listener there.
        activity.inflateToolbarMenu(R.menu.feedback);
        activity.setToolbarMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            @Instrumented
            public boolean onMenuItemClick(MenuItem item) {
                VdsAgent.onMenuItemClick(this, item);
                // Only the submit item is consumed by returning true; any other id returns false
                // so normal menu handling continues.
                switch (item.getItemId()) {
                    case R.id.feedback_submit:
                        submitFeedback();
                        return true;
                }
                return false;
            }
        });

        // Posted on the input view's queue, so the keyboard request runs on the main thread 500 ms
        // after setup rather than during it.
        emailInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                KeyboardUtils.showKeyboard(getActivity(), emailInput);
            }
        }, 500);
    }



    private void submitFeedback() {
        // The keyboard is hidden before validation, so it is already down for every outcome,
        // including error messages.
        KeyboardUtils.hideKeyboard(getActivity(), emailInput);

        // Both inputs are read once, so the checks and the request use the same text.
        String email = String.valueOf(emailInput.getText());
        String content = String.valueOf(contentInput.getText());

        // The checks run in order: blank email, email that is neither a valid address nor all
        // digits, then blank content. For example, "   " gives the empty-email error, "12345"
        // passes as digits only, and "abc" gives the invalid-email error.
        if (StringUtil.countNonWhitespace((CharSequence) email) == 0) {
            showShortMessageRes(R.string.feedback_error_email_empty);
        } else if (!StringUtil.isValidEmail((CharSequence) email) && !TextUtils.isDigitsOnly(email)) {
            showShortMessageRes(R.string.feedback_error_email_invalid);
        }else if (StringUtil.countNonWhitespace((CharSequence) content) == 0) {
            showShortMessageRes(R.string.feedback_error_content_empty);
        }  else {
            // Prefix the device and app info to the feedback text
            content = "[" + Build.MODEL + "][" + Build.VERSION.SDK_INT + "][" + Build.VERSION.RELEASE + "][" + AppSettings.versionCode + "]" + content;
            // With model X, SDK 28, release 9 and versionCode 42, the content "Hi" is sent as
            // "[X][28][9][42]Hi". The call runs on the IO scheduler and the callbacks run on the
            // main thread, so they may touch the views.
            ApiClient.getInstance().getService(HandpickApi.class)
                    .submitFeedback(content, email)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Feedback>() {
                        @Override
                        public void onNext(Feedback feedback) {
                            handleFeedback(feedback);
                        }

                        @Override
                        public void onCompleted() {
                            // The fragment may be detached by the time the response arrives, so
                            // the toast is shown only while an activity is attached.
                            if (getActivity() != null) {
                                String tipText = getActivity().getString(R.string.feedback_complete);
                                Toast toast = Toast.makeText(getActivity(), tipText, Toast.LENGTH_SHORT);
                                if ( toast instanceof  Toast){
                                    VdsAgent.showToast(toast);
                                }else {
                                    toast.show();
                                }
                            }
                            // The fields are cleared only on completion; onError leaves them
                            // filled so the user can resubmit.
                            emailInput.setText("");
                            contentInput.setText("");
                        }

                        @Override
                        public void onError(Throwable e) {
                            // A failure only shows a toast, and even that is skipped when no
                            // activity is attached.
                            if (getActivity() != null) {
                                String tipText = getActivity().getString(R.string.feedback_failed);
                                Toast toast = Toast.makeText(getActivity(), tipText, Toast.LENGTH_SHORT);
                                if ( toast instanceof  Toast){
                                    VdsAgent.showToast(toast);
                                }else {
                                    toast.show();
                                }
                            }
                        }

                        public void handleFeedback(Feedback feedback) {

                        }
                    });
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            if (activity != null) {
                // Clearing first stops the feedback items from being added twice when the fragment
                // is shown again.
                activity.getToolbarMenu().clear();
                activity.inflateToolbarMenu(R.menu.feedback);
                activity.setToolbarMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                    @Override
                    @Instrumented
                    public boolean onMenuItemClick(MenuItem item) {
                        VdsAgent.onMenuItemClick(this, item);
                        switch (item.getItemId()) {
                            case R.id.feedback_submit:
                                submitFeedback();
                                return true;
                        }
                        return false;
                    }
                });
            }
            emailInput.postDelayed(new Runnable() {
                @Override
                public void run() {
                    KeyboardUtils.showKeyboard(getActivity(), emailInput);
                }
            }, 500);
        } else {
            // On hide, the empty menu replaces the feedback menu, so the submit action does not
            // stay on another screen's toolbar.
            if (activity != null) {
                activity.getToolbarMenu().clear();
                activity.inflateToolbarMenu(R.menu.empty);
            }
            KeyboardUtils.hideKeyboard(getActivity(), emailInput);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // This keeps the keyboard from staying open after the fragment leaves the foreground.
        KeyboardUtils.hideKeyboard(getActivity(), emailInput);
    }

}
