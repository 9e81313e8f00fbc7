package com.veltadex.android.core.rx2;

import android.support.v4.widget.NestedScrollView;

import com.jakewharton.rxbinding.b.x;

import e.g_2;
import e.n;

/**
 * Emits one event per scroll change of a single NestedScrollView.
 */
final class ScrollChangeOnSubscribe implements g_2.a_2<x> {
    final NestedScrollView view;

    ScrollChangeOnSubscribe(NestedScrollView view) {
        this.view = view;
    }

    @Override public void a(final n<? super x> subscriber) {
        e.a.b_2.c();
        final NestedScrollView.OnScrollChangeListener listener = new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView nestedScrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                if (!subscriber.b()) {
                    subscriber.a_(x.a(view, scrollX, scrollY, oldScrollX, oldScrollY));
                }
            }
        };
        // NestedScrollView holds only one such listener, so subscribing again replaces the
        // listener an earlier subscriber installed.
        view.setOnScrollChangeListener(listener);
        subscriber.a(new e.a.b_2() {
            @Override protected void a() {
                // Clears the listener outright, so this also removes any listener set on the view
                // after this subscription.
                view.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) null);
            }
        });
    }
}
