/*
 * Wraps the pull-to-refresh scroll view so that each scroll change is passed on to an optional
 * listener after the base class has handled it.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;

public class ObservablePullToRefreshScrollView extends PullToRefreshScrollView {
    /**
     * Null until setScrollListener is called; it can be set back to null to stop the callbacks.
     */
    private ScrollListener scrollListener = null;

    public ObservablePullToRefreshScrollView(Context context) {
        super(context);
    }

    public ObservablePullToRefreshScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservablePullToRefreshScrollView(Context context, Mode mode) {
        super(context, mode);
    }

    public ObservablePullToRefreshScrollView(Context context, Mode mode, AnimationStyle animStyle) {
        super(context, mode, animStyle);
    }

    public final void setScrollListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    /**
     * The base handling runs first, and only then is the listener told. Only the new vertical
     * offset t is passed on; the horizontal and previous offsets are dropped.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (scrollListener != null) {
            scrollListener.onScrollChanged(t);
        }
    }
}
