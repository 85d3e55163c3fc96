/*
 * Drives the app end to end in one Robolectric test method and saves a PNG of the screen it ends
 * on. Setup grants both location permissions and enables the GPS provider. A loop then builds each
 * activity from the intent the previous one started, pushes a fresh GPS fix into it and runs the
 * main looper for three seconds. The loop stops when an activity starts nothing, and the last
 * activity's decor view is drawn into a bitmap.
 */
package com.torlenex.satellitecheck;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app under Robolectric from the manifest's launcher, follows each activity it opens
 * while the main looper runs, feeds it the GPS fix given as -Dfix=LAT,LON[,ALT] and saves a
 * screenshot of the last screen, 1080x1920 px, to -Dscreenshot (default target/screenshot.png). Run through the
 * README's start command; it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AppLauncher {

    @Test
    public void run() throws Exception {
        // The default splits into three parts, so the altitude step below runs and sets 35 m; a
        // value with only LAT,LON leaves the altitude unset.
        String[] fix = System.getProperty("fix", "48.8584,2.2945,35").split(",");
        Application app = RuntimeEnvironment.getApplication();
        // Granting both permissions up front keeps every screen from stopping at a permission
        // request while the loop runs.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        while (intent != null) {
            // The class is taken from the intent's component name, so each intent followed here
            // has to name its target; setup() takes the activity through create, start and resume.
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(cls, intent).setup().get();
            System.out.println("Activity reached: " + cls.getSimpleName());
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(Double.parseDouble(fix[0]));
            location.setLongitude(Double.parseDouble(fix[1]));
            if (fix.length > 2) location.setAltitude(Double.parseDouble(fix[2]));
            location.setAccuracy(5);
            // Both clocks are stamped on each pass, so every screen gets a fix that reads as
            // fresh.
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(location);
            // Three seconds of simulated time let delayed main-thread work run, including any
            // start of the next activity.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            // Null once the current activity has started nothing, which ends the loop with
            // activity holding the last screen reached.
            intent = shadowOf(activity).getNextStartedActivity();
        }

        View root = activity.getWindow().getDecorView();
        // Exact specs plus the matching layout give the view the bitmap's size; at xxhdpi's factor
        // of 3 this equals the configured 360×3 = 1080 by 640×3 = 1920 px.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String path = System.getProperty("screenshot", "target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + path);
    }
}
