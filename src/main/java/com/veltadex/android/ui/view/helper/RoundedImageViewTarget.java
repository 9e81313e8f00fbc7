/*
 * Glide target that shows each loaded bitmap wrapped in a RoundedBitmapDrawable, with the corner
 * radius set by the constructor used.
 */
package com.veltadex.android.ui.view.helper;

import android.graphics.Bitmap;
import android.support.annotation.DimenRes;
import android.widget.ImageView;

import com.bumptech.glide.request.target.BitmapImageViewTarget;

import com.veltadex.android.ui.view.RoundedBitmapDrawable;

public class RoundedImageViewTarget extends BitmapImageViewTarget {

  private int radius;

  public RoundedImageViewTarget(ImageView view) {
    super(view);
    // Uses the measured width as the radius, which is 0 if the view has not been measured yet.
    radius= view.getMeasuredWidth();
  }

  /**
   * A boxed Integer argument selects this overload; a plain int selects the resource-id
   * constructor below.
   */
  public RoundedImageViewTarget(ImageView view, Integer radius) {
    super(view);
    this.radius = radius;
  }

  public RoundedImageViewTarget(ImageView view, @DimenRes int resid) {
    super(view);
    // Half of the dimension, so a 48 px size gives a radius of 24.
    radius = view.getResources().getDimensionPixelSize(resid) / 2;
  }

  @Override
  protected void setResource(Bitmap resource) {
    view.setImageDrawable(new RoundedBitmapDrawable(resource, radius, 0));
  }

}
