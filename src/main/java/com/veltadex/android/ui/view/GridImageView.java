/*
 * Image cell for the grid that picks its own height, can overlay a gif badge in the bottom-right
 * corner, and darkens its image while pressed when clickable. The badge bitmap is decoded once
 * when the gif flag is turned on, dropped when it is turned off, and drawn after the normal image
 * in onDraw. The drawable is cleared on detach.
 */
package com.veltadex.android.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.veltadex.android.R;
import com.veltadex.android.ui.skin.SkinImageView;

public class GridImageView extends SkinImageView {

  private Matrix matrix = new Matrix();

  /**
   * GIF_NONE means no badge; GIF_ON means the badge is drawn when the bitmap has been decoded.
   */
  private int gifState = GifMode.GIF_NONE;
  private Bitmap gifBitmap;

  private Rect srcRect = new Rect();
  private Rect dstRect = new Rect();

  public interface GifMode {

    int GIF_NONE = -1;
    int GIF_ON = 0;

  }

  public GridImageView(Context context) {
    super(context);
  }

  public GridImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public GridImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public GridImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  /**
   * Acts only when the flag changes, so repeated calls do not decode the badge again or cause
   * extra redraws.
   */
  public void setIsGif(boolean gif) {
    if (gif) {
      if (gifState != GifMode.GIF_ON) {
        gifState = GifMode.GIF_ON;
        loadGifBitmap();
        postInvalidate();
      }
    } else {
      if (gifState != GifMode.GIF_NONE) {
        gifState = GifMode.GIF_NONE;
        gifBitmap = null;
        postInvalidate();
      }
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    if (getParent() instanceof ViewGroup) {
      ViewGroup parent = (ViewGroup) getParent();

      final int widthSize =
          parent.getMeasuredWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
      // Only an exact width is adjusted; any other mode goes straight to the default ImageView
      // measurement.
      if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
        int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int desiredHeight = desiredWidth;
        // An image exactly as wide as the parent's content area is the only item in its row, so it
        // gets a wide 60% height. Narrower images stay square. Example: width 600 gives 360; a
        // 1000x400 drawable caps it at 600 / 1000 * 400 = 240.
        if (widthSize == desiredWidth) {
          desiredHeight = (int) (desiredWidth * 0.6f);

          if (getDrawable() != null) {
            int actual = Math.min(desiredHeight,
                (int) (widthSize / (getDrawable().getIntrinsicWidth() * 1.0f) * getDrawable()
                    .getIntrinsicHeight()));
            desiredHeight = actual;
          }
        }
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.EXACTLY);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.EXACTLY);
      }
    }
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    if (gifState != GifMode.GIF_NONE && gifBitmap != null) {

      srcRect.set(0, 0, gifBitmap.getWidth(), gifBitmap.getHeight());
      // The badge is drawn at its own pixel size, aligned to the bottom-right corner of the view.
      dstRect.set(getWidth() - gifBitmap.getWidth(), getHeight() - gifBitmap.getHeight(), getWidth(),
          getHeight());

      canvas.drawBitmap(gifBitmap, srcRect, dstRect, null);
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (isClickable()) {
      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN: {
          Drawable mask = getDrawable();
          if (mask != null) {
            // mutate gives this view its own drawable state, so the gray press filter does not
            // change other views that share the same drawable.
            mask.mutate().setColorFilter(Color.LTGRAY, PorterDuff.Mode.MULTIPLY);
          }
          break;
        }
        case MotionEvent.ACTION_UP:
        // The filter is removed on both release and cancel, so the image does not stay dark when a
        // press is taken over by a scroll.
        case MotionEvent.ACTION_CANCEL: {
          Drawable mask = getDrawable();
          if (mask != null) {
            mask.mutate().clearColorFilter();
          }
          break;
        }
      }
    }
    // Default touch handling still runs afterwards, so clicks are delivered as usual.
    return super.onTouchEvent(event);
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Drops the image when the view leaves the window; it has to be set again when the view is
    // reused.
    setImageDrawable(null);
  }

  private void loadGifBitmap() {
    // Decoded once and kept until setIsGif(false) clears it.
    if (gifBitmap == null) {
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inPreferredConfig = Bitmap.Config.ARGB_8888;
      gifBitmap =
          BitmapFactory.decodeResource(getResources(), R.drawable.ic_image_format_gif, options);
    }
  }

}
