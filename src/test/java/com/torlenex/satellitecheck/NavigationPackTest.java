/*
 * Robolectric tests for the navigation pack opened from the main drawer and for the screens it
 * launches. openPack starts the main screen, gives it a fix and selects the drawer item, then
 * builds the pack activity from the intent the main screen started for a result, because
 * Robolectric only records started activities. select drives the pack's own navigation items, and
 * row lays out the waypoint list so that its rows exist. The Geocoder shadow makes address search
 * return one fixed place, so the search test always saves a known waypoint.
 */
package com.torlenex.satellitecheck;

import static com.torlenex.satellitecheck.MainScreenTest.fix;
import static com.torlenex.satellitecheck.MainScreenTest.idle;
import static com.torlenex.satellitecheck.MainScreenTest.prefs;
import static com.torlenex.satellitecheck.MainScreenTest.simulateFix;
import static com.torlenex.satellitecheck.MapPageTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Geocoder;
import android.os.Process;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.satellite.CreateLocationFragment;
import app.satellite.WaypointListFragment;

/** The navigation pack from the drawer: create, list, rename, delete, navigate, go to, search. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NavigationPackTest.PlatformGeocoder.class)
public class NavigationPackTest {

    /** The device's geocoding backend: one result for any address. */
    @Implements(Geocoder.class)
    public static class PlatformGeocoder {
        /**
         * Makes Geocoder.isPresent() report true inside these tests.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        /**
         * Ignores the query and maxResults and always returns a one-element list, so the search
         * test knows the exact address line and coordinates to expect.
         */
        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, "5 Avenue Anatole France, Paris");
            address.setLatitude(48.8584);
            address.setLongitude(2.2945);
            List<Address> result = new ArrayList<>();
            result.add(address);
            return result;
        }
    }

    static MyNavigationPagingActivity openPack() {
        MainPagerActivity main = MainScreenTest.start();
        simulateFix(fix(48.8584, 2.2945));
        MainScreenTest.select(main, R.id.navigation_pack);
        // The main screen starts the pack for a result, and Robolectric only records that intent,
        // so the pack is built from it by hand.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        MyNavigationPagingActivity pack = Robolectric.buildActivity(MyNavigationPagingActivity.class, intent).setup().get();
        idle();
        return pack;
    }

    private static void select(MyNavigationPagingActivity pack, int itemId) {
        pack.onNavigationItemSelected(new RoboMenuItem(itemId));
        idle();
    }

    private static View row(MyNavigationPagingActivity pack, int position) {
        // Page 1 of the pack holds the waypoint list.
        ListView list = pack.pagerAdapter.getFragmentAt(1).getView().findViewById(R.id.list_view);
        // Without a measure and layout pass the ListView creates no child rows, and getChildAt
        // returns null; 1080 by 1920 px leaves room for the first rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(position);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void waypointFromAFixIsListedWithDistanceAndBearingRenamedAndDeleted() {
        // S.I. units make the row read Km rather than miles.
        prefs().edit().putString("unit_pref", "S.I.").commit();
        MyNavigationPagingActivity pack = openPack();
        select(pack, R.id.add_location);
        // The add-location item switches the pager to page 2, the create page.
        assertEquals(2, pack.viewPager.getCurrentItem());
        CreateLocationFragment create = (CreateLocationFragment) pack.pagerAdapter.getFragmentAt(2);
        // Until the pack's own fix there is no accuracy to show.
        assertFalse(text(create.getView(), R.id.location_position).contains(pack.getString(R.string.accuracy)));
        ((EditText) create.getView().findViewById(R.id.location_name)).setText("Tower (top)");
        // The idle lets any work posted by the save run before the list is read.
        create.getView().findViewById(R.id.save_location_button).performClick();
        idle();

        select(pack, R.id.my_locations);
        simulateFix(fix(48.8738, 2.2950));
        View row = row(pack, 0);
        // The saved name has its parentheses turned into underscores.
        assertEquals("Tower _top_", text(row, R.id.waypoint_name));
        // Seen from the fix at 48.8738, 2.2950, the saved point lies 0.0154° of latitude to the
        // south, about 1.71 km, and a little to the west, so the bearing is just past due south at
        // 181.2°.
        assertEquals("1.71 Km @181.2\u00B0", text(row, R.id.distance_and_bearing));

        row.findViewById(R.id.edit_waypoint).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.waypoint_name)).setText("Eiffel");
        // Saving the dialog writes the new name at once, with no idle, as the loadWaypoints read
        // then shows.
        rename.findViewById(R.id.save_waypoint_name_button).performClick();
        assertEquals("Eiffel", ((WaypointListFragment) pack.pagerAdapter.getFragmentAt(1)).loadWaypoints()[0].name);

        row(pack, 0).findViewById(R.id.delete_waypoint).performClick();
        // Deletion waits for the positive button of the confirmation dialog, and the idle lets the
        // removal's posted work finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, ((WaypointListFragment) pack.pagerAdapter.getFragmentAt(1)).loadWaypoints().length);
    }

    @Test
    public void compassMapShowsPositionAccuracyAndAltitude() throws Exception {
        MyNavigationPagingActivity pack = openPack();
        simulateFix(fix(48.8584, 2.2945));
        View page = pack.pagerAdapter.getFragmentAt(0).getView();
        assertTrue(text(page, R.id.lat_value), text(page, R.id.lat_value).contains("48.8584"));
        // No unit_pref is set here, so readings are imperial: 5 m of accuracy is 16.4 ft, shown as
        // 16 ft, and 115 ft is 35 m of altitude.
        assertEquals("16 ft", text(page, R.id.accuracy_report));
        assertEquals("115 ft", text(page, R.id.altitude_report));
        GoogleMap map = field(pack.pagerAdapter.getFragmentAt(0), "googleMap");
        assertEquals(48.8584, map.getCameraPosition().target.latitude, 1e-6);
    }

    @Test
    public void leavingTheCreatePageWithAnUnsavedNameWarns() {
        MyNavigationPagingActivity pack = openPack();
        select(pack, R.id.add_location);
        CreateLocationFragment create = (CreateLocationFragment) pack.pagerAdapter.getFragmentAt(2);
        ((EditText) create.getView().findViewById(R.id.location_name)).setText("Unsaved");
        // Moving to the list page while the create page's name field holds unsaved text raises the
        // warning alert.
        pack.viewPager.setCurrentItem(1, false);
        idle();
        assertEquals(pack.getString(R.string.location_not_saved),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void waypointOpensInTheNavigateAndGoToScreensAndDirectionsNeedMaps() throws Exception {
        MapPageTest.addWaypoint("Arc", 48.8738, 2.2950);
        MyNavigationPagingActivity pack = openPack();
        select(pack, R.id.my_locations);
        simulateFix(fix(48.8584, 2.2945));

        row(pack, 0).findViewById(R.id.map_waypoint).performClick();
        // getNextStartedActivity only returns the recorded intent; the navigate screen is then
        // built from it.
        Intent navigate = shadowOf(pack).getNextStartedActivity();
        assertEquals(MapActivityNavigateWaypoint.class.getName(), navigate.getComponent().getClassName());
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // A magnetic sensor is registered before the screen is built, so the screen finds one when
        // it sets up its compass.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        MapActivityNavigateWaypoint map = Robolectric.buildActivity(MapActivityNavigateWaypoint.class, navigate).setup().get();
        idle();
        // The compass sensors are registered on the main thread, which keeps its priority.
        assertEquals(Process.THREAD_PRIORITY_DEFAULT, Process.getThreadPriority(Process.myTid()));
        simulateFix(fix(48.8584, 2.2945));
        GoogleMap googleMap = field(map, "googleMap");
        // Reads the list that the GoogleMap object itself keeps; the first marker in it is the
        // waypoint's.
        List<com.google.android.gms.maps.model.Marker> markers = field(googleMap, "markers");
        assertEquals("Arc", markers.get(0).getTitle());
        // The camera frames both the fix and the waypoint.
        double target = googleMap.getCameraPosition().target.latitude;
        assertTrue(String.valueOf(target), target > 48.8584 && target < 48.8738);
        // The markers button hides the saved waypoints' markers.
        List<com.google.android.gms.maps.model.Marker> waypointMarkers = field(map, "waypointMarkers");
        assertFalse(waypointMarkers.isEmpty());
        map.findViewById(R.id.show_hide_markers_button).performClick();
        // The same list object is emptied, so the earlier reference sees the change.
        assertTrue(waypointMarkers.isEmpty());

        row(pack, 0).findViewById(R.id.goto_waypoint).performClick();
        Intent goTo = shadowOf(pack).getNextStartedActivity();
        assertEquals(GoTo.class.getName(), goTo.getComponent().getClassName());
        GoTo pointer = Robolectric.buildActivity(GoTo.class, goTo).setup().get();
        idle();
        // The go-to screen gets several identical fixes before its labels are read. The distance
        // matches the list row's 1.71 km between the fix and the waypoint.
        for (int i = 0; i < 3; i++) simulateFix(fix(48.8584, 2.2945));
        assertEquals("Arc", text(pointer.getWindow().getDecorView(), R.id.waypoint_target));
        assertEquals("1.71", text(pointer.getWindow().getDecorView(), R.id.target_distance_value));
        assertEquals("Km", text(pointer.getWindow().getDecorView(), R.id.target_distance_units));

        // No maps application is installed in the test environment, so asking for directions shows
        // the install prompt instead of starting one.
        row(pack, 0).findViewById(R.id.drive_to_waypoint).performClick();
        AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(pack.getString(R.string.install_google_maps), shadowOf(install).getMessage().toString());
    }

    @Test
    public void searchedAddressBecomesAWaypoint() throws Exception {
        // The search screen is started the way the system search starts it, with ACTION_SEARCH and
        // the query in SearchManager.QUERY.
        Intent search = new Intent(RuntimeEnvironment.getApplication(), SearchableActivity.class)
                .setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Eiffel Tower");
        SearchableActivity activity = Robolectric.buildActivity(SearchableActivity.class, search).setup().get();
        // The results load in the background, so the test waits until the list adapter has been
        // set.
        MapPageTest.waitFor(() -> activity.getListAdapter() != null);
        ListView list = activity.getListView();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // The geocoder's single address appears at position 1 of the list.
        assertEquals("5 Avenue Anatole France, Paris", text(list.getChildAt(1), R.id.rowlayout));
        // Tapping it stores the address as a waypoint and closes the screen.
        list.performItemClick(list, 1, 1);
        assertTrue(activity.isFinishing());
        android.database.sqlite.SQLiteDatabase db = app.data.WaypointDatabase.openDatabase(activity);
        android.database.Cursor saved = db.rawQuery("SELECT Latitude FROM WAYPOINTS WHERE WaypointName = ?",
                new String[]{"5 Avenue Anatole France_ Paris"});
        assertTrue(saved.moveToFirst());
        assertEquals(48.8584, saved.getDouble(0), 1e-6);
        saved.close();
        app.data.WaypointDatabase.closeDatabase();
    }
}
