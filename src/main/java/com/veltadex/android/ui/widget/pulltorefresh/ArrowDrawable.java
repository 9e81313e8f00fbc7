/*
 * Draws a pull-to-refresh indicator made of two opposing arrows that curl into a circle, with the
 * refresh layout feeding it drag distance through moveOffset and pull fraction through
 * setProgress. onBoundsChange must run before draw, because it builds the clip square and the
 * centre point from the layout's final offset. From progress 0 to 0.5 the two straight arrows
 * slide in from above and below. From 0.5 to 1 their shafts bend into arcs. start makes draw keep
 * rotating the shape and schedule itself again until stop clears the running flag.
 */
package com.veltadex.android.ui.widget.pulltorefresh;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.TypedValue;

public class ArrowDrawable extends BaseRefreshDrawable {
    final Paint paint;

    /**
     * Sweep in degrees that each arc reaches at full progress; arrowLength is the length of an arc
     * of this sweep, so when a shaft has fully become arc the stroke is still the same length.
     */
    final float arcSweep = 153;
    RectF arcRect;
    float arcWidth;

    float progress;
    final float radius;
    final float strokeWidth;
    final float arrowLength;
    final float arrowHeadSize;
    final float arrowAngle;
    final float arrowDx;
    final float arrowDy;

    /**
     * Running sum of the y deltas given to moveOffset; draw shifts the canvas down by half of it,
     * using integer division.
     */
    int currentOffset;
    float finalOffset;

    boolean running;

    float rotation;

    float centerX, centerY;

    public ArrowDrawable(Context context, PullToRefreshLayout layout) {
        super(context, layout);

        radius = dpToPx(12);

        // length of a 153 degree arc of the circle
        arrowLength = (float) (2 * Math.PI * 153 / 360 * radius);
        strokeWidth = dpToPx(3);
        
         // With a density of 1, radius is 12 and arrowLength is about 32.04, so the head size is
         // (int) 4.8 = 4 pixels.
         arrowHeadSize = (int) (arrowLength * 0.15);
         arrowAngle = 0.43633232f;
        // Width and height of each arrowhead stroke, from the sine and cosine of arrowAngle taken
        // in radians and truncated to whole pixels.
        arrowDx = (int) (arrowHeadSize * Math.sin(arrowAngle));
        arrowDy = (int) (arrowHeadSize * Math.cos(arrowAngle));

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);

        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);

        paint.setColor(Color.GRAY);
    }


    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        finalOffset = getRefreshLayout().getFinalOffset();

        // The clip is a square whose side is finalOffset, centred horizontally and centred
        // vertically on bounds.top, so half of it starts above the bounds; draw's translation by
        // currentOffset / 2 brings it fully into view once currentOffset reaches finalOffset.
        arcWidth = finalOffset;
        arcRect = new RectF(bounds.width() / 2 - arcWidth / 2, bounds.top - finalOffset / 2,
                bounds.width() / 2 + arcWidth / 2, bounds.top + finalOffset / 2);

        centerX = arcRect.centerX();
        centerY = arcRect.centerY();
    }

    @Override
    public void setProgress(float progress) {
        this.progress = progress;
        invalidateSelf();
    }

    @Override
    public void setColorSchemeColors(int[] colors) {
        if (colors != null && colors.length > 0) {
            paint.setColor(colors[0]);
        }
    }

    @Override
    public void moveOffset(int y) {
        currentOffset += y;
        invalidateSelf();
    }

    @Override
    public void start() {
        running = true;
        rotation = 0.f;
        invalidateSelf();
    }

    @Override
    public void stop() {
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void draw(Canvas c) {
        c.save();
        c.translate(0, currentOffset / 2);
        c.clipRect(arcRect);
        // Over-pulling while idle spins the shape a full turn per extra finalOffset: with
        // finalOffset 100 and currentOffset 125 the deviation is 25, so the rotation is 0.25 * 360
        // = 90 degrees.
        if (currentOffset > finalOffset && !isRunning()) {
            float deviation = currentOffset - finalOffset;
            final float percent = deviation / finalOffset;
            c.rotate(360 * (percent), centerX, centerY);
        }

        if (isRunning()) {
            c.rotate(rotation, centerX, centerY);
            // Adds 10 degrees per frame and wraps to 0 once 360 is reached; invalidateSelf below
            // asks for the next frame, so the spin lasts only while running stays true.
            rotation = rotation < 360 ? rotation + 10 : 0;
            invalidateSelf();
        }

        // First half: inProgress goes from 0 to 1. The left shaft's head moves from centerY +
        // arrowLength up to centerY with its tail below it, and the right shaft mirrors this from
        // above. Both heads start at the shaft's leading end.
        if (progress <= 0.5f) {
            float inProgress = progress / 0.5f;
            float x = centerX - radius;
            float startY = centerY + arrowLength - arrowLength * inProgress;
            float stopY = startY + arrowLength;
            c.drawLine(x, startY, x, stopY, paint);
            c.drawLine(x, startY, x - arrowDx, startY + arrowDy, paint);
            x = centerX + radius;
            startY = centerY - arrowLength + arrowLength * inProgress;
            stopY = startY - arrowLength;
            c.drawLine(x, startY, x, stopY, paint);
            c.drawLine(x, startY, x + arrowDx, startY - arrowDy, paint);
        } else {
            // Second half: each straight tail shrinks by arrowLength * inProgress while its arc
            // grows by arcSweep * inProgress. At progress 0.5 this branch draws the same shafts
            // the first branch ends with, so the motion is continuous.
            float inProgress = (progress - 0.5f) / 0.5f;
            float x = centerX - radius;
            float startY = centerY;
            float stopY = startY + arrowLength - arrowLength * inProgress;
            c.drawLine(x, startY, x, stopY, paint);
            RectF r = new RectF(centerX - radius, centerY - radius, centerX + radius, centerY
                    + radius);
            c.drawArc(r, 180, arcSweep * inProgress, false, paint);
            x = centerX + radius;
            startY = centerY;
            stopY = startY - arrowLength + arrowLength * inProgress;
            c.drawLine(x, startY, x, stopY, paint);
            c.drawArc(r, 0, arcSweep * inProgress, false, paint);
            c.save();

            // Turning the canvas through the same sweep as the arcs carries the heads, drawn at
            // the arcs' start points, to the arcs' current ends; the nested save and restore keep
            // this rotation off the outer transform.
            c.rotate(arcSweep * inProgress, centerX, centerY);
            x = centerX - radius;
            startY = centerY;
            c.drawLine(x, startY, x - arrowDx, startY + arrowDy, paint);
            x = centerX + radius;
            startY = centerY;
            c.drawLine(x, startY, x + arrowDx, startY - arrowDy, paint);
            c.restore();
        }

        c.restore();
    }

    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, getContext().getResources().getDisplayMetrics());
    }
}
