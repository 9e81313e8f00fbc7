/*
 * Base screen that ties each activity's lifecycle to image loading, analytics page tracking and
 * three listeners on a shared message bus: open another activity, swap the current fragment, or
 * show a share dialog. The bus listeners are created in onResume and unsubscribed in onPause, so
 * an activity reacts to navigation messages only while it is in the foreground. The toolbar is
 * looked up lazily by initToolbar, which every toolbar setter calls first. Night mode is applied
 * by covering the window with a full-size shade view. A fragment container id must be returned by
 * getFragmentContainerId before onCreate, or given later through setFragmentContainerId, or
 * fragment messages are dropped.
 */
package com.veltadex.android.ui.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.annotation.MenuRes;
import android.support.annotation.StringRes;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.veltadex.android.AppSettings;
import com.veltadex.android.VeltadexHandpick;
import com.veltadex.android.R;
import com.veltadex.android.core.fragment.FragmentNavigator;
import com.veltadex.android.core.rx.RxBus;
import com.veltadex.android.server.Analytics;
import com.veltadex.android.ui.dialog.ShareDialogFragment;
import com.veltadex.android.ui.fragment.BaseFragment;
import com.veltadex.android.ui.skin.SkinThemeHelper;

import rx.functions.Action1;
import rx.functions.Func1;
import rx.subscriptions.CompositeSubscription;
import rx.Subscription;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Application object, cast from getApplication() in onCreate; null before that.
     */
    protected VeltadexHandpick app;
    protected Toolbar toolbar;
    protected TextView toolbarTitle;
    /**
     * Night overlay attached to the window's decor view; kept so the next applyNightShade can
     * remove it before adding a new one or clearing it.
     */
    protected View shadeView;
    /**
     * Created only when a nonzero container id is known, so it stays null for screens without a
     * fragment container.
     */
    private FragmentNavigator fragmentSwitcher;
    /**
     * Lives from onCreate to onDestroy; it is not created again after onDestroy unsubscribes it.
     */
    private CompositeSubscription subscriptions;
    /**
     * The three bus subscriptions below are set in onResume and unsubscribed in onPause.
     */
    private Subscription activitySubscription;
    private Subscription fragmentSubscription;
    private Subscription shareSubscription;

    /**
     * Zero means this screen has no fragment container.
     */
    private int fragmentContainerId = 0;

    @Override
    protected void onStart() {
        super.onStart();
        // Passes the lifecycle on to Glide so its requests for this activity start and stop with
        // it.
        Glide.with(this).onStart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is a process-wide static switch, not a setting for this activity alone.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        app = (VeltadexHandpick) getApplication();
        subscriptions = new CompositeSubscription();

        // The getter can be overridden, so a subclass that returns an id gets a navigator before
        // it sets any content.
        if (getFragmentContainerId() != 0) {
            fragmentSwitcher = new FragmentNavigator(this, getFragmentContainerId());
        }
        // The toolbar field is usually still null here; initToolbar calls applySkin again once the
        // toolbar is found.
        applySkin();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The subscriptions are made again on every resume because onPause unsubscribes them.
        subscribeActivityChanges();
        subscribeFragmentChanges();
        subscribeShareDialog();
        // Pages are keyed by the concrete subclass, so each screen is tracked separately.
        Analytics.getInstance().startPage(getClass());
        Analytics.getInstance().onResume(this);
        Glide.with(this).resumeRequests();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unsubscribing here leaves each subscription in the isUnsubscribed state, which the
        // subscribe methods check before making a new one.
        if (activitySubscription != null) {
            activitySubscription.unsubscribe();
        }
        if (fragmentSubscription != null) {
            fragmentSubscription.unsubscribe();
        }
        if (shareSubscription != null) {
            shareSubscription.unsubscribe();
        }
        Analytics.getInstance().endPage(getClass());
        Analytics.getInstance().onPause(this);
        Glide.with(this).pauseRequests();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Glide.with(this).onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends every subscription added through addSubscription.
        if (subscriptions != null) {
            subscriptions.unsubscribe();
        }
    }

    private void subscribeActivityChanges() {
        // Assigned on every resume without the isUnsubscribed check used by the two methods below.
        activitySubscription = RxBus.DEFAULT.observe(Message.class)
                .filter(new Func1<Message, Boolean>() {
                    @Override
                    public Boolean call(Message message) {
                        // Message codes are the navigation enum's ordinals, so reordering that
                        // enum changes which code each listener accepts.
                        return message.what == AppSettings.NavigationAction.CHANGE_ACTIVITY.ordinal();
                    }
                })
                .map(new Func1<Message, Intent>() {
                    @Override
                    public Intent call(Message message) {
                        // The sender must put an Intent in obj for this code; any other object
                        // throws ClassCastException here.
                        return (Intent) message.obj;
                    }
                })
                .subscribe(new Action1<Intent>() {
                    @Override
                    public void call(Intent intent) {
                        startActivity(intent);
                        // Enter animation only; zero leaves the outgoing activity without an
                        // animation.
                        overridePendingTransition(R.anim.slide_in_bottom, 0);
                    }
                });
    }

    private void subscribeFragmentChanges() {
        // Subscribes only if there is no subscription yet or the last one was ended.
        if (fragmentSubscription == null || fragmentSubscription.isUnsubscribed()) {
            fragmentSubscription = RxBus.DEFAULT.observe(Message.class)
                    .filter(new Func1<Message, Boolean>() {
                        @Override
                        public Boolean call(Message message) {
                            return message.what == AppSettings.NavigationAction.CHANGE_FRAGMENT.ordinal();
                        }
                    })
                    .map(new Func1<Message, BaseFragment>() {
                        @Override
                        public BaseFragment call(Message message) {
                            return (BaseFragment) message.obj;
                        }
                    })
                    .subscribe(new Action1<BaseFragment>() {
                        @Override
                        public void call(BaseFragment fragment) {
                            // Fragments are dropped when this screen has no container or no
                            // navigator.
                            if (getFragmentContainerId() != 0 && fragmentSwitcher != null) {
                                fragmentSwitcher.replaceFragmentAuto(fragment);
                            }
                        }
                    });
        }
    }

    private void subscribeShareDialog() {
        if (shareSubscription == null || shareSubscription.isUnsubscribed()) {
            shareSubscription = RxBus.DEFAULT.observe(Message.class)
                    .filter(new Func1<Message, Boolean>() {
                        @Override
                        public Boolean call(Message message) {
                            return message.what == AppSettings.NavigationAction.SHOW_SHARE_DIALOG.ordinal();
                        }
                    })
                    .map(new Func1<Message, ShareDialogFragment>() {
                        @Override
                        public ShareDialogFragment call(Message message) {
                            return (ShareDialogFragment) message.obj;
                        }
                    }).subscribe(new Action1<ShareDialogFragment>() {
                        @Override
                        public void call(ShareDialogFragment fragment) {
                            FragmentManager manager = getSupportFragmentManager();
                            // The fixed tag names the dialog in the fragment manager.
                            VdsAgent.showDialogFragment(fragment, manager, "ShareDialogFragment");
                        }
                    });
        }
    }

    /*
     * Helper Methods
     */

    @IdRes
    public int getFragmentContainerId() {
        // Zero unless a subclass overrides this or setFragmentContainerId was called.
        return fragmentContainerId;
    }

    public void setFragmentContainerId(@IdRes int viewResId) {
        fragmentContainerId = viewResId;
        // Always builds a new navigator, replacing any made in onCreate.
        fragmentSwitcher = new FragmentNavigator(this, viewResId);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T findView(@IdRes int viewResId) {
        // The cast is unchecked, so a wrong target type fails with ClassCastException where the
        // caller assigns the result.
        return (T) findViewById(viewResId);
    }

    public void addSubscription(Subscription subscription) {
        subscriptions.add(subscription);
    }

    /**
     * Must run after setContentView. If the layout has no toolbar, the field stays null and the
     * lookup is tried again on each call.
     */
    protected void initToolbar() {
        if (toolbar == null) {
            toolbar = (Toolbar)findView(R.id.toolbar);
            if (toolbar != null) {
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        onToolbarNavigationClick(v);
                    }
                });
            }
            // Runs skin theming again now that the toolbar can be themed; it runs even when no
            // toolbar was found.
            applySkin();
        }
        // The title view is looked up only once a toolbar exists, and only once.
        if (toolbar != null && toolbarTitle == null) {
            toolbarTitle = (TextView)findView(R.id.toolbar_title);
        }
    }

    protected void onToolbarNavigationClick(View v) {
        // Default action closes the screen; subclasses override this to add behavior.
        finish();
    }

    public void setToolbarTitleRes(@StringRes int resId) {
        // Every toolbar setter calls initToolbar first, so callers need no separate init; without
        // a toolbar each setter does nothing.
        initToolbar();
        if (toolbarTitle != null) {
            toolbarTitle.setText(resId);
        }
    }

    public void setToolbarTitle(String title) {
        initToolbar();
        if (toolbarTitle != null) {
            toolbarTitle.setText(title);
        }
    }

    /**
     * View.setBackground needs API 16, hence the target annotation.
     */
    @TargetApi(16)
    public void setToolbarBackground(Drawable drawable) {
        initToolbar();
        if (toolbar != null) {
            toolbar.setBackground(drawable);
        }
    }

    public void setToolbarBackgroundColor(int color) {
        initToolbar();
        if (toolbar != null) {
            toolbar.setBackgroundColor(color);
        }
    }

    public void setToolbarBackgroundRes(@DrawableRes int resId) {
        initToolbar();
        if (toolbar != null) {
            toolbar.setBackgroundResource(resId);
        }
    }

    public void setToolbarNavigationIconRes(@DrawableRes int resId) {
        initToolbar();
        if (toolbar != null) {
            toolbar.setNavigationIcon(resId);
        }
    }

    public void setToolbarNavigationIcon(Drawable drawable) {
        initToolbar();
        if (toolbar != null) {
            toolbar.setNavigationIcon(drawable);
        }
    }

    public void inflateToolbarMenu(@MenuRes int menuResId) {
        initToolbar();
        if (toolbar != null) {
            toolbar.inflateMenu(menuResId);
        }
    }

    public void setToolbarMenuItemClickListener(Toolbar.OnMenuItemClickListener onMenuItemClickListener) {
        initToolbar();
        if (toolbar != null) {
            toolbar.setOnMenuItemClickListener(onMenuItemClickListener);
        }
    }

    public Menu getToolbarMenu() {
        initToolbar();
        if (toolbar != null) {
            return toolbar.getMenu();
        } else {
            // Callers must handle null when the layout has no toolbar.
            return null;
        }
    }

    public void showToast(String text, int duration) {
        // Null or empty text shows nothing; the resource-id versions below have no such check.
        if (!TextUtils.isEmpty(text)) {
            VdsAgent.showToast(Toast.makeText(this, text, duration));
        }
    }

    public void showShortToast(String text) {
        showToast(text, Toast.LENGTH_SHORT);
    }

    public void showLongToast(String text) {
        showToast(text, Toast.LENGTH_LONG);
    }

    public void showToastRes(@StringRes int textRes, int duration) {
        VdsAgent.showToast(Toast.makeText(this, textRes, duration));
    }

    public void showShortToastRes(@StringRes int textRes) {
        showToastRes(textRes, Toast.LENGTH_SHORT);
    }

    public void showLongToastRes(@StringRes int textRes) {
        showToastRes(textRes, Toast.LENGTH_LONG);
    }

    public void applySkin() {
        // Order: toolbar theme, then status bar, then the night overlay on top.
        SkinThemeHelper.applyToolbarTheme(toolbar);
        SkinThemeHelper.applyStatusBarTheme(this);
        applyNightShade();
    }

    private void applyNightShade() {
       if (AppSettings.isNightModeOn()) {
           // Any earlier shade is removed first, so calling this again keeps at most one overlay
           // in the window.
           if (shadeView != null) {
               ((ViewGroup)getWindow().getDecorView()).removeView(shadeView);
               shadeView = null;
           }
           shadeView = new View(this);
           shadeView.setBackgroundColor(getResources().getColor(R.color.night_skin_shade));
           // Match-parent size, added last to the decor view, so it covers the whole window
           // including the content.
           ViewGroup.LayoutParams layParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
           shadeView.setLayoutParams(layParams);
           ((ViewGroup)getWindow().getDecorView()).addView(shadeView);
       } else {
           // With night mode off, a shade left over from an earlier call is removed.
           if (shadeView != null) {
               ((ViewGroup)getWindow().getDecorView()).removeView(shadeView);
               shadeView = null;
           }
       }
    }

}
