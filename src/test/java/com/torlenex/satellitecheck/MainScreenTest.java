/*
 * Exercises MainPagerActivity as a whole under Robolectric: the order in which Back steps through
 * drawer, pages, promo and exit dialogs, first-run units choice, the GPS-off and permission-denial
 * paths, drawer actions and when ads appear. The static helpers here are shared with
 * DrawerScreensTest: start grants fine location and marks units as chosen so no first-run dialog
 * gets in the way, fix and simulateFix deliver a GPS location and run the looper, and back and
 * select drive the screen. Tests seed shared preferences, the purchase preference, a donation
 * database or connectivity before start, since the screen reads them as it launches.
 */
package com.torlenex.satellitecheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.core.view.GravityCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdView;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.satellite.SatelliteTimeFragment;

/** MainPagerActivity's own jobs: Back flow, units dialog, GPS-off and permission paths, drawer, ad gating. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    static void idle() {
        // Runs every task due now on the main looper without moving the clock forward; delayed
        // work needs idleFor instead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Starts the main screen as LocationSetupScreen does, with the permission and units already chosen. */
    static MainPagerActivity start() {
        return startController().get();
    }

    /**
     * units_selected is committed before the activity is built, so the first-run units dialog
     * stays shut; the controller is returned for tests that drive the lifecycle further.
     */
    static ActivityController<MainPagerActivity> startController() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        prefs().edit().putBoolean("units_selected", true).commit();
        ActivityController<MainPagerActivity> controller = Robolectric.buildActivity(MainPagerActivity.class).setup();
        idle();
        return controller;
    }

    static Location fix(double lat, double lon) {
        // Every fix has altitude 35 m, speed 10 m/s and accuracy 5 m, and is stamped with the
        // current time.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAltitude(35);
        location.setSpeed(10);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    static void simulateFix(Location location) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The location goes through the shadow manager to whatever listener the app registered;
        // idling afterwards lets the update reach the UI.
        shadowOf(lm).simulateLocation(location);
        idle();
    }

    static void back(MainPagerActivity main) {
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The drawer slides shut on animation frames: advance the clock and let it settle.
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        for (int i = 0; i < 3; i++) {
            // Three rounds of 400 ms, 1.2 s in all, with computeScroll each round, carry the close
            // animation through to its end.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            drawer.computeScroll();
        }
    }

    /** The drawer starts open: the first Back closes it, the second reaches the exit flow. */
    static void backToExit(MainPagerActivity main) {
        back(main);
        back(main);
    }

    static void select(MainPagerActivity main, int itemId) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        // The listener is called directly with the menu item, with no tap on the list, and idle
        // then runs the navigation it posts.
        main.onNavigationItemSelected(nav.getMenu().findItem(itemId));
        idle();
    }

    @Test
    public void backClosesDrawerThenStepsBackPagesThenPromoDialogThenExitDialog() {
        MainPagerActivity main = start();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        back(main);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        // Switching without smooth scrolling makes the page change happen at once, so each Back
        // can be checked against exact page indices 2, 1 and 0.
        main.viewPager.setCurrentItem(2, false);
        idle();
        back(main);
        assertEquals(1, main.viewPager.getCurrentItem());
        back(main);
        assertEquals(0, main.viewPager.getCurrentItem());

        // First launch: odd usage count, so the promo dialog comes first, with the banner while online.
        back(main);
        Dialog promo = ShadowDialog.getLatestDialog();
        ViewGroup adHolder = promo.findViewById(R.id.native_ad_holder);
        assertTrue(adHolder.getChildAt(0) instanceof AdView);
        promo.findViewById(R.id.ds_apps).performClick();
        // The promo dialog's apps entry starts the other-apps screen.
        assertEquals(OtherAppsBanners.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        back(main);
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.confirm_exit), shadowOf(exit).getMessage().toString());
        // Confirming exit must finish the main screen.
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void evenLaunchShowsExitDialogWithRateOption() {
        // Seeding a count of 1 makes this an even launch, the count reading 2 afterwards, so
        // backToExit lands on the exit dialog.
        prefs().edit().putInt("usage_count", 1).commit();
        MainPagerActivity main = start();
        backToExit(main);
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        exit.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        Intent rate = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // The neutral button opens a view intent for this package's store listing.
        assertTrue(rate.getDataString().endsWith("id=com.torlenex.satellitecheck"));
        assertEquals(2, prefs().getInt("usage_count", 0));
    }

    @Test
    public void purchaseOrDonationRowTurnsThePromoDialogOff() {
        // With the purchase flag set, the exit flow still shows a dialog, but it has no ad holder.
        RuntimeEnvironment.getApplication().getSharedPreferences("purchase_pref", Context.MODE_PRIVATE)
                .edit().putBoolean("appIsPurchased", true).commit();
        MainPagerActivity main = start();
        backToExit(main);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(null, ShadowDialog.getLatestDialog().findViewById(R.id.native_ad_holder));
    }

    @Test
    public void donationTableRowCountsAsPurchased() {
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("donationDb", Context.MODE_PRIVATE, null);
        // One row in this table is enough for the screen to treat the app as paid, as the missing
        // ad holder shows.
        db.execSQL("CREATE TABLE IF NOT EXISTS DONATIONTABLE (Donation Integer);");
        db.execSQL("INSERT INTO DONATIONTABLE Values(1)");
        db.close();
        MainPagerActivity main = start();
        backToExit(main);
        assertEquals(null, ShadowDialog.getLatestDialog().findViewById(R.id.native_ad_holder));
    }

    @Test
    public void offlinePromoShowsTheBuiltInImage() {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the promo shows the built-in image followed by a text view
        // instead of an AdView.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainPagerActivity main = start();
        backToExit(main);
        ViewGroup adHolder = ShadowDialog.getLatestDialog().findViewById(R.id.native_ad_holder);
        assertTrue(adHolder.getChildAt(0) instanceof ImageView);
        assertEquals(main.getString(R.string.find_my_car), ((TextView) adHolder.getChildAt(1)).getText().toString());
    }

    @Test
    public void firstRunUnitsDialogSavesChoiceAndPushesItIntoPageZero() {
        // Only the permission is granted and units_selected is not set, so the units dialog must
        // appear.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainPagerActivity main = Robolectric.buildActivity(MainPagerActivity.class).setup().get();
        idle();
        // Consent is answered on the main thread after the direct check: one dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        Dialog units = ShadowDialog.getLatestDialog();
        units.findViewById(R.id.metric_radio_button).performClick();
        // Saving writes unit_pref and units_selected, and also hands the unit to the page already
        // in the pager, without a restart.
        units.findViewById(R.id.save_button).performClick();
        assertEquals("S.I.", prefs().getString("unit_pref", ""));
        assertTrue(prefs().getBoolean("units_selected", false));
        SatelliteTimeFragment page0 = (SatelliteTimeFragment) main.viewPager.getAdapter().instantiateItem(main.viewPager, 0);
        assertEquals("S.I.", page0.unitSystem);
        assertFalse(units.isShowing());
    }

    @Test
    public void gpsOffDialogAnimatesAndOpensLocationSettings() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The provider is turned off before start, so the GPS dialog is showing as soon as the
        // screen is up.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainPagerActivity main = start();
        Dialog gps = ShadowDialog.getLatestDialog();
        ImageView animation = gps.findViewById(R.id.satellite_animation_holder);
        // The satellite animation must already be running when the dialog shows.
        assertTrue(((AnimationDrawable) animation.getBackground()).isRunning());
        gps.findViewById(R.id.turn_gps_on).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void permanentDenialOpensAppSettingsWithHintsThenCountsDownAndCloses() {
        MainPagerActivity main = Robolectric.buildActivity(MainPagerActivity.class).setup().get();
        idle();
        // No permission is granted here, so the activity asks for it as it starts; 83 is the
        // request code it uses.
        assertEquals(83, shadowOf(main).getLastRequestedPermission().requestCode);
        main.onRequestPermissionsResult(83, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.location_rationale), shadowOf(rationale).getMessage().toString());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.torlenex.satellitecheck", settings.getDataString());
        // Opening app settings also shows eight hint toasts.
        assertEquals(8, ShadowToast.shownToastCount());

        // Coming back from settings with no result code and no grant starts the close countdown.
        shadowOf(main).receiveResult(settings, 0, null);
        TextView countDown = main.findViewById(R.id.core_count_down);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // After 5 s the countdown text is below 10 but the screen is still open; 6 s more, 11 s in
        // all, finishes it.
        assertTrue(Integer.parseInt(countDown.getText().toString()) < 10);
        assertFalse(main.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(main.isFinishing());
    }

    @Test
    public void firstDenialExplainsAndAsksAgain() {
        MainPagerActivity main = Robolectric.buildActivity(MainPagerActivity.class).setup().get();
        idle();
        // With the rationale flag set, a denial counts as a first refusal: the screen explains,
        // then asks again.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        main.onRequestPermissionsResult(83, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        Object firstRequest = shadowOf(main).getLastRequestedPermission();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // A different request object proves the positive button sent a new request, still with
        // code 83.
        assertTrue(firstRequest != shadowOf(main).getLastRequestedPermission());
        assertEquals(83, shadowOf(main).getLastRequestedPermission().requestCode);
    }

    @Test
    public void shareLocationWaitsForAFixThenSharesThreeCoordinateFormats() {
        MainPagerActivity main = start();
        select(main, R.id.share_location);
        // Before any fix the share item answers with a waiting dialog and shares nothing.
        assertEquals(main.getString(R.string.waiting_try_again),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        simulateFix(fix(40.5, -3.25));
        select(main, R.id.share_location);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // 40.5, -3.25 comes out three ways: decimal in the map query, 40:30 as degrees and minutes
        // (0.5 × 60 = 30) and -3:15:0 as degrees, minutes and seconds (0.25 × 60 = 15).
        assertTrue(text, text.contains("q=loc:40.5,-3.25&z=15"));
        assertTrue(text, text.contains(main.getString(R.string.latitude_) + " 40:30"));
        assertTrue(text, text.contains(main.getString(R.string.longitude_) + " -3:15:0"));
    }

    @Test
    public void privacyPolicyLoadsTheDeviceLanguageFile() throws Exception {
        // The default locale is JVM-wide, so it is set before start and put back in finally to
        // keep it from leaking into later tests.
        java.util.Locale.setDefault(java.util.Locale.GERMAN);
        try {
            MainPagerActivity main = start();
            select(main, R.id.privacy_policy);
            WebView web = ShadowDialog.getLatestDialog().findViewById(R.id.web_content);
            String url = shadowOf(web).getLastLoadedUrl();
            assertEquals("file:///android_asset/privacy/privacy_policy_de.html", url);
            // Opening the asset proves the file the page points to exists in the app's assets.
            main.getAssets().open(url.substring("file:///android_asset/".length())).close();
        } finally {
            java.util.Locale.setDefault(java.util.Locale.US);
        }
    }

    @Test
    public void drawerItemsOpenTheirScreensWithTheFix() {
        MainPagerActivity main = start();
        select(main, R.id.sun_moon);
        // Before any fix, drawer screens that need a position show a waiting dialog instead of
        // opening.
        assertEquals(main.getString(R.string.waiting_for_satellite),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        simulateFix(fix(48.8584, 2.2945));
        // These five screens are started for a result with request code 827; from the day-night
        // screen on, the intent also carries the fix's latitude.
        int[] forResult = {R.id.settings, R.id.a_gps_data, R.id.day_night, R.id.sun_moon, R.id.navigation_pack};
        Class<?>[] screens = {UnitsActivity.class, A_GPS_ACTIVITY.class, DayNightTerminatorActivity.class,
                SunriseSunsetScreen.class, MyNavigationPagingActivity.class};
        for (int i = 0; i < forResult.length; i++) {
            select(main, forResult[i]);
            org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(screens[i].getName(), started.intent.getComponent().getClassName());
            assertEquals(827, started.requestCode);
            if (i >= 2) assertEquals(48.8584, started.intent.getDoubleExtra("latitude", 0), 1e-9);
        }
        // These three screens are started without a result request and need no fix.
        int[] plain = {R.id.about, R.id.other_apps, R.id.purchase};
        Class<?>[] plainScreens = {about.class, OtherAppsBanners.class, PurchaseAds.class};
        for (int i = 0; i < plain.length; i++) {
            select(main, plain[i]);
            assertEquals(plainScreens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        // The last item opens an outside page through a view intent.
        select(main, R.id.facebook);
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
    }
}
