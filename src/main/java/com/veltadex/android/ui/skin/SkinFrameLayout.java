package com.veltadex.android.ui.skin;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout with the day/night skin in its drawable state (state_skin_light or
 * state_skin_night).
 * SkinThemeHelper.refreshViewTree re-applies it.
 */
public class SkinFrameLayout extends FrameLayout {

    public SkinFrameLayout(Context context) {
        super(context);
    }

    public SkinFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SkinFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        return mergeDrawableStates(super.onCreateDrawableState(extraSpace + 1),
                SkinThemeHelper.getSkinStateSet());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A view kept off the window (a recycled list row) may have missed a skin change.
        refreshDrawableState();
    }
}
