package com.veltadex.android.ui.view.helper;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.g.b.j;

import e.g_2;
import e.n;

public class ScaledBitmapTarget extends j<Bitmap> {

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
  public void a(final Bitmap resource, com.bumptech.glide.g.a.c_2<? super Bitmap> glideAnimation) {
    scaleBitmap(resource)
        .d(e.i.c_2.e())
        .a(e.a.b.a_2.a())
        .b(new n<Bitmap>() {
          @Override
          public void m_() {}

          @Override
          public void a(Throwable e) {
            // Errors are only printed, and the span keeps its placeholder size.
            e.printStackTrace();
          }

          @Override
          public void a_(Bitmap bitmap) {
            // With no span, the scaled bitmap is dropped.
            if (imageSpan != null) {
              imageSpan.setBitmap(context, bitmap);
            }
          }
        });
  }

  private g_2<Bitmap> scaleBitmap(final Bitmap orig) {
    return g_2.a(new g_2.a_2<Bitmap>() {
      @Override
      public void a(n<? super Bitmap> subscriber) {
        int width = orig.getWidth();
        int height = orig.getHeight();

        float scale1 = maxWidth * 1.0f / width;
        float scale2 = maxHeight * 1.0f / height;

        // The factor is capped at 1, so images only shrink. For example, 1000x500 within 500x500
        // gives 0.5, which yields 500x250.
        float scaleFactor = Math.min(Math.min(scale1, scale2), 1.0f);

        int newWidth = (int)(width * scaleFactor);
        int newHeight = (int)(height * scaleFactor);

        // When scaleFactor is 1 neither side changes, and the original bitmap is emitted without
        // copying.
        if (newWidth != width && newHeight != height) {
          subscriber.a_(Bitmap.createScaledBitmap(orig, newWidth, newHeight, false));
          subscriber.m_();
        } else {
          subscriber.a_(orig);
          subscriber.m_();
        }
      }
    });
  }

}
