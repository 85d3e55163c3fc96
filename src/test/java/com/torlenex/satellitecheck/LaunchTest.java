package com.torlenex.satellitecheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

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
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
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
        assertEquals(5, controller.get().viewPager.getAdapter().getCount());
    }
}
