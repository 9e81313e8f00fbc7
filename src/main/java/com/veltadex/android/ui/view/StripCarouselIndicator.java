/*
 * Draws one rounded bar per carousel item, centered horizontally and resting on the bottom
 * padding, with the selected item's bar in the active color. The carousel drives it through
 * onIndicatorSelected, which stores the index and count and redraws; scroll updates are ignored.
 * Bar sizes and colors come from density-scaled defaults unless styled attributes override them.
 */
package com.veltadex.android.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.veltadex.android.R;

public class StripCarouselIndicator extends View implements CarouselLayout.CarouselIndicator {

    private Paint paint = new Paint();
    private RectF rect = new RectF();

    private static final float DEFAULT_DOT_RADIUS = 2;
    private static final float DEFAULT_DOT_WIDTH = 12.5f;
    private static final float DEFAULT_DOT_GAP = 7.5f;
    /**
     * Default color for bars that are not selected.
     */
    private static final int DEFAULT_COLOR = Color.parseColor("#ADADAD");

    private int count;
    private int currentIndex = 0;

    private int inactiveColor;
    private int activeColor;
    private float dotRadius;
    private float dotWidth;
    private float dotGap;

    public StripCarouselIndicator(Context context) {
        this(context, null);
    }

    public StripCarouselIndicator(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // The defaults are in dp and are multiplied by density; at density 2, bars are 25 px wide
        // and 4 px tall, with 15 px gaps.
        float density = context.getResources().getDisplayMetrics().density;
        this.count = 0;
        this.inactiveColor = DEFAULT_COLOR;
        this.activeColor = context.getResources().getColor(R.color.colorPrimary);
        this.dotRadius = DEFAULT_DOT_RADIUS * density;
        this.dotWidth = DEFAULT_DOT_WIDTH * density;
        this.dotGap = DEFAULT_DOT_GAP * density;
        if (attrs != null) {
            // Attributes are read by index from the StripCarouselIndicator styleable, and each
            // falls back to the value already set above.
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.StripCarouselIndicator);
            this.count = ta.getInt(5, 0);
            this.inactiveColor = ta.getInt(0, this.inactiveColor);
            this.activeColor = ta.getInt(1, this.activeColor);
            this.dotRadius = ta.getDimension(2, this.dotRadius);
            this.dotWidth = ta.getDimension(3, this.dotWidth);
            this.dotGap = ta.getDimension(4, this.dotGap);
            // The TypedArray is recycled once all values have been copied into fields.
            ta.recycle();
        }
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
    }

    public void setIndicatorCount(int count) {
        if (this.count != count) {
            this.count = count;
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An exact height is kept as given; otherwise the height is made exactly one bar
        // (dotRadius) plus the vertical padding.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) dotRadius + getPaddingTop() + getPaddingBottom(), MeasureSpec.EXACTLY);
            measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Example: 3 bars of width 25 with gap 15 span 3 * 40 - 15 = 105, so drawing starts at
        // (width - 105) / 2.
        float totalWidth = count * (dotWidth + dotGap) - dotGap;
        float x = (getMeasuredWidth() - totalWidth) / 2;
        // Each bar is dotRadius tall, so starting dotRadius above the bottom padding makes its
        // bottom edge sit on that padding.
        float y = getMeasuredHeight() - getPaddingBottom() - dotRadius;
        for (int i = 0; i < count; i++) {
            int color = (currentIndex == i) ? activeColor : inactiveColor;
            paint.setColor(color);
            rect.set(x, y, x  + dotWidth, y + dotRadius);
            canvas.drawRoundRect(rect, dotRadius, dotRadius, paint);
            x += (dotWidth + dotGap);
        }
    }

    @Override
    public void onIndicatorScrolled(int currentItem, int currentItemOffset, float totalOffset) {
    }

    @Override
    public void onIndicatorSelected(int currentItem, int itemCount, Object selectedItem) {
        // setIndicatorCount invalidates only when the count changes, so the extra invalidate
        // covers a change of selection alone.
        this.currentIndex = currentItem;
        setIndicatorCount(itemCount);
        invalidate();
    }


}
