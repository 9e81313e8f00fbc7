package com.veltadex.android.ui.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;

import com.veltadex.android.ui.adapter.ArticleListAdapter;
import com.veltadex.android.ui.widget.pulltorefresh.PullToRefreshLayout;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * What a user's finger does to the article lists, and the waits for what follows.
 */
public class ListGestures {

    /**
     * Scrolls the list back to its top, then pulls it down, well past the refresh header, and lets
     * go.
     */
    static void pullDown(RecyclerView list) {
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        PullToRefreshLayout layout = (PullToRefreshLayout) list.getParent();
        float x = layout.getWidth() / 2f;
        float y = 10;
        long down = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 4; step++) {
            y += layout.getFinalOffset();
            layout.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * step, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Scrolls the list to its last row and flicks it on, again each half second while nothing more
     * shows, until it holds more articles (the next page).
     */
    public static void scrollToTheNextPage(RecyclerView list) throws InterruptedException {
        int articles = articleCount(list);
        for (int i = 0; i < 200 && articleCount(list) == articles; i++) {
            if (i % 10 == 0) {
                flickAtTheEnd(list);
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Scrolls any list to its last row and flicks it on, until it comes to rest.
     */
    static void flickAtTheEnd(RecyclerView list) {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        float x = list.getWidth() / 2f;
        float y = list.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, x, y / 2, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, x, y / 2, 0));
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
    }

    /**
     * The articles a list holds: the home and category lists' rows besides their headers and
     * footer, or all rows.
     */
    private static int articleCount(RecyclerView list) {
        return list.getAdapter() instanceof ArticleListAdapter
                ? ((ArticleListAdapter) list.getAdapter()).getRealArticleCount() : list.getAdapter().getItemCount();
    }

    /**
     * Waits for the refresh's io work until the layout stops refreshing.
     */
    static void awaitRefreshed(PullToRefreshLayout layout) throws InterruptedException {
        for (int i = 0; i < 200 && layout.isRefreshing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
