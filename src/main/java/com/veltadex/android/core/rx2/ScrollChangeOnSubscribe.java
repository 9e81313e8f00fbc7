/*
 * Bridges NestedScrollView scroll callbacks into an Observable: subscribing installs a listener
 * that forwards each scroll change as an event, and unsubscribing removes it again.
 */
package com.veltadex.android.core.rx2;

import android.support.v4.widget.NestedScrollView;

import com.jakewharton.rxbinding.view.ViewScrollChangeEvent;

import rx.Observable;
import rx.Subscriber;

final class ScrollChangeOnSubscribe implements Observable.OnSubscribe<ViewScrollChangeEvent> {
    final NestedScrollView view;

    ScrollChangeOnSubscribe(NestedScrollView view) {
        this.view = view;
    }

    @Override public void call(final Subscriber<? super ViewScrollChangeEvent> subscriber) {
        // Subscription has to happen on the main thread, because the view is touched here; the
        // check throws when called from any other thread.
        rx.android.MainThreadSubscription.verifyMainThread();
        final NestedScrollView.OnScrollChangeListener listener = new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView nestedScrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                if (!subscriber.isUnsubscribed()) {
                    subscriber.onNext(ViewScrollChangeEvent.create(view, scrollX, scrollY, oldScrollX, oldScrollY));
                }
            }
        };
        // The view keeps a single listener of this type, so this replaces any listener set before,
        // including one from an earlier subscription.
        view.setOnScrollChangeListener(listener);
        subscriber.add(new rx.android.MainThreadSubscription() {
            @Override protected void onUnsubscribe() {
                // The cast picks NestedScrollView's overload over View's, which a bare null would
                // make ambiguous; clearing removes whichever listener is current at that time.
                view.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) null);
            }
        });
    }
}
