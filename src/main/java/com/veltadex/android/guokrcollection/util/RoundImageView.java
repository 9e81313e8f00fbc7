/*
 * Draws the image through an offscreen bitmap and erases its top-left and top-right corners to
 * transparency, which rounds only the top corners. Corner radii come from XML attributes, or from
 * a 2dp default scaled by screen density when the view is built in code.
 */
package com.veltadex.android.guokrcollection.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.veltadex.android.R;

public class RoundImageView extends ImageView {
	private Paint maskPaint;
	private Paint drawPaint;

	private int cornerRadiusX = 2;
	private int cornerRadiusY = 2;

	public RoundImageView(Context context) {
		super(context);
		initialize(context, null);
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context, attrs);
	}

	public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context, attrs);
	}

	private void initialize(Context context, AttributeSet attrs) {
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundAngleImageView);
			// Indices 0 and 1 are read in the order the attributes are declared in the styleable.
			// If an attribute is absent, the fallback is 2 raw pixels, not 2dp.
			cornerRadiusX = a.getDimensionPixelSize(0, cornerRadiusX);
			cornerRadiusY = a.getDimensionPixelSize(1, cornerRadiusY);
			a.recycle();
		} else {
			// The default converts 2dp to pixels; for example, at density 3.0 each radius becomes
			// 6 pixels.
			float scale = context.getResources().getDisplayMetrics().density;
			cornerRadiusX = (int) (cornerRadiusX * scale);
			cornerRadiusY = (int) (cornerRadiusY * scale);
		}

		// DST_OUT erases the destination where the mask is drawn
		maskPaint = new Paint();
		maskPaint.setColor(0xffffffff);
		maskPaint.setAntiAlias(true);
		maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

		drawPaint = new Paint();
		drawPaint.setXfermode(null);
	}

	/**
	 * A new full-size bitmap is allocated on every draw. Bitmap.createBitmap throws if the width
	 * or height is 0.
	 */
	@Override
	public void draw(Canvas canvas) {
		Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		Canvas temp = new Canvas(bitmap);
		super.draw(temp);
		Path path = new Path();
		// Traces the corner region outside the curve: up from (0, ry) to the origin, across to
		// (rx, 0), then back along the ellipse in (0,0)-(2rx,2ry). That arc runs from -90°
		// counterclockwise by 90° to (0, ry).
		path.moveTo(0, cornerRadiusY);
		path.lineTo(0, 0);
		path.lineTo(cornerRadiusX, 0);
		path.arcTo(new RectF(0, 0, cornerRadiusX * 2, cornerRadiusY * 2), -90, -90);
		path.close();
		temp.drawPath(path, maskPaint);
		Path path2 = new Path();
		// Mirror of the left corner: the arc starts at the top, (w - rx, 0), and sweeps clockwise
		// +90° to (w, ry).
		path2.moveTo(getWidth(), cornerRadiusY);
		path2.lineTo(getWidth(), 0);
		path2.lineTo(getWidth() - cornerRadiusX, 0);
		path2.arcTo(new RectF(getWidth() - cornerRadiusX * 2, 0, getWidth(), cornerRadiusY * 2 + 0), -90, 90);
		path2.close();
		temp.drawPath(path2, maskPaint);
		// A paint with no xfermode draws with normal source-over, so the erased corners show
		// whatever lies behind the view.
		canvas.drawBitmap(bitmap, 0, 0, drawPaint);
		// The pixel memory is freed right after copying, since the bitmap is rebuilt on each draw.
		bitmap.recycle();
	}
}
