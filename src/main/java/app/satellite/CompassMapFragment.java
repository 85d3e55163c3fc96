/*
 * Shows a map centred on the GPS position with a compass overlay, coordinate, accuracy and
 * altitude readouts, a reverse-geocoded address line and two distance tools. Location fixes go
 * from onLocationChanged into the readouts and into updateMapOverlays, which redraws the measure
 * line and moves the compass view onto the current position. Sensor events go through
 * onSensorChanged into a heading that turns either the compass or the map camera, and NMEA GGA
 * sentences supply gpsAltitude. Preferences are read in onCreate and onResume and written by the
 * settings dialog and layer menu; listeners registered in onResume are removed in onPause, and the
 * visible flag gates location, NMEA and sensor handling.
 */
package app.satellite;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.data.GreatCircle;
import app.data.MapUtils;
import app.data.PulseArrowView;
import app.data.ScaledTileProvider;
import app.data.WmsTileSource;

import com.torlenex.satellitecheck.MainPagerActivity;
import com.torlenex.satellitecheck.MyNavigationPagingActivity;
import com.torlenex.satellitecheck.R;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.google.android.gms.maps.UiSettings;

/**
 * The fragment itself is the location, sensor, map-ready, legacy NMEA and renderer callback, so
 * the same instance is passed to each registration and removal call.
 */
public class CompassMapFragment extends Fragment implements LocationListener, SensorEventListener, 
	OnMapReadyCallback, GpsStatus.NmeaListener, OnMapsSdkInitializedCallback {

	/**
	 * Set from setUserVisibleHint; while false, the location, NMEA and sensor callbacks return
	 * early without touching any view.
	 */
	public boolean visible = false;
	/**
	 * Becomes true once the camera has first been placed on a position; until then
	 * onLocationChanged does the initial zoomed move instead of following autoCenter.
	 */
	private boolean cameraPositioned = false;
	/**
	 * -999 marks an unset coordinate; onCreate fills these from the arguments, and onCreateView
	 * and onMapReady use them only when they differ from -999.
	 */
	private double initialLat = -999.0;
	private double initialLon = -999.0;
	/**
	 * Bundle keys shared by newInstance, which writes the arguments, and onCreate, which reads
	 * them back.
	 */
	private static String latArgKey = "LAT_PARAM";
	private static String lonArgKey = "LON_PARAM";
	/**
	 * When southHemisphere is true, formatCoordinate prints unsigned values with N, S, E or W
	 * letters; rotating records that the first compass animation has run.
	 */
	private boolean southHemisphere = false,
                rotating = false, hasMagnetometer = false;
	private boolean autoCenter = false, zoomButtonsHidden = false;
    /**
     * unitMode 0 shows kilometres and 1 miles; compassMode is 0 for the "Magnet" preference and 1
     * otherwise; toolSet 0 means no measuring tool, 1 the reticule tool and 2 the draggable
     * two-marker tool. lastBearing and previousBearing hold the last two rounded GPS bearings.
     */
    private int unitMode = 0, compassMode = 0, lastBearing = 0, previousBearing = 0,
            toolSet = 0;
	/**
	 * fixCount counts fixes handled while visible; it delays the first reverse geocode and thins
	 * the GPS bearing readout. mapOrientation 1 turns the map camera to the heading instead of the
	 * compass view.
	 */
	private int fixCount = 0,

    mapOrientation = 0;

    /**
     * "degrees" and "degmin" select those formats; formatCoordinate treats any other value as
     * degrees, minutes and seconds.
     */
    private String coordFormat = "degrees";
	public boolean mapAnimations = true;
	/**
	 * latitude and longitude hold the last fix; altitude prefers gpsAltitude from NMEA once one
	 * has been parsed. All start at -999 so onSensorChanged can tell when a declination can be
	 * computed.
	 */
	public double latitude = -999, longitude = -999,
            altitude = -999, gpsAltitude = -999;
	private double displayAltitude = -999;
	/**
	 * Only "trueheading" adds the declination to the compass view in the rotation-vector branch of
	 * onSensorChanged; nothing in this class changes the value.
	 */
	public String headingMode = "trueheading";
	/**
	 * Magnetic declination in whole degrees, computed once in onSensorChanged after position and
	 * altitude are known; declinationKnown stops it being computed again.
	 */
	public float declination = 0;
	public boolean declinationKnown = false;
	/**
	 * Cleared at the end of onResume; nothing in this class sets it back to true.
	 */
	public boolean pendingResume = true;
	public SensorManager sensorManager;
	public Sensor accelerometer, magnetometer;
    private Sensor rotationSensor;
    public GeomagneticField geoField;

    /**
     * headings[1] is the newest azimuth in radians, kept in 0 to 2π, and headings[0] the one
     * before; onSensorChanged passes their difference to animateCompass and then copies [1] into
     * [0].
     */
    public Float[] headings = new Float[2];
    private boolean hasRotationSensor = false;
    /**
     * Weight of each new sample in lowPassFilter: after n samples 0.97 to the power n of an old
     * value remains, so about 23 samples are needed to cover half of a sudden step.
     */
    public float smoothingFactor = .03f;
    /**
     * Holds the latest rotation-vector sample; until the first such event arrives, orientation is
     * computed from these initial zeros.
     */
    public float[] rotationVector = new float[5];
    /**
     * Low-pass filtered accelerometer and magnetometer readings; each stays null until its first
     * event, and that first sample is used unfiltered because lowPassFilter returns the input when
     * the output is null.
     */
    public float[] gravity, geomagnetic;

	private ImageView compassImage;
	private TextView distanceReport, accuracyReport, altitudeReport,
		latValueView, lonValueView, compassReadout;
	/**
	 * Markers of the two-marker tool (toolSet 2); onMarkerDragEnd redraws the line between them.
	 */
	private Marker measureStartMarker, measureEndMarker;
	/**
	 * measureLine is shared by both tools: the red line of tool 2 from startMeasuring, and the 8
	 * dp black line of tool 1 from updateMapOverlays, which is paired with measureLineOutline, a 4
	 * dp red line along the same points.
	 */
	private Polyline measureLine, measureLineOutline;
    private Display display;

    /**
     * Elapsed-realtime stamps that limit camera turns to one per 1.5 s and reverse geocoding to
     * one per 45 s.
     */
    private long lastCameraUpdate = 0, lastGeocodeTime = 0;
    /**
     * Custom view laid over the map at the current position; it gets this fragment at construction
     * and a rotation angle from onSensorChanged.
     */
    private PulseArrowView compassView;

	/**
	 * Side of the compass view in pixels, 124 dp converted in onCreate; positionCompassView
	 * subtracts half of it to centre the view on the position.
	 */
	private int markerSize;
	/**
	 * reverseGeocoded keeps the last address line so onResume can put it back into a recreated
	 * view.
	 */
	private String unitPref = "U.S.", reverseGeocoded = null;

	private ViewGroup rootView;
	private SharedPreferences prefs;
	private MapView mapView;
	private GoogleMap googleMap;
    /**
     * Refreshed by updateMapOverlays and read by positionCompassView, so positionCompassView
     * relies on an earlier updateMapOverlays call for a current projection.
     */
    private Projection projection;
	private GeocodeTask geocodeTask;
	private NmeaMessageListener nmeaListener;
	private ReverseGeocodeHandler geocodeHandler;
	private LatLng currentLatLng;
    /**
     * Reused list holding the two end points of the tool 1 line; it is cleared and refilled on
     * every redraw.
     */
    private ArrayList<LatLng> pathPoints;
    private TileOverlay tileOverlay;
    /**
     * Tile URL templates chosen by applyTileLayer for map types 5 to 11; all but the type 10 entry
     * carry {z}, {x} and {y} placeholders, and the type 10 entry is a WMS GetMap request ending in
     * an open BBOX= parameter.
     */
    private String worldTopoUrl = "https://server.arcgisonline.com/ArcGIS/rest/services/World_Topo_Map/MapServer/tile/{z}/{y}/{x}.png";
    private String osmUrl = "https://c.tile.openstreetmap.org/{z}/{x}/{y}.png";
    private String cyclOsmUrl = "https://a.tile-cyclosm.openstreetmap.fr/cyclosm/{z}/{x}/{y}.png";
    private String wikimediaUrl = "https://maps.wikimedia.org/osm-intl/{z}/{x}/{y}.png";
    private String openTopoUrl = "https://a.tile.opentopomap.org/{z}/{x}/{y}.png";
    private String canvecUrl = "https://maps.geogratis.gc.ca/wms/canvec_en?TRANSPARENT=FALSE&VERSION=1.1.1&SERVICE=WMS&REQUEST=GetMap&LAYERS=canvec&STYLES=default&SRS=epsg:4269&BBOX=";
    private String usgsUrl = "https://basemap.nationalmap.gov/arcgis/rest/services/USGSTopo/MapServer/tile/{z}/{y}/{x}";

    /**
     * Listener for API 24 and later that mirrors onNmeaReceived; it holds the fragment weakly so a
     * registered listener does not keep a destroyed fragment alive.
     */
    @TargetApi(24)
    private static class NmeaMessageListener implements OnNmeaMessageListener {
        private WeakReference<CompassMapFragment> fragmentRef;

        public NmeaMessageListener(CompassMapFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onNmeaMessage(String message, long timestamp) {
            // Sentences are dropped once the fragment is gone or while its page is not shown.
            CompassMapFragment fragment = fragmentRef.get();
            if (fragment == null) return;
            if (!fragment.visible) return;

            // Only GGA fix sentences carry altitude, from GPS-only or combined receivers.
            // Splitting on commas makes the sentence tag element 0, so element 9 is the altitude
            // above mean sea level; a field "545.4" becomes 545.4. Short sentences are skipped,
            // and an empty or malformed field keeps the previous value.
            if (message.contains("$GPGGA") || message.contains("$GNGGA")) {
                String messageStr = message;
                String[] messageStrArray = messageStr.split(",");
                if (messageStrArray.length < 10) {
                    return;
                }
                String altitude = messageStrArray[9];
                try {
                    fragment.gpsAltitude = Double.parseDouble(altitude);
                } catch (NumberFormatException ignored) {

                }
            }
        }
    }

	/**
	 * Arguments are kept when the system recreates the fragment, unlike constructor parameters, so
	 * the start coordinates travel in a Bundle and onCreate reads them back.
	 */
	public static CompassMapFragment newInstance(double initialLat, 
        double initialLon) {
		// create an instance and pass args
		CompassMapFragment frag = new CompassMapFragment();
		Bundle args = new Bundle();
		args.putDouble(latArgKey, initialLat);
		args.putDouble(lonArgKey, initialLon);
		frag.setArguments(args);
		return frag;
	}

	/**
	 * Swaps the base map for a tile overlay of type 5 to 11: it sets the credits, picks the URL,
	 * sets map type 0 so only the overlay's tiles show, and adds the overlay at zIndex -1 under
	 * other map content. Tiles are 256 pixels scaled by screen density, e.g. 768 at density 3.
	 * onContextItemSelected removes the previous overlay before calling this; tileOverlay keeps
	 * only the newest.
	 */
	private void applyTileLayer(int mapType) {

		if (googleMap == null) return;

		Resources r = getResources();
		float density = r.getDisplayMetrics().density;
		setCredits(mapType);

		// A type with no case leaves the URL empty.
		String tileOverlayUrl = "";
		switch (mapType) {
			case 5:
				tileOverlayUrl = worldTopoUrl;
				break;
			case 6:
				tileOverlayUrl = osmUrl;
				break;
			case 7:
				tileOverlayUrl = cyclOsmUrl;
				break;
			case 8:
				tileOverlayUrl = wikimediaUrl;
				break;
			case 9:
				tileOverlayUrl = openTopoUrl;
				break;
			case 10:
				tileOverlayUrl = canvecUrl;
				break;
			case 11:
				tileOverlayUrl = usgsUrl;
				break;
		}

		googleMap.setMapType(0);

		TileProvider tileProvider;

        // Type 10 is fetched through WMS requests, and applying it also moves the camera to a
        // fixed point at zoom 4.
        if (mapType == 10) {
            tileProvider = new WmsTileSource((int) (256 * density), (int) (256 * density), tileOverlayUrl);
			// Same fixed point as onMapReady and onLocationChanged use when a position fails
			// isInUsa.
			LatLng farNorthCentralCanada = new LatLng(51.179513, -97.993014);
			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(farNorthCentralCanada, 4));
        } else {
            tileProvider = new ScaledTileProvider((int) (256 * density), (int) (256 * density), tileOverlayUrl);
        }

	    tileOverlay = googleMap.addTileOverlay(new TileOverlayOptions()
                .tileProvider(tileProvider)
                .zIndex(-1));

	}

	/**
	 * Bounding-box test used before showing the type 10 layer: latitude is inclusive at both ends,
	 * longitude inclusive at the west edge and exclusive at the east. For example 45.0, -75.0
	 * passes, while 40.0, -75.0 fails on latitude.
	 */
	private boolean isInUsa(double lat, double lon) {
	    double maxLat = 83.076256;
	    double minLat = 41.755615;
	    double minLon = -141.040384;
	    double maxLon = -52.689889;
	    return  lat <= maxLat && lat >= minLat && lon >= minLon && lon < maxLon;
    }

	/**
	 * Starts a fresh GeocodeTask on each call and keeps only the newest in geocodeTask; the
	 * handler drops results once that task is cancelled.
	 */
	private void reverseGeocode(Location loc) {

		// reverse geocode the location in the background
		Context context = getContext();
		if (context == null) return;
		geocodeTask = new GeocodeTask(context, this);

		geocodeTask.execute(loc);
	}

    /**
     * Callback from the MapsInitializer.initialize call in onCreate; it only logs which renderer
     * was granted.
     */
    @Override
    public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {
        switch (renderer) {
            case LATEST:
                Log.d("MapsDemo", "The latest version of the renderer is used.");
                break;
            case LEGACY:
                Log.d("MapsDemo", "The legacy version of the renderer is used.");
                break;
        }
    }

    /**
     * Created on the main thread in onCreateView, so messages posted from GeocodeTask's background
     * thread are handled where views may be changed. Message what 1 carries the address line in
     * obj.
     */
    private static class ReverseGeocodeHandler extends Handler {

		private WeakReference<CompassMapFragment> fragmentRef;
		@Override
		public void handleMessage(Message message) {
			CompassMapFragment fragment = fragmentRef.get();
			if (fragment == null) return;
			if (fragment.getActivity() == null) return;
			TextView reverseGeocodeView = (TextView) fragment.rootView.findViewById(
					R.id.reverse_geocoded);
		    switch (message.what) {
		        case 1:
		        	// A result is ignored when no task exists or the current task was cancelled,
		        	// as onDestroy does.
		        	if (fragment.geocodeTask == null) return;
		        	if(!fragment.geocodeTask.isCancelled()) {
		        		try {
                            fragment.reverseGeocoded = (String) message.obj;
		        			reverseGeocodeView.setVisibility(View.VISIBLE);
		        			reverseGeocodeView.setText(fragment.reverseGeocoded);
		        		} catch (Exception ignored) {

		        		}
		        	}					
		        	break;
				default:
					break;
			}
		}

		private ReverseGeocodeHandler(CompassMapFragment fragment) {
		    fragmentRef = new WeakReference<>(fragment);
		}
	}

	/**
	 * Looks up an address for one location on a background thread and posts it to the fragment's
	 * handler as message 1. The platform Geocoder is tried first; if it is missing or throws, the
	 * task falls back to a web geocoding request with 2 s connect and read timeouts and takes the
	 * first formatted_address element from the XML reply.
	 */
	private static class GeocodeTask extends AsyncTask<Location, Void, Void> {

		WeakReference<Context> contextRef;
		WeakReference<CompassMapFragment> fragmentRef;

		public GeocodeTask(Context context, CompassMapFragment fragment) {
			this.contextRef = new WeakReference<>(context);
			this.fragmentRef = new WeakReference<>(fragment);
		}

		@Override
		protected Void doInBackground(Location... locs) {

		    Context context = contextRef.get();
		    if (context == null) return null;
			CompassMapFragment fragment = fragmentRef.get();
			if (fragment == null) return null;
			Geocoder gc = new Geocoder(context, Locale.getDefault());
			Location loc = locs[0];
			List<android.location.Address> addresses;
			Message msg;
			String googGeoUrl;
			String addressLine;

			try {
				// Throwing here sends a missing platform geocoder down the same web fallback as a
				// failed lookup.
				if (!Geocoder.isPresent()) {
					throw new Exception("Geocoder backend not implemented here");
				}
				// Asks for at most one result; a null or empty list ends the task without any
				// message.
				addresses = gc.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
				if (addresses != null && addresses.size() > 0) {
                    Address address = addresses.get(0);
					addressLine = "";
					String locality = "", country = "";

					// getMaxAddressLineIndex returns -1 when the address has no lines, leaving
					// addressLine empty.
					if (address.getMaxAddressLineIndex() > -1) {
						addressLine = address.getAddressLine(0);
					}

		            // Without a full line, locality and country are joined. Either may be empty:
		            // no locality and country "Canada" gives ", Canada", which the leading-comma
		            // step below turns into " Canada".
		            if (addressLine == null || addressLine.equals("")) {

						if (address.getLocality() != null) {
							locality = address.getLocality();
						}

						if (address.getCountryName() != null) {
							country = address.getCountryName();
						}

			            addressLine = locality + ", " + country;
					}

				    // Removes leftover separators: "null ," pieces are dropped and an empty middle
				    // field ", ," shrinks to a single comma.
				    addressLine = addressLine.replace("null ,", "").replace(", ,", ",");

					// drop a leading comma
				    addressLine = addressLine.charAt(0) == ',' ? addressLine.replaceFirst(",", ""): addressLine;

				    // Shortens the country name wherever it occurs in the line.
				    addressLine = addressLine.replace("United States", "U.S.A.");

					// The cancel check keeps a task cancelled by onDestroy from posting its
					// result.
					if(!isCancelled()) {
					    msg = Message.obtain(fragment.geocodeHandler, 1, addressLine);
					    msg.sendToTarget();
					}
				}
		    }
			catch (Exception e) {
				e.printStackTrace();
			    // Fallback path: the request uses its own client, which the finally block closes;
			    // a null entity returns with no message, and protocol or I/O errors are ignored.
			    AndroidHttpClient httpClient = AndroidHttpClient.newInstance("Android");
			    HttpContext httpContext = new BasicHttpContext();
			    googGeoUrl = "https://maps.googleapis.com/maps/api/geocode/xml?latlng=" + 
			    loc.getLatitude() + "," + loc.getLongitude() + "&key=YOUR_API_KEY";
			    HttpGet httpGet = new HttpGet(googGeoUrl);
				HttpParams httpParameters = httpClient.getParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, 2000);
				HttpConnectionParams.setSoTimeout(httpParameters, 2000);

				try {
					HttpResponse httpResponse = httpClient.execute(httpGet, httpContext);
				    HttpEntity httpEntity = httpResponse.getEntity();

				    if (httpEntity != null) {

						// The body is read as UTF-8 one character at a time into a buffer.
						InputStreamReader is = new InputStreamReader(httpEntity.getContent(), "UTF-8");
						StringBuffer sb = new StringBuffer();
						int c;
						while ((c = is.read()) != -1) {
					        sb.append((char)c);
						}
			            // 19 is the length of the opening tag <formatted_address>, so the
			            // substring starts right after it and runs to the first closing tag; only
			            // the first address in the reply is used.
			            if (sb.indexOf("<formatted_address>") != -1) {
				        	addressLine = sb.substring(sb.indexOf("<formatted_address>") + 19,
				        			sb.indexOf("</formatted_address>"));
							if(!isCancelled()) {
								msg = Message.obtain(fragment.geocodeHandler, 1, addressLine);
								msg.sendToTarget();
							}
				        }
				        is.close();
				    }
				    else {
				    	return null;
				    }
				} catch (ClientProtocolException ignored) {
				} catch (IOException ignored) {
				} finally {
					httpClient.close();
				}
			}

			return null;		
		}
	}

	/**
	 * Exponential smoothing in place: each element moves smoothingFactor of the way toward the new
	 * sample, e.g. output 10 and input 20 gives 10 + 0.03 × 10 = 10.3. With a null output the
	 * input array itself is returned and becomes the state, so callers must pass a fresh clone
	 * each time.
	 */
	protected float[] lowPassFilter( float[] input, float[] output ) {
	    if ( output == null ) return input;

	    for ( int i=0; i<input.length; i++ ) {
	        output[i] = output[i] + smoothingFactor * (input[i] - output[i]);
	    }
	    return output;
	}
	
	/**
	 * Runs before the view exists: reads arguments and preferences, builds the compass view, looks
	 * up sensors and the API 24 NMEA listener, and requests the latest map renderer. Sensor and
	 * location listeners are registered later, in onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        Context context = getContext();
        if (context == null) return;

		prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

		if (getArguments() != null) {
			initialLat = getArguments().getDouble(latArgKey);
			initialLon = getArguments().getDouble(lonArgKey);
		}

		compassView = new PulseArrowView(context, this);

		// GET THE USER PREFERENCE FOR UNITS
		prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

		// "S.I." maps to 0 and "U.S." to 1; any other stored value leaves unitMode as it was.
		unitPref = prefs.getString("unit_pref", "U.S.");
		if (unitPref.equals("S.I.")) {
			unitMode = 0;
		} else if (unitPref.equals("U.S.")) {
            unitMode = 1;
        }

        pathPoints = new ArrayList<>();

		// Both headings start at 0 radians, so the first heading difference is measured from
		// north.
		headings[1] = 0.0f;
		headings[0] = 0.0f;
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // The rotation vector sensor is looked up only when MainPagerActivity reports one;
        // otherwise rotationSensor stays null and onSensorChanged combines accelerometer and
        // magnetometer.
        if (MainPagerActivity.hasRotationSensor(context)) {
            rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        }

        // Without a magnetometer, onResume switches the compass view into circle mode.
        if (magnetometer != null) {
            hasMagnetometer = true;
        }

		markerSize = MapUtils.dpToPx(124, context);

        // construct the NMEA listener
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // OnNmeaMessageListener exists from API 24; on older versions onResume registers this
            // fragment as a GpsStatus.NmeaListener by reflection instead.
            nmeaListener = new NmeaMessageListener(this);
        }

		// Passing this fragment as the callback leads to onMapsSdkInitialized with the renderer
		// actually used.
		MapsInitializer.initialize(getContext().getApplicationContext(), MapsInitializer.Renderer.LATEST, this);
	}

	/**
	 * Detaches the compass view from the MapView so positionCompassView can add it again with new
	 * layout parameters.
	 */
	public void removeCompassView() {
        if (mapView != null && compassView != null) mapView.removeView(compassView);
	}

    /**
     * Rotates the compass image from -from to -to degrees about its centre, because a heading of h
     * degrees puts north h degrees anticlockwise. Duration is 45 ms in sensor mode and 800 ms in
     * GPS mode, and fillAfter holds the final angle. The first call in sensor mode instead plays
     * one 800 ms overshoot spin from 0 to -to and sets rotating, so later calls take the first
     * branch.
     */
    public void animateCompass(float angleDifference, float from, float to) {
        if (compassImage == null) return;
        if (rotating || compassMode == 1) {
            if (Math.abs(angleDifference) > 0 || compassMode == 1) {
                rotating = true;
                int durationInt = compassMode == 0 ? 45 : 800;
                long duration = (long) durationInt;
                // A difference beyond ±180 degrees marks a turn across north, so these cases get
                // their own start and end angles instead of the plain -from to -to turn.
                if (angleDifference > 180) {
                    RotateAnimation rotateAnim = new RotateAnimation(from * -1, -from + (360 % (to - from)),
                            RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                    rotateAnim.setFillEnabled(true);
                    rotateAnim.setFillAfter(true);
                    rotateAnim.setDuration(duration);
                    compassImage.startAnimation(rotateAnim);
                } else if (angleDifference < -180) {
                    RotateAnimation rotateAnim = new RotateAnimation(360 - from, to * -1,
                            RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                    rotateAnim.setFillEnabled(true);
                    rotateAnim.setFillAfter(true);
                    rotateAnim.setDuration(duration);
                    compassImage.startAnimation(rotateAnim);
                } else {
                    RotateAnimation rotateAnim = new RotateAnimation(from * -1, to * -1,
                            RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                    rotateAnim.setFillEnabled(true);
                    rotateAnim.setFillAfter(true);
                    rotateAnim.setDuration(duration);
                    compassImage.startAnimation(rotateAnim);
                }
            } else {
                // With no change in sensor mode, the newest heading is set back to the previous
                // one.
                headings[1] = headings[0];
            }
        } else {
            if (compassMode == 0) {
                ImageView dmCompassFace = (ImageView) rootView.findViewById(R.id.compass);
                RotateAnimation rotate = new RotateAnimation(0, -to, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                rotate.setInterpolator(new OvershootInterpolator());
                rotate.setFillEnabled(true);
                rotate.setFillAfter(true);
                rotate.setDuration(800);

                dmCompassFace.startAnimation(rotate);

                rotating = true;
            }
        }
    }

    /**
     * Writes the attribution for the chosen tile layer; types with no case, including the built-in
     * types and -1, clear it. It reads rootView, so it only works after onCreateView.
     */
    public void setCredits(int mapType) {

		TextView credits = (TextView) rootView.findViewById(R.id.credits);

		switch (mapType) {
			case 5: // World Topo
				credits.setText("© OpenStreetMap contributors | ESRI");
				break;
			case 6: // Open Street Map
				credits.setText("© OpenStreetMap contributors");
				break;
			case 7: // CyclOsm
				credits.setText("© OpenStreetMap contributors | cyclOsm");
				break;
			case 9: // Open Topo
				credits.setText("© OSM contributors | OpenTopoMap (CC-BY-SA)");
				break;
			case 10: // North America (Canada) Topo
				credits.setText("© Government of Canada | Toporama");
				break;
			case 11: // USGS
				credits.setText("© US Government, National Map | ESRI");
				break;
			default:
				credits.setText("");
		}
    }

	/**
	 * Inflates the layout, sizes the compass after layout, wires the layer, settings and
	 * navigation buttons, caches the readout views, and starts loading the map; onMapReady wires
	 * the rest. When start coordinates were passed, a synthetic fix is run through
	 * onLocationChanged so currentLatLng and the readouts begin from them.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = (ViewGroup) inflater.inflate(R.layout.current_position_layout, container, false);

		// We need the size of the compass and accuracy buttons superview in pixels
		ViewTreeObserver vto = rootView.getViewTreeObserver();
		// Sizes are only known after layout, so this listener runs on a layout pass and then
		// removes itself. The compass holder becomes a square of the button holder's height, and
		// the readout text gets 16.8% of it, e.g. 300 px gives 50.4 px, converted to dp.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				Context context = getContext();
				if (context == null) return;

				int size;

				View compassAccuracyButtonsHolder = rootView.findViewById(R.id.compass_accuracy_buttons_holder);
				if (compassAccuracyButtonsHolder != null) {

					size = compassAccuracyButtonsHolder.getHeight();

					View compassHolder = rootView.findViewById(R.id.compass_holder);
					if (compassHolder != null) {

						RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) compassHolder.getLayoutParams();
						rl.width = size;
						rl.height = size;
						compassHolder.setLayoutParams(rl);

					}

					TextView compassReadout = (TextView) rootView.findViewById(R.id.compass_readout);
					if (compassReadout != null) {
						float textPx = size * .168f;
						compassReadout.setTextSize(TypedValue.COMPLEX_UNIT_DIP, MapUtils.pxToDp(textPx, context));
					}
				}

				// The observer fetched at creation may no longer be alive, so the current one is
				// fetched and checked before the listener is removed.
				ViewTreeObserver vto = rootView.getViewTreeObserver();

					if (vto.isAlive()) {
						vto.removeOnGlobalLayoutListener(this);
					}
			}
		});

		// The layers button opens the context menu registered here, built in onCreateContextMenu
		// and handled in onContextItemSelected.
		final View layersButton = rootView.findViewById(R.id.map_layers_button);
		registerForContextMenu(layersButton);
		layersButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				layersButton.showContextMenu();
			}
		});

        compassImage = (ImageView) rootView.findViewById(R.id.compass);
        distanceReport = (TextView) rootView.findViewById(R.id.distance_report);
        accuracyReport = (TextView) rootView.findViewById(R.id.accuracy_report);
        altitudeReport = (TextView) rootView.findViewById(R.id.altitude_report);
        latValueView = (TextView) rootView.findViewById(R.id.lat_value);
        lonValueView = (TextView) rootView.findViewById(R.id.lon_value);
        compassReadout = (TextView) rootView.findViewById(R.id.compass_readout);

        Activity activity = getActivity();
        // Without an activity no view is returned.
        if (activity == null) return null;

        // display is read by onSensorChanged to remap the rotation matrix for the current screen
        // rotation.
        display = activity.getWindowManager().getDefaultDisplay();

        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        mapView = (MapView) rootView.findViewById(R.id.map_view);
        // MapView needs the lifecycle calls forwarded to it; this onCreate pairs with the
        // onResume, onPause and onDestroy forwards below.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        // Created here on the main thread; GeocodeTask reaches it through the fragment's
        // geocodeHandler field.
        geocodeHandler = new ReverseGeocodeHandler(this);

        // Both coordinates must differ from the -999 marker.
        if (initialLat != -999 && initialLon != -999) {
            currentLatLng = new LatLng(initialLat, initialLon);
            // fake a location change so map will set center
			Location location = new Location("SatelliteCheck");
			location.setLatitude(initialLat);
			location.setLongitude(initialLon);
			// onLocationChanged stores the coordinates even while the page is hidden but updates
			// readouts only when visible. The map was only requested just above, so centring on
			// currentLatLng happens later in onMapReady.
			onLocationChanged(location);
        }

        // The two-marker tool (2) is not carried into a new view: the stored choice is reset to 0
        // and any of its markers and line are removed.
        toolSet = prefs.getInt("tool_set", 0);
        if (toolSet == 2) {
            prefs.edit().putInt("tool_set", 0).commit();
            if (googleMap != null) {
                if (measureStartMarker != null){
                    measureStartMarker.remove();
                    measureStartMarker = null;
                }
                if (measureEndMarker != null) {
                    measureEndMarker.remove();
                    measureEndMarker = null;
                }
                if (measureLine != null) measureLine.remove();
            }
            toolSet = 0;
        }

		// Builds a dialog of switches each time it opens; each switch first shows the stored
		// preference, then writes changes back with commit and mirrors them into the matching
		// field, with green text for on and grey for off.
		View settingsButton = rootView.findViewById(R.id.settings_icon);
		settingsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Context context = getContext();
				if (context == null) return;
				final Dialog mapSettingsDialog = new Dialog(context);
				mapSettingsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				mapSettingsDialog.setContentView(R.layout.map_settings_dialog_layout);
				mapSettingsDialog.setCancelable(true);
				
			    SwitchCompat autoCenterSwitch = (SwitchCompat) mapSettingsDialog.findViewById(R.id.switch_autocenter); 
			    autoCenterSwitch.setTrackResource(R.drawable.switch_track);
			    final TextView autoCenterModeText = (TextView) mapSettingsDialog.findViewById(R.id.switch_autocenter_text_right);
			         		    	
		    	autoCenter = prefs.getBoolean("auto_center", false);
		    	if (autoCenter) {
		    		autoCenterSwitch.setChecked(true);
					autoCenterModeText.setTextColor(0xff00ff00);
		    	} else {
		    		autoCenterSwitch.setChecked(false);
					autoCenterModeText.setTextColor(0xff757575);
		    	}
		    	autoCenterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						prefs.edit().putBoolean("auto_center", isChecked).commit();
                        autoCenter = isChecked;
                        if (isChecked) {
                            autoCenterModeText.setTextColor(0xff00ff00);
                        } else {
                            autoCenterModeText.setTextColor(0xff757575);
                        }
                    }

                });

			    final SwitchCompat mapRotatesSwitch = (SwitchCompat) mapSettingsDialog.findViewById(R.id.switch_map_rotates);
			    mapRotatesSwitch.setTrackResource(R.drawable.switch_track);
			    final TextView mapRotatesModeText = (TextView) mapSettingsDialog.findViewById(R.id.switch_map_rotates_text_right);

			    // Map-rotate mode: turning it off also snaps the camera bearing back to north;
			    // turning it on lets onSensorChanged turn the camera.
			    mapOrientation = prefs.getInt("map_orientation", 0);
			    if (mapOrientation == 1) {// if we are in map-rotate mode
					mapRotatesSwitch.setChecked(true);
					mapRotatesModeText.setTextColor(0xff00ff00);
				} else {
					mapRotatesSwitch.setChecked(false);
					mapRotatesModeText.setTextColor(0xff757575);
				}
				mapRotatesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
												 boolean isChecked) {
						if (isChecked) {
							// Change the switch text
							mapRotatesModeText.setTextColor(0xff00ff00);
							prefs.edit().putInt("map_orientation", 1).commit();
							mapOrientation = 1;

						} else {
							mapRotatesModeText.setTextColor(0xff757575);
							prefs.edit().putInt("map_orientation", 0).commit();
							mapOrientation = 0;
							if (googleMap != null) {
								CameraPosition.Builder builder = new CameraPosition.Builder(googleMap.getCameraPosition());
								builder.bearing(0);
								CameraPosition cameraPosition = builder.build();
								googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
							}
						}

					}
				});

			    final SwitchCompat measuringSwitch1 = (SwitchCompat) mapSettingsDialog.findViewById(R.id.switch_measuring_tool_1); 
			    measuringSwitch1.setTrackResource(R.drawable.switch_track);
			    final TextView measuringModeText1 = (TextView) mapSettingsDialog.findViewById(R.id.switch_measuring_tool_1_text_right);
			         		    	
			    final SwitchCompat measuringSwitch2 = (SwitchCompat) mapSettingsDialog.findViewById(R.id.switch_measuring_tool_2); 
			    measuringSwitch2.setTrackResource(R.drawable.switch_track);
			    final TextView measuringModeText2 = (TextView) mapSettingsDialog.findViewById(R.id.switch_measuring_tool_2_text_right);
			         		    	
		    	// The two measuring tools exclude each other: checking one unchecks the other,
		    	// whose own listener then runs its off branch.
		    	if (toolSet == 1) {
		    		measuringSwitch1.setChecked(true);
					measuringModeText1.setTextColor(0xff00ff00);
		    	} else {
		    		measuringSwitch1.setChecked(false);
					measuringModeText1.setTextColor(0xff757575);
		    	}
		    	measuringSwitch1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							// Change the switch text
							measuringModeText1.setTextColor(0xff00ff00);
							measuringModeText2.setTextColor(0xff757575);
							// The other switch is unchecked before tool_set is written because its
							// off branch writes 0 and hides the distance report; the lines that
							// follow then restore 1 and make the report visible.
							measuringSwitch2.setChecked(false);
							prefs.edit().putInt("tool_set", 1).commit();
							toolSet = 1;
							// Tool 1 shows the reticule at the map centre and removes any markers
							// left by tool 2; updateMapOverlays draws its line.
							rootView.findViewById(R.id.reticule).setVisibility(View.VISIBLE);
							distanceReport.setVisibility(View.VISIBLE);
		                    if (measureStartMarker != null){
		    	                measureStartMarker.remove();
		    	                measureStartMarker = null;
		    	            }
		                    if (measureEndMarker != null) {
		                        measureEndMarker.remove();
		                        measureEndMarker = null;
		                    }
		                    
						} else {
							// Change the switch text
							measuringModeText1.setTextColor(0xff757575);
							prefs.edit().putInt("tool_set", 0).commit();
							toolSet = 0;
			                    if (measureLineOutline != null) measureLineOutline.remove();
			                    if (measureLine != null) measureLine.remove();
							rootView.findViewById(R.id.reticule).setVisibility(View.INVISIBLE);
							distanceReport.setVisibility(View.INVISIBLE);
						}
						
					}
		    	});
		    	// When tool 2 is not the stored tool, any markers and line it left behind are
		    	// removed as the dialog opens.
		    	if (toolSet == 2) {
		    		measuringSwitch2.setChecked(true);
					measuringModeText2.setTextColor(0xff00ff00);
		    	} else {
		    		measuringSwitch2.setChecked(false);
					measuringModeText2.setTextColor(0xff757575);
	         		if (measureStartMarker != null) {
	         			measureStartMarker.remove();
	         			measureStartMarker = null;
	         		}
	         		if (measureEndMarker != null) {
	         			measureEndMarker.remove();
	         			measureEndMarker = null;
	         		}
	                if (measureLine != null) measureLine.remove();
		    	}
		    	measuringSwitch2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						
						if (isChecked) {
							// Change the switch text
							measuringModeText2.setTextColor(0xff00ff00);
							measuringModeText1.setTextColor(0xff757575);
							// As with tool 1, switch 1's off branch runs before tool_set is set to
							// 2, and startMeasuring makes the distance report visible again after
							// that branch hid it.
							measuringSwitch1.setChecked(false);
							prefs.edit().putInt("tool_set", 2).commit();
							toolSet = 2;
							// startMeasuring returns early while the map is not ready, which
							// leaves the tool selected without markers.
							startMeasuring();
						} else {
							// Change the switch text
							distanceReport.setVisibility(View.INVISIBLE);
							measuringModeText2.setTextColor(0xff757575);
							prefs.edit().putInt("tool_set", 0).commit();
							toolSet = 0;
    	                    if (measureStartMarker != null) {
    	    	                measureStartMarker.remove();
    	    	                measureStartMarker = null;
    	    	            }
    	                    if (measureEndMarker != null) {
    	                        measureEndMarker.remove();
    	                        measureEndMarker = null;
    	                    }
    	                    if (measureLine != null) measureLine.remove();
						}
						
					}
		    	});
			    
			    SwitchCompat mapAnimationSwitch = (SwitchCompat) mapSettingsDialog.findViewById(R.id.switch_map_animations);
			    mapAnimationSwitch.setTrackResource(R.drawable.switch_track);  
			    final TextView mapAnimationText = (TextView) mapSettingsDialog.findViewById(R.id.switch_map_animations_text_right);
			    	
			    // The stored animation setting is copied into the public mapAnimations field, both
			    // here and in onResume.
			    mapAnimations = prefs.getBoolean("map_animations", true);
			    if (mapAnimations) {
			    	mapAnimationSwitch.setChecked(true);
			    	mapAnimationText.setTextColor(0xff00ff00);
			    } else {
			    	mapAnimationSwitch.setChecked(false);
			    	mapAnimationText.setTextColor(0xff757575);
			    }

			    mapAnimationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						
						prefs.edit().putBoolean("map_animations", isChecked).commit();
						mapAnimations = isChecked;
						if (isChecked) {
	                        mapAnimationText.setTextColor(0xff00ff00);
	                    } else {
	                        mapAnimationText.setTextColor(0xff757575);
	                    }

					}                  
			    });
			    
			    mapSettingsDialog.show();
			    // allows the drawing of the background defined at the root view element
		        mapSettingsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			}
		});

		// Both navigation icons cast the host to MyNavigationPagingActivity and scroll its pager
		// smoothly to page 1 or page 2.
		View myLocationsIcon = rootView.findViewById(R.id.my_locations_icon);
		myLocationsIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

                Activity activity = getActivity();
                if (activity == null) return;

                ViewPager viewPager = ((MyNavigationPagingActivity) activity).viewPager;
                if (viewPager != null) viewPager.setCurrentItem(1, true);

			}
		});

		View addLocationIcon = rootView.findViewById(R.id.add_location_icon);
		addLocationIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

                Activity activity = getActivity();
                if (activity == null) return;

                ViewPager viewPager = ((MyNavigationPagingActivity) activity).viewPager;
				if (viewPager != null) viewPager.setCurrentItem(2, true);
			}
		});

		return rootView;
	}

	/**
	 * Forwards destruction to the MapView, ignoring a NullPointerException from it, and cancels
	 * any running geocode so the handler drops its result.
	 */
	@Override
    public void onDestroy() {
        if (mapView != null) {
            try {
                mapView.onDestroy();
            } catch (NullPointerException ignored) {}
        }
        if (geocodeTask != null) geocodeTask.cancel(true);

        super.onDestroy();
    }

	// Called when the user selects the "measure" mode in Settings
	public void startMeasuring() {

        // Places a 100 dp horizontal segment that starts at the camera target: the target is
        // projected to screen pixels, shifted right and projected back, so its ground length
        // depends on zoom and latitude. Both ends get draggable markers, the distance is shown,
        // and a help dialog opens that closes on a tap.
        if (googleMap == null) return;

        Context context = getContext();
        if (context == null) return;

		distanceReport.setVisibility(View.VISIBLE);

		Projection projection = googleMap.getProjection();

		int measureLength = MapUtils.dpToPx(100, context);

		/*
		 * Get LatLng for center of map view and convert to pixels. Then add
		 * 100dp to the x value of the pixel position (that is the default length of
		 * the measure tool). Then convert the pixels back to LatLng
		 */

		LatLng center = googleMap.getCameraPosition().target;
		Point centerPoint = projection.toScreenLocation(center);
		Point point2 = new Point(centerPoint.x + measureLength, centerPoint.y);
		LatLng centerPlus = projection.fromScreenLocation(point2);

		measureLine =  googleMap.addPolyline(new PolylineOptions()
					.color(0xffff0000).add(center, centerPlus)
		    			.width(MapUtils.dpToPx(3, context)));

		// Great-circle distance in metres, shown in kilometres or miles according to unitMode.
		double directDistanceMeters = GreatCircle.haversineDistance(
				center.latitude, center.longitude, centerPlus.latitude,
                centerPlus.longitude);

	    measureStartMarker = googleMap.addMarker(new MarkerOptions().position(center)
                .draggable(true));
	    measureEndMarker = googleMap.addMarker(new MarkerOptions().position(centerPlus)
                .draggable(true));

		String distanceString;

		if (unitMode == 0) {
			distanceString = MapUtils.metersToKilometers(directDistanceMeters) + " Km";
		} else {
            distanceString = MapUtils.metersToMiles(directDistanceMeters) + " Mi";
        }

		distanceReport.setText(distanceString);

		// create and show a custom dialog instructing the user on usage
        final Dialog measureDialog = new Dialog(context, android.R.style.Theme_Dialog);
		measureDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        measureDialog.setContentView(R.layout.measure_dialog_layout);
        // Tapping the dialog's top content view dismisses the help.
        final View dialogContent = ((ViewGroup) measureDialog
                .getWindow()
                .getDecorView())
                .getChildAt(0);
        dialogContent.setOnClickListener(new View.OnClickListener() {

        	@Override
        	public void onClick(View v) {
        		measureDialog.dismiss();
        	}
        });
        measureDialog.show();
    }
    
	/**
	 * Animated one-level zoom; does nothing until the map is ready.
	 */
	public void zoomIn() {
        if (googleMap == null) return;
		googleMap.animateCamera(CameraUpdateFactory.zoomIn());

    }
	
	public void zoomOut() {
        if (googleMap == null) return;
        googleMap.animateCamera(CameraUpdateFactory.zoomOut());
    }

    /**
     * Undoes the registrations made in onResume: sensors, GPS updates and the NMEA listener, using
     * the API 24 listener or reflection on older versions to match how it was added. Like
     * onCreateView, it also resets an active two-marker tool so that tool is not restored later.
     */
    @Override
	public void onPause() {
        if (mapView != null) mapView.onPause();
        Context context = getContext();
        if (context == null) return;
		sensorManager.unregisterListener(this);
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	    lm.removeUpdates(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            lm.removeNmeaListener(nmeaListener);
        } else {
            try {
                // Reflection reaches the older removeNmeaListener overload that takes a
                // GpsStatus.NmeaListener; any failure is ignored.
                Method removeNmeaListener = LocationManager.class.getMethod("removeNmeaListener", GpsStatus.NmeaListener.class);
                removeNmeaListener.invoke(lm, this);
            } catch (Exception ignored) {
            }
        }
        toolSet = prefs.getInt("tool_set", 0);
        if (toolSet == 2) {
            prefs.edit().putInt("tool_set", 0).commit();
            distanceReport.setVisibility(View.INVISIBLE);
            if (googleMap != null) {
                if (measureStartMarker != null){
                    measureStartMarker.remove();
                    measureStartMarker = null;
                }
                if (measureEndMarker != null) {
                    measureEndMarker.remove();
                    measureEndMarker = null;
                }
                if (measureLine != null) measureLine.remove();
            }
        }
		super.onPause();
	}

    /**
     * Called as pager pages change; hiding the page removes the compass view, and showing it moves
     * the camera to the last position without animation.
     */
    @Override
    public void setUserVisibleHint(boolean menuVisible) {
        super.setUserVisibleHint(menuVisible);
        visible = menuVisible;
        if (!menuVisible) {
            try {
                removeCompassView();
            } catch(Exception ignored) {

            }
        } else {
            if (currentLatLng != null) {
                if (googleMap != null) {
					googleMap.moveCamera(CameraUpdateFactory.newLatLng(currentLatLng));
                }
            }
        }
    }

    /**
     * Re-reads every preference the settings screen or dialog can change, registers GPS updates,
     * NMEA and sensors, applies the theme colours and resets the camera bearing to north. Location
     * registration is wrapped for SecurityException, so without permission the screen simply gets
     * no fixes.
     */
    @Override
	public void onResume() {
		super.onResume();
        if (mapView != null) mapView.onResume();
        Context context = getContext();
        if (context == null) return;
		// Puts the last address back into a view that may have been recreated since it arrived.
		if (reverseGeocoded != null) {
			TextView rgc = (TextView) rootView.findViewById(R.id.reverse_geocoded);
			rgc.setText(reverseGeocoded);
		}
		// Any stored value other than "Magnet" selects GPS-bearing mode.
		compassMode = prefs.getString("compass_control_pref", "Magnet").equals("Magnet") ? 0 : 1;
		// the following code sets up the location manager
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			// A minimum time of 0 and distance of 0 ask for every GPS fix.
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                lm.addNmeaListener(nmeaListener);
            } else {
                try {
                    Method addNmeaListener = LocationManager.class.getMethod("addNmeaListener", GpsStatus.NmeaListener.class);
                    addNmeaListener.invoke(lm, this);
                } catch (Exception ignored) {

                }
            }
		} catch (SecurityException ignored) {

		}

		unitPref = prefs.getString("unit_pref", "U.S.");
		if (unitPref.equals("S.I.")) {
			unitMode = 0;
		} else if (unitPref.equals("U.S.")) {
            unitMode = 1;
        }
		
		southHemisphere = prefs.getBoolean("n_s_pref", false);

        coordFormat = prefs.getString("coordinate_pref", "degrees");

		zoomButtonsHidden = prefs.getBoolean("hide_zoom_buttons", false);
		if (zoomButtonsHidden) rootView.findViewById(R.id.zoom_holder).setVisibility(View.GONE);
		else rootView.findViewById(R.id.zoom_holder).setVisibility(View.VISIBLE);

		// Without a magnetometer there is no sensor heading, so the compass view is put into
		// circle mode.
		if (!hasMagnetometer) compassView.enableCircleMode();
		
		autoCenter = prefs.getBoolean("auto_center", false);
		mapOrientation = prefs.getInt("map_orientation", 0);

		toolSet = prefs.getInt("tool_set", 0);
        if (toolSet == 1) {
        	rootView.findViewById(R.id.reticule).setVisibility(View.VISIBLE);
			distanceReport.setVisibility(View.VISIBLE);
		} else {
            rootView.findViewById(R.id.reticule).setVisibility(View.INVISIBLE);
			distanceReport.setVisibility(View.INVISIBLE);
		}
			
		mapAnimations = prefs.getBoolean("map_animations", true);

        // The bearing is reset to north; map-rotate mode turns it again on the next sensor event.
        if (googleMap != null) {
			CameraPosition.Builder builder = new CameraPosition.Builder(googleMap.getCameraPosition());
			builder.bearing(0);
			CameraPosition cameraPosition = builder.build();
			googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		}

		// The rotation vector is preferred at the fastest rate; if none is reported or registering
		// it fails, hasRotationSensor stays false and the accelerometer and magnetometer pair at
		// game rate is used, the same branch onSensorChanged then takes.
		if (!MainPagerActivity.hasRotationSensor(getContext())) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
            sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_GAME);
        } else {
            hasRotationSensor = sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_FASTEST);
            if (!hasRotationSensor) {
                sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
                sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_GAME);
            }
        }

		// This local rootView is the inner layout that gets the background colour; the fragment's
		// root is reached through this.rootView.
		View rootView = this.rootView.findViewById(R.id.current_position_layout);
		String themeSetting = prefs.getString("theme_pref", "light");

		TextView[]  views = new TextView[]{
				(TextView) this.rootView.findViewById(R.id.lat_label),
				(TextView) this.rootView.findViewById(R.id.lat_value),
				(TextView) this.rootView.findViewById(R.id.lon_label),
				(TextView) this.rootView.findViewById(R.id.lon_value),
				(TextView) this.rootView.findViewById(R.id.accuracy_report),
				(TextView) this.rootView.findViewById(R.id.altitude_report)};
		// Any theme other than "light" gets a black background with white text.
		rootView.setBackgroundColor(themeSetting.equals("light") ? Color.WHITE : Color.BLACK);
		int textColor = themeSetting.equals("light") ? 0xFF000000 : 0xFFFFFFFF;
		for (TextView view: views) view.setTextColor(textColor);

		pendingResume = false;
	}

	/**
	 * Animates to the last position and replaces the idle listener with one that, on the first
	 * idle after the move, installs another listener calling updateMapOverlays on each later idle;
	 * the first idle itself does not redraw.
	 */
	public void centerMap(View view) {

		if (googleMap != null && currentLatLng != null) {
			googleMap.animateCamera(CameraUpdateFactory.newLatLng(currentLatLng));
			googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
				@Override
				public void onCameraIdle() {

				    googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                        @Override
                        public void onCameraIdle() {
                            updateMapOverlays();
                        }
                    });
				}});
		}
	}
	
	/**
	 * Runs once the map is available: registers camera listeners that redraw overlays, the drag
	 * listener of the two-marker tool, restores the stored map type, turns off the built-in
	 * controls and, when start coordinates were given, places the camera; then wires the zoom and
	 * GPS buttons.
	 */
	@Override
	public void onMapReady(GoogleMap map) {

		googleMap = map;

		// Sets the process-wide http.agent system property, which HttpURLConnection sends as its
		// default User-Agent.
		System.setProperty("http.agent", "com.torlenex.satellitecheck");
		Context context = getContext();
		if (context == null) return;
		Activity activity = getActivity();
		if (activity == null) return;

		// Overlays are redrawn on every camera event so the compass view and the tool 1 line
		// follow the map as it pans, zooms or turns.
		googleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
		    @Override
		    public void onCameraMove() {
                updateMapOverlays();
            }
        });

		googleMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int reason) {
                updateMapOverlays();
            }
        });

		googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
			@Override
			public void onCameraIdle() {
				updateMapOverlays();
			}
		});

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		googleMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
			@Override
			public void onMarkerDrag(Marker marker) {}

            @Override
            public void onMarkerDragStart(Marker marker) {}

            @Override
			public void onMarkerDragEnd(Marker marker) {
                // After a drag, rebuilds the tool 2 line from both marker positions and shows the
                // new great-circle distance; nothing happens unless the line and both markers
                // exist.
                if (map == null) return;
				if (measureLine != null && measureStartMarker != null && measureEndMarker != null) {
					measureLine.getPoints().clear();
					ArrayList<LatLng> path = new ArrayList<>();
					path.add(measureStartMarker.getPosition());
					path.add(measureEndMarker.getPosition());
					measureLine.setPoints(path);
					double distance = GreatCircle.haversineDistance(
							measureStartMarker.getPosition().latitude, measureStartMarker.getPosition().longitude,
							measureEndMarker.getPosition().latitude, measureEndMarker.getPosition().longitude);
					String distanceString;
					if (unitMode == 0) {
						distanceString = MapUtils.metersToKilometers(distance) + " Km";
					} else {
			            distanceString = MapUtils.metersToMiles(distance) + " Mi";
					}
					distanceReport.setText(distanceString);
				}
			}
		});

		// Values up to 4 go straight to the map as built-in types; higher values select a tile
		// layer.
		int mapType = prefs.getInt("map_type", 1);
		if (mapType <= 4) {
            googleMap.setMapType(mapType);
        } else {
            applyTileLayer(mapType);
        }
        setCredits(mapType);

		UiSettings mapSettings = googleMap.getUiSettings();
		mapSettings.setCompassEnabled(false);
		mapSettings.setMyLocationButtonEnabled(false);
		mapSettings.setZoomControlsEnabled(false);
		mapSettings.setMapToolbarEnabled(false);

		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

		// With start coordinates the camera opens at zoom 12 on them, or at the fixed point at
		// zoom 4 with an explanatory dialog when the type 10 layer is chosen and the position
		// fails isInUsa; cameraPositioned then keeps onLocationChanged from placing the camera
		// again.
		if (initialLat != -999) {
			LatLng initialLatLng = currentLatLng;
			int zoomLevel = 12;
            if (mapType == 10) {
                if (!isInUsa(initialLatLng.latitude, initialLatLng.longitude)) {
                    initialLatLng = new LatLng(51.179513, -97.993014);
					zoomLevel = 4;
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setIcon(R.drawable.ic_launcher);
					builder.setTitle(getString(R.string.location_info));
					builder.setMessage(getString(R.string.choose_another_map));
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.show();
				}
			}
			updateMapOverlays();
			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(initialLatLng, zoomLevel));
            cameraPositioned = true;
		}
		
		View zoomInButton = rootView.findViewById(R.id.zoom_in);
		zoomInButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				zoomIn();				
			}
		});
		
		View zoomOutButton = rootView.findViewById(R.id.zoom_out);
		zoomOutButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				zoomOut();
			}
		});

		// The GPS button recentres on the last fix through centerMap.
		View gpsButton = rootView.findViewById(R.id.gps_button);
		gpsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				centerMap(null);
			}
		});
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);
        Activity activity = getActivity();
        if (activity == null) return;
		MenuInflater inflater = activity.getMenuInflater();
		inflater.inflate(R.menu.map_activity_context_menu, menu);
	}

    /**
     * Acts only while the map exists and this page is visible, since context item selections are
     * offered to every fragment. The current tile overlay is removed first; built-in types are
     * then set on the map directly and tile types go through applyTileLayer, and the choice is
     * stored under map_type for onMapReady.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        if (googleMap == null) return false;

        if (!getUserVisibleHint()) return false;
        Context context = getContext();
        if (context == null) return false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context
                .getApplicationContext());

        if (tileOverlay != null) {
            tileOverlay.remove();
        }

        switch (item.getItemId()) {
            case R.id.google_map:
                googleMap.setMapType(1);
                prefs.edit().putInt("map_type", 1).commit();
                // -1 has no credit case, so the attribution is cleared for built-in types.
                setCredits(-1);
                return true;
            case R.id.google_map_satellite:
                googleMap.setMapType(4);
                prefs.edit().putInt("map_type", 4).commit();
                setCredits(-1);
                return true;
            case R.id.google_map_terrain:
                googleMap.setMapType(3);
                prefs.edit().putInt("map_type", 3).commit();
                setCredits(-1);
                return true;
            case R.id.worldtopomap:
                applyTileLayer(5);
                prefs.edit().putInt("map_type", 5).commit();
                return true;
            case R.id.openstreetmap:
                applyTileLayer(6);
                prefs.edit().putInt("map_type", 6).commit();
                return true;
            case R.id.hikebikemap:
                applyTileLayer(7);
                prefs.edit().putInt("map_type", 7).commit();
                return true;
            case R.id.opentopomap:
                applyTileLayer(9);
                prefs.edit().putInt("map_type", 9).commit();
                return true;
            case R.id.canada_toporama:
                applyTileLayer(10);
                prefs.edit().putInt("map_type", 10).commit();
                return true;
            case R.id.usgs:
                applyTileLayer(11);
                prefs.edit().putInt("map_type", 11).commit();
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

	/**
	 * Stores the coordinates first and then, only while the page is visible, updates the
	 * GPS-bearing compass, the coordinate, accuracy and altitude readouts, starts reverse
	 * geocoding, redraws overlays and moves the camera.
	 */
	@Override
	public void onLocationChanged(Location location) {

		latitude = location.getLatitude();
		longitude = location.getLongitude();
        if (getActivity() == null) return;
		if(!visible) return;
		Context context = getContext();
        if (context == null) return;
		++fixCount;

        // In GPS mode the compass turns from the previous rounded bearing to the new one, and the
        // readout is refreshed on every third fix, e.g. fixes 3, 6 and 9.
        if (location.hasBearing()) {
            int bearing = Math.round(location.getBearing());
            previousBearing = lastBearing;
            lastBearing = bearing;
            float angleDiff = bearing - previousBearing;
            if (compassMode == 1) {
                animateCompass(angleDiff, previousBearing, bearing);
                if (fixCount % 3 == 0) {
                    compassReadout.setText(String.valueOf(bearing) + "°");
                }
            }
        } else {
            if (compassMode == 1) {
                compassReadout.setText("----"); // blank text
            }
        }

		// Both coordinates are formatted with an empty prefix, the latitude flag choosing N/S or
		// E/W letters.
		String formattedLat = formatCoordinate(latitude, "", true);
		String formattedLon = formatCoordinate(longitude, "", false);
		 // update the lat/lon readout
        latValueView.setText(formattedLat);
        lonValueView.setText(formattedLon);
        
        long now = SystemClock.elapsedRealtime();

        // The first fix, such as the synthetic one from onCreateView, is never geocoded; after
        // that a lookup runs at most once every 45 s.
        if (fixCount >= 2 && (now - lastGeocodeTime) > 45_000) {
            reverseGeocode(location);
            lastGeocodeTime = now;
        }

        // An altitude parsed from NMEA takes precedence over the fix's own altitude once any has
        // been parsed.
        altitude = (gpsAltitude != -999) ? gpsAltitude : location.getAltitude();
		displayAltitude = altitude;

        // Accuracy is rounded to one decimal in metres, e.g. 4.56 becomes 4.6; in U.S. units that
        // is multiplied by 3.28084 to 15.09 and rounded to 15 ft, while in metres the int cast
        // shows 4 m.
        double dAccuracy = location.getAccuracy() * 10.0;
        dAccuracy = Math.round(dAccuracy) / 10.0;

        if (unitPref.equals("U.S.")) {
            dAccuracy *= 3.28084;
            dAccuracy = Math.round(dAccuracy);
            if (location.hasAccuracy()) accuracyReport.setText(String.valueOf((int) dAccuracy) + " ft");
            // get the altitude
            if (location.hasAltitude()) {
                
                // dAccuracy is reused for the altitude in feet, e.g. 100 m gives 328.084, shown as
                // 328 ft.
                dAccuracy = altitude;
                dAccuracy *= 3.28084;
                dAccuracy = Math.round(dAccuracy);
                altitudeReport.setText(String.valueOf((int) dAccuracy) + " ft");
            }
            
        } else {

        	if (location.hasAccuracy()) accuracyReport.setText(String.valueOf((int) dAccuracy) + " m");
            // get the altitude
            if (location.hasAltitude()) {
            	altitudeReport.setText(String.valueOf((int) Math.round(altitude)) + " m");
            }
        }

        currentLatLng = new LatLng(latitude, longitude);
		updateMapOverlays();

		// After the first placement the camera only follows fixes when autoCenter is on; before
		// it, the first fix with a ready map places the camera the way onMapReady does.
		if (googleMap != null) {
			if (cameraPositioned) {
				if (autoCenter) {
					googleMap.animateCamera(CameraUpdateFactory.newLatLng(currentLatLng));
				}
			} else {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                int mapType = prefs.getInt("map_type", 1);

                LatLng initialLatLng = currentLatLng;
                int zoomLevel = 12;
                if (mapType == 10) {
                    if (!isInUsa(initialLatLng.latitude, initialLatLng.longitude)) {
                        initialLatLng = new LatLng(51.179513, -97.993014);
                        zoomLevel = 4;
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setIcon(R.drawable.ic_launcher);
                        builder.setTitle(getString(R.string.location_info));
                        builder.setMessage(getString(R.string.choose_another_map));
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                    }
                }

                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(initialLatLng, zoomLevel));
                cameraPositioned = true;
			}
		}
	}

    /**
     * Refreshes the cached projection, redraws the tool 1 line from the current position to the
     * camera target with its distance and bearing, then re-adds the compass view at the current
     * position. Called from the camera listeners, from location updates and from onMapReady.
     */
    public void updateMapOverlays() {

        if (googleMap == null) return;
        Context context = getContext();
        if (context == null) return;

        projection = googleMap.getProjection();

        // if needed, update measure lines;
		if (toolSet == 1) {
			if (measureLineOutline != null) {
				measureLineOutline.remove();
			}
			if (measureLine != null) {
				measureLine.remove();
			}
		
			if (currentLatLng != null) {
				LatLng centerMeasure = googleMap.getCameraPosition().target;
				pathPoints.clear();
				pathPoints.add(centerMeasure);
				pathPoints.add(currentLatLng);
				measureLine =  googleMap.addPolyline(
						new PolylineOptions().width(MapUtils.dpToPx(8,
								context)).color(0xff000000).addAll(pathPoints));
				measureLineOutline =  googleMap.addPolyline(
						new PolylineOptions().width(MapUtils.dpToPx(4,
								context)).color(0xffff0000).addAll(pathPoints));

				// Distance and bearing run from the current position to the map centre under the
				// reticule.
				double distance = GreatCircle.haversineDistance(
						currentLatLng.latitude, currentLatLng.longitude, centerMeasure.latitude, centerMeasure.longitude);

				Location startLocation = new Location("SatelliteCheck");
				startLocation.setLatitude(currentLatLng.latitude);
				startLocation.setLongitude(currentLatLng.longitude);

				Location endLocation = new Location("center");
				endLocation.setLatitude(centerMeasure.latitude);
				endLocation.setLongitude(centerMeasure.longitude);
				// bearingTo returns -180 to 180 degrees, so negative values are shifted up, e.g.
				// -90 is shown as 270°.
				int bearing = Math.round(startLocation.bearingTo(endLocation));
				String bearingStr = String.valueOf(bearing < 0 ? bearing + 360 : bearing) + "°";

				String distanceString;

				if (unitMode == 0) {
					distanceString = MapUtils.metersToKilometers(distance) + " KM @ " + bearingStr;
				} else {
					distanceString = MapUtils.metersToMiles(distance) + " MI @ " + bearingStr;
				}

				distanceReport.setText(distanceString);

			}
		}

		removeCompassView();
		positionCompassView();
    }

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

    /**
     * Legacy NMEA callback registered by reflection before API 24; it reads the same altitude
     * field as NmeaMessageListener.
     */
    @Override
	public void onNmeaReceived(long timestamp, String nmea) {
		if(!visible) return;
        if (nmea.contains("$GPGGA") || nmea.contains("$GNGGA")) {

            String messageStr = nmea;
            String[] messageStrArray = messageStr.split(",");

            if (messageStrArray.length < 10) {
                return;
            }
            String altitude = messageStrArray[9];
            try {
                gpsAltitude = Double.parseDouble(altitude);
            } catch (NumberFormatException ignored) {

            }
        }
	}

	/**
	 * Turns sensor samples into an azimuth in headings[1], then rotates either the compass view
	 * or, in map-rotate mode, the camera at most once per 1.5 s, and always updates the readout
	 * and compass image. The rotation vector is used when it registered; otherwise filtered
	 * accelerometer and magnetometer readings are combined and remapped for screen rotation.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {

        if(!visible) return;
        if (compassView == null) return;

        long now = SystemClock.elapsedRealtime();
        
        // Declination is computed once, from the first moment position and altitude are all known
        // and the current time, and rounded to whole degrees, e.g. -13.6 becomes -14.
        if (latitude != -999 && longitude != -999 && altitude != -999 && !declinationKnown) {
        Date date = new Date();
        long timeMillis = date.getTime();
        GeomagneticField gmf = new GeomagneticField((float) latitude, (float) longitude, (float) altitude, timeMillis);
        geoField = gmf;
        declination = Math.round(geoField.getDeclination());
        declinationKnown = true;
      }

	    int displayRotation;

		// Use rotation sensor if available.
        if (rotationSensor != null && hasRotationSensor) {
            // Only rotation-vector events replace the vector; other event types reuse the last
            // one.
            if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
                rotationVector = event.values.clone();
            }
            // make sure rotationVector is actually populated with data.
            if (rotationVector != null) {

                float[] R = new float[16];
                float[] orientation = new float[3];
                // getOrientation puts the azimuth in orientation[0] in radians from -π to π;
                // negative values are shifted up, e.g. -π/2 becomes 3π/2, which is 270 degrees.
                SensorManager.getRotationMatrixFromVector(R, rotationVector);
                SensorManager.getOrientation(R, orientation);
                headings[1] = orientation[0]; // rotation around the z axis (vertical)
                if (headings[1] < 0.0f) headings[1] = (float) (headings[1] + 2 * Math.PI); // Adjust to positive value
                // Degrees plus declination can pass 360, e.g. 358° + 5 = 363, or fall below 0; the
                // readout below adds 360, takes % 360 and shows 3°.
                float trueHeading = (float) (((headings[1] * 180.0f) / Math.PI) + declination);
                // In this branch the compass view gets declination only in "trueheading" mode once
                // it is known, while the readout below always includes it.
                if (mapOrientation == 0) {
                    if (headingMode.equals("trueheading") && declinationKnown) {
						if (headingMode.equals("trueheading") && declinationKnown) {
							compassView.setRotationAngle((float) (((headings[1] * 180.0f)
									/ Math.PI) + declination));
						}
                    } else {
                        compassView.setRotationAngle((float) ((headings[1] * 180.0f)
                                / Math.PI));
                    }

                } else {
					compassView.setRotationAngle(0);
					if (googleMap != null) {
						if (headingMode.equals("trueheading") && declinationKnown) {
							if (headingMode.equals("trueheading") && declinationKnown) {
								float mapOrientation = (float) (((headings[1] * 180.0f)
										/ Math.PI) + declination);
								// Camera turns are limited to one per 1.5 s, and any running
								// animation is stopped first so turns do not pile up.
								if ((now - lastCameraUpdate) > 1500) {
									CameraPosition.Builder builder = new CameraPosition.Builder(googleMap.getCameraPosition());
									builder.bearing(mapOrientation);
									CameraPosition cameraPosition = builder.build();
									googleMap.stopAnimation();
									googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
									lastCameraUpdate = now;
								}
							}
						} else {
							float mapOrientation = (float) ((headings[1] * 180.0f) / Math.PI);
							if ((now - lastCameraUpdate) > 1500) {
								CameraPosition.Builder builder = new CameraPosition.Builder(googleMap.getCameraPosition());
								builder.bearing(mapOrientation);
								CameraPosition cameraPosition = builder.build();
								googleMap.stopAnimation();
								googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
								lastCameraUpdate = now;
							}
						}
					}
				}
				compassReadout.setText(String.valueOf(Math.round((trueHeading + 360) % 360)) + "°");
				// The change between the two azimuths, in degrees, tells animateCompass whether
				// the turn crosses north, e.g. 10° after 350° gives -340.
				float angleDifferenceTrue = headings[1] - headings[0];
				angleDifferenceTrue *= 180.0f / Math.PI;
				float previousHeading = (float) (((headings[0] * 180.0f) / Math.PI) + declination);
				animateCompass(angleDifferenceTrue, previousHeading, trueHeading);
				headings[0] = headings[1];
			}
        } else {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // Each reading is cloned because lowPassFilter adopts its input array as state on
                // the first sample, and the platform may reuse event value arrays.
                gravity = lowPassFilter(event.values.clone(), gravity);
            }
            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                geomagnetic = lowPassFilter(event.values.clone(), geomagnetic);
            }
            if (gravity != null && geomagnetic != null) {

                float[] R = new float[9];
                float[] I = new float[9];
                float[] remappedR = new float[9];

                // getRotationMatrix returns false when it cannot build a matrix from the two
                // readings, and the sample is then skipped.
                boolean success = SensorManager.getRotationMatrix(R, I, gravity, geomagnetic);

                if (success) {
                    // Remapping keeps the heading relative to the top of the screen as the display
                    // turns; for ROTATION_90 the new X axis is the device Y axis and the new Y
                    // axis is device -X.
                    displayRotation = display.getRotation();
                    switch (displayRotation) {
                        case Surface.ROTATION_0:
                            remappedR = R.clone();
                            break;
                        case Surface.ROTATION_90:
                            SensorManager.remapCoordinateSystem(R,
                                    SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X,
                                    remappedR);
                            break;
                        case Surface.ROTATION_180:
                            SensorManager.remapCoordinateSystem(R,
                                    SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y,
                                    remappedR);
                            break;
                        case Surface.ROTATION_270:
                            SensorManager.remapCoordinateSystem(R,
                                    SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X,
                                    remappedR);
                            break;
                    }

                    float[] orientation = new float[3];
                    SensorManager.getOrientation(remappedR, orientation);
                    headings[1] = orientation[0]; // rotation around the z axis (vertical)

                    if (headings[1] < 0.0f) { // Adjust to positive value
                        headings[1] = (float) (headings[1] + 2 * Math.PI);
                    }

                    float trueHeading = (float) (((headings[1] * 180.0f) / Math.PI) + declination);

                    // In this branch declination is always added, whatever headingMode holds.
                    if (mapOrientation == 0) {
                        compassView.setRotationAngle(trueHeading);
                    } else {
                        compassView.setRotationAngle(0);
                        if (googleMap != null) {

                            if ((now - lastCameraUpdate) > 1500) {
                                CameraPosition.Builder builder = new CameraPosition.Builder(googleMap.getCameraPosition());
                                builder.bearing(trueHeading);
                                CameraPosition cameraPosition = builder.build();
                                googleMap.stopAnimation();
                                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                                lastCameraUpdate = now;
                            }
                        }
                    }

                    compassReadout.setText(String.valueOf(Math.round((trueHeading + 360) % 360)) + "°");
                    float angleDifferenceTrue = headings[1] - headings[0];
                    angleDifferenceTrue *= 180.0f / Math.PI;
                    float previousHeading = (float) (((headings[0] * 180.0f) / Math.PI) + declination);
                    animateCompass(angleDifferenceTrue, previousHeading, trueHeading);
                    headings[0] = headings[1];
                }
            }
        }
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	
	}

    /**
     * Rounds to six decimals, e.g. 37.1234567 becomes 37.123457, then formats as decimal degrees,
     * degrees and minutes, or degrees, minutes and seconds. With the hemisphere preference on, the
     * sign becomes a letter, e.g. -33.5 as a latitude gives "33.5° S"; otherwise the signed value
     * is shown. append is put in front of the result.
     */
    private String formatCoordinate(double coord, String append, boolean isLat) {

        coord = (double) (Math.round(coord * 1000000)) / 1000000;
        String coordStr = append;

        if (coordFormat.equals("degrees")) {
            if (southHemisphere) {
                if (coord < 0) {
                    if (isLat) {
                        coordStr += String.valueOf(coord * -1) + "° S";
                    } else {
                        coordStr += String.valueOf(coord * -1) + "° W";
                    }

                } else if (isLat) {
                    coordStr += String.valueOf(coord) + "° N";
                } else {
                    coordStr += String.valueOf(coord) + "° E";
                }
            } else {
                coordStr += String.valueOf(coord) + "°";
            }
        } else if (coordFormat.equals("degmin")) {
            if (southHemisphere) {
                if (coord < 0) {
                    if (isLat) {
                        coordStr += (Location.convert(coord * -1, Location.FORMAT_MINUTES) + " S");
                    } else {
                        coordStr += (Location.convert(coord * -1, Location.FORMAT_MINUTES) + " W");
                    }

                } else if (isLat) {
                    coordStr += (Location.convert(coord, Location.FORMAT_MINUTES) + " N");
                } else {
                    coordStr += (Location.convert(coord, Location.FORMAT_MINUTES) + " E");
                }
            } else {
                coordStr += Location.convert(coord, Location.FORMAT_MINUTES);
            }
        } else {

            if (southHemisphere) {
                if (coord < 0) {
                    if (isLat) {
                        coordStr += (Location.convert(coord * -1, Location.FORMAT_SECONDS) + " S");
                    } else {
                        coordStr += (Location.convert(coord * -1, Location.FORMAT_SECONDS)  + " W");
                    }
                } else if (isLat) {
                    coordStr += (Location.convert(coord, Location.FORMAT_SECONDS) + " N");
                } else {
                    coordStr += (Location.convert(coord, Location.FORMAT_SECONDS)  + " E");
                }
            } else {
                coordStr += Location.convert(coord, Location.FORMAT_SECONDS);
            }
        }
        return coordStr;
    }

    /**
     * Centres the compass view on the current position's screen point, using the projection cached
     * by updateMapOverlays.
     */
    public void positionCompassView() {

        if (googleMap == null || mapView == null || currentLatLng == null ||
                compassView == null) return;

        LatLng latLng = currentLatLng;
        Point p = projection.toScreenLocation(latLng);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Margins are the point minus half of markerSize, e.g. point (500, 800) with a 372 px
        // marker gives a left margin of 314 and a top margin of 614.
        params.topMargin = (p.y - (markerSize / 2));
        params.leftMargin = (p.x - (markerSize / 2));

        compassView.setLayoutParams(params);
        // The view is added to the MapView only when it has no parent, so repeated calls just move
        // it.
        if (compassView.getParent() == null) mapView.addView(compassView);

    }
}
