/*
 * Lays out its children in one horizontal row, with equal gaps before the first child, between the
 * children and after the last. onMeasure lets LinearLayout measure as usual and then stores the
 * width left over, divided by child count plus one, in spacing. onLayout places the children left
 * to right using that value, so it depends on onMeasure having run first. For example, a width of
 * 700 with three children of 100 leaves 400, which gives four gaps of 100.
 */
package com.veltadex.android.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class CalendarDateLayout extends LinearLayout {
    /**
     * Written by onMeasure and read by onLayout. It is negative when the children are wider than
     * the layout, which makes them overlap.
     */
    private int spacing = 0;

    public CalendarDateLayout(Context context) {
        super(context);
        initLayout();
    }

    public CalendarDateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    public CalendarDateLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout();
    }

    @TargetApi(21)
    public CalendarDateLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initLayout();
    }

    private void initLayout() {
        setOrientation(HORIZONTAL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthSum = 0;
        for (int i = 0; i < getChildCount(); i++) {
            widthSum += getChildAt(i).getMeasuredWidth();
        }

        // The divisor is never zero: with no children it is 1 and spacing takes the whole width.
        spacing = (int) ((getMeasuredWidth() - widthSum) / (getChildCount() + 1f));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = spacing;
        // Every child is pinned to the top edge at its measured height. Gravity, padding and
        // margins play no part in placement.
        int top = 0;
        int right;
        int bottom;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            right = left + child.getMeasuredWidth();
            bottom = top + child.getMeasuredHeight();
            child.layout(left, top, right, bottom);

            left = right + spacing;
        }
    }
}
