/*
 * Shows the GPS fix's time and the device heading on one pager page. The page has two faces: an
 * analog clock or a compass card, chosen by the "show_clock" preference. A GPS LocationListener
 * (LocationUpdater) writes the time, coordinates or local time, speed, altitude and GPS bearing
 * into the views on each fix. NMEA listeners supply GGA altitude, and a one-off AsyncTask
 * (ElevationTask) fetches ground elevation over the network and caches it in SharedPreferences. In
 * "Magnet" mode, sensor callbacks turn the compass card. The nested helpers reach the fragment's
 * fields through weak references, and the userVisible flag gates most screen updates. onCreate
 * builds the listeners, onCreateView binds views and sensors, onResume registers the listeners and
 * the connectivity receiver, and onPause removes them.
 */
package app.satellite;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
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
import android.os.Vibrator;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.torlenex.satellitecheck.AltimeterView;
import com.torlenex.satellitecheck.MainPagerActivity;
import com.torlenex.satellitecheck.R;

import app.data.MapUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements SensorEventListener for the magnetic compass and the legacy GpsStatus.NmeaListener,
 * which onResume attaches through reflection below API 24.
 */
public class SatelliteTimeFragment extends Fragment implements SensorEventListener, GpsStatus.NmeaListener {


    private TextView compassReadout;
    private TextView satelliteTimeView, localTimeView, magDecReadout;
    /**
     * compassMode is "Magnet" (sensor-driven card) or "GPS" (card turned by the fix bearing).
     * onResume reloads it from "compass_control_pref", and the magnet icon toggles it.
     */
    private String utcLabel, localTimeLabel, compassMode = "Magnet";
    private ImageView compassImage;
    private View secondsHand, minutesHand, hoursHand, compassHolder;
    private Sensor accelerometer, magnetometer, rotationSensor;
    private Display display;
    /**
     * Azimuth in radians, from 0 up to 2π: index 0 holds the previous reading and index 1 the
     * current one. Their difference is the swing passed to rotateCompass.
     */
    private Float[] orientationHistory = new Float[2];
    private LocationManager locationManager;
    /**
     * Public so that ConnectivityReceiver can reset its elevationRequested flag and query network
     * availability.
     */
    public LocationUpdater locationListener;
    private NmeaMessageHandler nmeaListener;
    private ConnectivityReceiver connectivityReceiver;
    private RotateAnimation compassAnimation;
    /**
     * Set from the boolean result of registering the rotation-vector sensor. While true,
     * onSensorChanged takes the rotation-vector path and returns before the
     * accelerometer/magnetometer path.
     */
    private boolean rotationSensorRegistered = false;
    /**
     * Holds a clone of the latest rotation-vector event values.
     * SensorManager.getRotationMatrixFromVector reads it.
     */
    public float[] rotationVector = new float[5];
    /**
     * Low-pass-filtered sensor readings kept across events. Each is null until its sensor's first
     * event arrives.
     */
    private float[] accelerometerValues, magnetometerValues;
    /**
     * Hand angles are the start angles of the next clock animation. The pivots are fractions of
     * the compass image size (0.5 puts them at its centre).
     */
    private float secondsAngle, minutesAngle, hoursAngle, pivotX, pivotY;
    private String headingLabel, speedLabel, altitudeLabel;
    private TextView headingView, altitudeView, speedView;
    private boolean compassAnimating = false;
    /**
     * -999.0 is the "no value yet" sentinel for altitude, nmeaAltitude and displayedAltitude.
     * onSensorChanged will not compute the declination until altitude leaves it. displayedAltitude
     * is in the current display unit.
     */
    private double speed, altitude = -999.0, nmeaAltitude = -999.0, displayedAltitude = -999.0, bearing;
    private SensorManager sensorManager;
    private ElevationTask elevationTask;
    /**
     * altitudeValue holds the network elevation already converted to feet or metres. clockMode is
     * 1 while the clock face is shown and 0 for the compass.
     */
    private int altitudeValue, clockMode = 1;
    /**
     * Either "U.S." (mi/h and ft) or "S.I." (km/h and m). Tapping the speed view flips it.
     */
    public String unitSystem = "U.S.";
    private SensorEventListener sensorListener;
    private ViewGroup rootView;
    private SharedPreferences prefs;
    private String latitudeLabel, longitudeLabel;
    /**
     * userVisible gates sensor, location and NMEA handling. timeZoneShown and the declination
     * flags make their views update once per visible period, and setUserVisibleHint clears them.
     */
    private boolean userVisible = false, timeZoneShown = false, azimuthSwitchOn = false, declinationComputed = false;
    private double latitude = -999.0, longitude = -999.0;
    /**
     * Declination in whole degrees once computed. -999.0 until then.
     */
    private float magneticDeclination = -999.0f;

    private boolean declinationShown = false;
    /**
     * True only while ElevationTask has delivered an elevation inside its accepted range. While
     * true, location updates display altitudeValue in place of GPS or NMEA altitude.
     */
    public boolean altitudeValid = false;
    /**
     * Start angle for the next altimeter needle animation. It is updated only when an animation
     * actually starts.
     */
    private float needleAngle = -90F;
    /**
     * themeIndex is 1 for the light skin and 0 for dark. altimeterPlacement stays 3 until the
     * first layout pass sets it: 1 means the altimeter fits inline, 0 means it opens in a dialog.
     */
    private int themeIndex = 1, altimeterPlacement = 3;
    private AltimeterView altimeterDialogView;
    private AltimeterView altimeterView;
    private View altimeterNeedle, altimeterDialogNeedle;
    /**
     * Width of the time/compass background, measured in the first layout pass. It sizes the
     * altimeter and its dialog.
     */
    private int compassWidth;
    private boolean showCoordinates = true;
    /**
     * "degrees", "degmin" or any other value, which formatCoordinate treats as
     * degrees-minutes-seconds.
     */
    private String coordinateFormat = "degrees";
    private boolean useHemisphereLetters = false;
    /**
     * GPS bearings rounded to whole degrees. The previous and current values give the swing for
     * rotateCompass in GPS mode.
     */
    private double previousBearing = 0;
    private double bearingDegrees = 0;
    /**
     * Counts location fixes so that altitude text and the GPS compass readout refresh only on some
     * of them. ConnectivityReceiver resets it to 0.
     */
    private int updateCounter = 1;
    /**
     * The last fix received, kept so that the popup menu can redraw the lower text at once after a
     * change of display choice.
     */
    private Location lastLocation = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a context there are no preferences or system services, so the method returns
        // early. Every later field stays null.
        Context context = this.getContext();
        if (context == null) return;
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        coordinateFormat = prefs.getString("coordinate_pref", "degrees");
        showCoordinates = prefs.getBoolean("show_coordinates", true);
        useHemisphereLetters = prefs.getBoolean("n_s_pref", false);

        latitudeLabel = this.getString(R.string.latitude_);
        longitudeLabel = this.getString(R.string.longitude_);

        // The location listener and the receiver are created here but registered only in onResume
        // and removed in onPause.
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationListener = new LocationUpdater(this);
        connectivityReceiver = new ConnectivityReceiver(this);


        // OnNmeaMessageListener exists only from API 24 (N). Older devices use this class's
        // onNmeaReceived, attached by reflection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            nmeaListener = new NmeaMessageHandler(this);
        }

    }


    @Override
    public void onSensorChanged(SensorEvent event) {

        // Sensor events are ignored while the page is off screen, even if the listeners are still
        // registered.
        if (!userVisible) {
            return;
        }

        // Computes the magnetic declination once, as soon as a latitude, longitude and altitude
        // are known. GeomagneticField takes degrees, metres and epoch milliseconds. The result is
        // rounded to whole degrees and committed to "mag_declination" so that LocationUpdater can
        // show it in GPS or clock mode.
        if (latitude != -999.0 && longitude != -999.0 && altitude != -999.0 && !declinationComputed) {
            long datetime = new Date().getTime();
            GeomagneticField geomagneticField = new GeomagneticField((float) latitude, (float) longitude, (float) altitude, datetime);
            magneticDeclination = Math.round(geomagneticField.getDeclination());
            declinationComputed = true;
            magDecReadout.setText((int) magneticDeclination + "\u00B0");
            prefs.edit().putInt("mag_declination", (int) magneticDeclination).commit();
        }

        // Rotation-vector path. It runs only when that sensor exists and its registration
        // succeeded, and it returns at its end so that accelerometer/magnetometer events received
        // meanwhile are ignored.
        if (rotationSensor != null && rotationSensorRegistered) {

            if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
                rotationVector = event.values.clone();
            }
            // Convert the rotation-vector to a 4x4 matrix.


            if (rotationVector != null) {
                float[] rotationMatrix = new float[16];
                float[] orientationValues = new float[3];
                // orientationValues[0] is the azimuth in radians, from -π to π, with 0 at magnetic
                // north.
                SensorManager.getRotationMatrixFromVector(rotationMatrix, rotationVector);
                SensorManager.getOrientation(rotationMatrix, orientationValues);

                orientationHistory[1] = orientationValues[0];
                // Shifts negative azimuths into 0…2π. For example, -π/2 becomes 3π/2, which reads
                // 270°.
                if (orientationHistory[1] < 0) {
                    orientationHistory[1] = (float) (orientationHistory[1] + (2 * Math.PI));
                }

                float azimuth = (float) (orientationHistory[1] * 180 / Math.PI);
                if (azimuthSwitchOn && declinationComputed) {
                    // True heading adds the declination. Adding 360 before % 360 wraps sums past
                    // north either way, e.g. 355 + 10 reads 5 and 3 - 13 reads 350.
                    compassReadout.setText(Math.round((azimuth + magneticDeclination + 360) % 360) + "\u00B0");
                    // Multiplying by 57.29577951308232 (180/π) turns the radian difference into
                    // degrees. The start and end angles get the declination added, so the card
                    // shows true north.
                    rotateCompass((float) ((orientationHistory[1] - orientationHistory[0]) * 57.29577951308232), (float) (orientationHistory[0] * 180 / Math.PI + magneticDeclination), (float) (orientationHistory[1] * 180 / Math.PI + magneticDeclination));
                }
                // Plain magnetic heading, used when the switch is off or no declination has been
                // computed yet.
                if (!azimuthSwitchOn || !declinationComputed) {
                    rotateCompass((float) ((orientationHistory[1] - orientationHistory[0]) * 57.29577951308232), (float) (orientationHistory[0] * 180 / Math.PI), azimuth);
                    compassReadout.setText(Math.round(azimuth) + "\u00B0");
                }
                // The current azimuth becomes the previous one for the next event's swing.
                orientationHistory[0] = orientationHistory[1];

            }
            return;
        }


        // if there is no rotation vector sensor, do it the old fashioned way...

        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Each sensor's array is smoothed separately. Cloning matters because the framework
            // may reuse event.values.
            accelerometerValues = smoothSensorValues(event.values.clone(), accelerometerValues);
        }
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            magnetometerValues = smoothSensorValues(event.values.clone(), magnetometerValues);
        }
        // A rotation matrix needs both an accelerometer and a magnetometer reading, so no update
        // happens until each sensor has reported once.
        if (accelerometerValues == null || magnetometerValues == null) {
            return;
        }


        float[] R = new float[9];
        float[] adjustedR = new float[9];
        // getRotationMatrix returns false on failure (for instance in free fall). In that case no
        // heading is drawn for this event.
        if (SensorManager.getRotationMatrix(R, new float[9], accelerometerValues, magnetometerValues)) {

            // Remaps the device axes to the current screen rotation, so the azimuth is measured
            // from the top of the screen as the user holds it. Surface rotations 0, 90, 180 and
            // 270 are all handled.
            int rotation = display.getRotation();
            switch (rotation) {
                case (Surface.ROTATION_270):
                    SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, adjustedR);
                    break;
                case (Surface.ROTATION_180):
                    SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, adjustedR);
                    break;
                case (Surface.ROTATION_90):
                    SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, adjustedR);
                    break;
                case (Surface.ROTATION_0):
                    adjustedR = R.clone();
                    break;
            }


            float[] fr = new float[3];
            SensorManager.getOrientation(adjustedR, fr);

            orientationHistory[1] = fr[0];
            if (orientationHistory[1] < 0) {
                orientationHistory[1] = (float) (orientationHistory[1] + (2 * Math.PI));
            }
            float azimuth = (float) (orientationHistory[1] * 180 / Math.PI);
            // Same heading logic as the rotation-vector path, but driven by the smoothed
            // accelerometer and magnetometer matrix.
            if (azimuthSwitchOn && declinationComputed) {
                compassReadout.setText(Math.round((azimuth + magneticDeclination + 360) % 360) + "\u00B0");
                rotateCompass((float) ((orientationHistory[1] - orientationHistory[0]) * 57.29577951308232), (float) (orientationHistory[0] * 180 / Math.PI + magneticDeclination), (float) (orientationHistory[1] * 180 / Math.PI + magneticDeclination));
            }
            if (!azimuthSwitchOn || !declinationComputed) {
                rotateCompass((float) ((orientationHistory[1] - orientationHistory[0]) * 57.29577951308232), (float) (orientationHistory[0] * 180 / Math.PI), azimuth);
                compassReadout.setText(Math.round(azimuth) + "\u00B0");
            }
            orientationHistory[0] = orientationHistory[1];

        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Low-pass filter. Each component moves 3% of the way toward the new sample, so with current
     * 10 and new 20 the result is 10.3. The first call returns the new array itself, and later
     * calls update currentValues in place and return that same array.
     */
    protected float[] smoothSensorValues(float[] newValues, float[] currentValues) {
        if (currentValues == null) {
            return newValues;
        }

        float smoothingFactor = 0.03F; // closer to zero = more smoothing.

        for (int i = 0; i < newValues.length; i++) {
            currentValues[i] = currentValues[i] + smoothingFactor * (newValues[i] - currentValues[i]);
        }

        return currentValues;
    }


    /**
     * Animates the altimeter needle from needleAngle to rotationAngle over 1650 ms with a bounce,
     * pivoting at the needle's horizontal centre and bottom edge. Only the needle matching
     * altimeterPlacement is animated: inline for 1, dialog for 0.
     */
    public void rotateAltimeterNeedle(float rotationAngle) {

        Animation needleAnimation = new RotateAnimation(needleAngle, rotationAngle, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1f);
        needleAnimation.setFillAfter(true);
        needleAnimation.setDuration(1650);
        BounceInterpolator bInterpolator = new BounceInterpolator();
        needleAnimation.setInterpolator(bInterpolator);

        if (altimeterNeedle != null) {
            if (altimeterPlacement == 1) {
                altimeterNeedle.setVisibility(View.VISIBLE);
                altimeterNeedle.startAnimation(needleAnimation);
                needleAngle = rotationAngle;
            }
        }
        if (altimeterDialogNeedle != null) {
            if (altimeterPlacement == 0) {
                altimeterDialogNeedle.setVisibility(View.VISIBLE);
                altimeterDialogNeedle.startAnimation(needleAnimation);
                needleAngle = rotationAngle;
            }
        }
    }


    /**
     * Turns the compass card by the negated heading so that north on the card stays put as the
     * device turns. deltaHeading is in degrees and selects how a wrap past north is drawn. In
     * Magnet mode the first call makes an 800 ms overshoot swing from 0, and later calls use 45 ms
     * steps. GPS mode always uses 800 ms.
     */
    public void rotateCompass(float deltaHeading, float angleStart, float angleEnd) {
        if (compassImage == null) return;
        long duration = 800;
        if (compassAnimating || compassMode.equals("GPS")) {
            // In Magnet mode a zero swing starts no animation. In GPS mode every fix restarts one.
            if (Math.abs(deltaHeading) > 0 || compassMode.equals("GPS")) {

                compassAnimating = true;
                if (compassMode.equals("Magnet")) duration = 45;
                // if angle has swung form 359 to 0 degrees then we have to account for that
                if (deltaHeading > 180) {
                    compassAnimation = new RotateAnimation(-1 * angleStart, (360 % (angleEnd - angleStart)) - angleStart, Animation.RELATIVE_TO_SELF, pivotX, Animation.RELATIVE_TO_SELF, pivotY);
                    compassAnimation.setFillEnabled(true);
                    compassAnimation.setFillAfter(true);
                    compassAnimation.setDuration(duration);
                    compassImage.startAnimation(compassAnimation);
                }

                // if it was headed in the opposite direction
                else if (deltaHeading < -180) {
                    compassAnimation = new RotateAnimation((360 - angleStart), -1 * angleEnd, Animation.RELATIVE_TO_SELF, pivotX, Animation.RELATIVE_TO_SELF, pivotY);
                    compassAnimation.setFillEnabled(true);
                    compassAnimation.setFillAfter(true);
                    compassAnimation.setDuration(duration);
                    compassImage.startAnimation(compassAnimation);
                }

                // normal compass motion
                else {
                    compassAnimation = new RotateAnimation(-1 * angleStart, -1 * angleEnd, Animation.RELATIVE_TO_SELF, pivotX, Animation.RELATIVE_TO_SELF, pivotY);
                    compassAnimation.setFillEnabled(true);
                    compassAnimation.setFillAfter(true);
                    compassAnimation.setDuration(duration);
                    compassImage.startAnimation(compassAnimation);
                }
            } else {
                // Keeps the current reading equal to the previous one. The caller then stores
                // index 1 as index 0, so the next swing is measured from the same place.
                orientationHistory[1] = orientationHistory[0];
            }
        } else if (compassMode.equals("Magnet")) {
            View compassImageView;
            compassImageView = rootView.findViewById(R.id.compass);
            compassAnimation = new RotateAnimation(0, angleEnd * -1, Animation.RELATIVE_TO_SELF, pivotX, Animation.RELATIVE_TO_SELF, pivotY);
            OvershootInterpolator oInterpolator = new OvershootInterpolator();
            compassAnimation.setInterpolator(oInterpolator);
            compassAnimation.setFillEnabled(true);
            compassAnimation.setFillAfter(true);
            compassAnimation.setDuration(800);
            compassImageView.startAnimation(compassAnimation);
            compassAnimating = true;
        }

    }


    /**
     * Sets the clock hands straight to the given time with zero-length animations, using the
     * default time zone's fields. At 14:30:30 the seconds hand is at 180°, the minutes hand at
     * 180°, and the hours hand at (14 + 0.5) × 30 = 435°, which draws at the 2:30 position.
     * Nothing is done while the page is hidden or any hand view is missing.
     */
    public void updateClockHands(Date time) {
        if (secondsHand != null && minutesHand != null && hoursHand != null) {
            if (!userVisible) return;
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(time);

            float currentMinutes = calendar.get(Calendar.MINUTE);
            float currentHours = calendar.get(Calendar.HOUR_OF_DAY);

            float currentSeconds = calendar.get(Calendar.SECOND);

            float secondsAngleTemp = currentSeconds * 6;
            Animation secondsAnimation = new RotateAnimation(secondsAngle, secondsAngleTemp, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            secondsAnimation.setFillAfter(true);
            secondsAnimation.setDuration(0);
            secondsHand.startAnimation(secondsAnimation);
            secondsAngle = secondsAngleTemp;

            float minutesAngleTemp = currentMinutes * 6;
            Animation minutesAnimation = new RotateAnimation(minutesAngle, minutesAngleTemp, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            minutesAnimation.setFillAfter(true);
            minutesAnimation.setDuration(0);
            minutesHand.startAnimation(minutesAnimation);
            minutesAngle = minutesAngleTemp;

            float hoursAngleTemp = (currentHours + currentMinutes / 60) * 30;
            Animation hoursAnimation = new RotateAnimation(hoursAngle, hoursAngleTemp, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            hoursAnimation.setFillAfter(true);
            hoursAnimation.setDuration(0);
            hoursHand.startAnimation(hoursAnimation);
            hoursAngle = hoursAngleTemp;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning null when there is no activity leaves this page without a view. Every later
        // lookup here assumes the activity exists.
        this.rootView = (ViewGroup) inflater.inflate(R.layout.satellite_time, container, false);
        Activity activity = this.getActivity();
        if (activity == null) return null;


        // Get an instance of the SensorManager
        sensorListener = SatelliteTimeFragment.this;
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // The rotation-vector sensor is looked up only when MainPagerActivity.hasRotationSensor
        // reports one. Otherwise rotationSensor stays null and onSensorChanged uses the
        // accelerometer and magnetometer.
        if (MainPagerActivity.hasRotationSensor(activity)) {
            rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        }
        // Used by onSensorChanged to remap the rotation matrix to the screen orientation.
        display = activity.getWindowManager().getDefaultDisplay();

        compassImage = (ImageView) rootView.findViewById(R.id.compass);
        compassHolder = rootView.findViewById(R.id.compass_holder);
        View clockHolder = rootView.findViewById(R.id.clock_holder);

        compassReadout = (TextView) rootView.findViewById(R.id.compass_readout);
        TextView trueText = (TextView) rootView.findViewById(R.id.switch_text_right);
        TextView magnetismText = (TextView) rootView.findViewById(R.id.switch_text_left);
        magDecReadout = (TextView) rootView.findViewById(R.id.mag_dec_readout);

        View hamburgerIcon = rootView.findViewById(R.id.hamburger_icon);
        hamburgerIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity a = SatelliteTimeFragment.this.getActivity();
                if (a == null) return;
                ((MainPagerActivity) a).openDrawer();
            }
        });

        final View switchHolder = rootView.findViewById(R.id.switch_holder);
        final SwitchCompat azimuthSwitch = (SwitchCompat) rootView.findViewById(R.id.azimuth_switch);
        azimuthSwitch.setTrackResource(R.drawable.switch_track);

        // The "magnetic" and "true" labels act as the two ends of the switch, but only while the
        // compass face is shown in Magnet mode.
        magnetismText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean showClock = prefs.getBoolean("show_clock", true);
                if (!compassMode.equals("Magnet")) return;
                if (showClock) return;
                azimuthSwitch.setChecked(false);
            }
        });

        trueText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean showClock = prefs.getBoolean("show_clock", true);
                if (!compassMode.equals("Magnet")) return;
                if (showClock) return;
                azimuthSwitch.setChecked(true);
            }
        });

        // azimuthSwitchOn is what onSensorChanged checks before adding the declination. The red
        // label marks the active choice.
        azimuthSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    trueText.setTextColor(Color.RED);
                    magnetismText.setTextColor(0xFF757575);
                    azimuthSwitchOn = true;
                } else {
                    magnetismText.setTextColor(Color.RED);
                    trueText.setTextColor(0xFF757575);
                    azimuthSwitchOn = false;
                }
            }
        });


        // The initial face comes from "show_clock": the clock face hides the compass, its mode
        // icon and the true/magnetic switch, and the compass face shows them.
        if (prefs.getBoolean("show_clock", true)) {
            clockMode = 1;
            clockHolder.setVisibility(View.VISIBLE);
            compassHolder.setVisibility(View.INVISIBLE);
            switchHolder.setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.magnet_check).setVisibility(View.INVISIBLE);
        } else {
            clockMode = 0;
            clockHolder.setVisibility(View.INVISIBLE);
            compassHolder.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.magnet_check).setVisibility(View.VISIBLE);
            switchHolder.setVisibility(View.VISIBLE);
        }

        View compassIcon = rootView.findViewById(R.id.compass_icon);
        // Switches from the clock to the compass. The clock shrinks to its centre over 600 ms,
        // then the compass grows over 600 ms, and the switch row grows alongside. Sensors are
        // registered only when the compass growth ends.
        compassIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Already on the compass face, so there is nothing to switch.
                if (!prefs.getBoolean("show_clock", true)) return;
                clockMode = 0;

                if (compassMode.equals("Magnet")) {
                    rootView.findViewById(R.id.azimuth_switch).setEnabled(true);
                }

                ScaleAnimation grow = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                grow.setDuration(600);

                LinearInterpolator lInterpolator = new LinearInterpolator();
                grow.setInterpolator(lInterpolator);
                grow.setFillAfter(true);
                // The listener on the compass "grow" starts the switch row's own 500 ms growth
                // when the compass begins to grow, and registers the sensors when it finishes.
                grow.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        ScaleAnimation grow = new ScaleAnimation(0, 1, 0, 1);
                        grow.setDuration(500);
                        grow.setFillAfter(true);
                        grow.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                switchHolder.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        switchHolder.startAnimation(grow);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Re-reads the mode so that a change made while the clock was shown is
                        // honoured. In GPS mode no sensors are registered and the bearing drives
                        // the card instead.
                        compassMode = prefs.getString("compass_control_pref", "Magnet");
                        if (compassMode.equals("Magnet")) {
                            if (!MainPagerActivity.hasRotationSensor(getContext())) {
                                sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_GAME);
                                sensorManager.registerListener(sensorListener, magnetometer, SensorManager.SENSOR_DELAY_GAME);
                            } else {
                                // Prefers the rotation-vector sensor at the fastest rate. If that
                                // registration fails, it falls back to the accelerometer and
                                // magnetometer pair at game rate.
                                rotationSensorRegistered = sensorManager.registerListener(sensorListener, rotationSensor, SensorManager.SENSOR_DELAY_FASTEST);
                                if (!rotationSensorRegistered) {
                                    sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_GAME);
                                    sensorManager.registerListener(sensorListener, magnetometer, SensorManager.SENSOR_DELAY_GAME);
                                }
                            }

                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                ScaleAnimation shrink = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                shrink.setDuration(600);

                shrink.setInterpolator(lInterpolator);
                shrink.setFillAfter(true);

                shrink.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The compass grow animation starts only after the clock has finished
                        // shrinking, so the two faces never animate at the same time.
                        compassHolder.startAnimation(grow);
                        clockHolder.setVisibility(View.INVISIBLE);
                        compassHolder.setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.magnet_check).setVisibility(View.VISIBLE);
                        // The switch row is set back to WRAP_CONTENT height before it is revealed.
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) switchHolder.getLayoutParams();
                        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        switchHolder.setLayoutParams(layoutParams);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                clockHolder.startAnimation(shrink);
                // Committed at once rather than when the animation ends, so a second tap during
                // the animation returns early at the check above.
                prefs.edit().putBoolean("show_clock", false).commit();

            }
        });

        View clockIcon = rootView.findViewById(R.id.clock_icon);
        clockIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Already on the clock face. Otherwise the sensors are unregistered right away,
                // because the clock needs no heading.
                if (prefs.getBoolean("show_clock", true)) return;

                clockMode = 1;
                sensorManager.unregisterListener(SatelliteTimeFragment.this);
                // Clears the fill-after transforms left by earlier scale animations, so both
                // holders start from their laid-out size.
                clockHolder.clearAnimation();
                compassHolder.clearAnimation();
                rootView.findViewById(R.id.magnet_check).setVisibility(View.INVISIBLE);

                final ScaleAnimation shrinkSensor = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                shrinkSensor.setDuration(600);
                shrinkSensor.setFillAfter(true);
                LinearInterpolator lInterpolator = new LinearInterpolator();
                shrinkSensor.setInterpolator(lInterpolator);

                final ScaleAnimation growClock = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                growClock.setDuration(600);
                growClock.setFillAfter(true);

                growClock.setInterpolator(lInterpolator);
                growClock.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        clockHolder.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                // The listener on the compass "shrink" shrinks the switch row at the same time and
                // hides it when done. When the compass has shrunk, it is hidden and the clock
                // grows back.
                shrinkSensor.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        ScaleAnimation shrink = new ScaleAnimation(1, 0, 1, 0);
                        shrink.setDuration(500);
                        shrink.setFillAfter(true);
                        shrink.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                switchHolder.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }

                        });
                        switchHolder.startAnimation(shrink);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        compassHolder.setVisibility(View.INVISIBLE);
                        clockHolder.startAnimation(growClock);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                compassHolder.startAnimation(shrinkSensor);
                prefs.edit().putBoolean("show_clock", true).commit();
            }
        });

        secondsHand = rootView.findViewById(R.id.seconds);
        minutesHand = rootView.findViewById(R.id.minutes);
        hoursHand = rootView.findViewById(R.id.hours);
        utcLabel = this.getResources().getString(R.string.utc_gmt);
        satelliteTimeView = (TextView) rootView.findViewById(R.id.satellite_time);
        localTimeView = (TextView) rootView.findViewById(R.id.local_time);
        localTimeLabel = getResources().getString(R.string.local_time);

        // setup the compass image variables
        orientationHistory[1] = 0.0f;
        // Starts the azimuth history at 0 and pivots the card at its centre.
        orientationHistory[0] = 0.0f;
        pivotX = 0.5f;
        pivotY = 0.5f;


        // When offline at creation, the altitude help icon explains that altitude depends on the
        // network. ElevationTask and ConnectivityReceiver later replace this click handler.
        if (!locationListener.isNetworkAvailable()) {
            View altitudeHelpView = rootView.findViewById(R.id.altitude_help);
            altitudeHelpView.setVisibility(View.VISIBLE);
            altitudeHelpView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Context c = getContext();
                    if (c == null) return;
                    AlertDialog.Builder alert = new AlertDialog.Builder(c);
                    alert.setTitle(R.string.altitude_label);
                    alert.setMessage(R.string.altitude_help);
                    alert.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
                    alert.show();
                }
            });

        }

        final ViewTreeObserver obs = rootView.getViewTreeObserver();
        // Runs after the first layout so that real view sizes are known. It fits the clock and
        // compass to the space and decides where the altimeter goes.
        obs.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (rootView == null) {
                    return;
                }
                Context context = getContext();
                if (context == null) {
                    return;
                }
                View backgroundStretchTop = rootView.findViewById(R.id.time_compass_background);
                int background_height = backgroundStretchTop.getHeight();
                compassWidth = backgroundStretchTop.getWidth();
                // Height needed by the two time text views and the lower section, plus 20 dp of
                // margin.
                int currentHeight = rootView.findViewById(R.id.satellite_time).getHeight() + rootView.findViewById(R.id.local_time).getHeight() + rootView.findViewById(R.id.lower_section_holder).getHeight() + MapUtils.dpToPx(20f, context);
                if (currentHeight > background_height) {
                    View compassHolder = rootView.findViewById(R.id.compass_holder);
                    View clockHolder = rootView.findViewById(R.id.clock_holder);
                    RelativeLayout.LayoutParams compassHolderLayoutParams = (RelativeLayout.LayoutParams) compassHolder.getLayoutParams();
                    RelativeLayout.LayoutParams clockHolderLayoutParams = (RelativeLayout.LayoutParams) clockHolder.getLayoutParams();
                    int existingCompassHolderHeight = compassHolder.getHeight();
                    int heightDifference = currentHeight - background_height;
                    // If the content is taller than the background, the clock and compass holders
                    // are shrunk by the overflow plus 10 dp, keeping them square. For example, a
                    // 1500 px background with 1620 px of content shrinks a 900 px compass by 120
                    // px plus 10 dp.
                    compassHolderLayoutParams.height = compassHolderLayoutParams.width = existingCompassHolderHeight - heightDifference - MapUtils.dpToPx(10f, context);
                    compassHolder.setLayoutParams(compassHolderLayoutParams);
                    clockHolderLayoutParams.height = clockHolderLayoutParams.width = clockHolder.getHeight() - heightDifference - MapUtils.dpToPx(10f, context);
                    clockHolder.setLayoutParams(clockHolderLayoutParams);
                }

                altimeterNeedle = rootView.findViewById(R.id.altimeter_needle);
                // The altimeter height is the compass width divided by 1.9923077, so a 1036 px
                // width needs 520 px.
                int neededHeight = (int) (compassWidth * 1 / 1.9923077f);
                int lowerSectionBottom = rootView.findViewById(R.id.lower_section_holder).getBottom();
                // if the space at the bottom is enough to accommodate the altimeter then place it there
                if (background_height - lowerSectionBottom >= neededHeight) {

                    rootView.findViewById(R.id.altimeter_holder).setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams altimeterLayoutParams = (RelativeLayout.LayoutParams) altimeterNeedle.getLayoutParams();
                    altimeterLayoutParams.height = neededHeight;
                    altimeterNeedle.setLayoutParams(altimeterLayoutParams);
                    View altimeterButton = rootView.findViewById(R.id.altimeter_button);
                    altimeterLayoutParams = (RelativeLayout.LayoutParams) altimeterButton.getLayoutParams();
                    altimeterLayoutParams.height = neededHeight;
                    altimeterButton.setLayoutParams(altimeterLayoutParams);
                    altimeterPlacement = 1;

                } else {
                    altimeterPlacement = 0;
                }

                if (altimeterPlacement == 0) {
                    View altitudeButton = rootView.findViewById(R.id.altitude_button);
                    altitudeButton.setVisibility(View.VISIBLE);
                    altitudeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showAltitudeDialog();
                        }
                    });
                }

                // This listener will fire only once, so turn it off now.
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });


        altimeterView = (AltimeterView) rootView.findViewById(R.id.altimeter_view);

        final ImageView timeCompasTriangleMenu = (ImageView) rootView.findViewById(R.id.menu_dots);
        // Popup menu that chooses what the lower text view shows: coordinates or the fix's local
        // time.
        final PopupMenu timeCompassMenu = new PopupMenu(this.getContext(), timeCompasTriangleMenu);
        timeCompassMenu.inflate(R.menu.coordinates_time_menu);

        MenuItem item = timeCompassMenu.getMenu().findItem(R.id.time_reporting);
        String timeString = this.getString(R.string.local_time);
        item.setTitle(timeString.substring(0, timeString.length() - 1));       // drop the label's last character

        timeCompassMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.coordinates:
                        showCoordinates = true;
                        prefs.edit().putBoolean("show_coordinates", true).commit();
                        break;
                    case R.id.time_reporting:
                        showCoordinates = false;
                        prefs.edit().putBoolean("show_coordinates", false).commit();
                        break;
                }

                // Replays the last fix so the lower text redraws at once. It still returns early
                // while the page is hidden, and it counts as a fix for updateCounter.
                if (lastLocation != null) {
                    locationListener.onLocationChanged(lastLocation);
                }
                return true;
            }
        });

        timeCompasTriangleMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                timeCompassMenu.show();
            }
        });


        return rootView;
    }


    /**
     * GPS listener that writes everything derived from a fix into the fragment. Being static with
     * a weak reference, it stays valid after the fragment is gone and simply returns when it is.
     */
    public static class LocationUpdater implements LocationListener {

        private WeakReference<SatelliteTimeFragment> fragmentRef;
        /**
         * True once an elevation lookup has been started. ConnectivityReceiver clears it when the
         * network comes back, so the next fix fetches again.
         */
        public boolean elevationRequested = false;

        public LocationUpdater(SatelliteTimeFragment frag) {
            this.fragmentRef = new WeakReference<SatelliteTimeFragment>(frag);
        }

        /**
         * Reports false when the fragment or its context is gone, or when there is no connected
         * active network.
         */
        public boolean isNetworkAvailable() {
            SatelliteTimeFragment fragment = fragmentRef.get();
            if (fragment == null) return false;
            Context context = fragment.getContext();
            if (context == null) return false;
            ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnected()) {
                return true;
            }
            return false;
        }

        @Override
        public void onLocationChanged(Location location) {
            SatelliteTimeFragment fragment = fragmentRef.get();
            if (fragment == null) return;
            Activity activity = fragment.getActivity();
            if (activity == null) return;
            Context context = fragment.getContext();
            if (context == null) return;

            // The position is stored before the visibility check, so the elevation lookup and the
            // later declination both have coordinates even if the first fix arrives while the page
            // is hidden.
            fragment.lastLocation = location;

            fragment.latitude = location.getLatitude();
            fragment.longitude = location.getLongitude();
            // Starts at most one elevation lookup until the flag is cleared. The task receives the
            // altitude view, which onResume binds before location updates are requested.
            if (isNetworkAvailable() && !elevationRequested) {
                fragment.elevationTask = new ElevationTask(fragment, location.getLatitude(), location.getLongitude());
                fragment.elevationTask.execute(fragment.altitudeView);
                elevationRequested = true;
            }


            if (!fragment.userVisible) return;
            fragment.updateCounter++;
            Date time = new Date();
            // The fix's own timestamp drives the clock hands and both time texts, so they show
            // satellite time rather than the phone's clock.
            Long t = location.getTime();
            Date gpsDate = new Date(t);

            if (fragment.clockMode == 1) {
                fragment.updateClockHands(gpsDate);
            }

            // In GPS mode or on the clock face, onSensorChanged is not computing the declination,
            // so the value saved by an earlier compass session is shown. -99 means none was saved.
            if (!fragment.declinationShown) {
                if (fragment.compassMode.equals("GPS") || fragment.clockMode == 1) {
                    int tempDeclination = fragment.prefs.getInt("mag_declination", -99);
                    if (tempDeclination != -99) {
                        fragment.magDecReadout.setText(tempDeclination + "\u00B0");
                        fragment.declinationShown = true;
                    }

                }
            }


            // One formatter is reused. Its zone is set here for the upper line and switched to the
            // default zone below for the local-time line.
            DateFormat satelliteTime = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());
            TimeZone timeZone = TimeZone.getTimeZone("BULYA_BABY");
            satelliteTime.setTimeZone(timeZone);

            fragment.satelliteTimeView.setText(fragment.utcLabel + "\n" + satelliteTime.format(gpsDate));

            timeZone = TimeZone.getDefault();
            // Daylight time is tested against the phone's current time, so the zone name matches
            // the season. Style 0 is TimeZone.SHORT, the short name form. The label is written to
            // the heading view once per visible period.
            boolean daylightSavings = timeZone.inDaylightTime(time);
            if (!fragment.timeZoneShown) {
                String timeZoneLabel = context.getString(R.string.time_zone);
                fragment.headingView.setText(timeZoneLabel + timeZone.getDisplayName(daylightSavings, 0));
                fragment.timeZoneShown = true;
            }

            // The lower text shows either the fix time in the local zone or the two formatted
            // coordinates, depending on the menu choice.
            if (!fragment.showCoordinates) {
                satelliteTime.setTimeZone(timeZone);
                fragment.localTimeView.setText(fragment.localTimeLabel + "\n" + satelliteTime.format(gpsDate));
            } else {
                String latitudeReport = fragment.formatCoordinate(fragment.latitude, fragment.latitudeLabel, true);
                String longitudeReport = fragment.formatCoordinate(fragment.longitude, fragment.longitudeLabel, false);
                fragment.localTimeView.setText(latitudeReport + "\n" + longitudeReport);
            }

            // Altitude source priority: network elevation (when valid), then the latest NMEA GGA
            // altitude, then the fix's own altitude.
            if (!fragment.altitudeValid) {
                if (fragment.nmeaAltitude != -999.0) {
                    fragment.altitude = fragment.nmeaAltitude;
                } else {
                    fragment.altitude = location.getAltitude();
                }
            } else {
                fragment.altitude = fragment.altitudeValue;
            }

            fragment.speed = location.getSpeed();
            // Converts m/s to mi/h and keeps one decimal: 5 m/s × 360000 / 160934.4 ≈ 11.18, × 10
            // → 111.8, rounded to 112, / 10 → 11.2.
            if (fragment.unitSystem.equals("U.S.")) {
                fragment.speed = fragment.speed * 360000.0 / 160934.4;
                fragment.speed = fragment.speed * 10;
                fragment.speed = (double) Math.round(fragment.speed);
                fragment.speed = fragment.speed / 10;
            } else {
                // Converts m/s to km/h with one decimal: 5 m/s gives 18.0.
                fragment.speed = Math.round((fragment.speed * 3.6) * 10) / 10.0;
            }
            String speedString = "";
            // Speeds of 10 or more are shown as whole numbers, so 11.2 is displayed as 11.
            if (fragment.speed >= 10) {
                fragment.speed = (int) Math.round(fragment.speed);
                speedString = fragment.speedLabel + "\n" + (int) (fragment.speed);
            } else {
                speedString = fragment.speedLabel + "\n" + fragment.speed;
            }
            String milesPerHour = " mi/h";
            if (!fragment.unitSystem.equals("U.S.")) {
                milesPerHour = " km/h";
            }
            fragment.speedView.setText(speedString + milesPerHour);


            // GPS or NMEA altitude is shown only without a valid network elevation. Metres become
            // feet by × 3.2808399, so 100 m reads 328 ft.
            if (!fragment.altitudeValid) {
                int roundedForBullseye;
                if (fragment.unitSystem.equals("U.S.")) {
                    roundedForBullseye = (int) (Math.round(fragment.altitude * 3.2808399));
                } else {
                    roundedForBullseye = (int) Math.round(fragment.altitude);
                }
                fragment.displayedAltitude = roundedForBullseye;
                // The text and altimeter refresh only when the counter modulo 4 is 2, which is
                // fixes 2, 6, 10 and so on after a reset.
                if (fragment.updateCounter % 4 == 2) {

                    String altitudeString = fragment.altitudeLabel + " " + roundedForBullseye;
                    String feet = " ft";
                    if (!fragment.unitSystem.equals("U.S.")) {
                        feet = " m";
                    }
                    fragment.altitudeView.setText(altitudeString + feet);

                    // Only the altimeter matching the current placement is updated. The dialog
                    // view is null unless the dialog is open.
                    if (fragment.altimeterView != null && fragment.altimeterPlacement == 1) {
                        fragment.altimeterView.setAltitude(roundedForBullseye, fragment.themeIndex);
                        fragment.altimeterView.invalidate();
                        fragment.rotateAltimeterNeedle(39.75f);
                    }
                    if (fragment.altimeterDialogView != null && fragment.altimeterPlacement == 0) {
                        fragment.altimeterDialogView.setAltitude(roundedForBullseye, fragment.themeIndex);
                        fragment.altimeterDialogView.invalidate();
                        fragment.roundAltitude(roundedForBullseye);
                        fragment.rotateAltimeterNeedle(39.75f);
                    }
                }
            }

            int deltaBearing;
            // The GPS bearing feeds the card only in GPS mode. Readings are rounded to whole
            // degrees, and the swing is current minus previous: 350° then 10° gives -340.
            if (location.hasBearing()) {
                fragment.bearing = location.getBearing();
                int readoutBearing = (int) Math.round(fragment.bearing);
                fragment.previousBearing = fragment.bearingDegrees;
                fragment.bearingDegrees = (int) readoutBearing;
                deltaBearing = (int) fragment.bearingDegrees - (int) fragment.previousBearing;

                if (fragment.compassMode.equals("GPS")) {
                    fragment.rotateCompass(deltaBearing, (int) fragment.previousBearing, (int) fragment.bearingDegrees);
                    // The numeric readout changes only on every third fix, while the card itself
                    // turns on each one.
                    if (fragment.updateCounter % 3 == 0) {
                        fragment.compassReadout.setText(readoutBearing + "\u00B0");
                    }
                }
            } else {
                // Without a bearing (for example when stationary), the GPS-mode readout shows
                // dashes.
                if (fragment.compassMode.equals("GPS")) {
                    fragment.compassReadout.setText("----");
                }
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
    }

    @Override
    public void onResume() {
        super.onResume();
        Context context = this.getContext();
        if (context == null) {
            return;
        }

        // Preferences are reloaded on every resume, since other screens may have changed the mode,
        // units, theme or coordinate format.
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        compassMode = prefs.getString("compass_control_pref", "Magnet");
        unitSystem = prefs.getString("unit_pref", "U.S.");
        showCoordinates = prefs.getBoolean("show_coordinates", true);
        coordinateFormat = prefs.getString("coordinate_pref", "degrees");
        useHemisphereLetters = prefs.getBoolean("n_s_pref", false);


        // Registered here and unregistered in onPause, so connectivity changes are seen only while
        // the page is resumed.
        context.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        boolean showClock = prefs.getBoolean("show_clock", true);
        SwitchCompat azimuthSwitch = (SwitchCompat) rootView.findViewById(R.id.azimuth_switch);

        // Sensors are needed only for the compass face in Magnet mode. The registration order
        // matches the compass-icon handler: rotation vector first, then the
        // accelerometer/magnetometer fallback.
        if (compassMode.equals("Magnet") && !showClock) {
            if (!MainPagerActivity.hasRotationSensor(context)) {
                sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_GAME);
                sensorManager.registerListener(sensorListener, magnetometer, SensorManager.SENSOR_DELAY_GAME);
            } else {
                rotationSensorRegistered = sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_FASTEST);
                if (!rotationSensorRegistered) {
                    sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
                    sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_GAME);
                }
            }
            azimuthSwitch.setEnabled(true);
        }

        // In GPS mode or on the clock face, sensors are released and the true/magnetic switch is
        // locked on "true".
        if (!compassMode.equals("Magnet") || showClock) {
            sensorManager.unregisterListener(this);
            azimuthSwitch.setChecked(true);
            azimuthSwitch.setEnabled(false);
        }

        compassImage = (ImageView) rootView.findViewById(R.id.compass);
        // A zero-length, zero-angle animation replaces any fill-after rotation left on the card.
        compassAnimation = new RotateAnimation(0, 0, Animation.ABSOLUTE, pivotX, Animation.ABSOLUTE, pivotY);
        compassAnimation.setDuration(0);

        compassImage.setAnimation(compassAnimation);

        headingView = (TextView) rootView.findViewById(R.id.heading);
        altitudeView = (TextView) rootView.findViewById(R.id.altitude);
        speedView = (TextView) rootView.findViewById(R.id.speed);
        headingLabel = getResources().getString(R.string.heading_label);
        speedLabel = this.getResources().getString(R.string.speed_label);
        altitudeLabel = this.getResources().getString(R.string.altitude_label);


        // Location updates are requested with no minimum time or distance. Without location
        // permission a SecurityException skips registration entirely, and the page then gets no
        // fixes.
        try {
            // Get speed, altitude and bearing from LocationManager
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                locationManager.addNmeaListener(nmeaListener);
            } else {
                // Below API 24 the legacy addNmeaListener is reached through reflection, with this
                // fragment as the listener. Any failure leaves NMEA altitude unused.
                try {
                    Method addNmeaMethod = LocationManager.class.getMethod("addNmeaListener", GpsStatus.NmeaListener.class);
                    addNmeaMethod.invoke(locationManager, this);
                } catch (Exception ignore) {
                }
            }
        } catch (SecurityException ignore) {
        }


        final ImageView magnetCheck = (ImageView) rootView.findViewById(R.id.magnet_check);
        if (compassMode.equals("Magnet")) {
            magnetCheck.setImageResource(R.drawable.magnet);
        } else {
            magnetCheck.setImageResource(R.drawable.true_heading);
        }

        // Tapping the mode icon vibrates for 40 ms and toggles between GPS and Magnet mode,
        // persisting the choice. Switching to GPS releases the sensors and locks the switch.
        // Switching to Magnet registers sensors just as onResume does.
        magnetCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context context = getContext();
                if (context == null) return;
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(40);
                if (compassMode.equals("Magnet")) {
                    magnetCheck.setImageResource(R.drawable.true_heading);
                    prefs.edit().putString("compass_control_pref", "GPS").commit();
                    compassMode = "GPS";
                    compassReadout.setText("----");
                    sensorManager.unregisterListener(sensorListener);
                    azimuthSwitch.setChecked(true);
                    azimuthSwitch.setEnabled(false);

                } else {
                    magnetCheck.setImageResource(R.drawable.magnet);
                    prefs.edit().putString("compass_control_pref", "Magnet").commit();
                    compassMode = "Magnet";
                    if (!MainPagerActivity.hasRotationSensor(context)) {
                        sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_GAME);
                        sensorManager.registerListener(sensorListener, magnetometer, SensorManager.SENSOR_DELAY_GAME);
                    } else {
                        rotationSensorRegistered = sensorManager.registerListener(sensorListener, rotationSensor, SensorManager.SENSOR_DELAY_FASTEST);
                        if (!rotationSensorRegistered) {
                            sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_GAME);
                            sensorManager.registerListener(sensorListener, magnetometer, SensorManager.SENSOR_DELAY_GAME);
                        }
                    }
                    azimuthSwitch.setEnabled(true);
                }
            }
        });


        // Toggles the unit system and persists it. The displayed speed and altitude change on the
        // next fix.
        speedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context context = getContext();
                if (context == null) return;
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(40);

                if (unitSystem.equals("U.S.")) {
                    unitSystem = "S.I.";
                    prefs.edit().putString("unit_pref", "S.I.").commit();
                } else {
                    unitSystem = "U.S.";
                    prefs.edit().putString("unit_pref", "U.S.").commit();
                }
            }
        });

        // Applies the light or dark skin to the background, clock face, altitude text and
        // altimeter, then redraws the altimeter with the last displayed altitude.
        String skinColor = prefs.getString("theme_pref", "light");
        View altimeterBackground = rootView.findViewById(R.id.time_compass_background);
        ImageView clockView = (ImageView) rootView.findViewById(R.id.clock_base);
        TextView altitudeView = (TextView) rootView.findViewById(R.id.altitude);
        ImageView altitudeButton = (ImageView) rootView.findViewById(R.id.altimeter_button);
        ImageView timeCompasTriangleMenu = (ImageView) rootView.findViewById(R.id.menu_dots);
        if (skinColor.equals("light")) {
            altimeterBackground.setBackgroundColor(ContextCompat.getColor(context, R.color.cream));
            clockView.setImageResource(R.drawable.clock_base);

            themeIndex = 1;
            altitudeView.setTextColor(Color.BLACK);
            // Because && binds tighter than ||, this runs when the inline view exists with
            // placement 1, or whenever placement is still 3, the value it keeps until the first
            // layout pass decides.
            if (altimeterView != null && altimeterPlacement == 1 || altimeterPlacement == 3) {
                altimeterView.setTheme(1);
                if (displayedAltitude == -999) {
                    altimeterView.setAltitude(-999, 1);
                } else {
                    altimeterView.setAltitude((int) Math.round(displayedAltitude), 1);
                    rotateAltimeterNeedle(39.75F);
                }
                altimeterView.invalidate();
            }
            if (altitudeButton != null) {
                altitudeButton.setImageResource(R.drawable.altimeter_half_button);
            }

        } else {
            altimeterBackground.setBackgroundColor(ContextCompat.getColor(context, R.color.black));
            clockView.setImageResource(R.drawable.clock_base_white);

            themeIndex = 0;
            altitudeView.setTextColor(ContextCompat.getColor(context, R.color.cream));
            if (altimeterView != null && altimeterPlacement == 1 || altimeterPlacement == 3) {
                altimeterView.setTheme(0);
                if (displayedAltitude == -999) {
                    altimeterView.setAltitude(-999, 0);
                } else {
                    altimeterView.setAltitude((int) Math.round(displayedAltitude), 0);
                    roundAltitude((int) Math.round(displayedAltitude));
                    rotateAltimeterNeedle(39.75F);
                }
                altimeterView.invalidate();
            }
            if (altitudeButton != null) {
                altitudeButton.setImageResource(R.drawable.altimeter_half_button_white);
            }
        }
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        // Cancelling interrupts the background lookup, and closing the stream and connection ends
        // a request that is still blocked on the network.
        if (elevationTask != null) {
            elevationTask.cancel(true);
            elevationTask.closeConnection();
        }
        super.onStop();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Hiding the page clears the once-per-visit flags, so the time zone label and declination
        // are refreshed when it becomes visible again.
        userVisible = isVisibleToUser;
        if (!userVisible) {
            timeZoneShown = false;
            declinationComputed = false;
            declinationShown = false;
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Undoes the registrations made in onResume in the same order: location, NMEA (directly on
        // API 24+ or by reflection), sensors, then the connectivity receiver.
        locationManager.removeUpdates(locationListener);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            locationManager.removeNmeaListener(nmeaListener);
        } else {
            try {
                Method removeNmeaMethod = LocationManager.class.getMethod("removeNmeaListener", GpsStatus.NmeaListener.class);
                removeNmeaMethod.invoke(locationManager, this);
            } catch (Exception ignore) {
            }
        }
        sensorManager.unregisterListener(this);

        Context context = this.getContext();
        if (context == null) {
            return;
        }
        context.unregisterReceiver(connectivityReceiver);
    }

    /**
     * Looks up ground elevation in metres for one position off the main thread. It returns -9999
     * when no value could be obtained, and onPostExecute treats that as out of range.
     */
    private static class ElevationTask extends AsyncTask<TextView, Integer, Double> {

        private WeakReference<SatelliteTimeFragment> fragmentRef;
        private BufferedInputStream inputStream = null;
        private WeakReference<TextView> valueViewRef;
        private double latitudeInput;
        private double longitudeInput;
        HttpsURLConnection connection = null;

        public ElevationTask(SatelliteTimeFragment frag, double latitudeInput, double longitudeInput) {
            super();
            this.fragmentRef = new WeakReference<SatelliteTimeFragment>(frag);
            this.latitudeInput = latitudeInput;
            this.longitudeInput = longitudeInput;
        }

        /**
         * Called from doInBackground's finally block and from onStop on the main thread. Each
         * resource is closed only if it was opened.
         */
        private void closeConnection() {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignore) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }

        @Override
        public Double doInBackground(TextView... textview) {
            valueViewRef = new WeakReference<TextView>(textview[0]);
            SatelliteTimeFragment fragment = fragmentRef.get();
            double elevation = -9999.;
            if (fragment == null) return -9999.;
            Context context = fragment.getContext();
            if (context == null) return -9999.;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            // The last looked-up position is stored as integer micro-degrees, so 47.123456 is
            // saved as 47123456.
            int latE6 = prefs.getInt("last_alt_latE6", -999);
            int lonE6 = prefs.getInt("last_alt_lonE6", -999);
            float[] distance = new float[1];
            android.location.Location.distanceBetween(latE6 / 1e6, lonE6 / 1e6, latitudeInput, longitudeInput, distance);
            // If the new position is within 170 m of the cached one and a cached value exists,
            // that value is returned without a network request.
            if (distance[0] < 170) {
                double lastAltitude = prefs.getInt("last_alt_value", -9999);
                if (lastAltitude != -9999) {
                    return lastAltitude;
                }
            }

            // %2C is the URL-encoded comma that separates latitude and longitude in the query.
            String locationsString = String.valueOf(latitudeInput) + "%2C" + String.valueOf(longitudeInput);
            String urlString = "https://api.open-elevation.com/api/v1/lookup?locations=" + locationsString;
            try {
                URL url = new URL(urlString);
                connection = (HttpsURLConnection) url.openConnection();
                // Accepts only the lookup host's name, and then only if the platform's default
                // verifier also accepts the certificate.
                connection.setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {

                        if (hostname.equals("api.open-elevation.com")) {
                            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                        }

                        return false;
                    }
                });
                connection.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
                // Connecting and reading each give up after 3 s, and the resulting exception falls
                // through to the catch block.
                connection.setConnectTimeout(3000);
                connection.setReadTimeout(3000);
                connection.connect();

                inputStream = new BufferedInputStream(connection.getInputStream());
                StringBuffer bufferArray = new StringBuffer();

                int c;
                while ((c = inputStream.read()) != -1) {
                    bufferArray.append((char) c);
                }
                String jsonDataString = bufferArray.toString();

                // Expects a JSON object whose "results" array has, in its first entry, a numeric
                // "elevation".
                JSONObject jsonData = new JSONObject(jsonDataString);
                JSONArray results = (JSONArray) jsonData.get("results");

                elevation = results.getJSONObject(0).getDouble("elevation");
                fragment = fragmentRef.get();
                if (fragment == null) return elevation;
                context = fragment.getContext();
                if (context == null) return elevation;
                prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                // Caches the rounded elevation and its position so that later lookups near this
                // spot skip the network.
                prefs.edit().putInt("last_alt_value", (int) Math.round(elevation)).
                        putInt("last_alt_latE6", (int) (latitudeInput * 1e6)).
                        putInt("last_alt_lonE6", (int) (longitudeInput * 1e6)).commit();

                return elevation;

            } catch (Exception ex) {
                return elevation;
            } finally {
                closeConnection();
            }
        }

        @Override
        public void onPostExecute(Double result) {
            SatelliteTimeFragment fragment = fragmentRef.get();
            if (fragment == null) return;
            TextView altitudeView = valueViewRef.get();
            if (altitudeView == null) return;

            Context context = fragment.getContext();
            if (context == null) return;


            try {
                String feet = " ft";
                if (!fragment.unitSystem.equals("U.S.")) {
                    feet = " m";
                }

                final String helpMessage;
                // Elevations at or below -2000 m or above 8000 m, including the -9999 failure
                // value, are rejected. The displayed altitude then falls back to the GPS or NMEA
                // altitude, and the help text explains it.
                if (result <= -2000 || result > 8000) {
                    fragment.altitudeValid = false;

                    if (fragment.unitSystem.equals("U.S.")) {
                        fragment.displayedAltitude = (int) (Math.round(fragment.altitude * 3.2808399));
                    } else {
                        fragment.displayedAltitude = (int) (Math.round(fragment.altitude));
                    }
                    String altitudeString = fragment.altitudeLabel + " " + (int) (fragment.displayedAltitude);
                    altitudeView.setText(altitudeString + feet);
                    helpMessage = context.getString(R.string.altitude_help);

                } else {
                    // if altitude is not bogus then set the altitude value in preparation for the update in LocationManager
                    fragment.altitudeValid = true;

                    // Accepted elevations are stored in display units, so 250 m is stored as 820
                    // ft. LocationUpdater then shows this value in place of its own.
                    if (fragment.unitSystem.equals("U.S.")) {
                        fragment.altitudeValue = (int) Math.round(result * 3.2808399);
                    } else {
                        fragment.altitudeValue = (int) Math.round(result);
                    }
                    fragment.displayedAltitude = fragment.altitudeValue;
                    if (fragment.altimeterView != null && fragment.altimeterPlacement == 1) {
                        fragment.altimeterView.setAltitude(fragment.altitudeValue, fragment.themeIndex);
                        fragment.altimeterView.invalidate();
                        fragment.roundAltitude(fragment.altitudeValue);
                        fragment.rotateAltimeterNeedle(39.75f);
                    }
                    if (fragment.altimeterDialogView != null && fragment.altimeterPlacement == 0) {
                        fragment.altimeterDialogView.setAltitude(fragment.altitudeValue, fragment.themeIndex);
                        fragment.altimeterDialogView.invalidate();
                        fragment.roundAltitude(fragment.altitudeValue);
                        fragment.rotateAltimeterNeedle(39.75f);
                    }

                    String altitudeString = fragment.altitudeLabel + " " + fragment.altitudeValue;
                    altitudeView.setText(altitudeString + feet);
                    helpMessage = context.getString(R.string.alt_above_sea_level);
                }

                // The altitude help icon now opens a dialog matching the outcome: an explanation
                // of the fallback, or a note that the value is above sea level.
                fragment.rootView.findViewById(R.id.altitude_help).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SatelliteTimeFragment fragment = (SatelliteTimeFragment) fragmentRef.get();
                        if (fragment == null) return;
                        Context c = fragment.getContext();
                        if (c == null) return;
                        AlertDialog.Builder alert = new AlertDialog.Builder(c);
                        alert.setTitle(R.string.altitude_label);
                        alert.setMessage(helpMessage);
                        alert.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });
                        alert.show();
                    }
                });
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * API 24+ NMEA listener. It stores the altitude from GGA sentences for LocationUpdater to use
     * when no network elevation is valid.
     */
    @TargetApi(24)
    private static class NmeaMessageHandler implements OnNmeaMessageListener {
        private WeakReference<SatelliteTimeFragment> fragmentRef;

        public NmeaMessageHandler(SatelliteTimeFragment frag) {
            fragmentRef = new WeakReference<SatelliteTimeFragment>(frag);
        }

        @Override
        public void onNmeaMessage(String s, long l) {
            SatelliteTimeFragment fragment = fragmentRef.get();
            if (fragment == null) return;

            if (!fragment.userVisible) return;

            // In a GGA sentence split on commas, field 9 is the antenna altitude above mean sea
            // level. Short sentences are skipped, and an empty field fails to parse, leaving the
            // previous value in place.
            if (s.contains("$GPGGA") || s.contains("$GNGGA")) {

                String strValues[] = s.split(",");
                if (strValues.length < 10) {
                    return;
                }
                String altitude = strValues[9];
                try {
                    fragment.nmeaAltitude = Double.parseDouble(altitude);
                } catch (NumberFormatException ignore) {
                }
            }
        }
    }

    @Override
    public void onNmeaReceived(long l, String s) {
        if (!userVisible) return;
        if (s.contains("$GPGGA") || s.contains("$GNGGA")) {

            String strValues[] = s.split(",");
            if (strValues.length < 10) {
                return;
            }
            String altitude = strValues[9];
            try {
                nmeaAltitude = Double.parseDouble(altitude);
            } catch (NumberFormatException ignore) {
            }
        }
    }

    /**
     * Opens the altimeter in a dialog sized to the compass width, with the needle and button
     * heights computed as for the inline altimeter. While the dialog is open, its views receive
     * altitude updates and needle animations.
     */
    private void showAltitudeDialog() {
        Context context = this.getContext();
        if (context == null) return;
        final Dialog altimeterDialog = new Dialog(context, R.style.SlideInRightOutLeftTheme);
        altimeterDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        altimeterDialog.setContentView(R.layout.altitude_dialog_layout);
        altimeterDialogNeedle = (View) altimeterDialog.findViewById(R.id.altimeter_dialog_needle);
        altimeterDialogView = (AltimeterView) altimeterDialog.findViewById(R.id.altimeter_dialog_view);
        int neededHeight = (int) (this.compassWidth * 1 / 1.9923077f);
        RelativeLayout.LayoutParams altimeterLayoutParams = (RelativeLayout.LayoutParams) altimeterDialogNeedle.getLayoutParams();
        altimeterLayoutParams.height = neededHeight;
        altimeterDialogNeedle.setLayoutParams(altimeterLayoutParams);
        View altimeterButton = (View) altimeterDialog.findViewById(R.id.altimeter_button);
        altimeterLayoutParams = (RelativeLayout.LayoutParams) altimeterButton.getLayoutParams();
        altimeterLayoutParams.height = neededHeight;
        altimeterButton.setLayoutParams(altimeterLayoutParams);

        // Nulling the dialog views on dismiss makes location and elevation updates skip the dialog
        // altimeter.
        altimeterDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (altimeterDialogNeedle != null) {
                    altimeterDialogNeedle.clearAnimation();
                }
                altimeterDialogNeedle = null;
                altimeterDialogView = null;
            }
        });

        // The window width is set after show(), once the dialog's window and decor view exist.
        altimeterDialog.show();
        altimeterDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        altimeterDialog.getWindow().getAttributes().width = compassWidth;
        altimeterDialog.getWindow().getDecorView().getLayoutParams().width = compassWidth;

        View dialogLayout = altimeterDialog.findViewById(R.id.dialog_layout);
        dialogLayout.getLayoutParams().width = compassWidth;

        // Applies the skin and draws the last displayed altitude, or the -999 "no value" state,
        // then animates the needle.
        String skinColor = prefs.getString("theme_pref", "light");
        if (skinColor.equals("light")) {
            themeIndex = 1;
            if (altimeterDialogView != null) {
                altimeterDialogView.setTheme(1);
                dialogLayout.setBackgroundColor(Color.WHITE);
                if (this.displayedAltitude == -999) {
                    altimeterDialogView.setAltitude(-999, 1);
                } else {
                    altimeterDialogView.setAltitude((int) Math.round(this.displayedAltitude), 1);
                    this.roundAltitude((int) Math.round(this.displayedAltitude));
                    this.rotateAltimeterNeedle(39.75f);
                }
                altimeterDialogView.invalidate();
            }
        } else {
            themeIndex = 0;
            dialogLayout.setBackgroundColor(Color.BLACK);
            if (altimeterDialogView != null) {
                altimeterDialogView.setTheme(0);
                if (this.displayedAltitude == -999) {
                    altimeterDialogView.setAltitude(-999, 0);

                } else {
                    altimeterDialogView.setAltitude((int) Math.round(this.displayedAltitude), 0);
                    this.roundAltitude((int) Math.round(this.displayedAltitude));
                    this.rotateAltimeterNeedle(39.75f);
                }
                altimeterDialogView.invalidate();
            }
        }
    }


    /**
     * On each connectivity change it resets the fix counter so the altitude text refreshes on the
     * second fix after. Regaining the network allows a new elevation lookup. Losing it drops the
     * network elevation so GPS or NMEA altitude is shown, with the generic help text.
     */
    public static class ConnectivityReceiver extends BroadcastReceiver {
        private WeakReference<SatelliteTimeFragment> fragmentRef;

        public ConnectivityReceiver(SatelliteTimeFragment frag) {
            this.fragmentRef = new WeakReference<SatelliteTimeFragment>(frag);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            SatelliteTimeFragment fragment = fragmentRef.get();
            if (fragment == null) return;
            fragment.updateCounter = 0;
            try {
                if (fragment.locationListener.isNetworkAvailable()) {
                    fragment.locationListener.elevationRequested = false;
                } else {
                    fragment.altitudeValid = false;
                    fragment.rootView.findViewById(R.id.altitude_help).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            SatelliteTimeFragment fragment = (SatelliteTimeFragment) fragmentRef.get();
                            if (fragment == null) return;
                            Context c = fragment.getContext();
                            if (c == null) return;
                            AlertDialog.Builder alert = new AlertDialog.Builder(c);
                            alert.setTitle(R.string.altitude_label);
                            alert.setMessage(R.string.altitude_help);
                            alert.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            });
                            try {
                                alert.show();
                            } catch (Exception ignore) {
                            }
                        }
                    });
                }
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Subtracts 240 from an altitude in the supported bands. Multiplying by the band size after
     * dividing by it gives the input back, so 350 returns 110 and -50 returns -290. Values outside
     * -9999…99999 return 0.
     */
    public int roundAltitude(int unroundedAltitude) {
        if (unroundedAltitude >= -9999 && unroundedAltitude <= -1000) {
            return (int) Math.round(unroundedAltitude / 1000d * 1000 - 240);
        } else if (unroundedAltitude >= -999 && unroundedAltitude <= -100) {
            return (int) Math.round(unroundedAltitude / 100d * 100 - 240);
        } else if (unroundedAltitude >= -99 && unroundedAltitude <= -10) {
            return (int) Math.round(unroundedAltitude / 10d * 10 - 240);
        } else if (unroundedAltitude >= -9 && unroundedAltitude <= 9) {
            return Math.round(unroundedAltitude - 240);
        } else if (unroundedAltitude >= 10 && unroundedAltitude <= 99) {
            return (int) Math.round(unroundedAltitude / 10d * 10 - 240);
        } else if (unroundedAltitude >= 100 && unroundedAltitude <= 999) {
            return (int) Math.round(unroundedAltitude / 100d * 100 - 240);
        } else if (unroundedAltitude >= 1000 && unroundedAltitude <= 9999) {
            return (int) Math.round(unroundedAltitude / 1000d * 1000 - 240);
        } else if (unroundedAltitude >= 10000 && unroundedAltitude <= 99999) {
            return (int) Math.round(unroundedAltitude / 10000d * 10000 - 240);
        } else {
            return 0;
        }
    }

    /**
     * Builds the label plus the coordinate rounded to 6 decimals. With hemisphere letters, the
     * sign becomes N/S or E/W: -33.8688197 as a latitude reads "33.86882° S". "degmin" and any
     * other format use Location.convert for degrees and decimal minutes, or degrees, minutes and
     * seconds, separated by colons.
     */
    public String formatCoordinate(double val, String label, boolean isLatitude) {

        double value = Math.round(1.e6 * val) / 1.e6;
        String returnString = label;

        if (coordinateFormat.equals("degrees")) {
            if (useHemisphereLetters) {
                if (value < 0) {
                    if (isLatitude) {
                        returnString += Double.toString(-1 * value) + "\u00B0 S";
                    } else {
                        returnString += Double.toString(-1 * value) + "\u00B0 W";
                    }
                } else {
                    if (isLatitude) {
                        returnString += Double.toString(value) + "\u00B0 N";
                    } else {
                        returnString += Double.toString(value) + "\u00B0 E";
                    }
                }
            } else {
                returnString += Double.toString(value) + "\u00B0";
            }

        } else if (coordinateFormat.equals("degmin")) {
            if (useHemisphereLetters) {
                if (value < 0) {
                    if (isLatitude) {
                        returnString += Location.convert(-value, Location.FORMAT_MINUTES) + " S";
                    } else {
                        returnString += Location.convert(-value, Location.FORMAT_MINUTES) + " W";
                    }
                } else {
                    if (isLatitude) {
                        returnString += Location.convert(value, Location.FORMAT_MINUTES) + " N";
                    } else {
                        returnString += Location.convert(value, Location.FORMAT_MINUTES) + " E";
                    }
                }
            } else {
                returnString += Location.convert(value, Location.FORMAT_MINUTES);
            }
        } else {
            if (useHemisphereLetters) {
                if (value < 0) {
                    if (isLatitude) {
                        returnString += Location.convert(-value, Location.FORMAT_SECONDS) + " S";
                    } else {
                        returnString += Location.convert(-value, Location.FORMAT_SECONDS) + " W";
                    }
                } else {
                    if (isLatitude) {
                        returnString += Location.convert(value, Location.FORMAT_SECONDS) + " N";
                    } else {
                        returnString += Location.convert(value, Location.FORMAT_SECONDS) + " E";
                    }
                }
            } else {
                returnString += Location.convert(value, Location.FORMAT_SECONDS);
            }
        }
        return returnString;
    }


    /**
     * Factory used to create the page. It has no arguments, and all state comes from preferences
     * and listeners.
     */
    public static SatelliteTimeFragment newInstance() {
        return new SatelliteTimeFragment();
    }

}
