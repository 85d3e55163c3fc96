/*
 * Shows the device's GPS fix on a satellite map, with its coordinates, accuracy and elevation as
 * text, and reports the distance and bearing from the fix to the map centre as the map is touched.
 * onCreate builds the map, reads the unit and coordinate preferences, applies any position passed
 * in the intent, checks the donation table to decide on the banner ad, and prepares two dashed
 * paints. onResume and onPause start and stop GPS updates, and onPause also clears the centered
 * and markerAdded flags. onLocationChanged uses those flags to recenter and pin only the first fix
 * after they are cleared. The fields latitude, longitude and currentPoint are shared with onTouch,
 * which rebuilds the line overlay and the distance text from them.
 */
package com.torlenex.satellitecheck;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.List;

/**
 * Map screen that is both the GPS listener and the map's touch listener, so fixes and touches are
 * handled on one instance and share its fields.
 */
public class CurrentPosition extends MapActivity implements LocationListener,
		View.OnTouchListener {
	private SQLiteDatabase database;
	private Cursor cursor;
	LocationManager locationManager;
	private Paint redPaint;
	private Paint blackPaint;
	private MapController mapController;
	private GeoPoint currentPoint;
	MapView mapView;
	private TextView distanceReport;
	private List overlays;
	/**
	 * 999 is outside any valid latitude or longitude and marks "no fix yet"; onTouch tests it to
	 * fall back to currentPoint.
	 */
	private double latitude = 999;
	private double longitude = 999;
	/**
	 * Cleared in onPause, by the update_map menu item and by delayedUpdate, so the next fix adds a
	 * new marker view.
	 */
	private boolean markerAdded = false;
	private Drawable pinDrawable;
	private PinOverlay positionOverlay;
	private SharedPreferences prefs;
	private boolean adsDisabled = false;
	private boolean centered = false;

	/**
	 * Milliseconds of SystemClock.elapsedRealtime; at 0 the first fix starts a lookup whenever the
	 * device has been up more than 45 seconds.
	 */
	private long lastLookupTime = 0;

	private boolean firstFixDone = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.current_position);
		mapView = (MapView) findViewById(R.id.mapView);
		distanceReport = (TextView) findViewById(R.id.distance_report);

		mapView.setSatellite(true);
		mapView.setTraffic(true);

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		Intent in = getIntent();
		Bundle extras = in.getExtras();

		// Shows the zoom controls again two seconds after creation, besides the immediate call
		// below.
		mapView.postDelayed(new Runnable() {

			@Override
			public void run() {
				mapView.displayZoomControls(true);
			}
		}, 2000);

		LinearLayout zoomChild = (LinearLayout) findViewById(R.id.zoom);
		zoomChild.addView(mapView.getZoomControls(), new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		mapView.displayZoomControls(true);
		mapView.setOnTouchListener(this);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Read before the extras are applied below, because onLocationChanged formats accuracy by
		// this unit and the coordinates by this format.
		unitPref = prefs.getString("unit_pref", "U.S.");
		coordinatePref = prefs.getString("coordinate_pref", "degrees");
		// Created before the extras are applied, so the promo image's click always finds a
		// handler.
		handler = new UpdateHandler(this);

		double lat2 = 0;
		double lon2 = 0;
		// Coordinates in the intent are shown at once as a synthetic fix without accuracy, so the
		// text reads "+/- 0.0 ft" or "+/- 0.0 m"; a missing key reads as 0.0 from the bundle.
		if (extras != null) {
			lat2 = extras.getDouble("latitude");
			lon2 = extras.getDouble("longitude");
			latitude = lat2;
			longitude = lon2;
			Location loc = new Location("SatelliteCheck");
			loc.setLatitude(latitude);
			loc.setLongitude(longitude);
			onLocationChanged(loc);
		}

		// This will create a background for the screen

		TextView tv = new TextView(this);
		tv.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.menu_tile_background2));

		Display display = getWindowManager().getDefaultDisplay();

		// Setting the layout dimensions of the TextView

		int width = display.getWidth();
		int height = display.getHeight();
		
		// Converts 12 dp to pixels: at 320 dpi, 320/160*12 = 24.0, plus 0.5 rounds to 25 px.
		float density = getApplicationContext().getResources().getDisplayMetrics().densityDpi;
		float insets = density / 160.0f * 12.0f; 
		int insetsPixels = Math.round(insets + 0.5f); 

		RelativeLayout.LayoutParams params;

		// The background is insetsPixels narrower and shorter than the display, with half the
		// inset as top and bottom margin (12 px each for 25 px, by integer division).
		params = new RelativeLayout.LayoutParams(width - insetsPixels, height
				- insetsPixels);

		// Align the TextView centered in the screen horizontally
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);

		// Align the TextView underneath the linear layout
		params.addRule(RelativeLayout.BELOW, R.id.linear_container);
		params.setMargins(0, (insetsPixels / 2), 0, (insetsPixels / 2));
		tv.setLayoutParams(params);

		RelativeLayout layout = (RelativeLayout) findViewById(R.id.current_position_layout);

		// Add the TextView to the layout
		layout.addView(tv);

		// Check to see if ads have been disabled. If so don't display an ad.
		database = openOrCreateDatabase("donationDb", SQLiteDatabase.OPEN_READWRITE,
				null);
		// Creating the table first keeps the query from failing on a new database; any row in it
		// turns the ads off.
		database.execSQL("CREATE TABLE IF NOT EXISTS DONATIONTABLE (Donation Integer);");
		cursor = database.rawQuery("SELECT * FROM DONATIONTABLE", null);

		if (cursor.getCount() > 0) {
			adsDisabled = true;
		}
		cursor.close();
		database.close();
		// Create the ad if needed
		if (!adsDisabled) {
			// Create the adView
			adView = new com.google.android.gms.ads.AdView(this);
			adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			adView.setAdSize(com.google.android.gms.ads.AdSize.BANNER);

			// Add the AdView to the view hierarchy.
			RelativeLayout rl = (RelativeLayout) findViewById(R.id.ad_layout);
			rl.addView(adView);
			adImage = findViewById(R.id.ad_image);
			adImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Message 18 is the code UpdateHandler acts on.
					handler.sendEmptyMessage(18);
				}

			});

			// Set an AdListener.
			adView.setAdListener(new AdLoadListener(this));

		}
		if ((adImage != null) && (adsDisabled == true)) {
			adImage.setClickable(false);
			adImage.setVisibility(View.GONE);
		}

		redPaint = new Paint();
		redPaint.setDither(true);
		redPaint.setColor(0xFFFF0000);
		redPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		redPaint.setStrokeJoin(Paint.Join.ROUND);
		redPaint.setStrokeCap(Paint.Cap.ROUND);

		// With round caps and an 8 dp stroke, a 0.125 dp dash with a 16 dp gap draws as a row of
		// round dots 16 dp apart.
		float redDash = 0.125f;
		float redGap = 16.0f;
		redDash = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, redDash, getResources().getDisplayMetrics());
		redGap = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, redGap, getResources().getDisplayMetrics());

		DashPathEffect e = new DashPathEffect(new float[] { redDash, redGap }, 0);
		redPaint.setPathEffect(e);

		float redStrokeWidth = 8.0f;
		redStrokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, redStrokeWidth, getResources().getDisplayMetrics());
		redPaint.setStrokeWidth(redStrokeWidth);

		blackPaint = new Paint();
		blackPaint.setDither(true);
		blackPaint.setColor(0xFF000000);
		blackPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		blackPaint.setStrokeJoin(Paint.Join.ROUND);
		blackPaint.setStrokeCap(Paint.Cap.ROUND);

		// The black dots are wider (12 dp) and fall at the same spacing; TouchLineOverlay draws
		// this paint after the red one.
		float blackDash = 0.1875f;
		float blackGap = 16.0f;
		blackDash = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, blackDash, getResources().getDisplayMetrics());
		blackGap = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, blackGap, getResources().getDisplayMetrics());
		
		DashPathEffect e2 = new DashPathEffect(new float[] { blackDash, blackGap }, 0);
		blackPaint.setPathEffect(e2);

		float blackStrokeWidth = 12.0f;
		blackStrokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, blackStrokeWidth, getResources().getDisplayMetrics());
		blackPaint.setStrokeWidth(blackStrokeWidth);

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Posting runs delayedUpdate on the next pass of the main loop, which asks for one GPS
		// fix; onStop removes it if it is still pending.
		if (!locationReady) {
			if (!adsDisabled) {
				uiHandler.post(delayedUpdate);
			}
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent in;

		switch (item.getItemId()) {

		case R.id.map_view:

			mapView.setSatellite(false);
			mapView.setStreetView(true);

			break;

		case R.id.satellite_view:
			mapView.setSatellite(true);
			mapView.setStreetView(false);

			break;
		case R.id.update_map:
			// Clearing both flags and the marker views makes the single fix requested here
			// recenter the map and add a new pin and marker.
			centered = false;
			markerAdded = false;
			mapView.removeAllViews();
			locationManager.requestSingleUpdate(
					LocationManager.GPS_PROVIDER, this, null);
			break;

		case R.id.settings:

			in = new Intent(this, UnitsActivity.class);
			startActivity(in);
			break;

		}
		// The base class still sees every item, including those handled above.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.map_menu, menu);
		return true;
	}

	public void onResume() {
		super.onResume();

		if (adView != null) {
			adView.resume();
		}

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Reread so that changes made in UnitsActivity take effect on return.
		unitPref = prefs.getString("unit_pref", "U.S.");
		coordinatePref = prefs.getString("coordinate_pref", "degrees");

		// Asks for GPS fixes at most every 3000 ms and only after 1 m of movement; onPause removes
		// them.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000,
				1, this);
	}

	public void onPause() {
		super.onPause();
		if (adView != null) {
			adView.pause();
		}
		locationManager.removeUpdates(this);
		// Together with removing the views, this makes the first fix after resume recenter and
		// re-add the marker.
		markerAdded = false;
		centered = false;
		mapView.removeAllViews();

	}

	public void onLocationChanged(Location location) {

		latitude = location.getLatitude();
		longitude = location.getLongitude();
		TextView coordinatesText = (TextView) findViewById(R.id.my_cooridnates);
		String latitudeText = "";
		String latitudeLabel = getResources().getString(R.string.latitude_);
		String longitudeLabel = getResources().getString(R.string.linebreak_longitude);

		// Accuracy rounded to one decimal place
		double accuracy = Math.round(location.getAccuracy() * 10.0) / 10.0;

		if (unitPref.equals("U.S.")) {
			accuracy = Math.round(accuracy * 3.28084);
		}

		latitudeText = "" + latitude;
		String longitudeText = "" + longitude;
		// Location.convert gives degrees, minutes and seconds separated by colons; otherwise the
		// decimal degrees are printed as plain doubles.
		if (coordinatePref.equals("degminsec")) {
			latitudeText = Location.convert(latitude, Location.FORMAT_SECONDS);
			longitudeText = Location.convert(longitude, Location.FORMAT_SECONDS);
		}

		String text = latitudeLabel + latitudeText + longitudeLabel + " " + longitudeText + "\n"
				+ getResources().getString(R.string.accuracy) + " +/- "
				+ accuracy;

		if (unitPref.equals("U.S.")) {
			text = text + " ft";
		} else {
			text = text + " m";
		}

		coordinatesText.setText(text);
		long now = SystemClock.elapsedRealtime();

		// Limits elevation lookups to one per 45 seconds; elapsedRealtime keeps counting through
		// sleep and is not changed by clock settings.
		if ((now - lastLookupTime) > 45000) {
			new ElevationLookupTask(this, this).execute(location);
			lastLookupTime = now;
		}

		// The map works in microdegrees: 37.422 becomes 37422000.
		int latitudeE6 = (int) Math.round(1000000 * latitude);
		int longitudeE6 = (int) Math.round(1000000 * longitude);
		

		// centered becomes true only in the branch that adds the marker, so once set, later fixes
		// update only the text and elevation until onPause or update_map clears it.
		if (!centered) {
			currentPoint = new GeoPoint(latitudeE6, longitudeE6);
			mapController = mapView.getController();
			mapController.setCenter(currentPoint);

			mapController.setZoom(16);
			overlays = mapView.getOverlays();

			pinDrawable = getApplicationContext().getResources().getDrawable(
					R.drawable.pin2);
			// The pin of the last fix gives way to the new one.
			overlays.remove(positionOverlay);
			positionOverlay = new PinOverlay(this, pinDrawable);

			GeoPoint point = currentPoint;
			OverlayItem overlayitem = new OverlayItem(point, null, null);
			positionOverlay.addOverlay(overlayitem);

			overlays.add(positionOverlay);

			if (!markerAdded) {
				MapView mapView;

				// Create the map marker view
				// Add the marker view.
				mapView = this.mapView;

				MapMarkerView markerView = new MapMarkerView(
						mapView.getContext());

				// Set the location of the marker
				MapView.LayoutParams params = new MapView.LayoutParams(
						MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT,
						point, MapView.LayoutParams.CENTER);
				markerView.setLayoutParams(params);
				mapView.addView(markerView); // Add to the MapView
				markerAdded = true;
				centered = true;
			}

		}
		
		// The recenter is posted to the map view's queue and reads latitude and longitude when it
		// runs, so it uses the latest fix. Only the first call of the activity's life posts it,
		// which may be the intent's position applied in onCreate.
		if (!firstFixDone)
		{
			mapView.post(new Runnable() 
			{
				@Override
				public void run() 
				{
					// Center the map on the latest position
					int latitudeE6 = (int) Math.round(1000000 * latitude);
					int longitudeE6 = (int) Math.round(1000000 * longitude);
					currentPoint = new GeoPoint(latitudeE6, longitudeE6);
					mapController = mapView.getController();
					mapController.setCenter(currentPoint);
				}
			});
		}
		
		firstFixDone = true;
		
	}

	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public void onProviderDisabled(String arg0) {

	}

	@Override
	public void onProviderEnabled(String arg0) {

	}

	@Override
	public void onStatusChanged(String arg0, int arg1, Bundle arg2) {

	}

	@Override
	protected void onStop() {
		super.onStop();
		uiHandler.removeCallbacks(delayedUpdate);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (adView != null) {
			adView.destroy();
		}
	}

	/**
	 * On each touch, the overlays are reduced to the pin plus a new line from the fix to the map
	 * centre, and the distance text is recomputed. Returning false leaves the event to the MapView
	 * so it can still pan.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		
        double distanceMeters = 0;
        String unitString = "";
        double lat1, lon1, lat2, lon2;

        if (overlays != null)
        {
	        if (positionOverlay != null)
	        {
	        	
	        	overlays.clear();
		    	overlays.add(positionOverlay);
	        	GeoPoint point;
	        	
	        	// Before any fix, latitude is 999 and the stored currentPoint is used instead.
	        	if (latitude != 999)
	    		{
	    			point = new GeoPoint((int)(latitude * 1e6), (int)(longitude * 1e6));
	    		}
	    		else
	    		{
	    			point = currentPoint;
	    		}
	        	
		        TouchLineOverlay lineOverlay = new TouchLineOverlay(mapView, point, new Paint[] { redPaint, blackPaint });
		        overlays.add(lineOverlay);
		        
				// Display the distance and bearing from the current position
				// to the map center.

				// Earth's radius in meters
				final int RADIUS = 6371000;
				GeoPoint mapCenter = mapView.getMapCenter();

				// Skip the calculation for unset or zero coordinates.
				if (point.getLatitudeE6() / 1E6 == 0
						&& point.getLongitudeE6() / 1E6 == 0
						|| mapCenter.getLatitudeE6() / 1E6 == 0
						&& mapCenter.getLongitudeE6() / 1E6 == 0
						|| point.getLatitudeE6() / 1E6 == 999
						|| point.getLongitudeE6() / 1E6 == 999
						|| mapCenter.getLatitudeE6() / 1E6 == 999
						|| mapCenter.getLongitudeE6() / 1E6 == 999) {
					distanceMeters = 0;

				} else {
					double startLat = point.getLatitudeE6() / 1E6;
					double startLon = point.getLongitudeE6() / 1E6;
					double endLat = mapCenter.getLatitudeE6() / 1E6;
					double endLon = mapCenter.getLongitudeE6() / 1E6;
					// Haversine over a sphere of radius 6371000 m: a latitude difference of 0.01°
					// gives dLat = 0.0001745 rad, c = 0.0001745 and about 1112 m.
					double dLat = (endLat - startLat) * (Math.PI / 180);
					double dLon = (endLon - startLon) * (Math.PI / 180);
					double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
							+ Math.sin(dLon / 2)
							* Math.sin(dLon / 2)
							* Math.cos(startLat * (Math.PI / 180))
							* Math.cos(endLat * (Math.PI / 180));

					double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
					distanceMeters = RADIUS * c;

				}
				
				lat1 = point.getLatitudeE6() / 1E6; 
			    lon1 = point.getLongitudeE6() / 1E6;
			    lat2 = mapCenter.getLatitudeE6() / 1E6; 
			    lon2 = mapCenter.getLongitudeE6() / 1E6;

			    // Initial bearing from the fix to the centre; adding 360 before % 360 maps atan2's
			    // -180..180 to 0..360, so a centre due east gives 90° and due west gives 270°.
			    double rlat1 = Math.PI * lat1 / 180; 
			    double rlat2 = Math.PI * lat2 / 180; 
			    double theta = lon2 - lon1; 
			    double rtheta = Math.PI * theta / 180; 
			    double y = Math.sin(rtheta) * Math.cos(rlat2); 
			    double x = Math.cos(rlat1) * Math.sin(rlat2) - Math.sin(rlat1) * Math.cos(rlat2) * Math.cos(rtheta); 
			    double bearing = (Math.atan2(y, x) * 180 / Math.PI + 360) % 360;
				
				// Any unit other than "S.I." or "U.S." leaves the previous text in place.
				if (unitPref.equals("S.I.")) {
					// metric
					// convert to kilometers and round to two decimal places
					double distance = (Math
							.round(distanceMeters * 100 / 1000.0)) / 100.0;

					unitString = " km";
		
					distanceReport.setText("Distance = " + distance + unitString + "  |  " + Math.round(bearing) + "\u00B0");
				}

				else if (unitPref.equals("U.S.")) {

					// english
					// convert to miles
					double distance = distanceMeters * 0.000621371;

					// Round to two decimal places
					distance = (Math.round(distance * 100)) / 100.0;

					unitString = " mi";
					
					distanceReport.setText("Distance = " + distance + unitString  + "  |  " + Math.round(bearing) + "\u00B0");
				}
            }
        }
	        
		
		return false;
	}

	Handler handler;
	com.google.android.gms.ads.AdView adView;
	View adImage;
	boolean locationReady = false;
	private String unitPref = "U.S.";
	/**
	 * Created with the activity, so it posts to the main thread, the thread the activity is built
	 * on.
	 */
	final Handler uiHandler = new Handler();
	final Runnable delayedUpdate = new LocationUpdateRunnable();

	/**
	 * Clears only markerAdded before asking for one GPS fix, so the answer adds a marker only if
	 * centered is also clear.
	 */
	private class LocationUpdateRunnable implements Runnable {

		@Override
		public void run() {
			markerAdded = false;
			locationManager.requestSingleUpdate(
					LocationManager.GPS_PROVIDER, CurrentPosition.this, null);

		}

	}

	private String coordinatePref = "degrees";

	/** Message 18, the promo image's tap, opens the promoted app's store page. */
	static class UpdateHandler extends Handler {
		private final CurrentPosition activity;

		UpdateHandler(CurrentPosition activity) {
			// Bound to the main looper so startActivity runs on the UI thread whichever thread
			// sends the message.
			super(android.os.Looper.getMainLooper());
			this.activity = activity;
		}

		@Override
		public void handleMessage(android.os.Message message) {
			// All other message codes are ignored.
			if (message.what == 18) {
				activity.startActivity(new Intent(Intent.ACTION_VIEW,
						android.net.Uri.parse("https://play.google.com/store/apps/details?id=com.torlenex.aaafindmycar")));
			}
		}
	}

	/** The pin on the fix. */
	static class PinOverlay extends com.google.android.maps.ItemizedOverlay<OverlayItem> {
		private final java.util.ArrayList<OverlayItem> items = new java.util.ArrayList<>();

		PinOverlay(CurrentPosition activity, Drawable pin) {
			super(pin);
		}

		void addOverlay(OverlayItem item) {
			items.add(item);
			// populate makes ItemizedOverlay read size and createItem again, so the new item is
			// drawn.
			populate();
		}

		@Override
		protected OverlayItem createItem(int i) {
			return items.get(i);
		}

		@Override
		public int size() {
			return items.size();
		}
	}

	/** The position marker: a ring around the fix. */
	static class MapMarkerView extends View {
		private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);

		MapMarkerView(Context context) {
			super(context);
			ring.setStyle(Paint.Style.STROKE);
			ring.setColor(0xFF0000FF);
			ring.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, context.getResources().getDisplayMetrics()));
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// The marker is a 40 dp square whatever its parent offers.
			int size = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()));
			setMeasuredDimension(size, size);
		}

		@Override
		protected void onDraw(android.graphics.Canvas canvas) {
			// The stroke is centred on the circle, so taking its full width off the radius leaves
			// half a stroke of margin: an 80 px view with a 6 px stroke has radius 34 and outer
			// edge 37.
			canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, getWidth() / 2f - ring.getStrokeWidth(), ring);
		}
	}

	/** The dashed line from the fix to the map centre, drawn with each paint in turn. */
	static class TouchLineOverlay extends com.google.android.maps.Overlay {
		private final GeoPoint start;
		private final Paint[] paints;

		TouchLineOverlay(MapView mapView, GeoPoint start, Paint[] paints) {
			this.start = start;
			this.paints = paints;
		}

		@Override
		public void draw(android.graphics.Canvas canvas, MapView mapView, boolean shadow) {
			// Skipping the shadow pass draws the line once per frame.
			if (shadow || start == null) return;
			// Both ends are projected again on every draw, so the line follows pans and zooms and
			// always ends at the current map centre.
			android.graphics.Point from = mapView.getProjection().toPixels(start, null);
			android.graphics.Point to = mapView.getProjection().toPixels(mapView.getMapCenter(), null);
			for (Paint paint : paints) {
				canvas.drawLine(from.x, from.y, to.x, to.y, paint);
			}
		}
	}

	/**
	 * Looks up the ground elevation of the fix when online and adds it to the coordinates text, in
	 * the unit of unit_pref. A failed lookup changes nothing.
	 */
	static class ElevationLookupTask extends android.os.AsyncTask<Location, Void, Double> {
		private final CurrentPosition activity;

		ElevationLookupTask(CurrentPosition activity, Context context) {
			this.activity = activity;
		}

		/**
		 * Returns null when there is no connected network or on any exception. Otherwise it
		 * returns the elevation of the first entry of the JSON "results" array.
		 */
		@Override
		protected Double doInBackground(Location... locations) {
			android.net.ConnectivityManager cm = (android.net.ConnectivityManager) activity.getSystemService(CONNECTIVITY_SERVICE);
			android.net.NetworkInfo network = cm.getActiveNetworkInfo();
			if (network == null || !network.isConnected()) return null;
			try {
				java.net.URL url = new java.net.URL("https://api.open-elevation.com/api/v1/lookup?locations="
						+ locations[0].getLatitude() + "," + locations[0].getLongitude());
				java.net.HttpURLConnection connection = (java.net.HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				// The \A delimiter makes the whole response one token; the scanner is closed and
				// the connection dropped in either outcome.
				try (java.util.Scanner in = new java.util.Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
					return new org.json.JSONObject(in.next()).getJSONArray("results").getJSONObject(0).getDouble("elevation");
				} finally {
					connection.disconnect();
				}
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(Double elevation) {
			// Runs on the UI thread and appends to the text onLocationChanged set. Each later fix
			// replaces that text, so the altitude line shows until the next fix. In U.S. units 100
			// m shows as 328 ft.
			if (elevation == null) return;
			TextView coordinates = activity.findViewById(R.id.my_cooridnates);
			boolean feet = activity.unitPref.equals("U.S.");
			coordinates.append("\n" + activity.getString(R.string.altitude_label) + " "
					+ Math.round(feet ? elevation * 3.28084 : elevation) + (feet ? " ft" : " m"));
		}
	}
}
