package com.torlenex.satellitecheck;

import static com.torlenex.satellitecheck.MainScreenTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.data.MapUtils;
import app.satellite.SatelliteFragment4;

/** Page 1 (sky plot, filter, info table) and page 2 (signal graph) on a simulated GNSS status. */
@RunWith(RobolectricTestRunner.class)
public class SatellitePagesTest {

    /** Two GPS satellites (one used) and one GLONASS satellite (used). */
    static GnssStatus status() {
        return new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 35f, 45f, 90f, true, true, true, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 12, 18f, 20f, 200f, true, true, false, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GLONASS, 70, 26f, 60f, 300f, true, true, true, false, 0, false, 0)
                .build();
    }

    static void simulateStatus(GnssStatus status) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateGnssStatus(status);
        idle();
    }

    private static TableLayout infoTable(MainPagerActivity main) {
        return main.findViewById(R.id.fragment_holder).findViewById(R.id.table_layout);
    }

    private static String cell(TableLayout table, int row, int id) {
        return ((TextView) ((TableRow) table.getChildAt(row)).findViewById(id)).getText().toString();
    }

    static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void skyPlotCountsFiltersAndListsSatellitesInTheInfoPanel() {
        MainPagerActivity main = MainScreenTest.start();
        main.viewPager.setCurrentItem(1, false);
        idle();
        SatelliteFragment4 page = (SatelliteFragment4) main.viewPager.getAdapter().instantiateItem(main.viewPager, 1);
        Bitmap empty = draw(page.satelliteView);
        simulateStatus(status());
        assertTrue(((TextView) page.rootView.findViewById(R.id.satellite_count)).getText().toString().endsWith("2/3"));

        // Satellite 5 (elevation 45, azimuth 90) is drawn right of the dial's centre, halfway to the rim.
        int centre = page.screenSize / 2;
        int x = centre + page.satelliteView.backgroundBitmap.getWidth() / 4 - MapUtils.dpToPx(4, main);
        assertNotEquals(empty.getPixel(x, centre), draw(page.satelliteView).getPixel(x, centre));

        page.rootView.findViewById(R.id.more_info).performClick();
        idle();
        View holder = page.rootView.findViewById(R.id.fragment_holder);
        assertEquals("open", holder.getTag());
        TableLayout table = infoTable(main);
        assertEquals(4, table.getChildCount());
        assertEquals("70", cell(table, 3, R.id.sat_num));
        assertEquals("300°", cell(table, 3, R.id.sat_azith));
        assertEquals("-", cell(table, 2, R.id.sat_used));

        // The filter dialog keeps only GLONASS and rebuilds the open table at once.
        page.rootView.findViewById(R.id.button).performClick();
        Dialog filter = ShadowDialog.getLatestDialog();
        filter.findViewById(R.id.radio_glonass).performClick();
        assertEquals(3, page.constellationFilter);
        assertEquals(2, infoTable(main).getChildCount());
        assertEquals("70", cell(infoTable(main), 1, R.id.sat_num));
        filter.findViewById(R.id.close_button).performClick();

        // After the drawer, Back closes the open panel before it leaves the page.
        MainScreenTest.back(main);
        MainScreenTest.back(main);
        assertEquals("closed", holder.getTag());
        assertEquals(1, main.viewPager.getCurrentItem());
    }

}
