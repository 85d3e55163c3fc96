/*
 * Full-screen map screen that shows the device's GPS fix, a compass rose pinned to that fix, and a
 * two-tone line with distance and bearing from the map centre to the fix. Location updates feed
 * the coordinate text, a throttled address lookup and the target position. Accelerometer and
 * magnetometer readings are smoothed into an azimuth that turns both the strip compass and the
 * rose. Camera callbacks redraw the line and move the rose after each camera change. The base
 * layer is either a Google map type or a web tile overlay, chosen from a context menu and kept in
 * shared preferences. Sensor, location and NMEA listeners are registered in onResume and removed
 * in onPause, and a banner is built only when no purchase is recorded.
 */
package com.torlenex.satellitecheck;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import androidx.appcompat.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

import android.graphics.Canvas;
import android.graphics.Paint;
import java.util.ArrayList;
import java.util.Date;

import app.data.GreatCircle;
import app.data.MapUtils;
import app.data.ScaledTileProvider;
import app.data.WmsTileSource;
import util.math.sensor.filter.Interpolation;

/**
 * The activity itself is the sensor, location and map-ready listener. On releases before Android N
 * it also takes NMEA sentences directly; from N on, NmeaStatusListener forwards them here.
 */
public class MapActivity extends AppCompatActivity implements SensorEventListener, LocationListener, OnMapReadyCallback, MapLifecycleCallbacks,
        GpsStatus.NmeaListener {
    private MapView mapView;
    GoogleMap googleMap;
    /**
     * Position of the latest fix, or of the launch extras. The distance line, the rose and
     * centerMap all aim at it, and it stays null until one is known.
     */
    private LatLng targetLocation;

    private String osmTileUrl = "http://c.tile.openstreetmap.org/{z}/{x}/{y}.png";
    private String arcgisTopoUrl = "http://server.arcgisonline.com/ArcGIS/rest/services/World_Topo_Map/MapServer/tile/{z}/{y}/{x}.png";
    private String hikeBikeUrl = "https://tiles.wmflabs.org/hikebike/{z}/{x}/{y}.png";
    private String wikimediaTileUrl = "https://maps.wikimedia.org/osm-intl/{z}/{x}/{y}.png";
    private String openTopoUrl = "https://a.tile.opentopomap.org/{z}/{x}/{y}.png";
    /**
     * Unlike the templates above, this base has no tile placeholders and ends in an open BBOX
     * parameter, so it goes to WmsTileSource rather than ScaledTileProvider.
     */
    private String toporamaUrl = "http://wms.ess-ws.nrcan.gc.ca/wms/toporama_en?REQUEST=GetMap&SERVICE=wms&VERSION=1.1.1&SRS=epsg:4269&BBOX=";
    private String usgsTopoUrl = "https://basemap.nationalmap.gov/arcgis/rest/services/USGSTopo/MapServer/tile/{z}/{y}/{x}";

    /**
     * The tile layer now on the map, if any. onContextItemSelected removes it before any layer
     * change so overlays do not stack.
     */
    private TileOverlay tileOverlay;
    public SensorManager sensorManager;
    public Sensor accelerometer;
    public Sensor magnetometer;

    /**
     * Azimuths are in radians, in 0 to 2π after the wrap in onSensorChanged.
     */
    public Float[] orientation = new Float[2];   //  [0] previous azimuth, [1] current azimuth
    /**
     * Smoothed sensor vectors. Each stays null until its sensor's first reading, and a heading is
     * only computed once both exist.
     */
    public float[] gravity;
    public float[] geomagnetic;
    /**
     * Weight passed to Interpolation.interpolate for each new sample in lowPassFilter.
     */
    public float smoothingFactor = (float) .09;
    public GeomagneticField geomagneticField;
    /**
     * -999 marks "no fix yet"; onSensorChanged waits for a real latitude before computing
     * declination.
     */
    public double currentLatitude = -999, currentLongitude = -999, currentAltitude = -999;
    public String headingMode = "trueheading";
    /**
     * Whole degrees added to the magnetic azimuth in true-heading mode; computed at most once per
     * activity instance, guarded by declinationComputed.
     */
    public float magneticDeclination = 0;
    public boolean declinationComputed = false;

    public Handler handler;
    private CompassUpdater compassRunnable;
    private boolean hasMagnetometer = false;
    private TextView distanceText;
    private LinearCompassView compassView;
    private Polyline routeLine, directLine;
    /**
     * Reused two-point list, camera centre then fix, cleared and refilled on every redraw of the
     * line.
     */
    private ArrayList routePoints;
    /**
     * 0 gives kilometres in the distance label, 1 gives miles.
     */
    private int unitMode;
    private Projection projection;
    private CompassOverlay compassOverlay;
    private boolean autoCenter = false;
    private boolean hideZoomButtons = false;
    /**
     * Side of the square rose in pixels, from 124 dp. onMeasure and positionCompassView both use
     * it, so the rose is centred on the fix.
     */
    private int compassSizePx;
    View adImage;
    private TextView coordinatesText;

    /**
     * Coordinates from the launch extras; -999 means none were passed.
     */
    private double startLatitude = -999;
    private double startLongitude = -999;

    /**
     * Animates to the fix and swaps the idle listener for MapClickListener, which puts
     * CameraIdleListener back at the next idle. In that window the idle callback does not redraw
     * the line, though move callbacks still do. Does nothing until both the map and a fix exist.
     */
    public void centerMap(View view) {
        if (googleMap == null || targetLocation == null) {
            return;
        }
        googleMap.animateCamera(CameraUpdateFactory.newLatLng(targetLocation));
        googleMap.setOnCameraIdleListener(new MapClickListener(this));
    }

    private boolean isPurchased = false;
    SharedPreferences preferences;

    /**
     * Installs a web tile layer for the stored layer codes 5 to 11. It adds a new overlay without
     * removing the old one, so callers drop tileOverlay first, as onContextItemSelected does.
     * Tiles are asked for at 256 px times screen density; at density 2.0 each tile is 512 px
     * square.
     */
    private void setMapType(int type) {
        if (googleMap == null) {
            return;
        }
        float scaleDensity = getResources().getDisplayMetrics().density;
        setCreditsText(type);
        String urlString = "";
        switch (type) {
            case 5:
                urlString = arcgisTopoUrl;
                break;
            case 6:
                urlString = osmTileUrl;
                break;
            case 7:
                urlString = hikeBikeUrl;
                break;
            case 8:
                urlString = wikimediaTileUrl;
                break;
            case 9:
                urlString = openTopoUrl;
                break;
            case 10:
                urlString = toporamaUrl;
                break;
            case 11:
                urlString = usgsTopoUrl;

        }
        // MAP_TYPE_NONE stops Google's own base tiles drawing beneath the overlay.
        googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);

        TileProvider tileProvider;
        // Code 10 only covers Canada, so choosing it moves the camera to a zoom-4 view on a fixed
        // point there.
        if (type == 10) {
            tileProvider = new WmsTileSource((int) (256.0 * scaleDensity), (int) (256.0 * scaleDensity), urlString);
            LatLng canada = new LatLng(51.179513, -97.993014);
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(canada, 4));
        } else {
            tileProvider = new ScaledTileProvider((int) (256.0 * scaleDensity), (int) (256.0 * scaleDensity), urlString);
        }
        tileOverlay = googleMap.addTileOverlay(new TileOverlayOptions()
                .tileProvider(tileProvider)
                .zIndex(-1));
    }

    /**
     * Redraws the line from the camera centre to the fix and its distance and bearing label, then
     * places the rose again. Camera callbacks call this on every move. The projection is refreshed
     * first because positionCompassView converts the fix to screen pixels with it.
     */
    public void updateDistanceOverlay() {
        if (googleMap == null) {
            return;
        }
        projection = googleMap.getProjection();
        if (routeEnabled) {
            // Old polylines are removed first; otherwise every camera move would add another pair.
            if (directLine != null) {
                directLine.remove();
            }
            if (routeLine != null) {
                routeLine.remove();
            }

            if (targetLocation != null) {
                LatLng myPosition = googleMap.getCameraPosition().target;
                routePoints.clear();
                routePoints.add(myPosition);
                routePoints.add(targetLocation);

                //  wide black line underneath
                PolylineOptions lineOptions = new PolylineOptions()
                        .width((float) MapUtils.dpToPx(8.0F, this))
                        .color(Color.BLACK)
                        .addAll(routePoints);
                routeLine = googleMap.addPolyline(lineOptions);
                //  narrow red line on top
                lineOptions = new PolylineOptions()
                        .width((float) MapUtils.dpToPx(4.0F, this))
                        .color(Color.RED)
                        .addAll(routePoints);
                directLine = googleMap.addPolyline(lineOptions);
                //  calculate distance and bearing for the label

                double distance = GreatCircle.haversineDistance(targetLocation.latitude, targetLocation.longitude, myPosition.latitude, myPosition.longitude);
                // Bearing is taken from the fix toward the camera centre.
                Location markerLocation = new Location("SatelliteCheck");
                markerLocation.setLatitude(targetLocation.latitude);
                markerLocation.setLongitude(targetLocation.longitude);
                Location myLocation = new Location("center");
                myLocation.setLatitude(myPosition.latitude);
                myLocation.setLongitude(myPosition.longitude);
                // bearingTo returns -180 to 180 degrees; a result of -90 becomes 270 on the next
                // line, keeping the label within 0 to 359.
                int bearing = Math.round(markerLocation.bearingTo(myLocation));
                if (bearing < 0) bearing += 360;
                String bearingString = Interpolation.formatWithSuffix(bearing, "°");

                // The haversine distance is treated as metres and converted by MapUtils for the
                // chosen unit. The label has the distance on its first line and the bearing on its
                // second.
                String distanceLabel = unitMode == 0 ? MapUtils.metersToKilometers(distance) + " KM\n" + bearingString :
                        MapUtils.metersToMiles(distance) + " MI\n" + bearingString;
                distanceText.setText(distanceLabel);
            }


        }
        // Removing the rose lets positionCompassView add it again with fresh margins at the fix's
        // new screen point.
        removeCompassView();
        positionCompassView();

    }

    public void removeCompassView() {
        if (mapView != null && compassOverlay != null) {
            mapView.removeView(compassOverlay);
        }
    }

    /**
     * Sets up views, sensors, the location manager and the map view, and seeds the screen from any
     * coordinates in the launch extras. It then decides from the stored purchase state whether to
     * build the banner.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features have to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.map_activity_layout);

        compassOverlay = new CompassOverlay(this);
        coordinatesText = (TextView) findViewById(R.id.my_cooridnates);
        uiHandler = new Handler();
        adStarter = new AdStarter(this, null);
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Any value other than the two known strings leaves unitMode as it was, 0 on a fresh
        // instance.
        unitPref = preferences.getString("unit_pref", "U.S.");

        if (unitPref.equals("S.I.")) {
            unitMode = 0;
        } else if (unitPref.equals("U.S.")) {
            unitMode = 1;
        }


        distanceText = (TextView) findViewById(R.id.distance_report);
        compassView = (LinearCompassView) findViewById(R.id.linear_compass);
        DisplayMetrics dMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dMetrics);
        routePoints = new ArrayList<>();

        // Both slots start at zero so the Float array holds no nulls before the first sensor
        // reading.
        orientation[1] = (float) 0.0;
        orientation[0] = (float) 0.0;

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // Without a magnetometer no heading is ever computed; onResume then shows the rose anyway.
        if (magnetometer != null) {
            hasMagnetometer = true;
        }

        // A long press on the layers button opens the layer menu handled by onContextItemSelected.
        registerForContextMenu(findViewById(R.id.map_layers_button));
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            startLatitude = bundle.getDouble("latitude", -999);
            startLongitude = bundle.getDouble("longitude", -999);
        }
        int sizeDp = 124;
        compassSizePx = MapUtils.dpToPx(sizeDp, this);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // OnNmeaMessageListener exists from Android N; earlier releases use the activity's own
        // GpsStatus.NmeaListener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            nmeaListener = new NmeaStatusListener(this);
        }

        mapView = (MapView) findViewById(R.id.map_view);
        mapView.onCreate(savedInstanceState);
        // onMapReady arrives later. Until then googleMap is null and the map-dependent methods
        // return early.
        mapView.getMapAsync(this);
        gpsHandler = new GpsStatusHandler(this);

        // A launch position is treated as a first fix: it sets the target and fills the coordinate
        // text before GPS reports. The map branch of onLocationChanged is skipped here because the
        // map is not ready, so onMapReady does the first centring.
        if (startLatitude != -999) {
            targetLocation = new LatLng(startLatitude, startLongitude);
            Location location = new Location("SatelliteCheck");
            location.setLatitude(startLatitude);
            location.setLongitude(startLongitude);
            onLocationChanged(location);
        }

        // Either the stored purchase flag or any row in DONATIONTABLE counts as purchased.
        SharedPreferences purchaseSharedPreferences = getSharedPreferences("purchase_pref", MODE_PRIVATE);
        isPurchased = purchaseSharedPreferences.getBoolean("appIsPurchased", false);

        //  ad package

        SQLiteDatabase db = openOrCreateDatabase("donationDb", SQLiteDatabase.OPEN_READWRITE, null);
        // Creating the table if it is absent lets the count below run on a first launch.
        db.execSQL("CREATE TABLE IF NOT EXISTS DONATIONTABLE (Donation Integer);");

        Cursor cursor = db.rawQuery("SELECT * FROM DONATIONTABLE", null);
        int results = cursor.getCount();
        if (results > 0) {
            isPurchased = true;
        }
        cursor.close();
        db.close();
        // end ad package


        if (!isPurchased) {
            // Create an ad.
            adView = new AdView(this);
            adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            adView.setAdSize(AdSize.BANNER);

            // Add the AdView to the view hierarchy.
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.ad_layout);
            // The banner is only built here, so adView stays null for purchased installs. Every
            // later use is guarded by a null check or by isPurchased.
            layout.addView(adView);

            adImage = (View) findViewById(R.id.ad_image);
            adImage.setOnClickListener(new AdClickListener(this));
            // Listen for ad load events.
            adView.setAdListener(new AdLoadListener(this));

        }


        if (adImage != null && isPurchased) {
            adImage.setClickable(false);
            adImage.setVisibility(View.GONE);
        }

        super.onCreate(savedInstanceState);
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.map_activity_context_menu, menu);
    }

    /**
     * Applies and stores the chosen layer. Google types are saved under map_type as their
     * GoogleMap constants (values 1 to 4), tile layers as codes 5 to 11, and onMapReady tells them
     * apart with its <= 4 test. Returns true with no change while the map is not ready.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        if (googleMap == null) {
            return true;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Removed before every choice, so a Google type shows with no tile layer left on top.
        if (tileOverlay != null) {
            tileOverlay.remove();
        }

        switch (item.getItemId()) {
            case R.id.google_map_satellite:
                googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                // commit writes synchronously, so the type is stored before the method returns.
                preferences.edit().putInt("map_type", GoogleMap.MAP_TYPE_HYBRID).commit();
                // -1 has no case in setCreditsText, so the credit line is cleared for Google's own
                // maps.
                setCreditsText(-1);
                return true;
            case R.id.google_map:
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                preferences.edit().putInt("map_type", GoogleMap.MAP_TYPE_NORMAL).commit();
                setCreditsText(-1);
                return true;
            case R.id.google_map_terrain:
                googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                preferences.edit().putInt("map_type", GoogleMap.MAP_TYPE_TERRAIN).commit();
                setCreditsText(-1);
                return true;
            case R.id.canada_toporama:
                setMapType(10);
                Interpolation.putInt(preferences, "map_type", 10);
                return true;
            case R.id.worldtopomap:
                setMapType(5);
                Interpolation.putInt(preferences, "map_type", 5);
                return true;
            case R.id.openstreetmap:
                setMapType(6);
                Interpolation.putInt(preferences, "map_type", 6);
                return true;
            case R.id.hikebikemap:
                setMapType(7);
                Interpolation.putInt(preferences, "map_type", 7);
                return true;
            case R.id.opentopomap:
                setMapType(9);
                Interpolation.putInt(preferences, "map_type", 9);
                return true;
            case R.id.usgs:
                setMapType(11);
                Interpolation.putInt(preferences, "map_type", 11);
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Warns once per creation when no network is connected, since both the Google map and the tile
     * layers load over the network.
     */
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (!isNetworkAvailable()) {

            AlertDialog.Builder alertadd = new AlertDialog.Builder(MapActivity.this);
            alertadd.setIcon(R.drawable.ic_launcher);
            alertadd.setTitle(R.string.app_name);
            alertadd.setMessage(R.string.internet_required);
            alertadd.setPositiveButton("OK", new DialogOkListener(this));
            alertadd.show();
        }
    }

    LocationLookupTask locationTask;
    private long lastLocationTime = 0;


    /**
     * Handles both GPS fixes and the fix made up from the launch extras in onCreate. It rewrites
     * the coordinate text, starts at most one address lookup per 45 s and picks an altitude. It
     * then moves the target, redraws the line and centres the map on the first fix only.
     */
    @Override
    public void onLocationChanged(Location location) {

        currentLatitude = location.getLatitude();
        currentLongitude = location.getLongitude();
        String coordString = getResources().getString(R.string.latitude_);
        String coordLongitude = getResources().getString(R.string.linebreak_longitude);
        double accuracy = location.getAccuracy();

        String units = " m";

        // Accuracy is rounded to 0.1 m, then for U.S. units turned into whole feet: 4.26 m becomes
        // 4.3 m, then 14 ft (4.3 × 3.28084 = 14.1).
        accuracy = Math.round(accuracy * 10) / 10.0;
        if (unitPref.equals("U.S.")) {
            units = " ft";
            accuracy = Math.round(accuracy * 3.28084);
        }

        String coord1 = formatCoordinate(currentLatitude, "");
        String coord2 = formatCoordinate(currentLongitude, "");

        String accuracyLabel = getResources().getString(R.string.accuracy);
        coordString = coordString + coord1 + coordLongitude + " " + coord2 + "\n" + accuracyLabel + " +/- " + accuracy + units;
        coordinatesText.setText(coordString);

        long now = SystemClock.elapsedRealtime();  //  does not change if phone time changed by user
        if (now - lastLocationTime > 45000) {  // ensure only one execution every 45 seconds
            // lastLocationTime starts at 0, so the first fix starts a lookup whenever the device
            // has been up for more than 45 s.
            locationTask = new LocationLookupTask(this, this);
            locationTask.execute(location);
            lastLocationTime = now;
        }

        // Once any GGA altitude has been parsed from NMEA, it replaces the Location's altitude.
        if (nmeaAltitude != -999) {
            currentAltitude = nmeaAltitude;
        } else {
            currentAltitude = location.getAltitude();
        }

        targetLocation = new LatLng(currentLatitude, currentLongitude);
        updateDistanceOverlay();

        if (googleMap != null) {
            // Only the first fix after the map is ready sets zoom 12. Later fixes move the camera
            // only when auto-centre is on, and then keep the user's zoom.
            if (!mapCentered) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                int type = preferences.getInt("map_type", 1);
                LatLng center = targetLocation;
                int zoom = 12;
                if (type == 10) {   //  toporama map.  check location and alert user if outside bounds
                    // A fix at latitude 40 fails the box (south of 41.755615), so the camera goes
                    // to the zoom-4 fallback and the dialog asks for another layer.
                    if (!isInCanada(center.latitude, center.longitude)) {
                        center = new LatLng(51.179513, -97.993014);
                        zoom = 4;
                        AlertDialog.Builder alertadd = new AlertDialog.Builder(MapActivity.this);
                        alertadd.setIcon(R.drawable.ic_launcher);
                        alertadd.setTitle(getString(R.string.location_info));
                        alertadd.setMessage(getString(R.string.choose_another_map));
                        DialogInterface.OnClickListener listener = new DialogOkListener(this);
                        alertadd.setPositiveButton("OK", listener);
                        alertadd.show();
                    }
                }
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(center, zoom));
                mapCentered = true;
            } else if (autoCenter) {
                googleMap.animateCamera(CameraUpdateFactory.newLatLng(targetLocation));
            }
        }
    }

    /**
     * Posts the banner request to the UI handler once per instance. The isPurchased check matters
     * because adView exists only for unpurchased installs.
     */
    @Override
    protected void onStart() {

        super.onStart();
        if (!adRequested && !isPurchased) {
            uiHandler.post(adStarter);
        }


    }

    /**
     * True only when an active network exists and reports itself connected; null active info means
     * no network.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private String unitPref = "U.S.";
    private boolean mapCentered = false;
    private boolean routeEnabled = true;
    private String coordinateFormat = "degrees";  // degrees/degmin/degminsec
    private NmeaStatusListener nmeaListener;
    /**
     * -999 until a GGA sentence yields an altitude.
     */
    public double nmeaAltitude = -999;
    Handler gpsHandler;


    /**
     * Keeps the map, wires the three camera callbacks to updateDistanceOverlay, restores the
     * stored layer and turns off Google's built-in compass, zoom and toolbar controls. When the
     * screen was opened with coordinates, the first centring happens here, because onCreate's call
     * to onLocationChanged ran before the map existed.
     */
    @Override
    public void onMapReady(final GoogleMap map) {

        googleMap = map;
        map.setOnCameraIdleListener(new CameraIdleListener(this));
        map.setOnCameraMoveListener(new CameraIdleListener(this));
        map.setOnCameraMoveStartedListener(new CameraIdleListener(this));

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The default 1 is MAP_TYPE_NORMAL. Values up to 4 are GoogleMap constants passed straight
        // through; larger ones are tile-layer codes for setMapType.
        int mapType = preferences.getInt("map_type", 1);
        if (mapType <= 4) {
            map.setMapType(mapType);
        } else {
            setMapType(mapType);
        }
        setCreditsText(mapType);
        UiSettings uiSettings = map.getUiSettings();
        uiSettings.setCompassEnabled(false);
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setMapToolbarEnabled(false);



        DisplayMetrics dMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dMetrics);

        int height = dMetrics.heightPixels;
        int width = dMetrics.widthPixels;
        if (startLatitude != -999) {
            LatLng center = targetLocation;
            int zoom = 12;
            // Same Canada check, fallback view and dialog as the first centring in
            // onLocationChanged.
            if (mapType == 10) {
                if (!isInCanada(center.latitude, center.longitude)) {
                    center = new LatLng(51.179513, -97.993014);
                    zoom = 4;
                    AlertDialog.Builder alertadd = new AlertDialog.Builder(MapActivity.this);
                    alertadd.setIcon(R.drawable.ic_launcher);
                    alertadd.setTitle(getString(R.string.location_info));
                    alertadd.setMessage(getString(R.string.choose_another_map));
                    DialogInterface.OnClickListener listener = new DialogOkListener(this);
                    alertadd.setPositiveButton("OK", listener);
                    alertadd.show();
                }
            }
            updateDistanceOverlay();
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(center, zoom));
            mapCentered = true;
        }
    }

    /**
     * Tests a rectangle of latitude and longitude, not the border, so points inside the box but
     * outside the country still pass. (45.5, -73.6) passes; (40.0, -100.0) fails on latitude. The
     * eastern edge is exclusive and the other three inclusive.
     */
    private boolean isInCanada(double latitude, double longitude) {
        // Canada bounds:
        // N: 83.076256
        // W: -141.040384
        // E: -52.689889
        // S: 41.755615
        return latitude <= 83.076256 && latitude >= 41.755615 && longitude >= -141.040384 && longitude < -52.689889;
    }

    /**
     * Codes without a case, such as -1 from the Google menu items, or 8, clear the label.
     */
    public void setCreditsText(int type) {
        TextView creditsTextView = (TextView) findViewById(R.id.credits);
        switch (type) {
            case 5:
                creditsTextView.setText("© OpenStreetMap contributors | ESRI");
                break;
            case 6:
                creditsTextView.setText("© OpenStreetMap contributors");
                break;
            case 7:
                creditsTextView.setText("© OpenStreetMap contributors | ESRI");
                break;
            case 9:
                creditsTextView.setText("© OSM contributors | OpenTopoMap (CC-BY-SA)");
                break;
            case 10:
                creditsTextView.setText("© Government of Canada | Toporama");
                break;
            case 11:
                creditsTextView.setText("© US Government, National Map | ESRI");
                break;
            default:
                creditsTextView.setText("");
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
    }

    @Override
    public void onProviderEnabled(String s) {
    }

    @Override
    public void onProviderDisabled(String s) {
    }

    /**
     * Keeps only GGA sentences from GPS-only or combined talkers. It takes the tenth
     * comma-separated field, which GGA uses for altitude above mean sea level: in
     * "$GNGGA,t,lat,N,lon,E,1,09,0.8,312.4,M" that is 312.4. Sentences with fewer than ten fields
     * are dropped, and an empty or non-numeric field leaves the last altitude unchanged.
     */
    @Override
    public void onNmeaReceived(long timestamp, String s) {

        if (!s.contains("$GPGGA") && !s.contains("$GNGGA")) {
            return;
        }
        String[] tokens = s.split(",");
        if (tokens.length < 10) {
            return;
        }
        String altitude = tokens[9];
        try {
            nmeaAltitude = Double.parseDouble(altitude);
        } catch (NumberFormatException e) {
        }
    }

    LocationManager locationManager;

    /**
     * Undoes onResume's registrations with the same version split: sensor listener, GPS updates
     * and whichever NMEA listener this release uses.
     */
    @Override
    public void onPause() {

        if (mapView != null) {
            mapView.onPause();
        }

        if (adView != null) {
            adView.pause();
        }
        sensorManager.unregisterListener(this);

        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }
        locationManager.removeUpdates(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locationManager.removeNmeaListener(nmeaListener);
        } else {
            locationManager.removeNmeaListener(this);
        }
        super.onPause();
    }

    /**
     * Registers GPS, NMEA and sensor listeners and reads every display preference again, since
     * settings may have changed while the screen was paused. The map bearing is reset so north is
     * up.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mapView != null) {
            mapView.onResume();
        }

        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }

        try {
            // Zero minimum time and distance ask for every GPS fix. Without location permission
            // the SecurityException is swallowed, the NMEA listener is not added and no fixes
            // arrive.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locationManager.addNmeaListener(nmeaListener);
            } else {
                locationManager.addNmeaListener(this);
            }
        } catch (SecurityException e) {
        }

        String units = preferences.getString("unit_pref", "U.S.");
        unitPref = units;
        if (units.equals("S.I.")) {
            unitMode = 0;
        } else if (units.equals("U.S.")) {
            unitMode = 1;
        }

        coordinateFormat = preferences.getString("coordinate_pref", "degrees");

        hideZoomButtons = preferences.getBoolean("hide_zoom_buttons", false);
        if (hideZoomButtons) {
            findViewById(R.id.zoom_holder).setVisibility(View.GONE);
        } else {
            findViewById(R.id.zoom_holder).setVisibility(View.VISIBLE);
        }

        // Without a magnetometer onSensorChanged never shows the rose, so it is made visible here
        // with its heading still at 0.
        if (!hasMagnetometer) {
            compassOverlay.show();
        }

        if (adView != null) {
            adView.resume();
        }

        autoCenter = preferences.getBoolean("auto_center", false);
        boolean animate = preferences.getBoolean("map_animations", true);

        if (googleMap != null) {
            CameraPosition currentPosition = googleMap.getCameraPosition();
            // Bearing 0 turns the map north-up while keeping its target and zoom.
            CameraPosition newPosition = new CameraPosition.Builder(currentPosition).bearing(0).build();
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(newPosition));
        }

        int sdkInt = Build.VERSION.SDK_INT;
        // The compass strip and rose follow the accelerometer and magnetometer; onPause stops them.
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);

        // A fresh handler and CompassUpdater start redrawing the rose every 100 ms. onDestroy
        // removes the updater through these fields.
        handler = new Handler();
        compassRunnable = new CompassUpdater(this);
        handler.postDelayed(compassRunnable, 0);
    }

    /*
    * Event-driven listener for compass and accelerometer
    * */

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Each reading updates one smoothed vector. Once both exist, they give a rotation matrix,
        // remapped for the screen rotation, whose azimuth sets the heading of both compass views.
        if (compassOverlay == null) {
            return;
        }

        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // The clone gives the filter its own array, since the first sample is kept as the
            // filter state and later samples are written into it.
            gravity = lowPassFilter(event.values.clone(), gravity);
        }

        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            geomagnetic = lowPassFilter(event.values.clone(), geomagnetic);
        }

        if (gravity != null && geomagnetic != null) {
            float Rq[] = new float[9];
            float I[] = new float[9];
            float correctedRq[] = new float[9];
            // getRotationMatrix returns false when the readings give no usable matrix, for example
            // in free fall; the views then keep their last heading.
            boolean success = SensorManager.getRotationMatrix(Rq, I, gravity, geomagnetic);

            if (success) {

                // Remapping keeps the azimuth measured toward the top of the screen when the
                // display turns; at ROTATION_90 the device Y axis becomes the new X axis.
                int rotation = getWindowManager().getDefaultDisplay().getRotation();
                switch (rotation) {
                    case Surface.ROTATION_0:
                        correctedRq = Rq.clone();  //  natural orientation needs no remapping
                        break;
                    case Surface.ROTATION_90:
                        SensorManager.remapCoordinateSystem(Rq, SensorManager.AXIS_Y,
                                SensorManager.AXIS_MINUS_X, correctedRq);
                        break;
                    case Surface.ROTATION_180:
                        SensorManager.remapCoordinateSystem(Rq, SensorManager.AXIS_MINUS_X,
                                SensorManager.AXIS_MINUS_Y, correctedRq);
                        break;
                    case Surface.ROTATION_270:
                        SensorManager.remapCoordinateSystem(Rq, SensorManager.AXIS_MINUS_Y,
                                SensorManager.AXIS_X, correctedRq);
                        break;
                }

                float[] values = new float[3];
                SensorManager.getOrientation(correctedRq, values);
                // getOrientation gives azimuth in -π to π; -π/2 becomes 3π/2 below, shown as 270°.
                orientation[1] = values[0];
                if (orientation[1] < 0) {  //  map azimuth into 0..2π
                    orientation[1] = (float) (orientation[1] + 2.0f * Math.PI);
                }

                //  compute declination once, when the first fix is known

                if (currentLatitude != -999
                        && !declinationComputed) {
                    // Declination depends on the date, so the current time is passed. It is
                    // rounded to whole degrees: -13.6 becomes -14.
                    long timeStamp = new Date().getTime();
                    geomagneticField = new GeomagneticField((float) currentLatitude, (float) currentLongitude, (float) currentAltitude, timeStamp);
                    magneticDeclination = Math.round(geomagneticField.getDeclination());
                    declinationComputed = true;
                }

                if (headingMode.equals("trueheading") && !(currentLatitude > 100)) {
                    if (headingMode.equals("trueheading") && currentLatitude < 100) {
                        // Radians become degrees before declination is added: azimuth π/2 with
                        // declination -14 gives 76°.
                        compassView.bearing = (float) ((float) (orientation[1] * 180.0f) / Math.PI + magneticDeclination);
                        compassOverlay.heading = (float) ((float) (orientation[1] * 180.0f) / Math.PI + magneticDeclination);
                    }
                } else {
                    compassView.bearing = (float) ((float) (orientation[1] * 180.0f) / Math.PI);
                    compassOverlay.heading = (float) ((float) (orientation[1] * 180.0f) / Math.PI);
                }

                compassView.invalidate();
                compassOverlay.show();
                orientation[0] = orientation[1];
            }
        }
    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * The first call returns the new sample itself as the state. Later calls replace each
     * component in place with Interpolation.interpolate of the new and previous values, weighted
     * by smoothingFactor, and return that same array.
     */
    protected float[] lowPassFilter(float[] input, float[] output) {
        if (output == null) {
            return input;
        }
        for (int i = 0; i < input.length; i++) {
            output[i] = Interpolation.interpolate(input[i], output[i], smoothingFactor, output[i]);
        }
        return output;
    }

    AdView adView;

    /**
     * A host activity has to pass MapView its lifecycle calls; this one hands on the state bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }


    /**
     * Releases the map view, the banner, the rose redraw loop and any pending address lookup. A
     * NullPointerException from map teardown is swallowed so the rest of the cleanup still runs.
     */
    @Override
    public void onDestroy() {

        if (mapView != null) {
            try {
                mapView.onDestroy();
            } catch (NullPointerException e) {
            }
        }

        if (adView != null) {
            adView.destroy();
        }
        if (handler != null && compassRunnable != null) {
            handler.removeCallbacks(compassRunnable, null);
        }

        if (locationTask != null) {
            locationTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Puts the rose's top-left corner half its size up and left of the fix's screen point, so the
     * rose is centred on the fix. With compassSizePx 372 and the fix at (540, 960) the margins are
     * top 774 and left 354. It uses the projection set by updateDistanceOverlay.
     */
    public void positionCompassView() {
        if (googleMap == null || mapView == null || targetLocation == null || compassOverlay == null) {
            return;
        }
        Point point = projection.toScreenLocation(targetLocation);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = point.y - compassSizePx / 2;
        params.leftMargin = point.x - compassSizePx / 2;
        compassOverlay.setLayoutParams(params);
        // The view is added only when it has no parent, so repeated calls update the layout params
        // without adding it twice.
        if (compassOverlay.getParent() == null) {
            mapView.addView(compassOverlay);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        if (mapView != null) {
            mapView.onLowMemory();
        }
    }


    /**
     * "degrees" rounds to six decimals: 45.1234567 becomes 45.123457°. "degmin" and any other
     * value use Location.convert, which gives D:M.MMMMM or D:M:S.SSSSS strings. The label is then
     * joined on with Interpolation.appendLabel.
     */
    private String formatCoordinate(double d, String label) {
        String result;
        if (coordinateFormat.equals("degrees")) {
            d = Math.round(d * 1000000);
            d = d / 1000000;
            result = String.valueOf(d) + "°";
        } else if (coordinateFormat.equals("degmin")) {
            result = Location.convert(d, Location.FORMAT_MINUTES);
        } else {
            result = Location.convert(d, Location.FORMAT_SECONDS);
        }
        result = Interpolation.appendLabel(label, result);
        return result;
    }

    /* Ad package */

    Handler uiHandler;
    /**
     * Set by AdStarter when it runs, so onStart requests the banner at most once per instance.
     */
    boolean adRequested = false;

    Runnable adStarter;

    /** Every camera change redraws the distance line and moves the compass rose with the map. */
    static class CameraIdleListener implements GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraMoveListener,
            GoogleMap.OnCameraMoveStartedListener {
        private final MapActivity activity;

        CameraIdleListener(MapActivity activity) {
            this.activity = activity;
        }

        /**
         * All three callbacks do the same redraw, so the line follows the camera during a gesture,
         * not only when it stops.
         */
        @Override
        public void onCameraIdle() {
            activity.updateDistanceOverlay();
        }

        @Override
        public void onCameraMove() {
            activity.updateDistanceOverlay();
        }

        @Override
        public void onCameraMoveStarted(int reason) {
            activity.updateDistanceOverlay();
        }
    }

    /** After centring on the fix, the first idle camera hands back to the usual listener. */
    static class MapClickListener implements GoogleMap.OnCameraIdleListener {
        private final MapActivity activity;

        MapClickListener(MapActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onCameraIdle() {
            // Puts a fresh CameraIdleListener in its own place, so it only acts once per
            // centerMap.
            activity.googleMap.setOnCameraIdleListener(new CameraIdleListener(activity));
        }
    }

    /** The compass rose drawn over the map at the fix: a ring with a needle turned to heading. */
    static class CompassOverlay extends View {
        public float heading;
        private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint needle = new Paint(Paint.ANTI_ALIAS_FLAG);

        CompassOverlay(MapActivity activity) {
            super(activity);
            ring.setStyle(Paint.Style.STROKE);
            ring.setStrokeWidth(MapUtils.dpToPx(3, activity));
            ring.setColor(Color.BLACK);
            needle.setColor(Color.RED);
            needle.setStrokeWidth(MapUtils.dpToPx(4, activity));
            setVisibility(INVISIBLE);
        }

        /** Shown once the heading can be drawn. */
        public void show() {
            setVisibility(VISIBLE);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The measure spec is ignored. The rose is always compassSizePx square, which
            // positionCompassView's half-size offset relies on.
            int size = ((MapActivity) getContext()).compassSizePx;
            setMeasuredDimension(size, size);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // For a 372 px view c is 186: the ring radius is 148.8 px, and the needle runs 139.5
            // px from the centre toward the top, turned clockwise by heading degrees.
            float c = getWidth() / 2f;
            canvas.drawCircle(c, c, c * 0.8f, ring);
            canvas.save();
            canvas.rotate(heading, c, c);
            canvas.drawLine(c, c, c, c * 0.25f, needle);
            canvas.restore();
        }
    }

    /** Redraws the compass rose ten times a second while the screen is shown. */
    static class CompassUpdater implements Runnable {
        private final MapActivity activity;

        CompassUpdater(MapActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Posts itself again every 100 ms, so the loop runs until onDestroy removes it from
            // the handler.
            activity.compassOverlay.invalidate();
            activity.handler.postDelayed(this, 100);
        }
    }

    /** Requests the banner once the screen has started. */
    static class AdStarter implements Runnable {
        private final MapActivity activity;

        AdStarter(MapActivity activity, Object unused) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // The flag is set before loading, so a later onStart does not post another request.
            activity.adRequested = true;
            activity.adView.loadAd(new com.google.android.gms.ads.AdRequest.Builder().build());
        }
    }

    /** The notice dialogs only close. */
    static class DialogOkListener implements DialogInterface.OnClickListener {
        DialogOkListener(MapActivity activity) {
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    /** NMEA sentences go to the activity's GGA altitude reader. */
    static class NmeaStatusListener implements android.location.OnNmeaMessageListener {
        private final MapActivity activity;

        NmeaStatusListener(MapActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onNmeaMessage(String message, long timestamp) {
            // The arguments are reordered to the older (timestamp, message) form.
            activity.onNmeaReceived(timestamp, message);
        }
    }

    /** The main-thread handler the screen keeps for GPS status work. */
    static class GpsStatusHandler extends Handler {
        GpsStatusHandler(MapActivity activity) {
            // Bound to the main looper, so posted work runs on the UI thread.
            super(android.os.Looper.getMainLooper());
        }
    }

    /** Looks up the address of the fix with the platform Geocoder and shows it under the coordinates. */
    static class LocationLookupTask extends android.os.AsyncTask<Location, Void, String> {
        private final MapActivity activity;

        LocationLookupTask(MapActivity activity, Context context) {
            this.activity = activity;
        }

        /**
         * Runs on a background thread, since Geocoder lookups can block on the network. I/O errors
         * or invalid coordinates yield null.
         */
        @Override
        protected String doInBackground(Location... locations) {
            try {
                java.util.List<android.location.Address> addresses = new android.location.Geocoder(activity)
                        .getFromLocation(locations[0].getLatitude(), locations[0].getLongitude(), 1);
                if (addresses != null && !addresses.isEmpty() && addresses.get(0).getMaxAddressLineIndex() >= 0) {
                    return addresses.get(0).getAddressLine(0);
                }
            } catch (java.io.IOException | IllegalArgumentException e) {
                // No address for this fix.
            }
            return null;
        }

        @Override
        protected void onPostExecute(String address) {
            TextView addressView = activity.findViewById(R.id.reverse_geocoded);
            if (address != null && addressView != null) addressView.setText(address);
        }
    }
}
