package com.veltadex.android.ui.widget.pulltorefresh;

import android.animation.Animator;
import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

import com.veltadex.android.core.util.DensityUtil;

/**
 * The header a PullToRefreshLayout shows above its content. The layout reports each change of the
 * pull distance to moveOffset and the pulled share of the drag height to setProgress; start and
 * stop run while refreshing.
 */
public abstract class BaseRefreshDrawable extends Drawable implements Animatable {

    private static final int DRAG_HEIGHT_DP = 64;

    private final Context context;
    private final PullToRefreshLayout refreshLayout;

    /**
     * Set by the layout. A drawable with a closing animation calls onAnimationEnd when it is done,
     * and only then does the layout move the content back.
     */
    protected Animator.AnimatorListener animationListener;

    public BaseRefreshDrawable(Context context, PullToRefreshLayout layout) {
        this.context = context;
        this.refreshLayout = layout;
    }

    public Context getContext() {
        return context;
    }

    public PullToRefreshLayout getRefreshLayout() {
        return refreshLayout;
    }

    public abstract void setProgress(float progress);

    public abstract void setColorSchemeColors(int[] colors);

    public abstract void moveOffset(int y);

    /**
     * The pull distance that starts a refresh, and where the content rests while refreshing.
     */
    public int getDragHeight() {
        return DensityUtil.dpToPx(context, DRAG_HEIGHT_DP);
    }

    /**
     * The farthest the content can be pulled.
     */
    public int getMaxDragHeight() {
        return getDragHeight() * 2;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

}
