/*
 * Draws a square sky plot of GNSS satellites: a fixed background bitmap, a second bitmap turned by
 * the current heading, and one symbol per satellite placed by elevation and azimuth, shaped by
 * constellation, colored by signal strength and labeled with its svid. The data comes from the
 * host context found at construction: either a SatellitePositions24 screen, or a MainPagerActivity
 * whose SatelliteFragment4 is looked up on the first draw. Sizes are computed lazily in onDraw
 * while viewSize or the dial size is zero, so resetLayout forces a fresh layout on the next draw.
 * Each rotated symbol and label bitmap is rebuilt every frame by helpers that turn their canvas by
 * the same heading.
 */
package com.torlenex.satellitecheck;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.GnssStatus;
import android.os.Build;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.data.BitmapUtils;
import app.data.MapUtils;

import app.satellite.SatelliteFragment4;

/**
 * GnssStatus, which supplies every satellite drawn here, exists from API level 24 (N), the level
 * this annotation targets.
 */
@TargetApi(Build.VERSION_CODES.N)
public class Satellites24 extends View {

	private int backgroundColor = Color.BLACK; 
	/**
	 * Both bitmaps are read in onDraw without null checks, so they must be set before any draw
	 * that passes the backgroundDrawable check.
	 */
	public Bitmap backgroundBitmap, rotatingBitmap;
	private int creamColor, brownColor, darkPurpleColor, darkLimeColor, brownishRedColor, turquoiseColor, redColor;
	private Paint darkPurplePaint, darkLimePaint, brownPaint, brownishRedPaint, turquoisePaint, outlinePaint, bluePaint;
	private Paint outlinePaintBlack, outlinePaintWhite;
	/**
	 * A viewSize of zero marks the layout as not yet computed. dialHeight and dialWidth always
	 * hold the same value, and bitmapInset is the margin that centers backgroundBitmap inside
	 * viewSize.
	 */
	public int viewSize, dialHeight, dialWidth, bitmapInset;
	private int strokeHalf;
	public float satelliteRadius;
	private RectF dialRect;
	private int strokeWidth;
	/**
	 * symbolSize is the circle radius and half the box width. labelOffset is one fifth of the
	 * initial 20dp text size and is not updated when onDraw resizes the text paints.
	 */
	private int cornerRadius, symbolSize, labelOffset;
	public Drawable backgroundDrawable;
	private SatelliteFragment4 satelliteFragment;
	public MainPagerActivity pagerActivity;
	private SatellitePositions24 positions;
	/**
	 * The heading is in radians. Each helper converts it with heading * 180 / PI before turning
	 * its canvas, so 0.5 rad becomes about 28.6 degrees.
	 */
	private float heading;
	/**
	 * A filter of 99 shows every constellation. Any other value shows only the constellation whose
	 * GnssStatus constant equals it: 1 GPS, 3 GLONASS, 4 QZSS, 5 BeiDou, 6 Galileo, 7 IRNSS.
	 */
	private int filter;
	private Paint largeTextPaint, smallTextPaint;
	private Bitmap satelliteIcon;

	/**
	 * symbolRect is shared by every box-shaped symbol in a frame, so each case sets it again
	 * before building a bitmap.
	 */
	RectF symbolRect;

	/**
	 * Decodes the icon and builds every paint once; sizes that depend on the view width are set
	 * later, in onDraw.
	 */
	public Satellites24(Context context, AttributeSet attrs) 
	{
		super(context, attrs);

		// The pager's sky page reads the dial size, status, heading and filter from its fragment;
		// the older SatellitePositions24 screen holds its own.
		pagerActivity = context instanceof MainPagerActivity ? (MainPagerActivity) context : null;
		positions = context instanceof SatellitePositions24 ? (SatellitePositions24) context : null;
		
		// Replaced on the first draw by a copy scaled to the view width.
		satelliteIcon = BitmapFactory.decodeResource(getResources(), R.drawable.satellite1_blue);
		creamColor = androidx.core.content.ContextCompat.getColor(getContext(), R.color.cream);
		brownColor = androidx.core.content.ContextCompat.getColor(getContext(), R.color.brown);
		darkPurpleColor = androidx.core.content.ContextCompat.getColor(getContext(), R.color.dark_purple);
		darkLimeColor = androidx.core.content.ContextCompat.getColor(getContext(), R.color.dark_lime);
		brownishRedColor = androidx.core.content.ContextCompat.getColor(getContext(), R.color.brownish_red);
		turquoiseColor = androidx.core.content.ContextCompat.getColor(getContext(), R.color.turquoise);
		redColor = androidx.core.content.ContextCompat.getColor(getContext(), R.color.red);

		backgroundColor = Color.BLACK; 
		

		largeTextPaint = new Paint();
		largeTextPaint.setColor(Color.WHITE);
		int textSize = BitmapUtils.dpToPx(20.0f, context);
		largeTextPaint.setTextSize(textSize);
		largeTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
		
		darkPurplePaint = new Paint();
		darkPurplePaint.setColor(darkPurpleColor);
		darkPurplePaint.setAntiAlias(true);
		darkPurplePaint.setAlpha(200);
		
		// labelOffset pulls satellites inward and shifts label bitmaps. If 20dp came to 60 px, for
		// example, it would be 12 px.
		labelOffset = textSize/5;

		turquoisePaint = new Paint();
		turquoisePaint.setColor(turquoiseColor);
		turquoisePaint.setAntiAlias(true);
		turquoisePaint.setAlpha(200);

		brownishRedPaint = new Paint();
		brownishRedPaint.setColor(brownishRedColor);
		brownishRedPaint.setAntiAlias(true);
		brownishRedPaint.setAlpha(200);
		brownishRedPaint.setStrokeWidth(2);

		darkLimePaint = new Paint();
		darkLimePaint.setColor(darkLimeColor);
		darkLimePaint.setAntiAlias(true);
		darkLimePaint.setAlpha(200);

		brownPaint = new Paint();
		brownPaint.setColor(brownColor);
		brownPaint.setAntiAlias(true);
		brownPaint.setAlpha(200);

		// strokeWidth also feeds strokeHalf, which onDraw subtracts from each satellite position.
		float strokeDp = 0.8f;
		strokeWidth = MapUtils.dpToPx(strokeDp, context);
		outlinePaintWhite = new Paint();
		outlinePaintWhite.setStrokeWidth(strokeWidth);
		outlinePaintWhite.setColor(Color.WHITE);
		outlinePaintWhite.setAntiAlias(true);
		outlinePaintWhite.setStyle(Paint.Style.STROKE);
		
		strokeWidth = MapUtils.dpToPx(strokeDp, context);
		outlinePaintBlack = new Paint();
		outlinePaintBlack.setStrokeWidth(strokeWidth);
		outlinePaintBlack.setColor(Color.BLACK);
		outlinePaintBlack.setAntiAlias(true);
		outlinePaintBlack.setStyle(Paint.Style.STROKE);
		
		outlinePaint = new Paint();
		outlinePaint.setStrokeWidth(MapUtils.dpToPx(strokeDp, context));
		// setOutlineColors restores this same color for any theme other than 0.
		outlinePaint.setColor(0xff0300e2);
		outlinePaint.setAntiAlias(true);
		outlinePaint.setStyle(Paint.Style.STROKE);

		bluePaint = new Paint();
		bluePaint.setStyle(Paint.Style.FILL);
		bluePaint.setColor(Color.BLUE);
		bluePaint.setAntiAlias(true);

		smallTextPaint = new Paint();
		smallTextPaint.setColor(Color.WHITE);
		smallTextPaint.setTextSize(BitmapUtils.dpToPx(12.0f, getContext()));
		smallTextPaint.setTypeface(Typeface.DEFAULT_BOLD);

		// Corner radius of the rounded boxes drawn by createRoundRectBitmap.
		cornerRadius = MapUtils.dpToPx(4.0f, context);


		symbolRect = new RectF();
		dialRect = new RectF();

	}


	/**
	 * Returns a square bitmap with b drawn centered and turned by the heading about its middle.
	 * Its side is the diagonal of a b.getWidth() square, rounded, so the corners of a square
	 * source stay inside after rotation; a 100 px source gives a 141 px result. onDraw centers the
	 * result on the dial, so the extra margin does not move the image.
	 */
	private Bitmap rotateBitmap(Bitmap b) {
		int w = b.getWidth();
		int d = (int) (Math.hypot(w, w) + 0.5);
		Bitmap dstBmp = Bitmap.createBitmap(d, d, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(dstBmp);
		
		
		double salientAngle = heading * 180.0f;
		salientAngle /= Math.PI;
		canvas.rotate((float) salientAngle, d / 2, d / 2);
		
		canvas.drawBitmap(b, (d - w) / 2, (d - b.getHeight()) / 2, null);
		canvas.save();
		canvas.restore();
		canvas.save();
		
		return dstBmp;

	}

	/**
	 * Builds the IRNSS symbol. It first recolors the passed paint using the same C/N0 bands as
	 * onDraw; an snr below 0 leaves the paint's earlier color. It then draws a six-point outline,
	 * filled with that paint and traced with outlinePaintBlack, turned by the heading.
	 */
	private Bitmap createDiamondBitmap(RectF rf, Paint paint, int snr) {
		if (snr >= 0 && snr < 15) {
			paint.setColor(turquoiseColor);

		} else if (snr >= 15 && snr < 20) {
			paint.setColor(brownishRedColor);

		} else if (snr >= 20 && snr < 25) {
			paint.setColor(darkLimeColor);

		} else if (snr >= 25 && snr < 30) {
			paint.setColor(darkPurpleColor);

		} else if (snr >= 30) {
			paint.setColor(brownColor);

		}		
		double dw = rf.right - rf.left;
		double dh = rf.bottom - rf.top;

		int iw = (int) dw;
		int ih = (int) dh;
		// The bitmap is iw on each side, so turning it about its center keeps it inside the square
		// area onDraw reserves at the satellite.
		Bitmap dstBmp = Bitmap.createBitmap(iw, iw, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(dstBmp);
		


		double salientAngle = heading * 180.0f;
		salientAngle /= Math.PI;
		canvas.rotate((float) salientAngle, iw / 2, iw / 2);
		
		

		// Create Diamond shape and move it to a good spot in the canvas.
		Path diamond = new Path();
		// With dialRect at symbolSize 45, iw is 90 and ih is 78, which gives the points (0,45),
		// (22.5,6), (67.5,6), (90,45), (67.5,84) and (22.5,84). Integer division keeps ih/2 at 39
		// and (iw-ih)/2 at 6.
		diamond.moveTo(0 + (iw - iw) / 2, iw / 2);
		diamond.lineTo(0 + (iw - iw) / 2 + 0.25f * iw, iw / 2 - ih / 2);
		diamond.lineTo(0 + (iw - iw) / 2 + 0.75f * iw, iw / 2 - ih / 2);
		diamond.lineTo(iw - (iw - iw) / 2, iw / 2);
		diamond.lineTo(0 + (iw - iw) / 2 + 0.75f * iw, iw - (iw - ih) / 2);
		diamond.lineTo(0 + (iw - iw) / 2 + 0.25f * iw, iw - (iw - ih) / 2);
		diamond.close();

		canvas.drawPath(diamond, paint);
		canvas.drawPath(diamond, outlinePaintBlack);

		canvas.save();
		canvas.restore();
		canvas.save();
		return dstBmp;

	}

	/**
	 * Draws a rounded rectangle of rf's size, turned by the heading, centered in a square bitmap
	 * whose side is the diagonal of an rf-width square. It returns the bitmap together with the
	 * top-left corner of the unrotated rectangle inside it. Callers subtract that offset from rf's
	 * left and top, so the box lands on rf.
	 */
	private SymbolBitmap createRoundRectBitmap(RectF rf, Paint paint) 
	{

		double dw = rf.right - rf.left;
		double dh = rf.bottom - rf.top;

		int iw = (int) dw;
		int ih = (int) dh;
		double d = Math.hypot(iw, iw);
		int id = (int) d;

		Bitmap bitmap = Bitmap.createBitmap(id, id, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		double salientAngle = heading * 180.0f;
		salientAngle /= Math.PI;
		canvas.rotate((float) salientAngle, id / 2, id / 2);



		// For a 90 x 78 rectangle, id is 127. The rectangle runs from (18,24) to (108,102), and
		// the caller draws the bitmap 18 px left of and 24 px above rf.
		int x = (id - iw) / 2;
		int y = (id - ih) / 2;
		float w = (int) (iw + id) / 2;
		float h = (int) (ih + id) / 2;
		canvas.drawRoundRect(x, y, w, h, cornerRadius, cornerRadius, paint);

		canvas.save();
		canvas.restore();
		canvas.save();
		return new SymbolBitmap(bitmap, x, y);


	}

	/**
	 * Pairs a rotated bitmap with an offset that callers subtract from the intended point to place
	 * the bitmap's top-left corner.
	 */
	static class SymbolBitmap 
	{

		public int offsetX;
		public int offsetY;
		public Bitmap bitmap;

		public SymbolBitmap(Bitmap bitmap, int offsetX, int offsetY) 
		{
			this.offsetX = offsetX;
			this.offsetY = offsetY;
			this.bitmap = bitmap;
		}
	}

	/**
	 * Renders text into a square bitmap turned by the heading and returns it with placement
	 * offsets. The side is the diagonal of a square sized on the larger of text width and text
	 * size, so the rotated text stays inside. Circle and diamond labels pass format 0; box labels
	 * pass any other value, which raises the returned offsetY by 1.25 labelOffset instead of half
	 * of it.
	 */
	public SymbolBitmap createTextBitmap(String text, Paint paint, int format)
	{
		final int length = text.length();
		final float[] widths = new float[length];

		paint.getTextWidths(text, widths);
		int totalWidth = 0;
		for (int i = 0; i < length; i++) 
		{
			// Each width is truncated before it is summed, so the total can fall a few pixels
			// short of the measured string.
			totalWidth += (int) widths[i];
		}
		int height = (int) paint.getTextSize();

		int maxDimension = (int) Math.max(height, totalWidth);
		double dd = Math.hypot(maxDimension, maxDimension);
		int id = (int) (dd + .5);
		Bitmap bitmap = Bitmap.createBitmap(id, id, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);


		double salientAngle = heading * 180.0f;
		salientAngle /= Math.PI;
		canvas.rotate((float) salientAngle, id / 2, id / 2);



		// For example, a 58 px wide string at text size 51 gives id 82, offsetX 12 and a drawn
		// baseline at 57. With labelOffset 12, the returned offsetY is 60 for format 0 and 51
		// otherwise.
		int offsetX = (id - totalWidth) / 2;
		int offsetY = id - height / 2;
		canvas.drawText(text, offsetX, offsetY, paint);
		canvas.save();
		canvas.restore();
		canvas.save();
		
		// The returned offsetY is not the drawn baseline; it sets how far above the caller's label
		// point the bitmap's top edge goes.
		if (format == 0) 
		{
			offsetY = (int) ((id + height) / 2) - labelOffset / 2;
			return new SymbolBitmap(bitmap, offsetX, offsetY);
		} 
		else
		{
			offsetY = (int) ((id + height) / 2) - (int) (labelOffset*1.25);
			return new SymbolBitmap(bitmap, offsetX, offsetY);
		}
	}
	
	/**
	 * Zeroing these makes the next onDraw recompute the icon, symbol and text sizes, the dial size
	 * and bitmapInset. Otherwise the first-draw values stay for the life of the view.
	 */
	public void resetLayout()
	{
		dialHeight = 0;
		dialWidth = 0;
		viewSize = 0;
	}

	@Override
	public void onDraw(Canvas canvas) 
	{
		// Nothing is drawn until a background drawable and one of the two host contexts are
		// present.
		if (backgroundDrawable == null) {
			return;
		}
		if (pagerActivity == null && positions == null) {
			return;
		}

		// Size the satellite icon, the symbols and the text on the first run.
		if (viewSize == 0) 
		{
			// Worked numbers for a 1000 px wide view: icon 60 x 45, symbolSize 45, large text
			// 51.75, small text 38.25, and dialRect 90 x 78, which sets the IRNSS symbol size.
			viewSize = getWidth();
			satelliteIcon = Bitmap.createScaledBitmap(satelliteIcon, (int) (viewSize * .06), (int) (viewSize * .06 * .75), false);
			
			symbolSize = (int) (0.045 * viewSize);
			strokeHalf = strokeWidth / 2;
			largeTextPaint.setTextSize(1.15f * symbolSize);
			smallTextPaint.setTextSize(0.85f * symbolSize);
			dialRect = new RectF(0.0f, 0.0f, 2 * symbolSize, 2 * symbolSize * 195/225.0f); 
		}

		// The standalone screen supplies the dial size directly, so the pager lookup below is
		// skipped.
		if ((dialHeight == 0 || dialWidth == 0) && positions != null)
		{
			dialHeight = dialWidth = positions.screenSize;
			bitmapInset = (viewSize - backgroundBitmap.getWidth())/2;
		}

		// Find the satellite fragment among the pager's fragments.
		if (dialHeight == 0 || dialWidth == 0) 
		{

			// This path runs only while the dial size is still zero and positions is null, so
			// pagerActivity is relied on being set.
			MainPagerActivity.SectionsPagerAdapter adapter = (MainPagerActivity.SectionsPagerAdapter) pagerActivity.viewPager.getAdapter();

			SparseArray<Fragment> frags = adapter.fragments;
			if (frags == null || frags.size() <= 0) 
			{
				// While the pager has no fragments yet, the dial falls back to the pager's square
				// screen size.
				dialHeight = dialWidth = pagerActivity.screenSizePixels;
			}
			else
			{

				// The first SatelliteFragment4 found is kept. Later frames read its heading,
				// filter and status.
				for (int i = 0; i < frags.size(); i++) 
				{
					Fragment f = frags.get(i);
					if (f instanceof SatelliteFragment4) 
					{
						satelliteFragment = (SatelliteFragment4) f;
						break;
					}
				}

				dialHeight = dialWidth = satelliteFragment.screenSize;
			}

			// A 1000 px view with a 900 px background bitmap gives an inset of 50 on both axes.
			bitmapInset = (viewSize - backgroundBitmap.getWidth())/2;
			
		}

		// Index 1 of the heading array is the value used. Both heading and filter are read fresh
		// on every frame, so rotation and filtering follow the host.
		heading = positions != null ? positions.headingHistory[1] : satelliteFragment.angles[1];
		filter = positions != null ? positions.filterType : satelliteFragment.constellationFilter;

		// radialOffset and half of dialWidth serve as the dial center on the two axes.
		int radialOffset = dialHeight / 2; 
		
		canvas.drawBitmap(backgroundBitmap, bitmapInset, bitmapInset, null);

		Bitmap b = rotateBitmap(rotatingBitmap);
		// The rotated bitmap's center lands at the view's horizontal middle and at half of
		// dialWidth vertically.
		canvas.drawBitmap(b, viewSize / 2 - b.getWidth() / 2, dialWidth / 2 - b.getHeight() / 2, null);

		// Draw each satellite at its elevation and azimuth.
		GnssStatus status = positions != null ? positions.gnssStatus : satelliteFragment.gnssStatus;
		// Without a status the dial is still drawn; only the satellites are skipped.
		if (status == null) return;
		
		int svCount = status.getSatelliteCount();
		
		for (int i = 0; i < svCount; i++) 
		{
			float elevation = status.getElevationDegrees(i);
			float azimuth = status.getAzimuthDegrees(i);
			int constellationType = status.getConstellationType(i);
			int svid = status.getSvid(i);
			int snr = (int) status.getCn0DbHz(i);
			// Elevation maps linearly onto the radius: 90 degrees lands labelOffset past the
			// center, and 0 degrees lands at the background's edge less labelOffset. With a 900 px
			// background, labelOffset 12 and elevation 30, the radius is 450 * 60 / 90 - 12 = 288.
			satelliteRadius = (0.5f * backgroundBitmap.getWidth() * (90.0f - elevation)/ 90.0f - labelOffset);  

			// Here x is the vertical canvas coordinate and y the horizontal one, which is why the
			// draw calls below pass (y, x). Azimuth 0 puts a satellite straight above the center
			// and 90 puts it to the right. With dialWidth 1000 and radius 288, azimuth 90 gives x
			// 500 and y 788.
			float x = (float) (satelliteRadius * Math.cos(azimuth * Math.PI / 180.0f)) * -1.0f + 0.5f * dialWidth;
			float y = (float) (satelliteRadius * Math.sin(azimuth * Math.PI  / 180.0f)) + radialOffset;

			// The symbol box is placed from the position before the stroke correction.
			float boxLeft = y - symbolSize;
			float boxTop = x - symbolSize;

			// This correction moves the circle, diamond and icon positions by half the outline
			// width. The boxes keep the uncorrected corner.
			x -= strokeHalf;
			y -= strokeHalf;

			// A negative C/N0 matches no band and keeps this dark purple default. The bands are
			// 0-14, 15-19, 20-24, 25-29, and 30 and up.
			Paint satellitePaint = darkPurplePaint;

			if (snr >= 0 && snr < 15) {
				satellitePaint = turquoisePaint;

			} else if (snr >= 15 && snr < 20) {
				satellitePaint = brownishRedPaint;

			} else if (snr >= 20 && snr < 25) {
				satellitePaint = darkLimePaint;

			} else if (snr >= 25 && snr < 30) {
				satellitePaint = darkPurplePaint;

			} else if (snr >= 30) {
				satellitePaint = brownPaint;

			}

			// SBAS and any other constellation have no case and are not drawn.
			switch (constellationType) 
			{
			// Circle
			case GnssStatus.CONSTELLATION_GPS:

				// The fill is drawn first and the outline on top, both at radius symbolSize.
				if (filter == 99 || filter == 1)
				{
					canvas.drawCircle((float) y, (float) x, symbolSize, satellitePaint);
					canvas.drawCircle((float) y, (float) x, symbolSize, outlinePaintBlack);
					float labelOffsetX, labelOffsetY;
					// In the circle and diamond cases, labelOffsetX is the vertical label point
					// and labelOffsetY the horizontal one, matching x and y above. Longer svids
					// start further left to stay centered. For example, svid 7 at symbolSize 45
					// puts the point 14 px left of and 20 px below the satellite.
					if (svid < 10) 
					{
						labelOffsetX = (float) (x + symbolSize/2.2);
						labelOffsetY = (float) (y - symbolSize/3.2f);
					} 
					else if (svid >= 10 && svid < 100) 
					{
						labelOffsetX = (float) (x + symbolSize/2.2);
						labelOffsetY = (float) (y - symbolSize/1.5f);
					} 
					else  // svid >=100
					{
						labelOffsetX = (float) (x + symbolSize/2.9);
						labelOffsetY = (float) (y - symbolSize/1.4f);
					}

					
					// Three-digit svids use the smaller text paint.
					if (svid < 100) 
					{
						SymbolBitmap sb = createTextBitmap("" + svid, largeTextPaint, 0);
						canvas.drawBitmap(sb.bitmap, labelOffsetY - sb.offsetX, labelOffsetX - sb.offsetY, null);
					} 
					else 
					{
						SymbolBitmap sb = createTextBitmap("" + svid, smallTextPaint, 0);
						canvas.drawBitmap(sb.bitmap, labelOffsetY - sb.offsetX, labelOffsetX - sb.offsetY, null);

					}

							// The icon's top-left corner is placed on the label point, not
							// centered on it.
							canvas.drawBitmap(satelliteIcon, labelOffsetY, labelOffsetX, null);
				}
				break;

				// Squircle
			case GnssStatus.CONSTELLATION_GLONASS:

				if (filter == 99 || filter == 3)
				{
					// The box is twice symbolSize wide and 1.75 times symbolSize tall, with its
					// top-left corner symbolSize up and left of the uncorrected position. Fill and
					// outline are separate rotated bitmaps drawn at the same spot.
					symbolRect.set(boxLeft, boxTop, boxLeft + symbolSize * 2 , boxTop + symbolSize * 1.75f); 
					SymbolBitmap sb = createRoundRectBitmap(symbolRect, satellitePaint);
					canvas.drawBitmap(sb.bitmap, symbolRect.left - sb.offsetX, symbolRect.top - sb.offsetY, null);

					sb = createRoundRectBitmap(symbolRect, outlinePaintBlack);
					canvas.drawBitmap(sb.bitmap, symbolRect.left - sb.offsetX, symbolRect.top - sb.offsetY, null);
					float labelOffsetX, labelOffsetY;
					// In the box cases, labelOffsetX is horizontal and labelOffsetY vertical, both
					// measured from the box corner. Two-digit svids start at symbolSize / 3, left
					// of the single-digit start at symbolSize / 1.4.
					if (svid < 10) 
					{
						labelOffsetX = (float) (boxLeft + symbolSize/1.4);
						labelOffsetY = (float) (boxTop + symbolSize*1.25);
					} 
					else if (svid >= 10 && svid < 100) 
					{
						labelOffsetX = (float) (boxLeft + symbolSize/3.0f);
						labelOffsetY = (float) (boxTop + symbolSize*1.25);
					} 
					else  // svid >= 100
					{
						labelOffsetX = (float) (boxLeft + symbolSize/3.4f);
						labelOffsetY = (float) (boxTop + symbolSize*1.2);
					}
					
					if (svid < 100) 
					{
						// Format 1 lifts the label further, so it sits inside the box.
						sb = createTextBitmap("" + svid, largeTextPaint, 1);
						canvas.drawBitmap(sb.bitmap, labelOffsetX - sb.offsetX, labelOffsetY - sb.offsetY, null);
					} 
					else 
					{
						sb = createTextBitmap("" + svid, smallTextPaint, 1);
						canvas.drawBitmap(sb.bitmap, labelOffsetX - sb.offsetX, labelOffsetY - sb.offsetY, null);

					}		
					canvas.drawBitmap(satelliteIcon, labelOffsetX, labelOffsetY, null);
				}
				break;

				// Rectangle
			case GnssStatus.CONSTELLATION_QZSS:

				if (filter == 99 || filter == 4)
				{
					// Outer rectangle, 20% larger than the symbol
					float rectWidth = boxLeft + symbolSize * 2 - boxLeft;
					float rectHeight = boxTop + symbolSize * 1.75f - boxTop;
					float growX = (rectWidth * 1.2f - rectWidth) / 2.0f;
					float growY = (1.2f * rectHeight - rectHeight) / 2.0f;
					symbolRect.set(boxLeft - growX, boxTop - growY, boxLeft + symbolSize * 2 + growX, boxTop + symbolSize * 1.75f + growY); 

					SymbolBitmap sb = createRoundRectBitmap(symbolRect, satellitePaint);
					canvas.drawBitmap(sb.bitmap, symbolRect.left - sb.offsetX, symbolRect.top - sb.offsetY, null);

					// The outer and inner outlines both use outlinePaint, giving a double frame in
					// the theme color.
					sb = createRoundRectBitmap(symbolRect, outlinePaint);
					canvas.drawBitmap(sb.bitmap, symbolRect.left - sb.offsetX, symbolRect.top - sb.offsetY, null);

					symbolRect.set(boxLeft, boxTop, boxLeft + symbolSize * 2 , boxTop + symbolSize * 1.75f); 
					sb = createRoundRectBitmap(symbolRect, outlinePaint);
					canvas.drawBitmap(sb.bitmap, symbolRect.left - sb.offsetX, symbolRect.top - sb.offsetY, null);
					float labelOffsetX, labelOffsetY;
					if (svid < 10) 
					{
						labelOffsetX = (float) (boxLeft + symbolSize/1.4);
						labelOffsetY = (float) (boxTop + symbolSize*1.25);
					} 
					else if (svid >= 10 && svid < 100) 
					{
						labelOffsetX = (float) (boxLeft + symbolSize/3.0f);
						labelOffsetY = (float) (boxTop + symbolSize*1.25);
					} 
					else  // svid >= 100
					{
						labelOffsetX = (float) (boxLeft + symbolSize/3.4f);
						labelOffsetY = (float) (boxTop + symbolSize*1.2);
					}
					
					if (svid < 100) 
					{
						sb = createTextBitmap("" + svid, largeTextPaint, 1);
						canvas.drawBitmap(sb.bitmap, labelOffsetX - sb.offsetX, labelOffsetY - sb.offsetY, null);
					} 
					else 
					{
						sb = createTextBitmap("" + svid, smallTextPaint, 1);
						canvas.drawBitmap(sb.bitmap, labelOffsetX - sb.offsetX, labelOffsetY - sb.offsetY, null);

					}
					
					canvas.drawBitmap(satelliteIcon, labelOffsetX, labelOffsetY, null);
				}
				break;

				// Rounded rectangle with a white inner outline
			case GnssStatus.CONSTELLATION_BEIDOU:

				if (filter == 99 || filter == 5)
				{
					// Outer rectangle, 20% larger than the symbol
					float rectWidth = boxLeft + symbolSize * 2 - boxLeft;
					float rectHeight = boxTop + symbolSize * 1.75f - boxTop;
					float growX = (rectWidth * 1.2f - rectWidth) / 2.0f;
					float growY = (1.2f * rectHeight - rectHeight) / 2.0f;
					symbolRect.set(boxLeft - growX, boxTop - growY, boxLeft + symbolSize * 2 + growX, boxTop + symbolSize * 1.75f + growY); 
					SymbolBitmap sb = createRoundRectBitmap(symbolRect, satellitePaint);
					canvas.drawBitmap(sb.bitmap, symbolRect.left - sb.offsetX, symbolRect.top - sb.offsetY, null);

					// Same doubled frame as QZSS, but the outer box is traced with
					// outlinePaintBlack and the inner box with white.
					sb = createRoundRectBitmap(symbolRect, outlinePaintBlack);
					canvas.drawBitmap(sb.bitmap, symbolRect.left - sb.offsetX, symbolRect.top - sb.offsetY, null);
					
					symbolRect.set(boxLeft, boxTop, boxLeft + symbolSize * 2, boxTop + symbolSize * 1.75f);
					sb = createRoundRectBitmap(symbolRect, outlinePaintWhite);
					canvas.drawBitmap(sb.bitmap, symbolRect.left - sb.offsetX, symbolRect.top - sb.offsetY, null);

					float labelOffsetX, labelOffsetY;
					if (svid < 10) 
					{
						labelOffsetX = (float) (boxLeft + symbolSize/1.4);
						labelOffsetY = (float) (boxTop + symbolSize*1.25);
					} 
					else if (svid >= 10 && svid < 100) 
					{
						labelOffsetX = (float) (boxLeft + symbolSize/3.0f);
						labelOffsetY = (float) (boxTop + symbolSize*1.25);
					} 
					else  // svid >= 100
					{
						labelOffsetX = (float) (boxLeft + symbolSize/3.4f);
						labelOffsetY = (float) (boxTop + symbolSize*1.2);
					}
					
					if (svid < 100) 
					{
						sb = createTextBitmap("" + svid, largeTextPaint, 1);
						canvas.drawBitmap(sb.bitmap, labelOffsetX - sb.offsetX, labelOffsetY - sb.offsetY, null);
					} 
					else 
					{
						sb = createTextBitmap("" + svid, smallTextPaint, 1);
						canvas.drawBitmap(sb.bitmap, labelOffsetX - sb.offsetX, labelOffsetY - sb.offsetY, null);

					}
					canvas.drawBitmap(satelliteIcon, labelOffsetX, labelOffsetY, null);

				}
				break;

			case GnssStatus.CONSTELLATION_IRNSS:// 7 = Diamond

				if (filter == 99 || filter == 7)
				{
						// The IRNSS shape is sized from dialRect, and the helper sets bluePaint's
						// color from snr, so satellitePaint is unused here. The bitmap is 2
						// symbolSize square, so placing its corner symbolSize up and left centers
						// it on the satellite.
						Bitmap diamondBitmap = createDiamondBitmap(dialRect, bluePaint, snr);
					
						canvas.drawBitmap(diamondBitmap, y - symbolSize, x - symbolSize, null);

						float labelOffsetX, labelOffsetY;
						if (svid < 10) 
						{
							labelOffsetX = (float) (x + symbolSize/2.2);
							labelOffsetY = (float) (y - symbolSize/3.2f);
						} 
						else if (svid >= 10 && svid < 100) 
						{
							labelOffsetX = (float) (x + symbolSize/2.2);
							labelOffsetY = (float) (y - symbolSize/1.5f);
						} 
						else  // svid >=100
						{
							labelOffsetX = (float) (x + symbolSize/2.9);
							labelOffsetY = (float) (y - symbolSize/1.4f);
						}
						
						if (svid < 100) 
						{
							SymbolBitmap sb = createTextBitmap("" + svid, largeTextPaint, 0);
							canvas.drawBitmap(sb.bitmap, labelOffsetY - sb.offsetX, labelOffsetX - sb.offsetY, null);
						} 
						else 
						{
							SymbolBitmap sb = createTextBitmap("" + svid, smallTextPaint, 0);
							canvas.drawBitmap(sb.bitmap, labelOffsetY - sb.offsetX, labelOffsetX - sb.offsetY, null);
						}

						// Unlike the other cases, the icon's top-left corner goes on the satellite
						// position itself.
						canvas.drawBitmap(satelliteIcon, y, x, null);		// center satellite on the circle
					}
				break;

			case GnssStatus.CONSTELLATION_GALILEO:// 6  = multi circles
				
				if (filter == 99 || filter == 6)
				{
					
					// Galileo gets an outlined disc of 1.2 times symbolSize plus an inner ring at
					// symbolSize.
					canvas.drawCircle((float) y, (float) x, 1.2f*symbolSize, satellitePaint);
					canvas.drawCircle((float) y, (float) x, 1.2f*symbolSize, outlinePaintBlack);
					canvas.drawCircle((float) y, (float) x, symbolSize, outlinePaintBlack);

					float labelOffsetX, labelOffsetY;
					if (svid < 10) 
					{
						labelOffsetX = (float) (x + symbolSize/2.2);
						labelOffsetY = (float) (y - symbolSize/3.2f);
					} 
					else if (svid >= 10 && svid < 100) 
					{
						labelOffsetX = (float) (x + symbolSize/2.2);
						labelOffsetY = (float) (y - symbolSize/1.5f);
					} 
					else  // svid >=100
					{
						labelOffsetX = (float) (x + symbolSize/2.9);
						labelOffsetY = (float) (y - symbolSize/1.4f);
					}

					
					if (svid < 100) 
					{
						SymbolBitmap sb = createTextBitmap("" + svid, largeTextPaint, 0);
						canvas.drawBitmap(sb.bitmap, labelOffsetY - sb.offsetX, labelOffsetX - sb.offsetY, null);
					} 
					else 
					{
						SymbolBitmap sb = createTextBitmap("" + svid, smallTextPaint, 0);
						canvas.drawBitmap(sb.bitmap, labelOffsetY - sb.offsetX, labelOffsetX - sb.offsetY, null);

					}
					canvas.drawBitmap(satelliteIcon, labelOffsetY, labelOffsetX, null);
				}
				break;
			}

		}		


	}

	/**
	 * The view is always square. Its side is the pager's screen size when a pager hosts it; the
	 * parent's measure specs are ignored.
	 */
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		// Outside the pager the shorter side of the display is used, as the pager computes it.
		int sizePixels = pagerActivity != null ? pagerActivity.screenSizePixels
				: Math.min(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
		setMeasuredDimension(sizePixels, sizePixels);
	}

	/**
	 * Theme 0 turns the outline paints white and yellow; any other value restores black and the
	 * constructor's outline color. onDraw and the helpers read these paints on every frame, so a
	 * change shows from the next draw.
	 */
	public void setOutlineColors(int theme)
	{
		if (theme == 0)
		{
			outlinePaintBlack.setColor(Color.WHITE);
			outlinePaint.setColor(Color.YELLOW);
		}
		else
		{
			outlinePaintBlack.setColor(Color.BLACK);
			outlinePaint.setColor(0xff0300e2);
		}
	}

}
