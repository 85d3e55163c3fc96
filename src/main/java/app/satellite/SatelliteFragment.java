/*
 * Shows a live GPS status screen: the fragment owns a TextureView whose own thread redraws, in a
 * loop, the UTC and local time of the latest fix, a key of signal bands and one coloured bar per
 * satellite with its PRN and rounded SNR. LocationUpdateListener stores each fix in lastLocation,
 * and below Android N GpsStatusCallback refills the shared satellites list; the draw thread reads
 * these fields. onCreate must run first because it computes the dp sizes the view's constructor
 * reads. onResume applies the theme, starts the thread and registers listeners, and onPause
 * removes the listeners and joins the thread.
 */
package app.satellite;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.data.MapUtils;

import com.torlenex.satellitecheck.MainPagerActivity;
import com.torlenex.satellitecheck.R;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

public class SatelliteFragment extends Fragment {

    private LocationManager locationManager;
    private LocationListener locationListener;
    private GpsStatusCallback gpsStatusListener;
    private GpsStatus gpsStatus = null;
    /**
     * Counts satellite-status events; onGpsStatusChanged rebuilds the list only when this is a
     * multiple of three.
     */
    public int gpsEventCount = 0;
    public Iterator<GpsSatellite> satelliteIterator;
    public GpsSatellite currentSatellite;
    /**
     * Filled by GpsStatusCallback and read by the draw thread, which draws one bar per entry.
     */
    public ArrayList<GpsSatellite> satellites;
    /**
     * Incremented once per satellite during a refresh and set back to zero after it.
     */
    private int satelliteIndex = 0;
    /**
     * 1 for the light theme, 0 otherwise; set in onResume and read by the draw thread to choose
     * between filled boxes and red outlines.
     */
    private int lightTheme = 1;
    private SignalChartView chartView;
    /**
     * Four direction images for the bar that circles the view edge; currentArrowBitmap is the one
     * drawn this frame, and comparing it with equals decides which way it moves next.
     */
    private Bitmap upArrowBitmap, downArrowBitmap, leftArrowBitmap, rightArrowBitmap, currentArrowBitmap;
    /**
     * Position of the circling image in pixels; both start at zero, which makes the first branch
     * of the path logic choose the right-moving image on the first frame.
     */
    private float arrowX = 0.f;
    private float arrowY = 0.f;
    /**
     * Newest fix from LocationUpdateListener; while null the draw loop shows the waiting text and
     * skips both time boxes.
     */
    private Location lastLocation;
    private float viewWidth;
    private float viewHeight;
    /**
     * These rectangles are rebuilt every frame from the view's current width and height.
     */
    private RectF utcBoxRect;
    private RectF localBoxRect;
    private RectF chartRect;
    private RectF graphRect;
    /**
     * Pixel sizes converted from dp once in onCreate; the draw loop positions everything from
     * these and the view's live size.
     */
    private int graphSideMargin;
    private int gridSpacing;
    private int cornerRadius;
    private int keyLabelX;
    /**
     * Distances from the right edge where the key bands for 0, 15, 20 and 25 begin; the 30 band
     * runs from gridSpacing to lineSpacing from the right.
     */
    private int zeroBarX;
    private int fifteenBarX;
    private int twentyBarX;
    private int twentyFiveBarX;
    /**
     * Also the base text size of both text paints and the step between bars and between moves of
     * the circling image.
     */
    private int lineSpacing;
    private int bottomInset;
    private int titleTextSize;
    private int legendTopOffset;
    private int legendBandBottom;
    private int legendBandTop;
    private int verticalPadding;
    private int keyTextSize;
    private int snrTextSize;
    private int snrLabelOffset;
    private int idTextSize;
    private int snrBottomOffset;
    private int barBottomOffset;
    private int strokeWidth;
    private int thickStrokeWidth;
    private int boxInset;
    private int bottomOffset;
    private int arrowStep;
    private int thinStrokeWidth;
    /**
     * Pixels of bar height per unit of SNR.
     */
    private int snrScale;
    private int utcBoxBottom;
    private int localBoxTop;
    private int localBoxBottom;
    private int localLabelY;
    private int utcDateY;
    private int localDateY;
    private int chartTop;
    private int graphTop;
    private int keyY;
    private int barTop;
    private int snrHeaderY;
    private int barLabelY;
    /**
     * Label texts loaded from resources in onCreate so the draw thread reads plain strings.
     */
    private String utcLabel;
    private String localTimeLabel;
    private String keyLabel;
    private String satelliteIdLabel;
    private String snrLabel;
    private String waitingText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Computes the dp sizes, builds the chart view, loads labels and images and creates the
        // listeners; with no context it returns early and leaves all of these unset.
        super.onCreate(savedInstanceState);

        Context context = getContext();
        if (context == null) return;

        satellites = new ArrayList<>();

        // These must be set before new SignalChartView below, whose constructor reads lineSpacing
        // and thinStrokeWidth from this fragment.
        graphSideMargin = MapUtils.dpToPx(10.5f, context);
        gridSpacing = MapUtils.dpToPx(53.3f, context);
        cornerRadius = MapUtils.dpToPx(13.3f, context);
        keyLabelX = MapUtils.dpToPx(186.7f, context);
        zeroBarX = MapUtils.dpToPx(160.0f, context);
        fifteenBarX = MapUtils.dpToPx(133.3f, context);
        twentyBarX = MapUtils.dpToPx(106.7f, context);
        twentyFiveBarX = MapUtils.dpToPx(80.0f, context);
        lineSpacing = MapUtils.dpToPx(26.7f, context);
        bottomInset = MapUtils.dpToPx(3.3f, context);
        titleTextSize = MapUtils.dpToPx(18.7f, context);
        legendTopOffset = MapUtils.dpToPx(33.3f, context);
        legendBandBottom = MapUtils.dpToPx(20.0f, context);
        legendBandTop = MapUtils.dpToPx(52.0f, context);
        verticalPadding = MapUtils.dpToPx(10.0f, context);
        keyTextSize = MapUtils.dpToPx(14.7f, context);
        snrTextSize = MapUtils.dpToPx(23.3f, context);
        snrLabelOffset = MapUtils.dpToPx(36.7f, context);
        idTextSize = MapUtils.dpToPx(17.3f, context);
        snrBottomOffset = MapUtils.dpToPx(54.0f, context);
        barBottomOffset = MapUtils.dpToPx(55.3f, context);
        strokeWidth = MapUtils.dpToPx(2f, context);
        thickStrokeWidth = MapUtils.dpToPx(2.7f, context);
        boxInset = MapUtils.dpToPx(6.7f, context);
        bottomOffset = MapUtils.dpToPx(7.3f, context);
        arrowStep = MapUtils.dpToPx(114.7f, context);
        thinStrokeWidth = MapUtils.dpToPx(1.3f, context);
        snrScale = MapUtils.dpToPx(5.3f, context);
        utcBoxBottom = MapUtils.dpToPx(60.0f, context);
        utcDateY = MapUtils.dpToPx(50.7f, context);
        localBoxTop = MapUtils.dpToPx(66.7f, context);
        localBoxBottom = MapUtils.dpToPx(120.0f, context);
        localLabelY = MapUtils.dpToPx(86.7f, context);
        localDateY = MapUtils.dpToPx(110.0f, context);
        chartTop = MapUtils.dpToPx(126.7f, context);
        graphTop = MapUtils.dpToPx(130.7f, context);
        keyY = MapUtils.dpToPx(183.3f, context);
        barTop = MapUtils.dpToPx(166.7f, context);
        snrHeaderY = MapUtils.dpToPx(152.0f, context);
        barLabelY = MapUtils.dpToPx(196.7f, context);

        // The cast requires this fragment to be hosted by MainPagerActivity. One view instance
        // lives for the whole fragment and is handed back by every onCreateView call.
        chartView = new SignalChartView((MainPagerActivity) context, this);
        viewWidth = chartView.getWidth();
        viewHeight = chartView.getHeight();
        utcLabel = getResources().getString(R.string.utc_gmt);
        localTimeLabel = getResources().getString(R.string.local_time);
        keyLabel = getResources().getString(R.string.key);
        satelliteIdLabel = getResources().getString(R.string.satellite_id);
        snrLabel = getResources().getString(R.string.signal_to_noise_ratio);
        waitingText = getResources().getString(R.string.waiting_for_satellite);

        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationListener = new LocationUpdateListener(this);
        // Keeps the display awake while the chart is shown.
        chartView.setKeepScreenOn(true);

        upArrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.v_up_bar);
        downArrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.v_down_bar);
        leftArrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.v_left_bar);
        rightArrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.v_right_bar);

        // The GpsStatus listener is created only below Android N; onPause and onResume check the
        // same version before removing or adding it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            gpsStatusListener = new GpsStatusCallback(this);
        }

    }

    @Override
    public void onPause() {
        // Removes the location and status listeners, then stops the draw thread; stopDrawing
        // blocks until the loop finishes its current frame and returns.
        super.onPause();
        locationManager.removeUpdates(locationListener);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) locationManager.removeGpsStatusListener(gpsStatusListener);
        chartView.stopDrawing();


    }

    @Override
    public void onResume() {
        // Starts the draw thread, applies the theme from shared preferences and asks for GPS fixes
        // every 500 ms with no minimum distance.
        super.onResume();

        chartView.startDrawing();

        Context context = getContext();
        if (context == null) return;

        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // A missing key counts as light; any other stored value selects the dark colours.
        String theme = defaultSharedPreferences.getString("theme_pref", "light");
        if (theme.equals("light")) {
            lightTheme = 1;
            chartView.creamColor = ContextCompat.getColor(context, R.color.cream);
            chartView.blackColor = Color.BLACK;
            chartView.creamTextPaint.setColor(chartView.creamColor);
            chartView.blackTextPaint.setColor(chartView.blackColor);
            chartView.satelliteBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.satellite1);
        } else {
            // In the dark theme the colour fields swap meaning: creamColor becomes black,
            // blackColor white, and the two text paints trade colours, so the same draw code gives
            // an inverted scheme.
            lightTheme = 0;
            chartView.creamColor = ContextCompat.getColor(context, R.color.black);
            chartView.blackColor = Color.WHITE;
            chartView.creamTextPaint.setColor(Color.BLACK);
            chartView.blackTextPaint.setColor(ContextCompat.getColor(context, R.color.cream));
            chartView.satelliteBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.satellite1_white);
        }
        // Any exception here, such as a SecurityException when location permission is missing, is
        // caught and ignored, and then no fixes arrive.
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 0, locationListener);
        } catch (Exception e) {

        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            try {
                locationManager.addGpsStatusListener(gpsStatusListener);
            } catch (SecurityException e) {

            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removes location updates again after onPause has done so.
        locationManager.removeUpdates(locationListener);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
         // Returns the view built in onCreate instead of inflating a layout.
         return chartView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Renders the whole screen on its own thread: run loops while running is true, draws a frame
     * whenever the surface texture is available, and takes layout sizes, strings, the fix and the
     * satellite list from the fragment.
     */
    public static class SignalChartView extends TextureView implements Runnable, TextureView.SurfaceTextureListener {

        private Thread drawThread = null;
        /**
         * Written on the main thread and read by the draw thread, hence volatile.
         */
        private volatile boolean running = false;
        /**
         * Set by the surface callbacks; the loop draws nothing while it is false.
         */
        private volatile boolean surfaceReady = false;
        /**
         * The fragment overwrites creamColor and blackColor on each theme change in onResume.
         */
        private int creamColor, brownColor, darkPurpleColor, darkLimeColor, brownishRedColor, turquoiseColor, redColor, blackColor;
        private Paint creamTextPaint, blackTextPaint, redStrokePaint, fillPaint;
        private Bitmap satelliteBitmap;
        private TextPaint layoutTextPaint;
        private WeakReference<SatelliteFragment> fragmentRef;


        /**
         * Needs a fragment whose dp sizes are already set, because the text size and outline width
         * come from it.
         */
        private SignalChartView(Context context, SatelliteFragment fragment) {
            super(context);
            if (context == null) return;
            fragmentRef = new WeakReference<>(fragment);

            creamColor = ContextCompat.getColor(context, R.color.cream);
            brownColor = ContextCompat.getColor(context, R.color.brown);
            darkPurpleColor = ContextCompat.getColor(context, R.color.dark_purple);
            darkLimeColor = ContextCompat.getColor(context, R.color.dark_lime);
            brownishRedColor = ContextCompat.getColor(context, R.color.brownish_red);
            turquoiseColor = ContextCompat.getColor(context, R.color.turquoise);
            redColor = ContextCompat.getColor(context, R.color.red);
            blackColor = Color.BLACK;

            blackTextPaint = new Paint();
            blackTextPaint.setColor(blackColor);
            blackTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
            blackTextPaint.setTextSize(fragment.lineSpacing);

            creamTextPaint = new Paint();
            creamTextPaint.setColor(creamColor);
            creamTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
            creamTextPaint.setTextSize(fragment.lineSpacing);
            creamTextPaint.setTextAlign(Paint.Align.CENTER);

            redStrokePaint = new Paint();
            redStrokePaint.setStyle(Paint.Style.STROKE);
            redStrokePaint.setColor(Color.RED);
            // Integer halving: a thinStrokeWidth of 3 px gives 1 px, and 1 px gives 0, which Paint
            // draws as a hairline.
            redStrokePaint.setStrokeWidth(fragment.thinStrokeWidth / 2);

            fillPaint = new Paint();

            layoutTextPaint = new TextPaint();

            // Light-theme satellite image; onResume replaces it for the theme in use.
            satelliteBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.satellite1);

            setSurfaceTextureListener(this);

        }

        public void stopDrawing() {
            // Clears the flag and waits for run to return, so no frame is drawn once this returns;
            // dropping the thread lets startDrawing make a new one.
            running = false;
            try {
                drawThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            drawThread = null;
        }

        public void startDrawing() {
            // Each call makes a fresh Thread, since a Thread can be started only once.
            running = true;
            drawThread = new Thread(this);
            drawThread.start();
        }

        @Override
        public void run() {
            // Takes a strong reference once for the whole loop; if the fragment is already gone
            // the thread ends at once.
            SatelliteFragment fragment = fragmentRef.get();
            if (fragment == null) return;

            while (running) {
                if (!surfaceReady) continue;
                Canvas canvas = lockCanvas();
                // lockCanvas can return null; that frame is then skipped and tried again.
                if (canvas == null) continue;
                // Clears to opaque black every frame, so everything below is redrawn from scratch.
                canvas.drawARGB(255, 0, 0, 0);

                // layoutTextPaint copies the text paint's current state, so the waiting text uses
                // whatever size and alignment the previous frame left on it.
                if (fragment.lightTheme == 1) layoutTextPaint.set(creamTextPaint);
                else layoutTextPaint.set(blackTextPaint);

                if (fragment.lastLocation == null) {
                    StaticLayout canvasText = new StaticLayout(fragment.waitingText, layoutTextPaint, getWidth(), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
                    // Shifts the origin for the layout and undoes the shift right after, so later
                    // drawing uses plain view coordinates.
                    canvas.translate(getWidth() / 2, fragment.verticalPadding);
                    canvasText.draw(canvas);
                    canvas.translate(-(getWidth() / 2), -fragment.verticalPadding);
                }


                // arrow bar moving around the edge of the view
                if (fragment.arrowX == 0.f && fragment.arrowY <= 0.f) {
                    // Reached on the first frame, since both coordinates start at zero, and again
                    // when the upward leg passes the top at the left edge; it sets the image
                    // before the equals checks below, which need a non-null image.
                    fragment.currentArrowBitmap = fragment.rightArrowBitmap;
                    fragment.arrowY = 0.f;
                } else if (fragment.arrowX >= getWidth() - fragment.strokeWidth && fragment.arrowY <= 0.f) {
                    // Right edge reached on the top row: the image turns down, restarting
                    // arrowStep above the top and pinned at width minus thickStrokeWidth, the
                    // exact x the next branch tests for.
                    fragment.currentArrowBitmap = fragment.downArrowBitmap;
                    fragment.arrowY -= fragment.arrowStep;
                    fragment.arrowX = getWidth() - fragment.thickStrokeWidth;
                } else if (fragment.arrowX == getWidth() - fragment.thickStrokeWidth && fragment.arrowY >= getHeight()) {
                    // Bottom passed on the right leg: the image turns left, starting at the right
                    // edge on the row height minus thickStrokeWidth, the exact y the next branch
                    // tests for.
                    fragment.currentArrowBitmap = fragment.leftArrowBitmap;
                    fragment.arrowX = getWidth();
                    fragment.arrowY = getHeight() - fragment.thickStrokeWidth;
                } else if (fragment.arrowX <= 0.f && fragment.arrowY == getHeight() - fragment.thickStrokeWidth) {
                    // Left edge reached on the bottom row: the image turns up, restarting
                    // arrowStep below the bottom at x zero, which the first branch tests for.
                    fragment.currentArrowBitmap = fragment.upArrowBitmap;
                    fragment.arrowY = getHeight() + fragment.arrowStep;
                    fragment.arrowX = 0.f;
                }
                // Moves one lineSpacing per frame in the image's direction; for example with
                // lineSpacing 80 px on a 1080 px wide view, arrowX reaches 1120 after 14 frames
                // and the next frame turns down.
                if (fragment.currentArrowBitmap.equals(fragment.rightArrowBitmap)) fragment.arrowX += fragment.lineSpacing;
                else if (fragment.currentArrowBitmap.equals(fragment.downArrowBitmap)) fragment.arrowY += fragment.lineSpacing;
                else if (fragment.currentArrowBitmap.equals(fragment.leftArrowBitmap)) fragment.arrowX -= fragment.lineSpacing;
                else fragment.arrowY -= fragment.lineSpacing;
                canvas.drawBitmap(fragment.currentArrowBitmap, fragment.arrowX, fragment.arrowY, null);

                // utc time and date
                if (fragment.lastLocation != null) {
                    // Shows the fix's own timestamp in UTC milliseconds from the location, not the
                    // device clock.
                    Date currentDate = new Date(fragment.lastLocation.getTime());
                    DateFormat utcDateFormat = DateFormat.getDateTimeInstance(
                            DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());
                    // TimeZone.getTimeZone returns GMT for an ID it does not recognise, so this
                    // formatter prints the time in GMT.
                    utcDateFormat.setTimeZone(TimeZone.getTimeZone("BULYA_BABY"));

                    blackTextPaint.setTextAlign(Paint.Align.CENTER);
                    blackTextPaint.setTextSize(fragment.titleTextSize);
                    fragment.utcBoxRect = new RectF(fragment.boxInset, fragment.boxInset, getWidth() - fragment.boxInset, fragment.utcBoxBottom);

                    fillPaint.setColor(creamColor);
                    fillPaint.setStrokeWidth(fragment.strokeWidth);

                    // The light theme fills the box before drawing the text; the dark theme
                    // outlines it in red after the text.
                    if (fragment.lightTheme == 1) canvas.drawRoundRect(fragment.utcBoxRect, fragment.cornerRadius, fragment.cornerRadius, fillPaint);
                    canvas.drawText(fragment.utcLabel, getWidth() / 2, fragment.lineSpacing, blackTextPaint);
                    canvas.drawText(utcDateFormat.format(currentDate), getWidth() / 2, fragment.utcDateY, blackTextPaint);
                    if (fragment.lightTheme == 0) canvas.drawRoundRect(fragment.utcBoxRect, fragment.cornerRadius, fragment.cornerRadius, redStrokePaint);
                    // local time and date
                    utcDateFormat.setTimeZone(TimeZone.getDefault());

                    // The same formatter was switched to the device time zone just before this, so
                    // the second box shows the same instant in local time.
                    fragment.localBoxRect = new RectF(fragment.boxInset, fragment.localBoxTop, getWidth() - fragment.boxInset, fragment.localBoxBottom);

                    if (fragment.lightTheme == 1) canvas.drawRoundRect(fragment.localBoxRect, fragment.cornerRadius, fragment.cornerRadius, fillPaint);
                    canvas.drawText(fragment.localTimeLabel, getWidth() / 2, fragment.localLabelY, blackTextPaint);
                    canvas.drawText(utcDateFormat.format(currentDate), getWidth() / 2, fragment.localDateY, blackTextPaint);
                    if (fragment.lightTheme == 0) canvas.drawRoundRect(fragment.localBoxRect, fragment.cornerRadius, fragment.cornerRadius, redStrokePaint);
                }

                // chart
                fillPaint.setColor(redColor);
                // Red rounded panel behind the graph, then a cream panel inset by graphSideMargin
                // drawn on top of it.
                fragment.chartRect = new RectF(fragment.boxInset, fragment.chartTop, getWidth() - fragment.boxInset, getHeight() - fragment.bottomInset);
                canvas.drawRoundRect(fragment.chartRect, fragment.cornerRadius, fragment.cornerRadius, fillPaint);

                // graph
                fillPaint.setStrokeWidth(0);
                fillPaint.setColor(creamColor);
                fragment.graphRect = new RectF(fragment.graphSideMargin, fragment.graphTop, getWidth() - fragment.graphSideMargin, getHeight() - fragment.bottomOffset);
                canvas.drawRoundRect(fragment.graphRect, fragment.cornerRadius, fragment.cornerRadius, fillPaint);

                // graph grid lines
                blackTextPaint.setAlpha(50);
                // Faint lines every gridSpacing upward from the bottom edge, stopping at graphTop;
                // alpha 50 is set back to 255 before the key text.
                blackTextPaint.setStrokeWidth(fragment.thinStrokeWidth / 2);
                for (int i = getHeight(); i > fragment.graphTop; i -= fragment.gridSpacing) {
                    canvas.drawLine(fragment.cornerRadius, i, getWidth() - fragment.cornerRadius, i, blackTextPaint);
                }

                // draw key
                Paint keyPaint = new Paint();
                // The key's five bands use the same colours and thresholds as the bars below:
                // under 15, 15 to 19, 20 to 24, 25 to 29 and 30 or more, each labelled with its
                // lower bound.
                keyPaint.setColor(turquoiseColor);
                blackTextPaint.setAlpha(255);
                blackTextPaint.setTextSize(fragment.keyTextSize);
                blackTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
                canvas.drawText(fragment.keyLabel, getWidth() - fragment.keyLabelX, fragment.keyY, blackTextPaint);
                // Alignment changes to LEFT after the centred key title, so each number starts at
                // the left edge of its band.
                blackTextPaint.setTextAlign(Paint.Align.LEFT);
                Rect keyRect = new Rect();
                keyRect.set(getWidth() - fragment.zeroBarX, fragment.barTop, getWidth() - fragment.fifteenBarX, fragment.keyY);
                canvas.drawRect(keyRect, keyPaint);
                canvas.drawText("0", getWidth() - fragment.zeroBarX, fragment.barLabelY, blackTextPaint);
                keyPaint.setColor(brownishRedColor);
                keyRect.set(getWidth() - fragment.fifteenBarX, fragment.barTop, getWidth() - fragment.twentyBarX, fragment.keyY);
                canvas.drawRect(keyRect, keyPaint);
                canvas.drawText("15", getWidth() - fragment.fifteenBarX, fragment.barLabelY, blackTextPaint);
                keyPaint.setColor(darkLimeColor);
                keyRect.set(getWidth() - fragment.twentyBarX, fragment.barTop, getWidth() - fragment.twentyFiveBarX, fragment.keyY);
                canvas.drawRect(keyRect, keyPaint);
                canvas.drawText("20", getWidth() - fragment.twentyBarX, fragment.barLabelY, blackTextPaint);
                keyPaint.setColor(darkPurpleColor);
                keyRect.set(getWidth() - fragment.twentyFiveBarX, fragment.barTop, getWidth() - fragment.gridSpacing, fragment.keyY);
                canvas.drawRect(keyRect, keyPaint);
                canvas.drawText("25", getWidth() - fragment.twentyFiveBarX, fragment.barLabelY, blackTextPaint);
                keyPaint.setColor(brownColor);
                keyRect.set(getWidth() - fragment.gridSpacing, fragment.barTop, getWidth() - fragment.lineSpacing, fragment.keyY);
                canvas.drawRect(keyRect, keyPaint);
                canvas.drawText("30", getWidth() - fragment.gridSpacing, fragment.barLabelY, blackTextPaint);

                // draw signal strength and satellite number on chart
                blackTextPaint.setTextAlign(Paint.Align.CENTER);
                blackTextPaint.setTextSize(fragment.titleTextSize);
                blackTextPaint.setStrokeWidth(fragment.thickStrokeWidth);
                // Thick baseline gridSpacing above the bottom; the SNR header below uses the same
                // paint settings.
                canvas.drawLine(fragment.cornerRadius, getHeight() - fragment.gridSpacing, getWidth() - fragment.cornerRadius, getHeight() - fragment.gridSpacing, blackTextPaint);
                canvas.drawText(fragment.snrLabel, getWidth() / 2, fragment.snrHeaderY, blackTextPaint);

                // draw rectangles that write the satellite number and signal strength
                RectF ssBoxRect = new RectF();
                // Two black shapes, a square-cornered band and a rounded one below it, form the
                // strip that holds the satellite-ID label and the PRN numbers.
                ssBoxRect.set(fragment.cornerRadius, getHeight() - fragment.legendBandTop, getWidth() - fragment.cornerRadius, getHeight() - fragment.legendBandBottom);
                fillPaint.setColor(blackColor);
                canvas.drawRect(ssBoxRect, fillPaint);
                ssBoxRect.set(fragment.cornerRadius, getHeight() - fragment.legendTopOffset, getWidth() - fragment.cornerRadius, getHeight() - fragment.verticalPadding);
                canvas.drawRoundRect(ssBoxRect, fragment.cornerRadius, fragment.cornerRadius, fillPaint);
                creamTextPaint.setTextSize(fragment.idTextSize);
                canvas.drawText(fragment.satelliteIdLabel, getWidth() / 2, getHeight() - fragment.keyTextSize, creamTextPaint);

                blackTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
                canvas.drawBitmap(satelliteBitmap, fragment.idTextSize, fragment.barTop, null);
                RectF barRect = new RectF();
                Paint barsPaint = new Paint();
                barsPaint.setColor(redColor);
                barsPaint.setTextSize(fragment.snrTextSize);
                barsPaint.setTypeface(Typeface.DEFAULT_BOLD);
                barsPaint.setShadowLayer(fragment.thinStrokeWidth, fragment.thinStrokeWidth, fragment.thinStrokeWidth, blackColor);
                // Bars and their SNR numbers share an x that starts at snrTextSize and advances by
                // lineSpacing for each satellite drawn.
                float leftBars = fragment.snrTextSize;
                float leftNumbers = fragment.snrTextSize;
                float barsY = getHeight() - fragment.snrLabelOffset;
                Paint colorPaint = new Paint();
                // number of bars that fit across the chart
                double barsWidth = getWidth() - fragment.lineSpacing;
                // For example a 1040 px wide view with lineSpacing 80 px gives (1040 - 80) / 80 =
                // 12 bars; Math.round turns 11.5 into 12.
                int barCount = (int) Math.round(barsWidth / fragment.lineSpacing);

                // When barCount is 0, i != barCount is false from the start, so no bars are drawn.
                for (int i = 0; i < fragment.satellites.size() && i != barCount; i++) {

                    // onGpsStatusChanged clears and refills the list from another thread, so get
                    // can throw mid-loop; the catch logs it and the loop goes on with the next
                    // index.
                    try {
                        GpsSatellite satellite = fragment.satellites.get(i);
                        fragment.currentSatellite = satellite;
                        if (satellite != null) {

                            // draw satellite number
                            int prn = satellite.getPrn();
                            // SNR rounded to a whole number; intSnr keeps that value for the label
                            // and colour, while snr may be capped below for the bar height.
                            float snr = Math.round(fragment.currentSatellite.getSnr());
                            int intSnr = (int) snr;
                            // All operands are int, so the division truncates before the float
                            // store; for example height 1600, snrLabelOffset 110, keyY 550,
                            // gridSpacing 160 and snrScale 16 give 780 / 16 = 48, capping bars at
                            // 48 * 16 = 768 px.
                            float limit = (getHeight() - fragment.snrLabelOffset - fragment.keyY - fragment.gridSpacing) / fragment.snrScale;
                            if (snr >= limit) snr = limit;
                            canvas.drawText("" + prn, leftBars, barsY, creamTextPaint);
                            // The number sits just above the bar's top and uses the capped snr, so
                            // it stays level with a capped bar.
                            canvas.drawText("" + intSnr, leftNumbers, (float) getHeight() - fragment.snrBottomOffset - fragment.snrScale * snr - fragment.strokeWidth, blackTextPaint);

                            // A negative SNR matches no case and leaves colorPaint as it was: the
                            // previous bar's colour, or Paint's default black on the first bar.
                            if (intSnr >= 0 && intSnr < 15) colorPaint.setColor(turquoiseColor);
                            else if (intSnr >= 15 && intSnr < 20) colorPaint.setColor(brownishRedColor);
                            else if (intSnr >= 20 && intSnr < 25) colorPaint.setColor(darkLimeColor);
                            else if (intSnr >= 25 && intSnr < 30) colorPaint.setColor(darkPurpleColor);
                            else if (intSnr >= 30) colorPaint.setColor(brownColor);

                            // Each bar is twice verticalPadding wide, centred on leftBars; its top
                            // moves up snrScale pixels per SNR unit.
                            barRect.set(leftBars - fragment.verticalPadding, (float) getHeight() - fragment.legendBandTop - snr * fragment.snrScale, leftBars + fragment.verticalPadding, (float) getHeight() - fragment.barBottomOffset);
                            canvas.drawRect(barRect, colorPaint);
                            leftBars += fragment.lineSpacing;
                            leftNumbers += fragment.lineSpacing;
                            // The satellite count is drawn beside the satellite image on every
                            // pass of the loop, so it appears only when the list holds at least
                            // one non-null satellite.
                            canvas.drawText(String.valueOf(fragment.satellites.size()), satelliteBitmap.getWidth(), (float) satelliteBitmap.getHeight() + fragment.zeroBarX, barsPaint);
                        }
                    } catch (Exception e) {
                        Log.i("ArrayList Error", "index out of bounds");
                    }
                }
                // Posts the frame; the loop then starts the next one with no pause between frames.
                unlockCanvasAndPost(canvas);
            }
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            // Lets the loop begin locking the canvas.
            surfaceReady = true;
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Stops drawing before the texture goes; returning true tells TextureView to release
            // the SurfaceTexture itself.
            surfaceReady = false;
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    }


    /**
     * Stores each new fix on the fragment; the draw thread reads it for the time boxes and to hide
     * the waiting text.
     */
    public static class LocationUpdateListener implements LocationListener {

        private WeakReference<SatelliteFragment> fragmentRef;

        public LocationUpdateListener(SatelliteFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onLocationChanged(Location location) {
            SatelliteFragment fragment = fragmentRef.get();
            if (fragment == null) return;
            // Only the latest fix is kept; each call replaces the previous one.
            fragment.lastLocation = location;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    }

    /**
     * Rebuilds the fragment's satellite list from GpsStatus on every third satellite-status event
     * and ignores other event types.
     */
    public static class GpsStatusCallback implements GpsStatus.Listener {

        private WeakReference<SatelliteFragment> fragmentRef;

        private GpsStatusCallback(SatelliteFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onGpsStatusChanged(int event) {
            SatelliteFragment fragment = fragmentRef.get();
            if (fragment == null) return;

            switch (event) {
                // Satellite Status
                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                    try {
                        if ((fragment.gpsEventCount % 3) == 0) {// the ( % 3) sets how often the satellite list is refreshed
                            // Obtain satellite information from the current GPS status
                            if (fragment.gpsStatus == null) {
                                // The first call gets a new GpsStatus; later calls pass the
                                // previous one so it is refilled instead of replaced.
                                fragment.gpsStatus = fragment.locationManager.getGpsStatus(null);
                            } else {
                                fragment.gpsStatus = fragment.locationManager.getGpsStatus(fragment.gpsStatus);
                            }
                            fragment.satelliteIterator = fragment.gpsStatus.getSatellites().iterator();
                            // Cleared just before refilling, so until the loop ends the draw
                            // thread can see a short or empty list.
                            fragment.satellites.clear();
                            while (fragment.satelliteIterator.hasNext()) {
                                fragment.currentSatellite = fragment.satelliteIterator.next();
                                fragment.satellites.add(fragment.currentSatellite);
                                fragment.satelliteIndex++;
                            }
                            // satelliteIndex counts satellites during the fill and goes back to
                            // zero afterwards.
                            fragment.satelliteIndex = 0;
                        }
                        // Counts every status event, refreshed or not, so refreshes happen at
                        // counts 0, 3, 6 and so on.
                        fragment.gpsEventCount++;
                    } catch (SecurityException e) {
                    }
                    break;
            }
        }

    }

}
