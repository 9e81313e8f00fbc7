package com.veltadex.android.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Lets the user drag its content (the first child) away from the drag edge once the scroll child
 * cannot scroll further that way: from TOP the content moves down, from BOTTOM up, from LEFT
 * right and from RIGHT left. Released past the finish anchor, or flung, it slides out and the
 * listener's onSwipeBack is called; the content then returns to its place. Otherwise it slides
 * back.
 */
public class SwipeBackLayout extends FrameLayout {

    public enum DragEdge {
        LEFT,
        TOP,
        RIGHT,
        BOTTOM
    }

    private static final int FLING_VELOCITY_DP = 1000;

    private DragEdge dragEdge = DragEdge.TOP;
    private ViewDragHelper dragHelper;
    private View target;
    private View scrollChild;

    private boolean enablePullToBack = true;
    private boolean enableFlingBack = true;

    /**
     * Drag distance past which a release completes the swipe; 0 means half the drag range.
     */
    private float finishAnchor;
    private float flingVelocity;

    private int offsetLeft;
    private int offsetTop;
    private boolean finishing;

    private SwipeBackListener swipeBackListener;

    public SwipeBackLayout(Context context) {
        this(context, null);
    }

    public SwipeBackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragHelper = ViewDragHelper.create(this, 1.0f, new DragCallback());
        flingVelocity = FLING_VELOCITY_DP * context.getResources().getDisplayMetrics().density;
    }

    public void setDragEdge(DragEdge dragEdge) {
        this.dragEdge = dragEdge;
    }

    public DragEdge getDragEdge() {
        return dragEdge;
    }

    /**
     * The view whose scroll position decides whether a drag moves the content. By default the
     * content itself.
     */
    public void setScrollChild(View scrollChild) {
        this.scrollChild = scrollChild;
    }

    public void setEnablePullToBack(boolean enablePullToBack) {
        this.enablePullToBack = enablePullToBack;
    }

    public void setEnableFlingBack(boolean enableFlingBack) {
        this.enableFlingBack = enableFlingBack;
    }

    public void setFinishAnchor(float finishAnchor) {
        this.finishAnchor = finishAnchor;
    }

    public void setOnSwipeBackListener(SwipeBackListener listener) {
        this.swipeBackListener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        target = getChildAt(0);
        if (target != null) {
            // A layout pass during a drag keeps the content where the drag put it.
            ViewCompat.offsetLeftAndRight(target, offsetLeft);
            ViewCompat.offsetTopAndBottom(target, offsetTop);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!enablePullToBack || target == null) {
            return super.onInterceptTouchEvent(ev);
        }
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!enablePullToBack || target == null) {
            return super.onTouchEvent(event);
        }
        dragHelper.processTouchEvent(event);
        return true;
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private boolean isVertical() {
        return dragEdge == DragEdge.TOP || dragEdge == DragEdge.BOTTOM;
    }

    private int getDragRange() {
        return isVertical() ? getHeight() : getWidth();
    }

    /**
     * Whether the scroll child can still scroll toward the drag edge, which its content then
     * does instead of moving.
     */
    private boolean canChildScroll() {
        View child = scrollChild != null ? scrollChild : target;
        switch (dragEdge) {
            case TOP:
                return child.canScrollVertically(-1);
            case BOTTOM:
                return child.canScrollVertically(1);
            case LEFT:
                return child.canScrollHorizontally(-1);
            default:
                return child.canScrollHorizontally(1);
        }
    }

    private void onSwipeFinished() {
        finishing = false;
        if (swipeBackListener != null) {
            swipeBackListener.onSwipeBack(this);
        }
        offsetLeft = 0;
        offsetTop = 0;
        requestLayout();
        if (swipeBackListener != null) {
            swipeBackListener.onSwiping(0, 0);
        }
    }

    private class DragCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return child == target && enablePullToBack;
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            return isVertical() ? getHeight() : 0;
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return isVertical() ? 0 : getWidth();
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            if (dragEdge == DragEdge.TOP && top > 0 && !canChildScroll()) {
                return Math.min(top, getHeight());
            }
            if (dragEdge == DragEdge.BOTTOM && top < 0 && !canChildScroll()) {
                return Math.max(top, -getHeight());
            }
            return 0;
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            if (dragEdge == DragEdge.LEFT && left > 0 && !canChildScroll()) {
                return Math.min(left, getWidth());
            }
            if (dragEdge == DragEdge.RIGHT && left < 0 && !canChildScroll()) {
                return Math.max(left, -getWidth());
            }
            return 0;
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            offsetLeft = left;
            offsetTop = top;
            if (swipeBackListener != null) {
                float distance = Math.abs(isVertical() ? top : left);
                float range = getDragRange();
                float anchor = finishAnchor > 0 ? finishAnchor : range / 2;
                swipeBackListener.onSwiping(Math.min(1f, distance / anchor),
                        range > 0 ? Math.min(1f, distance / range) : 0);
            }
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            int distance = Math.abs(isVertical() ? offsetTop : offsetLeft);
            float anchor = finishAnchor > 0 ? finishAnchor : getDragRange() / 2f;
            boolean fling = false;
            if (enableFlingBack) {
                switch (dragEdge) {
                    case TOP:
                        fling = yvel > flingVelocity;
                        break;
                    case BOTTOM:
                        fling = yvel < -flingVelocity;
                        break;
                    case LEFT:
                        fling = xvel > flingVelocity;
                        break;
                    case RIGHT:
                        fling = xvel < -flingVelocity;
                        break;
                }
            }
            finishing = distance > 0 && (distance >= anchor || fling);
            int finalLeft = 0;
            int finalTop = 0;
            if (finishing) {
                switch (dragEdge) {
                    case TOP:
                        finalTop = getHeight();
                        break;
                    case BOTTOM:
                        finalTop = -getHeight();
                        break;
                    case LEFT:
                        finalLeft = getWidth();
                        break;
                    case RIGHT:
                        finalLeft = -getWidth();
                        break;
                }
            }
            // Once settled the drag state turns idle, which ends a finishing swipe.
            if (dragHelper.settleCapturedViewAt(finalLeft, finalTop)) {
                ViewCompat.postInvalidateOnAnimation(SwipeBackLayout.this);
            }
        }

        @Override
        public void onViewDragStateChanged(int state) {
            if (state == ViewDragHelper.STATE_IDLE && finishing) {
                onSwipeFinished();
            }
        }
    }

    /**
     * onSwiping gets the drag distance as a fraction of the finish anchor and of the drag range
     * (each at most 1); onSwipeBack is called once a swipe completes.
     */
    public interface SwipeBackListener {

        void onSwiping(float fractionAnchor, float fractionScreen);

        void onSwipeBack(SwipeBackLayout swipeBackLayout);
    }
}
