/*
 * Frame layout that listens to tab scroll edges and, while showArrow is set, paints an arrow over
 * its right end. It draws after its children a strip in the background color behind the arrow,
 * plus a gradient that fades the tabs into that strip. The strip color is taken from the current
 * ColorDrawable background when there is one. onScrollEdge switches the arrow on or off and only
 * redraws when the value changes.
 */
package com.veltadex.android.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import com.veltadex.android.R;
import com.veltadex.android.ui.skin.SkinFrameLayout;

public class MainCategoryTabContainer extends SkinFrameLayout implements ExtTabLayout.ScrollStateListener {

    private static final int ARROW_WIDTH_DP = 30;
    private static final int ARROW_GAP_DP = 12;

    /**
     * As an ARGB int, -1 is 0xFFFFFFFF (opaque white), so this is the strip color until a
     * ColorDrawable background is found.
     */
    private static final int NO_COLOR = -1;

    private float arrowWidth;
    private float arrowGap;

    private int backgroundColor;
    private boolean showArrow;

    private Paint paint = new Paint();
    private RectF arrowRect = new RectF();

    public MainCategoryTabContainer(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        // The arrow shows from the start, before any scroll edge event arrives.
        showArrow = true;

        float density = context.getResources().getDisplayMetrics().density;
        arrowWidth = ARROW_WIDTH_DP * density;
        arrowGap = ARROW_GAP_DP * density;

        backgroundColor = NO_COLOR;
    }

    public MainCategoryTabContainer(@NonNull Context context) {
        this(context, null);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the children so the strip, gradient and arrow cover the tabs underneath.
        super.dispatchDraw(canvas);

        if (showArrow) {
            Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_svg_main_tab_arrow);
            if (drawable != null) {
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

                // The arrow's left edge sits arrowGap plus its own width in from the right.
                // Example: width 1080, a 48px arrow and a 36px gap give x = 996; it is centered
                // vertically.
                float translateX = getMeasuredWidth() - drawable.getIntrinsicWidth() - arrowGap;
                float translateY = (getMeasuredHeight() - drawable.getIntrinsicHeight()) / 2f;

                Drawable background = this.getBackground() != null ? this.getBackground().getCurrent() : null;
                // Non-color backgrounds leave the last found color (or NO_COLOR) in place.
                if (background instanceof ColorDrawable) {
                    backgroundColor = ((ColorDrawable) background).getColor();
                }

                // Fills from the arrow's left edge to the right edge over the full height, so tabs
                // do not show through behind the arrow.
                arrowRect.set(translateX, 0, getMeasuredWidth(), getMeasuredHeight());
                paint.setColor(backgroundColor);
                canvas.drawRect(arrowRect, paint);

                // draw gradient
                int saveCount = canvas.save();
                // Goes from the background color on the right to fully transparent on the left,
                // over arrowWidth pixels placed just left of the strip, so tabs fade out instead
                // of being cut off.
                GradientDrawable gradientDrawable = new GradientDrawable(
                        GradientDrawable.Orientation.RIGHT_LEFT,
                        new int[]{backgroundColor, 0x00FFFFFF});
                gradientDrawable.setBounds(0, 0, (int) arrowWidth, getMeasuredHeight());
                canvas.translate(translateX - (int) arrowWidth, 0);
                gradientDrawable.draw(canvas);
                canvas.restoreToCount(saveCount);

                // draw arrow
                saveCount = canvas.save();
                canvas.translate(translateX, translateY);
                drawable.draw(canvas);
                canvas.restoreToCount(saveCount);
            }
        }
    }

    @Override
    public void onScrollEdge(boolean showArrow) {
        // No redraw when the state is unchanged, since scroll callbacks can repeat the same value.
        if (this.showArrow == showArrow) {
            return;
        }

        this.showArrow = showArrow;
        invalidate();
    }
}
