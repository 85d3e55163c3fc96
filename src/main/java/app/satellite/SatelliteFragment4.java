/*
 * Shows a sky plot of GNSS satellites that turns with the device's heading, a table of the visible
 * satellites, and the time of the latest GPS fix. A GnssStatus callback stores the newest status
 * and redraws the sky view. On every third callback that passes its checks, it rebuilds a
 * semicolon-and-comma text of satellite rows, filtered by constellation, and parses it into table
 * rows inside the panel fragment held in fragment_holder. Accelerometer and magnetometer readings
 * are smoothed and turned into a heading, which drives both the linear compass and a short
 * rotation animation of the sky view. Listeners are registered in onResume and removed in onPause,
 * and every update handler does nothing while userVisible is false.
 */
package app.satellite;

import android.annotation.TargetApi;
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
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.LayoutInflater;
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

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.data.BitmapUtils;
import app.data.MapUtils;

import com.torlenex.satellitecheck.LinearCompassView;
import com.torlenex.satellitecheck.R;
import com.torlenex.satellitecheck.Satellites24;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Fragment that owns the sky view, the compass and the info panel, and receives its own sensor
 * events; API 24 is needed for GnssStatus and its callback.
 */
@TargetApi(24)
public class SatelliteFragment4 extends Fragment implements SensorEventListener {
    /**
     * Heading in radians, from 0 to 2π. Index 0 holds the value the last animation ended on and
     * index 1 the newest reading. Both are set to 0 in onCreateView.
     */
    public Float[] angles = new Float[2];
    /**
     * Counts status callbacks that got past the visibility checks; the table is rebuilt only when
     * it is a multiple of 3. It is reset to 0 on pause and on a filter change, so the next
     * callback rebuilds at once.
     */
    public int frameCounter = 0;
    /**
     * Satellite total from the latest status, shown after the used count as used/total.
     */
    public int satelliteCount = 0;
    private boolean animating = false;
    /**
     * Constellation shown in the table: one of the GnssStatus CONSTELLATION_ constants, or 99, the
     * starting value, which the dialog uses for all constellations.
     */
    public int constellationFilter = 99;
    /**
     * Table contents as text: each row ends with ';' and its fields are separated by ','. The
     * header row has four fields and each satellite row has five.
     */
    public StringBuilder satelliteText;
    /**
     * Last status received, kept so that a filter change can replay it without waiting for the
     * next callback.
     */
    public GnssStatus gnssStatus;
    /**
     * Sky view from the layout; this class gives it its background and rotating bitmaps and
     * invalidates it on each handled status.
     */
    public Satellites24 satelliteView;
    public ViewGroup rootView;
    private LinearCompassView compassView;
    private RotateAnimation rotateAnimation;
    /**
     * Heading in degrees, from 0 to 360, handed to the compass view.
     */
    private float currentBearing;
    public SensorManager sensorManager;
    public Sensor accelerometer;
    public Sensor magnetometer;
    private LocationManager locationManager;
    private LocationListener locationListener;
    private SatelliteStatusCallback statusCallback;
    /**
     * Default display, read on each sensor event for the current screen rotation.
     */
    private Display display;
    /**
     * Becomes true once both sensors register; while it is false after onResume, the compass and
     * its bevel are hidden.
     */
    private boolean sensorsRegistered = false;
    /**
     * Same view as satelliteView. It is the target of the rotation animations and is looked up
     * again if it is null.
     */
    private Satellites24 satelliteSurface;
    /**
     * Low-pass filtered accelerometer values; null until the first event, which is stored
     * unfiltered.
     */
    public float[] gravity;
    /**
     * Low-pass filtered magnetometer values; null until the first event, which is stored
     * unfiltered.
     */
    public float[] geomagnetic;
    /**
     * Set only from setUserVisibleHint and false at the start; while false, status, location and
     * sensor events are all dropped.
     */
    public boolean userVisible = false;
    /**
     * Smaller of the display's height and width in pixels; the dial is sized from it.
     */
    public int screenSize;
    /**
     * 7.5% of screenSize, left on each side of the dial. For 1080 px it is 81, so the dial is 918
     * px square.
     */
    public int margin;

    /**
     * Handles GNSS status updates. It holds the fragment through a WeakReference, so its
     * registration with LocationManager does not keep the fragment reachable, and it does nothing
     * once the fragment is gone.
     */
    public static class SatelliteStatusCallback extends GnssStatus.Callback {
        WeakReference<SatelliteFragment4> fragmentRef;

        public SatelliteStatusCallback(SatelliteFragment4 satelliteFragment4) {
            this.fragmentRef = new WeakReference<>(satelliteFragment4);
        }

        @Override // android.location.GnssStatus.Callback
        public void onStarted() {
        }

        @Override // android.location.GnssStatus.Callback
        public void onStopped() {
        }

        @Override // android.location.GnssStatus.Callback
        public void onFirstFix(int i) {
        }

        /**
         * Stores the status, redraws the sky view, rebuilds the filtered row text, updates the
         * used/total count and, when the info panel is open and still, refills its table. The
         * filter dialog also calls it directly with the stored status.
         */
        @Override // android.location.GnssStatus.Callback
        public void onSatelliteStatusChanged(GnssStatus status) {
            Context context;
            FragmentActivity activity;
            SatelliteFragment4 satelliteFragment4 = this.fragmentRef.get();
            // The update is dropped when the fragment is gone, hidden or detached, since both the
            // activity and the context are needed below.
            if (satelliteFragment4 == null || !satelliteFragment4.userVisible || (activity = satelliteFragment4.getActivity()) == null || (context = satelliteFragment4.getContext()) == null) {
                return;
            }
            // Only every third passing callback is handled. For example, counter values 0, 3 and 6
            // rebuild, while 1 and 2 are only counted.
            if (satelliteFragment4.frameCounter % 3 == 0) {
                satelliteFragment4.gnssStatus = status;
                // The view is looked up again if onCreateView did not find it. Without it the
                // update ends here, and the counter is not advanced.
                if (satelliteFragment4.satelliteView == null) {
                    satelliteFragment4.satelliteView = satelliteFragment4.rootView.findViewById(R.id.surfaceView);
                }
                if (satelliteFragment4.satelliteView == null) {
                    return;
                }
                satelliteFragment4.satelliteView.invalidate();
                // The previous text is cleared and the header row is written first, with four
                // fields.
                satelliteFragment4.satelliteText.delete(0, satelliteFragment4.satelliteText.length());
                satelliteFragment4.satelliteText.append("SAT ID,AZIM ,ELEV ,+ / -;");
                int usedCount = 0;
                // usedCount counts every satellite used in the fix, whatever the filter, so the
                // count line (for example "...7/12") is never filtered.
                satelliteFragment4.satelliteCount = status.getSatelliteCount();
                for (int i = 0; i < satelliteFragment4.satelliteCount; i++) {
                    if (status.usedInFix(i)) {
                        usedCount++;
                    }
                    int svid = status.getSvid(i);
                    float azimuthDegrees = status.getAzimuthDegrees(i);
                    float elevationDegrees = status.getElevationDegrees(i);
                    boolean usedInFix = status.usedInFix(i);
                    int constellationType = status.getConstellationType(i);
                    // Each case appends a row only when the satellite's constellation matches the
                    // filter, and 99 adds every satellite. A row looks like "12,1,245°,37°,+;",
                    // with azimuth and elevation truncated to whole degrees, and "+" for a
                    // satellite used in the fix and "-" otherwise. A filter value not listed here
                    // adds no rows.
                    switch (satelliteFragment4.constellationFilter) {
                        case GnssStatus.CONSTELLATION_GPS:
                            if (constellationType == GnssStatus.CONSTELLATION_GPS) {
                                satelliteFragment4.satelliteText.append(String.valueOf(svid)).append(",").append(String.valueOf(constellationType)).append(",").append(String.valueOf((int) azimuthDegrees)).append("°").append(",").append(String.valueOf((int) elevationDegrees)).append("°").append(",").append(usedInFix ? "+" : "-").append(";");
                                break;
                            } else {
                                break;
                            }
                        case GnssStatus.CONSTELLATION_GLONASS:
                            if (constellationType == GnssStatus.CONSTELLATION_GLONASS) {
                                satelliteFragment4.satelliteText.append(String.valueOf(svid)).append(",").append(String.valueOf(constellationType)).append(",").append(String.valueOf((int) azimuthDegrees)).append("°").append(",").append(String.valueOf((int) elevationDegrees)).append("°").append(",").append(usedInFix ? "+" : "-").append(";");
                                break;
                            } else {
                                break;
                            }
                        case GnssStatus.CONSTELLATION_QZSS:
                            if (constellationType == GnssStatus.CONSTELLATION_QZSS) {
                                satelliteFragment4.satelliteText.append(String.valueOf(svid)).append(",").append(String.valueOf(constellationType)).append(",").append(String.valueOf((int) azimuthDegrees)).append("°").append(",").append(String.valueOf((int) elevationDegrees)).append("°").append(",").append(usedInFix ? "+" : "-").append(";");
                                break;
                            } else {
                                break;
                            }
                        case GnssStatus.CONSTELLATION_BEIDOU:
                            if (constellationType == GnssStatus.CONSTELLATION_BEIDOU) {
                                satelliteFragment4.satelliteText.append(String.valueOf(svid)).append(",").append(String.valueOf(constellationType)).append(",").append(String.valueOf((int) azimuthDegrees)).append("°").append(",").append(String.valueOf((int) elevationDegrees)).append("°").append(",").append(usedInFix ? "+" : "-").append(";");
                                break;
                            } else {
                                break;
                            }
                        case GnssStatus.CONSTELLATION_GALILEO:
                            if (constellationType == GnssStatus.CONSTELLATION_GALILEO) {
                                satelliteFragment4.satelliteText.append(String.valueOf(svid)).append(",").append(String.valueOf(constellationType)).append(",").append(String.valueOf((int) azimuthDegrees)).append("°").append(",").append(String.valueOf((int) elevationDegrees)).append("°").append(",").append(usedInFix ? "+" : "-").append(";");
                                break;
                            } else {
                                break;
                            }
                        case GnssStatus.CONSTELLATION_IRNSS:
                            if (constellationType == GnssStatus.CONSTELLATION_IRNSS) {
                                satelliteFragment4.satelliteText.append(String.valueOf(svid)).append(",").append(String.valueOf(constellationType)).append(",").append(String.valueOf((int) azimuthDegrees)).append("°").append(",").append(String.valueOf((int) elevationDegrees)).append("°").append(",").append(usedInFix ? "+" : "-").append(";");
                                break;
                            } else {
                                break;
                            }
                        case 99:
                            satelliteFragment4.satelliteText.append(String.valueOf(svid)).append(",").append(String.valueOf(constellationType)).append(",").append(String.valueOf((int) azimuthDegrees)).append("°").append(",").append(String.valueOf((int) elevationDegrees)).append("°").append(",").append(usedInFix ? "+" : "-").append(";");
                            break;
                    }
                }
                ((TextView) satelliteFragment4.rootView.findViewById(R.id.satellite_count)).setText(context.getApplicationContext().getResources().getString(R.string.number_of_satellites_used) + usedCount + "/" + satelliteFragment4.satelliteCount);
                // The table lives in the panel fragment in fragment_holder. It is left unchanged
                // while that panel is missing or is animating.
                SatellitePositionsFragment satellitePositionsFragment = (SatellitePositionsFragment) satelliteFragment4.getFragmentManager().findFragmentById(R.id.fragment_holder);
                if (satellitePositionsFragment != null && !satellitePositionsFragment.isAnimating) {
                    FragmentManager manager = activity.getSupportFragmentManager();
                    Fragment fragment = manager.findFragmentById(R.id.fragment_holder);
                    if (fragment != null) {
                        View view = fragment.getView();
                        if (view != null) {
                            TableLayout tableLayout = (TableLayout) view.findViewById(R.id.table_layout);
                            if (tableLayout != null) {
                                // Old rows are removed each time, so the table shows only the
                                // latest filtered status.
                                tableLayout.removeAllViews();
                                // split drops the empty string after the last ';', so the array
                                // holds the header plus one entry per appended satellite.
                                String[] rows = satelliteFragment4.satelliteText.toString().split(";");
                                // Only the header row means there is nothing to show
                                if (rows.length > 1) {
                                    int rowCount = 0;
                                    for (String str : rows) {
                                        String[] split = str.split(",");
                                        // Five fields make a satellite row; its constellation
                                        // number is shown as a name through getConstellationName.
                                        if (split.length == 5) {
                                            TableRow tableRow = (TableRow) satelliteFragment4.getLayoutInflater().inflate(R.layout.table_row, null);
                                            ((TextView) tableRow.findViewById(R.id.sat_num)).setText(split[0]);
                                            ((TextView) tableRow.findViewById(R.id.constellation_id)).setText(SatellitePositionsFragment.getConstellationName(split[1]));
                                            ((TextView) tableRow.findViewById(R.id.sat_azith)).setText(split[2]);
                                            ((TextView) tableRow.findViewById(R.id.sat_elev)).setText(split[3]);
                                            ((TextView) tableRow.findViewById(R.id.sat_used)).setText(split[4]);
                                            // The first row added is the header.
                                            if (rowCount == 0) {
                                                ((TextView) tableRow.findViewById(R.id.sat_num)).setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                                                ((TextView) tableRow.findViewById(R.id.sat_azith)).setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                                                ((TextView) tableRow.findViewById(R.id.sat_elev)).setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                                                ((TextView) tableRow.findViewById(R.id.sat_used)).setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                                            }
                                            tableLayout.addView(tableRow);
                                            rowCount++;
                                        } else if (split.length == 4) {
                                            TableRow tableRow2 = (TableRow) satelliteFragment4.getLayoutInflater().inflate(R.layout.table_row, null);
                                            ((TextView) tableRow2.findViewById(R.id.sat_num)).setText(split[0]);
                                            ((TextView) tableRow2.findViewById(R.id.sat_azith)).setText(split[1]);
                                            ((TextView) tableRow2.findViewById(R.id.sat_elev)).setText(split[2]);
                                            ((TextView) tableRow2.findViewById(R.id.sat_used)).setText(split[3]);
                                            if (rowCount == 0) {
                                                ((TextView) tableRow2.findViewById(R.id.sat_num)).setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                                                ((TextView) tableRow2.findViewById(R.id.sat_azith)).setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                                                ((TextView) tableRow2.findViewById(R.id.sat_elev)).setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                                                ((TextView) tableRow2.findViewById(R.id.sat_used)).setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                                            }
                                            tableLayout.addView(tableRow2);
                                            rowCount++;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The counter advances on every callback that reaches this point, rebuilt or not,
            // which keeps the three-step cycle going.
            satelliteFragment4.frameCounter++;
        }
    }

    /**
     * Shows the fix time of each GPS location. Like the status callback, it holds the fragment
     * weakly and ignores updates while the fragment is hidden.
     */
    public static class LocationTimeListener implements LocationListener {
        private WeakReference<SatelliteFragment4> fragmentRef;

        public LocationTimeListener(SatelliteFragment4 satelliteFragment4) {
            this.fragmentRef = new WeakReference<>(satelliteFragment4);
        }

        @Override // android.location.LocationListener
        public void onLocationChanged(Location location) {
            SatelliteFragment4 satelliteFragment4 = this.fragmentRef.get();
            if (satelliteFragment4 == null || !satelliteFragment4.userVisible) {
                return;
            }
            // The location's time is in milliseconds since the epoch; it is formatted with medium
            // date and time styles in the default locale.
            Date date = new Date(location.getTime());
            DateFormat timeInstance = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());
            // Formatting uses the time zone looked up by this ID instead of the device's own zone.
            timeInstance.setTimeZone(TimeZone.getTimeZone("BULYA_BABY"));
            ((TextView) satelliteFragment4.rootView.findViewById(R.id.utc_time)).setText("UTC/GMT: " + timeInstance.format(date));
        }

        @Override // android.location.LocationListener
        public void onStatusChanged(String str, int i, Bundle bundle) {
        }

        @Override // android.location.LocationListener
        public void onProviderEnabled(String str) {
        }

        @Override // android.location.LocationListener
        public void onProviderDisabled(String str) {
        }
    }

    @Override // android.hardware.SensorEventListener
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    @Override // androidx.fragment.app.Fragment
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Creates the text buffer, the location manager and the two listeners once for the fragment;
     * they are registered only in onResume.
     */
    @Override // androidx.fragment.app.Fragment
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Context context = getContext();
        if (context == null) {
            return;
        }
        this.satelliteText = new StringBuilder();
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.statusCallback = new SatelliteStatusCallback(this);
        this.locationListener = new LocationTimeListener(this);
    }

    /**
     * Inflates the layout, sizes the dial bitmaps to the screen, wires the info panel, the filter
     * dialog and a layout listener, and gets the sensors. It returns null if the fragment has no
     * activity or context.
     */
    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = (ViewGroup) inflater.inflate(R.layout.satellite_positions_twenty_four_black, container, false);
        this.satelliteView = this.rootView.findViewById(R.id.surfaceView);
        Activity activity = getActivity();
        if (activity == null) {
            return null;
        }
        // Kept for onSensorChanged, which needs the screen rotation to remap the axes.
        this.display = activity.getWindowManager().getDefaultDisplay();
        Context context = getContext();
        if (context == null) {
            return null;
        }
        this.compassView = this.rootView.findViewById(R.id.linear_compass);
        // The dial starts with the black art; onResume replaces it to match the chosen theme,
        // keeping its size.
        this.satelliteView.backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.satellite_bg_black);
        this.satelliteView.backgroundDrawable = getResources().getDrawable(R.drawable.satellite_bg_black);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        this.screenSize = Math.min(displayMetrics.heightPixels, displayMetrics.widthPixels);
        this.margin = (int) (this.screenSize * 0.075);
        // The dial bitmap is made square, screenSize minus both margins on a side.
        this.satelliteView.backgroundBitmap = BitmapUtils.scaleBitmap(this.satelliteView.backgroundBitmap, this.screenSize - (this.margin * 2), this.screenSize - (this.margin * 2));
        this.satelliteView.rotatingBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ninety_degrees_black);
        // The rotating marker is scaled in proportion to the dial side. For a 918 px dial it
        // becomes 82 by 40 px after truncation.
        this.satelliteView.rotatingBitmap = Bitmap.createScaledBitmap(this.satelliteView.rotatingBitmap, (int) ((this.screenSize - (2 * this.margin)) * 0.08958333333333333), (int) ((this.screenSize - (2 * this.margin)) * 0.04375), false);
        // Shared by the More info button and the panel itself. The holder's tag, "closed" or
        // "open", decides whether a tap opens or closes the panel.
        final View.OnClickListener moreInfoListener = new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                FragmentActivity supportActivity = SatelliteFragment4.this.getActivity();
                if (supportActivity == null) {
                    return;
                }
                final View viewGroup = SatelliteFragment4.this.rootView.findViewById(R.id.fragment_holder);
                // Opening puts a new positions fragment in the holder, shows it, and marks it open
                // and clickable. A commit after the activity's state is saved throws
                // IllegalStateException, which is ignored here.
                if (((String) viewGroup.getTag()).equals("closed")) {
                    viewGroup.setClickable(true);
                    FragmentManager fragmentManager = supportActivity.getSupportFragmentManager();
                    SatellitePositionsFragment satellitePositionsFragment = SatellitePositionsFragment.newInstance("", "");
                    final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.fragment_holder, satellitePositionsFragment);
                    try {
                        fragmentTransaction.commit();
                    } catch (IllegalStateException e) {
                    }
                    viewGroup.setVisibility(View.VISIBLE);
                    viewGroup.setTag("open");
                    return;
                }
                // Closing builds the removal first but commits it only when the slide ends. This
                // lets the panel stay visible while it moves down by its own height over 300 ms.
                FragmentManager fragmentManager2 = supportActivity.getSupportFragmentManager();
                final FragmentTransaction fragmentTransaction2 = fragmentManager2.beginTransaction();
                Fragment fragment = fragmentManager2.findFragmentById(R.id.fragment_holder);
                fragmentTransaction2.remove(fragment);
                Animation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
                slide.setDuration(300L);
                slide.setInterpolator(new LinearInterpolator());
                // Fill-after keeps the panel at its slid-down position until it is set to GONE.
                slide.setFillAfter(true);
                viewGroup.startAnimation(slide);
                // The tag and clickability change at once, so taps on the panel during the slide
                // are ignored and the next More info tap opens it again.
                viewGroup.setTag("closed");
                viewGroup.setClickable(false);
                slide.setAnimationListener(new Animation.AnimationListener() {
                    @Override // android.view.animation.Animation.AnimationListener
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override // android.view.animation.Animation.AnimationListener
                    public void onAnimationEnd(Animation animation) {
                        try {
                            fragmentTransaction2.commit();
                        } catch (IllegalStateException e2) {
                        }
                        viewGroup.setVisibility(View.GONE);
                    }

                    @Override // android.view.animation.Animation.AnimationListener
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
        };
        this.rootView.findViewById(R.id.more_info).setOnClickListener(moreInfoListener);
        this.rootView.findViewById(R.id.fragment_holder).setOnClickListener(moreInfoListener);
        // Opens a dialog of radio buttons for the constellation filter, with the current filter
        // already checked.
        this.rootView.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                Context context2 = SatelliteFragment4.this.getContext();
                if (context2 == null) {
                    return;
                }
                final Dialog dialog = new Dialog(context2);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.gps_filter_dialog_layout_24);
                RadioGroup radioGroup = (RadioGroup) dialog.findViewById(R.id.radio_group);
                switch (SatelliteFragment4.this.constellationFilter) {
                    case GnssStatus.CONSTELLATION_GPS:
                        ((RadioButton) radioGroup.findViewById(R.id.radio_gps)).setChecked(true);
                        break;
                    case GnssStatus.CONSTELLATION_GLONASS:
                        ((RadioButton) radioGroup.findViewById(R.id.radio_glonass)).setChecked(true);
                        break;
                    case GnssStatus.CONSTELLATION_QZSS:
                        ((RadioButton) radioGroup.findViewById(R.id.radio_qzss)).setChecked(true);
                        break;
                    case GnssStatus.CONSTELLATION_BEIDOU:
                        ((RadioButton) radioGroup.findViewById(R.id.radio_beidou)).setChecked(true);
                        break;
                    case GnssStatus.CONSTELLATION_GALILEO:
                        ((RadioButton) radioGroup.findViewById(R.id.radio_galileo)).setChecked(true);
                        break;
                    case GnssStatus.CONSTELLATION_IRNSS:
                        ((RadioButton) radioGroup.findViewById(R.id.radio_irnss)).setChecked(true);
                        break;
                    case 99:
                        ((RadioButton) radioGroup.findViewById(R.id.radio_all)).setChecked(true);
                        break;
                }
                // A new choice sets the filter and, if a status is stored, replays it with
                // frameCounter at 0, so the table is rebuilt at once. The replay still goes
                // through the callback's visibility checks.
                radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override // android.widget.RadioGroup.OnCheckedChangeListener
                    public void onCheckedChanged(RadioGroup radioGroup2, int checkedId) {
                        switch (checkedId) {
                            case R.id.radio_all:
                                SatelliteFragment4.this.constellationFilter = 99;
                                break;
                            case R.id.radio_beidou:
                                SatelliteFragment4.this.constellationFilter = GnssStatus.CONSTELLATION_BEIDOU;
                                break;
                            case R.id.radio_galileo:
                                SatelliteFragment4.this.constellationFilter = GnssStatus.CONSTELLATION_GALILEO;
                                break;
                            case R.id.radio_glonass:
                                SatelliteFragment4.this.constellationFilter = GnssStatus.CONSTELLATION_GLONASS;
                                break;
                            case R.id.radio_gps:
                                SatelliteFragment4.this.constellationFilter = GnssStatus.CONSTELLATION_GPS;
                                break;
                            case R.id.radio_irnss:
                                SatelliteFragment4.this.constellationFilter = GnssStatus.CONSTELLATION_IRNSS;
                                break;
                            case R.id.radio_qzss:
                                SatelliteFragment4.this.constellationFilter = GnssStatus.CONSTELLATION_QZSS;
                                break;
                        }
                        if (SatelliteFragment4.this.gnssStatus != null && SatelliteFragment4.this.statusCallback != null) {
                            SatelliteFragment4.this.frameCounter = 0;
                            SatelliteFragment4.this.statusCallback.onSatelliteStatusChanged(SatelliteFragment4.this.gnssStatus);
                        }
                    }
                });
                ((Button) dialog.findViewById(R.id.close_button)).setOnClickListener(new View.OnClickListener() {
                    @Override // android.view.View.OnClickListener
                    public void onClick(View view2) {
                        dialog.dismiss();
                    }
                });
                // The dialog's content grows from nothing at its centre over 300 ms with a bounce.
                // It is started after show so that the decor view exists, and the decor background
                // is cleared so that only the content is drawn.
                Animation animation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                animation.setDuration(300L);
                animation.setFillAfter(false);
                animation.setInterpolator(new BounceInterpolator());
                dialog.show();
                ViewGroup root = (ViewGroup) dialog.getWindow().getDecorView();
                root.setBackgroundColor(Color.TRANSPARENT);
                root.getChildAt(0).startAnimation(animation);
            }
        });
        final View keyView = this.rootView.findViewById(R.id.sat_type_key);
        final View countView = this.rootView.findViewById(R.id.satellite_count);
        final ViewTreeObserver vto = this.rootView.getViewTreeObserver();
        // Runs on layout passes to fit the dial between the type key and the satellite count. Its
        // fields keep state across passes, and it removes itself on the fourth pass.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            boolean scaled = false;
            int layoutPasses = 0;

            @Override // android.view.ViewTreeObserver.OnGlobalLayoutListener
            public void onGlobalLayout() {
                Context context2 = SatelliteFragment4.this.getContext();
                if (context2 == null) {
                    return;
                }
                // If the dial comes within 30 dp of the key, stop centring it in the parent and
                // place it centred horizontally below the key with a 30 dp top margin.
                if (SatelliteFragment4.this.satelliteView.getTop() - keyView.getBottom() < MapUtils.dpToPx(30.0f, context2)) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) SatelliteFragment4.this.satelliteView.getLayoutParams();
                    params.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                    params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                    params.addRule(RelativeLayout.BELOW, R.id.sat_type_key);
                    params.topMargin = MapUtils.dpToPx(30.0f, context2);
                    SatelliteFragment4.this.satelliteView.setLayoutParams(params);
                    SatelliteFragment4.this.rootView.invalidate();
                }
                // If the step is 30 px and the target gap 360 px, a gap of 300 px makes the loop
                // run twice: the gap reaches 360 and the dial is scaled down by 60 px. The scaled
                // flag lets this happen at most once.
                int gap = countView.getTop() - SatelliteFragment4.this.satelliteView.getBottom();
                int size = SatelliteFragment4.this.satelliteView.backgroundBitmap.getHeight();
                int step = MapUtils.dpToPx(10.0f, context2);
                // Shrink the dial until there is enough room above the satellite count
                while (gap < MapUtils.dpToPx(120.0f, context2) && !this.scaled) {
                    size -= step;
                    gap += step;
                    if (gap >= MapUtils.dpToPx(120.0f, context2)) {
                        SatelliteFragment4.this.satelliteView.backgroundBitmap = Bitmap.createScaledBitmap(SatelliteFragment4.this.satelliteView.backgroundBitmap, size, size, false);
                        SatelliteFragment4.this.satelliteView.resetLayout();
                        SatelliteFragment4.this.satelliteView.invalidate();
                        SatelliteFragment4.this.rootView.invalidate();
                        this.scaled = true;
                    }
                }
                // The first three passes only adjust the dial. On the fourth pass the compass
                // check runs and the listener removes itself, so later layouts are left alone.
                this.layoutPasses++;
                if (this.layoutPasses < 4) {
                    return;
                }
                // A compass whose top lies above the dial's bottom edge would overlap the dial, so
                // the compass and its bevel are hidden.
                if (SatelliteFragment4.this.compassView.getTop() < SatelliteFragment4.this.satelliteView.getBottom()) {
                    SatelliteFragment4.this.compassView.setVisibility(View.INVISIBLE);
                    SatelliteFragment4.this.rootView.findViewById(R.id.linear_compass_bevel).setVisibility(View.INVISIBLE);
                }
                ViewTreeObserver vto2 = SatelliteFragment4.this.rootView.getViewTreeObserver();
                if (vto2.isAlive()) {
                    vto2.removeOnGlobalLayoutListener(this);
                }
            }
        });
        this.satelliteSurface = this.satelliteView;
        // Either sensor may be absent and come back null; onResume then skips registration and
        // hides the compass.
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.accelerometer = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        this.magnetometer = this.sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        this.angles[1] = 0.0f;
        this.angles[0] = 0.0f;
        return this.rootView;
    }

    @Override // androidx.fragment.app.Fragment
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Stops the sensor, location and GNSS updates started in onResume. The counter is reset so
     * that the first status after resuming rebuilds the table.
     */
    @Override // androidx.fragment.app.Fragment
    public void onPause() {
        super.onPause();
        this.sensorManager.unregisterListener(this);
        this.locationManager.removeUpdates(this.locationListener);
        this.locationManager.unregisterGnssStatusCallback(this.statusCallback);
        this.frameCounter = 0;
    }

    /**
     * The hint is kept in userVisible, which gates every update handler in this class.
     */
    @Override // androidx.fragment.app.Fragment
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.userVisible = isVisibleToUser;
    }

    /**
     * Applies the theme from the "theme_pref" setting, with "light" as the default, then registers
     * the sensors and the location and GNSS listeners, and sets the dial back upright.
     */
    @Override // androidx.fragment.app.Fragment
    public void onResume() {
        super.onResume();
        Context context = getContext();
        if (context == null) {
            return;
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        String theme = settings.getString("theme_pref", "light");
        View layout = this.rootView.findViewById(R.id.satellite_layout);
        TextView heading = this.rootView.findViewById(R.id.utc_time);
        TextView signalStrength = this.rootView.findViewById(R.id.signal_strength_label);
        TextView satelliteCountView = this.rootView.findViewById(R.id.satellite_count);
        ImageView satKey = this.rootView.findViewById(R.id.sat_type_key);
        // The size is read before the bitmap is replaced, so the new art keeps the dial's present
        // size.
        int dialSize = this.satelliteView.backgroundBitmap.getHeight();
        // The light theme uses the black dial art on cream; any other value uses the other art on
        // black.
        if (theme.equals("light")) {
            layout.setBackgroundResource(R.color.cream);
            heading.setTextColor(Color.BLACK);
            signalStrength.setTextColor(Color.BLACK);
            satelliteCountView.setTextColor(Color.BLACK);
            this.satelliteView.backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.satellite_bg_black);
            this.satelliteView.backgroundDrawable = getResources().getDrawable(R.drawable.satellite_bg_black);
            // Scaled to the dial's present size, which the layout listener may have shrunk.
            this.satelliteView.backgroundBitmap = BitmapUtils.scaleBitmap(this.satelliteView.backgroundBitmap, dialSize, dialSize);
            satKey.setImageResource(R.drawable.sat_type_key_24_black);
            this.satelliteView.setOutlineColors(1);
            this.satelliteView.rotatingBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ninety_degrees_black);
            this.satelliteView.rotatingBitmap = Bitmap.createScaledBitmap(this.satelliteView.rotatingBitmap, (int) ((this.screenSize - (this.margin * 2)) * 0.08958333333333333), (int) ((this.screenSize - (2 * this.margin)) * 0.04375), false);
        } else {
            layout.setBackgroundResource(R.color.black);
            heading.setTextColor(Color.WHITE);
            signalStrength.setTextColor(Color.WHITE);
            satelliteCountView.setTextColor(ContextCompat.getColor(context, R.color.cream));
            this.satelliteView.backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.satellite_bg);
            this.satelliteView.backgroundDrawable = getResources().getDrawable(R.drawable.satellite_bg);
            this.satelliteView.backgroundBitmap = BitmapUtils.scaleBitmap(this.satelliteView.backgroundBitmap, dialSize, dialSize);
            satKey.setImageResource(R.drawable.sat_type_key_24);
            this.satelliteView.setOutlineColors(0);
            this.satelliteView.rotatingBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ninety_degrees);
            this.satelliteView.rotatingBitmap = Bitmap.createScaledBitmap(this.satelliteView.rotatingBitmap, (int) ((this.screenSize - (this.margin * 2)) * 0.08958333333333333), (int) ((this.screenSize - (2 * this.margin)) * 0.04375), false);
        }
        // The non-short-circuit '&' runs both registerListener calls even if the first one fails.
        if (this.accelerometer != null && this.magnetometer != null && (this.sensorManager.registerListener(this, this.accelerometer, SensorManager.SENSOR_DELAY_GAME) & this.sensorManager.registerListener(this, this.magnetometer, SensorManager.SENSOR_DELAY_GAME))) {
            this.sensorsRegistered = true;
        }
        // When either sensor is missing or did not register, the compass and its bevel are hidden.
        if (!this.sensorsRegistered) {
            this.compassView.setVisibility(View.INVISIBLE);
            this.rootView.findViewById(R.id.linear_compass_bevel).setVisibility(View.INVISIBLE);
        }
        this.satelliteSurface = this.rootView.findViewById(R.id.surfaceView);
        // A zero-length rotation from 0 to 0 puts the dial upright on resume; later sensor events
        // animate it from there.
        this.rotateAnimation = new RotateAnimation(0.0f, 0.0f, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f);
        this.rotateAnimation.setDuration(0L);
        this.satelliteSurface.startAnimation(this.rotateAnimation);
        // GPS locations are requested every second with no minimum distance. Without location
        // permission the call throws SecurityException, which is ignored, so no time is shown.
        try {
            this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0.0f, this.locationListener);
        } catch (SecurityException e) {
        }
        // Without permission this throws as well and is ignored, so neither the sky view nor the
        // table is updated.
        try {
            this.locationManager.registerGnssStatusCallback(this.statusCallback);
        } catch (SecurityException e2) {
        }
    }

    /**
     * Closes the info panel the same way as the panel's own close path. It acts only when the
     * holder is tagged open: the panel slides down for 300 ms, is then hidden, and the removal is
     * committed; a failed commit is logged.
     */
    public void closeInfoPanel() {
        FragmentActivity supportActivity = getActivity();
        if (supportActivity == null) {
            return;
        }
        final ViewGroup root = (ViewGroup) this.rootView.findViewById(R.id.fragment_holder);
        if (!root.getTag().equals("open")) {
            return;
        }
        TranslateAnimation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
        slide.setFillAfter(true);
        slide.setDuration(300L);
        root.startAnimation(slide);
        root.setTag("closed");
        root.setClickable(false);
        // The removal transaction is prepared now but committed only from onAnimationEnd.
        FragmentManager fm = supportActivity.getSupportFragmentManager();
        final FragmentTransaction transaction = fm.beginTransaction();
        Fragment panelFragment = fm.findFragmentById(R.id.fragment_holder);
        transaction.remove(panelFragment);
        slide.setAnimationListener(new Animation.AnimationListener() {
            @Override // android.view.animation.Animation.AnimationListener
            public void onAnimationStart(Animation animation) {
            }

            @Override // android.view.animation.Animation.AnimationListener
            public void onAnimationRepeat(Animation animation) {
            }

            @Override // android.view.animation.Animation.AnimationListener
            public void onAnimationEnd(Animation animation) {
                root.setVisibility(View.GONE);
                try {
                    transaction.commit();
                } catch (IllegalStateException ex) {
                    Log.i("IllegalStateException", "Exception Caught " + ex.getMessage());
                }
            }
        });
    }

    /**
     * Moves each stored value 4% of the way toward the new reading; a stored 10 and a reading of
     * 20 give 10.4. The first call has no stored array and returns the reading itself. Output is
     * changed in place and must be at least as long as input.
     */
    protected float[] lowPassFilter(float[] input, float[] output) {
        if (output == null) {
            return input;
        }
        for (int i = 0; i < input.length; i++) {
            float difference = input[i] - output[i];
            output[i] = output[i] + (0.04f * difference);
        }
        return output;
    }

    /**
     * Rotates the sky view from the old heading to the new one, both in degrees, over 42 ms. The
     * view turns by the negative heading, so it counter-rotates against the device, and it stays
     * at the end angle. Nothing happens until the dial has a height, and a zero difference only
     * copies the old angle into the new.
     */
    public void animateRotation(float difference, float oldAngle, float newAngle) {
        if (this.satelliteView.dialHeight == 0) {
            return;
        }
        if (Math.abs(difference) > 0.0f) {
            this.animating = true;
            float pivotX = this.satelliteView.dialHeight / 2;
            float pivotY = this.satelliteView.dialWidth / 2;
            if (this.satelliteSurface == null) {
                this.satelliteSurface = this.rootView.findViewById(R.id.surfaceView);
            }
            // Here the heading crossed 0 going down. For example, old 5 and new 350 give a
            // difference of 345, and 360 % 345 is 15, so the view turns from -5 to 10, the same as
            // -350, over 15 degrees instead of 345.
            if (difference > 180.0f) {
                this.rotateAnimation = new RotateAnimation(oldAngle * (-1.0f), (360.0f % (newAngle - oldAngle)) - oldAngle, Animation.ABSOLUTE, pivotX, Animation.ABSOLUTE, pivotY);
                this.rotateAnimation.setDuration(42L);
                this.rotateAnimation.setInterpolator(new LinearInterpolator());
                this.rotateAnimation.setFillEnabled(true);
                this.rotateAnimation.setFillAfter(true);
                this.satelliteSurface.startAnimation(this.rotateAnimation);
            } else if (difference < -180.0f) {
                this.rotateAnimation = new RotateAnimation(360.0f - oldAngle, newAngle * (-1.0f), Animation.ABSOLUTE, pivotX, Animation.ABSOLUTE, pivotY);
                this.rotateAnimation.setDuration(42L);
                this.rotateAnimation.setInterpolator(new LinearInterpolator());
                this.rotateAnimation.setFillEnabled(true);
                this.rotateAnimation.setFillAfter(true);
                this.satelliteSurface.startAnimation(this.rotateAnimation);
            } else {
                this.rotateAnimation = new RotateAnimation(oldAngle * (-1.0f), newAngle * (-1.0f), Animation.ABSOLUTE, pivotX, Animation.ABSOLUTE, pivotY);
                this.rotateAnimation.setDuration(42L);
                this.rotateAnimation.setInterpolator(new LinearInterpolator());
                this.rotateAnimation.setFillEnabled(true);
                this.rotateAnimation.setFillAfter(true);
                this.satelliteSurface.startAnimation(this.rotateAnimation);
            }
        } else {
            this.angles[1] = this.angles[0];
        }
    }

    /**
     * Turns the filtered gravity and magnetic vectors into a heading, updates the compass and
     * animates the dial. Nothing is computed until both sensors have reported once, and events are
     * ignored while the fragment is hidden.
     */
    @Override // android.hardware.SensorEventListener
    public void onSensorChanged(SensorEvent event) {
        if (!this.userVisible) {
            return;
        }
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // The values are cloned so the filter never stores the event's own array.
            this.gravity = lowPassFilter(event.values.clone(), this.gravity);
        }
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            this.geomagnetic = lowPassFilter(event.values.clone(), this.geomagnetic);
        }
        if (this.gravity != null && this.geomagnetic != null) {
            float[] remappedR = new float[9];
            float[] R = new float[9];
            float[] I = new float[9];
            // getRotationMatrix returns false when the readings cannot give a rotation, for
            // example in free fall, and the event is then skipped.
            if (SensorManager.getRotationMatrix(R, I, this.gravity, this.geomagnetic)) {
                // Axes are remapped for the screen rotation, so the heading follows the top of the
                // display in landscape and in reversed portrait as well.
                switch (this.display.getRotation()) {
                    case Surface.ROTATION_0:
                        remappedR = R.clone();
                        break;
                    case Surface.ROTATION_90:
                        SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, remappedR);
                        break;
                    case Surface.ROTATION_180:
                        SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, remappedR);
                        break;
                    case Surface.ROTATION_270:
                        SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, remappedR);
                        break;
                }
                float[] orientation = new float[3];
                SensorManager.getOrientation(remappedR, orientation);
                // orientation[0] is the azimuth in radians, from -π to π. Negative values are
                // raised by 2π, so -π/2 becomes 3π/2, which is 270 degrees.
                this.angles[1] = orientation[0];
                if (this.angles[1] < 0.0f) {
                    this.angles[1] = (float) (this.angles[1] + 2 * Math.PI);
                }
                currentBearing = (float) ((this.angles[1] * 180.0f) / Math.PI);
                this.compassView.bearing = currentBearing;
                this.compassView.invalidate();
                // 57.29577951308232 is 180/π, so this is the change in degrees, between -360 and
                // 360.
                float difference = (float) ((this.angles[1] - this.angles[0]) * 57.29577951308232);
                float oldAngle = this.angles[0];
                float newAngle = this.angles[1];
                animateRotation(difference, (float) ((oldAngle * 180.0f) / Math.PI), (float) ((newAngle * 180.0f) / Math.PI));
                // The new heading becomes the old one for the next event.
                this.angles[0] = this.angles[1];
            }
        }
    }
}
