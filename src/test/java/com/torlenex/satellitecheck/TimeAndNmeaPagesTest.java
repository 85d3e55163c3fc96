/*
 * Launches MainPagerActivity under Robolectric and feeds it simulated data: NMEA sentences through
 * the shadow LocationManager, location fixes through MainScreenTest.simulateFix and, in one test,
 * accelerometer and magnetometer events. It then reads back the time, coordinate, speed, altitude,
 * compass and NMEA-log text views. Preferences are written before MainScreenTest.start(), and the
 * network is switched off before every test, so altitude can only come from NMEA or fix data.
 * fixAtNoonUtc supplies one repeatable fix whose time, position and unit conversions the
 * assertions check, and text() reads any TextView by id.
 */
package com.torlenex.satellitecheck;

import static com.torlenex.satellitecheck.MainScreenTest.idle;
import static com.torlenex.satellitecheck.MainScreenTest.prefs;
import static com.torlenex.satellitecheck.MainScreenTest.simulateFix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.app.Dialog;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

/** Page 0 (time, coordinates, speed, altitude) and page 4 (NMEA log) on simulated GPS data. */
@RunWith(RobolectricTestRunner.class)
public class TimeAndNmeaPagesTest {

    /**
     * A GGA sentence whose fields give 12:00:00, 48°51.504' N, 2°17.670' E, fix quality 1, 8
     * satellites, HDOP 0.9 and an altitude of 545.4 m. Page 0 is expected to show that altitude as
     * 545 m, or as 1789 ft, since 545.4 × 3.28084 ≈ 1789.4.
     */
    static final String GGA = "$GPGGA,120000,4851.504,N,00217.670,E,1,08,0.9,545.4,M,46.9,M,,*47";

    /**
     * Fetched in offline() so tests can push NMEA sentences to the app through its Robolectric
     * shadow.
     */
    private LocationManager locationManager;

    @Before
    public void offline() {
        // The elevation server can't be had: offline, the page uses the NMEA and fix altitudes.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // Fetched after the network is cleared, and before every test, so each test gets a fresh
        // handle from the current application.
        locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Returns a new Location on each call, so a test may change one (the GPS-compass test sets a
     * bearing) without touching the others; the fixed time makes satellite_time read 12:00:00.
     */
    private static Location fixAtNoonUtc() {
        Location location = MainScreenTest.fix(48.8584, -2.2945);
        location.setTime(1717243200000L); // 2024-06-01 12:00:00 UTC
        return location;
    }

    /**
     * Casts the view to TextView, so a missing id throws NullPointerException and a view of
     * another type throws ClassCastException, rather than failing an assertion.
     */
    private static String text(MainPagerActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void pageZeroShowsTimeCoordinatesSpeedAndNmeaAltitudeInBothUnitSystems() {
        // Written before start(), like every preference in these tests; the first readouts below
        // are imperial (mi/h, ft) until the speed is tapped.
        prefs().edit().putBoolean("n_s_pref", true).commit();
        MainPagerActivity main = MainScreenTest.start();
        // Sent before the fixes, so the altitude shown is the GGA's 545.4 m (1789 ft) rather than
        // the fix's own.
        shadowOf(locationManager).simulateNmeaMessage(GGA, 0);
        simulateFix(fixAtNoonUtc());
        simulateFix(fixAtNoonUtc());

        assertTrue(text(main, R.id.satellite_time), text(main, R.id.satellite_time).contains("12:00:00"));
        String coordinates = text(main, R.id.local_time);
        // The coordinates come from the fix, not the GGA: longitude -2.2945 appears as 2.2945° W,
        // with the sign turned into the hemisphere letter.
        assertTrue(coordinates, coordinates.contains("48.8584\u00B0 N") && coordinates.contains("2.2945\u00B0 W"));
        // 22 mi/h here and 36 km/h later are the same speed: 36 / 1.609344 ≈ 22.4, shown as 22.
        assertTrue(text(main, R.id.speed).endsWith("\n22 mi/h"));
        assertTrue(text(main, R.id.altitude).endsWith(" 1789 ft"));

        // Tapping the speed switches to S.I.; the next fixes show km/h and metres.
        main.findViewById(R.id.speed).performClick();
        // With the empty default, a missing preference fails this equality instead of passing
        // null.
        assertEquals("S.I.", prefs().getString("unit_pref", ""));
        for (int i = 0; i < 4; i++) simulateFix(fixAtNoonUtc());
        assertTrue(text(main, R.id.speed).endsWith("\n36 km/h"));
        // 545 m is the GGA altitude of 545.4 rounded, so the NMEA value is still used after the
        // unit switch.
        assertTrue(text(main, R.id.altitude).endsWith(" 545 m"));
    }

    /**
     * The qualifiers give a 360 x 640 dp phone screen at xxhdpi. Each readout must have a
     * non-empty visible rectangle (getGlobalVisibleRect returns false when a view is fully
     * clipped) whose bottom does not pass the page's height.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void onAPhoneScreenThePageZeroReadoutsAndTheInlineAltimeterLieOnTheScreen() {
        MainPagerActivity main = MainScreenTest.start();
        simulateFix(fixAtNoonUtc());
        View page = main.findViewById(R.id.time_compass_background);
        for (int id : new int[]{R.id.satellite_time, R.id.local_time, R.id.clock_holder, R.id.speed, R.id.altitude, R.id.altimeter_view}) {
            Rect bounds = new Rect();
            assertTrue(main.getResources().getResourceEntryName(id), main.findViewById(id).getGlobalVisibleRect(bounds)
                    && bounds.height() > 0 && bounds.bottom <= page.getHeight());
        }
        // At this size the inline altimeter holder is shown; on the default screen of the next
        // test it is INVISIBLE, and a button opens a dialog instead.
        assertEquals(View.VISIBLE, main.findViewById(R.id.altimeter_holder).getVisibility());
    }

    /**
     * Runs on Robolectric's default screen, which is smaller than the phone above, so the
     * altimeter holder starts INVISIBLE.
     */
    @Test
    public void onASmallScreenTheAltitudeButtonOpensTheAltimeterDialog() {
        MainPagerActivity main = MainScreenTest.start();
        simulateFix(fixAtNoonUtc());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.altimeter_holder).getVisibility());
        main.findViewById(R.id.altitude_button).performClick();
        idle();
        // getLatestDialog returns the most recently created dialog, so if the click opened none it
        // is null and the next line throws.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.altimeter_dialog_view));
    }

    @Test
    public void withoutNmeaAltitudeTheFixAltitudeIsShownAndShortGgaIsIgnored() {
        MainPagerActivity main = MainScreenTest.start();
        // This GGA stops after the latitude and has no altitude field; the page must drop it
        // without error and show the fix altitude, 115 ft (about 35 m).
        shadowOf(locationManager).simulateNmeaMessage("$GPGGA,120000,4851.504,N", 0);
        simulateFix(fixAtNoonUtc());
        simulateFix(fixAtNoonUtc());
        assertTrue(text(main, R.id.altitude).endsWith(" 115 ft"));
    }

    @Test
    public void gpsCompassShowsTheCourseAndCoordinatesFollowTheChosenFormat() {
        // With GPS compass control, the heading comes from the fix bearing; degmin writes each
        // coordinate as degrees:minutes.
        prefs().edit().putString("compass_control_pref", "GPS").putString("coordinate_pref", "degmin").commit();
        MainPagerActivity main = MainScreenTest.start();
        Location moving = fixAtNoonUtc();
        // 271.6 is rounded to a whole degree, which gives the 272° asserted below.
        moving.setBearing(271.6f);
        for (int i = 0; i < 3; i++) simulateFix(moving);
        assertEquals("272\u00B0", text(main, R.id.compass_readout));
        // 48.8584° gives 0.8584 × 60 = 51.504 minutes, hence 48:51.504. -2.2945° gives 0.2945 × 60
        // = 17.67, hence -2:17.67. In this format the sign is kept rather than turned into W.
        assertTrue(text(main, R.id.local_time), text(main, R.id.local_time).contains("48:51.504"));
        assertTrue(text(main, R.id.local_time), text(main, R.id.local_time).contains("-2:17.67"));
    }

    @Test
    public void magneticCompassWithTrueHeadingWrapsAWesterlyDeclinationPastNorth() {
        prefs().edit().putBoolean("show_clock", false).commit();
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Both sensors are added before the activity starts; getDefaultSensor below then returns
        // these same sensors to build the events.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        MainPagerActivity main = MainScreenTest.start();
        ((CompoundButton) main.findViewById(R.id.azimuth_switch)).setChecked(true);
        // New York, where the declination is about 13° west; lying flat, magnetic heading 5°.
        for (int i = 0; i < 3; i++) simulateFix(MainScreenTest.fix(40.7128, -74.006));
        for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD}) {
            // Gravity of 9.81 on z alone means the device lies flat. The horizontal part of the
            // field, (-1.743, 19.924), makes atan(1.743 / 19.924) ≈ 5° with the y axis, which is
            // where the 5° heading comes from.
            float[] values = type == Sensor.TYPE_ACCELEROMETER ? new float[]{0f, 0f, 9.81f} : new float[]{-1.743f, 19.924f, -40f};
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensors.getDefaultSensor(type), values).build());
        }
        // The degree sign is stripped before parsing; a westerly declination reads as negative.
        int declination = Integer.parseInt(text(main, R.id.mag_dec_readout).replace("\u00B0", ""));
        assertTrue(declination < -5);
        // True heading is 5 + declination. With the declination below -5 that sum is negative and
        // wraps by adding 360, for example 5 − 13 + 360 = 352°, which is why the expected value is
        // (365 + declination)°.
        assertEquals((365 + declination) + "\u00B0", text(main, R.id.compass_readout));
    }

    @Test
    public void pageFourListsNmeaSentencesAsTheyArrive() {
        MainPagerActivity main = MainScreenTest.start();
        main.viewPager.setCurrentItem(4, false);
        idle();
        shadowOf(locationManager).simulateNmeaMessage(GGA, 0);
        shadowOf(locationManager).simulateNmeaMessage("$GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1*39", 0);
        idle();
        String log = text(main, R.id.nmea_textview);
        // The log runs oldest first: the first sentence sent opens it and later ones follow.
        assertTrue(log, log.startsWith(GGA));
        assertTrue(log, log.contains("$GPGSA,A,3"));

        // The 41st sentence trims the older half of the log and is shown too.
        for (int i = 3; i <= 41; i++) shadowOf(locationManager).simulateNmeaMessage("$GPGSV,3,1,11,NR" + i + "*", 0);
        idle();
        // The loop's sentences 3 to 41 add 39 to the two sent before, 41 in all; the newest must
        // still end the log after the older half is trimmed.
        assertTrue(text(main, R.id.nmea_textview).endsWith("$GPGSV,3,1,11,NR41*"));
    }
}
