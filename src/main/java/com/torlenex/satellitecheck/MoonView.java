/*
 * Draws a moon image and darkens its unlit part row by row, according to a phase fraction set
 * through setPhase. When the XML layout_width and layout_height are both nonzero, they size both
 * the pre-rendered bitmap and the drawing area; otherwise the drawable's intrinsic size and the
 * view's size are used. onDraw turns the phase into an angle and shades each pixel row between one
 * limb of the circle and an elliptical terminator.
 */
package com.torlenex.satellitecheck;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class MoonView extends View {

	private double phase;
	private Bitmap moonBitmap;
	private final Paint paint = new Paint();
	private RectF ovalRect = new RectF();
	/**
	 * These are pixel sizes read from XML, and they are zero when the attribute is absent.
	 */
	int layoutWidth;
	int layoutHeight;
	double lightSpan;
	double lightOffset;
	double darkSpan;
	double darkOffset;

	public MoonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, new int[]{
				android.R.attr.layout_width,
				android.R.attr.layout_height
		});
		layoutWidth = a.getDimensionPixelSize(0, 0);
		layoutHeight = a.getDimensionPixelSize(1, 0);
		a.recycle();

		loadMoonDrawable(context);

		// With these spans, a phase over 0.5 gives 2π·phase − 2π, which is wrapped later: 0.75
		// gives 3π/2, 0.25 gives π/2, and exactly 0.5 gives π.
		lightSpan = 2 * Math.PI;
		lightOffset = -2 * Math.PI;
		darkSpan = 2 * Math.PI;
		darkOffset = 0;
	}

	/**
	 * Rasterizes the drawable once, at construction, so later size changes do not re-render it.
	 */
	private void loadMoonDrawable(Context context) {
		Drawable moonDrawable = context.getResources().getDrawable(R.drawable.moon);

		int width, height;
		if (layoutHeight != 0 && layoutWidth != 0) {
			width = layoutWidth;
			height = layoutHeight;
		} else {
			width = moonDrawable.getIntrinsicWidth();
			height = moonDrawable.getIntrinsicHeight();
		}

		moonBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(moonBitmap);
		moonDrawable.setBounds(0, 0, width, height);
		moonDrawable.draw(canvas);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = (layoutHeight != 0 && layoutWidth != 0) ? layoutWidth : getWidth();
		int height = (layoutHeight != 0 && layoutWidth != 0) ? layoutHeight : getHeight();
		int centerX = width / 2;
		int centerY = height / 2;

		int radiusAsInt;
		try {
			int imageWidth = (layoutHeight != 0 && layoutWidth != 0) ? layoutWidth : moonBitmap.getWidth();
			int imageHeight = (layoutHeight != 0 && layoutWidth != 0) ? layoutHeight : moonBitmap.getHeight();
			radiusAsInt = Math.min(imageWidth, imageHeight) / 2;
			// If moonBitmap is null, the catch replaces the image with a translucent black disk
			// whose radius is 40% of the smaller side.
			canvas.drawBitmap(moonBitmap, 0, 0, null);
		} catch (NullPointerException e) {
			// fallback if drawable fails
			radiusAsInt = (int) (0.4 * Math.min(width, height));
			paint.setColor(Color.BLACK);
			paint.setAlpha(170);
			ovalRect.set(centerX - radiusAsInt, centerY - radiusAsInt, centerX + radiusAsInt, centerY + radiusAsInt);
			canvas.drawOval(ovalRect, paint);
		}

		double path;
		if (phase > 0.5) {
			path = phase * lightSpan + lightOffset;
		} else if (phase < 0.5) {
			path = phase * darkSpan + darkOffset;
		} else {
			path = Math.PI;
		}
		// For a phase in [0, 1), path lands in [0, 2π).
		if (path < 0) path += 2 * Math.PI;

		paint.setColor(Color.BLACK);
		paint.setAlpha(150);

		double cosPath = Math.cos(path);
		double radiusSquared = radiusAsInt * radiusAsInt;
		// Quadrants 0 and 1 (path below π) shade from the left limb to the terminator; quadrants 2
		// and 3 shade from the terminator to the right limb.
		int quadrant = (int) (2 * path / Math.PI);
		quadrant = ((quadrant + 4) % 4);

		for (int iy = 0; iy <= radiusAsInt; iy++) {
			double theta = Math.sqrt(radiusSquared - iy * iy);
			int circleSpan = (int) (theta + 0.5);
			// The terminator sits at centerX + theta·cos(path). A path of 0 covers the whole row,
			// π/2 covers the left half, and π leaves a span of about one pixel.
			int ellipseSpan = (int) (theta * cosPath);
			int startX = centerX - (quadrant < 2 ? circleSpan : ellipseSpan);
			int endX = startX + ellipseSpan + circleSpan + 1;
			// The centre row is drawn only once, because drawing it twice with translucent paint
			// would leave a darker line.
			if (iy == 0) {
				canvas.drawRect(startX, centerY - iy, endX, centerY - iy + 1, paint);
			} else {
				canvas.drawRect(startX, centerY + iy, endX, centerY + iy + 1, paint);
				canvas.drawRect(startX, centerY - iy, endX, centerY - iy + 1, paint);
			}
		}
	}


	/**
	 * invalidate schedules onDraw, so the new phase shows on the next frame.
	 */
	public void setPhase(double phase) {
		this.phase = phase;
		invalidate();
	}
}
