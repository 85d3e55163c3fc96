/*
 * Opens each screen the drawer offers, the same way the main screen starts it, and checks what
 * that screen shows and does. The openFromDrawer helper builds on MainScreenTest's helpers: it
 * starts the main screen, gives it a fix, selects a drawer item and builds the activity named by
 * the intent the main screen started, so every screen receives the extras the main screen puts
 * into that intent. Other tests exercise the sun-time and moon-phase code on its own, the settings
 * path into page 0, store links and the purchase flow. Preferences and a simulated fix are written
 * before or between steps, so the order of calls inside each test matters.
 */
package com.torlenex.satellitecheck;

import static com.torlenex.satellitecheck.MainScreenTest.idle;
import static com.torlenex.satellitecheck.MainScreenTest.prefs;
import static com.torlenex.satellitecheck.MainScreenTest.select;
import static com.torlenex.satellitecheck.MapPageTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.ListPreference;

import com.torlenex.satellitecheck.billing.IabHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;
import java.util.TimeZone;

import app.astro.MoonPhase;
import app.data.SunTimes;
import app.satellite.SatelliteTimeFragment;

/** The screens the drawer opens, each started with the intent the drawer builds. */
@RunWith(RobolectricTestRunner.class)
public class DrawerScreensTest {

    /** Opens the drawer item on a main screen that has had a fix and starts the screen it asks for. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T openFromDrawer(int itemId) {
        // The fix must arrive before the item is selected, since the intent for the chosen screen
        // is built from it.
        MainPagerActivity main = MainScreenTest.start();
        MainScreenTest.simulateFix(MainScreenTest.fix(48.8584, 2.2945));
        select(main, itemId);
        Intent intent = shadowOf(main).getNextStartedActivity();
        try {
            // T is inferred from the caller's assignment, so a screen of the wrong class fails
            // with a ClassCastException at the call site, not here.
            Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T activity = Robolectric.buildActivity(screen, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            // A missing class fails the test, with the cause kept, rather than being declared as a
            // checked exception by every caller.
            throw new AssertionError(e);
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aGpsRefreshClearsThePositionUntilTheNextFixOrAsksForInternet() {
        // Preferences are committed before the screen opens so it formats in degrees and minutes
        // with a hemisphere letter: -33.5 shows as 33° 30' followed by S.
        prefs().edit().putString("coordinate_pref", "degmin").putBoolean("n_s_pref", true).commit();
        A_GPS_ACTIVITY agps = openFromDrawer(R.id.a_gps_data);
        MainScreenTest.simulateFix(MainScreenTest.fix(-33.5, 151.25));
        assertTrue(text(agps, R.id.lat_value), text(agps, R.id.lat_value).startsWith("33° 30'") && text(agps, R.id.lat_value).endsWith("S"));
        agps.findViewById(R.id.download_button).performClick();
        // The refresh wipes the shown position until another fix arrives; the second fix then
        // brings back 151.25 as 151° 15'.
        assertEquals("----", text(agps, R.id.lat_value));
        MainScreenTest.simulateFix(MainScreenTest.fix(-33.5, 151.25));
        assertTrue(text(agps, R.id.lon_value), text(agps, R.id.lon_value).startsWith("151° 15'"));

        ConnectivityManager cm = (ConnectivityManager) agps.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the same button shows the turn-on-internet dialog instead of
        // refreshing.
        shadowOf(cm).setActiveNetworkInfo(null);
        agps.findViewById(R.id.download_button).performClick();
        assertEquals(agps.getString(R.string.turn_on_internet),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void dayNightMapPlacesTheSunAtNoonOverGreenwichAtTheJuneSolstice() throws Exception {
        DayNightTerminatorActivity screen = openFromDrawer(R.id.day_night);
        DayNightTerminatorView view = screen.findViewById(R.id.day_light_view);
        // The view's target latitude equals the fix given in openFromDrawer, which shows the fix
        // reaches this screen through the intent.
        assertEquals(48.8584, (double) field(view, "targetLat"), 1e-9);
        view.setDateInMs(1718884800000L); // 2024-06-20 12:00 UTC
        // Drawing is what computes sunX, mapWidth and sunDeclination, so the fields are read only
        // after this call.
        view.draw(new Canvas(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)));
        int sunX = field(view, "sunX");
        int mapWidth = field(view, "mapWidth");
        // At noon UTC the sun stands over longitude 0, the middle of the map; for a map width of
        // 400 px the allowed gap is 400/100 + 1 = 5 px.
        assertTrue("sunX " + sunX, Math.abs(sunX - mapWidth / 2) <= mapWidth / 100 + 1);
        assertEquals(23.4, (double) field(view, "sunDeclination"), 0.2);

        // The hour slider moves the time shown by half an hour a step.
        String before = text(screen, R.id.hour_report);
        ((SeekBar) screen.findViewById(R.id.seekbar_hour)).setProgress(36);
        assertNotEquals(before, text(screen, R.id.hour_report));
    }

    @Test
    public void sunTimesAndMoonPhaseAreRightForAKnownPlaceAndDate() {
        // Paris, 2024-06-21: sunrise 03:47 UTC, sunset 19:58 UTC; full moon 2024-06-22 01:08 UTC.
        Date day = new Date(1718971200000L); // 2024-06-21 12:00 UTC
        // SunTimes is built directly, with no activity, so its values can be checked against the
        // published times.
        SunTimes sun = new SunTimes(48.8566, 2.3522, day, 0);
        java.text.SimpleDateFormat hhmm = new java.text.SimpleDateFormat("HH:mm");
        // Formatting in UTC keeps the checks independent of the time zone of the machine running
        // the tests.
        hhmm.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals("03:47", hhmm.format(sun.getSunrise()));
        assertEquals("19:58", hhmm.format(sun.getSunset()));
        // Paris, 2024-03-13: sunrise 06:07 UTC, sunset 17:53 UTC.
        sun = new SunTimes(48.8566, 2.3522, new Date(1710331200000L), 0);
        assertEquals("06:07", hhmm.format(sun.getSunrise()));
        assertEquals("17:53", hhmm.format(sun.getSunset()));
        // A phase of 0.5 is full in this library, and a fraction of 1.0 means the disc is fully
        // lit.
        MoonPhase full = MoonPhase.builder().date(new Date(1719018480000L)).build();
        // The library's phase angle stays about 5 degrees short of full, as the moon passes off the ecliptic.
        assertEquals(0.5, full.getPhase(), 0.02);
        assertEquals(1.0, full.getFraction(), 0.005);
    }

    @Test
    public void sunAndMoonScreenShowsTimesForTheFixAndTheChosenDay() {
        SunriseSunsetScreen screen = openFromDrawer(R.id.sun_moon);
        String sunrise = text(screen, R.id.sunrise_time);
        assertTrue(sunrise, sunrise.startsWith(screen.getString(R.string.sunrise) + ":"));
        assertTrue(text(screen, R.id.moonrise).startsWith(screen.getString(R.string.moonrise) + ":\n"));
        // The percentage shows one decimal in brackets, for example (99.8%).
        assertTrue(text(screen, R.id.percent), text(screen, R.id.percent).matches("\\(\\d+\\.\\d%\\)"));
        ((SeekBar) screen.findViewById(R.id.seekbar_day)).setProgress(120);
        // Moving the day slider shifts the date the times are computed for; reset must then give
        // back exactly the first sunrise text.
        assertNotEquals(sunrise, text(screen, R.id.sunrise_time));
        screen.findViewById(R.id.reset_button).performClick();
        assertEquals(sunrise, text(screen, R.id.sunrise_time));

        // At full moon the disc is shaded no more than just before it.
        MoonView moon = screen.findViewById(R.id.moon_view);
        // The comparison uses the drawn rows rather than pixels, so it holds whatever colours the
        // view uses.
        assertTrue(shadedWidth(moon, 0.5) <= shadedWidth(moon, 0.49));
    }

    /** The summed width of the rows that the moon view shades at this phase. */
    private static float shadedWidth(MoonView moon, double phase) {
        // A one-element array lets the anonymous Canvas below add to a total that Java would not
        // let it reassign if it were a plain local.
        float[] width = {0};
        moon.setPhase(phase);
        // Only drawRect is replaced, so rows drawn with other calls are not counted; shading rows
        // of 10 and 12 px would give 22.
        moon.draw(new Canvas(Bitmap.createBitmap(moon.getWidth(), moon.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                width[0] += right - left;
            }
        });
        return width[0];
    }

    @Test
    public void settingsScreenOffersTheUnitsAndTheChoiceReachesPageZero() {
        UnitsActivity settings = openFromDrawer(R.id.settings);
        UnitsActivity.SettingsFragment fragment = (UnitsActivity.SettingsFragment)
                settings.getSupportFragmentManager().findFragmentById(R.id.settings_container);
        // The test looks up the preference by key in the fragment the activity hosts, so it checks
        // the entry values the screen offers, not the values of a resource.
        ListPreference units = fragment.findPreference("unit_pref");
        assertTrue(java.util.Arrays.asList(units.getEntryValues()).contains("S.I."));
        // setValue persists to the default preferences, which is what the next check reads.
        units.setValue("S.I.");
        assertEquals("S.I.", prefs().getString("unit_pref", ""));

        MainPagerActivity main = MainScreenTest.start();
        // Asking the adapter for position 0 returns the page fragment without swiping to it; a
        // freshly started main screen must hand it the saved unit.
        SatelliteTimeFragment page0 = (SatelliteTimeFragment) main.viewPager.getAdapter().instantiateItem(main.viewPager, 0);
        assertEquals("S.I.", page0.unitSystem);
    }

    @Test
    public void aboutShowsTheVersionAndOtherAppsOpenTheirStorePages() {
        about info = openFromDrawer(R.id.about);
        // The version text starts with the app name.
        assertTrue(text(info, R.id.about_version).startsWith(info.getString(R.string.app_name)));
        OtherAppsBanners apps = openFromDrawer(R.id.other_apps);
        android.view.ViewGroup list = apps.findViewById(R.id.other_apps_list);
        // The first entry stands for all list items; its click must start a view intent on a store
        // page.
        list.getChildAt(0).performClick();
        Intent store = shadowOf(apps).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().startsWith("https://play.google.com/store/apps/details?id="));
    }

    @Test
    public void purchaseStaysUnpaidUnlessTheTestReportsAPurchaseThenAdsStop() {
        PurchaseAds purchase = openFromDrawer(R.id.purchase);
        assertEquals(purchase.getString(R.string.buy), text(purchase, R.id.buy_button));
        // With no purchase reported, the billing flow leaves the saved flag false and the button
        // text unchanged.
        purchase.findViewById(R.id.buy_button).performClick();
        idle();
        assertFalse(purchase.getSharedPreferences("purchase_pref", Context.MODE_PRIVATE).getBoolean("appIsPurchased", false));
        assertEquals(purchase.getString(R.string.buy), text(purchase, R.id.buy_button));

        // Registers the product as bought with a purchase token, so the next click finds it.
        IabHelper.reportPurchaseForTest(PurchaseAds.SKU, "silp83uPv2rqQ_73urYq");
        purchase.findViewById(R.id.buy_button).performClick();
        assertTrue(purchase.getSharedPreferences("purchase_pref", Context.MODE_PRIVATE).getBoolean("appIsPurchased", false));
        assertEquals(purchase.getString(R.string.purchased), text(purchase, R.id.buy_button));
        // 1300 ms of simulated time is enough for the screen to close itself after showing the
        // purchased state.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1300));
        assertTrue(purchase.isFinishing());

        MainPagerActivity main = MainScreenTest.start();
        MainScreenTest.backToExit(main);
        // After the purchase, the exit flow of a new main screen shows no ad holder.
        assertNull(org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.native_ad_holder));
    }
}
