/*
 * Shows a full-screen map that guides the user from their current position toward a waypoint
 * passed in the starting intent. The device heading appears as a rotating arrow overlay and on a
 * linear compass strip. GPS fixes from LocationManager set currentLocation, and NMEA GGA sentences
 * supply a preferred altitude. Compass sensors or the GPS bearing then rotate either the arrow or
 * the whole camera, depending on the map-orientation setting. Every camera move calls
 * refreshOverlays, which projects the arrow back onto the screen and redraws the optional
 * measuring line. Settings live in default shared preferences, read in onResume, and saved
 * waypoints load from SQLite in the background and appear as markers.
 */
package com.torlenex.satellitecheck;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import app.data.GreatCircle;
import app.data.MapUtils;
import app.data.PulseArrowView;
import app.data.ScaledTileProvider;
import app.data.WmsTileSource;
import app.data.Waypoint;
import app.data.WaypointDatabase;

/**
 * Implements the map, location, sensor and marker callbacks itself, so one instance is registered
 * with GoogleMap, LocationManager and SensorManager at once. The fields below are shared by all
 * those callbacks and by the settings dialog, with no locking.
 */
public class MapActivityNavigateWaypoint extends androidx.appcompat.app.AppCompatActivity implements
        OnMapReadyCallback, LocationListener, SensorEventListener, GpsStatus.NmeaListener, GoogleMap
        .InfoWindowAdapter, GoogleMap.OnMarkerDragListener, GoogleMap.OnInfoWindowClickListener,
        GoogleMap.OnMarkerClickListener, OnMapsSdkInitializedCallback {

    /**
     * Set once the first camera framing has happened, either in onMapReady from the intent
     * location or on the first GPS fix in onLocationChanged; after that, fixes no longer reframe
     * the camera.
     */
    private boolean initialCameraSet = false;
    /**
     * Pixel size of the arrow view, set in onCreate from 124 dp; updateMarkerPosition subtracts
     * half of it so the view's centre lands on the location.
     */
    private int markerSize;
    /**
     * Location passed in the intent; -999 means not supplied, a value outside any valid
     * coordinate, and onMapReady only frames the camera when the latitude differs from it.
     */
    private double intentLatitude = -999;
    private double intentLongitude = -999;


    /* Location-specific variables */
    private LatLng currentLocation;
    /**
     * Accuracy in meters of the latest fix; -9999 marks that no fix has arrived yet.
     */
    private float locationAccuracy = -9999;


    /* Settings held in shared preferences */
    private int unitSystem = 0;  // 0 means S.I., 1 means U.S.
    /**
     * Chooses the formatCoordinate style: "degrees" for decimal degrees, "degmin" for degrees and
     * minutes, and any other value for degrees, minutes and seconds.
     */
    private String coordinateFormat = "degrees";
    /**
     * 0 means no measuring, 1 draws a live line from the screen centre to the current location in
     * refreshOverlays, and 2 shows two draggable end markers set up by startMeasuring.
     */
    private int measureTool = 0;
    public boolean mapAnimations = true;
    /**
     * The larger of the screen's pixel width and height, stored in onCreate.
     */
    private float maxMapDimension;
    private float displayDensity = 1.0f;
    /**
     * Tile URL templates for the overlay map types, with zoom and tile index placeholders for the
     * providers built in applyMapType; the placeholder order differs between services, so each
     * template keeps its own.
     */
    private String worldTopoUrl = "https://server.arcgisonline.com/ArcGIS/rest/services/World_Topo_Map/MapServer/tile/{z}/{y}/{x}.png";
    private String osmUrl = "https://c.tile.openstreetmap.org/{z}/{x}/{y}.png";
    private String cyclosmUrl = "https://a.tile-cyclosm.openstreetmap.fr/cyclosm/{z}/{x}/{y}.png";
    private String wikimediaUrl = "https://maps.wikimedia.org/osm-intl/{z}/{x}/{y}.png";
    private String opentopoUrl = "https://a.tile.opentopomap.org/{z}/{x}/{y}.png";
    /**
     * WMS request that ends at "BBOX=" with no box filled in; applyMapType hands it to
     * WmsTileSource rather than the XYZ tile provider.
     */
    private String canvecUrl = "https://maps.geogratis.gc.ca/wms/canvec_en?TRANSPARENT=FALSE&VERSION=1.1.1&SERVICE=WMS&REQUEST=GetMap&LAYERS=canvec&STYLES=default&SRS=epsg:4269&BBOX=";
    private String usgsUrl = "https://basemap.nationalmap.gov/arcgis/rest/services/USGSTopo/MapServer/tile/{z}/{y}/{x}";

    private MapView mapView;
    private GoogleMap googleMap;
    /**
     * Projection cached by the last refreshOverlays call; updateMarkerPosition reads it instead of
     * asking the map, so it is only current when refreshOverlays has just set it.
     */
    private Projection projection;
    /**
     * Custom view laid over mapView to show the heading arrow; it is created in onMapReady, so the
     * sensor and location handlers that can run earlier check it for null.
     */
    private PulseArrowView directionMarker;
    /**
     * Main-thread handler created in onResume when the magnet compass is chosen; onDestroy uses it
     * to cancel a sensorRegistrar that has not run yet.
     */
    public Handler mainHandler;
    private SensorRegistrationTask sensorRegistrar;


    /* Fields for use when measuring distances on the map */
    private Polyline measureLine;
    /**
     * Red inner stroke drawn over the black measureLine while tool 1 is on, giving an outlined
     * line; for tool 2, measureLine alone is the line between the draggable markers.
     */
    private Polyline measureLineInner;
    /**
     * Draggable end markers of tool 2; onMarkerDrag and onMarkerDragEnd read their positions to
     * redraw measureLine and the distance.
     */
    private Marker measureStartMarker;
    private Marker measureEndMarker;
    /**
     * Reused two-point list for tool 1: the camera target first, then the current location.
     */
    private ArrayList<LatLng> measurePoints;
    /**
     * Shows the distance, plus the bearing for tool 1, in kilometers or miles depending on
     * unitSystem.
     */
    private TextView distanceReport;

    /* Linear compass readout */
    private LinearCompassView compassView;

    /* ArrayList retaining all the loaded waypoints */
    private Waypoint[] savedWaypoints;
    /**
     * Markers currently shown for saved waypoints, filled by WaypointLoader and showHideMarkers
     * and emptied when they are hidden; onMapReady creates the list just before starting the
     * loader.
     */
    private ArrayList<Marker> waypointMarkers;

    /**
     * The single tile overlay for map types 5 to 11; onContextItemSelected removes it before
     * another type is applied.
     */
    private TileOverlay tileOverlay;

    /* Device Specific Sensory fields */
    public SensorManager sensorManager;
    public Sensor accelerometer;
    public Sensor magnetometer;
    private Sensor rotationSensor;
    /**
     * Low-pass filtered accelerometer and magnetometer readings; each stays null until its first
     * event, which smoothValues then stores unfiltered.
     */
    public float[] accelerometerValues;
    public float[] magnetometerValues;
    /**
     * Built once in onSensorChanged, when a full position is known, to derive magneticDeclination.
     */
    public GeomagneticField geomagneticField;


    /**
     * Azimuth in radians, normalised to the range 0 to 2π; index 1 holds the newest value and
     * index 0 the previous one, copied over at the end of each sensor update.
     */
    public Float[] orientationAngles = new Float[2];
    private boolean rotationSensorRegistered = false;
    /**
     * Latest TYPE_ROTATION_VECTOR values; it starts as five zeros and is replaced by a clone of
     * each such event's values.
     */
    public float[] rotationVector = new float[5];

    /* Exponential smoothing factor */
    public float lowPassAlpha = 0.09f;

    /* Variables for dealing with GPS-generated data */
    private LocationManager locationManager;
    /**
     * -999 and -1000 mark an unknown position and altitude; onSensorChanged waits until all three
     * hold real values before computing declination.
     */
    public double currentLatitude = -999, currentLongitude = -999, currentAltitude = -1000;
    /**
     * "trueheading" makes compass bearings add magneticDeclination once it is known. compassSource
     * is "Magnet" for the phone's sensors or "GPS" to use the fix's bearing, and onResume forces
     * "GPS" when there is no magnetometer.
     */
    public String bearingReference = "trueheading", compassSource = "Magnet";
    /**
     * Whole degrees from GeomagneticField; declinationKnown stops it being recomputed for the life
     * of this activity instance.
     */
    public float magneticDeclination = 0;
    public boolean declinationKnown = false;

    /**
     * Set in onCreate when a magnetic field sensor exists; onResume reads it to choose the compass
     * source.
     */
    private boolean hasMagnetometer = false;
    /**
     * True until the first onResume finishes.
     */
    public boolean firstLoad = true;
    private int mapOrientation = 0; //mapOrientation = 0 means north up, 1 means heading v.v.


    // Objects for accessing shared preferences
    private SharedPreferences prefs;

    // Whether the map follows the current location
    private boolean autoCenter = false;

    // Last time the camera was rotated by the compass sensors
    private long lastCompassCameraTime = 0;

    // Last time the camera was rotated by the GPS bearing
    private long lastGpsCameraTime = 0;

    private boolean zoomButtonsHidden = false;

    /**
     * Listener used on API 24 and later; on older versions onResume registers this activity as a
     * GpsStatus.NmeaListener through reflection instead.
     */
    private GpsNmeaMessageListener nmeaMessageListener;
    /**
     * Altitude from the last parsed GGA sentence, or -1000 when none has parsed; onLocationChanged
     * prefers it over Location.getAltitude.
     */
    public double nmeaAltitude = -1000;

    /**
     * Target waypoint from the intent, -999 when absent. waypointLocation is built only when both
     * coordinates are present, and the rest of the code tests it for null to choose the two-point
     * framing.
     */
    private double waypointLatitude = -999, waypointLongitude = -999;
    private String waypointName = "";
    private String waypointDate= "";
    private LatLng waypointLocation;
    /**
     * Never changed in this class, so onMapReady starts WaypointLoader every time it runs.
     */
    private boolean loadWaypointsOnStart = true;
    /**
     * Screen centre in pixels; onCreate and onMapReady write it from display metrics, and
     * ScreenCenterUpdater writes it again from mapView's laid-out size.
     */
    private Point screenCenter;

    /**
     * When true, formatCoordinate drops the minus sign and appends N/S or E/W instead.
     */
    private boolean useHemisphereSigns = false;
    /**
     * Rounds a latitude or longitude to six decimals and renders it in the chosen format after
     * label; northSouth picks N/S over E/W. Example: -33.8688197 as a latitude in "degrees" mode
     * with hemisphere signs rounds to -33.86882 and becomes "33.86882° S", because String.valueOf
     * drops the trailing zero.
     */
    private String formatCoordinate(double rawCoordinate, String label, boolean northSouth) {

        // Scaling by a million, rounding and scaling back keeps six decimal places, roughly a
        // tenth of a meter of latitude.
        double coordinate = (double) Math.round(rawCoordinate * 1000000) / 1000000.0;

        String coord = "";
        if (coordinateFormat.equals("degrees")) {
            if (useHemisphereSigns) {
                if (coordinate < 0) {
                    if (northSouth) {
                        coord = String.valueOf(coordinate * -1.0) + "\u00b0 S";
                    } else {
                        coord = String.valueOf(coordinate * -1.0) + "\u00b0 W";
                    }
                } else {
                    if (northSouth) {
                        coord = String.valueOf(coordinate) + "\u00b0 N";
                    } else {
                        coord = String.valueOf(coordinate) + "\u00b0 E";
                    }
                }
            } else {
                coord = String.valueOf(coordinate) + "\u00b0";
            }
        } else if (coordinateFormat.equals("degmin")) {
            if (useHemisphereSigns) {
                if (coordinate < 0) {
                    if (northSouth) {
                        // Location.convert does the split into degrees and minutes; the sign is
                        // removed first so that the hemisphere letter carries it.
                        coord = Location.convert(coordinate * -1.0, Location.FORMAT_MINUTES) + " S";
                    } else {
                        coord = Location.convert(coordinate * -1.0, Location.FORMAT_MINUTES) + " W";
                    }
                } else {
                    if (northSouth) {
                        coord = Location.convert(coordinate, Location.FORMAT_MINUTES) + " N";
                    } else {
                        coord = Location.convert(coordinate, Location.FORMAT_MINUTES) + " E";
                    }
                }
            } else {
                coord = Location.convert(coordinate, Location.FORMAT_MINUTES);
            }
        } else {
            if (useHemisphereSigns) {
                if (coordinate < 0) {
                    if (northSouth) {
                        coord = Location.convert(coordinate * -1.0, Location.FORMAT_SECONDS) + " S";
                    } else {
                        coord = Location.convert(coordinate * -1.0, Location.FORMAT_SECONDS) + " W";
                    }
                } else {
                    if (northSouth) {
                        coord = Location.convert(coordinate, Location.FORMAT_SECONDS) + " N";
                    } else {
                        coord = Location.convert(coordinate, Location.FORMAT_SECONDS) + " E";
                    }
                }
            } else {
                coord = Location.convert(coordinate, Location.FORMAT_SECONDS);
            }
        }

        return label + coord;

    }

    /**
     * Shows one of the app's tile overlays for map types 5 to 11. It updates the credits, turns
     * the built-in map off, builds a provider whose tiles are 256 dp square in pixels, and adds it
     * at zIndex -1, below other map content. It does not remove an earlier overlay;
     * onContextItemSelected removes tileOverlay before calling here.
     */
    private void applyMapType(int newType) {
        if (googleMap == null) return;
        // Density is read fresh here; with density 3.0, the tiles become (int)(3.0 × 256) = 768 px
        // square.
        double displayDensity = getResources().getDisplayMetrics().density;

        // Update credits text
        updateCredits(newType);

        String urlTemplate = "";
        // Any type not listed leaves the template empty; callers in this class only pass values of
        // 5 and above.
        switch (newType) {
            case 5:  urlTemplate = worldTopoUrl; break;
            case 6:  urlTemplate = osmUrl;       break;
            case 7:  urlTemplate = cyclosmUrl;   break;
            case 8:  urlTemplate = wikimediaUrl; break;
            case 9:  urlTemplate = opentopoUrl;  break;
            case 10: urlTemplate = canvecUrl;    break;
            case 11: urlTemplate = usgsUrl;      break;
        }

        // Switch the base map to type 0 (none) so only the tile overlay is visible
        googleMap.setMapType(0);

        TileProvider provider;
        // Type 10 is a WMS source requested by bounding box rather than by tile index, so it gets
        // its own provider, and the camera moves to the fixed point used for that coverage area at
        // zoom 4.
        if (newType == 10) {
            // Tiles are 256 dp in size
            int px = (int)(displayDensity * 256.0);
            provider = new WmsTileSource(px, px, urlTemplate);
            // Canvec covers Canada only, so move the camera over Canada
            LatLng canadaCentre = new LatLng(51.179513, -97.993014);
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(canadaCentre, 4f));
        } else {
            // Standard XYZ tiles: scale up by density so they look the right size
            int px = (int)(displayDensity * 256.0);
            provider = new ScaledTileProvider(px, px, urlTemplate);
        }

        tileOverlay = googleMap.addTileOverlay(
                new TileOverlayOptions()
                        .tileProvider(provider)
                        .zIndex(-1f)
        );
    }

    /**
     * Places the arrow view over currentLocation using the projection cached by refreshOverlays.
     * With markerSize 248 and the location projected to (540, 900), the margins are top 776 and
     * left 416, which centres the view on that point.
     */
    public void updateMarkerPosition() {
        if (googleMap == null || mapView == null || currentLocation == null || directionMarker == null) return;


        // Relies on this.projection being set; refreshOverlays sets it just before calling here.
        Point screen = this.projection.toScreenLocation(this.currentLocation);

        // Use FrameLayout.LayoutParams since mapView is a FrameLayout
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );

        // Center the marker on the current location
        params.topMargin = screen.y - (markerSize / 2);
        params.leftMargin = screen.x - (markerSize / 2);

        directionMarker.setLayoutParams(params);

        // Ensure it's attached to mapView
        if (directionMarker.getParent() == null) {
            mapView.addView(directionMarker);
        }
    }

    // Check the phone's connection status
    public boolean isNetworkConnected() {
        // getActiveNetworkInfo returns null when there is no network, which counts as not
        // connected.
        NetworkInfo networkInfo = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    // Ensure smooth sensor performance when incoming values have jumps & spikes
    protected float[] smoothValues(float[] inputValues, float[] outputValues) {
        // Exponential low-pass filter that works in place: each output moves lowPassAlpha of the
        // way toward its input, so a previous 10 and an input of 20 give 10 + 0.09 × 10 = 10.9. On
        // the first call outputValues is null, so the input array itself is returned and becomes
        // the stored state. That is why callers pass a clone of the event values.
        if (outputValues == null) return inputValues;

        for (int i = 0; i < inputValues.length; i++) {
            outputValues[i] = outputValues[i] + (lowPassAlpha * (inputValues[i] - outputValues[i]));
        }

        return outputValues;
    }


    /**
     * Called on every camera move, move start and idle, and on each GPS fix. It caches the current
     * projection, redraws the tool 1 line and readout when that tool is on, then removes and
     * re-adds the arrow view so that it stays over the current location while the map pans.
     */
    public void refreshOverlays() {
        if (googleMap == null) return;
        this.projection = googleMap.getProjection();

        if (this.measureTool == 1) {

            // Redraw the line from the screen center to the current location
            if (measureLineInner != null) measureLineInner.remove();
            if (measureLine != null) measureLine.remove();


            if (currentLocation != null) {
                LatLng screenCenterLatLng = googleMap.getCameraPosition().target;
                measurePoints.clear();
                measurePoints.add(screenCenterLatLng);
                measurePoints.add(currentLocation);

                // Two stacked lines, 8 dp black and then 4 dp red, draw a red line with a black
                // edge.
                PolylineOptions lineOptions;
                lineOptions = new PolylineOptions().width(MapUtils.dpToPx(8, this)).color(Color.BLACK).addAll(measurePoints);
                measureLine = googleMap.addPolyline(lineOptions);

                lineOptions = new PolylineOptions().width(MapUtils.dpToPx(4, this)).color(Color.RED).addAll(measurePoints);
                measureLineInner = googleMap.addPolyline(lineOptions);


                // Great-circle distance in meters between the fix and the point under the
                // reticule.
                double distance = GreatCircle.haversineDistance(currentLocation.latitude, currentLocation.longitude, screenCenterLatLng
                        .latitude, screenCenterLatLng.longitude);
                Location cl = new Location("SatelliteCheck");
                cl.setLatitude(currentLocation.latitude);
                cl.setLongitude(currentLocation.longitude);

                Location center = new Location("center");
                center.setLatitude(screenCenterLatLng.latitude);
                center.setLongitude(screenCenterLatLng.longitude);
                // bearingTo returns -180 to 180 degrees; negative values are wrapped, so -90
                // becomes 270.
                int bearing = Math.round(cl.bearingTo(center));
                bearing = bearing >= 0 ? bearing : 360 + bearing;
                String b = String.valueOf(bearing) + "\u00b0";

                String text;
                // unitSystem 0 shows kilometers and any other value shows miles; the bearing goes
                // on the second line.
                if (unitSystem == 0) text = MapUtils.metersToKilometers(distance) + " KM\n" + b;
                else
                    text = MapUtils.metersToMiles(distance) + " MI\n" + b;
                distanceReport.setText(text);

            }
        }

        // Removing first and then adding in updateMarkerPosition keeps a single copy of the arrow
        // on the map view.
        removeDirectionMarker();
        updateMarkerPosition();
    }

    public void removeDirectionMarker() {
        if (mapView != null && directionMarker != null) {
            mapView.removeView(directionMarker);
        }
    }

    /**
     * Sets attribution text for the tile sources; any other value, including the -1 passed for
     * built-in map types and types 1 to 4, clears it.
     */
    public void updateCredits(int newType) {
        TextView creditsTextView = (TextView) findViewById(R.id.credits);
        switch (newType) {
            case 5:
                creditsTextView.setText("© OpenStreetMap contributors | ESRI");
                break;
            case 6:
                creditsTextView.setText("© OpenStreetMap contributors");
                break;
            case 7:
                creditsTextView.setText("© OpenStreetMap contributors | cyclOsm");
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
                break;
        }
    }

    /* Method for handling the measuring of distance & bearing, in which instance
     * measureTool is set to 2 */
    public void startMeasuring() {
        // Sets up tool 2: one draggable marker goes at the camera target and another 100 dp to its
        // right on screen, joined by a 3 dp red line, and the distance is shown. Later updates
        // come from onMarkerDrag and onMarkerDragEnd. A dialog then explains the tool.
        if (googleMap == null) return;

        distanceReport.setVisibility(View.VISIBLE);
        Projection mapProjection = googleMap.getProjection();
        int pixelOffset = MapUtils.dpToPx(100, this);
        LatLng center = googleMap.getCameraPosition().target;
        Point screenPoint = mapProjection.toScreenLocation(center);

        // Offsetting in screen pixels and converting back makes the starting length depend on
        // zoom; the same 100 dp covers more ground when zoomed out.
        Point secondPoint = new Point(screenPoint.x + pixelOffset, screenPoint.y);


        LatLng newSpot = mapProjection.fromScreenLocation(secondPoint);
        measureLine = googleMap.addPolyline(new PolylineOptions()
                .color(Color.RED)
                .add(center, newSpot)
                .width(MapUtils.dpToPx(3, this))
        );

        double distance = GreatCircle.haversineDistance(center.latitude, center.longitude, newSpot.latitude, newSpot
                .longitude);

        measureStartMarker = googleMap.addMarker(new MarkerOptions()
                .position(center)
                .draggable(true)
        );
        measureEndMarker = googleMap.addMarker(new MarkerOptions()
                .position(newSpot)
                .draggable(true)
        );

        String text;
        if (unitSystem == 0) text = MapUtils.metersToKilometers(distance) + " Km";
        else
            text = MapUtils.metersToMiles(distance) + " Mi";
        distanceReport.setText(text);

        // Show dialog box with instructions as to how to use the tool
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.measure_dialog_layout);
        // The listener goes on the first child of the dialog window's decor view, so a tap on that
        // view closes the dialog.
        ViewGroup root = (ViewGroup) dialog.getWindow().getDecorView();
        View view = root.getChildAt(0);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();

    }


    public void zoomInMap() {
        if (googleMap == null) return;

        googleMap.animateCamera(CameraUpdateFactory.zoomIn());
    }

    public void zoomOutMap() {
        if (googleMap == null) return;

        googleMap.animateCamera(CameraUpdateFactory.zoomOut());
    }

    /**
     * Animates to the current fix and replaces the idle listener set in onMapReady. On its first
     * idle event, the new listener installs one that calls refreshOverlays, so that first idle
     * after centring does no redraw and later idles do.
     */
    public void centerMap(View v) {
        if (googleMap == null) return;
        if (currentLocation == null) return;

        googleMap.animateCamera(CameraUpdateFactory.newLatLng(currentLocation));
        googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {

            @Override
            public void onCameraIdle() {

                googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                    @Override
                    public void onCameraIdle() {
                        refreshOverlays();

                    }
                });

            }
        });
    }

    /**
     * Runs once the map exists. It registers this activity for marker and info-window events,
     * makes every camera event call refreshOverlays, applies the stored map type and creates the
     * arrow view. It then frames the camera from the intent and starts loading saved waypoints.
     * Framing happens here only when the intent supplied a location; otherwise the first GPS fix
     * does it in onLocationChanged.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;

        // Sets the process-wide http.agent property, which java.net HTTP connections use as their
        // default User-Agent, before any tiles are requested.
        System.setProperty("http.agent", "com.torlenex.satellitecheck");

        googleMap.setInfoWindowAdapter(this);
        googleMap.setOnInfoWindowClickListener(this);
        googleMap.setOnMarkerClickListener(this);
        googleMap.setOnMarkerDragListener(this);
        googleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                refreshOverlays();
            }
        });
        googleMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int reason) {
                refreshOverlays();
            }
        });

        googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                refreshOverlays();
            }
        });

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // 1 is the default; 0 to 4 go straight to GoogleMap.setMapType, and higher values are the
        // app's tile overlays.
        int mapType = sharedPreferences.getInt("map_type", 1);
        if (mapType <= 4) {
            googleMap.setMapType(mapType);
        } else {
            applyMapType(mapType);
        }
        // Also called inside applyMapType; for built-in types 1 to 4 this clears the text, since
        // those values have no credits case.
        updateCredits(mapType);

        // The arrow view is created only here, so updateMarkerPosition and onSensorChanged do
        // nothing before the map is ready.
        this.directionMarker = new PulseArrowView(this, this);

        // Customize Google Map functionality
        UiSettings uiSettings = googleMap.getUiSettings();
        uiSettings.setCompassEnabled(false);
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setMapToolbarEnabled(false);

        // Center the camera on the current location, or fit it together with the waypoint
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int height = metrics.heightPixels;
        int width = metrics.widthPixels;
        // Zoom 12 for normal framing; the fallback view below uses 4.
        int zoom = 12;
        // Two framings: with no waypoint, centre on the intent location; with a waypoint, fit both
        // points. In both cases onCreate has already set currentLocation from the intent.
        if (intentLatitude != -999 && waypointLocation == null) {
            LatLng initialLocation = currentLocation;

            // For the Canada-only map type, a start outside isWithinCanada's box moves to the
            // fixed centre at zoom 4 and shows a dialog asking the user to choose another map.
            if (mapType == 10) {
                if (isWithinCanada(initialLocation.latitude, initialLocation.longitude)) {
                    initialLocation = currentLocation;
                } else {
                    initialLocation = new LatLng(51.179513, -97.993014);
                    zoom = 4;
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setIcon(R.drawable.ic_launcher);
                    builder.setTitle(getString(R.string.location_info));
                    builder.setMessage(getString(R.string.choose_another_map));
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();

                }
            }
            refreshOverlays();
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(initialLocation, zoom));
            initialCameraSet = true;
        } else if (intentLatitude != -999 && waypointLocation != null) {
            // A box built from one point and extended to include the waypoint. Giving
            // newLatLngBounds an explicit width and height lets it apply before the map view is
            // laid out, and 100 dp of padding keeps both points off the screen edges.
            LatLngBounds bounds = new LatLngBounds(currentLocation, currentLocation).including
                    (waypointLocation);
            refreshOverlays();
            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, MapUtils.dpToPx(100, this)));
            initialCameraSet = true;

            String lat = getString(R.string.latitude_);
            String lon = getString(R.string.longitude_);

            String latCon = formatCoordinate(waypointLatitude, lat, true);
            String lonCon = formatCoordinate(waypointLongitude, lon, false);

            // Every marker in this class uses this snippet layout: coordinates, then '}', then the
            // date; getInfoContents splits on that '}'.
            String info = latCon + "\n" + lonCon + "}" + waypointDate;



            Marker waypoint = googleMap.addMarker(new MarkerOptions()
                    .title(waypointName)
                    .position(waypointLocation)
                    .snippet(info));
            // Title and snippet are set again after creation, and showInfoWindow opens the
            // waypoint's window straight away.
            waypoint.setTitle(waypointName);
            waypoint.setSnippet(info);
            waypoint.showInfoWindow();

        }

        // Record the center of the screen
        screenCenter = new Point(metrics.widthPixels / 2, metrics.heightPixels / 2);

        if (loadWaypointsOnStart) {
            // Display previously saved waypoints (if any) stored in a SQLite database
            waypointMarkers = new ArrayList<>();
            // Rows are read on a background thread; the markers are added later in onPostExecute.
            new WaypointLoader(this).execute();
        }


    }

    /**
     * Logs which map renderer MapsInitializer picked after the request made in onCreate.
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
     * Builds the info window body from a marker's title and snippet. The snippet is split at the
     * first '}' into coordinates and date text, so every snippet must contain that character. A
     * marker with no snippet, such as the tool 2 markers, returns null, and the map falls back to
     * its default contents.
     */
    @Override
    public android.view.View getInfoContents(final Marker m) {
        String data = m.getSnippet();
        if (data == null) return null;
        android.view.ViewGroup infoWindow = (android.view.ViewGroup) getLayoutInflater().inflate(R.layout.info_window_layout, null);
        final TextView h1 = (TextView) infoWindow.findViewById(R.id.title);
        h1.setText(m.getTitle());
        int indexOfBreak = data.indexOf("}");

        final String coordinates = data.substring(0, indexOfBreak);
        final String myAddress = data.substring(indexOfBreak + 1, data.length());

        TextView coords = (TextView) infoWindow.findViewById(R.id.coordinates);
        coords.setText(coordinates);

        TextView address = (TextView) infoWindow.findViewById(R.id.my_address);
        address.setBackgroundColor(Color.TRANSPARENT);
        // Left padding becomes zero, while the top and bottom padding and the end padding, passed
        // as the right padding, are kept.
        int padRight = address.getPaddingEnd();
        int padBottom = address.getPaddingBottom();
        int padTop = address.getPaddingTop();
        address.setPadding(0, padTop, padRight, padBottom);
        address.setText(myAddress);

        return infoWindow;
    }


    @Override
    public boolean onMarkerClick(final Marker m) {
        m.showInfoWindow();
        return true;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        marker.hideInfoWindow();
    }

    @Override
    public void onMarkerDragStart(Marker marker) {
        return;
    }


    /**
     * Handles the layers menu. It returns true with no effect if the map is not ready; otherwise
     * it removes any tile overlay, applies the chosen type and stores it under "map_type" with
     * commit, which writes synchronously. Built-in types clear the credits with -1, and tile types
     * get their credits through applyMapType.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (googleMap == null) return true;

        int mapType;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences
                (getApplicationContext());


        // Remove tiles overlay, if any are present
        if (tileOverlay != null) tileOverlay.remove();
        switch (item.getItemId()) { // Activate selected map type
            case R.id.google_map:
                mapType = 1;
                googleMap.setMapType(mapType);
                sharedPreferences.edit().putInt("map_type", 1).commit();
                updateCredits(-1);
                return true;
            case R.id.google_map_terrain:
                mapType = 3;
                googleMap.setMapType(mapType);
                sharedPreferences.edit().putInt("map_type", 3).commit();
                updateCredits(-1);
                return true;
            case R.id.google_map_satellite:
                mapType = 4;
                googleMap.setMapType(mapType);
                sharedPreferences.edit().putInt("map_type", 4).commit();
                updateCredits(-1);
                return true;
            case R.id.canada_toporama:
                mapType = 10;
                applyMapType(mapType);
                sharedPreferences.edit().putInt("map_type", mapType).commit();
                return true;
            case R.id.openstreetmap:
                mapType = 6;
                applyMapType(mapType);
                sharedPreferences.edit().putInt("map_type", 6).commit();
                return true;
            case R.id.hikebikemap:
                mapType = 7;
                applyMapType(mapType);
                sharedPreferences.edit().putInt("map_type", 7).commit();
                return true;
            case R.id.worldtopomap:
                mapType = 5;
                applyMapType(mapType);
                sharedPreferences.edit().putInt("map_type", 5).commit();
                return true;
            case R.id.usgs:
                mapType = 11;
                applyMapType(mapType);
                sharedPreferences.edit().putInt("map_type", 11).commit();
                return true;
            case R.id.opentopomap:
                mapType = 9;
                applyMapType(mapType);
                sharedPreferences.edit().putInt("map_type", 9).commit();
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Builds the full-screen layout, map renderer, sensors, buttons and settings dialog, reads the
     * intent extras, and starts loading the map asynchronously, with onMapReady continuing the
     * setup. The window feature and fullscreen flag are requested before setContentView, which the
     * platform requires.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.map_activity_layout_navigate_waypoint);

        // Asks for the latest renderer; the outcome is reported to onMapsSdkInitialized.
        MapsInitializer.initialize(getApplicationContext(), MapsInitializer.Renderer.LATEST, this);

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        distanceReport = (TextView) findViewById(R.id.distance_report);
        compassView = findViewById(R.id.linear_compass);

        // Find and record the center of the screen
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int height = metrics.heightPixels;
        int width = metrics.widthPixels;
        screenCenter = new Point(width / 2, height / 2);

        measurePoints = new ArrayList<>();

        // Both azimuth slots start at 0 radians, so neither is null when it is unboxed.
        orientationAngles[1] = orientationAngles[0] = 0f;

        // Obtain sensor objects if available
        sensorManager = ((SensorManager) getSystemService(SENSOR_SERVICE));
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // The rotation sensor is looked up only when MainPagerActivity reports one; otherwise
        // rotationSensor stays null and onSensorChanged combines the accelerometer and
        // magnetometer.
        if (MainPagerActivity.hasRotationSensor(this)) rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (magnetometer != null) hasMagnetometer = true;

        // Activate map controls
        final View menuButton = findViewById(R.id.map_layers_button);
        // A plain tap on the layers button opens the context menu, which onCreateContextMenu fills
        // and onContextItemSelected handles.
        registerForContextMenu(menuButton);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuButton.showContextMenu();
            }
        });

        final View zoomInButton = findViewById(R.id.zoom_in);
        zoomInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomInMap();
            }
        });

        final View zoomOutButton = findViewById(R.id.zoom_out);
        zoomOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomOutMap();
            }
        });

        final View settingsCog = findViewById(R.id.settings_icon);
        settingsCog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each switch reads its state from preferences or fields when the dialog opens,
                // then writes both the preference and the field on change, so the map responds
                // right away.
                final Dialog dialog = new Dialog(MapActivityNavigateWaypoint.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.map_settings_dialog_layout);


                // Activate auto-center switch
                dialog.setCancelable(true);
                SwitchCompat autoCenterSwitch = (SwitchCompat) dialog.findViewById(R.id.switch_autocenter);
                final TextView autoCenterText = (TextView) dialog.findViewById(R.id.switch_autocenter_text_right);

                autoCenterSwitch.setTrackResource(R.drawable.switch_track);

                // Reloads the stored value so the switch matches what onResume or a previous
                // dialog saved.
                autoCenter = prefs.getBoolean("auto_center", false);
                if (autoCenter) {
                    autoCenterSwitch.setChecked(true);
                    autoCenterText.setTextColor(Color.GREEN);
                } else {
                    autoCenterSwitch.setChecked(false);
                    autoCenterText.setTextColor(0xFF757575);
                }

                autoCenterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        prefs.edit().putBoolean("auto_center", isChecked).commit();
                        autoCenter = isChecked;


                        if (isChecked) {
                            autoCenterText.setTextColor(Color.GREEN);
                        } else {
                            autoCenterText.setTextColor(0xFF757575);
                        }
                    }
                });

                // Activate map rotation switch
                SwitchCompat mapRotationSwitch = (SwitchCompat) dialog.findViewById(R.id.switch_map_rotates);
                final TextView mapRotationText = (TextView) dialog.findViewById(R.id.switch_map_rotates_text_right);
                mapRotationSwitch.setTrackResource(R.drawable.switch_track);

                // Turning rotation off puts the camera bearing back to north; turning it on leaves
                // the next compass or GPS update to rotate the camera.
                mapOrientation = prefs.getInt("map_orientation", 0);
                if (mapOrientation == 1) {
                    mapRotationSwitch.setChecked(true);
                    mapRotationText.setTextColor(Color.GREEN);
                } else {
                    mapRotationSwitch.setChecked(false);
                    mapRotationText.setTextColor(0xFF757575);
                }
                mapRotationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        if (isChecked) {
                            mapRotationText.setTextColor(Color.GREEN);
                            prefs.edit().putInt("map_orientation", 1).commit();
                            mapOrientation = 1;


                        } else {
                            mapRotationText.setTextColor(0xFF757575);
                            prefs.edit().putInt("map_orientation", 0).commit();
                            mapOrientation = 0;

                            if (googleMap != null) {
                                CameraPosition.Builder builder = new CameraPosition.Builder(googleMap.getCameraPosition());
                                builder.bearing(0); //bearing
                                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
                            }


                        }


                    }
                });

                // Activate distance-bearing measurement tool
                final SwitchCompat measureSwitch1 = (SwitchCompat) dialog.findViewById(R.id.switch_measuring_tool_1);
                measureSwitch1.setTrackResource(R.drawable.switch_track);
                final TextView measureText1 = (TextView) dialog.findViewById(R.id.switch_measuring_tool_1_text_right);

                final SwitchCompat measureSwitch2 = (SwitchCompat) dialog.findViewById(R.id.switch_measuring_tool_2);
                measureSwitch2.setTrackResource(R.drawable.switch_track);
                final TextView measureText2 = (TextView) dialog.findViewById(R.id.switch_measuring_tool_2_text_right);


                // Tools 1 and 2 exclude each other: checking one unchecks the other switch, which
                // runs that switch's own listener first.
                if (measureTool == 1) {
                    measureSwitch1.setChecked(true);
                    measureText1.setTextColor(Color.GREEN);
                } else {
                    measureSwitch1.setChecked(false);
                    measureText1.setTextColor(0xFF757575);
                }
                measureSwitch1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        if (isChecked) {
                            measureText1.setTextColor(Color.GREEN);
                            measureText2.setTextColor(0xFF757575);
                            // If tool 2 was on, its listener runs here and writes tool_set 0,
                            // measureTool 0 and a hidden readout; the lines after this call run
                            // afterwards and overwrite those with tool 1's values.
                            measureSwitch2.setChecked(false);
                            prefs.edit().putInt("tool_set", 1).commit();
                            measureTool = 1;
                            findViewById(R.id.reticule).setVisibility(View.VISIBLE);
                            distanceReport.setVisibility(View.VISIBLE);

                            // Tool 2 markers are removed and cleared, so the drag handlers find
                            // them null and stop updating.
                            if (measureStartMarker != null) {
                                measureStartMarker.remove();
                                measureStartMarker = null;
                            }
                            if (measureEndMarker != null) {
                                measureEndMarker.remove();
                                measureEndMarker = null;
                            }

                        } else {
                            measureText1.setTextColor(0xFF757575);
                            prefs.edit().putInt("tool_set", 0).commit();
                            measureTool = 0;
                            // Leaving tool 1 removes its lines and hides the reticule and the
                            // readout.
                            if (measureLineInner != null) measureLineInner.remove();
                            if (measureLine != null) measureLine.remove();
                            findViewById(R.id.reticule).setVisibility(View.INVISIBLE);
                            distanceReport.setVisibility(View.INVISIBLE);
                        }
                    }
                });

                // Opening the dialog while tool 2 is off also clears any tool 2 markers and line
                // still on the map.
                if (measureTool == 2) {
                    measureSwitch2.setChecked(true);
                    measureText2.setTextColor(Color.GREEN);
                } else {
                    measureSwitch2.setChecked(false);
                    measureText2.setTextColor(0xFF757575);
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
                measureSwitch2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        if (isChecked) {
                            measureText2.setTextColor(Color.GREEN);
                            measureText1.setTextColor(0xFF757575);
                            // If tool 1 was on, its off branch runs here and hides the readout;
                            // startMeasuring below shows it again.
                            measureSwitch1.setChecked(false);
                            prefs.edit().putInt("tool_set", 2).commit();
                            measureTool = 2;
                            startMeasuring();


                        } else {
                            distanceReport.setVisibility(View.INVISIBLE);
                            measureText2.setTextColor(0xFF757575);
                            prefs.edit().putInt("tool_set", 0).commit();
                            measureTool = 0;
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


                // Toggle map transitions
                SwitchCompat mapAnimationsSwitch = (SwitchCompat) dialog.findViewById(R
                        .id.switch_map_animations);
                mapAnimationsSwitch.setTrackResource(R.drawable.switch_track);
                final TextView mapAnimationsText = (TextView) dialog.findViewById(R.id.switch_map_animations_text_right);
                // Reloaded from preferences each time the dialog opens and written back on change.
                mapAnimations = prefs.getBoolean("map_animations", true);
                if (mapAnimations) {
                    mapAnimationsSwitch.setChecked(true);
                    mapAnimationsText.setTextColor(Color.GREEN);
                } else {
                    mapAnimationsSwitch.setChecked(false);
                    mapAnimationsText.setTextColor(0xFF757575);
                }
                mapAnimationsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        prefs.edit().putBoolean("map_animations", isChecked).commit();
                        mapAnimations = isChecked;

                        if (isChecked) {
                            mapAnimationsText.setTextColor(Color.GREEN);
                        } else {
                            mapAnimationsText.setTextColor(0xFF757575);
                        }
                    }
                });


                dialog.show();
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            }
        });

        // Read the current location and the waypoint passed in the intent
        Intent intent = getIntent();
        // Intent extras carry the current position and, optionally, a waypoint with a name and a
        // millisecond timestamp; -999 marks a missing coordinate.
        intentLatitude = intent.getDoubleExtra("latitude", -999);
        intentLongitude = intent.getDoubleExtra("longitude", -999);
        waypointLatitude = intent.getDoubleExtra("waypoint_latitude", -999);
        waypointLongitude = intent.getDoubleExtra("waypoint_longitude", -999);
        savedWaypoints = new Waypoint[0];
        if (waypointLatitude != -999 && waypointLongitude != -999) {

            waypointLocation = new LatLng(waypointLatitude, waypointLongitude);
            waypointName = intent.getStringExtra("waypoint_name");
            // A missing timestamp defaults to 0, which formats as the start of the epoch.
            long timeStamp = intent.getLongExtra("waypoint_date", 0);

            // Uses the default locale and time zone for the date text in the waypoint snippet.
            java.text.DateFormat df = java.text.DateFormat.getDateTimeInstance();
            waypointDate = df.format(new Date(timeStamp));
        }
        // Seeding currentLocation lets onMapReady frame the camera before any GPS fix arrives.
        if (intentLatitude != -999) {
            currentLocation = new LatLng(intentLatitude, intentLongitude);
        }

        // Size of the direction marker in pixels
        markerSize = MapUtils.dpToPx(124, this);

        // Acquire reference to LocationManager for getting location updates
        locationManager = ((LocationManager) getSystemService(LOCATION_SERVICE));

        // Save a number representing the pixel dimensions of the device screen
        maxMapDimension = (float) Math.max(metrics.widthPixels, metrics.heightPixels);
        displayDensity = metrics.density;

        // Instantiate the map
        mapView = findViewById(R.id.map_view);
        mapView.onCreate(savedInstanceState);
        // onMapReady runs later, so everything that needs googleMap checks it for null until then.
        mapView.getMapAsync(this);

        // Record the map view's center once it has been laid out
        mapView.post(new ScreenCenterUpdater(this));

        // Prepare the GPS NMEA listener to acquire altitude info
        if (android.os.Build.VERSION.SDK_INT >= 24) {
            // Before API 24 there is no OnNmeaMessageListener, so this stays null, and onResume
            // and onPause use reflection instead.
            nmeaMessageListener = new GpsNmeaMessageListener(this);
        }

        super.onCreate(savedInstanceState);
    }

    /**
     * Fills the layers menu; selections go to onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(android.view.ContextMenu menu, android.view.View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.map_activity_context_menu, menu);
    }


    /**
     * Forwards destruction to the MapView, ignoring a NullPointerException from it, and cancels a
     * sensor registration still waiting in the handler queue.
     */
    @Override
    public void onDestroy() {
        if (mapView != null) {
            try {
                mapView.onDestroy();
            } catch (NullPointerException e) {
                // ignored
            }
        }

        // Remove any queued sensor registration task
        if (mainHandler != null && sensorRegistrar != null) {
            // A null token removes every pending post of that runnable.
            mainHandler.removeCallbacks(sensorRegistrar, null);
        }


        super.onDestroy();
    }

    /**
     * Handles each GPS fix. It stores the position, altitude and accuracy, redraws overlays, then
     * either does the first camera framing or follows the fix when auto-centre is on. When
     * compassSource is "GPS", the fix's bearing drives the arrow, the compass strip and, in
     * rotating mode, the camera.
     */
    @Override
    public void onLocationChanged(Location location) {

        currentLatitude = location.getLatitude();
        currentLongitude = location.getLongitude();
        // An altitude parsed from a GGA sentence wins over the fix's own altitude; -1000 means
        // none has been parsed yet.
        if (nmeaAltitude != -1000) {
            currentAltitude = nmeaAltitude;
        } else {
            currentAltitude = location.getAltitude();
        }
        locationAccuracy = location.getAccuracy();
        currentLocation = new LatLng(currentLatitude, currentLongitude);
        float newBearing = location.getBearing();
        // Elapsed-realtime clock, unaffected by wall-clock changes, used for the camera throttle
        // below.
        long now = SystemClock.elapsedRealtime();
        refreshOverlays();


        if (googleMap != null) {
            // Framing on the first fix happens only when onMapReady has not already framed from
            // the intent.
            if (initialCameraSet == false) { // set initial position of camera
                initialCameraSet = true;

                int mapType = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("map_type", 1);
                LatLng initialLocation = currentLocation;
                int zoom = 12;
                if (waypointLocation == null) {
                    if (mapType == 10) {
                        if (isWithinCanada(initialLocation.latitude, initialLocation.longitude)) {
                            initialLocation = currentLocation;
                        } else {
                            initialLocation = new LatLng(51.179513, -97.993014);
                            zoom = 4;
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setIcon(R.drawable.ic_launcher);
                            builder.setTitle(getString(R.string.location_info));
                            builder.setMessage(getString(R.string.choose_another_map));
                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.show();

                        }
                    }
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(initialLocation, zoom));
                } else {
                    // Same two-point framing and waypoint marker as in onMapReady, for when the
                    // intent had no starting location.
                    LatLngBounds bounds = new LatLngBounds(currentLocation, currentLocation).including
                            (waypointLocation);
                    DisplayMetrics metrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    int height = metrics.heightPixels;
                    int width = metrics.widthPixels;

                    String lat = getString(R.string.latitude_);
                    String lon = getString(R.string.longitude_);

                    String latCon = formatCoordinate(waypointLatitude, lat, true);
                    String lonCon = formatCoordinate(waypointLongitude, lon, false);

                    String info = latCon + "\n" + lonCon + "}" + waypointDate;



                    Marker waypoint = googleMap.addMarker(new MarkerOptions()
                            .title(waypointName)
                            .position(waypointLocation)
                            .snippet(info));
                    waypoint.setTitle(waypointName);
                    waypoint.setSnippet(info);
                    waypoint.showInfoWindow();
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, MapUtils.dpToPx(100, this)));
                }

            } else if (autoCenter) {
                googleMap.animateCamera(CameraUpdateFactory.newLatLng(currentLocation));
            }

            // When the compass follows the GPS, rotate by the GPS bearing, moving the camera
            // at most once every 1500 ms.
            if (compassSource.equals("GPS")) {
                if (mapOrientation == 1) {
                    // With a fix every 1000 ms after a long gap, the camera turns at 0, 2000 and
                    // 4000 ms, since a 1000 ms gap is not above 1500; the arrow is held at 0
                    // because the rotated map now carries the heading.
                    if (now - lastGpsCameraTime > 1500) {
                        CameraPosition.Builder builder = new CameraPosition.Builder(googleMap.getCameraPosition());
                        builder.bearing(newBearing);
                        googleMap.stopAnimation();
                        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
                        lastGpsCameraTime = now;
                        if (directionMarker != null)
                            directionMarker.setRotationAngle(0f);
                    }
                } else {
                    // In north-up mode, only the arrow shows the GPS bearing.
                    if (directionMarker != null)
                        directionMarker.setRotationAngle(newBearing);
                }

                // The compass strip follows every fix, whether or not the camera turned.
                compassView.bearing = newBearing;
                compassView.invalidate();

            } // Else we leave it to onSensorChanged() to rotate the camera

        }

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) mapView.onLowMemory();
    }

    /**
     * Legacy NMEA callback, registered by reflection before API 24. It keeps only GGA sentences
     * and parses field 9, the altitude above mean sea level in the NMEA GGA layout; an empty or
     * malformed field leaves nmeaAltitude unchanged.
     */
    @Override
    public void onNmeaReceived(long l, String s) {
        // Listen for altitude
        if (s.contains("$GPGGA") || s.contains("$GNGGA")) { // Strings with altitude begin with $GPGGA or $GNGGA
            String[] data = s.split(",");
            // Splitting on commas must give at least 10 fields to reach index 9.
            if (data.length < 10) { // We did not receive a sentence with the data we want
                return;
            }
            String aboveSeaLevel = data[9];
            try {
                nmeaAltitude = Double.parseDouble(aboveSeaLevel);
            } catch (NumberFormatException nfe) {
                // do nothing
            }

        }
    }

    /**
     * Stops map, sensor, location and NMEA updates, undoing what onResume started.
     */
    @Override
    public void onPause() {
        if (mapView != null) mapView.onPause();

        // Unregisters every sensor for this listener, whichever set SensorRegistrationTask chose.
        sensorManager.unregisterListener(this);

        // Stop listening for GPS updates when app is paused
        if (locationManager != null) {
            locationManager.removeUpdates(this);
            if (android.os.Build.VERSION.SDK_INT >= 24) {
                locationManager.removeNmeaListener(nmeaMessageListener);
            } else {
                // Old way of closing nmea listener
                try {
                    // The pre-24 path looks the method up by reflection, and any failure is
                    // swallowed.
                    Method m = LocationManager.class.getMethod("removeNmeaListener",
                            GpsStatus.NmeaListener.class);
                    m.invoke(locationManager, this);

                } catch (Exception e) {
                    // Unable to close Nmea Listener
                }
            }
        }
        super.onPause();
    }


    /**
     * After creation, warns with a dialog when there is no active network, since the map and tile
     * layers are fetched online.
     */
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Prompt the user to turn on their internet connection
        if (!isNetworkConnected()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.ic_launcher);
            builder.setTitle(R.string.internet_required);
            builder.setMessage(R.string.turn_on_internet);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }

    /**
     * Registers location and NMEA updates again, rereads all display preferences, and starts the
     * compass sensors when the magnet source is chosen.
     */
    @Override
    public void onResume() {

        super.onResume();

        if (mapView != null) mapView.onResume();

        // Listen for GPS updates while app is open
        if (locationManager != null) {
            try {
                // The GPS provider with zero minimum time and distance delivers every fix; a
                // SecurityException, such as when location permission is missing, is swallowed,
                // and the activity then gets no fixes.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
                if (Build.VERSION.SDK_INT >= 24) {
                    locationManager.addNmeaListener(nmeaMessageListener);
                } else {
                    try {
                        Method m = LocationManager.class.getMethod("addNmeaListener",
                                GpsStatus.NmeaListener.class);
                        m.invoke(locationManager, this);
                    } catch (Exception e) {
                        //Unable to register nmea listener
                    }
                }

            } catch (SecurityException se) {
                // ignored
            }
        }

        // Retrieve user's settings from sharedPreferences
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences
                (getApplicationContext());
        // A unit value other than "S.I." or "U.S." keeps the previous unitSystem.
        String unitPref = sharedPreferences.getString("unit_pref", "S.I.");
        if (unitPref.equals("S.I.")) unitSystem = 0;
        else if (unitPref.equals("U.S.")) unitSystem = 1;

        coordinateFormat = sharedPreferences.getString("coordinate_pref", "degrees");

        useHemisphereSigns = sharedPreferences.getBoolean("n_s_pref", false);

        zoomButtonsHidden = sharedPreferences.getBoolean("hide_zoom_buttons", false);
        // If we have set to hide zoom buttons, we must do so now
        if (zoomButtonsHidden) {
            findViewById(R.id.zoom_holder).setVisibility(View.GONE);
        } else {
            findViewById(R.id.zoom_holder).setVisibility(View.VISIBLE);
        }

        compassSource = sharedPreferences.getString("compass_control_pref", "Magnet");
        // Without a magnetometer, the compass follows GPS whatever the preference says.
        if (!hasMagnetometer) compassSource = "GPS";
        autoCenter = sharedPreferences.getBoolean("auto_center", false);
        mapAnimations = sharedPreferences.getBoolean("map_animations", true);
        mapOrientation = sharedPreferences.getInt("map_orientation", 0);
        // North-up mode resets the camera bearing, while rotating mode zeroes the arrow because
        // the camera carries the heading.
        if (mapOrientation == 0) {
            if (googleMap != null) {
                CameraPosition.Builder builder = new CameraPosition.Builder(googleMap.getCameraPosition());
                builder.bearing(0); //bearing
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
            }
        } else {
            if (directionMarker != null) directionMarker.setRotationAngle(0f);
        }

        if (compassSource.equals("Magnet")) {
            // Registration is posted rather than run inline, so it runs from the handler's queue
            // after onResume returns; a delay of 0 still waits its turn.
            mainHandler = new Handler();
            sensorRegistrar = new MapActivityNavigateWaypoint.SensorRegistrationTask(this);
            mainHandler.postDelayed(sensorRegistrar, 0);
        } else sensorManager.unregisterListener(this);

        firstLoad = false;
    }

    /**
     * Passes state to the MapView, which receives it back in onCreate through mapView.onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) mapView.onSaveInstanceState(outState);
    }


    /* Registers the compass sensors at background thread priority, then gives the main thread,
       whose handler runs it, its own priority back */
    public static class SensorRegistrationTask implements Runnable {

        /**
         * Weak, so a queued task does not keep a destroyed activity reachable; run returns early
         * if the activity is gone.
         */
        private WeakReference<MapActivityNavigateWaypoint> activityRef;

        public SensorRegistrationTask(MapActivityNavigateWaypoint activity) {

            activityRef = new WeakReference<MapActivityNavigateWaypoint>(activity);
        }

        @Override
        public void run() {

            MapActivityNavigateWaypoint activity = activityRef.get();
            if (activity == null) return;

            // Saves the current thread's priority so it can be restored at the end; that thread is
            // the one whose handler runs this task.
            int priority = android.os.Process.getThreadPriority(android.os.Process.myTid());
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            // With a rotation sensor, only that sensor is registered, at the fastest rate. Without
            // one, or if that registration returns false, the accelerometer and magnetometer are
            // registered at UI rate. rotationSensorRegistered records which path onSensorChanged
            // should take.
            if (!MainPagerActivity.hasRotationSensor(activity)) {
                activity.sensorManager.registerListener(activity, activity.accelerometer, SensorManager
                        .SENSOR_DELAY_UI);
                activity.sensorManager.registerListener(activity, activity.magnetometer, SensorManager
                        .SENSOR_DELAY_UI);
            } else {
                // Attempt to activate rotation or magnet sensor
                activity.rotationSensorRegistered = activity.sensorManager.registerListener(activity, activity.rotationSensor, SensorManager
                        .SENSOR_DELAY_FASTEST);

                if (!activity.rotationSensorRegistered) {
                    // Registration of rotation vector sensor failed, fall back to the
                    // accelerometer and magnetometer
                    activity.sensorManager.registerListener(activity, activity.accelerometer, SensorManager
                            .SENSOR_DELAY_UI);
                    activity.sensorManager.registerListener(activity, activity.magnetometer, SensorManager
                            .SENSOR_DELAY_UI);
                }
            }
            android.os.Process.setThreadPriority(priority);
        }

    }


    /**
     * Turns sensor readings into a compass bearing. The first event with a known position computes
     * magneticDeclination. Then either the accelerometer-and-magnetometer path or the
     * rotation-vector path produces an azimuth, normalised to the range 0 to 2π and converted to
     * degrees. In north-up mode the arrow rotates; in rotating mode the arrow stays at 0 and the
     * camera turns at most once per 1500 ms. The compass strip updates on every computed reading.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {

        // Make sure that the direction marker exists
        if (directionMarker == null) return;

        long now = SystemClock.elapsedRealtime();

        // Get new magneticDeclination field, but only when declination is not set or the application
        // is restarted
        if (currentLatitude != -999 && currentLongitude != -999 && currentAltitude != -1000 && !declinationKnown) {
            geomagneticField = new GeomagneticField((float) currentLatitude, (float)
                    currentLongitude, (float) currentAltitude, (new Date()).getTime());
            // Rounded to whole degrees, so -12.6 becomes -13.
            magneticDeclination = Math.round(geomagneticField.getDeclination());
            declinationKnown = true;
        }
        // The rotation-vector path runs only when that sensor exists and its registration
        // succeeded; otherwise the two raw sensors are combined.
        if (rotationSensor == null || rotationSensorRegistered == false) {  // If no rotation vector sensor,
            // use the accelerometer and magnetometer
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // Each event updates only its own sensor's filtered array; both must have arrived
                // before a matrix is computed.
                accelerometerValues = smoothValues(event.values.clone(), accelerometerValues); // This helps in minimizing
                // inaccuracies & spikes
            }
            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                magnetometerValues = smoothValues(event.values.clone(), magnetometerValues);
            }
            if (accelerometerValues != null && magnetometerValues != null) {
                float[] mR = new float[9];
                float[] mI = new float[9];
                float[] mRemapped = new float[9];
                // getRotationMatrix returns false when the gravity and field vectors cannot yield
                // a rotation, and that reading is skipped.
                boolean hasValues = SensorManager.getRotationMatrix(mR, mI, accelerometerValues, magnetometerValues);

                if (hasValues) {

                    // Re-align rotation matrix with the display's current orientation
                    int rotation = getWindowManager().getDefaultDisplay().getRotation();
                    switch (rotation) {
                    case Surface.ROTATION_90:  // landscape left
                        SensorManager.remapCoordinateSystem(mR, SensorManager.AXIS_Y, SensorManager
                                .AXIS_MINUS_X, mRemapped);
                        break;
                    case Surface.ROTATION_180: // portrait upside-down
                        SensorManager.remapCoordinateSystem(mR, SensorManager.AXIS_MINUS_X,
                                SensorManager.AXIS_MINUS_Y, mRemapped);
                        break;
                    case Surface.ROTATION_270: // landscape right
                        SensorManager.remapCoordinateSystem(mR, SensorManager.AXIS_MINUS_Y,
                                SensorManager.AXIS_X, mRemapped);
                        break;
                    case Surface.ROTATION_0:
                        mRemapped = mR.clone();
                        break;
                    }
                    float[] mOrientation = new float[3];

                    SensorManager.getOrientation(mRemapped, mOrientation);

                    // Adjust camera and arrowMarker based on what the new compass bearing is
                    orientationAngles[1] = mOrientation[0];
                    // The azimuth arrives in -π to π; adding 2π to negative values gives 0 to 2π,
                    // so -π/2 becomes 3π/2, which is 270°.
                    if (orientationAngles[1] < 0) orientationAngles[1] = (float) (orientationAngles[1] + 2 * Math.PI);
                    if (mapOrientation == 0) {

                        if (bearingReference.equals("trueheading") && declinationKnown) {
                            if (bearingReference.equals("trueheading") && declinationKnown) {
                                // Radians to degrees plus declination: 1.5708 rad gives 90°, and
                                // with a declination of -13 the true bearing is 77°.
                                final float newBearing = (float) (180 * orientationAngles[1] / Math.PI + magneticDeclination);
                                directionMarker.setRotationAngle(newBearing);
                                compassView.bearing = newBearing;

                            }
                        } else {
                            // Magnetic bearing, used when true heading is not selected or the
                            // declination is not yet known.
                            final float newBearing = (float) (180 * orientationAngles[1] / Math.PI);
                            directionMarker.setRotationAngle(newBearing);
                            compassView.bearing = newBearing;

                        }
                    } else { // Orient map to direction user is facing
                        directionMarker.setRotationAngle(0f);
                        if (googleMap != null) {
                            if (bearingReference.equals("trueheading") && declinationKnown) {
                                if (bearingReference.equals("trueheading") && declinationKnown) {
                                    float newBearing = (float) (180 * orientationAngles[1] / Math.PI + magneticDeclination);
                                    // Camera turns are throttled to one per 1500 ms, and
                                    // stopAnimation cancels any running animation so the new one
                                    // starts from the current camera.
                                    if (now - lastCompassCameraTime > 1500) {
                                        CameraPosition.Builder builder = new CameraPosition.Builder(googleMap.getCameraPosition());
                                        builder.bearing(newBearing);

                                        googleMap.stopAnimation();
                                        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
                                        lastCompassCameraTime = now;
                                    }
                                    compassView.bearing = newBearing;
                                }

                            } else {
                                float newBearing = (float) (180 * orientationAngles[1] / Math.PI);
                                if (now - lastCompassCameraTime > 1500) {
                                    CameraPosition.Builder builder = new CameraPosition.Builder
                                            (googleMap.getCameraPosition());
                                    builder.bearing(newBearing);


                                    googleMap.stopAnimation();
                                    googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
                                    lastCompassCameraTime = now;
                                }
                                compassView.bearing = newBearing;
                            }
                        }

                    }

                    // Redraws the strip after any bearing change; copying into index 0 keeps this
                    // reading as the previous one.
                    compassView.invalidate();
                    orientationAngles[0] = orientationAngles[1];
                }
            }
        } else {
            // Rotation vector sensor is present and registered, proceed
            if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
                // Events from other sensors keep the last rotation vector, and the bearing is
                // recomputed from it anyway.
                rotationVector = event.values.clone();
            }

            if (rotationVector != null) {
                float[] mR = new float[16];
                float[] mOrientation = new float[3];

                // use rotation matrix to account for positioning of device while calculating the orientationAngles
                SensorManager.getRotationMatrixFromVector(mR, rotationVector);
                SensorManager.getOrientation(mR, mOrientation);

                // Adjust camera and arrowMarker based on what the new compass bearing is
                orientationAngles[1] = mOrientation[0];
                if (orientationAngles[1] < 0) orientationAngles[1] = (float) (orientationAngles[1] + 2 * Math.PI);

                // Same mode handling and throttle as the accelerometer path.
                if (mapOrientation == 0) {

                    if (bearingReference.equals("trueheading") && declinationKnown) {
                        if (bearingReference.equals("trueheading") && declinationKnown) {
                            final float newBearing = (float) (180 * orientationAngles[1] / Math.PI + magneticDeclination);
                            directionMarker.setRotationAngle(newBearing);
                            compassView.bearing = newBearing;
                        }
                    } else {
                        final float newBearing = (float) (180 * orientationAngles[1] / Math.PI);
                        directionMarker.setRotationAngle(newBearing);
                        compassView.bearing = newBearing;
                    }
                } else { // Orient map to direction user is facing
                    directionMarker.setRotationAngle(0f);
                    if (googleMap != null) {
                        if (bearingReference.equals("trueheading") && declinationKnown) {
                            if (bearingReference.equals("trueheading") && declinationKnown) {
                                float newBearing = (float) (180 * orientationAngles[1] / Math.PI + magneticDeclination);
                                if (now - lastCompassCameraTime > 1500) {
                                    CameraPosition.Builder builder = new CameraPosition.Builder(googleMap.getCameraPosition());
                                    builder.bearing(newBearing); //bearing

                                    googleMap.stopAnimation();
                                    googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
                                    lastCompassCameraTime = now;
                                }
                                compassView.bearing = newBearing;
                            }

                        } else {
                            float newBearing = (float) (180 * orientationAngles[1] / Math.PI);
                            if (now - lastCompassCameraTime > 1500) {
                                CameraPosition.Builder builder = new CameraPosition.Builder
                                        (googleMap.getCameraPosition());
                                builder.bearing(newBearing); //bearing

                                googleMap.stopAnimation();
                                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
                                lastCompassCameraTime = now;

                            }
                            compassView.bearing = newBearing;
                        }
                    }
                }

                compassView.invalidate();
                orientationAngles[0] = orientationAngles[1];
            }
        }


    } // END ON SENSOR CHANGED


    /**
     * Changes in sensor accuracy are not acted on.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Provider callbacks are empty; a disabled GPS simply stops sending fixes to
     * onLocationChanged.
     */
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
     * Toggles saved waypoint markers using the clicked view's tag, which must be a non-null
     * String. "showing" removes every marker and sets the tag to "hiding". Any other tag adds one
     * marker per entry in savedWaypoints, with the same snippet layout as WaypointLoader, and sets
     * the tag to "showing".
     */
    public void showHideMarkers(View v) {

        if (googleMap == null) return;
        String markerSwitch = (String) v.getTag();


        if (markerSwitch.equals("showing")) {
            // Returns without changing the tag if the marker list was never created, which happens
            // only in onMapReady.
            if(waypointMarkers == null) return;
            Iterator<Marker> it = waypointMarkers.iterator();
            while(it.hasNext()) {
                it.next().remove();
            }
            waypointMarkers.clear();
            v.setTag("hiding");

        } else {
            // savedWaypoints starts as an empty array in onCreate, so before loading finishes this
            // adds nothing but still flips the tag.
            if(savedWaypoints == null) return;

            java.text.DateFormat df = java.text.DateFormat.getDateTimeInstance();
            for (Waypoint wp : savedWaypoints) {

                LatLng latLng = new LatLng(wp.latitude, wp.longitude);
                String lat = getString(R.string.latitude_);
                String lon = getString(R.string.longitude_);

                String latCon = formatCoordinate(latLng.latitude, lat, true);
                String lonCon = formatCoordinate(latLng.longitude, lon, false);

                String info = latCon + "\n" + lonCon + "}" + df.format(new Date(wp.timestamp)); // date code


                Marker waypoint = googleMap.addMarker(new MarkerOptions()
                        .title(wp.name)
                        .position(latLng)
                        .snippet(info));
                waypointMarkers.add(waypoint);

            }
            v.setTag("showing");

        }

    }

    /**
     * Reads every saved waypoint from the WAYPOINTS table off the main thread. onPostExecute then
     * stores them in savedWaypoints and adds one marker each. It holds the activity directly and
     * formats dates with a DateFormat made when the task is constructed.
     */
    private static class WaypointLoader extends AsyncTask<Void, Integer, Waypoint[]> {

        private MapActivityNavigateWaypoint activity;
        private java.text.DateFormat dateFormat;

        private WaypointLoader(MapActivityNavigateWaypoint activity) {
            this.activity = activity;
            dateFormat = java.text.DateFormat.getDateTimeInstance();
        }
        @Override
        protected Waypoint[] doInBackground(Void... params) {
            SQLiteDatabase db = WaypointDatabase.openDatabase(activity.getApplicationContext());
            // Creating the table if absent means a first run reads zero rows instead of failing on
            // a missing table.
            String createTable = "CREATE TABLE IF NOT EXISTS " + "WAYPOINTS" + " (" + "WaypointName" + " TEXT, " + "Latitude" + " FLOAT, " + "Longitude" + " FLOAT, " + "ALTITUDE" + " FLOAT, " + "TIMESTAMP" + " INTEGER, Address TEXT)";

            db.execSQL(createTable);
            Cursor cursor = db.rawQuery("SELECT WaypointName, Latitude, Longitude, ALTITUDE, TIMESTAMP, Address FROM WAYPOINTS",
                    null);
            // The array is sized from the row count, and rows fill it in order from index 0, so
            // there are no null gaps.
            Waypoint[] waypoints = new Waypoint[cursor.getCount()];

            if (cursor.moveToFirst()) {
                int counter = 0;
                do {

                    String name = cursor.getString(cursor.getColumnIndexOrThrow("WaypointName"));
                    double latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("Latitude"));
                    double longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("Longitude"));
                    long timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("TIMESTAMP"));
                    // Only the name, position and timestamp are taken from the row; the Waypoint
                    // gets 0.0 for altitude and an empty address.
                    waypoints[counter] = new Waypoint(name, latitude, longitude, 0.0, timestamp, "");
                    counter++;
                } while (cursor.moveToNext());

            }
            cursor.close();
            // The cursor is closed before the database.
            WaypointDatabase.closeDatabase();
            return waypoints;
        }

        @Override
        public void onPostExecute(Waypoint[] resultCode) {
            // An exception while adding markers ends the loop silently; savedWaypoints is already
            // set and markers added before it stay.
            if (resultCode == null) return;
            try {
                activity.savedWaypoints = resultCode;

                // Markers are added only if the map exists; savedWaypoints is kept either way for
                // showHideMarkers.
                if (activity.googleMap != null) {
                    for (Waypoint wp : resultCode) {

                        LatLng latLng = new LatLng(wp.latitude, wp.longitude);
                        String lat = activity.getString(R.string.latitude_);
                        String lon = activity.getString(R.string.longitude_);

                        String latCon = activity.formatCoordinate(wp.latitude, lat, true);
                        String lonCon = activity.formatCoordinate(wp.longitude, lon, false);

                        String info = latCon + "\n" + lonCon + "}" + dateFormat.format(new Date(wp.timestamp)); // date code

                        Marker waypoint = activity.googleMap.addMarker(new MarkerOptions()
                                .title(wp.name)
                                .position(latLng)
                                .snippet(info));
                        activity.waypointMarkers.add(waypoint);

                    }
                }
            } catch (Exception e) {
                return;
            }

        }

    }

    // Update the measuring line and distance while a measure marker is dragged
    @Override
    public void onMarkerDrag(Marker m) {
        // Runs for any dragged marker, but acts only when all three tool 2 objects exist; the line
        // is rebuilt from both markers' current positions and the readout is updated.
        if (googleMap == null) return;

        if (measureLine == null || measureStartMarker == null || measureEndMarker == null)
            return;

        measureLine.getPoints().clear();

        ArrayList<LatLng> endpoints = new ArrayList<>();
        endpoints.add(measureStartMarker.getPosition());
        endpoints.add(measureEndMarker.getPosition());

        // setPoints replaces the line's points with the two marker positions.
        measureLine.setPoints(endpoints);

        double distance = GreatCircle.haversineDistance(measureStartMarker.getPosition().latitude, measureStartMarker
                .getPosition().longitude, measureEndMarker.getPosition().latitude, measureEndMarker.getPosition().longitude);

        String text;
        if (unitSystem == 0) text = MapUtils.metersToKilometers(distance) + " Km";
        else
            text = MapUtils.metersToMiles(distance) + " Mi";
        distanceReport.setText(text);

    }

    /**
     * Final update when a drag ends, with the same computation as onMarkerDrag, so the readout
     * matches where the marker was dropped.
     */
    @Override
    public void onMarkerDragEnd(Marker m) {
        if (googleMap == null) return;

        if (measureLine == null || measureStartMarker == null || measureEndMarker == null)
            return;

        measureLine.getPoints().clear();

        ArrayList<LatLng> endpoints = new ArrayList<>();
        endpoints.add(measureStartMarker.getPosition());
        endpoints.add(measureEndMarker.getPosition());

        measureLine.setPoints(endpoints);

        double distance = GreatCircle.haversineDistance(measureStartMarker.getPosition().latitude, measureStartMarker
                .getPosition().longitude, measureEndMarker.getPosition().latitude, measureEndMarker.getPosition().longitude);

        String text;
        if (unitSystem == 0) text = MapUtils.metersToKilometers(distance) + " Km";
        else
            text = MapUtils.metersToMiles(distance) + " Mi";
        distanceReport.setText(text);

    }


    /**
     * API 24+ NMEA listener with the same GGA parsing as onNmeaReceived. It writes the altitude
     * into the activity through a weak reference, so the registered listener does not keep the
     * activity alive. Its arguments come in the reverse order of the legacy callback: message
     * first, then timestamp.
     */
    @TargetApi(24)
    private static class GpsNmeaMessageListener implements OnNmeaMessageListener {

        private WeakReference<MapActivityNavigateWaypoint> activityRef;

        public GpsNmeaMessageListener(MapActivityNavigateWaypoint activity) {
            activityRef = new WeakReference<MapActivityNavigateWaypoint>(activity);
        }

        @Override
        public void onNmeaMessage(String s, long l) {

            MapActivityNavigateWaypoint activity = activityRef.get();
            if (activity == null) return;


            // Listen for altitude
            if (s.contains("$GPGGA") || s.contains("$GNGGA")) { // Strings with altitude begin with $GPGGA or $GNGGA

                String[] data = s.split(",");
                if (data.length < 10) { // We did not receive a sentence with the data we want
                    return;
                }
                String aboveSeaLevel = data[9];
                try {
                    activity.nmeaAltitude = Double.parseDouble(aboveSeaLevel);
                } catch (NumberFormatException nfe) {
                    // do nothing
                }


            }
        }
    }

    // Whether a point lies within the area covered by the Canvec map
    private boolean isWithinCanada(double lat, double lon) {
        // Inclusive on every edge except the eastern longitude, which is exclusive. For example,
        // (45.5, -73.6) is inside, while (40.0, -75.0) is outside because 40.0 is below 41.755615.
        return (lat <= 83.076256 && lat >= 41.755615 && lon >= -141.040384 && lon < -52.689889);
    }

    // Records the center of the map view once it has been laid out
    private static class ScreenCenterUpdater implements Runnable {

        /**
         * Weak, so the runnable posted to mapView does not hold the activity.
         */
        private WeakReference<MapActivityNavigateWaypoint> activity;

        private ScreenCenterUpdater(MapActivityNavigateWaypoint activity) {
            this.activity = new WeakReference<MapActivityNavigateWaypoint>(activity);
        }

        @Override
        public void run() {
            // Runs once mapView is laid out, so its width and height are real; a 1080 by 1920 view
            // gives the centre (540, 960).
            MapActivityNavigateWaypoint localActivity = activity.get();
            int height = localActivity.mapView.getHeight();
            int width = localActivity.mapView.getWidth();
            localActivity.screenCenter = new Point(width / 2, height / 2);

        }
    }


    /**
     * Takes a View so it can serve as a click handler; otherwise it does the same as zoomInMap.
     */
    public void zoomIn(View view) {
        if (googleMap == null) return;

        googleMap.animateCamera(CameraUpdateFactory.zoomIn());
    }

    public void zoomOut(View view) {
        if (googleMap == null) return;

        googleMap.animateCamera(CameraUpdateFactory.zoomOut());
    }

    /**
     * Opens the context menu registered for the given view, filled by onCreateContextMenu.
     */
    public void showMapLayersMenu(View v) {
        v.showContextMenu();
    }

    /**
     * Returning null keeps the default info window frame and has the map call getInfoContents for
     * its body.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

}
