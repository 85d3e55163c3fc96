/*
 * Draws a half-circle altimeter dial as wide as the screen. The "altitude" caption is drawn first,
 * then the dial image, then nine numeric labels fanned around the arc. setAltitude must be called
 * before the dial and labels appear, because until then onDraw paints only the caption. Each call
 * to setAltitude reloads the dial image for the given theme and rebuilds all the label bitmaps.
 */
package com.torlenex.satellitecheck;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import app.data.MapUtils;

public class AltimeterView extends View {
	  private Bitmap dialBitmap;
	  private TextPaint textPaint;
	  private int dialWidth;
	  /**
	   * Nine transparent bitmaps, each the size of the dial, each holding one rotated label.
	   * onDraw stacks them on top of the dial.
	   */
	  private Bitmap[] frames;
	  private String label;
	  private int labelHeight;
	  private int labelWidth;

	  public AltimeterView(Context context, 
			  AttributeSet attrs) {
	    super(context, attrs);    
	    DisplayMetrics displaymetrics = new DisplayMetrics();
	    if (context instanceof Activity) {
	        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
	    }else {
	        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displaymetrics);
	    }
	    // The display width sets both the dial bitmap width and the measured view width, whatever
	    // the layout asks for.
	    dialWidth = displaymetrics.widthPixels;
	    textPaint = new TextPaint();
	    textPaint.setColor(Color.BLACK);
	    textPaint.setAntiAlias(true);
	    textPaint.setAlpha(0xFF);
	    textPaint.setDither(true);
	    textPaint.setStrokeWidth(MapUtils.dpToPx((float) 0.5, this.getContext()));
	    textPaint.setTextSize(MapUtils.dpToPx(17, getContext()));
	    textPaint.setTypeface(Typeface.DEFAULT_BOLD);
	    // The caption is measured once here so that onDraw can centre it without measuring again.
	    label = getResources().getString(R.string.altitude);
	    Rect r = new Rect();
	    textPaint.getTextBounds(label, 0, label.length(), r);
	    labelHeight = r.height();
	    labelWidth = r.width();
	  }
	  
	  public void setAltitude(int altitude, int lightTheme) {
				  
				  Bitmap scaledBitmap;   //use for scaling the background bitmap
				   
			   if (lightTheme == 0) {
			    dialBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.altimeter_semi_circle_white);
		        // The height keeps the dial's aspect ratio. For example, a width of 1080 gives a
		        // height of 542.
		        scaledBitmap = Bitmap.createScaledBitmap(dialBitmap, dialWidth, (int) (1 * dialWidth / 1.9923077F), false);
		           dialBitmap = scaledBitmap;
			   }else {
			    dialBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.altimeter_semi_circle);
		        scaledBitmap = Bitmap.createScaledBitmap(dialBitmap, dialWidth, (int) (1 * dialWidth / 1.9923077F), false);
		           dialBitmap = scaledBitmap;
			   }


				  int alt = altitude;
				  int altToUse = 0;
				  
				  // -999 means there is no altitude. The method returns after the dial image has
				  // already been replaced, so any frames from an earlier call stay on screen.
				  if (alt == -999) {
					  return;
				  }
				  
				  
				  frames = new Bitmap[9];
				  
				  // The nine dial labels start 240 below the altitude
					  if (alt >= -9999 && alt <= -1000) {
						  altToUse = (int) Math.round((double) alt / 1000 * 1000 - 240);
					  }else if (alt >= -999 && alt <= -100) {
						  altToUse = (int) Math.round((double) alt / 100 * 100 - 240);


					  }else if (alt >= -99 && alt <= -10) {
						  altToUse = (int) Math.round((double) alt / 10 * 10 - 240);


					  }else if (alt >= -9 && alt <= 9) {
						  altToUse =  alt - 240;


					  }else if (alt >= 10 && alt <= 99) {
						  altToUse = (int) Math.round((double) alt / 10 * 10 - 240);


					  }else if (alt >= 100 && alt <= 999) {
						  altToUse = (int) Math.round((double) alt / 100 * 100 - 240);

					  }else if (alt >= 1000 && alt <= 9999) {
						  altToUse = (int) Math.round((double) alt / 1000 * 1000 - 240);
						  

					  }else if (alt >= 10000 && alt <= 99999) {
						  // An altitude outside -9999..99999 matches no branch, so altToUse stays
						  // 0 and the labels read 0 to 320.
						  altToUse = (int) Math.round((double) alt / 10000 * 10000 - 240);

					  }
					  

				  
				  // Labels step by 40 from altToUse. For example, altitude 150 gives altToUse -90
				  // and the labels -90, -50, … 230, so the label at lev 6 shows 150.
				  for (int lev = 0; lev < 9; lev++) {
					  frames[lev] = Bitmap.createBitmap((int) dialBitmap.getWidth(), (int) dialBitmap.getHeight() , Bitmap.Config.ARGB_8888);
					  Canvas canvas = new Canvas(frames[lev]);
					  String text = Integer.toString((lev * 40) + altToUse);
				  
					  
					  Rect r = new Rect();
					  textPaint.getTextBounds(text, 0, text.length(),r);
				   
					  // Each label is turned about the bottom centre of the bitmap, from -80° at
					  // lev 0 through 0° at lev 4 to +80° at lev 8.
					  canvas.rotate((lev * 20) - 80, frames[lev].getWidth() / 2, frames[lev].getHeight());
	      
					  // The text is centred horizontally with its vertical position at about 15%
					  // of the height, so after rotation it sits near the rim of the arc.
					  canvas.drawText(text, 0, text.length(), (frames[lev].getWidth() - r.width()) / 2,
	    		  (int) (frames[lev].getHeight() * .15277) + r.height() / 2, textPaint);
				  canvas.save();
				  canvas.restore();
				  canvas.save();
				    
				  }

			  }

	@Override
	  public void onDraw(Canvas canvas) {
		// The caption sits around three quarters of the height and is drawn before the dial, so
		// the dial bitmap covers it wherever the two overlap.
		canvas.drawText(label, (getWidth() / 2) -
		 (labelWidth / 2), (int) (3 * getHeight() / 4f ) -
		 (labelHeight / 2), textPaint); 
	    
		 if (dialBitmap != null) {
			  
		      canvas.drawBitmap(dialBitmap, 0f, 0f, null);
		  
		 }
		if (frames != null) {
			
			for (Bitmap bm : frames) {
				canvas.drawBitmap(bm, 0f, 0f, null);

			}
		}
	  }  
	  
	@Override
	  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
	    // Both measure specs are ignored. The height uses the same ratio as the scaled dial
	    // bitmap, so the bitmap fills the view exactly.
	    setMeasuredDimension(dialWidth, (int) (1 * dialWidth / 1.9923077F));
	  }
	
	public void setTheme(int theme) {
		
		// Theme 0 gives white text and any other value gives black. The change affects only text
		// drawn afterwards, including labels built in later setAltitude calls.
		if (theme == 0) {
			textPaint.setColor(Color.WHITE);
		}else textPaint.setColor(Color.BLACK);
	}
	}
