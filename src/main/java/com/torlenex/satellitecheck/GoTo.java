/*
 * Guides the user toward a waypoint whose name and coordinates, with a starting position, come
 * from the launching intent. On every GPS fix it updates speed, the bearing to the target and a
 * rotating pointer. Every third fix it also refreshes distance, heading, ETA and time remaining.
 * Location and NMEA listeners are registered in onResume and removed in onPause. GGA sentences
 * only update nmeaAltitude, which onLocationChanged prefers over the fix's altitude once it has
 * been set. Display units follow the unit_pref preference read in onResume.
 */
package com.torlenex.satellitecheck;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.data.GreatCircle;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressWarnings("deprecation")
public class GoTo extends AppCompatActivity implements LocationListener, GpsStatus.NmeaListener {
    private LocationManager locationManager;
    /**
     * -999 marks an unset coordinate and is also the default used when an intent extra is missing.
     */
    private double myLat = -999;
    private double myLon = -999;
    private double targetLat = -999;
    private double targetLon = -999;
    private double distanceValue;
    private double distanceMiles;
    private TextView headingView;
    private TextView distanceView;
    private TextView distanceUnitsView;
    private TextView etaView;
    private TextView timeRemainingView;
    private TextView speedView;
    private TextView bearingToView;
    /**
     * Pointer angle from the latest fix and the one before it, passed to rotatePointer so each
     * animation starts where the last one ended.
     */
    private float pointerRotation;
    private float previousRotation;
    /**
     * -1000 marks an altitude not yet received; onLocationChanged switches to nmeaAltitude only
     * once it differs from this value.
     */
    private double altitude = -1000;
    private NumberFormat numberFormat;
    private SimpleDateFormat timeFormat;
    private int screenHeight;
    private int unitMode = 0; //0 is metric, 1 is imperial
    /**
     * Counts fixes so the distance and timing refresh runs only on every third one.
     */
    private int updateCount = 0;
    private float accuracy = -9999;
    private SharedPreferences preferences;
    private float bearing = 0;
    private NmeaMessageHandler nmeaListener;
    private double nmeaAltitude = -1000;
    /**
     * While true, onLocationChanged leaves the heading text and the pointer unchanged.
     */
    private boolean headingLocked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set, so this runs before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.go_to_layout);
        preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        numberFormat = NumberFormat.getInstance();
        timeFormat = (SimpleDateFormat) DateFormat.getTimeInstance(DateFormat.SHORT);
        headingView = (TextView) findViewById(R.id.current_heading_value);
        distanceView = (TextView) findViewById(R.id.target_distance_value);
        distanceUnitsView = (TextView) findViewById(R.id.target_distance_units);
        etaView = (TextView) findViewById(R.id.eta_value);
        timeRemainingView = (TextView) findViewById(R.id.time_remaining_value);
        speedView = (TextView) findViewById(R.id.speed_value);
        bearingToView = (TextView) findViewById(R.id.btw_value);

        // Show the waypoint name, or a default label when none was passed
        Intent intent = getIntent();
        String waypointName = intent.getStringExtra("waypoint_name");
        if (waypointName == null) {
            waypointName = this.getString(R.string.going_to) + "...";
        }
        TextView waypointTarget = (TextView) this.findViewById(R.id.waypoint_target);
        waypointTarget.setText(waypointName);

        // Missing extras fall back to the -999 sentinel.
        myLat = intent.getDoubleExtra("my_lat", -999);
        myLon = intent.getDoubleExtra("my_lon", -999);
        targetLat = intent.getDoubleExtra("waypoint_lat", -999);
        targetLon = intent.getDoubleExtra("waypoint_lon", -999);
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        // OnNmeaMessageListener exists from API 24; on older devices this activity's own
        // NmeaListener callback is registered through reflection in onResume.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            nmeaListener = new NmeaMessageHandler(this);
        }

        //A Runnable is needed for the pointer to be scaled during the next main thread's update to the view.
        View mainView = (RelativeLayout) findViewById(R.id.go_to_layout);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenHeight = metrics.heightPixels;
        // Pointer and rings are sized to about 31 percent of the screen height; e.g. 1920 px gives
        // 601 px.
        final double pointerSize = (double) screenHeight * 0.31302083333333336 ;
        ImageView pointer = (ImageView) findViewById(R.id.pointer_view);

        mainView.post(new Runnable() { //The pointer_view and the rings are scaled around the same time on the next UI thread update.
            @Override
            public void run() {
                ImageView pointer = (ImageView) findViewById(R.id.pointer_view);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)pointer.getLayoutParams();
                layoutParams.height = layoutParams.width = (int)pointerSize;
                pointer.setLayoutParams(layoutParams);

                View rings = (View)findViewById(R.id.pointer_rings);
                RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams)rings.getLayoutParams();
                layoutParams2.height = layoutParams2.width = (int)pointerSize;
                rings.setLayoutParams(layoutParams2);
            }
        });
    }

    @TargetApi(android.os.Build.VERSION_CODES.N)
    private static class NmeaMessageHandler implements OnNmeaMessageListener {
        private WeakReference<GoTo> activityRef;

        public NmeaMessageHandler(GoTo activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onNmeaMessage(String nmeaSentence, long timestamp) {
            GoTo activity = activityRef.get();
            if (activity == null) return;
            // Only GGA fix sentences are parsed. With the sentence tag as field 0, field 9 is the
            // altitude, so at least ten fields are required. A blank or malformed field throws,
            // and the exception is caught, leaving the previous altitude.
            if (nmeaSentence.contains("$GPGGA") || nmeaSentence.contains("$GNGGA")) {
                String[] ggaData = nmeaSentence.split(",");
                if (ggaData.length < 10) return; // Ensure altitude exists

                String altitudeString = ggaData[9];
                try {
                    activity.nmeaAltitude = Double.parseDouble(altitudeString);
                } catch (NumberFormatException e) {
                    // Handle parsing error
                }
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    public void onProviderDisabled(String provider) {
        // Shown when the GPS provider is turned off while updates are registered.
        Toast.makeText(this, this.getString(R.string.enable_gps), Toast.LENGTH_LONG).show();
    }

    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops updates while the activity is not visible; onResume registers them again.
        locationManager.removeUpdates(this);

        // Unregister the listener based on API level
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locationManager.removeNmeaListener(nmeaListener);
        } else {
            // Use reflection to remove the old NMEA listener
            try {
                // The NmeaListener overload is looked up by name; exceptions from the lookup or
                // the call are caught and ignored.
                Method removeListenerMethod = LocationManager.class.getMethod("removeNmeaListener", GpsStatus.NmeaListener.class);
                removeListenerMethod.invoke(locationManager, this);
            } catch (Exception e) {
                // Handle exceptions accordingly
            }
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        try {
            // Asks for every GPS fix with no minimum time or distance. A SecurityException, thrown
            // when location permission is missing, is caught outside the NMEA block, so it skips
            // that registration as well.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, this);

            // Register the listener based on API level
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locationManager.addNmeaListener(nmeaListener);
            } else {
                // Use reflection to register the old NMEA listener
                try {
                    Method addListenerMethod = LocationManager.class.getMethod("addNmeaListener", GpsStatus.NmeaListener.class);
                    addListenerMethod.invoke(locationManager, this);
                } catch (Exception e) {
                    // Handle exceptions accordingly
                }
            }
        } catch (SecurityException sx) { }
        // Any stored value other than "S.I." selects imperial; with no stored value the default is
        // metric.
        String unitPref = preferences.getString("unit_pref","S.I.");
        if (unitPref.equals("S.I.")) {
            unitMode = 0;
        } else {
            unitMode = 1;
        }
        TextView mySpeedUnits = (TextView) findViewById(R.id.speed_units);
        TextView myTargetU = (TextView)findViewById(R.id.target_distance_units);
        if (unitMode == 0) {
            mySpeedUnits.setText("Km/h");
            myTargetU.setText("Km");
        } else {
            mySpeedUnits.setText("Mi/h");
            myTargetU.setText("Mi");
        }
    }

    public void showLabelToast(View view) {
        int id = view.getId();
        String message = "";
        Toast aToast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        aToast.setGravity(Gravity.CENTER, 0, 0);
        aToast.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Animates the pointer around its centre over 800 ms, starting from -previousRotation.
     * fillAfter keeps the final angle so the next animation begins from it. The first argument is
     * the rotation delta; a delta beyond +180 or below -180 uses different start and end formulas.
     */
    public void rotatePointer(float currentBearing, float previousRotation, float newRotation) {
        ImageView pointerView = (ImageView) findViewById(R.id.pointer_view);
        if (currentBearing > 180f) {
            RotateAnimation animation = new RotateAnimation(previousRotation * -1, (360 % (newRotation - previousRotation)) - (previousRotation), Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(800);
            animation.setFillEnabled(true);
            animation.setFillAfter(true);
            pointerView.startAnimation(animation);
        } else if (currentBearing < -180f) {
            RotateAnimation animation = new RotateAnimation(360 - previousRotation, newRotation * -1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(800);
            animation.setFillEnabled(true);
            animation.setFillAfter(true);
            pointerView.startAnimation(animation);
        } else {
            RotateAnimation animation = new RotateAnimation(previousRotation * -1, newRotation * -1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(800 );
            animation.setFillEnabled(true);
            animation.setFillAfter(true);
            pointerView.startAnimation(animation);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        updateCount++;
        myLat = location.getLatitude();
        myLon = location.getLongitude();
        accuracy = location.getAccuracy();
        altitude = location.getAltitude();
        // A parsed GGA altitude takes priority over the altitude reported with the fix.
        if (nmeaAltitude != -1000) {
            altitude = nmeaAltitude;
        } else {
            altitude = location.getAltitude();
        }
        double metersPerSecond = (double) location.getSpeed();

        // 360000 cm/h per m/s divided by 160934.4 cm per mile gives mph; times 10, rounded and
        // divided by 10 keeps one decimal. Example: 10 m/s gives 22.4 mph, or 36.0 km/h in metric.
        double speed = ((double)(Math.round(360000.0 * metersPerSecond / 160934.4 * 10.0)) / 10);//miles per hour
        if (unitMode != 1) {// metric
            speed = ((double)(Math.round(metersPerSecond * 3.6 * 10)) / 10);//kilometers per hour
        }

        String speedString = numberFormat.format(speed);

        bearing = location.getBearing();
        int currentBearing = Math.round(bearing);
        // Bearings of 359.5 or more round to 360, folded back to 0 so the heading stays in 0..359.
        if (currentBearing == 360) {
            currentBearing = 0;
        }
        // Runs on fixes 3, 6, 9 and so on; speed and the pointer below still update on every fix.
        if (updateCount % 3 == 0) {

            if (!headingLocked) {
                String currentHeading = "" + Math.round(currentBearing);
                headingView.setText(currentHeading + "\u00B0");
            }

            // The result is treated as metres; distanceMiles keeps it in miles to two decimals for
            // the ETA below.
            distanceValue = GreatCircle.haversineDistance(myLat, myLon, targetLat, targetLon);
            distanceMiles = ((double)Math.round(distanceValue * 100 / 1609.344)) / 100;
            if (unitMode == 1) {// imperial
                distanceValue = distanceValue * 10000 / 1609.344 / 10000;
                distanceValue = ((double)Math.round(distanceValue * 100)) / 100;
                // Under 0.1 mi the distance is shown in whole feet. Since the miles were already
                // rounded to two decimals, feet move in steps of about 53; e.g. 0.05 mi shows 264
                // Ft.
                if (distanceValue >= 0.1) {
                    distanceView.setText(numberFormat.format(distanceValue));
                    distanceUnitsView.setText("Mi");
                } else {
                    distanceView.setText(numberFormat.format(Math.round(distanceValue * 5280)));
                    distanceUnitsView.setText("Ft");
                }
            } else {//metric
                distanceValue = distanceValue / 1000;
                distanceValue = ((double)Math.round(distanceValue * 100)) / 100;
                // Below 0.161 km the distance is shown in whole metres. Since the kilometres were
                // already rounded to two decimals, metres move in steps of 10; e.g. 0.12 km shows
                // 120 m.
                if (distanceValue >= 0.161) {
                    distanceView.setText(numberFormat.format(distanceValue));
                    distanceUnitsView.setText("Km");
                } else {
                    distanceView.setText(numberFormat.format(Math.round(distanceValue * 1000)));
                    distanceUnitsView.setText("m");
                }
            }

            long currentTime = new Date().getTime();
            // Speed in m/s times 360000 is centimetres per hour, the same conversion used for the
            // speed text above.
            double centimetersPerHour = location.getSpeed() * 360000F;
            double milesPerHour = (centimetersPerHour / 160934.4);
            // Hours = miles / mph. Example: 1.55 mi at 22.37 mph is 0.0693 h, about 4.2 minutes.
            // Zero speed gives infinity, so the display is guarded by milesPerHour > 0.
            double hourLeft =  distanceMiles / milesPerHour;
            // ETA is the current time plus the remaining hours converted to milliseconds.
            long eta = currentTime + (long) (1000 * (hourLeft * 60 * 60));
            Date etaDate = new Date(eta);

            String etaValueString = null;
            String hoursLeftToTarget = null;
            String minLeftToTarget = null;
            String secLeftToTarget = null;
            double minLeft = 0;
            double secLeft = 0;
            // Only a moving fix gets an ETA; at zero speed both fields show dashes.
            if (milesPerHour > 0) {

                try {
                    etaValueString = timeFormat.format(etaDate);
                    etaView.setText(etaValueString);
                } catch (IllegalArgumentException iae) {
                    Log.i("illegal date format", iae.getMessage());
                }
                // Splits the fractional hours into whole hours, minutes and seconds; e.g. 1.5 h
                // shows 01h and 30m, and values under 10 get a leading zero.
                int hrs = (int) (hourLeft);
                hoursLeftToTarget = String.valueOf(hrs);
                if (hourLeft < 10) {
                    hoursLeftToTarget = "0" + hoursLeftToTarget;
                }

                minLeft = ((double) (hourLeft - hrs)) * 60D;
                int min = (int) minLeft;
                minLeftToTarget = String.valueOf(min);
                if (minLeft < 10) {
                    minLeftToTarget = "0" + minLeftToTarget;
                }

                secLeft = ((double) (minLeft - min)) * 60D;
                secLeftToTarget = String.valueOf((int) secLeft);

                String timeRemaining = hoursLeftToTarget + "h" + "\n" + minLeftToTarget + "m";
                timeRemainingView.setText(timeRemaining);
            } else {
                etaView.setText("----");
                timeRemainingView.setText("----");
            }
        }
        speedView.setText(speedString);
        // The bearing to the target is recomputed on every fix, unlike the distance.
        float bearingTo = (float)GreatCircle.initialBearing(myLat, myLon, targetLat, targetLon);
        String bearingText = Math.round(bearingTo) + "\u00B0";
        bearingToView.setText(bearingText);
        //make the pointer point in the direction of the target
        if (!headingLocked) {
            float newRotation = 0;
            // The signed difference between the target bearing and the travel heading, reduced
            // modulo 360 with its sign kept, is the pointer angle relative to the direction of
            // travel; e.g. target 30 and heading 350 give -320.
            boolean clockwise = (bearingTo - (float)currentBearing >= 0) ? true : false;
            if (clockwise == true) {
                newRotation = Math.abs((bearingTo - (float)currentBearing) % 360F); //this value will be positive (moving clockwise)
            } else if (clockwise == false) {
                newRotation = Math.abs((bearingTo - (float)currentBearing) % 360F) * -1; //this value will be negative (moving counter-clockwise)
            }
            // keep track of and feed previous rotation into animation method to avoid pointer
            // from returning to zero before rotating.

            previousRotation = pointerRotation;
            pointerRotation = newRotation;
            // The difference between the new and previous angle lets rotatePointer choose its
            // formulas when the turn exceeds 180 degrees either way.
            rotatePointer(pointerRotation - previousRotation, previousRotation, pointerRotation);
        }
    }

    // Legacy NMEA callback, registered through reflection below API level 24
    @Override
    public void onNmeaReceived(long timestamp, String nmeaSentence) {

        // Same GGA altitude parsing as NmeaMessageHandler, writing nmeaAltitude on this activity
        // directly.
        if (nmeaSentence.contains("$GPGGA") || nmeaSentence.contains("$GNGGA")) {
            String[] ggaData = nmeaSentence.split(",");
            if (ggaData.length < 10) return; // Ensure altitude exists

            String altitudeString = ggaData[9];
            try {
                nmeaAltitude = Double.parseDouble(altitudeString);
            } catch (NumberFormatException e) {
                // Handle parsing error
            }
        }

    }
}
