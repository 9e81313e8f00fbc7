/*
 * Inline image span for reply text that reserves space before its bitmap is available and draws
 * the image once it arrives. Until setBitmap supplies a drawable, its size comes from the width
 * and height that ReplyManager stores for the source; setBitmap stores the bitmap's size back
 * under the same source, so a later span for that source reserves the right space. When a draw or
 * size query needs a drawable that is missing, loadDrawable asks the listener to fetch one.
 * ScaledBitmapTarget is one caller of setBitmap.
 */
package com.veltadex.android.ui.view.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.util.Pair;
import android.text.style.ReplacementSpan;
import android.view.View;
import android.widget.TextView;

import com.veltadex.android.server.ReplyManager;

import java.lang.ref.WeakReference;

public class ReplyImageSpan extends ReplacementSpan {

  private static final String TAG = "ReplyImageSpan";

  public static final int ALIGN_BOTTOM = 0;
  public static final int ALIGN_BASELINE = 1;

  protected final int verticalAlignment;

  private String source;

  private Drawable drawable;

  /**
   * Wraps the same object held in drawable; when it is cleared, getCachedDrawable rebuilds it from
   * that field.
   */
  private WeakReference<Drawable> cachedDrawable;

  /**
   * A value of -1 means the stored size has not been read yet.
   */
  private int width = -1;
  private int height = -1;

  private TextView textView;

  private ImageSpanListener listener;

  public ReplyImageSpan(String src, int verticalAlignment, ImageSpanListener l) {
    this.verticalAlignment = verticalAlignment;
    this.source = src;
    this.listener = l;
  }

  public ReplyImageSpan(String src) {
    this(src, ALIGN_BOTTOM, null);
  }

  public ReplyImageSpan(String src, ImageSpanListener l) {
    this(src, ALIGN_BOTTOM, l);
  }

  public int getVerticalAlignment() {
    return verticalAlignment;
  }

  public Drawable loadDrawable() {
    // Asks the listener again on every call until setBitmap sets the drawable.
    if (drawable == null && listener != null) {
      listener.onLoadRequest(this, source);
    }
    return drawable;
  }

  public String getSource() {
    return source;
  }

  public void setTextView(TextView textView) {
    this.textView = textView;
  }

  @Override
  public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
    if (drawable == null) {
      if (fm != null) {
        if (width == -1 || height == -1) {
          // Read once per span while both fields are -1; later calls reuse the cached values.
          Pair<Integer, Integer> size = ReplyManager.getInstance().getScrollPosition(source);
          width = size.first;
          height = size.second;
        }
        // The image sits on the baseline and extends the line upward by its height; a stored size
        // of 300 by 200 reserves 300 px of width and an ascent of -200.
        fm.ascent = -height;
        fm.descent = 0;

        fm.top = fm.ascent;
        fm.bottom = 0;
      }

      return width;
    } else {
      Drawable drawable = getCachedDrawable();
      Rect rect = drawable.getBounds();

      if (fm != null) {
        fm.ascent = -rect.bottom;
        fm.descent = 0;

        fm.top = fm.ascent;
        fm.bottom = 0;
      }

      // setBitmap sets bounds that start at 0, so right is the image width and bottom its height.
      return rect.right;
    }
  }

  @Override
  public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
    Drawable b = getCachedDrawable();
    // With no drawable yet, nothing is drawn and the space from getSize stays blank.
    if (b != null) {
      canvas.save();

      // Aligns the image bottom with the line bottom; with bottom 120 and an 80 px image, it moves
      // down 40. ALIGN_BASELINE lifts it by the descent, so a descent of 10 gives 30.
      int transY = bottom - b.getBounds().bottom;
      if (verticalAlignment == ALIGN_BASELINE) {
        transY -= paint.getFontMetricsInt().descent;
      }

      canvas.translate(x, transY);
      b.draw(canvas);
      canvas.restore();
    }
  }

  private Drawable getCachedDrawable() {
    WeakReference<Drawable> wr = cachedDrawable;
    Drawable d = null;

    if (wr != null) {
      d = wr.get();
    }

    if (d == null) {
      // When the drawable is still null, null is wrapped, so the next call loads again.
      d = loadDrawable();
      cachedDrawable = new WeakReference<>(d);
    }

    return d;
  }

  public void setBitmap(Context context, Bitmap bitmap) {
    // A null bitmap is ignored and the span keeps its current state.
    if (bitmap != null) {
      drawable = new BitmapDrawable(context.getResources(), bitmap);
      drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
      if (textView != null) {
        textView.setHint(String.valueOf(System.currentTimeMillis()));
      }
      ReplyManager.getInstance().setScrollPosition(source, bitmap.getWidth(), bitmap.getHeight());
    }
  }

  /**
   * Package-private hook that ReplyLinkMovementMethod calls on a short tap over this span.
   */
  void notifyViewClick(View view) {
    if (listener != null) {
      listener.onViewClick(view, source);
    }
  }

  public interface ImageSpanListener {
    void onViewClick(View view, String src);
    void onLoadRequest(ReplyImageSpan span, String src);
  }

}
