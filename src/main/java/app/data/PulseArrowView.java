/*
 * Draws a rotatable marker inside a fixed-size square view: either an arrow bitmap or a blue dot
 * with a yellow outline, plus an optional expanding ring that fades as it grows. Each constructor
 * stores one owner (a map fragment, a compass map fragment or a waypoint activity) and builds the
 * same paints and bitmap. On every frame, onDraw reads that owner's mapAnimations flag to decide
 * whether to draw the ring. Callers set the rotation and circle mode between frames, and onDraw
 * calls invalidate every time, so the view keeps redrawing.
 */
package app.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.View;

import com.torlenex.satellitecheck.MapActivityNavigateWaypoint;
import com.torlenex.satellitecheck.R;

import app.satellite.CompassMapFragment;
import app.satellite.MapFragment;

public class PulseArrowView extends View {

	private Bitmap arrowBitmap;
	private Paint ringPaint;
	private Paint bluePaint;
	private Paint strokePaint;
	private int arrowSize;
	private int circleRadius;
	private float viewWidth;
	private float viewHeight;
	private int strokeWidth;
	/**
	 * Holds degrees passed to canvas.rotate about the view centre before anything is drawn; the
	 * field is public, so it can be written directly as well as through setRotationAngle.
	 */
	public float rotationAngle = 0;
	public float pulseRadius;
	private float maxRadius;
	private long lastFrameTime;
	private double pulsePhase = 0;
	private boolean circleMode = false;
	private MapFragment mapFragment;
	private CompassMapFragment compassMapFragment;
	private MapActivityNavigateWaypoint waypointActivity;
	private Context context;

	/**
	 * Only the owner field that matches the argument type is set; the other two stay null, and
	 * onDraw relies on this null check to choose which mapAnimations flag to read.
	 */
	public PulseArrowView(Context context, MapFragment state) {
		super(context);
		this.context = context;
		mapFragment = state;
		arrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.green_arrow);
		arrowSize = MapUtils.dpToPx(40f, getContext());
		arrowBitmap = Bitmap.createScaledBitmap(arrowBitmap, arrowSize, arrowSize, false);

		ringPaint = new Paint();
		ringPaint.setColor(0xff83dcff);
		ringPaint.setAlpha(255);
		
		bluePaint= new Paint();
		bluePaint.setColor(0xff0000ff);
		bluePaint.setAlpha(255);
		bluePaint.setAntiAlias(true);

		strokePaint = new Paint();
		strokePaint.setColor(0xffffff00);
		strokePaint.setAlpha(255);
		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(MapUtils.dpToPx(1.5f, context));

		// The 8 dp ring stroke is also subtracted from maxRadius in onMeasure, so the ring's outer
		// edge stays inside the view.
		strokeWidth = MapUtils.dpToPx(8f, context);
		ringPaint.setStrokeWidth(strokeWidth);

		ringPaint.setAntiAlias(true);
		ringPaint.setStyle(Paint.Style.STROKE);

		lastFrameTime = SystemClock.elapsedRealtime();

		// The dot is drawn at three times this value: 3 dp at 480 dpi rounds to 10 px, giving a 30
		// px dot.
		circleRadius = MapUtils.dpToPx(3f, context);
	}
	
	public PulseArrowView(Context context, CompassMapFragment state) {
		super(context);
		this.context = context;
		compassMapFragment = state;
		arrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.green_arrow);
		arrowSize = MapUtils.dpToPx(40f, getContext());
		arrowBitmap = Bitmap.createScaledBitmap(arrowBitmap, arrowSize, arrowSize, false);

		ringPaint = new Paint();
		ringPaint.setColor(0xff83dcff);
		ringPaint.setAlpha(255);
		
		bluePaint= new Paint();
		bluePaint.setColor(0xff0000ff);
		bluePaint.setAlpha(255);
		bluePaint.setAntiAlias(true);

		strokePaint = new Paint();
		strokePaint.setColor(0xffffff00);
		strokePaint.setAlpha(255);
		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(MapUtils.dpToPx(1.5f, context));

		strokeWidth = MapUtils.dpToPx(8f, context);
		ringPaint.setStrokeWidth(strokeWidth);

		ringPaint.setAntiAlias(true);
		ringPaint.setStyle(Paint.Style.STROKE);

		lastFrameTime = SystemClock.elapsedRealtime();

		circleRadius = MapUtils.dpToPx(3f, context);
	}
	
	public PulseArrowView(Context context, MapActivityNavigateWaypoint state) {
		super(context);
		this.context = context;
		waypointActivity = state;
		arrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.green_arrow);
		arrowSize = MapUtils.dpToPx(40f, getContext());
		arrowBitmap = Bitmap.createScaledBitmap(arrowBitmap, arrowSize, arrowSize, false);

		ringPaint = new Paint();
		ringPaint.setColor(0xff83dcff);
		ringPaint.setAlpha(255);
		
		bluePaint= new Paint();
		bluePaint.setColor(0xff0000ff);
		bluePaint.setAlpha(255);
		bluePaint.setAntiAlias(true);

		strokePaint = new Paint();
		strokePaint.setColor(0xffffff00);
		strokePaint.setAlpha(255);
		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(MapUtils.dpToPx(1.5f, context));

		strokeWidth = MapUtils.dpToPx(8f, context);
		ringPaint.setStrokeWidth(strokeWidth);

		ringPaint.setAntiAlias(true);
		ringPaint.setStyle(Paint.Style.STROKE);

		lastFrameTime = SystemClock.elapsedRealtime();

		circleRadius = MapUtils.dpToPx(3f, context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// Ignores the measure specs and always requests a 124 dp square; at 480 dpi that is 373
		// px, and with a 25 px stroke maxRadius is 186.5 - 25 = 161.5.
		viewHeight = MapUtils.dpToPx(124f, getContext());
		viewWidth = viewHeight;
		maxRadius = (viewWidth / 2) - strokeWidth;
		setMeasuredDimension(Math.round(viewWidth), Math.round(viewHeight));
	}
	
	@Override
	protected void onDraw(Canvas c) {
		super.onDraw(c);

		// The rotation is applied first, so the ring, the dot and the arrow all turn together
		// about the centre.
		c.rotate(rotationAngle, viewWidth / 2, viewHeight / 2);

		if ((mapFragment != null && mapFragment.mapAnimations)
				|| (compassMapFragment != null && compassMapFragment.mapAnimations)
				|| (waypointActivity != null && waypointActivity.mapAnimations)) {
			
			long frameTime = SystemClock.elapsedRealtime();
			pulseRadius = (float) (pulsePhase % maxRadius);

			// Alpha falls linearly with radius: it is 255 at 0 and 127 at 80.75 of 161.5, fading
			// toward 0 as the ring reaches its edge.
			ringPaint.setAlpha((int) ((1 -((double) pulseRadius / maxRadius)) * 255));

			c.drawCircle(viewWidth / 2, viewHeight / 2, pulseRadius, ringPaint);
			if (circleMode) {
				c.drawCircle(viewWidth / 2, viewHeight / 2, circleRadius * 3, bluePaint);
				c.drawCircle(viewWidth / 2, viewHeight / 2, circleRadius * 3, strokePaint);
			} else {
				// viewWidth is used for both offsets, which centres the arrow because the view is
				// square.
				c.drawBitmap(arrowBitmap, (viewWidth / 2) - (arrowSize / 2), (viewWidth / 2) - (arrowSize / 2), null);
			}

			// The phase advances only if more than 10 ms have passed since the previous frame;
			// lastFrameTime is updated on every frame, so rapid redraws don't speed up the pulse.
			if ((frameTime - lastFrameTime) > 10) {
				pulsePhase += 1.5;
			}

			lastFrameTime = frameTime;
			
			if (pulsePhase > 10000000) {
				pulsePhase = 0;
			}
			// Requesting another draw from inside onDraw keeps the animation running from frame to
			// frame.
			invalidate();

		}  else {
			if (circleMode) {
				c.drawCircle(viewWidth / 2, viewHeight / 2, circleRadius * 3, bluePaint);
				c.drawCircle(viewWidth / 2, viewHeight / 2, circleRadius * 3, strokePaint);
			} else {
				c.drawBitmap(arrowBitmap, (viewWidth / 2) - (arrowSize / 2), (viewWidth / 2) - (arrowSize / 2), null);
			}
			// The view also redraws continuously when animations are off, so a new rotationAngle
			// appears on the next frame without the caller invalidating.
			invalidate();
		}
	}

	public void setRotationAngle(float angle) {
		rotationAngle = angle;
	}
	
	public void enableCircleMode() {
		circleMode = true;
	}
	
	/**
	 * Sets the ring colour to red for 0 and green otherwise; the animated path overwrites the
	 * alpha on each frame, so only the RGB part lasts.
	 */
	public void setCirclePaintColor(int unitFrequency) {
		int color;
		if (unitFrequency == 0) {
			color = 0xffff0000;
		} else {
			color = 0xff00ff00;
		}
		ringPaint.setColor(color);
	}

}
