/*
 * Detects taps and optional long presses on RecyclerView items by watching the touch stream
 * without consuming it. A down event records the touch point and the item holder under it, and
 * schedules a long-press runnable. A move past the touch slop clears the pending state. An up
 * event that comes soon enough, with no such move, looks for the innermost clickable view in the
 * pressed item and reports it through onItemClick. All touch state lives in instance fields, which
 * handleTouch, the posted runnable and the click resolution share, so one listener instance should
 * serve one RecyclerView.
 */
package com.veltadex.android.ui.view.helper;

import android.content.Context;
import android.support.annotation.Size;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RecyclerView.ViewHolder;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public abstract class RecyclerViewItemClickListener implements RecyclerView.OnItemTouchListener {

  public static final String TAG = "OnRVItemClickListener";

  /**
   * Static, so every instance shares it, and each constructor call overwrites it with the slop of
   * the context it receives.
   */
  private static int touchSlopSquared;

  /**
   * A press counts as a click only up to half the system long-press timeout; for example, a 500 ms
   * timeout gives 250 ms.
   */
  private static int clickTimeout = ViewConfiguration.getLongPressTimeout() / 2;

  private static int longPressTimeout = ViewConfiguration.getLongPressTimeout();

  private float downX;

  private float downY;

  private float pressedChildX;
  private float pressedChildY;

  private boolean moved;
  private boolean pending;

  private ViewHolder pressedHolder;

  private LongPressRunnable longPressRunnable;

  public RecyclerViewItemClickListener(Context context) {
    int touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    touchSlopSquared = touchSlop * touchSlop;
  }

  @Override
  public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent ev) {
    // Returning false leaves the gesture to RecyclerView and its children, so scrolling and child
    // clicks keep working while this listener only observes.
    handleTouch(rv, ev);
    return false;
  }

  @Override
  public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    handleTouch(rv, e);
  }

  @Override
  public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}

  private void handleTouch(RecyclerView rv, MotionEvent ev) {
    // With no adapter or an empty list, events are ignored and no state changes, so no long press
    // is scheduled.
    if (rv.getAdapter() == null || rv.getAdapter().getItemCount() == 0) {
      return;
    }
    int action = ev.getAction();
    float x = ev.getX();
    float y = ev.getY();
    switch (action) {
      case MotionEvent.ACTION_DOWN:
        downX = x;
        downY = y;
        pressedChildY = pressedChildX = -1;
        // The holder is fixed at the down point; the click later reports this holder even if the
        // finger lifts over another row.
        pressedHolder = findViewHolder(rv, x, y);
        moved = false;
        pending = true;
        scheduleLongPress(rv);
        break;
      case MotionEvent.ACTION_MOVE:
        float dx = x - downX;
        float dy = y - downY;
        // Comparing squared distances avoids a square root. With a slop of 8 (64 squared), a move
        // of 5,6 gives 61 and still counts as still, while 6,6 gives 72 and counts as moved. The
        // value is recomputed on each move, so coming back inside the slop clears it.
        moved = dx * dx + dy * dy > touchSlopSquared;
        // The long-press runnable reads this flag, so a move beyond the slop stops a scheduled
        // long press from firing.
        pending = !moved;
        break;
      case MotionEvent.ACTION_UP:
        pending = false;
        cancelLongPress(rv);
        // Both conditions are needed: with a 250 ms click timeout, an unmoved press of 200 ms
        // clicks, but one of 300 ms does not.
        if (ev.getEventTime() - ev.getDownTime() <= clickTimeout && !moved) {
          performItemClick(rv, x, y);
        }
        break;
      case MotionEvent.ACTION_CANCEL:
        // A posted long press is removed here, so it cannot fire for a later press.
        cancelLongPress(rv);
        reset();
        break;
    }
  }

  private void reset() {
    downY = downX = pressedChildX = pressedChildY = -1;
    moved = pending = false;
    pressedHolder = null;
  }

  private void scheduleLongPress(RecyclerView rv) {
    if (isLongPressEnabled()) {
      // One runnable instance is reused, so removeCallbacks in cancelLongPress removes the same
      // object that was posted.
      if (longPressRunnable == null) {
        longPressRunnable = new LongPressRunnable();
      }
      rv.postDelayed(longPressRunnable, longPressTimeout);
    }
  }

  private void cancelLongPress(RecyclerView rv) {
    // The same flag guards posting and removing, so a subclass whose isLongPressEnabled result
    // changes mid-gesture may leave a posted runnable in place.
    if (isLongPressEnabled()) {
      rv.removeCallbacks(longPressRunnable);
    }
  }

  private void performItemClick(RecyclerView rv, float x, float y) {
    if (pressedHolder != null) {
      View pressedView = pressedHolder.itemView;
      // Searches with the up-event coordinates inside the holder's itemView; when nothing
      // clickable is found, the itemView itself is reported and pressedChildX/Y stay at -1.
      View clickedView = findClickableChild(pressedView, x, y);
      if (clickedView != null) {
        pressedView = clickedView;
      }
      if (pressedView != null) {
        onItemClick(pressedHolder, pressedView, pressedHolder.getAdapterPosition(), pressedChildX, pressedChildY);
      }
    }
  }

  private final class LongPressRunnable implements Runnable {
    @Override
    public void run() {
      // Fires only if no move past the slop, up or cancel happened since the down event, and a
      // holder was found under the finger.
      if (pending && pressedHolder != null) {
        View view = pressedHolder.itemView;
        // The coordinates passed here are still the -1 values set on the down event, because only
        // the click path fills them in.
        onItemLongClick(pressedHolder, view, pressedHolder.getAdapterPosition(), pressedChildX, pressedChildY);
        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
      }
    }
  }

  private ViewHolder findViewHolder(RecyclerView rv, float x, float y) {
    View childUnder = rv.findChildViewUnder(x, y);
    return childUnder == null ? null : rv.getChildViewHolder(childUnder);
  }

  /**
   * Search is depth-first in child index order, so the first matching branch wins and a clickable
   * descendant is preferred over a clickable ancestor. x and y must be in the coordinates of the
   * parent of the view passed in; the first call passes itemView with RecyclerView coordinates.
   * When a view is chosen, pressedChildX/Y receive the touch point relative to that view.
   */
  private View findClickableChild(View parent, float x, float y) {
    View pressedView = null;
    /*
      click event propagate from child to parent, but not parent to child.
     */
    if (parent != null) {
      if (parent instanceof ViewGroup) {
        ViewGroup vg = (ViewGroup)parent;
        if (isPointInView(parent, x, y)) {
          int childCount = vg.getChildCount();
          for (int i = 0; i < childCount; i++) {
            View child = vg.getChildAt(i);
            // x and y arrive in the parent's parent coordinates. Subtracting the parent's left/top
            // and translation gives the space its children use. For example, an item at top 200
            // with no translation touched at y 230
            // gives 30.
            float[] viewXY = toLocalCoords(parent, x, y);
            pressedView = findClickableChild(child, viewXY[0], viewXY[1]);
            if (pressedView != null) {
              break;
            }
          }
          // A group is chosen only when none of its children matched.
          if (pressedView == null && parent.isClickable()) {
            float[] viewXY = toLocalCoords(parent, x, y);
            pressedChildX = viewXY[0];
            pressedChildY = viewXY[1];
            pressedView = parent;
          }
        }
      } else {
        if (isPointInView(parent, x, y) && parent.isClickable()) {
          float[] viewXY = toLocalCoords(parent, x, y);
          pressedChildX = viewXY[0];
          pressedChildY = viewXY[1];
          pressedView = parent;
        }
      }
    }
    return pressedView;
  }

  /**
   * Edges are inclusive on every side and shifted by translation; x and y are in the view's parent
   * coordinates.
   */
  private boolean isPointInView(View view, float x, float y){
    return x >= view.getLeft() + ViewCompat.getTranslationX(view)
        && x <= view.getRight() + ViewCompat.getTranslationX(view)
        && y >= view.getTop() + ViewCompat.getTranslationY(view)
        && y <= view.getBottom() + ViewCompat.getTranslationY(view);
  }
  
  @Size(2)
  private float[] toLocalCoords(View parent, float x, float y) {
    return new float[] {x - parent.getLeft() - ViewCompat.getTranslationX(parent),
        y - parent.getTop() - ViewCompat.getTranslationY(parent)};
  }

  /**
   * Returns false here, so no long press is ever scheduled or reported; subclasses return true to
   * enable onItemLongClick.
   */
  public boolean isLongPressEnabled() {
    return false;
  }

  /**
   * x and y are the touch point inside the reported view, or -1 when the itemView was reported as
   * a fallback.
   */
  public abstract void onItemClick(ViewHolder vh, View view, int position, float x, float y);

  public void onItemLongClick(ViewHolder vh, View view, int position, float x, float y) {}

}
