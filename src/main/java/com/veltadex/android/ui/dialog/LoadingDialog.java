/*
 * Builds a small spinner-only dialog in code, with no layout file. The three constructors only
 * forward to Dialog, so the theme and cancel behaviour come from whichever one the caller uses.
 * All of the visual setup happens once, in onCreate: the title feature is dropped first, then the
 * window background is chosen, then a fixed-size ProgressBar is placed inside a fixed-size
 * FrameLayout.
 */
package com.veltadex.android.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.veltadex.android.AppSettings;
import com.veltadex.android.R;
import com.veltadex.android.core.util.DensityUtil;

/**
 * Untitled dialog with a centered progress bar. Its background is chosen by
 * AppSettings.isNightModeOn().
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context);
    }

    protected LoadingDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public LoadingDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView below, because Android
        // rejects window feature requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (AppSettings.isNightModeOn()) {
            getWindow().setBackgroundDrawableResource(R.drawable.bg_base_dialog_night);
        } else {
            getWindow().setBackgroundDrawableResource(R.drawable.bg_base_dialog);
        }
        // Sizes are given in dp and converted to pixels here, so the box keeps the same physical
        // size on any screen; for example, at a density of 2 the 50 dp bar becomes 100 px and the
        // 150 dp box becomes 300 px.
        int milLoading = DensityUtil.dpToPx(getContext(), 50);
        int milContainer = DensityUtil.dpToPx(getContext(), 150);

        ProgressBar loadingBar = new ProgressBar(getContext());
        loadingBar.setIndeterminate(false);
        FrameLayout container = new FrameLayout(getContext());
        container.addView(loadingBar,
                new FrameLayout.LayoutParams(milLoading, milLoading, Gravity.CENTER));
        setContentView(container, new ViewGroup.LayoutParams(milContainer, milContainer));
        // WRAP_CONTENT lets the window shrink to the 150 dp container instead of the default
        // dialog width.
        getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

    }
}
