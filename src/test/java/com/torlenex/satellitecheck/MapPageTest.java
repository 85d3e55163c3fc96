/*
 * Robolectric tests for the map page at index 3 of the main pager. Waypoints written straight into
 * the database must show as markers, a simulated fix must fill the coordinate readout and move the
 * camera, and the map-type menu and zoom preference must reach the map. The static helpers field,
 * addWaypoint and waitFor are shared with the other screen tests: field reads private state by
 * reflection, addWaypoint has to run before the screen starts, and waitFor gives background loads
 * time to post back to the main looper.
 */
package com.torlenex.satellitecheck;

import static com.torlenex.satellitecheck.MainScreenTest.idle;
import static com.torlenex.satellitecheck.MainScreenTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.os.Process;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

import app.data.WaypointDatabase;
import app.satellite.MapFragment;

/** Page 3: waypoint markers, position and accuracy, auto-center, map type menu, zoom buttons. */
@RunWith(RobolectricTestRunner.class)
public class MapPageTest {

    /**
     * Reads a private field declared on the object's own runtime class. getDeclaredField does not
     * search superclasses, so an inherited field throws NoSuchFieldException, and a wrong target
     * type only fails with ClassCastException where the caller assigns the result.
     */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    static void addWaypoint(String name, double lat, double lon) {
        SQLiteDatabase db = WaypointDatabase.openDatabase(RuntimeEnvironment.getApplication());
        // The table is created if absent so that a waypoint can be stored before the app has
        // opened the database; the positional INSERT below depends on this column order.
        db.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER, Address TEXT)");
        // Only the name and the coordinates vary; the other columns take constant values.
        db.execSQL("INSERT INTO WAYPOINTS VALUES (?, ?, ?, 0, 1717243200000, '')", new Object[]{name, lat, lon});
        WaypointDatabase.closeDatabase();
    }

    /** Background loads post their result to the main looper: wait for it. */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls at most 200 times, 20 ms apart, so about four seconds. Each pass runs the main
        // looper so that posted results land. On timeout it returns silently and leaves the
        // caller's assertions to fail.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    @Test
    public void mapShowsWaypointMarkersPositionAndFollowsTheFix() throws Exception {
        addWaypoint("Tower", 48.8584, 2.2945);
        addWaypoint("Arc", 48.8738, 2.2950);
        // The preferences are written before the activity starts, so the page reads auto_center
        // and S.I. units when it is created.
        prefs().edit().putBoolean("auto_center", true).putString("unit_pref", "S.I.").commit();
        MainPagerActivity main = MainScreenTest.start();
        main.viewPager.setCurrentItem(3, false);
        idle();
        // The adapter's instantiateItem gives the page at index 3, so its private state can be
        // read.
        MapFragment page = (MapFragment) main.viewPager.getAdapter().instantiateItem(main.viewPager, 3);
        // The compass sensors are registered on the main thread, which keeps its priority.
        assertEquals(Process.THREAD_PRIORITY_DEFAULT, Process.getThreadPriority(Process.myTid()));
        // The lambda and the later size checks keep this one list reference. They only see the
        // page's changes if the page fills and empties this same list rather than replacing it.
        final List<Marker> markers = field(page, "waypointMarkers");
        waitFor(() -> markers.size() == 2);
        List<String> titles = new ArrayList<>();
        for (Marker marker : markers) titles.add(marker.getTitle());
        assertTrue(titles.toString(), titles.contains("Tower") && titles.contains("Arc"));
        // The markers button hides them, and a second tap shows them again.
        View markersButton = page.getView().findViewById(R.id.show_hide_markers_button);
        markersButton.performClick();
        assertEquals(0, markers.size());
        markersButton.performClick();
        assertEquals(2, markers.size());

        GoogleMap map = field(page, "googleMap");
        MainScreenTest.simulateFix(MainScreenTest.fix(48.85, 2.29));
        assertEquals(48.85, map.getCameraPosition().target.latitude, 1e-9);
        // The first fix also sets zoom 12, and the zoom-in button below raises it by one to 13.
        assertEquals(12, map.getCameraPosition().zoom, 1e-6);
        String coordinates = ((TextView) page.getView().findViewById(R.id.my_cooridnates)).getText().toString();
        // The readout carries the latitude and the fix's accuracy, 5.0 m in S.I. units.
        assertTrue(coordinates, coordinates.contains("48.85") && coordinates.contains("+/- 5.0 m"));
        View arrow = field(page, "locationMarkerView");
        // Having a parent shows that the position arrow view has been attached.
        assertNotNull(arrow.getParent());

        // Auto-center: the next fix moves the camera to it.
        MainScreenTest.simulateFix(MainScreenTest.fix(48.86, 2.30));
        assertEquals(48.86, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(2.30, map.getCameraPosition().target.longitude, 1e-9);

        page.getView().findViewById(R.id.zoom_in).performClick();
        assertEquals(13, map.getCameraPosition().zoom, 1e-6);
    }

    @Test
    public void mapTypeMenuReachesTheMapAndIsSavedAndZoomButtonsHide() throws Exception {
        prefs().edit().putBoolean("hide_zoom_buttons", true).commit();
        MainPagerActivity main = MainScreenTest.start();
        main.viewPager.setCurrentItem(3, false);
        idle();
        MapFragment page = (MapFragment) main.viewPager.getAdapter().instantiateItem(main.viewPager, 3);
        assertEquals(View.GONE, page.getView().findViewById(R.id.zoom_holder).getVisibility());
        GoogleMap map = field(page, "googleMap");
        // The satellite item sets the hybrid type and stores 4, the same number as
        // GoogleMap.MAP_TYPE_HYBRID; the tile-source item below adds a tile overlay instead and
        // stores 6.
        page.onContextItemSelected(new RoboMenuItem(R.id.google_map_satellite));
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        assertEquals(4, prefs().getInt("map_type", 0));
        page.onContextItemSelected(new RoboMenuItem(R.id.openstreetmap));
        assertNotNull(field(page, "tileOverlay"));
        assertEquals(6, prefs().getInt("map_type", 0));
    }
}
