/*
 * Shows a map page with the device's GPS position, compass heading and reverse-geocoded address,
 * and lets the user switch base layers, measure distances and show saved waypoints. The fragment
 * lifecycle drives it: onCreate reads preferences and sensors, onCreateView wires the layout and
 * asks for the map, onMapReady configures the map and starts WaypointLoader, and onResume
 * registers the location, NMEA and sensor listeners that onPause removes. Each location fix
 * updates the coordinate text, may start a throttled GeocodeTask whose reply comes back on the
 * main thread through MapHandler, and redraws the overlays; sensor events turn either the position
 * marker or the camera toward the heading. Shared fields such as currentLatLng, toolSet,
 * projection and the -999 "unset" values tie these paths together, and much of the work is skipped
 * while the page is not visible or before the map is ready.
 */
package app.satellite;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import app.data.GreatCircle;
import app.data.MapUtils;
import app.data.PulseArrowView;
import app.data.ScaledTileProvider;
import app.data.WmsTileSource;
import app.data.Waypoint;
import app.data.WaypointDatabase;

import com.torlenex.satellitecheck.LinearCompassView;
import com.torlenex.satellitecheck.MainPagerActivity;
import com.torlenex.satellitecheck.R;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.text.DateFormat;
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
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

/**
 * The fragment itself is the listener for location, sensors, legacy NMEA sentences, marker clicks,
 * info windows, map readiness and SDK initialisation, so registering `this` with a service sends
 * those events here, and each unregistration must pass this same object.
 */
public class MapFragment extends Fragment  implements OnMapReadyCallback,
                                              LocationListener, SensorEventListener, GoogleMap.InfoWindowAdapter,
                                              GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMarkerClickListener,
                                              GpsStatus.NmeaListener, OnMapsSdkInitializedCallback {

    /**
     * A simple {@link Fragment} subclass.
     * Use the {@link MapFragment#newInstance} factory method to
     * create an instance of this fragment.
     */
    private boolean initialCentered = false;
    /**
     * -999 is the "no start position" value that onCreateView and onMapReady test before using it;
     * onCreate copies the fragment arguments into both fields.
     */
    private double startLat = -999;
    private double startLng = -999;
    /**
     * 0 keeps the map north-up and turns the position marker; 1 keeps the marker fixed and turns
     * the camera bearing instead. It is stored under "map_orientation".
     */
    private int mapOrientation = 0;
    /**
     * 0 for "S.I." (kilometres) and 1 for "U.S." (miles); any other preference string leaves the
     * previous index in place.
     */
    private int unitIndex = 0;
    /**
     * "degrees" and "degmin" select those forms in formatCoordinate; any other value falls through
     * to degrees, minutes and seconds.
     */
    private String coordinateFormat = "degrees";
    public boolean mapAnimations = true;
    /**
     * Tile address templates for setTileMap tags 5 to 11. The services differ in the order of
     * their placeholders, as this one puts y before x.
     */
    private String arcgisTopoUrl = "https://server.arcgisonline.com/ArcGIS/rest/services/World_Topo_Map/MapServer/tile/{z}/{y}/{x}.png";
    private String osmUrl = "https://c.tile.openstreetmap.org/{z}/{x}/{y}.png";
    private String cyclOsmUrl = "https://a.tile-cyclosm.openstreetmap.fr/cyclosm/{z}/{x}/{y}.png";
    private String wikimediaUrl = "https://maps.wikimedia.org/osm-intl/{z}/{x}/{y}.png";
    private String openTopoUrl = "https://a.tile.opentopomap.org/{z}/{x}/{y}.png";
    /**
     * The only template given to WmsTileSource (tag 10); it ends with an open BBOX parameter
     * rather than tile placeholders.
     */
    private String canvecUrl = "https://maps.geogratis.gc.ca/wms/canvec_en?TRANSPARENT=FALSE&VERSION=1.1.1&SERVICE=WMS&REQUEST=GetMap&LAYERS=canvec&STYLES=default&SRS=epsg:4269&BBOX=";
    private String usgsUrl = "https://basemap.nationalmap.gov/arcgis/rest/services/USGSTopo/MapServer/tile/{z}/{y}/{x}";

    /**
     * Slot 1 holds the current azimuth in radians, normalised to 0..2π, and slot 0 keeps the
     * previous one. Boxed Float slots start as null, which is why onCreate fills both with 0.
     */
    public Float[] orientationValues = new Float[2];
    /**
     * True only when SensorRegistrar managed to register the rotation vector sensor;
     * onSensorChanged uses it to choose the rotation-vector branch over the accelerometer and
     * magnetometer branch.
     */
    private boolean rotationActive = false;

    /**
     * Receives a clone of each rotation vector event's values, replacing the whole array; these
     * values are not run through smoothValues.
     */
    public float[] smoothedAccel = new float[5];
    public float smoothingFactor = 0.09F; //higher value = faster but more jittery

    /**
     * Latest fix, or -999 before any. onSensorChanged waits until latitude, longitude and altitude
     * are all known before computing declination.
     */
    public double currentLat = -999;
    public double currentLng = -999;
    public double currentAltitude = -999;
    /**
     * With "trueheading" the declination is added once it is known; until then, or with any other
     * value, the raw magnetic azimuth is shown.
     */
    public String headingMode = "trueheading";
    /**
     * Whole degrees, computed once in onSensorChanged and then kept, since declinationKnown stops
     * any recomputation.
     */
    public float declination = 0;
    public boolean declinationKnown = false;
    /**
     * When false, onResume switches the position marker to circle mode because there is no heading
     * to show.
     */
    private boolean hasMagnetometer = false;
    public boolean firstFix = true;
    /**
     * When true, every fix after the initial centering animates the camera to the new position.
     */
    private boolean autoCenter = false;
    private boolean zoomButtonsHidden = false;

    /**
     * Altitude parsed from GGA sentences; once set it is preferred over Location.getAltitude in
     * onLocationChanged.
     */
    public double gpsAltitude = -999;
    /**
     * Time of the last geocode request in SystemClock.elapsedRealtime milliseconds, used for the
     * 45 second throttle.
     */
    private long lastGeocodeTime = 0;
    private String unitPref = "U.S.";
    /**
     * Set by the purchase preference or by any row in the donation table; when true no AdView is
     * created.
     */
    private boolean adsRemoved = false;
    private boolean adLoaded = false;
    /**
     * Kept so onResume can put the last address back into its text view.
     */
    private String lastAddress = null;

    /**
     * Set by setUserVisibleHint; location, NMEA and sensor handling return early while it is
     * false.
     */
    public boolean visible = false;
    /**
     * When true, coordinates are shown as positive values with N/S or E/W letters instead of a
     * sign.
     */
    private boolean useNorthSouth = false;
    /**
     * 0 means no tool, 1 the reticule line from the map centre to the current position, and 2 the
     * two draggable measuring markers. Tool 2 is cleared on pause and on view creation, tool 1
     * persists.
     */
    private int toolSet = 0;

    /**
     * Elapsed-realtime time of the last camera rotation; rotations are limited to one per 1500 ms.
     */
    private long lastCameraRotate = 0;
    private boolean followLocation = true;


    /**
     * Requests a banner ad. It holds the fragment weakly so a retry still queued on uiHandler does
     * not keep a dead fragment alive; onStart posts it at once and AdListener reposts it 30
     * seconds after a failure.
     */
    private static class AdRetryRunnable implements Runnable {
        private WeakReference<MapFragment> ref;
        public AdRetryRunnable(MapFragment activity) {
            ref = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            MapFragment fragment = ref.get();
            if (fragment == null) return;
            // A fragment that is no longer attached gets no new ad request.
            if (fragment.getActivity() == null) return;

            AdRequest adRequest = new AdRequest.Builder().build();
            fragment.adView.loadAd(adRequest);
        }
    }

    /**
     * Each call replaces geocodeTask, and MapHandler only accepts replies while this field is set
     * and not cancelled.
     */
    private void requestGeocode(Location location) {
        Context context = getContext();
        if (context == null) return;
        geocodeTask = new GeocodeTask(context, this);
        geocodeTask.execute(location);
    }
    /**
     * Reverse-geocodes one location off the main thread and sends the resulting text as a what=1
     * message to the fragment's mapHandler. Both the context and the fragment are held weakly, so
     * a finished fragment makes the task return without work.
     */
    private static class GeocodeTask extends AsyncTask<Location, Void, Void> {
        WeakReference<Context> contextRef;
        WeakReference<MapFragment> mapRef;
        public GeocodeTask(Context context, MapFragment map) {
            super();
            contextRef = new WeakReference<>(context);
            mapRef = new WeakReference<>(map);
        }

        @Override
        protected Void doInBackground(Location... loc) {
            Context context = contextRef.get();
            if (context == null) return null;
            MapFragment fragment = mapRef.get();
            if (fragment == null) return null;



            Geocoder gcd = new Geocoder(context, Locale.getDefault());
            Location location = loc[0];
            try {
                // Throwing here sends the work into the catch block, so a device without a
                // Geocoder backend still gets an address through the web service.
                if (!Geocoder.isPresent()) throw new Exception("Geocoder backend not implemented here");
                // Only the first, most specific match is asked for.
                List<Address> addresses = gcd.getFromLocation(
                        location.getLatitude(), location.getLongitude(), 1);
                if (addresses != null && addresses.size() > 0) {
                    Address address = addresses.get(0);

                    //Compose address from address object in the format of street, city, state, country
                    String addressString = "";
                    // getMaxAddressLineIndex is -1 when the address has no lines, so the line is
                    // read only when at least one exists.
                    if (address.getMaxAddressLineIndex() > -1)
                        addressString = address.getAddressLine(0);
                    // Without a full address line, the text is built from locality and country,
                    // e.g. "Denver" and "United States" give "Denver, United States", later
                    // shortened to "Denver, U.S.A.".
                    if (addressString == null || addressString.equals(""))
                        addressString = (address.getLocality() == null ? "" : address.getLocality()) + ", " +
                                (address.getCountryName() == null ? "" : address.getCountryName());
                    // Tidies gaps left by missing parts; e.g. a null locality with country
                    // "Canada" gives ", Canada", and the leading comma is then cut below, leaving
                    // " Canada".
                    addressString = addressString.replace("null ,", "").replace(", ,", ",");
                    if (addressString.charAt(0) == ',')
                        addressString = addressString.replaceFirst(",", "");
                    addressString = addressString.replace("United States", "U.S.A.");

                    // onDestroy cancels the task, so a result finished after that is not sent.
                    if (!isCancelled())
                        Message.obtain(fragment.mapHandler, 1, addressString).sendToTarget();
                }
            } catch (Exception e) {
                // Any failure of the platform geocoder, including a missing backend or an I/O
                // error, falls back to an HTTP request to the web geocoding service that returns
                // XML.
                e.printStackTrace();
                //geocode via http
                AndroidHttpClient httpClient = AndroidHttpClient.newInstance("Android");
                HttpContext localContext = new BasicHttpContext();
                String url = "https://maps.googleapis.com/maps/api/geocode/xml?latlng=" +
                        location.getLatitude() + "," + location.getLongitude() +
                        "&key=YOUR_API_KEY";
                String str = "";
                HttpGet httpGet = new HttpGet(url);

                HttpParams httpParameters = httpClient.getParams();
                // Both the connect and the read timeout are 2000 ms, so a slow network fails
                // quickly instead of holding the task.
                HttpConnectionParams.setConnectionTimeout(httpParameters, 2000);
                HttpConnectionParams.setSoTimeout(httpParameters, 2000);
                HttpResponse response;
                try {
                    response = httpClient.execute(httpGet, localContext);
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        //the response is an InputStream that is wrapping the actual codeURL page body:
                        InputStreamReader in = new InputStreamReader(entity.getContent(), "UTF-8");
                        StringBuffer sb = new StringBuffer();
                        int i;
                        // Reads one UTF-8 character at a time until end of stream into the buffer.
                        while ((i = in.read()) != -1) {
                            sb.append((char) i);
                        }
                        str = sb.toString();


                        // Takes the text of the first formatted_address element; 19 is the length
                        // of "<formatted_address>", e.g. "<formatted_address>Main St,
                        // Springfield</formatted_address>" yields "Main St, Springfield".
                        if (str.indexOf("<formatted_address>") != -1) {
                            int start = str.indexOf("<formatted_address>");
                            int end = str.indexOf("</formatted_address>");
                            str = str.substring(start + 19, end);
                            if (!isCancelled())
                                Message.obtain(fragment.mapHandler, 1, str).sendToTarget();

                        }
                        in.close();

                    }
                } catch (ClientProtocolException e1) {
                } catch (IOException e1) {
                } finally {
                    // The client is closed on every path, including the swallowed protocol and I/O
                    // errors.
                    httpClient.close();
                }
            }

            return null;
        }
    }

    /**
     * Reads every saved waypoint from the database on a background thread, then on the main thread
     * stores them in the fragment and adds one marker each.
     */
    private static class WaypointLoader extends AsyncTask<Void, Integer, Waypoint[]> {
        private MapFragment activity;
        private DateFormat dateFormat;
        private WaypointLoader (MapFragment activity) {
            this.activity = activity;
            dateFormat = DateFormat.getDateTimeInstance();
        }

        @Override
        protected Waypoint[] doInBackground(Void...v) {
            Context context = activity.getContext();
            if (context == null) return new Waypoint[0];
            SQLiteDatabase db = WaypointDatabase.openDatabase(context.getApplicationContext());
            // Creating the table when missing lets the query below run on a first launch, giving
            // an empty array instead of an error.
            db.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER, Address TEXT)");
            // use a raw query to get a Cursor to iterate over the results:
            Cursor cursor = db.rawQuery("SELECT WaypointName, Latitude, Longitude, ALTITUDE, TIMESTAMP, Address FROM WAYPOINTS", null);
            // The array is sized from the row count, so each row fills exactly one slot.
            Waypoint[] wp = new Waypoint[cursor.getCount()];
            int i = 0;
            if (cursor.moveToFirst()) {
                do {
                    String name = cursor.getString(cursor.getColumnIndexOrThrow("WaypointName"));
                    double latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("Latitude"));
                    double longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("Longitude"));
                    long ts = cursor.getLong(cursor.getColumnIndexOrThrow("TIMESTAMP"));
                    // Altitude and address columns are not read here; each waypoint gets 0 and an
                    // empty address.
                    wp[i] = new Waypoint(name, latitude, longitude, 0, ts, "");
                    i++;
                } while (cursor.moveToNext());
            }


            // clean up:
            cursor.close();
            // Releases the database opened by WaypointDatabase.openDatabase above.
            WaypointDatabase.closeDatabase();
            return wp;
        }

        @Override
        public void onPostExecute(Waypoint[] waypoints) {
            if (waypoints == null) return;
            try {
                // Stored so showHideMarkers can rebuild the markers after they are hidden.
                activity.waypoints = waypoints;
                if (activity.googleMap != null) {
                    for (Waypoint waypoint: waypoints) {
                        LatLng point = new LatLng(waypoint.latitude, waypoint.longitude);
                        //store the marker
                        String latitudeString = activity.getString(R.string.latitude_);
                        String longitudeString = activity.getString(R.string.longitude_);
                        String latString = activity.formatCoordinate(waypoint.latitude, latitudeString, true);
                        String lngString = activity.formatCoordinate(waypoint.longitude, longitudeString, false);
                        // The "}" separates coordinates from the formatted date; getInfoContents
                        // splits the snippet at the first "}" to fill its two text views.
                        String snippet = latString + "\n" + lngString + "}" + dateFormat.format(new Date(waypoint.timestamp));
                        Marker marker = activity.googleMap.addMarker(new MarkerOptions().title(waypoint.name).position(point).snippet(snippet));
                        activity.waypointMarkers.add(marker);
                    }
                }
            } catch (Exception e) {}
        }
    }
    /**
     * Runs on the thread whose looper it was created on, the main thread in onCreateView, so
     * background geocode results can touch views here. It holds the fragment weakly.
     */
    private static class MapHandler extends Handler {
        private WeakReference<MapFragment> fragmentRef;

        @Override
        public void handleMessage(Message msg) {

            MapFragment activity = fragmentRef.get();
            if (activity == null) return;

            if (activity.getActivity() == null) return;

            // Only what=1, an address string from GeocodeTask, is handled; other messages are
            // ignored.
            if (msg.what == 1) {
                try {
                    // A reply is shown only while geocodeTask is set and not cancelled. onDestroy cancels
                    // the task, so an address that arrives after the view is destroyed is dropped.
                    if (activity.geocodeTask == null || activity.geocodeTask.isCancelled()) return;
                    activity.lastAddress = (String)msg.obj;
                    activity.addressText.setVisibility(View.VISIBLE);
                    activity.addressText.setText(activity.lastAddress);
                }catch(Exception e) {}
            }
        }

        private MapHandler (MapFragment activity) {
            this.fragmentRef = new WeakReference<>(activity);
        }
    }

    /**
     * Swaps between the banner and a fallback image depending on whether an ad loaded, and
     * schedules retries after failures.
     */
    private static class AdListener extends com.google.android.gms.ads.AdListener {
        private WeakReference<MapFragment> fragmentRef;
        public AdListener(MapFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }
        @Override
        public void onAdFailedToLoad(LoadAdError error) {

            MapFragment fragment = fragmentRef.get();
            if (fragment == null) return;
            if (fragment.getActivity() == null) return;
            // On failure the banner is hidden and the static image takes its place.
            fragment.adView.setVisibility(View.GONE);
            fragment.adImage.setVisibility(View.VISIBLE);
            // For error code 2 the image gets no click action; for any other code it opens a store
            // page.
            if (error.getCode() == 2) {
                fragment.adImage.setOnClickListener(null);
            } else {
                fragment.adImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MapFragment fragment = fragmentRef.get();
                        if (fragment == null) return;
                        if (fragment.getActivity() == null) return;
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                                .parse("https://play.google.com/store/apps/details?id=com.example.android.gpswaypointsnavigator"));
                        Context context = fragment.getContext();
                        if (context == null) return;
                        context.startActivity(intent);
                    }
                });

            }
            // Removing first keeps at most one retry pending; the next request follows 30000 ms
            // (30 s) later.
            fragment.uiHandler.removeCallbacks(fragment.adRetryRunnable);
            fragment.uiHandler.postDelayed(fragment.adRetryRunnable, 30000);
        }

        @Override
        public void onAdClosed() {

        }

        @Override
        public void onAdLoaded() {
            MapFragment fragment = fragmentRef.get();
            if (fragment == null) return;
            if (fragment.getActivity() == null) return;
            // adLoaded stops onStart from requesting another ad until onPause clears it.
            fragment.adLoaded = true;
            fragment.adImage.setVisibility(View.GONE);
            fragment.adView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAdOpened() {

        }
    }



    /**
     * Shows a third-party tile layer for tags 5 to 11 as an overlay on the map. Callers must first
     * remove any previous overlay, as onContextItemSelected does through tileOverlay.
     */
    private void setTileMap(int tag) {
        if (googleMap == null) return;
        Resources r = getResources();
        // Tiles are sized by screen density; e.g. a density of 2.625 gives (int)(256 × 2.625) =
        // 672 px per side.
        float dpi = r.getDisplayMetrics().density;
        // Sets the attribution text for the chosen tag before the overlay is built.
        setCreditsForMap(tag);
        String url = "";
        switch (tag) {
            case 5:
                url = arcgisTopoUrl;
                break;
            case 6:
                url = osmUrl;
                break;
            case 7:
                url = cyclOsmUrl;
                break;
            case 8:
                url = wikimediaUrl;
                break;
            case 9:
                url = openTopoUrl;
                break;
            case 10:
                url = canvecUrl;
                break;
            case 11:
                url = usgsUrl;
                break;

        }

        googleMap.setMapType(0);
        TileProvider tileProvider;
        // Every tag except 10 uses the template-based ScaledTileProvider.
        if (tag != 10) {
            int side = (int)(256 * dpi);
            tileProvider = new ScaledTileProvider(side, side, url);
        } else {
            int side = (int)(256 * dpi);
            // Tag 10 uses the WMS source and jumps the camera to the fixed Canadian point at zoom
            // 4.
            tileProvider = new WmsTileSource(side, side, url);
            LatLng canadaLatLng = new LatLng(51.179513, -97.993014);
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(canadaLatLng, 4f));
        }
           // The overlay is kept in tileOverlay so that onContextItemSelected can take it off before another map type
           // is chosen.
           tileOverlay = googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider).zIndex(-1));

    }
    /**
     * Packs the start position into the arguments under "param1" and "param2", which onCreate
     * reads back into initLat and initLng.
     */
    public static MapFragment newInstance(double latitude, double longitude) {
        MapFragment fragment = new MapFragment();
        Bundle args = new Bundle();
        args.putDouble("param1", latitude);
        args.putDouble("param2", longitude);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Tests a fixed latitude/longitude box: latitude 41.755615..83.076256 and longitude from
     * -141.040384 up to but not including -52.689889. E.g. (45.4, -75.7) is inside; (40.7, -74.0)
     * is outside because its latitude is below the lower bound.
     */
    private boolean isInNorthAmerica(double lat, double lng) {
        return lat <= 83.076256 && lat >= 41.755615 && lng >= -141.040384 && lng < -52.689889;
    }

    /**
     * Default display, read in onSensorChanged so the heading follows the current screen rotation.
     */
    private Display display;
    public Sensor accelerometer;
    public Sensor magnetometer;
    private Sensor rotationSensor;
    /**
     * Null until the first event of each kind; smoothValues then returns the first reading itself
     * and filters later ones into the same array.
     */
    public float[] accelValues;
    public float[] magnetValues;
    public GeomagneticField geomagneticField;
    public SensorManager sensorManager;
    /**
     * Main-thread handler that runs SensorRegistrar after onResume.
     */
    public Handler handler;
    private GeocodeTask geocodeTask;
    private ViewGroup rootView;
    private AdView adView;
    private View adImage;
    private LocationManager locationManager;
    private TextView coordinatesText;
    private MapHandler mapHandler;
    private TextView distanceText;
    private LinearCompassView compassView;
    private TextView addressText;
    /**
     * A custom view laid over the MapView and positioned by hand in screen pixels, not a map
     * Marker, so it must be moved whenever the camera moves.
     */
    private PulseArrowView locationMarkerView;
    private SharedPreferences prefs;
    /**
     * 124 dp converted to pixels; half of it is subtracted to centre the marker view on the
     * position.
     */
    private int markerSize;
    private Handler uiHandler;
    private Runnable adRetryRunnable;

    /**
     * Tool 1 draws a black line here under a red polyline2; tool 2 uses it alone as the line
     * between markerA and markerB.
     */
    private Polyline polyline;
    private Polyline polyline2;
    /**
     * Reused for tool 1's two points, current map centre and current position, cleared before each
     * redraw.
     */
    private ArrayList<LatLng> routePoints;
    /**
     * Refreshed by updateMapOverlays before positionLocationMarker reads it, so the marker matches
     * the current camera.
     */
    private Projection projection;


    /**
     * Endpoints of tool 2; each is null whenever that tool is off.
     */
    private Marker markerA;
    private Marker markerB;
    private SensorRegistrar sensorRegistrar;
    private NmeaListener nmeaListener;
    private TileOverlay tileOverlay;
    /**
     * Filled by WaypointLoader; null until it finishes, in which case showHideMarkers has nothing
     * to show.
     */
    private Waypoint[] waypoints;
    /**
     * Created in onCreateView and filled when markers are added; showHideMarkers removes and
     * clears them all.
     */
    private ArrayList<Marker> waypointMarkers;

    private MapView mapView;
    private GoogleMap googleMap;


    /**
     * Latest fix, or the start position seeded in onCreateView; null until one of these arrives.
     */
    private LatLng currentLatLng;

    private double initLat;
    private double initLng;

    /**
     * Registers this fragment for sensor events. It prefers the rotation vector at the fastest
     * rate and falls back to accelerometer plus magnetometer at UI rate when that sensor is absent
     * or cannot be registered.
     */
    public static class SensorRegistrar implements Runnable {
        private WeakReference<MapFragment> fragment;

        public SensorRegistrar(MapFragment fragment) {
            this.fragment = new WeakReference<>(fragment);
        }
        @Override
        public void run() {
            MapFragment fragmentObj = fragment.get();
            if (fragmentObj == null) return;
            // The handler is the main thread's, so its own priority is given back at the end.
            int priority = Process.getThreadPriority(Process.myTid());
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            // Without a rotation sensor, rotationActive stays false, so onSensorChanged takes the
            // accelerometer and magnetometer branch.
            if (!MainPagerActivity.hasRotationSensor(fragmentObj.getContext())) {
                fragmentObj.sensorManager.registerListener(fragmentObj, fragmentObj.accelerometer, SensorManager.SENSOR_DELAY_UI);
                fragmentObj.sensorManager.registerListener(fragmentObj, fragmentObj.magnetometer, SensorManager.SENSOR_DELAY_UI);
            } else {
                // registerListener returns whether registration worked, which decides both the
                // fallback below and the branch in onSensorChanged.
                fragmentObj.rotationActive = fragmentObj.sensorManager.registerListener(fragmentObj, fragmentObj.rotationSensor, SensorManager.SENSOR_DELAY_FASTEST);
                if (!fragmentObj.rotationActive) {
                    fragmentObj.sensorManager.registerListener(fragmentObj, fragmentObj.accelerometer, SensorManager.SENSOR_DELAY_UI);
                    fragmentObj.sensorManager.registerListener(fragmentObj, fragmentObj.magnetometer, SensorManager.SENSOR_DELAY_UI);
                }
            }
            Process.setThreadPriority(priority);
        }
    }

    /**
     * Receives NMEA sentences on API 24 and later; older versions use onNmeaReceived of the
     * fragment itself. It keeps only the altitude and holds the fragment weakly.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private static class NmeaListener implements OnNmeaMessageListener {

        private WeakReference<MapFragment> fragmentRef;

        public NmeaListener(MapFragment f) {
           fragmentRef = new WeakReference<>(f);
        }
        @Override
        public void onNmeaMessage(String message, long timestamp) {
            MapFragment f = fragmentRef.get();
            if (f == null) return;

            if (!f.visible) return;

            // GGA sentences from GPS-only ($GPGGA) or combined ($GNGGA) receivers carry the
            // altitude above mean sea level.
            if(message.contains("$GPGGA") || message.contains("$GNGGA")) {
                String[] array = message.split(",");
                // Sentences with fewer than ten comma-separated fields carry no altitude and are
                // skipped.
                if (array.length < 10) return;
                // Field 9 is the altitude, e.g.
                // "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,..." gives "545.4". An
                // empty field fails to parse and leaves the previous altitude.
                String altString = array[9];
                try {
                    double gpsAlt = Double.parseDouble(altString);
                    f.gpsAltitude = gpsAlt;
                } catch (NumberFormatException e) {
                }
            }
        }
    }

    /**
     * Called once the maps SDK has chosen a renderer; it only logs which one was used.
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
            default:
                break;
        }
    }

    public MapFragment() {}


    /**
     * Reads the start position, unit and purchase preferences, and looks up sensors. View setup
     * waits for onCreateView and listener registration for onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, initLat and initLng keep their default values.
        if (getArguments() != null) {
            initLat =  getArguments().getDouble("param1");
            initLng = getArguments().getDouble("param2");

        }

        Context context = getContext();
        if (context == null) return;

        locationMarkerView = new PulseArrowView(context, this);


        // Created on the main thread, so ad retries posted here run where the AdView can be used.
        uiHandler = new Handler();
        adRetryRunnable = new AdRetryRunnable(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // The unit preference is read here and again in onResume so changes made elsewhere take
        // effect.
        unitPref = prefs.getString("unit_pref", "U.S.");
        if (unitPref.equals("S.I.")) {
            unitIndex = 0;
        } else if (unitPref.equals("U.S.")) {
            unitIndex = 1;
        }
        routePoints = new ArrayList<>();
        orientationValues[1] = 0F;
        orientationValues[0] = 0F;

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // The rotation vector sensor is looked up only when MainPagerActivity reports one;
        // otherwise rotationSensor stays null.
        if (MainPagerActivity.hasRotationSensor(context)) rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (magnetometer != null) hasMagnetometer = true;
        this.startLat = initLat;
        this.startLng = initLng;
        // Computed once here; the marker view is placed using this size.
        markerSize = MapUtils.dpToPx((float)124, context);

        // Ads are removed by a stored purchase flag or, below, by any row at all in the donation
        // table.
        SharedPreferences purchases = context.getSharedPreferences("purchase_pref", 0);
        adsRemoved = purchases.getBoolean("appIsPurchased", false);
        SQLiteDatabase donationDb = context.openOrCreateDatabase("donationDb", Context.MODE_PRIVATE, null);
        donationDb.execSQL("CREATE TABLE IF NOT EXISTS DONATIONTABLE (Donation Integer);");
        Cursor cursor = donationDb.rawQuery("SELECT * FROM DONATIONTABLE", null);
        if (cursor.getCount() > 0) adsRemoved = true;
        cursor.close();
        donationDb.close();

        handler = new Handler();
        sensorRegistrar = new SensorRegistrar(this);
        // The OnNmeaMessageListener exists only from API 24. Older versions register the fragment
        // itself by reflection in onResume.
        if(Build.VERSION.SDK_INT>=24){
            nmeaListener =  new NmeaListener(this);
        }
        // Requests the latest renderer; the outcome is reported to onMapsSdkInitialized on this
        // fragment.
        MapsInitializer.initialize(getContext().getApplicationContext(), MapsInitializer.Renderer.LATEST, this);
    }

    /**
     * Inflates the layout, hooks up the buttons, the MapView and the ad banner, and seeds the
     * position from the start arguments. It returns null when the fragment has no context or
     * activity.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = (ViewGroup)inflater.inflate(R.layout.map_activity_layout, container, false);



        View mapLayers = rootView.findViewById(R.id.map_layers_button);
        // Registering makes the layers button open the context menu on a long press; the click
        // listener below opens it on a plain tap too.
        registerForContextMenu(mapLayers);
        mapLayers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapLayers.showContextMenu();
            }
        });
        Context context = getContext();
        if (context == null) return null;
        coordinatesText = (TextView)rootView.findViewById(R.id.my_cooridnates);
        distanceText = (TextView)rootView.findViewById(R.id.distance_report);
        addressText = (TextView)rootView.findViewById(R.id.reverse_geocoded);
        compassView = (LinearCompassView)rootView.findViewById(R.id.linear_compass);


        Activity activity  = getActivity();
        if (activity == null) return null;
        display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);



        mapView = (MapView) rootView.findViewById(R.id.map_view);



        // MapView needs its lifecycle calls forwarded by hand; getMapAsync then calls onMapReady
        // on this fragment once the map exists.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);


        // Created before the seed fix below, since onLocationChanged may start a geocode whose
        // reply is sent to this handler.
        mapHandler = new MapHandler(this);

       // onLocationChanged stores currentLatLng before its visibility check, so the start position
       // is kept even while the page is hidden.
       if (startLat != -999) {
           //affix all the details
           currentLatLng = new LatLng(startLat, startLng);
           Location loc = new Location("SatelliteCheck");
           loc.setLatitude(startLat);
           loc.setLongitude(startLng);
           onLocationChanged(loc);


       }


        // The banner is built in code and added to the ad layout only when ads are not removed;
        // the fallback image opens a store page when tapped.
        if (!adsRemoved) {
            adView = new AdView(context);
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            adView.setAdSize(AdSize.BANNER);
            RelativeLayout adLayout = (RelativeLayout)rootView.findViewById(R.id.ad_layout);
            adLayout.addView(adView);
            adImage = rootView.findViewById(R.id.ad_image);
            adImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                            .parse("https://play.google.com/store/apps/details?id=com.example.android.polarisnavigation"));
                    startActivity(intent);
                }
            });
            adView.setAdListener(new AdListener(this));
        }
        if (adImage != null && adsRemoved) {
            adImage.setClickable(false);
            adImage.setVisibility(View.GONE);
        }
        // Tool 2 does not survive view recreation: the preference is reset to 0 and any measuring
        // markers and line are removed.
        toolSet = prefs.getInt("tool_set", 0);
        if (toolSet == 2) {
            prefs.edit().putInt("tool_set", 0).commit();
            if (googleMap != null) {
                if (markerA != null) {
                    markerA.remove();
                    markerA = null;
                }
                if (markerB != null) {
                    markerB.remove();
                    markerB = null;
                }
                if (polyline != null) polyline.remove();
            }
            toolSet = 0;
        }


        // Opens the map settings dialog. Each switch is set from the stored preference before its
        // listener is attached, so setting the initial state triggers no listener.
        View mapSettingsButton = rootView.findViewById(R.id.settings_icon);
        mapSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getContext();
                if (context == null) return;
                final Dialog d = new Dialog(context);
                d.requestWindowFeature(Window.FEATURE_NO_TITLE);
                d.setContentView(R.layout.map_settings_dialog_layout);
                d.setCancelable(true);


                SwitchCompat autoAlignSwitch = (SwitchCompat) d.findViewById(R.id.switch_autocenter);
                final TextView autoAlignText = (TextView) d.findViewById(R.id.switch_autocenter_text_right);
                autoAlignSwitch.setTrackResource(R.drawable.switch_track);
                // Re-read each time the dialog opens so it shows the value currently stored.
                autoCenter = prefs.getBoolean("auto_center", false);
                if (autoCenter) {
                    autoAlignSwitch.setChecked(true);
                    autoAlignText.setTextColor(0xFF00FF00);

                }else {
                    autoAlignSwitch.setChecked(false);
                    autoAlignText.setTextColor(0xFF757575);
                }
                autoAlignSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // commit writes synchronously, so the preference is stored before the
                        // field changes.
                        prefs.edit().putBoolean("auto_center", isChecked).commit();
                        autoCenter = isChecked;
                        if (autoCenter) autoAlignText.setTextColor(0xFF00FF00);
                        else autoAlignText.setTextColor(0xFF757575);
                    }
                });

                SwitchCompat mapRotateSwitch =  (SwitchCompat)d.findViewById(R.id.switch_map_rotates);
                final TextView mapRotateText = (TextView)d.findViewById(R.id.switch_map_rotates_text_right);
                mapRotateSwitch.setTrackResource(R.drawable.switch_track);
                mapOrientation = prefs.getInt("map_orientation", 0);
                if (mapOrientation == 1) {
                    mapRotateSwitch.setChecked(true);
                    mapRotateText.setTextColor(0xFF00FF00);

                } else {
                    mapRotateSwitch.setChecked(false);
                    mapRotateText.setTextColor(0xFF757575);
                }

                mapRotateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener () {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        if (isChecked) {
                            mapRotateText.setTextColor(0xFF00FF00);
                            prefs.edit().putInt("map_orientation", 1).commit();
                            mapOrientation = 1;
                        } else {
                            mapRotateText.setTextColor(0xFF757575);
                            prefs.edit().putInt("map_orientation", 0).commit();
                            mapOrientation = 0;
                            // Turning rotation off snaps the camera back to bearing 0; with no map
                            // yet only the preference changes.
                            if (googleMap == null) return;
                            CameraPosition.Builder newCamera = new CameraPosition.Builder(googleMap.getCameraPosition());
                            newCamera.bearing(0);
                            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(newCamera.build()));

                        }

                    }

                });

                SwitchCompat measuringSwitch1 = (SwitchCompat)d.findViewById(R.id.switch_measuring_tool_1);
                measuringSwitch1.setTrackResource(R.drawable.switch_track);
                final TextView measuringText1 = (TextView)d.findViewById(R.id.switch_measuring_tool_1_text_right);

                final SwitchCompat measuringSwitch2 = (SwitchCompat)d.findViewById(R.id.switch_measuring_tool_2);
                measuringSwitch2.setTrackResource(R.drawable.switch_track);
                final TextView measuringText2 = (TextView)d.findViewById(R.id.switch_measuring_tool_2_text_right);
                if (toolSet == 1) {
                    measuringSwitch1.setChecked(true);

                    measuringText1.setTextColor(0xFF00FF00);
                } else {
                    measuringSwitch1.setChecked(false);
                    measuringText1.setTextColor(0xFF757575);
                }
                // Turning tool 1 on switches tool 2 off through setChecked(false), which runs tool
                // 2's off branch and stores 0. The value 1 is written after that call so it is the
                // one kept.
                measuringSwitch1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        if (isChecked) {
                            measuringText1.setTextColor(0xFF00FF00);
                            measuringText2.setTextColor(0xFF757575);
                            measuringSwitch2.setChecked(false);
                            prefs.edit().putInt("tool_set", 1).commit();
                            toolSet = 1;
                            rootView.findViewById(R.id.reticule).setVisibility(View.VISIBLE);
                            distanceText.setVisibility(View.VISIBLE);
                            if (markerA != null) {
                                markerA.remove();
                                markerA = null;
                            }
                            if (markerB != null) {
                                markerB.remove();
                                markerB = null;
                            }
                        } else {
                            measuringText1.setTextColor(0xFF757575);

                            prefs.edit().putInt("tool_set", 0).commit();
                            toolSet = 0;
                            if (polyline2 != null) polyline2.remove();
                            if (polyline != null) polyline.remove();
                            rootView.findViewById(R.id.reticule).setVisibility(View.INVISIBLE);
                            distanceText.setVisibility(View.INVISIBLE);
                        }

                    }

                });

                // Whenever the dialog opens with tool 2 off, leftover measuring markers and line
                // are removed.
                if (toolSet == 2) {
                    measuringSwitch2.setChecked(true);
                    measuringText2.setTextColor(0xFF00FF00);
                } else {
                    measuringSwitch2.setChecked(false);
                    measuringText2.setTextColor(0xFF757575);
                    if (markerA != null) {
                        markerA.remove();
                        markerA = null;
                    }
                    if (markerB != null) {
                        markerB.remove();
                        markerB = null;
                    }
                    if (polyline != null) polyline.remove();
                }
                // Same order as tool 1: unchecking tool 1 runs its off branch, which hides the
                // distance text and stores 0; the value 2 and showMeasureTool come after and make
                // the text visible again.
                measuringSwitch2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        if (isChecked) {
                            measuringText2.setTextColor(0xFF00FF00);
                            measuringText1.setTextColor(0xFF757575);
                            measuringSwitch1.setChecked(false);
                            prefs.edit().putInt("tool_set", 2).commit();
                            toolSet = 2;
                            showMeasureTool();

                        } else {
                            distanceText.setVisibility(View.INVISIBLE);
                            measuringText2.setTextColor(0xFF757575);


                            prefs.edit().putInt("tool_set", 0).commit();
                            toolSet = 0;
                            if (markerA != null) {
                                markerA.remove();
                                markerA = null;
                            }
                            if (markerB != null) {
                                markerB.remove();
                                markerB = null;
                            }
                            if (polyline != null) polyline.remove();
                        }

                    }

                });

                SwitchCompat mapAnimationSwitch = (SwitchCompat)d.findViewById(R.id.switch_map_animations);
                mapAnimationSwitch.setTrackResource(R.drawable.switch_track);
                final TextView mapAnimationText = (TextView)d.findViewById(R.id.switch_map_animations_text_right);

                mapAnimations = prefs.getBoolean("map_animations", true);
                if (mapAnimations) {
                    mapAnimationSwitch.setChecked(true);
                    mapAnimationText.setTextColor(0xFF00FF00);

                }else {
                    mapAnimationSwitch.setChecked(false);
                    mapAnimationText.setTextColor(0xFF757575);
                }
                mapAnimationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()  {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        prefs.edit().putBoolean("map_animations", isChecked).commit();
                        mapAnimations = isChecked;
                        if (isChecked) {
                            mapAnimationText.setTextColor(0xFF00FF00);
                        } else {
                            mapAnimationText.setTextColor(0xFF757575);
                        }
                    }
                });


                d.show();
                // The dialog window background is made transparent so only the layout's own
                // background shows.
                d.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            }
        });

        waypointMarkers = new ArrayList<>();
        View showMarkers = rootView.findViewById(R.id.show_hide_markers_button);
        showMarkers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHideMarkers(v);
            }
        });
        return rootView;

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Releases the MapView and ad, drops a sensor registration that is still pending, and cancels
     * any geocode so MapHandler ignores late replies.
     */
    @Override
    public void onDestroy() {
        if (mapView != null) {
            try {
               mapView.onDestroy();
            } catch (NullPointerException e) {}
        }
        if (adView != null) adView.destroy();
        // Removes SensorRegistrar if onResume's post has not yet run.
        if (handler != null && sensorRegistrar != null) handler.removeCallbacks(sensorRegistrar, null);
        if (geocodeTask != null) geocodeTask.cancel(true);
        super.onDestroy();
    }

    /**
     * Starts tool 2: a red line from the map centre to a point 100 dp to its right, with a
     * draggable marker at each end and the distance shown. It returns early without a map or
     * context.
     */
    public void showMeasureTool() {
        if (googleMap == null) return;
        Context context = getContext();
        if (context == null) return;
        distanceText.setVisibility(View.VISIBLE);
        Projection projection = googleMap.getProjection();
        int px = MapUtils.dpToPx(100, context);
        LatLng firstPoint = googleMap.getCameraPosition().target;
        Point screenFirstPoint = projection.toScreenLocation(firstPoint);
        // The second point is 100 dp to the right of the centre on screen; e.g. at density 3 that
        // is 300 px, converted back to a LatLng through the projection.
        Point screenSecondPoint = new Point(screenFirstPoint.x + px, screenFirstPoint.y);
        LatLng secondPoint = projection.fromScreenLocation(screenSecondPoint);
        polyline = googleMap.addPolyline(new PolylineOptions().color(0xFFFF0000).add(firstPoint, secondPoint).width(MapUtils.dpToPx(3, context)));
        // Great-circle distance between the two ends, shown in km for unitIndex 0 and in miles
        // otherwise; onMarkerDragEnd recalculates it after each drag.
        double distance = GreatCircle.haversineDistance(firstPoint.latitude, firstPoint.longitude, secondPoint.latitude, secondPoint.longitude);
        markerA = googleMap.addMarker(new MarkerOptions().position(firstPoint).draggable(true));
        markerB = googleMap.addMarker(new MarkerOptions().position(secondPoint).draggable(true));
        String str;
        if (unitIndex == 0) {
            str = MapUtils.metersToKilometers(distance) + " Km";
        } else {
            str = MapUtils.metersToMiles(distance) + " Mi";
        }
        distanceText.setText(str);
        // The dialog closes when its content view is tapped.
        final Dialog d = new Dialog(context, android.R.style.Theme_Dialog);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.measure_dialog_layout);
        View dialogParent = ((ViewGroup)d.getWindow().getDecorView()).getChildAt(0);
        dialogParent.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });
        d.show();
    }


    /**
     * Writes the attribution for a tile tag; any tag without a case here, such as -1 or the
     * built-in map types, clears the text.
     */
    public void setCreditsForMap(int tag) {
        TextView attribution = (TextView) rootView.findViewById(R.id.credits);
        switch (tag) {
            case 5:
                attribution.setText("© OpenStreetMap contributors | ESRI");
                break;
            case 6:
                attribution.setText("© OpenStreetMap contributors");
                break;
            case 7:
                attribution.setText("© OpenStreetMap contributors | cyclOsm");
                break;
            case 9:
                attribution.setText("© OSM contributors | OpenTopoMap (CC-BY-SA)");
                break;
            case 10:
                attribution.setText("© Government of Canada | Toporama");
                break;
            case 11:
                attribution.setText("© US Government, National Map | ESRI");
                break;
            default:
                attribution.setText("");
                break;
        }

    }

    /**
     * Animates one zoom level in; a no-op before the map is ready.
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
     * Keeps visible in step with the pager; hiding removes the position marker, and showing moves
     * the camera to the last known position.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        visible = isVisibleToUser;
        if (!isVisibleToUser) {
            try {
                removeLocationMarker();
            } catch (Exception e) {}
        } else {
            if (currentLatLng != null && googleMap != null) {
                googleMap.moveCamera(CameraUpdateFactory.newLatLng(currentLatLng));
            }
        }
    }

    /**
     * Animates to the current position, then replaces the camera-idle listener. The first idle, at
     * the end of this animation, installs a new listener, and every later idle calls
     * updateMapOverlays.
     */
    public void centerMap(View v) {
        if (googleMap == null || currentLatLng == null) return;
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
            }
        });
    }

    /**
     * Posts an ad request when none has loaded.
     */
    @Override
    public void onStart() {
        super.onStart();

        // On resume, an ad that has not yet loaded is requested at once unless ads were removed.
        // onStop cancels a pending retry.
        if (adLoaded == false && !adsRemoved) uiHandler.post(adRetryRunnable);
    }

    /**
     * Drops a queued ad retry so none runs while the fragment is stopped.
     */
    @Override
    public void onStop()  {
        super.onStop();
        uiHandler.removeCallbacks(adRetryRunnable);
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) mapView.onLowMemory();
    }

    /**
     * Forwards pause to the MapView and ad, and unregisters sensors, location updates and the NMEA
     * listener that onResume registered. Tool 2 is also switched off.
     */
    @Override
    public void onPause() {
        if (mapView != null) mapView.onPause();
        if (adView != null) adView.pause();
        // Cleared so the next onStart requests a fresh ad.
        adLoaded = false;
        sensorManager.unregisterListener(this);
        if (locationManager != null) {
            locationManager.removeUpdates(this);
            if (Build.VERSION.SDK_INT >= 24) {
                locationManager.removeNmeaListener(nmeaListener);
            } else {
                try {
                    // Mirrors the reflective registration in onResume, so the same listener object, this
                    // fragment, is removed.
                    Method method = LocationManager.class.getMethod("removeNmeaListener", GpsStatus.NmeaListener.class);
                    method.invoke(locationManager, this);
                } catch (Exception e) {}
            }
        }
        // Tool 2 is turned off on every pause: its preference is reset, and its markers, line and
        // distance text are removed or hidden.
        toolSet = prefs.getInt("tool_set", 0);
        if (toolSet == 2) {
            prefs.edit().putInt("tool_set", 0).commit();
            distanceText.setVisibility(View.INVISIBLE);
            if (googleMap != null) {
                if (markerA != null) {
                    markerA.remove();
                    markerA = null;
                }
                if (markerB != null) {
                    markerB.remove();
                    markerB = null;
                }
                if (polyline != null) polyline.remove();
            }
        }
        super.onPause();
    }

    /**
     * Registers location and NMEA updates, re-reads display preferences, resets the camera
     * bearing, and posts sensor registration.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) mapView.onResume();
        if (lastAddress != null) {
            ((TextView)rootView.findViewById(R.id.reverse_geocoded)).setText(lastAddress);
        }
        if (locationManager != null) {
            try {
                // Minimum time 0 ms and minimum distance 0 m ask for every GPS fix.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0F, this);
                if(Build.VERSION.SDK_INT>=24){
                    locationManager.addNmeaListener(nmeaListener);
                }else{
                    try {
                        // Before API 24 the listener method is looked up by reflection, and the
                        // fragment itself is passed as the listener.
                        Method method = LocationManager.class.getMethod("addNmeaListener", GpsStatus.NmeaListener.class);
                        method.invoke(locationManager, this);
                    } catch (Exception e) {

                    }

                }
            } catch (SecurityException e) {

            }
        }
        unitPref = prefs.getString("unit_pref", "U.S.");
        if (unitPref.equals("S.I.")) {
            unitIndex = 0;
        } else if (unitPref.equals("U.S.")) {
            unitIndex = 1;
        }

        useNorthSouth = prefs.getBoolean("n_s_pref", false);
        coordinateFormat = prefs.getString("coordinate_pref", "degrees");

        zoomButtonsHidden = prefs.getBoolean("hide_zoom_buttons", false);
        if (zoomButtonsHidden) rootView.findViewById(R.id.zoom_holder).setVisibility(View.GONE);
        else rootView.findViewById(R.id.zoom_holder).setVisibility(View.VISIBLE);
        // Without a magnetometer there is no heading, so the marker shows as a circle.
        if (!hasMagnetometer) locationMarkerView.enableCircleMode();

        if (adView != null) adView.resume();

        autoCenter = prefs.getBoolean("auto_center", false);
        mapOrientation = prefs.getInt("map_orientation", 0);
        toolSet = prefs.getInt("tool_set", 0);
        if (toolSet == 1) {
            rootView.findViewById(R.id.reticule).setVisibility(View.VISIBLE);
            distanceText.setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.reticule).setVisibility(View.INVISIBLE);
            distanceText.setVisibility(View.INVISIBLE);
        }
        mapAnimations = prefs.getBoolean("map_animations", true);

        if (googleMap != null) {

            // The camera bearing goes back to 0 on each resume; in rotating mode the sensor
            // handler turns it again.
            CameraPosition.Builder newCamera = new CameraPosition.Builder(googleMap.getCameraPosition());
            newCamera.bearing(0);
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(newCamera.build()));
        }

        // Sensor registration is posted rather than run inline, so it runs after the rest of this
        // resume step. onDestroy removes it if it is still pending.
        handler.postDelayed(sensorRegistrar, 0);
        View currentPositionLayout = rootView.findViewById(R.id.current_position_layout);
        View transparent = rootView.findViewById(R.id.transparent);
        // "light" gets the blue panel and light tile background; any other theme value gets black.
        String theme = prefs.getString("theme_pref", "light");
        if (theme.equals("light")) {
            currentPositionLayout.setBackgroundColor(0xFF044066);
            transparent.setBackgroundResource(R.drawable.menu_tile_background);
        } else {
            currentPositionLayout.setBackgroundColor(0xFF000000);
            transparent.setBackgroundResource(R.drawable.menu_tile_background_black_outline);
        }



        firstFix = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) mapView.onSaveInstanceState(outState);
    }


    /**
     * Sets up the map: listeners, base layer from "map_type", UI controls, the first camera
     * position, the zoom and GPS buttons, and the waypoint load. It returns early without a
     * context or activity.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        // Sets a process-wide HTTP user agent system property.
        System.setProperty("http.agent", "com.example.satellitecheck");
        final Context context = getContext();
        if (context == null) return;
        Activity activity = getActivity();
        if (activity == null) return;

        googleMap.setInfoWindowAdapter(this);
        googleMap.setOnInfoWindowClickListener(this);
        googleMap.setOnMarkerClickListener(this);
        // Camera move, move-start and idle listeners all call updateMapOverlays, keeping the
        // hand-placed marker view and tool 1's line in step with the camera.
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


        map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {

            @Override
            public void onMarkerDragEnd(Marker marker) {
                // Redraws the line only when tool 2's line and both markers exist, using the
                // markers' positions after the drag.
                if (map == null) return;
                if (polyline != null && markerA != null && markerB != null) {
                    polyline.getPoints().clear();
                    ArrayList<LatLng> points = new ArrayList<>();
                    points.add(markerA.getPosition());
                    points.add(markerB.getPosition());
                    polyline.setPoints(points);
                    double distance = GreatCircle.haversineDistance(markerA.getPosition().latitude, markerA.getPosition().longitude,
                            markerB.getPosition().latitude, markerB.getPosition().longitude);
                    String str;
                    if (unitIndex == 0) {
                        str = MapUtils.metersToKilometers(distance) + " Km";
                    } else {
                        str = MapUtils.metersToMiles(distance) + " Mi";
                    }
                    distanceText.setText(str);
                }
            }

            @Override
            public void onMarkerDrag(Marker marker) {

            }

            @Override
            public void onMarkerDragStart(Marker marker) {

            }
        });


        // Defaults to 1; values up to 4 are passed to setMapType, and higher ones are tile tags
        // for setTileMap.
        int tag = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getInt("map_type", 1);
        if (tag <= 4) {
            googleMap.setMapType(tag);
        } else  {
            setTileMap(tag);
        }
        // Sets the attribution again for every tag, which clears it for the built-in map types.
        setCreditsForMap(tag);



        // The map's own compass, location, zoom and toolbar controls are turned off; the layout
        // supplies its own buttons.
        UiSettings uiSettings = googleMap.getUiSettings();
        uiSettings.setCompassEnabled(false);
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setMapToolbarEnabled(false);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);


        // With a start position, the camera starts there at zoom 12. With tag 10 and a position
        // outside the box, it starts at the Canadian point at zoom 4 and a dialog asks for another
        // map.
        if (startLat != -999) {
            LatLng latLng = currentLatLng;
            int zoom = 12;
            if (tag == 10) {
                if (isInNorthAmerica(latLng.latitude, latLng.longitude)) {
                    latLng = currentLatLng;

                } else {
                    latLng = new LatLng(51.179513, -97.993014);//Canada - center of Canada in Manitoba
                    zoom = 4;
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setIcon(R.drawable.ic_launcher);
                    builder.setTitle(getString(R.string.location_info));
                    builder.setMessage(getString(R.string.choose_another_map));
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
            }

            // Called before moving the camera; the move itself triggers the camera listeners,
            // which place the overlays again.
            updateMapOverlays();
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));
            // Set so the first real fix in onLocationChanged does not re-centre the camera.
            initialCentered = true;

        }

        View zoomIn = rootView.findViewById(R.id.zoom_in);
        zoomIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomIn();
            }
        });
        View zoomOut = rootView.findViewById(R.id.zoom_out);
        zoomOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomOut();
            }
        });

        View gpsButton = rootView.findViewById(R.id.gps_button);
        gpsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                centerMap(null);

            }
        });

        // Started only here, after googleMap is set, so onPostExecute can add the markers.
        WaypointLoader wpLoad = new WaypointLoader(this);
        wpLoad.execute(new Void[0]);


    }


    /**
     * Removes location and NMEA listeners a second time before the view goes, matching both
     * registration paths.
     */
    @Override
    public void onDestroyView() {
        if(locationManager != null){
            locationManager.removeUpdates(this);
            if(Build.VERSION.SDK_INT>=24){
                locationManager.removeNmeaListener(nmeaListener);
            }else{
                try {
                    Method method = LocationManager.class.getMethod("removeNmeaListener", GpsStatus.NmeaListener.class);
                    method.invoke(locationManager, this);
                }catch(Exception e){}
            }
        }
        super.onDestroyView();
    }


    /**
     * True only when there is an active network and it reports itself connected; false with no
     * context.
     */
    public boolean isNetworkConnected() {
        Context context = getContext();
        if (context == null) return false;
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Low-pass filter: each output moves smoothingFactor of the way toward the input. E.g. output
     * 10 and input 20 give 10 + 0.09 × 10 = 10.9. With a null output the input array is returned
     * and becomes the state.
     */
    protected float[] smoothValues( float[] input, float[] output ){
        if( output == null ) return input;
        for( int i=0; i<input.length; ++i ) {
            output[i] = output[i] + smoothingFactor * (input[i] - output[i]);
        }
        return output;
    }


    /**
     * Redraws tool 1's line and distance for the current camera, then moves the position marker.
     * The camera listeners call it on every move, so it must stay cheap.
     */
    public void updateMapOverlays() {
        if (googleMap == null) return;
        Context context = getContext();
        if (context == null) return;

        // Refreshed first because positionLocationMarker reads this field.
        projection = googleMap.getProjection();

        if (toolSet == 1) {
            if (polyline2 != null) polyline2.remove();
            if (polyline != null) polyline.remove();
            if (currentLatLng != null) {

                // Tool 1 measures from the map centre, where the reticule sits, to the current
                // position.
                LatLng currentCenter = googleMap.getCameraPosition().target;
                routePoints.clear();
                routePoints.add(currentCenter);
                routePoints.add(currentLatLng);


                // A wider black line under a narrower red one, both redrawn from scratch after the
                // old ones are removed above.
                polyline = googleMap.addPolyline(new PolylineOptions().width(MapUtils.dpToPx(8, context)).color(0xFF000000).addAll(routePoints));
                polyline2 = googleMap.addPolyline(new PolylineOptions().width(MapUtils.dpToPx(4, context)).color(0xFFFF0000).addAll(routePoints));
                double distance = GreatCircle.haversineDistance(currentLatLng.latitude, currentLatLng.longitude, currentCenter.latitude, currentCenter.longitude);
                Location destination = new Location("SatelliteCheck");
                destination.setLatitude(currentLatLng.latitude);
                destination.setLongitude(currentLatLng.longitude);
                Location currentCenterLocation = new Location("center");
                currentCenterLocation.setLatitude(currentCenter.latitude);
                currentCenterLocation.setLongitude(currentCenter.longitude);
                // bearingTo returns -180..180, so negatives are shifted; e.g. -90.4 rounds to -90,
                // then 360 + (-90) = 270°.
                float bearing = destination.bearingTo(currentCenterLocation);
                int bearingInt = Math.round(bearing);
                String bearingString;
                if (bearingInt < 0) {
                    bearingInt = 360 + bearingInt;
                }
                bearingString = bearingInt + "°";



                String str;
                if (unitIndex == 0) {
                   str = MapUtils.metersToKilometers(distance) + " KM\n" + bearingString;
                } else {
                   str = MapUtils.metersToMiles(distance) + " MI\n" + bearingString;
                }
                distanceText.setText(str);
            }

        }
        // The marker view is removed and re-added at its new margins on every call.
        removeLocationMarker();
        positionLocationMarker();
    }

    /**
     * Places the marker view so its centre sits on the current position's screen point. E.g.
     * markerSize 248 px and point (500, 800) give left 376 and top 676. It reads projection, so
     * updateMapOverlays must have refreshed it first.
     */
    public void positionLocationMarker () {
        Log.i("fg5u5", "A");
        if (googleMap == null || mapView == null || currentLatLng == null || locationMarkerView == null) return;
        Log.i("fg5u5", "B");
        Point screenPoint = projection.toScreenLocation(currentLatLng);
        FrameLayout.LayoutParams params;
        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = screenPoint.y - (markerSize / 2);
            params.leftMargin = screenPoint.x - (markerSize / 2);

            locationMarkerView.setLayoutParams(params);
            // A view without a parent is added directly; one still attached is detached first,
            // because a view can have only one parent.
            if (locationMarkerView.getParent() == null) {
                mapView.addView(locationMarkerView);
            } else {
                if (locationMarkerView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) locationMarkerView.getParent()).removeView(locationMarkerView);
                    mapView.addView(locationMarkerView);
                }
            }

    }

    /**
     * Takes the marker view off the map; updateMapOverlays re-adds it, and setUserVisibleHint
     * removes it when the page is hidden.
     */
    public void removeLocationMarker() {
        if (mapView != null && locationMarkerView != null) mapView.removeView(locationMarkerView);
    }

    /**
     * Returning true consumes the click so the map's default handling does not also run; the info
     * window is opened by hand instead.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        marker.showInfoWindow();
        return true;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        marker.hideInfoWindow();
    }


    /**
     * Returning null keeps the map's default window frame, with getInfoContents supplying the
     * contents.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    /**
     * Builds an info window for waypoint markers. Markers without a snippet, such as tool 2's
     * endpoints, return null and get the default contents.
     */
    @Override
    public View getInfoContents(Marker marker) {
        String snippet = marker.getSnippet();
        if (snippet == null) return null;

        // Getting view from the layout file info_window_layout
        ViewGroup v = (ViewGroup)getLayoutInflater().inflate(R.layout.info_window_layout, null);

        // Getting reference to the TextView to set the title
        TextView tvTitle = (TextView) v.findViewById(R.id.title);
        tvTitle.setText(marker.getTitle());

        // The text before the first "}" fills the coordinates view and the rest, the formatted
        // date, fills the address view.
        int i = snippet.indexOf("}");
        String latlng = snippet.substring(0, i);
        String address = snippet.substring(i + 1, snippet.length());
        // Getting reference to the TextView to set the coordinates
        TextView latlngText = (TextView) v.findViewById(R.id.coordinates);
        latlngText.setText(latlng);

        // Getting reference to the TextView to set the address
        TextView myAddressTV = (TextView) v.findViewById(R.id.my_address);
        myAddressTV.setBackgroundColor(Color.TRANSPARENT);
        myAddressTV.setPadding(0, myAddressTV.getPaddingTop(), myAddressTV.getPaddingEnd(), myAddressTV.getPaddingBottom());

        myAddressTV.setText(address);

        return v;
    }



    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Inflates the map layers menu for the layers button registered in onCreateView.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        Activity activity = getActivity();
        if (activity == null) return;
        MenuInflater inflater = activity.getMenuInflater();
        inflater.inflate(R.menu.map_activity_context_menu, menu);
    }

    /**
     * Switches the base layer and stores the choice in "map_type" so onMapReady restores it.
     * Built-in types clear the attribution, and tile types set theirs in setTileMap.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)  {
        if (googleMap == null) return true;
        Context context = getContext();
        if (context == null) return false;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // The current tile overlay is removed first so a layer change never stacks two overlays.
        TileOverlay to = tileOverlay;
        if (to != null) to.remove();
        switch (item.getItemId()) {

            case R.id.google_map:
                googleMap.setMapType(1);
                prefs.edit().putInt("map_type", 1).commit();
                setCreditsForMap(-1);
                return true;

            case R.id.google_map_satellite:
                googleMap.setMapType(4);
                prefs.edit().putInt("map_type", 4).commit();
                setCreditsForMap(-1);
                return true;

            case R.id.google_map_terrain:
                googleMap.setMapType(3);
                prefs.edit().putInt("map_type", 3).commit();
                setCreditsForMap(-1);
                return true;

            case R.id.hikebikemap:
                setTileMap(7);
                prefs.edit().putInt("map_type", 7).commit();
                return true;
            case R.id.usgs:
                setTileMap(11);
                prefs.edit().putInt("map_type", 11).commit();
                return true;
            case R.id.opentopomap:
                setTileMap(9);
                prefs.edit().putInt("map_type", 9).commit();
                return true;
            case R.id.canada_toporama:
                setTileMap(10);
                prefs.edit().putInt("map_type", 10).commit();
                return true;
            case R.id.worldtopomap:
                setTileMap(5);
                prefs.edit().putInt("map_type", 5).commit();
                return true;
            case R.id.openstreetmap:
                setTileMap(6);
                prefs.edit().putInt("map_type", 6).commit();
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }


    /**
     * Stores the new fix, then, only while visible, updates the coordinate text, may start a
     * geocode, updates altitude and overlays, and centres the camera once or follows the fix when
     * autoCenter is on.
     */
    @Override
    public void onLocationChanged(Location location) {
        // The position is stored before the attachment and visibility checks so currentLatLng is
        // current even while hidden.
        this.currentLat = location.getLatitude();
        this.currentLng = location.getLongitude();
        currentLatLng = new LatLng(currentLat, currentLng);
        if (getActivity() == null) return;
        Context context = getContext();
        if (context == null) return;

        if (!visible)
        {

            return;
        }

        //display accuracy
        String latitudeLabel = getResources().getString(R.string.latitude_);
        String longitudeLabel = getResources().getString(R.string.linebreak_longitude);

        // rounds to one decimal place
        double accuracy = Math.round((double) location.getAccuracy() * 10.0) / 10.0;
        String accuracyUnits = " m";

        if (unitPref.equals("U.S.")) {
            accuracy = (double) Math.round(accuracy * 3.28084);
            accuracyUnits = " ft";
        }

        String latitude = formatCoordinate(currentLat, "", true);
        String longitude = formatCoordinate(currentLng, "", false);

        String accuracyAbbreviation = getResources().getString(R.string.accuracy);
        coordinatesText.setText(latitudeLabel + latitude + longitudeLabel + " " + longitude + "\n" + accuracyAbbreviation + " +/- " + accuracy + accuracyUnits);
        long currentTime = SystemClock.elapsedRealtime();
        // A geocode needs a Geocoder, a connection and more than 45000 ms since the last one; e.g.
        // after a request at 100000 ms, a fix at 130000 is skipped and one at 146000 requests
        // again.
        if (Geocoder.isPresent() && isNetworkConnected() && currentTime - lastGeocodeTime > 45000l) {
            requestGeocode(location);
            lastGeocodeTime = currentTime;
        }

        // NMEA altitude, once parsed, is used in place of the fix's own altitude.
        if (gpsAltitude != -999) {
            currentAltitude = gpsAltitude;
        } else {
            currentAltitude = location.getAltitude();
        }

        updateMapOverlays();

        if (googleMap != null) {
            // The first fix with a map ready centres at zoom 12, with the same tag-10 box check as
            // onMapReady. Later fixes only move the camera when autoCenter is on.
            if (!initialCentered) {
                int tag = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getInt("map_type", 1);
                LatLng latLng = currentLatLng;
                int zoom = 12;
                if (tag == 10) {
                    if (!isInNorthAmerica(latLng.latitude, latLng.longitude)) {
                        latLng = new LatLng(51.179513, -97.993014);//Canada - center of Canada in Manitoba
                        zoom = 4;
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setIcon(R.drawable.ic_launcher);
                        builder.setTitle(getString(R.string.location_info));
                        builder.setMessage(getString(R.string.choose_another_map));
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                    } else {
                        latLng = currentLatLng;
                    }
                }

                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));

                initialCentered = true;
            } else {
                if (autoCenter) {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLng(currentLatLng));
                }

            }

        }

    }

    /**
     * Legacy NMEA callback for versions before API 24, registered by reflection in onResume; it
     * parses the GGA altitude the same way NmeaListener does.
     */
    @Override
    public void onNmeaReceived(long arg0, String message) {
        if (!visible) return;

        if(message.contains("$GPGGA") || message.contains("$GNGGA")) {
            String[] fields = message.split(",");
            if (fields.length < 10) return;
            String altString = fields[9];
            try {
                double gpsAlt = Double.parseDouble(altString);
                gpsAltitude = gpsAlt;
            } catch (NumberFormatException e) {
            }
        }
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
     * Turns sensor readings into an azimuth and applies it either to the marker and linear compass
     * (mapOrientation 0) or to the camera bearing (mapOrientation 1). Hidden pages and a missing
     * marker view are ignored.
     */
    @Override
    public void onSensorChanged(SensorEvent event)  {
        if (!visible) return;
        if (locationMarkerView == null) return;

        long currentTime = SystemClock.elapsedRealtime();


        // Declination is computed once, only after latitude, longitude and altitude have all left
        // -999, using the wall clock time, and rounded to whole degrees.
        if (currentLat != -999 && currentLng != -999 && currentAltitude != -999 && !declinationKnown) {
            long time = (new Date()).getTime();
            geomagneticField = new GeomagneticField((float) currentLat, (float) currentLng, (float) currentAltitude, time);
            declination = Math.round(geomagneticField.getDeclination());
            declinationKnown = true;
        }

        // The rotation vector path runs only when that sensor exists and its registration
        // succeeded; otherwise the accelerometer and magnetometer path below is used.
        if (rotationSensor != null && rotationActive) {
            if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
                this.smoothedAccel = event.values.clone();
            }
            if (smoothedAccel != null) {
                float[] mRotationMatrixFromVector = new float[16];
                float[] orientation = new float[3];
                SensorManager.getRotationMatrixFromVector(mRotationMatrixFromVector, smoothedAccel);
                SensorManager.getOrientation(mRotationMatrixFromVector, orientation);
                orientationValues[1] = orientation[0];
                // Azimuth from getOrientation is in -π..π; negatives are shifted to 0..2π, e.g.
                // -0.5 rad becomes about 5.783 rad, which is about 331.4° before declination.
                if (orientationValues[1] < 0) orientationValues[1] = (float) (orientationValues[1] +
                        2 * Math.PI);


                if (mapOrientation == 0) {
                    if (headingMode.equals("trueheading") && declinationKnown) {
                        if (headingMode.equals("trueheading") && declinationKnown) {
                            float rotation = (float) (orientationValues[1] * 180 / Math.PI + declination);
                            locationMarkerView.setRotationAngle(rotation);
                            compassView.bearing = rotation;
                        }
                    } else {
                        float rotation = (float) (orientationValues[1] * 180 / Math.PI);
                        locationMarkerView.setRotationAngle(rotation);
                        compassView.bearing = rotation;
                    }
                } else {

                    // In rotating mode the marker keeps angle 0 and the camera bearing carries the
                    // heading.
                    locationMarkerView.setRotationAngle(0);
                    if (googleMap != null) {
                        if (headingMode.equals("trueheading") && declinationKnown) {
                            if (headingMode.equals("trueheading") && declinationKnown) {
                                float rotation = (float) (orientationValues[1] * 180 / Math.PI + declination);
                                // Camera rotation is limited to once per 1500 ms, while the linear
                                // compass still gets every reading.
                                if (currentTime - lastCameraRotate > 1500l) {
                                    CameraPosition.Builder newCamera = new CameraPosition.Builder(googleMap.getCameraPosition());
                                    newCamera.bearing(rotation);
                                    // Stopping the running animation lets the new bearing replace
                                    // it instead of waiting for it to end.
                                    googleMap.stopAnimation();
                                    googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(newCamera.build()));
                                    lastCameraRotate = currentTime;
                                }
                                compassView.bearing = rotation;
                            }
                        } else {
                            float rotation = (float) (orientationValues[1] * 180 / Math.PI);
                            if (currentTime - lastCameraRotate > 1500l) {
                                CameraPosition.Builder newCamera = new CameraPosition.Builder(googleMap.getCameraPosition());
                                newCamera.bearing(rotation);
                                googleMap.stopAnimation();
                                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(newCamera.build()));
                                lastCameraRotate = currentTime;
                            }
                            compassView.bearing = rotation;
                        }


                    }
                }
                compassView.invalidate();
                // Keeps this azimuth as the previous value in slot 0.
                orientationValues[0] = orientationValues[1];
            }
        } else {
            // Each sensor type is smoothed into its own array, and nothing is computed until both
            // have at least one reading.
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
                accelValues = smoothValues(event.values.clone(), accelValues);
            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
                magnetValues = smoothValues(event.values.clone(), magnetValues);
            if (accelValues == null || magnetValues == null) return;
            float[] R = new float[9];
            float[] I = new float[9];
            float[] RR = new float[9];
            // getRotationMatrix returns false when it cannot form a matrix from the readings, and
            // the event is then ignored.
            if (SensorManager.getRotationMatrix(R, I,
                    accelValues, magnetValues)) {// measured gravity and magnetic field is passed

                // Remaps the axes so the azimuth follows the top of the screen in each display
                // rotation; e.g. ROTATION_90 maps device Y to screen X and -X to screen Y.
                int displayRotation = display.getRotation();
                switch (displayRotation) {
                    case Surface.ROTATION_0:
                        RR = R.clone();
                        break;

                    case Surface.ROTATION_90:
                        SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_Y,
                                SensorManager.AXIS_MINUS_X,
                                RR);
                        break;

                    case Surface.ROTATION_180:
                        SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_MINUS_X,
                                SensorManager.AXIS_MINUS_Y,
                                RR);
                        break;

                    case Surface.ROTATION_270:
                        SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_MINUS_Y,
                                SensorManager.AXIS_X,
                                RR);
                        break;
                }

                float[] values = new float[3];

                SensorManager.getOrientation(RR, values);
                // values[0] is the azimuth in radians, normalised below exactly as in the rotation
                // vector branch.
                orientationValues[1] = values[0]; //values in radians
                if (orientationValues[1] < 0) orientationValues[1] = (float) (orientationValues[1] + 2 * Math.PI);

                if (mapOrientation == 0) {
                    if (headingMode.equals("trueheading") && declinationKnown) {
                        if (headingMode.equals("trueheading") && declinationKnown) {
                            float rotation = (float) (orientationValues[1] * 180 / Math.PI + declination);
                            locationMarkerView.setRotationAngle(rotation);
                            compassView.bearing = rotation;
                        }
                    } else {
                        float rotation = (float) (orientationValues[1] * 180 / Math.PI);
                        locationMarkerView.setRotationAngle(rotation);
                        compassView.bearing = rotation;
                    }
                } else {
                    locationMarkerView.setRotationAngle(0);
                    if (googleMap != null) {
                        if (headingMode.equals("trueheading") && declinationKnown) {
                            if (headingMode.equals("trueheading") && declinationKnown) {
                                float rotation = (float) (orientationValues[1] * 180 / Math.PI + declination);
                                if (currentTime - lastCameraRotate > 1500l) {
                                    CameraPosition.Builder newCamera = new CameraPosition.Builder(googleMap.getCameraPosition());
                                    newCamera.bearing(rotation);
                                    googleMap.stopAnimation();
                                    googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(newCamera.build()));
                                    lastCameraRotate = currentTime;
                                }
                                compassView.bearing = rotation;
                            }
                        } else {
                            float rotation = (float) (orientationValues[1] * 180 / Math.PI);
                            if (currentTime - lastCameraRotate > 1500l) {
                                CameraPosition.Builder newCamera = new CameraPosition.Builder(googleMap.getCameraPosition());
                                newCamera.bearing(rotation);
                                googleMap.stopAnimation();
                                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(newCamera.build()));
                                lastCameraRotate = currentTime;
                            }
                            compassView.bearing = rotation;
                        }
                    }
                }
                compassView.invalidate();
                orientationValues[0] = orientationValues[1];
            }
        }
    }

    /**
     * Toggles waypoint markers using the button's tag: "showing" removes them all and sets
     * "hiding"; any other tag rebuilds them from the loaded waypoints and sets "showing". Nothing
     * changes before the map exists or, when showing, before waypoints have loaded.
     */
    public void showHideMarkers(View view) {
        if (googleMap == null) return;
        String tag = (String)view.getTag();
        if (tag.equals("showing")) {
           //hide them
            if (waypointMarkers != null) {
                for (Marker marker: waypointMarkers) {
                    marker.remove();
                }
                waypointMarkers.clear();
                view.setTag("hiding");
            }

        } else {
           //show them
            if (waypoints != null) {
                DateFormat dateFormat = DateFormat.getDateTimeInstance();
                for (Waypoint waypoint: waypoints) {
                    LatLng point = new LatLng(waypoint.latitude, waypoint.longitude);
                    //store the marker
                    String latitudeString = getString(R.string.latitude_);
                    String longitudeString = getString(R.string.longitude_);
                    String latString = formatCoordinate(point.latitude, latitudeString, true);
                    String lngString = formatCoordinate(point.longitude, longitudeString, false);
                    String snippet = latString + "\n" + lngString + "}" + dateFormat.format(new Date(waypoint.timestamp));
                    Marker marker = googleMap.addMarker(new MarkerOptions().title(waypoint.name).position(point).snippet(snippet));
                    waypointMarkers.add(marker);
                }

                view.setTag("showing");
            }
        }

    }

    /**
     * Formats one coordinate after rounding it to six decimals, with dir put in front. E.g.
     * 37.77492951 rounds to 37.77493; with hemisphere letters, latitude gives "37.77493° N" and
     * longitude -122.41942 gives "122.41942° W".
     */
    private String formatCoordinate(double coordinate, String dir, boolean isLat) {
        coordinate = Math.round(coordinate * 1000000.0d) / 1000000.0d;
        if (coordinateFormat.equals("degrees")) {
            if (useNorthSouth) {
                if (coordinate < 0) {
                    if (isLat) return dir + String.valueOf(coordinate * -1) + "° S";
                    else return dir + String.valueOf(coordinate * -1) + "° W";

                }
                if (isLat) return dir + String.valueOf(coordinate) + "° N";
                else return dir + String.valueOf(coordinate) + "° E";

            } else return dir + String.valueOf(coordinate) + "°";
        }
        // The "degmin" and seconds forms use Location.convert, which writes degrees and minutes,
        // or degrees, minutes and seconds, separated by colons.
        if (coordinateFormat.equals("degmin")) {
            if (useNorthSouth) {
                if (coordinate < 0) {
                    if (isLat) return dir + Location.convert(coordinate * -1, Location.FORMAT_MINUTES) + " S";
                    else return dir + Location.convert(coordinate * -1, Location.FORMAT_MINUTES) + " W";
                }
                if (isLat) return dir + Location.convert(coordinate, Location.FORMAT_MINUTES) + " N";
                else return dir + Location.convert(coordinate, Location.FORMAT_MINUTES) + " E";
            } else return dir + Location.convert(coordinate, Location.FORMAT_MINUTES);
        }
        // Any format other than "degrees" and "degmin" lands here and uses degrees, minutes and
        // seconds.
        if (useNorthSouth) {
            if (coordinate < 0) {
                if (isLat) return dir + Location.convert(coordinate * -1, Location.FORMAT_SECONDS) + " S";
                else return dir + Location.convert(coordinate * -1, Location.FORMAT_SECONDS) + " W";
            }
            if (isLat) return dir + Location.convert(coordinate, Location.FORMAT_SECONDS) + " N";
            else return dir + Location.convert(coordinate, Location.FORMAT_SECONDS) + " E";
        } else return dir + Location.convert(coordinate, Location.FORMAT_SECONDS);

    }



}
