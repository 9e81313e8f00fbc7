package com.veltadex.android.ui.skin;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView with the day/night skin in its drawable state (state_skin_light or state_skin_night).
 * SkinThemeHelper.refreshViewTree re-applies it.
 */
public class SkinImageView extends ImageView {

    public SkinImageView(Context context) {
        super(context);
    }

    public SkinImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SkinImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SkinImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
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
