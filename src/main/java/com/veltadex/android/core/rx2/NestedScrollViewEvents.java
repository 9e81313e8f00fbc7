package com.veltadex.android.core.rx2;

import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.v4.widget.NestedScrollView;

import com.jakewharton.rxbinding.b.x;

import e.g_2;

public final class NestedScrollViewEvents {

    @CheckResult
    @NonNull
    public static g_2<x> scrollChangeEvents(@NonNull NestedScrollView view) {
        // Fails at once with "view == null" rather than later, when the listener is attached.
        com.jakewharton.rxbinding.a.b_2.a(view, "view == null");
        return g_2.a(new ScrollChangeOnSubscribe(view));
    }

    private NestedScrollViewEvents() {
        // Throws even under reflection, so the class is only a holder for static factories.
        throw new AssertionError("No instances.");
    }
}
