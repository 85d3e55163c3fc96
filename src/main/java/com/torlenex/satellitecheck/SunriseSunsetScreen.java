/*
 * Shows the next sunrise and sunset, the moonrise and moonset, and the moon phase and illumination
 * for a latitude and longitude passed in the intent extras. A day slider shifts the date by whole
 * days relative to the moment the screen was created, and every change reruns updateTimes, as does
 * onResume. A one-time layout listener places the slider and its reset button in the gap between
 * the moon and sun panels once that gap is wide enough.
 */
package com.torlenex.satellitecheck;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.data.MapUtils;
import app.data.SunTimes;

import app.astro.MoonPhase;
import app.astro.MoonTimes;

import java.text.DateFormat;
import java.util.Date;

public class SunriseSunsetScreen extends AppCompatActivity {
	private TextView sunriseView;
	private TextView sunsetView;
	private MoonView moonView;
	private double latitude;
	private double longitude;
	private DateFormat dateFormat;
	/**
	 * Time captured in onCreate; slider offsets are measured from it, not from the current time.
	 */
	private long baseTime;
	
	/**
	 * Scales the thumb to 56 dp wide, keeping a 163:176 height-to-width ratio; for example, 112 px
	 * wide gives 112*163/176 = 103 px high after integer division. Half the width is used as side
	 * padding so the thumb is not clipped at either end.
	 */
	private void scaleThumb(SeekBar seekBar) {
		Bitmap thumbImage = BitmapFactory.decodeResource(getResources(), R.drawable.thumb, null);
		int width = MapUtils.dpToPx(56, this); //Change this number to resize the thumb bar.
		int height = width * 163 / 176;
		Bitmap bitmapImage = Bitmap.createScaledBitmap(thumbImage, width, height, true);
		seekBar.setThumb(new BitmapDrawable(getResources(), bitmapImage));
		seekBar.setPadding(width/2, 0, width/2, 0);
	}
		
	//Updates the solar and lunar times
	private void updateTimes(Date date) {
		
		SunTimes solarTimes = new SunTimes(latitude, longitude, date, 0);
		Date sunriseDate = solarTimes.getSunrise();
		//Find the date of the first sunrise that has not yet occurred.
		if (sunriseDate != null && date.after(sunriseDate)) {					
			long tomorrow = date.getTime()+86400000;
			Date tomorrowDate = new Date(tomorrow);
			sunriseDate = new SunTimes(latitude, longitude, tomorrowDate, 0).getSunrise();
		}
		int daysFromToday = 1;
		// While no sunrise is returned, steps forward one day at a time. If a found sunrise is
		// still before the date, it recomputes with the following day.
		while (sunriseDate == null) {
			long sunrise = date.getTime() + (daysFromToday*86400000L);
			Date futureDate = new Date(sunrise);
			sunriseDate = new SunTimes(latitude, longitude, futureDate, 0).getSunrise();
			daysFromToday = daysFromToday + 1;
			if (sunriseDate != null && date.after(sunriseDate)) {
				long sunrise2 = date.getTime() + (daysFromToday*86400000L);
				Date futureDate2 = new Date(sunrise2);
				sunriseDate = new SunTimes(latitude, longitude, futureDate2, 0).getSunrise();
			}
		}

		//Find the date of the first sunset that has not yet occurred.
		Date sunsetDate = solarTimes.getSunset();
		// The same search is repeated for sunset, reassigning solarTimes at each step.
		if (sunsetDate != null && date.after(sunsetDate)) {
			long today2 = date.getTime()+86400000;
			Date todayDate2 = new Date(today2);
			solarTimes = new SunTimes(latitude, longitude, todayDate2, 0);
			sunsetDate = solarTimes.getSunset();
		}
		int daysFromToday2 = 1;
		while (sunsetDate == null) {
			long sunset = date.getTime() + (daysFromToday2*86400000L);
			Date futureDate3 = new Date(sunset);
			solarTimes = new SunTimes(latitude, longitude, futureDate3, 0);
			sunsetDate = solarTimes.getSunset();
			daysFromToday2 = daysFromToday2 + 1;
			if (sunsetDate != null && date.after(sunsetDate)) {
				long sunset2 =  date.getTime() + (daysFromToday2*86400000L);				
				Date futureDate4 = new Date(sunset2);
				solarTimes = new SunTimes(latitude, longitude, futureDate4, 0);
				sunsetDate = solarTimes.getSunset();
			}
		}

		String sunrise = getResources().getString(R.string.sunrise);
		String sunset = getResources().getString(R.string.sunset);
		sunriseView.setText(sunrise + ":\n " +dateFormat.format(sunriseDate));
		sunsetView.setText(sunset + ":\n" +dateFormat.format(sunsetDate));
		
		// Any exception in the moon section leaves the moon views showing their previous values.
		try {
			//Moves an hour ahead each time the moon times are retried
			Date moonDate = date;
			MoonTimes mt = MoonTimes.builder().date(date).location(latitude, longitude).build();
			Date moonriseDate = mt.getRise();
			String moonrise = getString(R.string.moonrise);
			StringBuilder strbuilder = new StringBuilder(moonrise + ":\n");
			String none = getString(R.string.none);
			if (moonriseDate != null){
				strbuilder.append(dateFormat.format(moonriseDate));
			}
			else {
				// With no moonrise, one retry is made an hour later; if that also has none, the
				// "none" string is shown.
				moonDate = new Date(date.getTime()+3600000L);
				MoonTimes mt2 = MoonTimes.builder().date(moonDate).location(latitude, longitude).build();

				moonriseDate = mt2.getRise();
				
				if (moonriseDate != null) {
					strbuilder.append(dateFormat.format(moonriseDate));
				}
				else {
					strbuilder.append(none);
				}
			}
			TextView moonriseView = (TextView) findViewById(R.id.moonrise);
			moonriseView.setText(strbuilder.toString());
			
			Date moonsetDate = mt.getSet();
			String moonset = getString(R.string.moonset);
			StringBuilder strbuilder2 = new StringBuilder(moonset + ":\n");
			
			if (moonsetDate != null){
				strbuilder2.append(dateFormat.format(moonsetDate));
			}
			else {
				// This retry starts from moonDate, which is already an hour ahead when the
				// moonrise retry ran, so it can land two hours after date.
				moonDate = new Date(moonDate.getTime()+3600000L);
				MoonTimes mt3 = MoonTimes.builder().date(moonDate).location(latitude, longitude).build();
				moonsetDate = mt3.getSet();
				if (moonsetDate != null) {
					strbuilder2.append(dateFormat.format(moonsetDate));
				}
				else {
					strbuilder2.append(none);
				}
			}
			TextView moonsetView = (TextView) findViewById(R.id.moonset);
			moonsetView.setText(strbuilder2.toString());
			 
			// The phase uses moonDate, so it can be shifted by the retries above.
			MoonPhase mp = MoonPhase.builder().date(moonDate).build();
			double mpValue = mp.getPhase();

			moonView.setPhase(mpValue);
			// Rounds the lit fraction to tenths of a percent; for example, 0.4567 becomes 457 and
			// is shown as 45.7%.
			long mpIllumination = Math.round(mp.getFraction() * 1000);
			double mpPercentExact = mpIllumination/10d;
			try {
				TextView moonPercent = (TextView) findViewById(R.id.percent);
				moonPercent.setText("(" + mpPercentExact + "%)");
			} catch (Exception r) {
				//No action required.
			}
			
		} catch (Exception e) {
			//The moon views are left as they are.
		}
		
	}	
	
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PreferenceManager.getDefaultSharedPreferences(this);
		setContentView(R.layout.sunrise_sunset_layout);

		Toolbar dayToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(dayToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Formats dates and times in the default locale's date-time style.
		dateFormat = DateFormat.getDateTimeInstance();
				
		baseTime = new Date().getTime();
		moonView = (MoonView) findViewById(R.id.moon_view);
		sunriseView = (TextView) findViewById(R.id.sunrise_time);
		sunsetView = (TextView) findViewById(R.id.sunset_time);
		final View sunInfo = findViewById(R.id.sun_info_holder);
		final View moonInfo = findViewById(R.id.moon_info_holder);
		
		final SeekBar daySlider = (SeekBar) findViewById(R.id.seekbar_day);
		scaleThumb(daySlider);
		daySlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// One Date instance is reused for every slider change and passed to updateTimes.
			Date tempDate = new Date();

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress 91 maps to baseTime; each step is one day, so 90 is a day earlier and
				// 100 is nine days later.
				long time = baseTime + (progress-91)*86400000L;
				tempDate.setTime(time);
				updateTimes(tempDate);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
		});
		final View resetButton = findViewById(R.id.reset_button);
		resetButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Moving back to 91 fires onProgressChanged when the progress differs, which
				// restores the baseTime results.
				daySlider.setProgress(91);				
			}
		});
		
		//Move the day slider into place after the main layout is drawn
		final ViewGroup screenLayout = (ViewGroup) findViewById(R.id.screen_layout);
		screenLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// The gap between the bottom of the moon panel and the top of the sun panel. Until
				// it exceeds 80 dp, the listener stays registered and is checked again on every
				// layout pass.
				int freeSpace = sunInfo.getTop()-moonInfo.getBottom();
				int minSpace = MapUtils.dpToPx(80, SunriseSunsetScreen.this);
				if (freeSpace > minSpace) {
					RelativeLayout.LayoutParams seekBarParams = (RelativeLayout.LayoutParams) daySlider.getLayoutParams();
					int seekerHeight = MapUtils.dpToPx(56, SunriseSunsetScreen.this)*163/176;
					int spaceAround = MapUtils.dpToPx(10, SunriseSunsetScreen.this);				
					// Centres the thumb, whose height uses the same 163/176 formula as scaleThumb,
					// in the gap, with a 10 dp shift.
					seekBarParams.topMargin = spaceAround+moonInfo.getBottom()+freeSpace/2-seekerHeight/2;
					daySlider.setLayoutParams(seekBarParams);
					daySlider.setVisibility(View.VISIBLE);
					resetButton.setVisibility(View.VISIBLE);
					ViewTreeObserver obs = screenLayout.getViewTreeObserver();
	            	if (obs.isAlive()) {
	            		// Removing the listener makes the placement run only once.
	            		obs.removeOnGlobalLayoutListener(this);
	            	}
				}
			}
		});
		
		Intent intent = this.getIntent();
		Bundle extras = intent.getExtras();
	    // The intent must carry extras; a missing key reads as 0.0.
	    latitude = extras.getDouble("latitude");
	    longitude = extras.getDouble("longitude");
	    
	    //Size the stars picture to the screen width
	    DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		final int width = metrics.widthPixels;
	    View stars = findViewById(R.id.stars);
	    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) stars.getLayoutParams();
	    // Keeps the stars image at 324/480 of the screen width; for example, 1080 px wide gives
	    // 729 px high.
	    int heightOfStars = width*324/480;
	    params.height = heightOfStars;
		stars.setLayoutParams(params);

	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Always recomputes for the current time, whatever position the slider is in.
		updateTimes(new Date());		
	}
	
	@Override
	public void onPause(){
		super.onPause();
	}
	
}
