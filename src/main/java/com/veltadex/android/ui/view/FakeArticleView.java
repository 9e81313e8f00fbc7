/*
 * Draws a grey placeholder skeleton of an article page (a title bar, a short subtitle bar, two
 * paragraphs of text bars each ending in a shorter line, then an image block) with no real
 * content. All dp sizes are converted to pixels once in init, and colors are picked from the
 * night-mode setting at construction and can be switched later through setNightMode. onSizeChanged
 * derives the usable content width, and onDraw then moves the canvas origin down bar by bar so
 * each bar is drawn at (0,0) of the current translation.
 */
package com.veltadex.android.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;

import com.veltadex.android.AppSettings;
import com.veltadex.android.core.util.DensityUtil;
import com.veltadex.android.ui.skin.SkinView;

public class FakeArticleView extends SkinView {

    private static final int TITLE_PADDING_DP = 15;

    private static final int TITLE_TOP_DP = 25;
    private static final int TITLE_HEIGHT_DP = 20;
    private static final int TITLE_INSET_DP = 43;

    private static final int LINE_HEIGHT_DP = 13;
    private static final int SHORT_LINE_INSET_DP = 247;

    private static final int TEXT_LINE_HEIGHT_DP = 17;
    private static final int GAP_SMALL_DP = 10;
    private static final int GAP_LARGE_DP = 30;

    private static final int IMAGE_HEIGHT_DP = 180;
    private static final int SHORT_TEXT_INSET_DP = 149;

    /**
     * Used as the light-mode primary color (the title and text bars), not in night mode, where
     * both colors come from COLOR_NIGHT_BAR.
     */
    private static final String COLOR_NIGHT_TEXT = "#e6e6e6";

    private static final String COLOR_LIGHT_BAR = "#f1f1f1";
    private static final String COLOR_NIGHT_BAR = "#3e464c";

    private Paint paint;
    private int primaryColor;
    private int secondaryColor;

    private int paddingLeft;
    private int paddingTop;

    private int gapSmall;
    private int gapLarge;

    private int titleHeight;
    private int titleInset;

    private int lineHeight;
    private int shortLineInset;

    private int textLineHeight;
    private int imageHeight;

    private int shortTextInset;

    private int viewWidth;
    private int viewHeight;

    /**
     * View width minus the left padding on both sides; stays 0 until the first onSizeChanged, so
     * nothing is drawn before the view has a size.
     */
    private int contentWidth;

    public FakeArticleView(Context context) {
        super(context);
        init(context);
    }

    public FakeArticleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FakeArticleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FakeArticleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Uses the same color choice as init, so the colors can follow a theme switch after
     * construction; invalidate repaints with the new colors.
     */
    public void setNightMode(boolean isNightOn) {
        boolean reverse= isNightOn;
        primaryColor = Color.parseColor(reverse? COLOR_NIGHT_BAR: COLOR_NIGHT_TEXT);
        secondaryColor = Color.parseColor(reverse ? COLOR_NIGHT_BAR : COLOR_LIGHT_BAR);
        invalidate();
    }

    private void init(Context context) {
        // The initial colors come from the global setting read here; a later change to that
        // setting is only picked up through setNightMode.
        boolean isNightOn = AppSettings.isNightModeOn();

        paint = new Paint();
        primaryColor = Color.parseColor(isNightOn? COLOR_NIGHT_BAR: COLOR_NIGHT_TEXT);
        secondaryColor = Color.parseColor(isNightOn ? COLOR_NIGHT_BAR : COLOR_LIGHT_BAR);

        paddingLeft = DensityUtil.dpToPx(context, TITLE_PADDING_DP);
        paddingTop = DensityUtil.dpToPx(context, TITLE_TOP_DP);

        gapSmall = DensityUtil.dpToPx(context, GAP_SMALL_DP);
        gapLarge = DensityUtil.dpToPx(context, GAP_LARGE_DP);

        titleHeight = DensityUtil.dpToPx(context, TITLE_HEIGHT_DP);
        titleInset = DensityUtil.dpToPx(context, TITLE_INSET_DP);

        lineHeight = DensityUtil.dpToPx(context, LINE_HEIGHT_DP);
        shortLineInset = DensityUtil.dpToPx(context, SHORT_LINE_INSET_DP);

        textLineHeight = DensityUtil.dpToPx(context, TEXT_LINE_HEIGHT_DP);
        imageHeight = DensityUtil.dpToPx(context, IMAGE_HEIGHT_DP);

        shortTextInset = DensityUtil.dpToPx(context, SHORT_TEXT_INSET_DP);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        viewWidth = w;
        viewHeight = h;

        // The left padding is also used as the right margin, so the bars sit centered
        // horizontally.
        contentWidth = viewWidth - paddingLeft * 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Skips drawing when the content area is too narrow for the bars. Example: at density 2
        // the padding is 30px, so contentWidth = w - 60, and nothing is drawn while w <= 120.
        if (contentWidth <= paddingLeft * 2) {
            return;
        }

        // The save and the restore at the end undo all the translations below, so the running
        // offsets never leak into later drawing on the same canvas.
        canvas.save();
        canvas.translate(paddingLeft, paddingTop);

        paint.setColor(primaryColor);
        canvas.drawRect(0, 0, contentWidth - titleInset, titleHeight, paint);
        paint.setColor(secondaryColor);
        // Each translate moves the origin past the bar just drawn plus a gap, so every drawRect
        // can start at y = 0.
        canvas.translate(0, gapSmall + titleHeight);
        canvas.drawRect(0, 0, contentWidth - shortLineInset, lineHeight, paint);

        paint.setColor(primaryColor);
        canvas.translate(0, gapLarge + lineHeight);
        // The first paragraph has four full-width lines followed by one line shortened by
        // shortTextInset.
        for (int i = 0; i < 4; i++) {
            canvas.drawRect(0, 0, contentWidth, textLineHeight, paint);
            canvas.translate(0, gapSmall + textLineHeight);
        }
        canvas.drawRect(0, 0, contentWidth - shortTextInset, textLineHeight, paint);
        canvas.translate(0, gapLarge + textLineHeight);
        // The second paragraph has six full-width lines, and its closing line reuses
        // shortLineInset.
        for (int i = 0; i < 6; i++) {
            canvas.drawRect(0, 0, contentWidth, textLineHeight, paint);
            canvas.translate(0, gapSmall + textLineHeight);
        }
        canvas.drawRect(0, 0, contentWidth - shortLineInset, textLineHeight, paint);
        canvas.translate(0, gapLarge + textLineHeight);
        // The image block takes the full content width and its height is imageHeight.
        canvas.drawRect(0, 0, contentWidth, imageHeight, paint);

        canvas.restore();

    }
}
