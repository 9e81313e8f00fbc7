/*
 * Movement method that sends short taps on ReplyImageSpan images in a TextView to the span's
 * listener, and hands every other touch to LinkMovementMethod.
 */
package com.veltadex.android.ui.view.helper;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

public class ReplyLinkMovementMethod extends LinkMovementMethod {

  private static ReplyLinkMovementMethod instance;

  private static final int longPressTimeout = ViewConfiguration.getLongPressTimeout();

  private static final int tapTimeout = ViewConfiguration.getTapTimeout();

  @Override
  public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
    int action = event.getAction();

    if (action == MotionEvent.ACTION_UP ||
        action == MotionEvent.ACTION_DOWN) {
      int x = (int) event.getX();
      int y = (int) event.getY();

      // Converts the touch point to layout coordinates by removing padding and adding scroll, so
      // the offset lookup below matches the text under the finger.
      x -= widget.getTotalPaddingLeft();
      y -= widget.getTotalPaddingTop();

      x += widget.getScrollX();
      y += widget.getScrollY();

      Layout layout = widget.getLayout();
      int line = layout.getLineForVertical(y);
      int off = layout.getOffsetForHorizontal(line, x);

      // Only the first span at that character offset is used when several overlap.
      ReplyImageSpan[] link = buffer.getSpans(off, off, ReplyImageSpan.class);

      if (link.length != 0) {
        if (action == MotionEvent.ACTION_UP) {
          long pressTime = event.getEventTime() - event.getDownTime();
          // A press shorter than the long-press timeout is a tap and is consumed; a longer one
          // returns false and is not passed to the superclass.
          if (pressTime < longPressTimeout) {
            link[0].notifyViewClick(widget);
            return true;
          } else {
            return false;
          }
        } else if (action == MotionEvent.ACTION_DOWN) {
          // On down, the span's text range is selected, and the event is consumed.
          Selection.setSelection(buffer, buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]));
        }
        return true;
      } else {
        // A touch outside any image span clears the selection before the default link handling
        // runs.
        Selection.removeSelection(buffer);
      }
    }

    return super.onTouchEvent(widget, buffer, event);
  }

  public static MovementMethod getInstance() {
    // Created on first call and returned as the same shared instance afterwards.
    if (instance == null) {
      instance = new ReplyLinkMovementMethod();
    }
    return instance;
  }

}
