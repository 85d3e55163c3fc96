/*
 * Shows a sky plot of GPS satellites that turns with the device's compass heading, the number of
 * satellites used in the fix, the GPS fix time and an optional slide-out table of satellite
 * positions. onCreate sets up the location manager and two listener objects that hold the fragment
 * weakly. onCreateView inflates and sizes the views, and onResume applies the theme and registers
 * the sensor, location and GPS status listeners that onPause removes. Smoothed sensor readings
 * become an azimuth that drives the linear compass and rotateSatelliteView. GPS status events
 * rebuild satelliteLog, a semicolon-separated text table, and render it into the child positions
 * fragment when that fragment is shown.
 */
package app.satellite;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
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
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.data.BitmapUtils;
import app.data.MapUtils;

import com.torlenex.satellitecheck.LinearCompassView;
import com.torlenex.satellitecheck.R;
import com.torlenex.satellitecheck.Satellites1to23;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Implements SensorEventListener so the fragment itself is registered with the sensor manager in
 * onResume and receives accelerometer and magnetometer readings in onSensorChanged.
 */
public class SatelliteFragment3 extends Fragment implements SensorEventListener{
	
	/**
	 * Set only in onCreateView. The static listener classes reach through it to find the time,
	 * count and table views, so they must not run before the view exists.
	 */
	public ViewGroup rootView;
	/**
	 * Cached status object passed back to getGpsStatus so the platform refills it instead of
	 * allocating one. It stays null until the first status event, and the filter dialog only
	 * forces a rerun once it is set.
	 */
	public GpsStatus gpsStatus;
	private Satellites1to23 satelliteView;
	private float heading;
	/**
	 * Text table rebuilt on status passes: a header row, then one row per satellite as
	 * "prn,azimuth°,elevation°,+ or -;", for example "5,120°,45°,+;". The positions table is built
	 * by splitting it on ";" and ",".
	 */
	public StringBuilder satelliteLog;
    public Satellites1to23 skyView;
    private LinearCompassView compassView;
    private Display display;
    /**
     * Low-pass filter state for the accelerometer. It is null until the first reading, when
     * smoothValues hands back the raw reading and that array becomes the state.
     */
    public float[] accelerometerValues;

    public float[] magnetometerValues;
    /**
     * Index 0 holds the previous azimuth and index 1 the current one, both in radians in the range
     * 0 to 2π after normalising.
     */
    public Float[] azimuths = new Float[2];
    /**
     * Counts every satellite reported during one status pass, whatever the filter, and is reset to
     * 0 after the count text is shown.
     */
    public int satelliteCount = 0;
    private RotateAnimation spinAnimation;

    public SensorManager sensorManager;

    public Sensor accelerometer;
    public Sensor magnetometer;
  
    private LocationManager locationManager;
    private LocationListener locationListener;
    private GpsStatusListener gpsStatusListener;
   
    public GpsSatellite currentSatellite;
    public Iterator<GpsSatellite> satelliteIterator;
    
    public ArrayList<GpsSatellite> satelliteList;
    private boolean animating = false;
	public int gnssFilter = 99; // 0 = GPS, 1 = GLONASS, 99 = all
	/**
	 * Counts GPS satellite-status events. The log and table are rebuilt only when it is divisible
	 * by 3. It is reset to 0 in onPause and when the filter changes, so the next event rebuilds at
	 * once.
	 */
	public int updateCount = 0;
    /**
     * Shorter side of the display in pixels. margin is 7.5% of it and is taken off both sides to
     * size the sky bitmaps.
     */
    public int screenSize;
    public int margin;
    /**
     * Set true only when both sensor registrations in onResume succeed.
     */
    private boolean sensorsRegistered = false;
	/**
	 * Written only by setUserVisibleHint. Until that reports true, sensor, location and GPS status
	 * callbacks all return without doing anything.
	 */
	public boolean visibleToUser = false;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Created before any listener exists, because the status listener clears and appends to it
        // on every rebuild.
        satelliteLog = new StringBuilder();

        Context context = getContext();
        if(context == null) return;

        locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        // Both listeners keep only a weak reference to the fragment, so being registered with the
        // location service does not keep a destroyed fragment alive. Each callback checks for null
        // first.
        gpsStatusListener = new GpsStatusListener(this);

        locationListener = new LocationUpdateListener(this);

 		satelliteList = new ArrayList<GpsSatellite>();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

        Context context = getContext().getApplicationContext();
        if(context == null) return null;

        Activity activity = getActivity();
        if(activity == null) return null;
		
		/* Inflate and set fields */
		display = activity.getWindowManager().getDefaultDisplay();
		// Inflated without attaching to the container; the same view is returned at the end and
		// kept in rootView.
		rootView = (ViewGroup) inflater.inflate(R.layout.satellite_positions_black, container, false);
        skyView = (Satellites1to23)rootView.findViewById(R.id.surfaceView);
        compassView = ((LinearCompassView)rootView.findViewById(R.id.linear_compass));
    	skyView.baseBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.satellite_bg_black);
    	skyView.drawable = getResources().getDrawable(R.drawable.satellite_bg_black);

    	// This portion sets the base bitmap and the dial bitmap, scaled to
    	// the user's display.
    	DisplayMetrics metrics = new DisplayMetrics();
    	activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    	// Example: a 1080 x 1920 display gives screenSize 1080 and margin 81, so the base bitmap
    	// is scaled to 918 x 918.
    	screenSize = Math.min(metrics.heightPixels, metrics.widthPixels);
    	margin = (int) (screenSize * .075);
    	skyView.baseBitmap = BitmapUtils.scaleBitmap(skyView.baseBitmap, screenSize - margin*2, screenSize - margin*2);
    	skyView.dialBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ninety_degrees_black);
    	// The dial bitmap is sized as fixed fractions of the sky area. With a 918-pixel area this
    	// gives (int) 82.24 = 82 pixels wide and (int) 40.16 = 40 pixels high.
    	skyView.dialBitmap = Bitmap.createScaledBitmap(
    			skyView.dialBitmap, 
    			(int) ((screenSize - margin*2) * 0.08958333333333333), 
    			(int) ((screenSize - margin*2) * 0.04375), 
    			false);
    	
    	// The following code opens or closes the satellite positions
    	// fragment when the more-info button or the fragment holder is clicked.
    	
    	View.OnClickListener satelliteInfoClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	// First step. Find the activity and the fragment holder
		    	
		        FragmentActivity fragmentActivity = getActivity();
		        if(fragmentActivity == null) return;
		   		ViewGroup fragmentHolder = rootView.findViewById(
		   				R.id.fragment_holder);
		   		
		   		final FragmentTransaction transaction; 
		        // A closed holder gets a fresh positions fragment; an open one has its current
		        // fragment removed after a slide-down.
		        if ( ((String) fragmentHolder.getTag()).equals("closed") ) {
		        	// Holder is closed. Let's open it.
		        	
		        	fragmentHolder.setClickable(true);
		        	
		    		FragmentManager fragmentManager = 
		    				fragmentActivity.getSupportFragmentManager();
		    		
		        	SatellitePositionsFragment fragment = 
        					SatellitePositionsFragment.newInstance(
        							"", "");
		    		transaction = fragmentManager.beginTransaction();
		    		transaction.replace(R.id.fragment_holder, fragment);
					// commit throws IllegalStateException when the activity has already saved its
					// state. The exception is swallowed so the click does not crash, and the
					// holder is still shown and tagged open.
					try{
						transaction.commit();
					}catch(IllegalStateException e){}
					
					fragmentHolder.setVisibility(View.VISIBLE);
			   		
					fragmentHolder.setTag("open");
		        } else {
		        	// Holder is open. Let's close it.
		        	FragmentManager fragmentManager = 
		    				fragmentActivity.getSupportFragmentManager();
		    		// The remove is built now but committed only in onAnimationEnd. This keeps the
		    		// child fragment visible while the holder slides down by its own height over
		    		// 300 ms, so the variable must be final for the inner class.
		    		transaction = fragmentManager.beginTransaction();
		    		
		    		transaction.remove(
		    				fragmentManager.findFragmentById(R.id.fragment_holder));

					Animation shiftAnimation = new TranslateAnimation(
	                    	   Animation.RELATIVE_TO_SELF, 0.0f,     // fromXDelta
	                    	   Animation.RELATIVE_TO_SELF, 0.0f,     // toXDelta
	                    	   Animation.RELATIVE_TO_SELF, 0.0f,     // fromYDelta
	                    	   Animation.RELATIVE_TO_SELF, 1.0f   );   // toYDelta 
					
					shiftAnimation.setDuration(300);
					shiftAnimation.setInterpolator(new LinearInterpolator());
					// Keeps the holder drawn at its slid-down position until onAnimationEnd hides
					// it with GONE, instead of snapping back to its starting position.
					shiftAnimation.setFillAfter(true);
					fragmentHolder.startAnimation(shiftAnimation);

					// The tag and clickability change at once, not at the end of the slide, so the
					// next tap on the more-info button takes the open branch.
					fragmentHolder.setTag("closed");
					fragmentHolder.setClickable(false);
					shiftAnimation.setAnimationListener(
    						new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(Animation arg0) {
					try{
						transaction.commit();
					}catch(IllegalStateException e){}

					fragmentHolder.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationStart(Animation animation) {}});

			   		
		        }
			}
    	};
    	
    	rootView.findViewById(R.id.more_info)
    	.setOnClickListener(satelliteInfoClickListener);
    	View close = rootView
    			.findViewById(R.id.fragment_holder);
    	close.setOnClickListener(satelliteInfoClickListener);
    	
    	
    	
    	// The following code is responsible for showing the satellite filter
    	// dialog, which lets the user choose which constellations are listed.
    	
	       
	        View info = rootView.findViewById(R.id.button);
	        // Opens the constellation filter dialog. Its radio choice writes gnssFilter, which the
	        // status listener reads when building the log.
	        info.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
			         Context context = getContext();
			         if(context == null) return;
					
			         final Dialog dialog = new Dialog(context);
			         dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			         dialog.setContentView(R.layout.gps_filter_dialog_layout);
			         final RadioGroup rg = (RadioGroup)dialog.findViewById(R.id.radio_group);
			         // Pre-selects the button for the current filter; a value other than 0, 1 or
			         // 99 leaves none checked.
			         switch (gnssFilter) {
						case 0:
							((RadioButton)rg.findViewById(R.id.radio_gps)).setChecked(true);
							break;
						case 1:
							((RadioButton)rg.findViewById(R.id.radio_glonass)).setChecked(true);
							break;
						case 99:
							((RadioButton)rg.findViewById(R.id.radio_all)).setChecked(true);
							break;
						default:
							break;
					}
			         rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(RadioGroup group,
								int checkedId) {
							// The choice applies as soon as it is made, without waiting for the
							// close button.
							switch (checkedId) {
							case R.id.radio_gps:	gnssFilter = 0;	break;
							case R.id.radio_glonass:gnssFilter = 1;	break;
							case R.id.radio_all:	gnssFilter = 99;break;
							default:break;
							}

							/*	Listener has already been established. However, we need to ask 
							 * it to re-analyze the data because the filter has been changed.
							 */
							if(gpsStatusListener != null && gpsStatus != null) {
								if(gpsStatus.getSatellites() != null 
										&& gpsStatus.getMaxSatellites() > 0) {
									// Resetting the counter makes the forced call pass its
									// updateCount % 3 check, so the log and table are rebuilt
									// right away with the new filter. The forced call still
									// returns early if the fragment is not visible or detached.
									updateCount = 0;
									gpsStatusListener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
								}
							}
						}
					
			         });
			         Button closeButton = (Button) dialog.findViewById(R.id.close_button);
			         closeButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								dialog.dismiss();
							}
			         });
			         // Grows the dialog content from nothing to full size around its centre, with
			         // a bounce at the end, over 300 ms.
			         Animation dialogAnimation = new ScaleAnimation(0, 1, 0, 1, 
															Animation.RELATIVE_TO_SELF, 0.5f, 
			            									Animation.RELATIVE_TO_SELF, 0.5f);
			         dialogAnimation.setDuration(300);
			         dialogAnimation.setFillAfter(false);
			         dialogAnimation.setInterpolator(new BounceInterpolator());
			         dialog.show();
			         // The next line makes the dialog's background color transparent.
			         ViewGroup dialogRoot = (ViewGroup) dialog.getWindow().getDecorView();
			         dialogRoot.setBackgroundColor(Color.TRANSPARENT);
			         // The animation runs on the decor view's first child, the dialog's content,
			         // after show() has put the window on screen.
			         dialogRoot.getChildAt(0).startAnimation(dialogAnimation);
				}  	
	        });
	    
	    // This portion scales the SurfaceView to fit the layout.
	    
        final View satTypeKey = rootView.findViewById(R.id.sat_type_key);
        final View satelliteCountView = rootView.findViewById(R.id.satellite_count);
        ViewTreeObserver vto = rootView.getViewTreeObserver(); 
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
	            	// scaled makes the bitmap shrink happen at most once; count tracks how many
	            	// layout passes have run.
	            	boolean scaled = false;
	            	int count = 0;
	                @Override 
	                public void onGlobalLayout() {
	                	Context context = getContext();
	                	if(context == null) return;
	                    // If the sky view starts less than 30 dp below the type key, it is
	                    // re-anchored below the key with a 30 dp top margin and centred
	                    // horizontally instead of centred in the parent.
	                    if (skyView.getTop() - satTypeKey.getBottom() < MapUtils.dpToPx(30, context)) {
	                    	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) skyView.getLayoutParams();
	                    	params.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
	                    	params.addRule(RelativeLayout.CENTER_HORIZONTAL,1);
	                    	params.addRule(RelativeLayout.BELOW, R.id.sat_type_key);
	                    	params.topMargin = MapUtils.dpToPx(30, context);
	                    	skyView.setLayoutParams(params);

	                    	rootView.invalidate();
	                    }
	                    // Shrinks the bitmap in 10 dp steps until the gap above the count text
	                    // would reach 120 dp. For example, a 90 dp gap takes three steps (100,
	                    // 110, 120), so the bitmap loses 30 dp per side length. This local margin
	                    // shadows the field of the same name.
	                    int margin = satelliteCountView.getTop() - skyView.getBottom();
	                    int bitmapSize = skyView.baseBitmap.getHeight();
	                    int amount = MapUtils.dpToPx(10, context);
	                    while (margin  < MapUtils.dpToPx(120, context) && !scaled) {
	                    	bitmapSize -= amount;
	                    	margin += amount;
	                    	if(margin  >= MapUtils.dpToPx(120, context)) {
	                	    	skyView.baseBitmap = Bitmap.createScaledBitmap(skyView.baseBitmap, bitmapSize, bitmapSize, false);
	                	    	skyView.reset();	
	                	    	skyView.invalidate();
	                	    	rootView.invalidate();
	                        	scaled = true;
	                    	}
	                    }
	                    count ++;
	                    // After four passes, the compass and its bevel are hidden if the compass
	                    // would overlap the bottom of the sky view, and the listener is removed.
	                    if(count >= 4){
	                        if(compassView.getTop() < skyView.getBottom()){
	                        	compassView.setVisibility(LinearCompassView.INVISIBLE);
	                        	rootView.findViewById(R.id.linear_compass_bevel).setVisibility(LinearCompassView.INVISIBLE);
	                        	
	                        }
	                        ViewTreeObserver obs = rootView.getViewTreeObserver();
	                        if(obs.isAlive()){
	                        	obs.removeGlobalOnLayoutListener(this);
	                        }
	                    }
	                }
	            });

        satelliteView = skyView;
        // Sensors are looked up with the application context. Either one may be null on a device
        // without it, which onResume checks before registering.
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer  = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // Zeroed so the first rotation of the sky view starts from north.
        azimuths[1] = 0f;
        azimuths[0] = 0f;
		return rootView;
	}
	
	/**
	 * Writes the GPS fix time to the UTC label on each location update, but only while the
	 * fragment exists and is visible.
	 */
	public static class LocationUpdateListener implements LocationListener {

		private WeakReference<SatelliteFragment3> fragmentRef;

		public LocationUpdateListener(SatelliteFragment3 fragment) {
			fragmentRef = new WeakReference<SatelliteFragment3>(fragment);

		}
		@Override
		public void onLocationChanged(Location location) {
			SatelliteFragment3 fragment = fragmentRef.get();
			if(fragment == null) return;

			// Both listeners ignore updates until visibleToUser is true, which only setUserVisibleHint sets.
			if(!fragment.visibleToUser)return;
	  		
	  		// Location.getTime is milliseconds since the epoch in UTC.
	  		Date date = new Date(location.getTime());
	
	  		// Medium-length date and time in the device's default locale.
	  		DateFormat dateFormat = DateFormat
	  				.getDateTimeInstance
	  				(DateFormat.MEDIUM, 
	  						DateFormat.MEDIUM, Locale.getDefault());
	  		dateFormat.setTimeZone(TimeZone.getTimeZone("BULYA_BABY"));
	  		
	  		((TextView)fragment.rootView.findViewById(R.id.utc_time)).setText("UTC/GMT: " + dateFormat.format(date));
		}

		@Override
		public void onProviderDisabled(String provider) {}
		@Override
		public void onProviderEnabled(String provider) {}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}

	}
	
	/**
	 * Receives GPS status callbacks and, on satellite-status events, rebuilds the satellite list,
	 * the log and the positions table and updates the count text.
	 */
	public static class GpsStatusListener implements GpsStatus.Listener {
		WeakReference<SatelliteFragment3> fragmentRef;
		public GpsStatusListener(SatelliteFragment3 fragment){
			fragmentRef = new WeakReference<SatelliteFragment3>(fragment);
		}

		@Override
		public void onGpsStatusChanged(int event) {
			

			SatelliteFragment3 fragment = fragmentRef.get();
			if(fragment == null) return;
            // The early returns for a missing fragment, context, visibility or activity come
            // before the counter increment, so skipped events do not advance updateCount.
            Context context = fragment.getContext();
            if(context == null) return;

			if(!fragment.visibleToUser)return;
	  		
			if(fragment.getActivity() == null)return;

		    if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {

			try{
				
	          	// Work is done only when updateCount is 0, 3, 6 and so on; with counts 1 and 2 the
	          	// event only advances the counter.
	          	if(fragment.updateCount % 3 == 0) {
                if(fragment.gpsStatus == null){
                	// The first call passes null so the platform creates the status object; later
                	// calls pass it back to be refilled.
                	fragment.gpsStatus = fragment.locationManager.getGpsStatus(null);
                } else {
                	fragment.gpsStatus = fragment.locationManager.getGpsStatus(fragment.gpsStatus);
                }
                

          		// satelliteList is cleared and refilled on each pass, so it holds only the
          		// satellites of the latest status.
          		fragment.satelliteIterator = fragment.gpsStatus.getSatellites().iterator();
          		fragment.satelliteList.clear();
          		
	          	if(fragment.updateCount % 3 == 0) {
	                // The log is emptied and its header written before any satellite rows are
	                // added.
	                fragment.satelliteLog.delete(0, fragment.satelliteLog.length());
	                fragment.satelliteLog.append("SAT ID,AZIM ,ELEV ,+ / -;");
	          	}
                int satUsedInFix = 0;

          		while(fragment.satelliteIterator.hasNext()) {
          			
          			fragment.currentSatellite = fragment.satelliteIterator.next();
          			fragment.satelliteList.add(fragment.currentSatellite);
          			// satelliteCount and satUsedInFix count every satellite reported, so the count
          			// text does not depend on the filter.
          			fragment.satelliteCount += 1;
                    if(fragment.currentSatellite.usedInFix()) satUsedInFix +=1;
	          		
	          		if(fragment.updateCount % 3 == 0) {
	          			
	                    int prn = fragment.currentSatellite.getPrn();
	                    float azimuth = fragment.currentSatellite.getAzimuth();
	                    float elev = fragment.currentSatellite.getElevation();
	                    boolean usedInFix = fragment.currentSatellite.usedInFix();

	                    // Filter 0 keeps PRNs 0 to 32, filter 1 keeps PRNs above 32 and 99 keeps
	                    // all; any other value adds no rows. For example, PRN 65 is listed under
	                    // filters 1 and 99 but not 0.
	                    switch(fragment.gnssFilter){
		    	            case 0: if(prn >= 0 && prn <= 32){
		                		// Azimuth and elevation are truncated to whole degrees, so 123.7
		                		// becomes "123°".
		                		fragment.satelliteLog.append(String.valueOf(prn) + "," +
		                				String.valueOf((int)azimuth) + "\u00B0" + "," +
		                				String.valueOf((int)elev) + "\u00B0" + "," +
		                				(usedInFix ?"+" :"-") + ";");
		                		}
		    	            	break;
		    	            case 99:
		    	            		fragment.satelliteLog.append(String.valueOf(prn) + "," +
			                				String.valueOf((int)azimuth) + "\u00B0" + "," +
			                				String.valueOf((int)elev) + "\u00B0" + "," +
			                				(usedInFix ?"+" :"-") + ";");
			    	            break;
		    	            case 1: if(prn >32){
		    	            		fragment.satelliteLog.append(String.valueOf(prn) + "," +
				                				String.valueOf((int)azimuth) + "\u00B0" + "," +
				                				String.valueOf((int)elev) + "\u00B0" + "," +
				                				(usedInFix ?"+" :"-") + ";");

		    	            	}
		    	            	break;
	                    }  	   
	          		}
          		}

        		if(fragment.updateCount % 3 == 0) {
        			// The table is filled only when a positions fragment is in the holder and its
        			// isAnimating flag is not set.
        			SatellitePositionsFragment satPosFragment = (SatellitePositionsFragment) 
        					fragment.getFragmentManager()
        					.findFragmentById(R.id.fragment_holder);
        			if(satPosFragment != null && !satPosFragment.isAnimating){
        				View root = satPosFragment.getView();
        				TableLayout tableLayout = null;
        				if(root != null){
        				tableLayout = (TableLayout)root.findViewById(R.id.table_layout);
        				} 
        				if(tableLayout != null){
        	                // The table is cleared and rebuilt from the whole log each time.
        	                tableLayout.removeAllViews();
        	                String[] rows = fragment.satelliteLog.toString().split(";");
        	                // split drops the trailing empty string after the final ";". A log
        	                // with only the header gives one element and leaves the table empty.
        	                if(rows.length > 1){
        	                	int rowCount = 0;
        	                	for(String r : rows){
        	                		String[] elements = r.split(",");
        	                		// Rows without exactly four fields are skipped. rowCount counts
        	                		// only the rows added, so the header stays at position 0 and
        	                		// is the only bold row.
        	                		if(elements.length == 4){
	        	        			   TableRow row = (TableRow)fragment.getLayoutInflater().inflate(R.layout.table_row, null);
	        	        			   TextView satId = (TextView) row.findViewById(R.id.sat_num);
	        	        			   satId.setText(elements[0]);
                        			// The header row gets no constellation text; satellite rows
                        			// get it from getSystemForSatId using the PRN string.
                        			if( ! (elements[0].equals("SAT ID")) ) {
                        				((TextView)row.findViewById(R.id.constellation_id))
                        				.setText(SatellitePositionsFragment.getSystemForSatId(elements[0]));
                        			}

	        	        			   TextView azimuth = (TextView) row.findViewById(R.id.sat_azith);
	        	        			   azimuth.setText(elements[1]);
	        	        			   TextView elevation = (TextView) row.findViewById(R.id.sat_elev);
	        	        			   elevation.setText(elements[2]);
	        	        			   TextView used = (TextView) row.findViewById(R.id.sat_used);
	        	        			   used.setText(elements[3]);
	        	        			   if(rowCount == 0){
	        	        				   satId.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
	        	        				   azimuth.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
	        	        				   elevation.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
	        	        				   used.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
	        	        			   }
	        	        			   tableLayout.addView(row);
	        	        			   rowCount += 1;
        	                		}
        	                	}
        	                }
        				}
        			} 
        		} 

	                // The sky view is asked to redraw after the status pass.
	                if(fragment.satelliteView != null) {
 	                	fragment.satelliteView.invalidate();
	                }
	                ((TextView) fragment.rootView.findViewById(R.id.satellite_count)).setText(context.getApplicationContext()
	                		.getResources().getString(R.string.number_of_satellites_used) + satUsedInFix + "/" +  fragment.satelliteCount);
	                

                // Cleared so the next pass counts from zero.
                fragment.satelliteCount = 0;
			
	          	}
			}catch(SecurityException e){}
			fragment.updateCount += 1;
		}
		}
	}



    /**
     * Exponential low-pass filter: each stored value moves 4% of the way toward the new reading.
     * For example, an old value of 10 and a reading of 20 give 10.4. It updates oldValues in place
     * and returns it. On the first call it returns the raw array, which is why the caller passes a
     * clone of event.values.
     */
    protected float[] smoothValues(float[] values, float[] oldValues) {
        final float   ALPHA = 0.04f; // smoothing factor of the low-pass filter
        if (oldValues == null) return values;

        for ( int i=0; i<values.length; i++ ) {
            oldValues[i] = oldValues[i] + ALPHA * (values[i] - oldValues[i]);
        }
        return oldValues;
    }
    
    /**
     * Takes degrees. Returns until the sky view has a dial height. Angles are negated so the plot
     * turns opposite to the heading. Example for wrap-around: an old heading of 350 and a new one
     * of 10 give an increment of -340, so the view animates from 10 to -10, a 20° turn instead of
     * 340°.
     */
    public void rotateSatelliteView(float increment, float oldAzimuth, float newAzimuth) {
        if(skyView.dialHeight == 0) return;

    	if(Math.abs(increment) > 0){
    		animating = true;
            float pivotX = skyView.dialHeight / 2;
            float pivotY = skyView.dialSize / 2;
	        	    	
	        if(satelliteView == null) {
	        	satelliteView = (Satellites1to23)rootView.findViewById(R.id.surfaceView);
	        }
	        
    			// Example: an old heading of 10 and a new one of 350 give an increment of 340. The
    			// animation runs from -10 to (360 % 340) - 10 = 10, again a 20° turn.
    			if(increment > 180) {
    	    		spinAnimation = new RotateAnimation(-1 * oldAzimuth, (360 % (newAzimuth - oldAzimuth)) - oldAzimuth, 
    	        			RotateAnimation.ABSOLUTE, pivotX, RotateAnimation.ABSOLUTE, pivotY);
    	        	// Each step lasts 42 ms, and fillAfter holds the final angle until the next
    	        	// sensor update starts a new animation.
    	        	spinAnimation.setDuration(42);
    	        	spinAnimation.setInterpolator(new LinearInterpolator());
    	        	spinAnimation.setFillEnabled(true);
    	        	spinAnimation.setFillAfter(true);
    	        	satelliteView.startAnimation(spinAnimation);
    			} else if (increment < -180) {
    	    		spinAnimation = new RotateAnimation(360 - oldAzimuth, -1 * newAzimuth, 
    	        			RotateAnimation.ABSOLUTE, pivotX, RotateAnimation.ABSOLUTE, pivotY);
    	        	spinAnimation.setDuration(42);
    	        	spinAnimation.setInterpolator(new LinearInterpolator());
    	        	spinAnimation.setFillEnabled(true);
    	        	spinAnimation.setFillAfter(true);
    	        	satelliteView.startAnimation(spinAnimation);
    			} else {
    	        	// Ordinary case: an old heading of 30 and a new one of 40 animate from -30° to
    	        	// -40°.
    	        	spinAnimation = new RotateAnimation(-1 * oldAzimuth, -1 * newAzimuth, 
    	        			RotateAnimation.ABSOLUTE, pivotX, RotateAnimation.ABSOLUTE, pivotY);
    	        	spinAnimation.setDuration(42);
    	        	spinAnimation.setInterpolator(new LinearInterpolator());
    	        	spinAnimation.setFillEnabled(true);
    	        	spinAnimation.setFillAfter(true);
    	        	satelliteView.startAnimation(spinAnimation);
    			}
    	} else {
    		azimuths[1] = azimuths[0];

    	}
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
    
    @Override
    public void onSensorChanged(SensorEvent event) {

		// Readings are ignored while the fragment is not visible, and the smoothing state is left
		// as it was.
		if(visibleToUser == false) return;
    	if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER){
            // The clone gives the filter its own array to keep as state.
            accelerometerValues = smoothValues(event.values.clone(), accelerometerValues);
        }

        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            magnetometerValues = smoothValues(event.values.clone(), magnetometerValues);
        }
        
        if ( accelerometerValues != null && magnetometerValues != null ) {

        	float[] unmappedMatrix = new float[9];
            float[] inclinationMatrix = new float[9];
            float [] rotationMatrix = new float[9];    
            
            // When the readings give no usable matrix the call returns false and nothing is
            // updated.
            if (SensorManager.getRotationMatrix(unmappedMatrix, inclinationMatrix, accelerometerValues, magnetometerValues)) {  

                // Compass is oriented to earth's reference frame (by default)
                // Need to transform the axis if the display is rotated
                int worldAxisX = 0;
                int worldAxisY = 0;

                int rotation = display.getRotation();
                // The axes are remapped so the azimuth follows the screen as it is shown. Rotation 0
                // uses the matrix unchanged.
                switch(rotation) {
                    case Surface.ROTATION_0:
                        rotationMatrix = unmappedMatrix.clone();
                        break;
                    case Surface.ROTATION_90:
                        worldAxisX = SensorManager.AXIS_Y;
                        worldAxisY = SensorManager.AXIS_MINUS_X;
                        SensorManager.remapCoordinateSystem(unmappedMatrix, worldAxisX, worldAxisY, rotationMatrix);
                        break;
                    case Surface.ROTATION_180:
                        worldAxisX = SensorManager.AXIS_MINUS_X;
                        worldAxisY = SensorManager.AXIS_MINUS_Y;
                        SensorManager.remapCoordinateSystem(unmappedMatrix, worldAxisX, worldAxisY, rotationMatrix);
                        break;
                    case Surface.ROTATION_270:
                        worldAxisX = SensorManager.AXIS_MINUS_Y;
                        worldAxisY = SensorManager.AXIS_X;
                        SensorManager.remapCoordinateSystem(unmappedMatrix, worldAxisX, worldAxisY, rotationMatrix);
                        break;
                }

                float[] orientation = new float[3];
                SensorManager.getOrientation(rotationMatrix, orientation);
                // at this point, orientation contains the azimuth(direction), pitch and roll values.
                
                azimuths[1] = orientation[0]; // azimuth
                // getOrientation gives the azimuth in the range -π to π; negative values are
                // shifted by 2π. For example, -π/2 becomes 3π/2, which is 270°.
                if(azimuths[1] < 0){
                	azimuths[1] = (float) (azimuths[1] + Math.PI * 2);
                }
                float degree;
                degree = (float) (((180 * azimuths[1])/Math.PI));  // degrees. 
                			heading = degree;

                compassView.bearing = degree;
                compassView.invalidate();
                // Change in degrees from the previous azimuth (the constant is 180/π). For
                // example, going from 0.1 to 6.2 radians gives about 349.5°, which takes the
                // greater-than-180 branch.
                float rotationIncrement = (float)((azimuths[1]-azimuths[0]) * 57.29577951308232);
                
                rotateSatelliteView(rotationIncrement, (float)((180 * azimuths[0])/Math.PI), 
                		(float)((180 * azimuths[1])/Math.PI));
                // The current azimuth becomes the previous one only after the rotation has been
                // started.
                azimuths[0] = azimuths[1];
                
            }
        }
    }
    
    /**
     * This is the only place visibleToUser is written, so this hint must be delivered before any
     * listener does work.
     */
    @Override
    public void setUserVisibleHint(boolean isVisible) {
      super.setUserVisibleHint(isVisible);
      visibleToUser = isVisible;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }	

	/**
	 * Slides the holder down and removes its fragment when the tag is "open"; any other tag makes
	 * it do nothing. Here the holder is hidden before the commit, and a failed commit is logged
	 * instead of being ignored.
	 */
	public void closeFragmentHolder() {
	    FragmentActivity fragmentActivity = getActivity();
	    if(fragmentActivity == null) return;
		
		final ViewGroup fragmentHolder = (ViewGroup) rootView.findViewById(
				R.id.fragment_holder);
		if ( fragmentHolder.getTag().equals("open") ) {
			FragmentManager fragmentManager = 
					fragmentActivity.getSupportFragmentManager();
			
			Animation shiftAnimation = new TranslateAnimation(
                	   Animation.RELATIVE_TO_SELF, 0.0f,     // fromXDelta
                	   Animation.RELATIVE_TO_SELF, 0.0f,     // toXDelta
                	   Animation.RELATIVE_TO_SELF, 0.0f,     // fromYDelta
                	   Animation.RELATIVE_TO_SELF, 1.0f   );   // toYDelta 
			shiftAnimation.setFillAfter(true);
			shiftAnimation.setDuration(300);
			fragmentHolder.startAnimation(shiftAnimation);

			fragmentHolder.setTag("closed");
			fragmentHolder.setClickable(false);
	   		// The remove is built now and committed when the 300 ms slide ends.
	   		final FragmentTransaction transaction = fragmentManager.beginTransaction();
    		
			transaction.remove(
    				fragmentManager.findFragmentById(R.id.fragment_holder));
			shiftAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(Animation arg0) {
					fragmentHolder.setVisibility(View.GONE);
					try{
						transaction.commit();
					}catch(IllegalStateException e){Log.i("IllegalStateException" , "Exception Caught " + e.getMessage());}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}

				@Override
				public void onAnimationStart(Animation animation) {
					
				}});
			
			
		}
			
	}

	@Override
	public void onResume() {
		super.onResume();

        Context context = getContext();
        if(context == null) return;

		/* Check theme preferences and set colors accordingly */
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		// Missing preference defaults to "light". Any other value takes the dark branch.
		String theme = prefs.getString("theme_pref", "light");
		View satelliteLayout = rootView.findViewById(R.id.satellite_layout);
		TextView utcTime = ((TextView)rootView.findViewById(R.id.utc_time));
		TextView signalStrengthLabel = ((TextView) rootView.findViewById(R.id.signal_strength_label));
		TextView satelliteCount = ((TextView) rootView.findViewById(R.id.satellite_count));	
		ImageView satTypeKey = (ImageView) rootView.findViewById(R.id.sat_type_key);
		
		// change settings
		if(theme.equals("light")){
			satelliteLayout.setBackgroundResource(R.color.cream);

			utcTime.setTextColor(Color.BLACK);
			signalStrengthLabel.setTextColor(Color.BLACK);
			satelliteCount.setTextColor(Color.BLACK);
			
			skyView.baseBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.satellite_bg_black);
			skyView.drawable = getResources().getDrawable(R.drawable.satellite_bg_black);
			// Bitmaps are decoded again and scaled with the same sizes as in onCreateView, so the
			// theme's artwork replaces the earlier one.
			skyView.baseBitmap = BitmapUtils.scaleBitmap(skyView.baseBitmap, screenSize - margin*2, screenSize - margin*2);
			
			satTypeKey.setImageResource(R.drawable.sat_type_key_24_black);
			
			skyView.setOutlineColors(1);
			skyView.dialBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ninety_degrees_black);
			skyView.dialBitmap = Bitmap.createScaledBitmap(
			skyView.dialBitmap, 
			(int) ((screenSize - margin*2) * 0.08958333333333333), 
			(int) ((screenSize - margin*2) * 0.04375), 
			false);


		} else {
			satelliteLayout.setBackgroundResource(R.color.black);
			utcTime.setTextColor(Color.WHITE);
			signalStrengthLabel.setTextColor(Color.WHITE);
			satelliteCount.setTextColor(Color.WHITE);
			skyView.baseBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.satellite_bg);
			skyView.drawable = getResources().getDrawable(R.drawable.satellite_bg);
			skyView.baseBitmap = BitmapUtils.scaleBitmap(skyView.baseBitmap, screenSize - margin*2, screenSize - margin*2);
			
			satTypeKey.setImageResource(R.drawable.sat_type_key_24);
			skyView.setOutlineColors(0);
			skyView.dialBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ninety_degrees);
			skyView.dialBitmap = Bitmap.createScaledBitmap(
			skyView.dialBitmap, 
			(int) ((screenSize - margin*2) * 0.08958333333333333), 
			(int) ((screenSize - margin*2) * 0.04375), 
			false);
		}


		if(accelerometer != null && magnetometer != null) {
			// The non-short-circuit & makes both registerListener calls run even if the first
			// fails. The flag is set only when both succeed.
			if(sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME) 
					& sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_GAME)) {
				sensorsRegistered = true;
			}
			}
		// The compass and its bevel are hidden when a sensor is missing or registration failed.
		if(!sensorsRegistered) {
			compassView.setVisibility(LinearCompassView.INVISIBLE);
        	rootView.findViewById(R.id.linear_compass_bevel).setVisibility(LinearCompassView.INVISIBLE);

				}
        /* Instantiate the reference to the SurfaceView and create the animation to stop it from
         * rotating
         */
        satelliteView = (Satellites1to23)rootView.findViewById(R.id.surfaceView);
        // A zero-angle, zero-length rotation replaces any held spin, so the sky view is drawn
        // unrotated until the next sensor reading.
        spinAnimation = new RotateAnimation(0, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
	    spinAnimation.setDuration(0);
	    satelliteView.startAnimation(spinAnimation);
	    try{
        	// Updates come from the GPS provider at most once every 1000 ms, with no minimum
        	// distance. Without permission the SecurityException is swallowed, and no fix time is
        	// shown.
        	locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
	    }catch(SecurityException e){}
        try{
        	locationManager.addGpsStatusListener(gpsStatusListener);
        }catch(SecurityException e){}
        
	}
	
	@Override
	public void onPause() {
		super.onPause();
        // Removes this listener from every sensor it was registered for. Resetting updateCount
        // makes the first status event after resuming rebuild the table.
        sensorManager.unregisterListener(this);
        locationManager.removeUpdates(locationListener);
        locationManager.removeGpsStatusListener(gpsStatusListener);
		updateCount = 0;
    }
	
}
