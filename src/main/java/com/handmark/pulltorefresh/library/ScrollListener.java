package com.handmark.pulltorefresh.library;

/**
 * Told of each scroll of an ObservablePullToRefreshScrollView, with its new vertical offset.
 */
public interface ScrollListener {

    void onScrollChanged(int scrollY);
}
