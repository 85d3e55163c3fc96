/*
 * Shows the fix time in UTC and local time, plus speed, altitude and a compass image. The compass
 * heading comes either from smoothed accelerometer and magnetometer readings or from the GPS
 * course. The compass_control_pref value decides the source: onResume reads it, registers the
 * sensors only for "Magnet" and always requests GPS fixes, while onPause removes both.
 * onSensorChanged and HeadingLocationListener both call rotateCompass, which depends on
 * compassControl, rotating and headingHistory. Click listeners flip the source and the units and
 * write them back to the shared preferences.
 */
package com.torlenex.satellitecheck;

import android.app.Activity;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import util.math.sensor.filter.Interpolation;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

public class SatelliteTime extends Activity implements SensorEventListener{
	TextView satelliteTimeView;
	TextView localTimeView;
	String localTimeLabel;
	String utcLabel;
	LocationManager locationManager;
	TextView headingView;
	TextView speedView;
	TextView altitudeView;
	private LocationListener locationListener;
	private Display display;
	SensorManager sensorManager;
	Sensor accelerometer;
	Sensor magnetometer;
	private float[] accelerometerValues;
	private float[] magneticValues;
	private ImageView compassImage;
	private RotateAnimation compassAnimation;
	SharedPreferences preferences;
	String headingLabel;
	String speedLabel;
	String altitudeLabel;
	/**
	 * Compass heading in radians within [0, 2π): index 0 is the one last animated, index 1 the
	 * newest sensor reading.
	 */
	private Float[] headingHistory = new Float[2];
	/**
	 * Used as RELATIVE_TO_SELF fractions in rotateCompass, so 0.5 turns the image about its
	 * centre.
	 */
	private float pivotX;
	private float pivotY;
	/**
	 * False until the first rotation starts. The first magnetic reading then swings the compass in
	 * with an 800 ms overshoot instead of a short step. Nothing resets it, so the swing happens at
	 * most once per activity instance.
	 */
	private boolean rotating = false;
	/**
	 * "Magnet" or "GPS" from compass_control_pref, flipped by MagnetClickListener.
	 */
	String compassControl;
	/**
	 * Static, so shared by all instances: 1 for U.S. units and 0 otherwise, recomputed from
	 * unitPref on each fix.
	 */
	static int unitMode = 1;
	static String unitPref = "U.S.";
	double savedLatitude;
	double savedLongitude;
	double savedAltitude;
    SensorEventListener listener;
    /**
     * GPS courses in degrees. They are static and start at 0, so the first course is measured from
     * north.
     */
    static double previousCourse;
    static double currentCourse;
    
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.satellite_time);
		display = getWindowManager().getDefaultDisplay();
		utcLabel = this.getResources().getString(R.string.utc_gmt);
		satelliteTimeView = (TextView) findViewById(R.id.satellite_time);
		localTimeView = (TextView) findViewById(R.id.local_time);
		localTimeLabel = this.getResources().getString(R.string.local_time);		
		compassImage = (ImageView) findViewById(R.id.compass);
		headingHistory[1] = 0.0f;
		headingHistory[0] = 0.0f;
		
		// Set up the sensor manager
		sensorManager = (SensorManager) this.getSystemService(SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		this.getResources().getDrawable(R.drawable.compass_alt);
		pivotX = 0.5f;
		pivotY = 0.5f;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		// locationManager and locationListener are created in onResume, which runs before every
		// onPause.
		locationManager.removeUpdates(locationListener);
		sensorManager.unregisterListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Read again on every resume, so the values saved by the click listeners take effect here.
		compassControl = preferences.getString("compass_control_pref", "Magnet");
		unitPref = preferences.getString("unit_pref", "U.S.");
		// Listen to the magnet only if the compass is set to "Magnet"
		listener = this;
		// Any value other than "Magnet" leaves the sensors off; the compass then turns only from
		// GPS courses, and only when the value is "GPS".
		if (compassControl.equals("Magnet")) {
			sensorManager.registerListener(listener, accelerometer, SensorManager.SENSOR_DELAY_GAME);
			sensorManager.registerListener(listener, magnetometer, SensorManager.SENSOR_DELAY_GAME);
		} else {
			sensorManager.unregisterListener(this);
		}
		// Set up the animation
		compassImage = (ImageView) findViewById(R.id.compass);
		// A zero-angle, zero-length rotation resets the compass image before new readings arrive.
		compassAnimation = new RotateAnimation(0.0f, 0.0f,
				Animation.ABSOLUTE, pivotX, Animation.ABSOLUTE, pivotY);
		compassAnimation.setDuration(0);
		compassImage.setAnimation(compassAnimation);

		headingView = (TextView)findViewById(R.id.heading);
		altitudeView = (TextView) findViewById(R.id.altitude);
		speedView = (TextView) findViewById(R.id.speed);
		headingLabel = this.getResources().getString(R.string.heading_label);
		speedLabel = this.getResources().getString(R.string.speed_label);
		altitudeLabel = this.getResources().getString(R.string.altitude_label);
		
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// A new listener is made on each resume, and onPause removes this same instance.
		locationListener = new HeadingLocationListener(this);

		try{
			// A minimum time and distance of 0 asks for every fix; a SecurityException from
			// missing permission is ignored.
			locationManager.requestLocationUpdates("gps", 0, 0, locationListener);
		} catch (java.lang.SecurityException e) {
		}
		

		final ImageView gate = (ImageView) findViewById(R.id.magnet_check);
		if (compassControl.equals("Magnet")) {
			gate.setBackgroundDrawable(getResources().getDrawable(R.drawable.magnet));
		} else {
			gate.setBackgroundDrawable(getResources().getDrawable(R.drawable.true_heading));
		}

		// The gate icon and the heading text share the same toggle behaviour, and tapping the
		// speed text switches units.
		gate.setOnClickListener(new MagnetClickListener(this, gate));
		headingView.setOnClickListener(new HeadingClickListener(this, gate));
		speedView.setOnClickListener(new SpeedClickListener(this));

	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			// Cloned so that the stored vector does not share the event's own array; later
			// readings are blended into it.
			accelerometerValues = smoothValues(event.values.clone(), accelerometerValues);
		}
		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			magneticValues = smoothValues(event.values.clone(), magneticValues);
		}

		if (accelerometerValues != null && magneticValues != null) {
			float[] vectorC = new float[9];                                 // Rotation matrix remapped to the display rotation.
			float[] vectorD = new float[3];                                 // Orientation angles (azimuth, pitch, roll).

			/*
			#######################################
			Get compass direction
			#######################################
			 */
			float[] R = new float[9];
			float[] I = new float[9];
			// When getRotationMatrix returns false, this event produces no heading and no text
			// update.
			boolean rotationOK = SensorManager.getRotationMatrix(R, I, accelerometerValues, magneticValues);
			if (rotationOK == true) {
				int ornt = display.getRotation();
				// 0 is Surface.ROTATION_0
				if (ornt == 0) {
					vectorC = R.clone();
				} else if (ornt == 1) {
					SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, vectorC);
				} else if (ornt == 2) {
					SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, vectorC);
				} else if (ornt == 3) {
					SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, vectorC);
				}

				SensorManager.getOrientation(vectorC, vectorD);
				// Moves the -π to π azimuth into [0, 2π), so -π/2 becomes 3π/2, which is 270°.
				headingHistory[1] = vectorD[0];
				if (headingHistory[1] < 0) {
					headingHistory[1] = (float) (headingHistory[1] + (Math.PI * 2));
				}

				float rotationDegree = (float) (headingHistory[1] - headingHistory[0]);
				rotationDegree = (float) (rotationDegree * (180.0f / Math.PI));
				float previousHeading = (float) ((headingHistory[0] * 180.0f) / Math.PI);
				float currentHeading = (float) ((headingHistory[1] * 180.0f) / Math.PI);
				rotateCompass(rotationDegree, previousHeading, currentHeading);
				headingHistory[0] = headingHistory[1];

				// headingHistory[0] now holds the current heading, so the text shows it. Example:
				// 1.5708 rad × 180/π is 90.0, rounded to 90°.
				double headingCalc = headingHistory[0];
				float heading = Math.round(headingCalc * (180 / Math.PI));
				int hText = (int) heading;
				headingView.setText(headingLabel+ "\n" + Integer.toString(hText) + (char) 0x00B0);
			} 
		} 
	}

	/**
	 * The first reading is returned unchanged and becomes the stored vector. Later ones update
	 * that array in place through Interpolation.interpolate with factor 0.06, and the same array
	 * is returned.
	 */
	protected float[] smoothValues(float[] desired, float[] smoothed)
	{
		if(smoothed == null)
			return desired;
		float acceleration = 0.06f;
		for(int smoothLoop = 0; smoothLoop < desired.length; ++smoothLoop)
		{
			float originalValue = smoothed[smoothLoop];
			smoothed[smoothLoop] = Interpolation.interpolate(desired[smoothLoop], smoothed[smoothLoop], acceleration, originalValue);
		}

		return smoothed;
	}

	/**
	 * Takes one of three paths: a first-time swing in magnetic mode, nothing for a zero change, or
	 * an animation from -previousHeading to -currentHeading with wrap handling. "GPS" mode always
	 * takes the last path, because both earlier conditions exclude it.
	 */
	public void rotateCompass(float rotationDegree, float previousHeading, float currentHeading) {	
		long duration = 800;
		// Any mode except "GPS" before the first rotation: only "Magnet" animates, from 0 to the
		// negative heading, and only that case sets rotating.
		if (!rotating && !compassControl.equals("GPS")) {
			// First magnetic reading: swing the compass into place
			if (compassControl.equals("Magnet")) {
				ImageView compass = (ImageView) findViewById(R.id.compass);
				compassAnimation = new RotateAnimation(0.0f, (currentHeading * -1),
						Animation.RELATIVE_TO_SELF, pivotX,
						Animation.RELATIVE_TO_SELF, pivotY);
				OvershootInterpolator overshoot = new OvershootInterpolator();
				compassAnimation.setInterpolator(overshoot);
				compassAnimation.setFillEnabled(true);
				compassAnimation.setFillAfter(true);
				compassAnimation.setDuration(800);
				compass.startAnimation(compassAnimation);
				rotating = true;
			}
		} else if (!(Math.abs(rotationDegree) > 0.0f) && !compassControl.equals("GPS")) {
			// Heading has not changed
			headingHistory[1] = headingHistory[0];
		} else {
			ImageView compass = (ImageView) findViewById(R.id.compass);
			// Magnetic steps last 45 ms; GPS courses keep the 800 ms default.
			rotating = true;
			if (compassControl.equals("Magnet")) {
				duration = 45;
			}
			if (rotationDegree > 180.0f) {
				compassAnimation = new RotateAnimation((previousHeading * -1), (360 % (currentHeading - previousHeading) - previousHeading),
						Animation.RELATIVE_TO_SELF, pivotX,
						Animation.RELATIVE_TO_SELF, pivotY);
				compassAnimation.setFillEnabled(true);
				compassAnimation.setFillAfter(true);
				compassAnimation.setDuration(duration);
				compass.startAnimation(compassAnimation);
			} else if (rotationDegree < -180.0f) {
				compassAnimation = new RotateAnimation((360 - previousHeading), (currentHeading * -1),
						Animation.RELATIVE_TO_SELF, pivotX,
						Animation.RELATIVE_TO_SELF, pivotY);
				compassAnimation.setFillEnabled(true);
				compassAnimation.setFillAfter(true);
				compassAnimation.setDuration(duration);
				compass.startAnimation(compassAnimation);
			} else {
				// Ordinary case: 30° to 40° animates from -30° to -40°.
				float deltaPrevious = previousHeading * -1;
				float deltaCurrent = currentHeading * -1;
				compassAnimation = new RotateAnimation(deltaPrevious, deltaCurrent,
						Animation.RELATIVE_TO_SELF, pivotX,
						Animation.RELATIVE_TO_SELF, pivotY);
				compassAnimation.setFillEnabled(true);
				compassAnimation.setFillAfter(true);
				compassAnimation.setDuration(duration);
				compass.startAnimation(compassAnimation);
			}
		}
	}

	/**
	 * Shows the fix: UTC and local time from the fix time, speed and altitude in the unit of
	 * unit_pref, and in "GPS" mode the course on the compass.
	 */
	static class HeadingLocationListener implements LocationListener {
		private final SatelliteTime activity;

		HeadingLocationListener(SatelliteTime activity) {
			this.activity = activity;
		}

		@Override
		public void onLocationChanged(Location location) {
			// Uses the fix's own timestamp rather than the device clock. One MEDIUM date-time
			// format is reused, switching its zone from UTC to the default.
			Date fixTime = new Date(location.getTime());
			DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			activity.satelliteTimeView.setText(activity.utcLabel + "\n" + format.format(fixTime));
			format.setTimeZone(TimeZone.getDefault());
			activity.localTimeView.setText(activity.localTimeLabel + "\n" + format.format(fixTime));

			// Recomputed on every fix, so a unit switch shows on the next fix. Example: 10 m/s
			// gives 36000 / 1609.344 = 22.37, shown as 22 mi/h, or 36 km/h; 100 m of altitude is
			// shown as 328 ft.
			unitMode = unitPref.equals("U.S.") ? 1 : 0;
			// 1 m/s is 2.2369 mi/h or 3.6 km/h; 1 m is 3.2808399 ft.
			double speed = unitMode == 1 ? location.getSpeed() * 3600 / 1609.344 : location.getSpeed() * 3.6;
			double altitude = unitMode == 1 ? location.getAltitude() * 3.2808399 : location.getAltitude();
			activity.speedView.setText(activity.speedLabel + "\n" + Math.round(speed) + (unitMode == 1 ? " mi/h" : " km/h"));
			activity.altitudeView.setText(activity.altitudeLabel + " " + Math.round(altitude) + (unitMode == 1 ? " ft" : " m"));
			activity.savedLatitude = location.getLatitude();
			activity.savedLongitude = location.getLongitude();
			activity.savedAltitude = location.getAltitude();

			// Only "GPS" mode with a bearing turns the compass; fixes without a bearing leave the
			// compass and the heading text unchanged.
			if (activity.compassControl.equals("GPS") && location.hasBearing()) {
				// The compass turns by the difference from the previous course.
				currentCourse = location.getBearing();
				activity.rotateCompass((float) (currentCourse - previousCourse), (float) previousCourse, (float) currentCourse);
				// Stored after the turn, so the next fix measures its change from this course.
				previousCourse = currentCourse;
				activity.headingView.setText(activity.headingLabel + "\n" + Math.round(currentCourse) + (char) 0x00B0);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	}

	/**
	 * Switches the compass between the magnetic sensor and the GPS course, saves the choice in
	 * compass_control_pref and shows it on the gate icon.
	 */
	static class MagnetClickListener implements View.OnClickListener {
		final SatelliteTime activity;
		final ImageView gate;

		MagnetClickListener(SatelliteTime activity, ImageView gate) {
			this.activity = activity;
			this.gate = gate;
		}

		@Override
		public void onClick(View v) {
			// Going to "GPS" unregisters the sensor listener, and going to "Magnet" registers both
			// sensors again. Since rotating stays true after any earlier rotation, returning to
			// magnetic mode then skips the 800 ms swing.
			if (activity.compassControl.equals("Magnet")) {
				activity.compassControl = "GPS";
				gate.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.true_heading));
				// activity.listener is the activity itself, set in onResume.
				activity.sensorManager.unregisterListener(activity.listener);
			} else {
				activity.compassControl = "Magnet";
				gate.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.magnet));
				activity.sensorManager.registerListener(activity.listener, activity.accelerometer, SensorManager.SENSOR_DELAY_GAME);
				activity.sensorManager.registerListener(activity.listener, activity.magnetometer, SensorManager.SENSOR_DELAY_GAME);
			}
			// commit writes synchronously, and onResume reads this key back on the next resume.
			activity.preferences.edit().putString("compass_control_pref", activity.compassControl).commit();
		}
	}

	/** Tapping the heading text toggles the compass source as the gate icon does. */
	static class HeadingClickListener extends MagnetClickListener {
		HeadingClickListener(SatelliteTime activity, ImageView gate) {
			super(activity, gate);
		}
	}

	/** Tapping the speed switches unit_pref between "U.S." and "S.I."; the next fix shows it. */
	static class SpeedClickListener implements View.OnClickListener {
		private final SatelliteTime activity;

		SpeedClickListener(SatelliteTime activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Any value other than "U.S." becomes "U.S.", so the setting alternates between two
			// values. unitMode keeps its old value until the next fix reads unitPref.
			unitPref = unitPref.equals("U.S.") ? "S.I." : "U.S.";
			activity.preferences.edit().putString("unit_pref", unitPref).commit();
		}
	}
}
