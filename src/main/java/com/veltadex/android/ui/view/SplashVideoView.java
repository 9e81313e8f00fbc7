/*
 * Sizes a video view to the full display width with a height of 1.5 times that width, whatever the
 * parent asks for.
 */
package com.veltadex.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;

public class SplashVideoView extends VideoView {

    private int width;
    private int height;

    public SplashVideoView(Context context) {
        super(context);
        initSize();
    }

    public SplashVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSize();
    }

    public SplashVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initSize();
    }

    private void initSize() {
        width = getContext().getResources().getDisplayMetrics().widthPixels;
        // Example: a 1080-pixel-wide display gives a height of 1620 pixels.
        height = (int) (width * 3f / 2f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both measure specs are ignored; the size is computed once at construction.
        setMeasuredDimension(width, height);
    }
}
