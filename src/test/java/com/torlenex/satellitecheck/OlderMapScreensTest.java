/*
 * Robolectric tests for the older map screens, each built from an intent whose extras carry a
 * start latitude and longitude. The @Before method runs before every test: it grants fine
 * location, removes the active network so the screens run offline, and makes a fresh intent that
 * each test points at its screen with setClass. Fixes, sensor events and touches are then fed in,
 * and the readouts, camera and compass are compared with values worked out from those positions.
 */
package com.torlenex.satellitecheck;

import static com.torlenex.satellitecheck.MainScreenTest.fix;
import static com.torlenex.satellitecheck.MainScreenTest.idle;
import static com.torlenex.satellitecheck.MainScreenTest.prefs;
import static com.torlenex.satellitecheck.MainScreenTest.simulateFix;
import static com.torlenex.satellitecheck.MapPageTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

/** The older map screens, started as Activities with a position in their extras. */
@RunWith(RobolectricTestRunner.class)
public class OlderMapScreensTest {

    private Intent intent;

    @Before
    public void permittedAndOffline() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        intent = new Intent().putExtra("latitude", 48.8584).putExtra("longitude", 2.2945);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void mapActivityShowsTheFixAndCentresTheMapOnIt() throws Exception {
        prefs().edit().putString("unit_pref", "S.I.").putBoolean("auto_center", true).commit();
        MapActivity screen = Robolectric.buildActivity(MapActivity.class, intent.setClass(RuntimeEnvironment.getApplication(), MapActivity.class)).setup().get();
        idle();
        GoogleMap map = field(screen, "googleMap");
        // Before any fix, the camera sits on the latitude from the extras.
        assertEquals(48.8584, map.getCameraPosition().target.latitude, 1e-6);

        simulateFix(fix(48.86, 2.30));
        String coordinates = text(screen, R.id.my_cooridnates);
        assertTrue(coordinates, coordinates.contains("48.86\u00B0") && coordinates.endsWith("+/- 5.0 m"));
        // With auto_center on, the fix moves the camera to 48.86.
        assertEquals(48.86, map.getCameraPosition().target.latitude, 1e-6);
    }

    @Test
    public void mapActivityCompassTurnsWithTheSensorHeading() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        MapActivity screen = Robolectric.buildActivity(MapActivity.class, intent.setClass(RuntimeEnvironment.getApplication(), MapActivity.class)).setup().get();
        idle();
        // Lying flat with magnetic north to the device's left: the top points east.
        sendSensorEvent(sensors, Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f);
        sendSensorEvent(sensors, Sensor.TYPE_MAGNETIC_FIELD, -20f, 0f, -40f);
        // True heading: east plus the 2° declination at the position from the extras.
        LinearCompassView strip = field(screen, "compassView");
        // The strip and the rose overlay must both show the same 92°, within half a degree.
        assertEquals(92, strip.bearing, 0.5);
        View rose = field(screen, "compassOverlay");
        assertEquals(View.VISIBLE, rose.getVisibility());
        assertEquals(92, (float) field(rose, "heading"), 0.5);

        // Without a start position, the declination waits for the first fix: New York's, some 13° west.
        MapActivity waiting = Robolectric.buildActivity(MapActivity.class, new Intent(RuntimeEnvironment.getApplication(), MapActivity.class)).setup().get();
        idle();
        sendSensorEvent(sensors, Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f);
        sendSensorEvent(sensors, Sensor.TYPE_MAGNETIC_FIELD, -20f, 0f, -40f);
        simulateFix(fix(40.7128, -74.006));
        // A second magnetic event is sent after the fix, so the heading is worked out again with
        // the declination the fix now allows.
        sendSensorEvent(sensors, Sensor.TYPE_MAGNETIC_FIELD, -20f, 0f, -40f);
        // The expected value comes from the platform's own geomagnetic model at the fix, with 35 m
        // of altitude and the current time, so the check follows the model rather than a fixed
        // number.
        float declination = new GeomagneticField(40.7128f, -74.006f, 35f, System.currentTimeMillis()).getDeclination();
        // The heading is east, 90°, plus the declination rounded to whole degrees.
        assertEquals(90 + Math.round(declination), ((LinearCompassView) field(waiting, "compassView")).bearing, 0.5);
    }

    private static void sendSensorEvent(SensorManager sensors, int type, float... values) {
        // Builds an event for the default sensor of the given type and delivers it to every
        // registered listener.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensors.getDefaultSensor(type), values).build());
    }

    @Test
    public void currentPositionPinsTheFixAndMeasuresToTheMapCentre() {
        CurrentPosition screen = Robolectric.buildActivity(CurrentPosition.class, intent.setClass(RuntimeEnvironment.getApplication(), CurrentPosition.class)).setup().get();
        idle();
        simulateFix(fix(48.86, 2.30));
        String coordinates = text(screen, R.id.my_cooridnates);
        assertTrue(coordinates, coordinates.contains("48.86") && coordinates.endsWith("+/- 16.0 ft"));
        // 48858400 is 48.8584 in millionths of a degree: the map centre stays at the extras
        // position even after the fix at 48.86.
        assertEquals(48858400, screen.mapView.getMapCenter().getLatitudeE6());
        // There is one overlay before the touch and two after it.
        assertEquals(1, screen.mapView.getOverlays().size());

        // A touch measures from the fix to the map centre, where the position from the extras put it.
        long now = SystemClock.uptimeMillis();
        // An ACTION_UP at 10,10 triggers the measurement; the reading runs from the fix to the map
        // centre, not to the touched point.
        screen.onTouch(screen.mapView, MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        String distance = text(screen, R.id.distance_report);
        // From the fix at 48.86, 2.30 to the centre at 48.8584, 2.2945 is about 178 m south and
        // 403 m west. That is some 440 m, or 0.27 mi, on a bearing of 180° + 66° = 246°.
        assertEquals("Distance = 0.27 mi  |  246\u00B0", distance);
        assertEquals(2, screen.mapView.getOverlays().size());
    }
}
