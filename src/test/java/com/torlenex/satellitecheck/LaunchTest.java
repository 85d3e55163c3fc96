/*
 * Covers the launch chain and the main screen's first moments: the splash opens the location setup
 * screen after a delay, setup goes on to the main screen once fine location is granted, and the
 * main screen builds a five-page pager that drawer items can switch. Each test builds its
 * activities by hand from the intent the previous one started, and advances the main looper so
 * delayed launches and posted work run before the checks. The splash test also checks that Back or
 * leaving the screen holds its delayed launch back, and that returning starts it exactly once.
 */
package com.torlenex.satellitecheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.MenuItem;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void splashOpensLocationSetupWhichOpensMainScreenWhenPermitted() {
        Application app = RuntimeEnvironment.getApplication();
        // With the permission already granted, setup skips its request and goes straight to the
        // main screen.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // 1800 ms of simulated time is enough, as the assertions show, for the splash's delayed
        // launch to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LocationSetupScreen.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        LocationSetupScreen setup = Robolectric.buildActivity(LocationSetupScreen.class, next).setup().get();
        Intent main = shadowOf(setup).getNextStartedActivity();
        assertEquals(MainPagerActivity.class.getName(), main.getComponent().getClassName());

        ActivityController<MainPagerActivity> controller = Robolectric.buildActivity(MainPagerActivity.class, main).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(controller.get().viewPager.getAdapter());
        // The pager must hold five pages once the main looper has run the work the main screen
        // posted.
        assertEquals(5, controller.get().viewPager.getAdapter().getCount());
    }

    @Test
    public void backOnTheSplashCancelsThePendingLaunch() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // onKeyDown is called directly, so the test checks the activity's own Back handling with
        // no view dispatch.
        splash.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
        assertTrue(splash.isFinishing());
        // Null means the delayed launch was cancelled even though its time passed.
        assertEquals(null, shadowOf(splash).getNextStartedActivity());

        // Leaving the splash holds the launch back; coming back starts it once.
        ActivityController<SplashScreen> left = Robolectric.buildActivity(SplashScreen.class).setup().pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
        assertEquals(null, shadowOf(left.get()).getNextStartedActivity());
        // Coming back through restart, start and resume lets the held launch run.
        left.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
        assertEquals(LocationSetupScreen.class.getName(), shadowOf(left.get()).getNextStartedActivity().getComponent().getClassName());
        // A second null shows the held launch fired once, not once per lifecycle pass.
        assertEquals(null, shadowOf(left.get()).getNextStartedActivity());
    }

    @Test
    public void withoutPermissionSetupAsksAndOpensMainScreenOnGrant() {
        // Without a granted permission, setup shows a button rather than moving on by itself.
        LocationSetupScreen setup = Robolectric.buildActivity(LocationSetupScreen.class).setup().get();
        assertNotNull(setup.findViewById(R.id.button));
        setup.findViewById(R.id.button).performClick();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(setup).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The grant is set in the shadow before the callback, because setup may check the
        // permission again while handling the result.
        setup.onRequestPermissionsResult(shadowOf(setup).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(MainPagerActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
        // Setup finishes itself, so Back from the main screen does not return to it.
        assertTrue(setup.isFinishing());
    }

    @Test
    public void drawerItemSwitchesThePage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainPagerActivity main = Robolectric.buildActivity(MainPagerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        NavigationView nav = main.findViewById(R.id.nav_view);
        MenuItem map = nav.getMenu().findItem(R.id.map);
        // The item is passed straight to the listener; the map entry must land on page index 3.
        main.onNavigationItemSelected(map);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, main.viewPager.getCurrentItem());
    }
}
