/*
 * Sizes an image view so its height stays a fixed multiple of its width, using the same rules as
 * AspectFrameLayout. An exact width sets the height to width times the ratio. Otherwise an exact
 * height sets the width to height divided by the ratio. Any other specs go to the image view
 * unchanged. The ratio comes from the first attribute of the aspectRatio styleable and defaults to
 * 1.0. setAspectRatio changes it at run time.
 */
package com.veltadex.android.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.veltadex.android.R;
import com.veltadex.android.ui.skin.SkinImageView;

public class AspectImageView extends SkinImageView {
    private float aspectRatio = 1.0f;

    public AspectImageView(Context context) {
        // This constructor does not call loadAttributes, so the ratio stays 1.0 until
        // setAspectRatio is called.
        super(context);
    }

    public AspectImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs);
    }

    public AspectImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(context, attrs);
    }

    @TargetApi(21)
    public AspectImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        loadAttributes(context, attrs);
    }

    private void loadAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            // The attributes are read without the defStyleAttr and defStyleRes given to the
            // constructor, so a style passed there does not set the ratio.
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.aspectRatio);
            aspectRatio = array.getFloat(0, 1.0f);
            array.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // A width of 400 with ratio 0.75 gives an exact height of 300.
        if (widthMode == MeasureSpec.EXACTLY) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = (int) (w * aspectRatio);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        if (heightMode == MeasureSpec.EXACTLY) {
            int h = MeasureSpec.getSize(heightMeasureSpec);
            // An exact height of 300 with ratio 0.75 gives a width of 400, truncated by the int
            // cast.
            int w = (int) (h / aspectRatio);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * requestLayout makes onMeasure run again with the new ratio, and postInvalidate queues a
     * redraw.
     */
    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
        requestLayout();
        postInvalidate();
    }
}
