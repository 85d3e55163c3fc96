/*
 * Shows a satellite sky plot that turns against the phone's heading, along with a linear compass,
 * a used-satellite count, a filter dialog and a sliding info panel. onSensorChanged low-pass
 * filters accelerometer and magnetometer readings and builds a rotation matrix remapped for the
 * display rotation. It reduces this to an azimuth that sets the compass bearing and drives
 * rotateCompass. PositionGpsStatusListener handles one in three satellite-status events, and
 * FilterCheckListener replays the last status. Listeners are registered in onResume and removed in
 * onPause. The fragment holder's tag, "open" or "closed", holds the panel state.
 */
package com.torlenex.satellitecheck;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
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
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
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

import java.util.ArrayList;
import java.util.Iterator;

public class SatellitePositions extends AppCompatActivity implements SensorEventListener, FragmentListener {

	/**
	 * Azimuths in radians from 0 to 2π. Index 0 is the previous reading and index 1 the current
	 * one; both start at 0 in onCreate.
	 */
	public Float orientations[] = new Float[2];
	public ArrayList satelliteList;
	public Iterator satelliteIterator;
	public GpsSatellite satellite;
	public int satelliteCount = 0;
	/**
	 * Reused by getGpsStatus. It is nulled in onPause, which also stops FilterCheckListener from
	 * replaying until a new status arrives after resume.
	 */
	public GpsStatus gpsStatus = null;
	/**
	 * Counts satellite-status events for the one-in-three throttle and is reset only when the
	 * filter changes.
	 */
	public int statusCount = 0;
	public int screenSize;
	public int margin;
	public RotateAnimation rotateAnimation;
	/**
	 * 0 is GPS, 1 is GLONASS and 99 is all; it starts at all.
	 */
	public int filterMode = 99;
	public SensorManager sensorManager;
	public Sensor accelerometer;
	public Sensor magnetometer;
	/**
	 * Smoothed sensor state. Each stays null until its sensor's first reading, and no azimuth is
	 * computed until both are set.
	 */
	public float[] gravity;
	public float[] geomagnetic;
	private float azimuth;
	/**
	 * Becomes true only when both sensors exist and both registrations succeed, and it is not
	 * cleared again.
	 */
	private boolean sensorsAvailable = false;
	private LinearCompassView compassView;
	public LocationManager locationManager;
	public LocationListener locationListener;
	/**
	 * surfaceView and satelliteView refer to the same view found by R.id.surfaceView. surfaceView
	 * is looked up again in onResume, and in rotateCompass when it is null.
	 */
	public Satellites surfaceView;
	public Satellites satelliteView;
	public Display display;
	/**
	 * Reused buffer for the info table. Rows end with ';' and fields are separated by ','.
	 */
	public StringBuilder stringBuilder;
	PositionGpsStatusListener gpsStatusListener;


	// Called when the activity is first created.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.satellite_positions);
		compassView = (LinearCompassView) findViewById(R.id.linear_compass);
		stringBuilder = new StringBuilder();

		satelliteView = (Satellites) findViewById(R.id.surfaceView);
		satelliteView.backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.satellite_bg);
		satelliteView.backdrop = this.getResources().getDrawable(R.drawable.satellite_bg);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The shorter side keeps the square dial inside the screen in either orientation. On a
		// 1080 px wide portrait screen the margin is 81 and the dial bitmap is 918 by 918.
		screenSize = dm.heightPixels < dm.widthPixels ? dm.heightPixels : dm.widthPixels;
		margin = (int) (screenSize * 0.075);
		satelliteView.backgroundBitmap = SatelliteGraph.scaleBitmap(
				satelliteView.backgroundBitmap,
				screenSize - margin * 2, screenSize - margin * 2);
		satelliteView.rotatingIcon = BitmapFactory.decodeResource(getResources(),
				R.drawable.ninety_degrees);
		// The icon is sized from the dial, so a 918 px dial gives 82 by 40 px after truncation.
		satelliteView.rotatingIcon = Bitmap.createScaledBitmap(
				satelliteView.rotatingIcon, (int) ((screenSize - margin * 2) * .08958333333333333),
				(int) ((screenSize - margin * 2) * 0.04375), false);
		ViewGroup layout = (ViewGroup) findViewById(R.id.satellite_layout);
		View view1 = findViewById(R.id.sat_type_key);
		View view2 = findViewById(R.id.satellite_count);
		ViewTreeObserver observer = layout.getViewTreeObserver();
		observer.addOnGlobalLayoutListener(new LayoutListener(this, view1, layout, view2, observer));
		this.surfaceView = satelliteView;
		this.display = getWindowManager().getDefaultDisplay();
		this.getApplicationContext();
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		accelerometer = sensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		magnetometer = sensorManager
				.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

		orientations[0] = 0.0f;
		orientations[1] = 0.0f;

		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		satelliteList = new ArrayList();
		// The listeners are only created here. onResume registers them, so every resume reuses the
		// same objects.
		locationListener = new PositionLocationListener(this);
		gpsStatusListener = new PositionGpsStatusListener(this);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	protected float[] lowPassFilter(float[] input, float[] output) {
		// The first reading becomes the state as it is, so the caller must pass an array it owns.
		// Later readings are blended into output in place with alpha 0.04, and the same array is
		// returned.
		if (output == null) {
			return input;
		}
		float alpha = 0.04f;
		// Smooths each sensor value against the previous one
		for (int i = 0; i < input.length; i++) {
			float previous = output[i];
			output[i] = Interpolation.interpolate(input[i], output[i], alpha, previous);
		}
		return output;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		ViewGroup fragment_holder = (ViewGroup) findViewById(R.id.fragment_holder);
		// Any key, not only Back, closes an open panel and is consumed. With the panel closed, the
		// key goes to the default handling.
		if (fragment_holder.getTag().equals("open")) {
			// Slides the holder down by its own height over 300 ms, and fill-after keeps it there
			// once the animation ends.
			TranslateAnimation transAnim = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 1);
			transAnim.setFillAfter(true);
			transAnim.setDuration(300);
			fragment_holder.startAnimation(transAnim);
			fragment_holder.setTag("closed");
			fragment_holder.setClickable(false);
			FragmentManager fManager = getSupportFragmentManager();
			FragmentTransaction fTransaction = fManager.beginTransaction();
			Fragment frag = fManager.findFragmentById(R.id.fragment_holder);
			fTransaction.remove(frag);
			// The removal transaction is built now but handed to the animation listener rather
			// than committed here.
			transAnim.setAnimationListener(new FragmentRemoveAnimationListener(this,
					fragment_holder, fTransaction));
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		sensorManager.unregisterListener(this);
		locationManager.removeUpdates(locationListener);
		try {
			locationManager.removeGpsStatusListener(gpsStatusListener);
		} catch (UnsupportedOperationException e) {
		}
		// Clearing gpsStatus makes the first read after resume allocate a fresh status and blocks
		// filter replays while paused.
		satelliteCount = 0;
		gpsStatus = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (accelerometer != null
				&& magnetometer != null) {
			// The non-short-circuit & makes both registrations run even when the first fails.
			// sensorsAvailable is set only if both return true.
			if (sensorManager.registerListener(this, accelerometer,
					SensorManager.SENSOR_DELAY_GAME)
					& sensorManager.registerListener(this, magnetometer,
							SensorManager.SENSOR_DELAY_GAME))
				sensorsAvailable = true;
		}
		if (sensorsAvailable == false) {
			compassView.setVisibility(View.INVISIBLE);
			findViewById(R.id.linear_compass_bevel).setVisibility(View.INVISIBLE);
		}

		surfaceView = (Satellites) findViewById(R.id.surfaceView);
		try {
			// Asks for GPS fixes at most once a second with no minimum distance. A
			// SecurityException for a missing permission is ignored.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					1000, 0, locationListener);
		} catch (SecurityException e) {
		}
		try {
			locationManager.addGpsStatusListener(gpsStatusListener);
		} catch (SecurityException | UnsupportedOperationException e) {
			// Apps targeting Android 12 and later get no GpsStatus at all.

		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {

		boolean ok;
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			// The values are cloned because lowPassFilter keeps its first input as the stored
			// state.
			gravity = lowPassFilter(event.values.clone(), gravity);
		}
		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			geomagnetic = lowPassFilter(event.values.clone(), geomagnetic);
		}
		if (gravity != null && geomagnetic != null) {
			float R[] = new float[9];
			float I[] = new float[9];
			float outR[] = new float[9];
			// getRotationMatrix returns false when the readings give no valid matrix, for example
			// in free fall, and the whole update is then skipped.
			ok = SensorManager.getRotationMatrix(R, I, gravity, geomagnetic);
			if (ok) {
				int rotation = display.getRotation();
				// Remapping measures the azimuth from the top of the screen as displayed. With
				// ROTATION_90, device Y becomes the new X axis and minus X the new Y.
				switch (rotation) {
				case Surface.ROTATION_0:
					outR = R.clone();
					break;
				case Surface.ROTATION_90:
					SensorManager.remapCoordinateSystem(R,
							SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X,
							outR);
					break;
				case Surface.ROTATION_180:
					SensorManager.remapCoordinateSystem(R,
							SensorManager.AXIS_MINUS_X,
							SensorManager.AXIS_MINUS_Y, outR);

					break;
				case Surface.ROTATION_270:
					SensorManager.remapCoordinateSystem(R,
							SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X,
							outR);
					break;
				}
				float results[] = new float[3];
				SensorManager.getOrientation(outR, results);

				// getOrientation gives the azimuth in radians from -π to π. Negative values are
				// wrapped, so -π/2 becomes 3π/2, which is 270°.
				orientations[1] = results[0];
				if (orientations[1] < 0) {
					orientations[1] = (float) (orientations[1] + 2 * Math.PI);
				}

				azimuth = (float) ((orientations[1] * 180) / Math.PI);

				compassView.bearing = azimuth;
				compassView.invalidate();

				// This block causes the animation to be applied to the
				// satellite icons.
				// It does not rotate the compass.
				float degreesChange = (float) ((orientations[1] - orientations[0]) * (180 / Math.PI));
				float currentAzimuth = (float) ((orientations[0] * 180f) / Math.PI);
				float newAzimuth = (float) ((orientations[1] * 180) / Math.PI);
				rotateCompass(degreesChange, currentAzimuth, newAzimuth);
				// The new azimuth becomes the previous one only after rotateCompass has used both,
				// including when it returns early.
				orientations[0] = orientations[1];
			}

		}
	}

	/*
	 * This method rotates the satellite view by the amount changed.
	 */
	public void rotateCompass(float degreesChange, float currentAzimuth, float newAzimuth) {

		// Until the view reports a dial width there is no pivot, so nothing is animated. The
		// caller still advances the previous azimuth.
		if (satelliteView.dialWidth == 0) {
			return;
		}

		// Don't animate if there is no change
		if (Math.abs(degreesChange) > 0) {

			float pivotX = satelliteView.dialWidth / 2;
			float pivotY = satelliteView.dialHeight / 2;

			if (surfaceView == null) {
				surfaceView = (Satellites) findViewById(R.id.surfaceView);
			}

			// Changes beyond ±180° cross north and are reworked to take the short way. Here 360 %
			// change - current equals 360 - new, so going from 10° to 350° turns the view from
			// -10° to 10°, a 20° step.
			if (degreesChange > 180f) {
				rotateAnimation = new RotateAnimation(currentAzimuth * -1, (360f % (newAzimuth - currentAzimuth))
						- currentAzimuth, RotateAnimation.ABSOLUTE, pivotX,
						RotateAnimation.ABSOLUTE, pivotY);
				// Each step lasts 42 ms on a linear curve, and fill-after holds the final angle
				// until the next animation replaces it.
				rotateAnimation.setDuration(42);
				Interpolator interp = new LinearInterpolator();
				rotateAnimation.setInterpolator(interp);
				rotateAnimation.setFillEnabled(true);
				rotateAnimation.setFillAfter(true);
				surfaceView.startAnimation(rotateAnimation);

			} else if (degreesChange < -180f) {
				// Crossing north the other way, from 350° to 10°, turns the view from 360 - 350 =
				// 10° to -10°.
				rotateAnimation = new RotateAnimation((360f * 1) - currentAzimuth, -1 * newAzimuth,
						RotateAnimation.ABSOLUTE, pivotX,
						RotateAnimation.ABSOLUTE, pivotY);
				rotateAnimation.setDuration(42);
				Interpolator interp = new LinearInterpolator();
				rotateAnimation.setInterpolator(interp);
				rotateAnimation.setFillEnabled(true);
				rotateAnimation.setFillAfter(true);

				surfaceView.startAnimation(rotateAnimation);
			} else {
				// The view turns from minus the old azimuth to minus the new one, so it moves
				// opposite to the heading. RotateAnimation angles are positive clockwise.
				rotateAnimation = new RotateAnimation(currentAzimuth * -1, -1 * newAzimuth,
						RotateAnimation.ABSOLUTE, pivotX,
						RotateAnimation.ABSOLUTE, pivotY);
				rotateAnimation.setDuration(42);
				Interpolator interp = new LinearInterpolator();
				rotateAnimation.setInterpolator(interp);
				rotateAnimation.setFillEnabled(true);
				rotateAnimation.setFillAfter(true);
				surfaceView.startAnimation(rotateAnimation);

			}
		} else {
			// resets the azimuth to last value if there is no change
			orientations[1] = orientations[0];
		}

	}

	public void showFilter(View v) {
		// custom dialog
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.gps_filter_dialog_layout);
		// set up radiobutton
		RadioGroup rg = (RadioGroup) dialog.findViewById(R.id.radio_group);
		// The button matching filterMode is checked before the change listener is attached, so
		// this preselection does not trigger a replay.
		switch (filterMode) {
		case 0:
			((RadioButton) rg.findViewById(R.id.radio_gps)).setChecked(true);
			break;
		case 1:
			((RadioButton) rg.findViewById(R.id.radio_glonass))
					.setChecked(true);
			break;
		case 99:
			((RadioButton) rg.findViewById(R.id.radio_all)).setChecked(true);
			break;
		}

		rg.setOnCheckedChangeListener(new FilterCheckListener(this));

		// set up button
		Button button = (Button) dialog.findViewById(R.id.close_button);
		button.setOnClickListener(new DialogCloseListener(this, dialog));
		// now that the dialog is set up, it's time to show it
		ScaleAnimation scaleAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f,
				1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		// The content grows from its centre with a bounce over 300 ms. With fill-after off, the
		// full size simply remains as the normal state.
		scaleAnimation.setDuration(300);
		scaleAnimation.setFillAfter(false);
		BounceInterpolator bounceInterpolator = new BounceInterpolator();
		scaleAnimation.setInterpolator(bounceInterpolator);
		dialog.show();
		// apply the ScaleAnimation to the dialog's content
		final ViewGroup contentView = (ViewGroup) dialog.getWindow()
				.getDecorView();
		contentView.setBackgroundColor(Color.TRANSPARENT); // Makes the area
															// behind the dialog
															// contents visible.
		View child = contentView.getChildAt(0);
		child.startAnimation(scaleAnimation);
	}

	public void showMoreInfo(View v) {
		final View fragHolder = findViewById(R.id.fragment_holder);
		String status = (String) fragHolder.getTag();
		// The tag toggles the panel. "closed" opens a new InfoFragment, and any other tag closes
		// the panel as onKeyDown does.
		if (status.equals("closed")) {
			fragHolder.setClickable(true);
			FragmentManager fragmentManager = getSupportFragmentManager();
			Fragment fragment = InfoFragment.newInstance("", "");
			// Now define a FragmentTransaction, to start and commit our UI
			// transaction
			FragmentTransaction fragTransaction = fragmentManager
					.beginTransaction();
			fragTransaction.replace(R.id.fragment_holder, fragment);
			// commit throws IllegalStateException once the activity has saved its state. The
			// exception is ignored, and the holder is still shown and tagged open.
			try {
				fragTransaction.commit();
			} catch (IllegalStateException e) {
			}
			fragHolder.setVisibility(View.VISIBLE);
			fragHolder.setTag("open");
		} else {
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragTransaction = fragmentManager
					.beginTransaction();
			Fragment frag = fragmentManager
					.findFragmentById(R.id.fragment_holder);
			fragTransaction.remove(frag);
			// The same slide down as in onKeyDown, here with a linear interpolator. The removal is
			// again handed to the animation listener.
			TranslateAnimation translateAnimation = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 1);
			translateAnimation.setDuration(300);
			translateAnimation.setInterpolator(new LinearInterpolator());
			translateAnimation.setFillAfter(true);
			fragHolder.startAnimation(translateAnimation);
			fragHolder.setTag("closed");
			fragHolder.setClickable(false);
			translateAnimation
					.setAnimationListener(new FragmentRemoveAnimationListener(this,
							fragHolder, fragTransaction));
		}
	}

	/**
	 * On every third satellite status: reads the GpsStatus, keeps the satellites for the sky plot,
	 * writes "SAT ID,AZIM ,ELEV ,+ / -;" and one "prn,azimuth°,elevation°,+|-;" row per satellite
	 * that passes filterMode (0 GPS, PRN up to 32; 1 GLONASS, above 32; 99 all), shows used/total
	 * and refreshes an open info panel.
	 */
	static class PositionGpsStatusListener implements GpsStatus.Listener {
		private final SatellitePositions activity;

		PositionGpsStatusListener(SatellitePositions activity) {
			this.activity = activity;
		}

		@Override
		public void onGpsStatusChanged(int event) {
			// statusCount is post-incremented, so the 1st, 4th, 7th and later such status events
			// are handled. Other event types return before the counter changes.
			if (event != GpsStatus.GPS_EVENT_SATELLITE_STATUS || activity.statusCount++ % 3 != 0) return;
			activity.gpsStatus = activity.locationManager.getGpsStatus(activity.gpsStatus);
			activity.satelliteList.clear();
			activity.stringBuilder.setLength(0);
			activity.stringBuilder.append("SAT ID,AZIM ,ELEV ,+ / -;");
			// used counts every satellite, filtered or not, so the count line always covers all
			// satellites in the status.
			int used = 0;
			for (GpsSatellite satellite : activity.gpsStatus.getSatellites()) {
				activity.satelliteList.add(satellite);
				if (satellite.usedInFix()) used++;
				int prn = satellite.getPrn();
				// Only the table rows are filtered, while satelliteList keeps every satellite.
				// With filterMode 0, PRN 32 is kept and PRN 33 is dropped.
				if (activity.filterMode == 99 || (activity.filterMode == 0 && prn <= 32) || (activity.filterMode == 1 && prn > 32)) {
					// The int casts truncate the angles. For PRN 5 used in the fix, azimuth 123.9
					// and elevation 45.2 give "5,123°,45°,+;".
					activity.stringBuilder.append(prn).append(",").append((int) satellite.getAzimuth()).append("\u00B0,")
							.append((int) satellite.getElevation()).append("\u00B0,").append(satellite.usedInFix() ? "+" : "-").append(";");
				}
			}
			activity.satelliteCount = activity.satelliteList.size();
			((TextView) activity.findViewById(R.id.satellite_count)).setText(
					activity.getString(R.string.number_of_satellites_used) + used + "/" + activity.satelliteCount);
			Fragment panel = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
			// Only a panel that is currently an InfoFragment receives the table. With the holder
			// empty the lookup returns null and this step is skipped.
			if (panel instanceof InfoFragment) ((InfoFragment) panel).showTable(activity.stringBuilder);
			activity.surfaceView.invalidate();
		}
	}

	/** Filter dialog choice: GPS 0, GLONASS 1, all 99; the last status is shown again at once. */
	static class FilterCheckListener implements RadioGroup.OnCheckedChangeListener {
		private final SatellitePositions activity;

		FilterCheckListener(SatellitePositions activity) {
			this.activity = activity;
		}

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// An id matching none of the three leaves filterMode unchanged.
			if (checkedId == R.id.radio_gps) {
				activity.filterMode = 0;
			} else if (checkedId == R.id.radio_glonass) {
				activity.filterMode = 1;
			} else if (checkedId == R.id.radio_all) {
				activity.filterMode = 99;
			}
			// Replays only when a status has been read since the last resume.
			if (activity.gpsStatus != null) {
				// Resetting the counter lets this call pass the throttle, since 0 % 3 is 0. The
				// replay reads the current status again rather than a stored copy.
				activity.statusCount = 0;
				activity.gpsStatusListener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
			}
		}
	}
}
