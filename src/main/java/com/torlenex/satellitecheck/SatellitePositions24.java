/*
 * Shows a GNSS sky plot that turns with the device's compass heading, together with a linear
 * compass strip, a satellite count and an optional table panel. onCreate scales the plot bitmaps
 * to the shorter screen side and creates the sensor, location and GNSS listeners. onResume
 * registers them and onPause removes them. Smoothed accelerometer and magnetometer readings become
 * a heading, which feeds the compass strip and rotateCompass. GpsStatusCallback stores each
 * status, rebuilds the shared textBuilder under filterType and refreshes the count, the panel and
 * the plot. The filter dialog and FilterChangeListener change filterType and replay the last
 * status.
 */
package com.torlenex.satellitecheck;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import com.torlenex.satellitecheck.fragment.FragmentListener;
import com.torlenex.satellitecheck.fragment.InfoFragment;
import util.math.sensor.filter.Interpolation;

@TargetApi(24)
public class SatellitePositions24 extends AppCompatActivity implements SensorEventListener, FragmentListener{

	/**
	 * The sky plot view; its bitmaps are set in onCreate, and GpsStatusCallback invalidates it on
	 * each status.
	 */
	public Satellites24 surfaceView;
	/**
	 * Same view as surfaceView, looked up again in onResume and in rotateCompass; every rotation
	 * animation is started on this reference.
	 */
	private Satellites24 satelliteSurface;
	private Display display;
	public SensorManager sensorManager;
	/**
	 * Last status received, kept so FilterChangeListener can rebuild the table under a new filter;
	 * null until the first callback.
	 */
	public GnssStatus gnssStatus;
	/**
	 * Reused for every status: cleared and refilled with a header plus one row per shown
	 * satellite, then handed to an open InfoFragment.
	 */
	public StringBuilder textBuilder;
	GpsStatusCallback gnssCallback;
	private LocationManager locationManager;
	private LocationListener locationListener;
	public Sensor accelerometer;
	public Sensor magnetometer;
	/**
	 * Smoothed sensor vectors, null until the first event of each type; both must be set before a
	 * heading is computed.
	 */
	public float[] accelerometerValues;
	public float[] magneticValues;
	/**
	 * Heading in radians within [0, 2π): index 0 is the value last passed to rotateCompass, index
	 * 1 the newest reading.
	 */
	public Float[] headingHistory = new Float[2];
	private RotateAnimation rotationAnimation;
	/**
	 * Newest heading in degrees, from 0 to under 360, given to the linear compass.
	 */
	private float heading;
	/**
	 * Gap kept around the plot, 0.075 of screenSize floored; the plot bitmaps are scaled to
	 * screenSize minus twice this.
	 */
	public int margin;
	private LinearCompassView linearCompass;
	/**
	 * Shorter of the display's width and height in pixels, so the square plot fits in either
	 * orientation.
	 */
	public int screenSize;

	public int activeFlag = 0;
	int counter = 0;
	
	/**
	 * Either a GnssStatus constellation code chosen in the filter dialog, or 99, which lets every
	 * satellite into the table.
	 */
	public int filterType = 99; // 99 is ALL

	/**
	 * Set only when both sensor registrations succeed in onResume; while false, the linear compass
	 * and its bevel are hidden.
	 */
	private boolean sensorsAvailable = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.satellite_positions_twenty_four);
		textBuilder = new StringBuilder();
		surfaceView = (Satellites24) findViewById(R.id.surfaceView);
		linearCompass = findViewById(R.id.linear_compass);

		surfaceView.backgroundBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.satellite_bg);
		surfaceView.backgroundDrawable = this.getResources().getDrawable(R.drawable.satellite_bg);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenSize = Math.min(dm.heightPixels, dm.widthPixels);

		// Example: a 1080 × 1920 screen gives screenSize 1080, margin (int) 81.0 = 81, and a 918 ×
		// 918 background bitmap.
		margin = (int) (screenSize * 0.075);
		surfaceView.backgroundBitmap = SatelliteGraph.scaleBitmap(surfaceView.backgroundBitmap,
				(int) (screenSize - (margin * 2)),
				(int) (screenSize - (margin * 2)));

		surfaceView.rotatingBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.ninety_degrees);
		// In the same example, the overlay is scaled against the 918 px side: (int) 82.2 = 82 wide
		// and (int) 40.2 = 40 high. The false flag turns off bilinear filtering.
		surfaceView.rotatingBitmap = Bitmap.createScaledBitmap(surfaceView.rotatingBitmap,
				(int) ((screenSize - (margin * 2)) * .08958333333333333),
				(int) ((screenSize - (margin * 2)) * 0.04375), false);

		final ViewGroup dashboard = findViewById(R.id.satellite_layout);
		View satTypeKey = findViewById(R.id.sat_type_key);
		View satelliteCount = findViewById(R.id.satellite_count);

		ViewTreeObserver vto = dashboard.getViewTreeObserver();
		// LayoutListener receives the observer together with the key, dashboard and count views;
		// view sizes are known only once a layout pass has run.
		vto.addOnGlobalLayoutListener(new LayoutListener(this, satTypeKey, dashboard, satelliteCount, vto));

		satelliteSurface = surfaceView;
		display = getWindowManager().getDefaultDisplay();

		// Set up sensors
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// getDefaultSensor gives null on a device without that sensor, which is why onResume
		// checks both before registering.
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		headingHistory[1] = 0.0f;
		headingHistory[0] = 0.0f;	
		
		// Set up the callback for gnss status
		gnssCallback = new GpsStatusCallback(this);
	
		
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		locationListener = new PositionLocationListener(this);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		final ViewGroup fragmentHolder = findViewById(R.id.fragment_holder);
		// Any key, not only back, closes the panel while the holder's tag is "open". The tag is
		// the only open or closed state, and showMoreInfo shares it.
		if (fragmentHolder.getTag().equals("open")) {
			// Slides the holder down by its own height over 300 ms; fill-after keeps it off screen
			// once the slide ends.
			TranslateAnimation fragmentAnimation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
			fragmentAnimation.setFillAfter(true);
			fragmentAnimation.setDuration(300);
			fragmentHolder.startAnimation(fragmentAnimation);
			fragmentHolder.setTag("closed");
			fragmentHolder.setClickable(false);
			final FragmentManager fragmentManager  = getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_holder);
			// The removal transaction is not committed here. It goes with the holder to
			// FragmentRemoveAnimationListener, which is attached to the slide animation.
			transaction.remove(fragment);
			fragmentAnimation.setAnimationListener(new FragmentRemoveAnimationListener(this, fragmentHolder, transaction));
			// Returning true consumes the key, so the activity's default handling does not also
			// run for it.
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Removes each listener that onResume registers, so repeated resumes do not stack
		// registrations.
		sensorManager.unregisterListener(this);
		locationManager.removeUpdates(locationListener);
		locationManager.unregisterGnssStatusCallback(gnssCallback);		
		// Cleared on every pause.
		activeFlag = 0;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// First make sure sensors are available. If not, hide the linear compass and its bevel
		if(accelerometer != null && magnetometer != null){
			// The single & evaluates both calls, so the magnetometer is registered even if the
			// accelerometer registration fails; sensorsAvailable becomes true only if both
			// succeed.
			if(sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME) & 
					sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_GAME)){
				sensorsAvailable = true;
			}

		}

		// sensorsAvailable is never set back to false, so once both sensors have registered, the
		// compass is not hidden again on later resumes.
		if(sensorsAvailable == false){
			linearCompass.setVisibility(View.INVISIBLE);	
			findViewById(R.id.linear_compass_bevel).setVisibility(View.INVISIBLE);
		}

		satelliteSurface = (Satellites24) findViewById(R.id.surfaceView);
		// Initialize empty animation for graphic
		rotationAnimation = new RotateAnimation(0.0f, 0.0f,
				Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f);
		rotationAnimation.setDuration(0);
		satelliteSurface.startAnimation(rotationAnimation);

		// request location update
		try{
			// Asks the "gps" provider for fixes at most every 1000 ms, with no minimum distance.
			// Without location permission, the SecurityException is swallowed and the screen runs
			// without fixes or GNSS status.
			locationManager.requestLocationUpdates("gps", 1000, 0, locationListener);
		} catch (java.lang.SecurityException e) {
		}
		try {
			locationManager.registerGnssStatusCallback(gnssCallback);
		} catch (java.lang.SecurityException ex) {
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			// Cloned so that the first stored vector is a private copy rather than the event's own
			// array; later events are blended into that copy.
			accelerometerValues = smoothValues(event.values.clone(), accelerometerValues);
		}
		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			magneticValues = smoothValues(event.values.clone(), magneticValues);
		}

		if (accelerometerValues != null && magneticValues != null) {
			float[] vectorC = new float[9];                                 // Rotation matrix remapped to the display rotation.
			float[] vectorD = new float[3];                                 // Orientation angles (azimuth, pitch, roll).
			float[] R = new float[9];
			float[] I = new float[9];
			
			// R maps device coordinates to world coordinates using gravity and the magnetic field;
			// when getRotationMatrix returns false, this event produces no heading.
			boolean rotationOK = SensorManager.getRotationMatrix(R, I, accelerometerValues, magneticValues);
			if (rotationOK == true) {
				// Display rotation 0 to 3 means 0°, 90°, 180° or 270°. The matrix is remapped so
				// that the azimuth follows the screen's current top edge.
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
				// getOrientation gives the azimuth in radians from -π to π, and adding 2π to
				// negatives moves it into [0, 2π). Example: -π/2 becomes 3π/2, which the next
				// lines turn into 270°.
				headingHistory[1] = vectorD[0];
				if (headingHistory[1] < 0){
					headingHistory[1] = (float)(headingHistory[1] + (Math.PI * 2));
				}
				double headingCalc = 180 * headingHistory[1];
				headingCalc = headingCalc / Math.PI;
				heading = (float) headingCalc;


				linearCompass.bearing = heading;
				linearCompass.invalidate();

				// The change since the previous reading and both headings are converted to
				// degrees; the size of the change picks the rotation branch.
				float rotationDegree = (float)	(headingHistory[1] - headingHistory[0]);
				rotationDegree = (float) (rotationDegree * (180.0f / Math.PI));
				float previousHeading = (float) ((headingHistory[0] * 180.0f) / Math.PI);
				float currentHeading = (float) ((headingHistory[1] * 180.0f) / Math.PI);

				rotateCompass(rotationDegree, previousHeading, currentHeading);
				// Stored after rotateCompass, so the next event measures its change from this
				// reading.
				headingHistory[0] = headingHistory[1];

			} 
		} 

	}

	/**
	 * With no prior vector, the raw reading is returned and becomes the stored one. Otherwise each
	 * component of smoothed is updated in place through Interpolation.interpolate with factor
	 * 0.04, and the same array is returned. smoothed must be at least as long as desired, because
	 * the loop indexes it by desired's length.
	 */
	protected float[] smoothValues(float[] desired, float[] smoothed)
	{
		if(smoothed == null)
			return desired;
		float acceleration = 0.04f;
		for(int smoothLoop = 0; smoothLoop < desired.length; ++smoothLoop)
		{
			float originalValue = smoothed[smoothLoop];
			smoothed[smoothLoop] = Interpolation.interpolate(desired[smoothLoop], smoothed[smoothLoop], acceleration, originalValue);
		}

		return smoothed;
	}

	/**
	 * Turns the plot by the negative heading around its centre over 42 ms and keeps the end angle
	 * with fill-after, so the drawn sky stays lined up with north as the device turns.
	 */
	public void rotateCompass(float rotationDegree, float previousHeading, float currentHeading) {
		// Before layout the view has no width, and so no pivot. The call does nothing then, though
		// the caller still stores the new heading.
		if (surfaceView.getWidth() == 0) {return;}
		if (Math.abs(rotationDegree) > 0.0f) {
			float pivotX = surfaceView.getWidth() / 2;
			float pivotY = surfaceView.getHeight() / 2;

			if (satelliteSurface == null) {
				satelliteSurface = (Satellites24) findViewById(R.id.surfaceView);
			}

			// A jump larger than half a turn means the heading crossed north, and these two
			// branches choose start and end angles for that case.
			if (rotationDegree > 180.0f) {
				rotationAnimation = new RotateAnimation((previousHeading * -1), (360 % (currentHeading - previousHeading) - previousHeading),
						Animation.ABSOLUTE, pivotX,
						Animation.ABSOLUTE, pivotY);
				rotationAnimation.setDuration(42);
				LinearInterpolator linear = new LinearInterpolator();
				rotationAnimation.setInterpolator(linear);

				rotationAnimation.setFillEnabled(true);
				rotationAnimation.setFillAfter(true);
				satelliteSurface.startAnimation(rotationAnimation);
			} else if (rotationDegree < -180.0f) {
				rotationAnimation = new RotateAnimation((360 - previousHeading), (currentHeading * -1),
						Animation.ABSOLUTE, pivotX,
						Animation.ABSOLUTE, pivotY);
				rotationAnimation.setDuration(42);
				LinearInterpolator linear = new LinearInterpolator();
				rotationAnimation.setInterpolator(linear);

				rotationAnimation.setFillEnabled(true);
				rotationAnimation.setFillAfter(true);
				satelliteSurface.startAnimation(rotationAnimation);
			} else {
				// Ordinary case: previous 30° and current 40° animate from -30° to -40°.
				float deltaPrevious = previousHeading * -1;
				float deltaCurrent = currentHeading * -1;
				rotationAnimation = new RotateAnimation(deltaPrevious, deltaCurrent,
						Animation.ABSOLUTE, pivotX,
						Animation.ABSOLUTE, pivotY);
				rotationAnimation.setDuration(42);
				LinearInterpolator linear = new LinearInterpolator();
				rotationAnimation.setInterpolator(linear);

				rotationAnimation.setFillEnabled(true);
				rotationAnimation.setFillAfter(true);
				satelliteSurface.startAnimation(rotationAnimation);
			}

		} else {
			headingHistory[1] = headingHistory[0];
		}
	}

	/**
	 * Builds a new filter dialog on each call, checks the button that matches filterType, and
	 * wires up the radio group and the close button.
	 */
	public void showFilter(View view) {
		// Create and prep the dialog
		Dialog filterDialog = new Dialog(this);
		filterDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		filterDialog.setContentView(R.layout.gps_filter_dialog_layout_24);

		RadioGroup filterGroup = filterDialog.findViewById(R.id.radio_group);

		// Codes 1, 3, 4, 5 and 6 are GnssStatus.CONSTELLATION_GPS, GLONASS, QZSS, BEIDOU and
		// GALILEO, the values FilterChangeListener stores. Any other value leaves every button
		// unchecked.
		switch (filterType) {
		case 1:
			RadioButton temp1 = filterGroup.findViewById(R.id.radio_gps);
			temp1.setChecked(true);
			break;
		case 3:
			RadioButton temp3 = filterGroup.findViewById(R.id.radio_glonass);
			temp3.setChecked(true);
			break;
		case 4:
			RadioButton temp4 = filterGroup.findViewById(R.id.radio_qzss);
			temp4.setChecked(true);
			break;
		case 5:
			RadioButton temp5 = filterGroup.findViewById(R.id.radio_beidou);
			temp5.setChecked(true);
			break;
		case 6:
			RadioButton temp6 = filterGroup.findViewById(R.id.radio_galileo);
			temp6.setChecked(true);
			break;
		case 99:
			RadioButton temp99 = filterGroup.findViewById(R.id.radio_all);
			temp99.setChecked(true);
			break;
		}
		
		// Attached after the initial check, so checking the current button above does not fire the
		// listener.
		filterGroup.setOnCheckedChangeListener(new FilterChangeListener(this));
		// set up close button
		Button closeTheDialog = (Button) filterDialog.findViewById(R.id.close_button);
		closeTheDialog.setOnClickListener(new DialogCloseListener(this, filterDialog));
		

		// Create the scale animation
		ScaleAnimation dialogScale = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f,
				ScaleAnimation.RELATIVE_TO_SELF, .5f,
				ScaleAnimation.RELATIVE_TO_SELF, .5f);
		// Grows the dialog from its centre over 300 ms with a bounce; fill-after is off, so
		// nothing is held after it ends.
		dialogScale.setDuration(300);
		dialogScale.setFillAfter(false);
		BounceInterpolator bounce = new BounceInterpolator();
		dialogScale.setInterpolator(bounce);
		// The dialog is shown first. Then the decor view's background is cleared to transparent,
		// and the scale is started on the decor's first child.
		filterDialog.show();
		Window window = filterDialog.getWindow();
		ViewGroup v = (ViewGroup) window.getDecorView();
		v.setBackgroundColor(Color.TRANSPARENT);
		v.getChildAt(0).startAnimation(dialogScale);


	}

	/**
	 * Toggles the info panel using the holder's tag as its state. "closed" puts a fresh
	 * InfoFragment in the holder and marks it "open"; any other tag starts the same slide-down
	 * close that onKeyDown uses.
	 */
	public void showMoreInfo(View view) {
		View fragmentHolder = findViewById(R.id.fragment_holder);
		String tag = (String) fragmentHolder.getTag();
		if (tag.equals("closed")) {
			fragmentHolder.setClickable(true);
			final FragmentManager fragmentManager = getSupportFragmentManager();

			String fragmentText = "" ;

			// Created with empty text; GpsStatusCallback fills its table through showTable on the
			// next status.
			InfoFragment infoFragment = InfoFragment.newInstance(fragmentText, "");
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.fragment_holder, infoFragment); 
			// commit throws IllegalStateException once the activity state has been saved. The
			// exception is ignored, yet the holder is still made visible and tagged "open".
			try {
				fragmentTransaction.commit();
			} catch (java.lang.IllegalStateException e1) {}
			fragmentHolder.setVisibility(View.VISIBLE);
			fragmentHolder.setTag("open");
		} else {
			// Remove the fragment and hide
			final FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_holder);
			fragmentTransaction.remove(fragment);


			TranslateAnimation fragmentAnimation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
			fragmentAnimation.setDuration(300);
			LinearInterpolator linear = new LinearInterpolator();
			fragmentAnimation.setInterpolator(linear);
			fragmentAnimation.setFillAfter(true);
			fragmentHolder.startAnimation(fragmentAnimation);
			fragmentHolder.setTag("closed");
			fragmentHolder.setClickable(false);
			fragmentAnimation.setAnimationListener(new FragmentRemoveAnimationListener(this, fragmentHolder, fragmentTransaction));
		}

	}

	/**
	 * Keeps the latest GnssStatus for the sky plot, writes the header and one
	 * "svid,constellation,azimuth°,elevation°,+|-;" row per satellite that passes filterType (a
	 * GnssStatus constellation code, or 99 for all), shows used/total and refreshes an open info
	 * panel.
	 */
	static class GpsStatusCallback extends GnssStatus.Callback {
		private final SatellitePositions24 activity;

		GpsStatusCallback(SatellitePositions24 activity) {
			this.activity = activity;
		}

		@Override
		public void onSatelliteStatusChanged(GnssStatus status) {
			activity.gnssStatus = status;
			activity.textBuilder.setLength(0);
			// Header row. Rows end with ";" and fields are separated by ",", which is the text
			// showTable receives.
			activity.textBuilder.append("SAT ID,AZIM ,ELEV ,+ / -;");
			// used counts every satellite in the fix before filterType is applied. So with 20
			// satellites, 8 in the fix and a GPS filter, the count reads 8/20 while the table may
			// list fewer rows.
			int used = 0;
			for (int i = 0; i < status.getSatelliteCount(); i++) {
				if (status.usedInFix(i)) used++;
				int constellation = status.getConstellationType(i);
				if (activity.filterType == 99 || activity.filterType == constellation) {
					activity.textBuilder.append(status.getSvid(i)).append(",").append(constellation).append(",")
							.append((int) status.getAzimuthDegrees(i)).append("\u00B0,").append((int) status.getElevationDegrees(i))
							.append("\u00B0,").append(status.usedInFix(i) ? "+" : "-").append(";");
				}
			}
			((TextView) activity.findViewById(R.id.satellite_count)).setText(
					activity.getString(R.string.number_of_satellites_used) + used + "/" + status.getSatelliteCount());
			// Only an InfoFragment in the holder is refreshed. With the panel closed, the text
			// simply stays in textBuilder.
			Fragment panel = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
			if (panel instanceof InfoFragment) ((InfoFragment) panel).showTable(activity.textBuilder);
			activity.surfaceView.invalidate();
		}
	}

	/** Filter dialog choice as a GnssStatus constellation code (99 all); the last status is shown again. */
	static class FilterChangeListener implements RadioGroup.OnCheckedChangeListener {
		private final SatellitePositions24 activity;

		FilterChangeListener(SatellitePositions24 activity) {
			this.activity = activity;
		}

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if (checkedId == R.id.radio_gps) {
				activity.filterType = GnssStatus.CONSTELLATION_GPS;
			} else if (checkedId == R.id.radio_glonass) {
				activity.filterType = GnssStatus.CONSTELLATION_GLONASS;
			} else if (checkedId == R.id.radio_qzss) {
				activity.filterType = GnssStatus.CONSTELLATION_QZSS;
			} else if (checkedId == R.id.radio_beidou) {
				activity.filterType = GnssStatus.CONSTELLATION_BEIDOU;
			} else if (checkedId == R.id.radio_galileo) {
				activity.filterType = GnssStatus.CONSTELLATION_GALILEO;
			} else if (checkedId == R.id.radio_all) {
				activity.filterType = 99;
			}
			// Replays the stored status, so the table and count follow the new filter at once
			// instead of waiting for the next update. Before the first status there is nothing to
			// redraw.
			if (activity.gnssStatus != null) activity.gnssCallback.onSatelliteStatusChanged(activity.gnssStatus);
		}
	}
}
