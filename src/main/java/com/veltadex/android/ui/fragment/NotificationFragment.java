/*
 * Shows the signed-in user's notifications in a paged RecyclerView, in one of two modes picked by
 * showAll: getNotifications or getNotificationsAfter on AuthManager. setupViews reads the
 * argument, builds the list, loads the first page and listens on RxBus for the show-all navigation
 * action. onHiddenChanged either reloads in default mode or, when logged out, sends the user to
 * LoginActivity. Both loaders share one subscription field, so while a request started here is
 * running, another call only toasts. A short first page or an empty later page triggers
 * markNotificationsRead, and an empty later page also stops paging.
 */
package com.veltadex.android.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.veltadex.android.AppSettings;
import com.veltadex.android.R;
import com.veltadex.android.core.net.ApiErrorConsumer;
import com.veltadex.android.core.rx.RxBus;
import com.veltadex.android.core.rx.message.StateMessage;
import com.veltadex.android.core.util.DebugLog;
import com.veltadex.android.model.Notification;
import com.veltadex.android.server.AuthManager;
import com.veltadex.android.ui.activity.LoginActivity;
import com.veltadex.android.ui.adapter.NotificationAdapter;
import com.veltadex.android.ui.view.helper.ToolbarHelper;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

import java.util.List;

public class NotificationFragment extends BaseFragment {

    /**
     * Argument key under which newInstance stores showAll and readArguments reads it back.
     */
    private static final String SHOW_ALL_KEY = "show_all";
    /**
     * Picks the endpoint for both loaders, with true using getNotificationsAfter. Set from the
     * argument, set true by the bus action and reset to false each time the fragment is shown
     * again.
     */
    private boolean showAll = false;
    private NotificationAdapter adapter;
    private LinearLayoutManager layoutManager;
    /**
     * Gates loadMoreNotifications. An empty or null later page clears it, and only a new
     * loadNotifications sets it again.
     */
    private boolean hasMore = true;
    /**
     * Latest request from either loader. RxJava unsubscribes a subscriber after onCompleted or
     * onError, so isUnsubscribed() turns true once that request ends.
     */
    private Subscription subscription;
    private ToolbarHelper toolbarHelper = new ToolbarHelper();
    /**
     * Keeps showAll in the fragment arguments, so the value is there again when the framework
     * recreates the fragment.
     */
    public static NotificationFragment newInstance(boolean showAll) {
        NotificationFragment fragment = new NotificationFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(SHOW_ALL_KEY, showAll);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_notification;
    }

    @Override
    protected void setupViews() {
        // Must run before setupRecyclerView, whose first load already reads showAll.
        readArguments();
        setupRecyclerView();
        toolbarHelper.bindToolbar(this, rootView, R.id.home_toolbar, "消息");
        // Paired with unsubscribe in onDestroy.
        toolbarHelper.subscribe();
        // The first show adds the fragment, which calls no onHiddenChanged: it too clears the badge.
        RxBus.DEFAULT.post(new StateMessage());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        toolbarHelper.unsubscribe();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            StateMessage message = new StateMessage();
            message.position = 0;
            RxBus.DEFAULT.post(message);
            // Logged-out users get a toast and the login screen, and no request is made. Otherwise
            // the list reloads in default mode, dropping a show-all view set earlier.
            if (!AuthManager.getInstance().isLoggedIn()) {
                showShortMessageRes(R.string.error_not_logged_in);
                startActivity(new Intent(getContext(), LoginActivity.class));
            } else {
                showAll = false;
                loadNotifications();
            }
        }
    }

    private void readArguments() {
        // Without arguments, showAll keeps its default of false.
        if (getArguments() != null) {
            showAll = getArguments().getBoolean(SHOW_ALL_KEY, false);
        }
    }

    private void setupRecyclerView() {
        RecyclerView recyclerView = findView(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new NotificationAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Loads more when scrolling stops within the last five items. With 40 loaded,
                    // last visible position 35 passes (35 >= 35) and 34 does not. With fewer than
                    // 5 items the bound is negative, so every idle state qualifies.
                    int position = layoutManager.findLastVisibleItemPosition();
                    if (position >= adapter.getNotificationCount() - 5) {
                        loadMoreNotifications();
                    }
                }
            }
        });

        // Runs after the adapter is set, since onNext writes into it.
        loadNotifications();

        // reload with all notifications when the bus asks to show them all
        addSubscription(RxBus.DEFAULT.observe(Message.class)
                .filter(new Func1<Message, Boolean>() {
                    @Override
                    public Boolean call(Message message) {
                        // Matches by comparing what with the enum constant's ordinal, so sender
                        // and receiver must agree on that enum's order.
                        return  message.what == AppSettings.NavigationAction.SHOW_ALL_NOTIFICATIONS.ordinal();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(Object o) {
                        // Cancels any running request so the guard in loadNotifications lets the
                        // show-all load start instead of toasting. The cancelled request's result
                        // is dropped.
                        if (subscription != null) {
                            subscription.unsubscribe();
                        }
                        showAll = true;
                        loadNotifications();
                    }
                })
        );

    }

    /**
     * Loads the first page, at offset 0. A new request starts only when there is no subscription
     * yet or the held one's isUnsubscribed() returns true; otherwise a toast says data is still
     * being fetched.
     */
    private void loadNotifications() {
        if (subscription != null && !subscription.isUnsubscribed()) {
            showShortMessageRes(R.string.info_data_fetching);
        } else {
            // A fresh first page re-enables paging that an earlier empty page had stopped.
            hasMore = true;
            Observable<List<Notification>> observable = showAll ?
                    AuthManager.getInstance().getNotificationsAfter(0) :
                    AuthManager.getInstance().getNotifications(0);

            // doOnNext sits before observeOn, so this check runs on the thread the request emits
            // on, before the adapter gets the page.
            subscription = observable.doOnNext(new Action1<List<Notification>>() {
                @Override
                public void call(List<Notification> notifications) {
                    // A first page under 20 items, including an empty one, is taken as the last:
                    // 12 items triggers markNotificationsRead, 20 does not, and a null page
                    // triggers nothing. The mark-read call is not held in subscription.
                    if (notifications != null && notifications.size() < 20) {
                        DebugLog.info(NotificationFragment.this, "There're no more unread notifications, mark all as read.");
                        AuthManager.getInstance().markNotificationsRead().subscribe(new Subscriber<Object>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                e.printStackTrace();
                            }

                            @Override
                            public void onNext(Object o) {

                            }
                        });
                    }
                }
            })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Subscriber<List<Notification>>() {

                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    // handleApiError reports whether it dealt with the error. Only errors it
                    // leaves unhandled are printed and shown as a network error.
                    if (!ApiErrorConsumer.handleApiError(e)) {
                        e.printStackTrace();
                        showShortMessageRes(R.string.error_network_error);
                    }
                }

                @Override
                public void onNext(List<Notification> notifications) {
                    if (adapter != null) {
                        // setNotifications takes the whole page, so a reload replaces pages
                        // appended earlier.
                        adapter.setNoMoreData(showAll);
                        adapter.setNotifications(notifications);
                    }
                }
            });
            addSubscription(subscription);
        }
    }

    /**
     * Fetches the next page, with the current adapter count as the offset. Once an empty page has
     * cleared hasMore, this returns at once until the next first page.
     */
    private void loadMoreNotifications() {
        if (!hasMore) {
            return;
        }
        // Same single-request guard as loadNotifications, so a scroll during a first-page load
        // only toasts.
        if (subscription != null && !subscription.isUnsubscribed()) {
            showShortMessageRes(R.string.info_data_fetching);
        } else {
            // The offset is the number already shown: with 40 notifications loaded, the next
            // request starts at offset 40.
            Observable<List<Notification>> observable = showAll ?
                    AuthManager.getInstance().getNotificationsAfter(adapter.getNotificationCount()) :
                    AuthManager.getInstance().getNotifications(adapter.getNotificationCount());

            subscription = observable.doOnNext(new Action1<List<Notification>>() {
                @Override
                public void call(List<Notification> notifications) {
                    // Unlike the first page, only a null or empty page counts as the end here.
                    if (notifications == null || notifications.size() == 0) {
                        DebugLog.info(NotificationFragment.this, "There're no more unread notifications, mark all as read.");
                        AuthManager.getInstance().markNotificationsRead().subscribe(new Subscriber<Object>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                e.printStackTrace();
                            }

                            @Override
                            public void onNext(Object o) {

                            }
                        });
                    }
                }
            })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<List<Notification>>() {

                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            if (!ApiErrorConsumer.handleApiError(e)) {
                                e.printStackTrace();
                                showShortMessageRes(R.string.error_network_error);
                            }
                        }

                        @Override
                        public void onNext(List<Notification> notifications) {
                            // An empty page stops paging until the next loadNotifications, and a
                            // non-empty one is appended after the existing items.
                            if (notifications == null || notifications.size() == 0) {
                                hasMore = false;
                            } else if (adapter != null) {
                                adapter.appendNotifications(notifications);
                            }
                        }
                    });
            addSubscription(subscription);
        }
    }
}
