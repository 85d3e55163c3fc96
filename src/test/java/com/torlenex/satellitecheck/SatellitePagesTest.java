/*
 * Robolectric tests for the main pager's sky plot and signal graph, fed the three-satellite
 * GnssStatus from status() through simulateStatus. The sky plot is checked by drawing it into
 * bitmaps before and after the status, and through its info table and constellation filter. The
 * signal graph, a TextureView drawn from another thread, is checked through a shadow that hands it
 * a NotingCanvas and keeps the last posted frame; the test polls that frame for satellite numbers,
 * C/N0 values and bars. status, simulateStatus and draw are also used by the older screens' tests.
 */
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
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.view.TextureView;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextureView;

import java.util.ArrayList;
import java.util.List;

import app.data.MapUtils;
import app.satellite.SatelliteFragment2;
import app.satellite.SatelliteFragment4;

/** Page 1 (sky plot, filter, info table) and page 2 (signal graph) on a simulated GNSS status. */
@RunWith(RobolectricTestRunner.class)
public class SatellitePagesTest {

    /** Two GPS satellites (one used) and one GLONASS satellite (used). */
    static GnssStatus status() {
        // The arguments for each satellite are: constellation, number, C/N0, elevation and
        // azimuth, then the ephemeris, almanac and used-in-fix flags, with carrier frequency and
        // baseband C/N0 left unset. Satellites 5 and 70 are used in the fix and 12 is not.
        return new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 35f, 45f, 90f, true, true, true, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 12, 18f, 20f, 200f, true, true, false, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GLONASS, 70, 26f, 60f, 300f, true, true, true, false, 0, false, 0)
                .build();
    }

    static void simulateStatus(GnssStatus status) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The shadow location manager delivers the status to the registered GNSS status callbacks,
        // and the idle runs anything they post to the main looper.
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
        // The view must already be laid out: a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void skyPlotCountsFiltersAndListsSatellitesInTheInfoPanel() {
        ActivityController<MainPagerActivity> controller = MainScreenTest.startController();
        MainPagerActivity main = controller.get();
        main.viewPager.setCurrentItem(1, false);
        idle();
        SatelliteFragment4 page = (SatelliteFragment4) main.viewPager.getAdapter().instantiateItem(main.viewPager, 1);
        Bitmap empty = draw(page.satelliteView);
        simulateStatus(status());
        assertTrue(((TextView) page.rootView.findViewById(R.id.satellite_count)).getText().toString().endsWith("2/3"));

        // Satellite 5 (elevation 45, azimuth 90) is drawn right of the dial's centre, halfway to the rim.
        int centre = page.screenSize / 2;
        // Here the centre comes from page.screenSize; the same quarter-width offset as in the
        // older sky plot test puts x halfway to the rim at azimuth 90.
        int x = centre + page.satelliteView.backgroundBitmap.getWidth() / 4 - MapUtils.dpToPx(4, main);
        assertNotEquals(empty.getPixel(x, centre), draw(page.satelliteView).getPixel(x, centre));

        page.rootView.findViewById(R.id.more_info).performClick();
        idle();
        View holder = page.rootView.findViewById(R.id.fragment_holder);
        // The panel's tag records whether it is open or closed.
        assertEquals("open", holder.getTag());
        TableLayout table = infoTable(main);
        assertEquals(4, table.getChildCount());
        // Row 3 is the third satellite, 70 at azimuth 300°, and row 2 is satellite 12, shown with
        // - because it is not used in the fix.
        assertEquals("70", cell(table, 3, R.id.sat_num));
        assertEquals("300°", cell(table, 3, R.id.sat_azith));
        assertEquals("-", cell(table, 2, R.id.sat_used));

        // The filter dialog keeps only GLONASS and rebuilds the open table at once.
        page.rootView.findViewById(R.id.button).performClick();
        Dialog filter = ShadowDialog.getLatestDialog();
        filter.findViewById(R.id.radio_glonass).performClick();
        // The page stores the choice as 3, equal to GnssStatus.CONSTELLATION_GLONASS.
        assertEquals(3, page.constellationFilter);
        assertEquals(2, infoTable(main).getChildCount());
        assertEquals("70", cell(infoTable(main), 1, R.id.sat_num));
        filter.findViewById(R.id.close_button).performClick();

        // After the drawer, Back closes the open panel before it leaves the page.
        MainScreenTest.back(main);
        MainScreenTest.back(main);
        assertEquals("closed", holder.getTag());
        assertEquals(1, main.viewPager.getCurrentItem());

        // Leaving and coming back keeps the dial at the size the layout shrank it to.
        int dial = page.satelliteView.backgroundBitmap.getHeight();
        // The layout shrank the dial below the screen size less both margins; the lifecycle round
        // trip below must not rebuild it at full size.
        assertTrue(dial < page.screenSize - 2 * page.margin);
        // Pause, stop, restart, start and resume, as when the user leaves and returns.
        controller.pause().stop().restart().start().resume();
        idle();
        assertEquals(dial, page.satelliteView.backgroundBitmap.getHeight());
    }

    /** A canvas on a bitmap that notes the text and rectangles drawn on it. */
    static class NotingCanvas extends Canvas {
        /**
         * Each drawn text is kept with its x, so that labels can be matched to bars by position.
         */
        final List<Object[]> texts = new ArrayList<>();
        final List<RectF> rects = new ArrayList<>();

        NotingCanvas(Bitmap bitmap) {
            super(bitmap);
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(new Object[] {text, x});
            super.drawText(text, x, y, paint);
        }

        @Override
        public void drawRect(RectF rect, Paint paint) {
            // A copy is stored because the caller may reuse and change the same RectF for the next
            // bar.
            rects.add(new RectF(rect));
            super.drawRect(rect, paint);
        }
    }

    /** Robolectric gives a TextureView no surface: this one hands out a noting canvas and keeps the last frame posted. */
    @Implements(TextureView.class)
    public static class ShadowFrameTextureView extends ShadowTextureView {
        /**
         * Volatile because the drawing thread writes it and the test thread polls it.
         */
        static volatile NotingCanvas lastFrame;
        @RealObject TextureView textureView;

        @Implementation
        protected Canvas lockCanvas() {
            // Every lock gets a fresh canvas on a new bitmap the size of the view, so each frame
            // starts empty.
            return new NotingCanvas(Bitmap.createBitmap(textureView.getWidth(), textureView.getHeight(), Bitmap.Config.ARGB_8888));
        }

        @Implementation
        protected void unlockCanvasAndPost(Canvas canvas) {
            // Only canvases from lockCanvas come back here, so the cast holds; the frame is kept
            // instead of being shown.
            lastFrame = (NotingCanvas) canvas;
        }
    }

    /** The x of the last text drawn as {@code text} in the frame, or null. */
    private static Float textX(NotingCanvas frame, String text) {
        Float x = null;
        for (Object[] drawn : frame.texts) {
            // Every entry is scanned, so a later draw of the same text overrides an earlier one.
            if (drawn[0].equals(text)) x = (Float) drawn[1];
        }
        return x;
    }

    /** The height of the bar centred on x. */
    private static float barHeight(NotingCanvas frame, float x) {
        for (RectF rect : frame.rects) {
            // Uses exact float equality: a bar counts only if its centre x equals the label's x
            // exactly, and the first such rectangle is used.
            if (rect.centerX() == x) return rect.height();
        }
        throw new AssertionError("no bar at " + x);
    }

    /**
     * 360×640 dp at the 3× xxhdpi density gives a 1080×1920 px screen, so the graph has a fixed
     * size.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = ShadowFrameTextureView.class)
    public void signalGraphDrawsNumberValueAndBarOfEachSatellite() throws InterruptedException {
        MainPagerActivity main = MainScreenTest.start();
        main.viewPager.setCurrentItem(2, false);
        idle();
        SatelliteFragment2 page = (SatelliteFragment2) main.viewPager.getAdapter().instantiateItem(main.viewPager, 2);
        TextureView graph = (TextureView) page.getView();
        MainScreenTest.simulateFix(MainScreenTest.fix(48.8584, 2.2945));
        simulateStatus(status());
        // As on a device, the view's listener hears that its surface is there, and the drawing thread draws.
        ShadowFrameTextureView.lastFrame = null;
        graph.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), graph.getWidth(), graph.getHeight());
        // The drawing thread is polled every 10 ms for up to 20 s, until a frame that contains
        // satellite 70's number appears.
        long deadline = System.currentTimeMillis() + 20_000;
        NotingCanvas frame = null;
        while (System.currentTimeMillis() < deadline && (frame == null || textX(frame, "70") == null)) {
            Thread.sleep(10);
            frame = ShadowFrameTextureView.lastFrame;
        }
        // The surface is reported destroyed before the assertions, so this happens even when they
        // fail.
        graph.getSurfaceTextureListener().onSurfaceTextureDestroyed(null);
        assertTrue("no frame drew the status", frame != null && textX(frame, "70") != null);

        // Each satellite's number with its C/N0 above it, and bars as tall as the values are ordered (18 < 26 < 35).
        float gps5 = textX(frame, "5"), gps12 = textX(frame, "12"), glonass70 = textX(frame, "70");
        // The numbers are laid out left to right as 5, 12, 70.
        assertTrue(gps5 < gps12 && gps12 < glonass70);
        assertEquals((Float) gps5, textX(frame, "35"));
        assertEquals((Float) gps12, textX(frame, "18"));
        assertEquals((Float) glonass70, textX(frame, "26"));
        assertTrue(barHeight(frame, gps12) < barHeight(frame, glonass70));
        assertTrue(barHeight(frame, glonass70) < barHeight(frame, gps5));
    }

}
