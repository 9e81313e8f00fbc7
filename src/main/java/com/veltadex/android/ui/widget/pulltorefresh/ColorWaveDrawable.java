/*
 * Draws a filled cubic-curve wave that grows with the pull, then cycles its fill through four
 * colours while refreshing. moveOffset accumulates the drag and reshapes the curve through
 * updatePoints. setProgress blends the fill from the first colour to the second. After start, run
 * re-posts itself every 20 ms on the handler, advances elapsed and recolours through updateColor
 * until stop. setColorSchemeColors must supply at least four colours before setProgress or the
 * animation runs, since both read the colours array.
 */
package com.veltadex.android.ui.widget.pulltorefresh;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;

import java.security.InvalidParameterException;

class ColorWaveDrawable extends BaseRefreshDrawable implements Runnable{

    /**
     * FULL_CYCLE is 10000 units, and with four steps STEP is 2500 units per colour.
     */
    private static final float FULL_CYCLE = 10 * 10 * 100;
    private enum ColorStep {
        ONE, TWO, TREE, FOUR
    }

    private static final float COLOR_COUNT = ColorStep.values().length;
    private static final float STEP = FULL_CYCLE / COLOR_COUNT;


    private int[] colors;
    private ColorStep currentStep;

    private Handler handler = new Handler();
    private boolean running;

    private Paint paint = new Paint();
    private Path path;
    private int width;

    private int translationY;
    private int offsetValue;
    private Point startPoint;
    private Point endPoint;
    private Point controlPoint1;
    private Point controlPoint2;
    private int elapsed;


    public ColorWaveDrawable(Context context, PullToRefreshLayout parent) {
        super(context, parent);

        paint.setColor(Color.BLUE);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        path = new Path();

        startPoint = new Point();
        endPoint = new Point();
        controlPoint1 = new Point();
        controlPoint2 = new Point();
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        // Until the drag passes the final offset, translationY is negative and the wave stays at
        // the top. Beyond it, the wave moves down with the extra drag.
        canvas.translate(0, translationY > 0 ? translationY : 0);
        path.reset();
        path.moveTo(startPoint.x, startPoint.y);
        path.cubicTo(controlPoint1.x, controlPoint1.y, controlPoint2.x, controlPoint2.y, endPoint.x,
                endPoint.y);
        canvas.drawPath(path, paint);
        canvas.restore();
    }

    @Override
     protected void onBoundsChange(Rect bounds) {
        width = bounds.width();
        updatePoints();
        super.onBoundsChange(bounds);
    }
    /**
     * Clamps the drag to the final offset and pulls the curve's ends in from the edges as it
     * grows. For example, with width 1000, final offset 100 and drag 50, x is 0.5 * 500 = 250,
     * giving ends at (250,0) and (750,0) and control points at (450,50) and (550,50). Filling the
     * path closes it along y = 0.
     */
    private void updatePoints() {
        int offset = offsetValue;
        int maxWidth = width;
        if (offset > getRefreshLayout().getFinalOffset()) {
            offset = getRefreshLayout().getFinalOffset();
        }
        int x = (int) ((float) offset / getRefreshLayout().getFinalOffset() * (maxWidth / 2));
        startPoint.set(x, 0);
        endPoint.set(maxWidth - x, 0);
        controlPoint1.set(maxWidth / 2 - offset, offset);
        controlPoint2.set(maxWidth / 2 + offset, offset);
    }

    @Override
    public void setColorSchemeColors(int[] colors) {
        // Exactly four colours are used, because updateColor indexes steps 0 to 3 and wraps step 3
        // back to colour 0.
        if (colors == null || colors.length < 4) {
            throw new InvalidParameterException("The color scheme length must be 4");
        }

        paint.setColor(colors[0]);
        this.colors = colors;
    }

    @Override
    public void setProgress(float progress) {
        // Progress 0 gives colours[0] and progress 1 gives colours[1], which is where start begins
        // the cycle.
        paint.setColor(interpolateColor(progress, colors[0], colors[1]));
    }

    private void updateColor(int elapsed) {
        // run can leave elapsed at exactly 10000 (2500 plus 125 ticks of 60), which would give
        // step 4 and index past the enum, so it is mapped to 0.
        if(elapsed == FULL_CYCLE){
            elapsed = 0;
        }
        int step = (int) (elapsed / STEP);
        currentStep = ColorStep.values()[step];

        // Position within the current step: at elapsed 3100 the step is 1 and the fraction is 600
        // / 2500 = 0.24, so the fill is 24% of the way from colours[1] to colours[2].
        float fraction = (elapsed % (FULL_CYCLE / COLOR_COUNT)) / (FULL_CYCLE / COLOR_COUNT);
        int start = colors[step];
        int end = colors[(step + 1) % ColorStep.values().length];
        paint.setColor(interpolateColor(fraction, start, end));
    }

    @Override
    public void moveOffset(int y) {
        offsetValue += y;
        translationY = offsetValue - getRefreshLayout().getFinalOffset();
        updatePoints();
        invalidateSelf();
    }

    @Override
    public void start() {
        // Starting at 2500 puts the cycle at the start of step 1, whose base colour is colours[1],
        // the colour setProgress reaches at full pull.
        elapsed = (int) (FULL_CYCLE / COLOR_COUNT);
        running = true;
        handler.postDelayed(this, 20);
    }

    @Override
    public void stop() {
        running = false;
        handler.removeCallbacks(this);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void run() {
        // Each 20 ms tick adds 60 units, so one colour step takes about 42 ticks and anything past
        // 10000 restarts at 0.
        elapsed += 60;
        if (elapsed > FULL_CYCLE) {
            elapsed = 0;
        }
        if (running) {
            handler.postDelayed(this, 20);
            updateColor(elapsed);
            invalidateSelf();
        }
    }

    /**
     * Blends each ARGB channel linearly on its own and truncates toward zero, so fraction 0
     * returns startValue and fraction 1 returns endValue.
     */
    private int interpolateColor(float fraction, int startValue, int endValue) {
        int startA = (startValue >> 24) & 0xff;
        int startR = (startValue >> 16) & 0xff;
        int startG = (startValue >> 8) & 0xff;
        int startB = startValue & 0xff;

        int endA = (endValue >> 24) & 0xff;
        int endR = (endValue >> 16) & 0xff;
        int endG = (endValue >> 8) & 0xff;
        int endB = endValue & 0xff;

        return  (startA + (int)(fraction * (endA - startA))) << 24 |
                (startR + (int)(fraction * (endR - startR))) << 16 |
                (startG + (int)(fraction * (endG - startG))) << 8 |
                (startB + (int)(fraction * (endB - startB)));
    }

}
