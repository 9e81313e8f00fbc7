package com.veltadex.android.ui.skin;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * ViewGroup with the day/night skin in its drawable state (state_skin_light or state_skin_night).
 * SkinThemeHelper.refreshViewTree re-applies it. It draws itself: onDraw runs without a background.
 */
public abstract class SkinViewGroup extends ViewGroup {

    public SkinViewGroup(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public SkinViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public SkinViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SkinViewGroup(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setWillNotDraw(false);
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
