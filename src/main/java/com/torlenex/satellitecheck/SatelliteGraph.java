/*
 * Shows a full-screen SatelliteGraphView and feeds it GPS data. onResume looks up the
 * LocationManager, asks for GPS fixes every 500 ms and registers a satellite-status listener;
 * onPause removes both, and onStop removes the fix updates again. Each fix is stored on the view,
 * and each satellite-status event refills the activity's satelliteList, after which the view is
 * invalidated so it redraws. onCreate prepares localized labels, four bar bitmaps and a set of
 * pixel sizes, all kept in fields. The listeners and the view share state through the activity's
 * fields, so onResume must have run before a status event uses locationManager or satelliteList.
 */
package com.torlenex.satellitecheck;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.Location;
import android.os.Bundle;

import app.data.MapUtils;

import java.util.ArrayList;
import java.util.Iterator;

/*
 * This activity draws the satellite graph in a custom view.
 */

public class SatelliteGraph extends Activity {
	
	
	private Context appContext;
	private SatelliteGraphView graphView;
	Bitmap unusedBitmap;
	public GpsSatellite satellite;
	/**
	 * Raw list of GpsSatellite objects. A new list is made in each onResume, and the status
	 * listener clears and refills it on every satellite-status event.
	 */
	public ArrayList satelliteList;
	/**
	 * After a refill this equals satelliteList.size().
	 */
	public int satelliteIndex = 0;
	public Iterator satelliteIterator;
	LocationManager locationManager;
	private LocationListener locationListener;
	private GpsStatusListener gpsStatusListener;
	/**
	 * Handed back to getGpsStatus so it is refilled. It is reset to null whenever a
	 * GpsStatusListener is built, so the first read after each onResume allocates a fresh one.
	 */
	GpsStatus gpsStatus = null;
	/**
	 * Each sizePx field holds the pixel size for the dp value spelled in its name, so sizePx10_5
	 * is 10.5 dp. All of them are computed once in onCreate; filterType starts at 0.
	 */
	int filterType = 0, sizePx10_5, sizePx53_3, sizePx186_7, sizePx160_0, sizePx133_3,
			sizePx106_7, sizePx80_0, sizePx26_7, sizePx3_3, sizePx18_7, sizePx33_3,
			sizePx20_0, sizePx52_0, sizePx10_0, sizePx14_7, sizePx23_3, sizePx36_7,
			sizePx17_3, sizePx54_0, sizePx55_3, sizePx2_0, sizePx2_7, sizePx6_7, 
			sizePx7_3, sizePx114_7, sizePx1_3, sizePx5_3, sizePx60_0, sizePx50_7,
			sizePx66_7, sizePx120_0, sizePx86_7, sizePx110_0, sizePx126_7,
			sizePx130_7, sizePx183_3, sizePx166_7, sizePx152_0, sizePx196_7,
			sizePx13_3;
	Bitmap upBar, downBar, leftBar, rightBar;
	float lastAzimuth = 0, lastHeading = 0;
	RectF upRect, downRect, leftRect, rightRect;
	/**
	 * Read from resources once in onCreate, so they follow the locale in force when the activity
	 * is created.
	 */
	String satelliteIdText, snrText, keyText, waitingText, utcText, localTimeText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = this.getApplicationContext();
		
		graphView = new SatelliteGraphView(this, null);
        int width = graphView.getWidth();
        int height = graphView.getHeight();
        
        utcText = getResources().getString(R.string.utc_gmt);
		localTimeText = getResources().getString(R.string.local_time);
		keyText = getResources().getString(R.string.key);
		satelliteIdText = getResources().getString(R.string.satellite_id);
		snrText = getResources().getString(R.string.signal_to_noise_ratio);
		waitingText = getResources().getString(R.string.waiting_for_satellite);
		
		locationListener = new SatelliteLocationListener();
        // The view becomes the whole content, and keep-screen-on holds the display awake while it
        // is shown.
        setContentView(graphView);
        graphView.setKeepScreenOn(true);
        
		// These use MapUtils.dpToPx rather than the dpToPx below. They are fixed for the life of
		// this activity instance.
		sizePx10_5 = MapUtils.dpToPx(10.5f, appContext);
		sizePx53_3 = MapUtils.dpToPx(53.3f, appContext);
		sizePx13_3 = MapUtils.dpToPx(13.3f, appContext);
		sizePx186_7 = MapUtils.dpToPx(186.7f, appContext);
		sizePx160_0 = MapUtils.dpToPx(160.0f, appContext);
		sizePx133_3 = MapUtils.dpToPx(133.3f, appContext);
		sizePx106_7 = MapUtils.dpToPx(106.7f, appContext);
		sizePx80_0 = MapUtils.dpToPx(80.0f, appContext);
		sizePx26_7 = MapUtils.dpToPx(26.7f, appContext);
		sizePx3_3 = MapUtils.dpToPx(3.3f, appContext);
		sizePx18_7 = MapUtils.dpToPx(18.7f, appContext);
		sizePx33_3 = MapUtils.dpToPx(33.3f, appContext);
		sizePx20_0 = MapUtils.dpToPx(20.0f, appContext);
		sizePx52_0 = MapUtils.dpToPx(52.0f, appContext);
		sizePx10_0 = MapUtils.dpToPx(10.0f, appContext);
		sizePx14_7 = MapUtils.dpToPx(14.7f, appContext);
		sizePx23_3 = MapUtils.dpToPx(23.3f, appContext);
		sizePx36_7 = MapUtils.dpToPx(36.7f, appContext);
		sizePx17_3 = MapUtils.dpToPx(17.3f, appContext);
		sizePx54_0 = MapUtils.dpToPx(54.0f, appContext);
		sizePx55_3 = MapUtils.dpToPx(55.3f, appContext);
		sizePx2_0 = MapUtils.dpToPx(2.0f, appContext);
		sizePx2_7 = MapUtils.dpToPx(2.7f, appContext);
		sizePx6_7 = MapUtils.dpToPx(6.7f, appContext);
		sizePx7_3 = MapUtils.dpToPx(7.3f, appContext);
		sizePx114_7 = MapUtils.dpToPx(114.7f, appContext);
		sizePx1_3 = MapUtils.dpToPx(1.3f, appContext);
		sizePx5_3 = MapUtils.dpToPx(5.3f, appContext);
		sizePx60_0 = MapUtils.dpToPx(60.0f, appContext);
		sizePx50_7 = MapUtils.dpToPx(50.7f, appContext);
		sizePx66_7 = MapUtils.dpToPx(66.7f, appContext);
		sizePx120_0 = MapUtils.dpToPx(120.0f, appContext);
		sizePx86_7 = MapUtils.dpToPx(86.7f, appContext);
		sizePx110_0 = MapUtils.dpToPx(110.0f, appContext);
		sizePx126_7 = MapUtils.dpToPx(126.7f, appContext);
		sizePx130_7 = MapUtils.dpToPx(130.7f, appContext);
		sizePx183_3 = MapUtils.dpToPx(183.3f, appContext);
		sizePx166_7 = MapUtils.dpToPx(166.7f, appContext);
		sizePx152_0 = MapUtils.dpToPx(152.0f, appContext);
		sizePx196_7 = MapUtils.dpToPx(196.7f, appContext);
		
		// Decoded at their natural resource size and not scaled here.
		upBar = BitmapFactory.decodeResource(getResources(), R.drawable.v_up_bar);
		downBar = BitmapFactory.decodeResource(getResources(), R.drawable.v_down_bar);
		leftBar = BitmapFactory.decodeResource(getResources(), R.drawable.v_left_bar);
		rightBar = BitmapFactory.decodeResource(getResources(), R.drawable.v_right_bar);
        
	}
	
	@Override
    public void onDestroy() {
    	super.onDestroy();

 	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Stops the fixes asked for in onResume. locationManager is set there, and the lifecycle
		// runs onResume before onPause.
		locationManager.removeUpdates(locationListener);
		// Guarded by the same UnsupportedOperationException catch as the registration, for
		// platforms without GpsStatus listener support.
		try {
			locationManager.removeGpsStatusListener(gpsStatusListener);
		} catch (UnsupportedOperationException e) {
		}
		graphView.pause();
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		graphView.resume();
		// The manager and a fresh satelliteList are taken on every resume, so status handling
		// after a pause starts from an empty list.
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		satelliteList = new ArrayList();
		try {
			// Asks for GPS fixes at most every 500 ms with no minimum distance. Any exception,
			// such as a SecurityException for a missing permission, is swallowed, and the graph
			// then gets no fixes.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 0, locationListener);
		} catch (Exception e) {
		}
				
		// A new listener is made on each resume, and its constructor also clears gpsStatus to
		// null.
		gpsStatusListener = new GpsStatusListener(this, null);
		try {
			locationManager.addGpsStatusListener(gpsStatusListener);
		} catch (SecurityException | UnsupportedOperationException e) {
			// Apps targeting Android 12 and later get no GpsStatus at all.
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		locationManager.removeUpdates(locationListener);
	}
	
	/*
	 * This method will scale a bitmap to the specified size.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmapToScale, int newHeight, int newWidth) {

		Bitmap bitMapScaled = null;

		// The height comes before the width in the arguments. Each axis is scaled by new size over
		// old, so a 200x100 bitmap asked for height 50 and width 100 gets factors 0.5 and 0.5.
		// With filter false it is sampled without bilinear smoothing.
		int width = bitmapToScale.getWidth();
		int height = bitmapToScale.getHeight();

		// create a matrix object
		Matrix matrix = new Matrix();

		// resize the bit map
		matrix.postScale((float) newWidth / width, (float) newHeight / height);

		// create a new bitmap from the original using the matrix to scale it
		bitMapScaled = Bitmap.createBitmap(bitmapToScale, 0, 0, width, height, matrix, false);

		return bitMapScaled;

	}

	/*
	 * This method converts dp unit to equivalent pixels, depending on device density.
	 */
	public static int dpToPx(float dp, Context context) {
	    // densityDpi uses 160 as its baseline, so density/160 is the scale factor. At 240 dpi,
	    // 10.5 dp gives 10.5*1.5 + 0.5 = 16.25, which rounds to 16.
	    float density = context.getResources().getDisplayMetrics().densityDpi;
	    return Math.round(dp * (density / 160) + 0.5f);
	}

	/** Hands each fix to the graph, which shows its time. */
	class SatelliteLocationListener implements LocationListener {
		@Override
		public void onLocationChanged(Location location) {
			// The fix is stored and the redraw is only scheduled. The other three callbacks below
			// do nothing.
			graphView.location = location;
			graphView.invalidate();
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
	 * On each satellite status: reads the GpsStatus into the activity, refills satelliteList and
	 * redraws the graph. status is the GpsStatus to refill, or null for a new one.
	 */
	static class GpsStatusListener implements GpsStatus.Listener {
		private final SatelliteGraph activity;

		GpsStatusListener(SatelliteGraph activity, GpsStatus status) {
			this.activity = activity;
			// This writes the activity's shared gpsStatus, not a field of the listener.
			activity.gpsStatus = status;
		}

		@Override
		public void onGpsStatusChanged(int event) {
			// Started, stopped and first-fix events are ignored. Only satellite-status events
			// refill the list.
			if (event != GpsStatus.GPS_EVENT_SATELLITE_STATUS) return;
			activity.gpsStatus = activity.locationManager.getGpsStatus(activity.gpsStatus);
			// The list is cleared before reading, so a status with no satellites leaves
			// satelliteList empty and satelliteIndex at 0.
			activity.satelliteList.clear();
			activity.satelliteIterator = activity.gpsStatus.getSatellites().iterator();
			activity.satelliteIndex = 0;
			while (activity.satelliteIterator.hasNext()) {
				activity.satellite = (GpsSatellite) activity.satelliteIterator.next();
				activity.satelliteList.add(activity.satellite);
				activity.satelliteIndex++;
			}
			// The redraw is requested only once the list has been refilled.
			activity.graphView.invalidate();
		}
	}
}
