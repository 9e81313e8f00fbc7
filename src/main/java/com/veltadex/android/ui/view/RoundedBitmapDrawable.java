/*
 * Paints a bitmap, optionally cropped by an inset, as a rounded rectangle stretched over its
 * bounds. The constructor builds a clamped shader over the bitmap, onBoundsChange maps the cropped
 * source onto the inset bounds through the shader's local matrix, and draw fills a round rect with
 * that shader.
 */
package com.veltadex.android.ui.view;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.widget.ImageView;

public class RoundedBitmapDrawable extends Drawable {

    protected final RectF bounds = new RectF();

    protected final Paint paint;

    protected final float cornerRadius;

    protected final RectF sourceRect;

    protected final BitmapShader shader;
    
    protected final int inset;

    public RoundedBitmapDrawable(Bitmap bitmap, int cornerRadius,
                                 int inset) {
        this.cornerRadius = cornerRadius;
        this.inset = inset;

        shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP,
                Shader.TileMode.CLAMP);

        // The source crop is in bitmap pixels: a 200x100 bitmap with inset 10 gives
        // (10,10)-(190,90).
        sourceRect = new RectF(inset, inset, bitmap.getWidth() - inset,
                bitmap.getHeight() - inset);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(shader);
    }

    public RoundedBitmapDrawable(@NonNull Bitmap bitmap, @NonNull ImageView imageView) {
        // The radius is half the larger measured side, so 120x80 gives 60; before measurement both
        // sides are 0, which gives square corners.
        this(bitmap, Math.max(imageView.getMeasuredWidth(), imageView.getMeasuredHeight()) / 2, 0);
    }


    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        // Only the new width and height are used, so the target rect starts at the inset from the
        // origin rather than from the bounds' left and top.
        this.bounds.set(inset, inset, bounds.width() - inset, bounds.height()
                - inset);

        Matrix matrix = new Matrix();
        // FILL scales each axis separately, so the crop's aspect ratio is not kept when the bounds
        // have a different shape.
        matrix.setRectToRect(sourceRect, this.bounds, Matrix.ScaleToFit.FILL);
        shader.setLocalMatrix(matrix);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because pixels outside the rounded corners stay transparent.
        return PixelFormat.TRANSLUCENT;
    }

}
