/*
 * Validates a NestedScrollView and wraps it in a ScrollChangeOnSubscribe, so each subscription
 * receives that view's scroll changes as ViewScrollChangeEvent values.
 */
package com.veltadex.android.core.rx2;

import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.v4.widget.NestedScrollView;

import com.jakewharton.rxbinding.view.ViewScrollChangeEvent;

import rx.Observable;

public final class NestedScrollViewEvents {

    @CheckResult
    @NonNull
    public static Observable<ViewScrollChangeEvent> scrollChangeEvents(@NonNull NestedScrollView view) {
        com.jakewharton.rxbinding.internal.Preconditions.checkNotNull(view, "view == null");
        return Observable.create(new ScrollChangeOnSubscribe(view));
    }

    /**
     * Throwing here blocks instantiation even through reflection.
     */
    private NestedScrollViewEvents() {
        throw new AssertionError("No instances.");
    }
}
