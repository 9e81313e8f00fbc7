/*
 * Lets the user change their nickname. The field starts with the stored nickname, and Save checks
 * it locally, asks AuthManager whether it is available, and only then updates the profile. On
 * success, the in-memory user gets the new nickname, user info is saved, and the screen closes
 * through onBackPressed; a failure shows a message and leaves the screen open. The save
 * subscription is kept so repeated taps are refused while it runs and so onDestroyView can cancel
 * it.
 */
package com.veltadex.android.ui.fragment;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.veltadex.android.R;
import com.veltadex.android.server.AuthManager;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

public class EditNicknameFragment extends BaseFragment {

    private EditText nicknameInput;

    /**
     * Holds the current save request. After it completes or fails, RxJava unsubscribes its
     * subscriber, so a later tap is accepted again.
     */
    private Subscription saveSubscription;

    /**
     * Stores the submitted nickname, captured before the request, so the callbacks use that value
     * even if the field is edited in the meantime.
     */
    private String nickname;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_edit_nickname;
    }

    @Override
    protected void setupViews() {
        setupToolbar();
        initViews();
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findView(R.id.toolbar);
        // The navigation icon and Cancel both leave through onBackPressed without saving.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                // VdsAgent.onClick reports the click to the GrowingIO agent before it is handled.
                VdsAgent.onClick(this, v);
                getActivity().onBackPressed();
            }
        });

        TextView titleView = (TextView) findView(R.id.toolbar_title);
        titleView.setText("修改昵称");
    }

    private void initViews() {
        nicknameInput = (EditText) findView(R.id.nickname);
        nicknameInput.setText(AuthManager.getInstance().getUser().getNickname());

        findView(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                getActivity().onBackPressed();
            }
        });

        findView(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // A second tap is refused while the previous save subscription exists and its
                // isUnsubscribed() check is false.
                if (saveSubscription != null && !saveSubscription.isUnsubscribed()) {
                    showShortMessage("请求中，请稍候");
                    return;
                }
                // An empty field is refused first; next, any text containing a space, such as "a
                // b" or " ", is refused.
                if (nicknameInput.length() == 0) {
                    showShortMessageRes(R.string.error_nickname_empty);
                    return;
                } else if (nicknameInput.getText().toString().contains(" ")) {
                    showShortMessageRes(R.string.error_nickname_illegal_character);
                    return;
                }
                nickname = nicknameInput.getText().toString();
                saveSubscription = AuthManager.getInstance()
                        .checkNicknameAvailable(nickname)
                        .flatMap(new Func1<Boolean, Observable<Object>>() {
                            @Override
                            public Observable<Object> call(Boolean available) {
                                if (available) {
                                    return AuthManager.getInstance().updateProfile(nickname, null);
                                } else {
                                    return Observable.error(new IllegalArgumentException("Nickname is unavailable!"));
                                }
                            }
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<Object>() {
                            @Override
                            public void onCompleted() {
                                // Local user data changes only after the server call has
                                // completed.
                                AuthManager.getInstance().getUser().setNickname(nickname);
                                AuthManager.getInstance().saveUserInfo();
                                showShortMessageRes(R.string.info_operation_succeed);
                                getActivity().onBackPressed();
                            }

                            @Override
                            public void onError(Throwable e) {
                                // IllegalArgumentException marks the unavailable-name case; any
                                // other error is reported as a network error.
                                if (e instanceof IllegalArgumentException) {
                                    showShortMessageRes(R.string.error_nickname_unavailable);
                                } else {
                                    showShortMessageRes(R.string.error_network_error);
                                }
                            }

                            @Override
                            public void onNext(Object aBoolean) {

                            }
                        });
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Cancels a running save before the view goes away, so its callbacks are not delivered
        // after the view is gone.
        if (saveSubscription != null && !saveSubscription.isUnsubscribed()) {
            saveSubscription.unsubscribe();
        }
        super.onDestroyView();
    }

}
