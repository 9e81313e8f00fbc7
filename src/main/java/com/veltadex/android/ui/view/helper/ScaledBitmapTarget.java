/*
 * Glide target that shrinks each loaded bitmap to fit within a maximum width and height on an io
 * thread, then hands the result to a ReplyImageSpan on the main thread. The superclass receives
 * the same bounds, which it uses as the requested target size.
 */
package com.veltadex.android.ui.view.helper;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.request.target.SimpleTarget;

import rx.Observable;
import rx.Subscriber;

public class ScaledBitmapTarget extends SimpleTarget<Bitmap> {

  private Context context;

  private ReplyImageSpan imageSpan;

  private int maxWidth;

  private int maxHeight;

  public ScaledBitmapTarget(Context context, ReplyImageSpan imageSpan, int maxWidth, int maxHeight) {
    super(maxWidth, maxHeight);
    this.context = context;
    this.imageSpan = imageSpan;
    this.maxWidth = maxWidth;
    this.maxHeight = maxHeight;
  }

  @Override
  public void onResourceReady(final Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> glideAnimation) {
    // Scaling runs on the io scheduler; delivery is on the main thread because setBitmap may
    // update a TextView.
    scaleBitmap(resource)
        .subscribeOn(rx.schedulers.Schedulers.io())
        .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
        .subscribe(new Subscriber<Bitmap>() {
          @Override
          public void onCompleted() {}

          @Override
          public void onError(Throwable e) {
            // Errors are only printed, so the span keeps no drawable and its reserved space stays
            // blank.
            e.printStackTrace();
          }

          @Override
          public void onNext(Bitmap bitmap) {
            if (imageSpan != null) {
              imageSpan.setBitmap(context, bitmap);
            }
          }
        });
  }

  private Observable<Bitmap> scaleBitmap(final Bitmap orig) {
    return Observable.create(new Observable.OnSubscribe<Bitmap>() {
      @Override
      public void call(Subscriber<? super Bitmap> subscriber) {
        int width = orig.getWidth();
        int height = orig.getHeight();

        float scale1 = maxWidth * 1.0f / width;
        float scale2 = maxHeight * 1.0f / height;

        // Uses the smaller ratio, capped at 1 so images are never enlarged; 1200 by 800 within 600
        // by 600 gives ratios 0.5 and 0.75, so the factor is 0.5 and the result is 600 by 400.
        float scaleFactor = Math.min(Math.min(scale1, scale2), 1.0f);

        int newWidth = (int)(width * scaleFactor);
        int newHeight = (int)(height * scaleFactor);

        // A new bitmap is made only when both sides change; an image of 400 by 300 within 600 by
        // 600 has factor 1 and passes through as the original.
        if (newWidth != width && newHeight != height) {
          subscriber.onNext(Bitmap.createScaledBitmap(orig, newWidth, newHeight, false));
          subscriber.onCompleted();
        } else {
          subscriber.onNext(orig);
          subscriber.onCompleted();
        }
      }
    });
  }

}
