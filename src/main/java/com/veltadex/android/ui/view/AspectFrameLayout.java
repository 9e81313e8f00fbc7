/*
 * Sizes a frame layout so its height stays a fixed multiple of its width. When the parent fixes
 * the width, the height becomes width times the ratio. When only the height is fixed, the width
 * becomes height divided by the ratio. In every other case the parent's specs pass through
 * unchanged. The ratio comes from the first attribute of the AspectFrameLayout styleable at
 * inflation and defaults to 1.0.
 */
package com.veltadex.android.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.veltadex.android.R;
import com.veltadex.android.ui.skin.SkinFrameLayout;

public class AspectFrameLayout extends SkinFrameLayout {
    private float aspectRatio = 1.0f;

    public AspectFrameLayout(Context context) {
        super(context);
        // With no attribute set, loadAttributes does nothing and the ratio stays 1.0, a square.
        loadAttributes(context, null);
    }

    public AspectFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs);
    }

    private void loadAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectFrameLayout);
            // Index 0 is the styleable's first attribute; 1.0 is used when the layout XML leaves
            // it out.
            aspectRatio = array.getFloat(0, 1.0f);
            array.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // An exact width wins even when the height is also exact, so any fixed height from the
        // parent is replaced.
        if (widthMode == MeasureSpec.EXACTLY) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            // The cast truncates: a width of 301 with ratio 0.5 gives 150.5, measured as 150.
            int h = (int) (w * aspectRatio);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        if (heightMode == MeasureSpec.EXACTLY) {
            int h = MeasureSpec.getSize(heightMeasureSpec);
            // With ratio 0.5, an exact height of 200 gives a width of 400.
            int w = (int) (h / aspectRatio);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // AT_MOST and UNSPECIFIED on both axes leave the ratio unapplied, so the frame measures
        // like a plain FrameLayout.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setAspectRatio(float aspectRatio) {
        // The new ratio is read only in onMeasure, so the view is measured again.
        this.aspectRatio = aspectRatio;
        requestLayout();
        postInvalidate();
    }
}
