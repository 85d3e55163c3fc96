/*
 * Robolectric tests for the older standalone screens, each built with no intent extras after fine
 * location has been granted. start builds an activity, runs it to resumed and drains the main
 * looper, and text reads a TextView's contents. The tests tap the menu grid, feed fixes and a
 * simulated GNSS status through the other test classes' helpers, and compare labels, result codes,
 * table rows and drawn pixels.
 */
package com.torlenex.satellitecheck;

import static com.torlenex.satellitecheck.MainScreenTest.fix;
import static com.torlenex.satellitecheck.MainScreenTest.idle;
import static com.torlenex.satellitecheck.MainScreenTest.prefs;
import static com.torlenex.satellitecheck.MainScreenTest.simulateFix;
import static com.torlenex.satellitecheck.SatellitePagesTest.draw;
import static com.torlenex.satellitecheck.SatellitePagesTest.simulateStatus;
import static com.torlenex.satellitecheck.SatellitePagesTest.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.location.Location;
import android.widget.GridView;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.data.MapUtils;

/** The screens of older versions, each started as an Activity. */
@RunWith(RobolectricTestRunner.class)
public class OlderScreensTest {

    @Before
    public void permitted() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private static <T extends Activity> T start(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        idle();
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void menuGridOpensTheScreenOfTheTappedIcon() {
        MenuScreen menu = start(MenuScreen.class);
        GridView grid = menu.findViewById(R.id.gridView);
        // The grid's adapter holds four icons; each click below is followed by a check of the
        // activity recorded for it.
        assertEquals(4, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        assertEquals(SatelliteTime.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        grid.performItemClick(null, 1, 1);
        assertEquals(SatellitePositions24.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        grid.performItemClick(null, 3, 3);
        assertEquals(Instructions.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void instructionsReturnResultThree() {
        Instructions instructions = start(Instructions.class);
        // The screen sets result code 3 during setup, before any input.
        assertEquals(3, shadowOf(instructions).getResultCode());
    }

    @Test
    public void satelliteTimeShowsTheFixAndSpeedTapSwitchesUnits() {
        // With compass control set to GPS, the heading label follows the fix's bearing, here 90°.
        prefs().edit().putString("compass_control_pref", "GPS").commit();
        SatelliteTime screen = start(SatelliteTime.class);
        Location moving = fix(48.8584, 2.2945);
        moving.setTime(1717243200000L); // 2024-06-01 12:00:00 UTC
        moving.setBearing(90f);
        simulateFix(moving);
        assertTrue(text(screen, R.id.satellite_time), text(screen, R.id.satellite_time).contains("12:00:00"));
        // No unit_pref is set yet, so speed is in miles per hour; 22 mi/h and the later 36 km/h
        // are both 10 m/s.
        assertTrue(text(screen, R.id.speed).endsWith("\n22 mi/h"));
        assertTrue(text(screen, R.id.altitude).endsWith(" 115 ft"));
        assertTrue(text(screen, R.id.heading).endsWith("\n90\u00B0"));
        // Tapping the speed switches the stored unit preference to S.I.
        screen.findViewById(R.id.speed).performClick();
        assertEquals("S.I.", prefs().getString("unit_pref", ""));
        // The same fix is sent again to redraw the speed in the new units.
        simulateFix(moving);
        assertTrue(text(screen, R.id.speed).endsWith("\n36 km/h"));
    }

    @Test
    public void gpsStatusScreensStartWithoutGpsStatusOnNewTargets() {
        // Android 12 and later give apps of this target no GpsStatus: the screens wait instead of closing.
        SatellitePositions sky = start(SatellitePositions.class);
        assertEquals(0, sky.satelliteList.size());
        assertTrue(!sky.isFinishing());
        assertEquals(0, start(SatelliteGraph.class).satelliteList.size());
    }

    /**
     * NATIVE graphics mode makes views paint real pixels into bitmaps, which the pixel comparison
     * below needs.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void gnssSkyPlotDrawsCountsFiltersAndListsSatellites() {
        SatellitePositions24 screen = start(SatellitePositions24.class);
        Satellites24 dial = screen.surfaceView;
        // A bitmap of the dial before any status, kept for comparison.
        Bitmap empty = draw(dial);
        simulateStatus(status());
        // 2/3 means two of the three satellites are used in the fix.
        assertTrue(text(screen, R.id.satellite_count).endsWith("2/3"));
        // Satellite 5 (elevation 45, azimuth 90) is drawn right of the dial's centre, halfway to the rim.
        int centre = dial.getWidth() / 2;
        // Half the background bitmap's width is the dial's radius, so a quarter of it is halfway
        // out; x then steps 4 dp back toward the centre to pick the sampled pixel.
        int x = centre + dial.backgroundBitmap.getWidth() / 4 - MapUtils.dpToPx(4, screen);
        assertNotEquals(empty.getPixel(x, centre), draw(dial).getPixel(x, centre));
        screen.showMoreInfo(null);
        idle();
        TableLayout table = screen.findViewById(R.id.fragment_holder).findViewById(R.id.table_layout);
        // Four rows: the three satellites at rows 1 to 3 and one row before them.
        assertEquals(4, table.getChildCount());

        screen.showFilter(null);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.radio_glonass).performClick();
        // Choosing GLONASS rebuilds the open table with only satellite 70 after the first row.
        assertEquals(2, table.getChildCount());
        screen.showMoreInfo(null);
        // A second showMoreInfo closes the panel, so the call toggles it.
        assertEquals("closed", screen.findViewById(R.id.fragment_holder).getTag());
    }
}
