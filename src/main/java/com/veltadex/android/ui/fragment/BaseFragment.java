/*
 * Base for the app's fragments: it keeps one root view per instance across view re-creation,
 * gathers Rx subscriptions for each start and stop cycle, reports page start and end to Analytics
 * and the instrumentation agent, and offers view lookup, toast helpers and navigation through
 * RxBus. Subclasses supply getLayoutId and setupViews, which run once for each cached root view.
 */
package com.veltadex.android.ui.fragment;

import android.os.Bundle;
import android.os.Message;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.veltadex.android.AppSettings;
import com.veltadex.android.VeltadexHandpick;
import com.veltadex.android.R;
import com.veltadex.android.core.rx.RxBus;
import com.veltadex.android.core.util.DebugLog;
import com.veltadex.android.server.Analytics;
import com.veltadex.android.ui.activity.BaseActivity;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

@Instrumented
public abstract class BaseFragment extends Fragment {

    /**
     * Bit values 1, 2 and 4 that can be stored as a target index; MODE_SINGLE is the default.
     */
    public static final int MODE_SINGLE = 0x0001;
    public static final int MODE_DOUBLE = 0x0002;
    public static final int MODE_QUAD = 0x0004;

    protected View rootView;
    protected VeltadexHandpick app;
    protected BaseActivity activity;
    protected CompositeSubscription subscriptions;
    protected int targetIndex = MODE_SINGLE;

    protected int[] animations = {
            R.anim.slide_in_bottom,
            R.anim.slide_out_top,
            R.anim.slide_in_top,
            R.anim.slide_out_bottom
    };

    /**
     * Gates the lifecycle log lines in onCreate, onStart and onStop.
     */
    private boolean logEnabled = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must be a BaseActivity and its application a VeltadexHandpick, or
        // these casts throw.
        app = (VeltadexHandpick)getActivity().getApplication();
        activity = (BaseActivity)getActivity();
        if (logEnabled) {
            DebugLog.info(this, "onCreate");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // setupViews runs only when the root is first inflated; after onDestroy clears the root it
        // runs again.
        if (this.rootView == null) {
            this.rootView = inflater.inflate(getLayoutId(), container, false);
            setupViews();
        } else {
            // the cached root view is reused, so detach it from its old parent first
            ViewGroup parent = (ViewGroup)this.rootView.getParent();
            if (parent != null) {
                parent.removeView(this.rootView);
            }
        }

        return this.rootView;
    }

    @Override
    public void onResume() {
        VdsAgent.onFragmentResume(this);
        super.onResume();
        // startPage and endPage are keyed by the concrete class, so each subclass is reported as
        // its own page.
        Analytics.getInstance().startPage(getClass());
    }

    @Override
    public void onPause() {
        VdsAgent.onFragmentPause(this);
        super.onPause();
        Analytics.getInstance().endPage(getClass());
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new composite is made on each start because onStop unsubscribes the old one, and an
        // unsubscribed composite would immediately unsubscribe anything added to it.
        if (subscriptions == null || subscriptions.isUnsubscribed()) {
            subscriptions = new CompositeSubscription();
        }
        if (logEnabled) {
            DebugLog.info(this, "onStart");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Work added through addSubscription lasts only until the fragment stops, not until it is
        // destroyed.
        if (subscriptions != null && !subscriptions.isUnsubscribed()) {
            subscriptions.unsubscribe();
        }
        if (logEnabled) {
            DebugLog.info(this, "onStop");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After this, findView returns null and the toast helpers do nothing.
        this.rootView = null;
        this.activity = null;
        this.app = null;
    }

    @LayoutRes
    abstract protected int getLayoutId();

    abstract protected void setupViews();


    protected void setLogEnabled(boolean flag) {
        logEnabled = flag;
    }

    public void setTargetIndex(int index) {
        targetIndex = index;
    }

    public int getTargetIndex() {
        return targetIndex;
    }

    public String getPageName() {
        return "";
    }

    public int[] getAnimations() {
        return animations;
    }

    public void setAnimations(int[] animations) {
        this.animations = animations;
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T findView(@IdRes int resId) {
        // Returns null when there is no root view; the cast is unchecked, so a wrong target type
        // fails at the caller.
        return this.rootView == null ? null : (T)rootView.findViewById(resId);
    }

    public void showMessage(String message, int duration) {
        if (activity != null)
            activity.showToast(message, duration);
    }

    public void showShortMessage(String message) {
        showMessage(message, Toast.LENGTH_SHORT);
    }

    public void showLongMessage(String message) {
        showMessage(message, Toast.LENGTH_LONG);
    }

    public void showMessageRes(@StringRes int messageRes, int duration) {
        if (activity != null)
            activity.showToastRes(messageRes, duration);
    }

    public void showShortMessageRes(@StringRes int messageRes) {
        showMessageRes(messageRes, Toast.LENGTH_SHORT);
    }

    public void showLongMessageRes(@StringRes int messageRes) {
        showMessageRes(messageRes, Toast.LENGTH_LONG);
    }

    public void addSubscription(Subscription subscription) {
        // Before the first onStart the composite is null, so a subscription added then runs but is
        // never tracked or cancelled in onStop.
        if (subscriptions != null) {
            subscriptions.add(subscription);
        }
    }

    public void notifyChangeFragment() {
        // Receivers see the CHANGE_FRAGMENT ordinal as the message type and this fragment as the
        // payload, from which they can read the target index.
        Message msg = Message.obtain();
        msg.what = AppSettings.NavigationAction.CHANGE_FRAGMENT.ordinal();
        msg.obj = this;
        RxBus.DEFAULT.post(msg);
    }

    public void navigateTo(int pageIndex) {
        // The index is set before posting, so receivers read the new value.
        setTargetIndex(pageIndex);
        notifyChangeFragment();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        VdsAgent.onFragmentHiddenChanged(this, hidden);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        VdsAgent.setFragmentUserVisibleHint(this, isVisibleToUser);
    }
}
