/*
 * Moves one content view down by currentOffsetTop to uncover a header ImageView whose image is the
 * refresh drawable. Touches are taken from the content only when it can't scroll up and the finger
 * moves down past the touch slop; from then on the finger distance, halved and clamped, drives the
 * offset and the drawable's progress. Every offset change, whether from dragging or from the
 * ValueAnimator in animateOffsetTo, goes through moveTargetOffset, so currentOffsetTop, the
 * content's position, the drawable and the header's visibility stay in step. onLayout adds
 * currentOffsetTop again, so a relayout keeps a pulled or refreshing content where it is.
 */
package com.veltadex.android.ui.widget.pulltorefresh;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Hosts one content view under a SpriteLoadingDrawable header. Pulling the content down past the
 * header's drag height and letting go starts a refresh: the content rests below the header, which
 * animates until setRefreshing(false).
 */
public class PullToRefreshLayout extends ViewGroup {

    public interface RefreshListener {
        void onRefresh();
    }

    private static final float DRAG_RATE = 0.5f;
    private static final int ANIMATION_DURATION = 200;

    private final ImageView refreshView;
    private final BaseRefreshDrawable refreshDrawable;
    private final int touchSlop;

    private View target;
    private int currentOffsetTop;
    private float initialMotionY;
    private boolean beingDragged;
    private boolean refreshing;
    private RefreshListener listener;
    private ValueAnimator offsetAnimator;

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        refreshDrawable = new SpriteLoadingDrawable(context, this);
        refreshDrawable.animationListener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // A refresh started again before the closing animation ended must keep the content
                // at rest, so it is only moved back when not refreshing.
                if (!refreshing) {
                    animateOffsetTo(0);
                }
            }
        };
        refreshView = new ImageView(context);
        refreshView.setScaleType(ImageView.ScaleType.FIT_XY);
        refreshView.setImageDrawable(refreshDrawable);
        refreshView.setVisibility(View.INVISIBLE);
        // Added first, so the content is drawn over it and uncovers it as it moves down.
        addView(refreshView, 0);
    }

    public void setOnRefreshListener(RefreshListener listener) {
        this.listener = listener;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /**
     * Shows or ends the refreshing state without telling the listener.
     */
    public void setRefreshing(boolean refreshing) {
        // Ignoring an unchanged state keeps a second call from restarting the offset animation or
        // the drawable.
        if (this.refreshing == refreshing) {
            return;
        }
        this.refreshing = refreshing;
        if (refreshing) {
            refreshView.setVisibility(View.VISIBLE);
            // The content slides down to the drag height while the header animates, so the header
            // is fully uncovered during the refresh.
            animateOffsetTo(getFinalOffset());
            refreshDrawable.start();
        } else {
            refreshDrawable.stop();
            // A header still playing its closing animation moves the content back when done.
            if (!refreshDrawable.isRunning()) {
                animateOffsetTo(0);
            }
        }
    }

    /**
     * Starts a refresh as a pull would, and tells the listener.
     */
    public void autoRefresh() {
        if (!refreshing) {
            setRefreshing(true);
            if (listener != null) {
                listener.onRefresh();
            }
        }
    }

    /**
     * Where the content rests while refreshing.
     */
    public int getFinalOffset() {
        return refreshDrawable.getDragHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        ensureTarget();
        if (target != null) {
            // The content fills the inner area exactly; the header is as tall as the resting
            // offset, so at that offset it is just fully uncovered.
            target.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        refreshView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getFinalOffset(), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        ensureTarget();
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = r - l - getPaddingRight();
        if (target != null) {
            // The offset is added to both edges, matching the shifts made by offsetTopAndBottom,
            // so a layout pass during a drag or refresh does not snap the content back to the top.
            target.layout(left, top + currentOffsetTop, right,
                    b - t - getPaddingBottom() + currentOffsetTop);
        }
        refreshView.layout(left, top, right, top + getFinalOffset());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While refreshing, or when the content can still scroll up, touches stay with the
        // children and no pull can start.
        if (!isEnabled() || refreshing || canChildScrollUp()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialMotionY = ev.getY();
                beingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only downward movement counts: the finger must travel more than the touch slop
                // below the down point. Upward movement never starts a drag.
                if (ev.getY() - initialMotionY > touchSlop) {
                    beingDragged = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                beingDragged = false;
                break;
        }
        // Returning true sends this and every later event of the gesture to onTouchEvent instead
        // of the content.
        return beingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || refreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialMotionY = ev.getY();
                // Claiming the down event is what lets the layout keep receiving moves when no
                // child takes the touch.
                return true;
            case MotionEvent.ACTION_MOVE:
                // Distance is measured from the down point, so the slop is included. Example with
                // a 128 px drag height: a 300 px pull gives 150, within the 256 px maximum, and
                // progress min(1, 150/128) = 1.
                int offset = (int) ((ev.getY() - initialMotionY) * DRAG_RATE);
                offset = Math.max(0, Math.min(offset, refreshDrawable.getMaxDragHeight()));
                refreshView.setVisibility(View.VISIBLE);
                // moveTargetOffset takes a change, not a position, so the new offset is turned
                // into a delta from the current one.
                moveTargetOffset(offset - currentOffsetTop);
                refreshDrawable.setProgress(Math.min(1f, (float) offset / getFinalOffset()));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                beingDragged = false;
                // Releasing at or past the drag height (150 ≥ 128 in the example) starts a refresh
                // and notifies the listener; anything less slides back to 0.
                if (currentOffsetTop >= getFinalOffset()) {
                    autoRefresh();
                } else {
                    animateOffsetTo(0);
                }
                return true;
        }
        return false;
    }

    /**
     * The first child other than the header becomes the content; it is cached once found, so later
     * added children are not picked up.
     */
    private void ensureTarget() {
        if (target == null) {
            for (int i = 0; i < getChildCount(); i++) {
                if (getChildAt(i) != refreshView) {
                    target = getChildAt(i);
                    break;
                }
            }
        }
    }

    private boolean canChildScrollUp() {
        ensureTarget();
        return target != null && target.canScrollVertically(-1);
    }

    private void animateOffsetTo(int offset) {
        // Cancelling the running animation keeps two animators from moving the content in opposite
        // directions.
        if (offsetAnimator != null) {
            offsetAnimator.cancel();
        }
        offsetAnimator = ValueAnimator.ofInt(currentOffsetTop, offset);
        offsetAnimator.setDuration(ANIMATION_DURATION);
        offsetAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame applies only the difference from the current offset, so the deltas
                // sum to the target even when frames are skipped.
                moveTargetOffset((Integer) animation.getAnimatedValue() - currentOffsetTop);
            }
        });
        offsetAnimator.start();
    }

    private void moveTargetOffset(int dy) {
        if (dy == 0) {
            return;
        }
        ensureTarget();
        currentOffsetTop += dy;
        if (target != null) {
            // offsetTopAndBottom shifts the content without a relayout; onLayout reproduces the
            // same position from currentOffsetTop.
            target.offsetTopAndBottom(dy);
        }
        refreshDrawable.moveOffset(dy);
        // The header is hidden once the content is back at the top, except while refreshing, when
        // it stays visible.
        if (currentOffsetTop <= 0 && !refreshing) {
            refreshView.setVisibility(View.INVISIBLE);
        }
        invalidate();
    }

}
