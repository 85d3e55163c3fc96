/*
 * Draws a wide compass-strip bitmap shifted sideways by the public bearing field, so the visible
 * part of the strip slides as the bearing changes. Setting the field does not redraw the view, so
 * the caller must invalidate it afterwards.
 */
package com.torlenex.satellitecheck;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import app.data.MapUtils;

public class LinearCompassView extends View {
	
	public float bearing;
	private Bitmap compassBitmap;
	private int barWidth;
	private int barHeight;
	private Rect drawRect;
	private float scale;


	public LinearCompassView(Context context, AttributeSet attrs) {
		super (context, attrs);
		
		if (context instanceof MainPagerActivity) {
			compassBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.linear_compass_red);
		} else {
			compassBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.linear_compass) ;
		}
		barHeight = MapUtils.dpToPx(36.5f, context);
		barWidth = (int) (barHeight * 14.79452f);
		compassBitmap = Bitmap.createScaledBitmap(compassBitmap, barWidth, barHeight, false);
		scale = barWidth / 1080.0f;
		// Starts at the same 450-unit offset that onDraw computes for bearing 0.
		drawRect=new Rect(-450 * barWidth/1080, 0, barWidth - 450 * barWidth/1080, barHeight);

	}


	@Override
	public void onDraw(Canvas canvas) {
		// A bearing of -30 becomes 330, and the modulo folds 360 and above back into range.
		if (bearing < 0) bearing = 360 + bearing;
		bearing = bearing%360;
		float step;
		// The offset in the 1080-unit strip grows by 2 units per degree: 0° gives 450, 90° gives
		// 630, 180° gives 810, 270° gives 270, and 359° gives 448.
		if (bearing >= 0 && bearing <= 180) {
			step = (5 + (bearing)/45);
			step *= 90;
		} else {
			step = 450 - (360 - bearing)/45 * 90;
		}
		drawRect.left = -(int) (step * scale);
		drawRect.right = barWidth - (int) (step * scale);
		canvas.drawBitmap(compassBitmap, null, drawRect, null);

		}

}
