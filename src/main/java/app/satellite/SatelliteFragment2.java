/*
 * Shows a continuously redrawn screen with the UTC and local time of the latest GPS fix and one
 * color-coded bar per satellite for its signal strength (C/N0 in dB-Hz, labelled SNR), drawn into
 * a TextureView from its own thread. onCreate converts every layout size from dp to pixels and
 * builds the SkyView and its two update sources. onResume applies the theme, starts the render
 * thread and registers for GPS locations and GNSS status, and onPause undoes all three. The
 * listeners write the newest Location and every third GnssStatus into fragment fields, which
 * SkyView.run reads on each frame along with the dimensions and labels. The callbacks and the view
 * hold the fragment only through WeakReferences.
 */
package app.satellite;

import android.annotation.TargetApi;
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
import android.location.GnssStatus;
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

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.data.MapUtils;

import com.torlenex.satellitecheck.MainPagerActivity;
import com.torlenex.satellitecheck.R;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;


/**
 * Fragment showing UTC and local time of the latest GPS fix and a bar graph of
 * the signal-to-noise ratio of each satellite, drawn continuously on a SkyView.
 */

@TargetApi(24)
public class SatelliteFragment2 extends Fragment {
	
	private LocationManager locationManager;
	private LocationListener locationListener;
    private SatelliteStatusCallback satelliteCallback;
	private SkyView skyView;
	/**
	 * Newest fix from LocationUpdateListener; null until the first one arrives, and while null
	 * run() shows waitingText instead of the time boxes.
	 */
	private Location location;

    /**
     * 1 for the light theme, 0 for any other theme_pref value; set in onResume and read by the
     * render thread to choose filled boxes or outlined ones.
     */
    private int lightTheme = 1;
    private int satelliteCount = 0;
    /**
     * Counts GNSS status callbacks so that only every third one replaces gnssStatus.
     */
    public int updateCount = 0;
    /**
     * Latest kept status that run() draws bars from; null until the first callback, and while null
     * no bars are drawn.
     */
    private GnssStatus gnssStatus;
    private float viewWidth;
	private float viewHeight;
	/**
	 * Top-left corner of the moving arrow bitmap in pixels; run() walks it clockwise around the
	 * view edge one step per frame.
	 */
	private float arrowX = 0;
	private float arrowY = 0;
	private Bitmap arrowUp;
	private Bitmap arrowDown;
	private Bitmap arrowLeft;
	private Bitmap arrowRight;
	/**
	 * Null until the first frame, which starts at (0,0) and so picks arrowRight.
	 */
	private Bitmap currentArrow;
    private String utcLabel;
    private String localLabel;
    private String keyLabel;
    private String satelliteIdLabel;
    private String snrLabel;
    private String waitingText;
    /**
     * Rebuilt by run() on every frame from the current view size.
     */
    private RectF utcBox;
    private RectF localBox;
    private RectF snrBox;
    private RectF skyBox;

    /**
     * Pixel sizes converted from dp in onCreate; SkyView.run uses them as offsets from the view
     * edges, so the layout scales with screen density rather than with view size.
     */
    private int sideMargin;
    private int gridStep;
    private int cornerRadius;
    private int labelOffset;
    private int barOffsetLarge;
    private int barOffsetMedium;
    private int barOffsetSmall;
    private int barOffsetMinor;
    private int lineHeight;
    private int bottomInset;
    private int titleTextSize;
    private int bottomBarTop;
    private int bottomBarOffset;
    private int bottomBarBottom;
    private int smallPadding;
    private int labelTextSize;
    private int barTextSize;
    private int barTextInset;
    private int iconSize;
    private int barBaseOffset;
    private int barBottomInset;
    private int strokeWidth;
    private int thinPadding;
    private int boxInset;
    private int bottomPadding;
    private int scrollDistance;
    private int lineWidth;
    private int barScale;
    private int timeBoxBottom;
    private int utcDateY;
    private int localBoxTop;
    private int localBoxBottom;
    private int localLabelY;
    private int localDateY;
    private int snrBoxTop;
    private int skyTop;
    private int barBottom;
    private int barTop;
    private int barLabelY;
    private int snrLabelY;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


         // Without an attached activity onCreate returns here, leaving skyView and every other
         // field unset.
         Context ctx = this.getActivity();
         if (ctx == null){return;}

        // These conversions must come before the SkyView constructor below, which reads lineHeight
        // and lineWidth to size its paints.
        sideMargin = MapUtils.dpToPx(10.5f, ctx);
        gridStep = MapUtils.dpToPx(53.3f, ctx);
        cornerRadius = MapUtils.dpToPx(13.3f, ctx);
        labelOffset = MapUtils.dpToPx(186.7f, ctx);
        barOffsetLarge = MapUtils.dpToPx(160f, ctx);
        barOffsetMedium = MapUtils.dpToPx(133.3f, ctx);
        barOffsetSmall = MapUtils.dpToPx(106.7f, ctx);
        barOffsetMinor = MapUtils.dpToPx(80f, ctx);
        lineHeight = MapUtils.dpToPx(26.7f, ctx);
        bottomInset = MapUtils.dpToPx(3.3f, ctx);
        titleTextSize = MapUtils.dpToPx(18.7f, ctx);
        bottomBarTop = MapUtils.dpToPx(33.3f, ctx);
        bottomBarOffset = MapUtils.dpToPx(20f, ctx);
        bottomBarBottom = MapUtils.dpToPx(52f, ctx);
        smallPadding = MapUtils.dpToPx(10f, ctx);
        labelTextSize = MapUtils.dpToPx(14.7f, ctx);
        barTextSize = MapUtils.dpToPx(23.3f, ctx);
        barTextInset = MapUtils.dpToPx(36.7f, ctx);
        iconSize = MapUtils.dpToPx(17.3f, ctx);
        barBaseOffset = MapUtils.dpToPx(54f, ctx);
        barBottomInset = MapUtils.dpToPx(55.3f, ctx);
        strokeWidth = MapUtils.dpToPx(2f, ctx);
        thinPadding = MapUtils.dpToPx(2.7f, ctx);
        boxInset = MapUtils.dpToPx(6.7f, ctx);
        bottomPadding = MapUtils.dpToPx(7.3f, ctx);
        scrollDistance = MapUtils.dpToPx(114.7f, ctx);
        lineWidth = MapUtils.dpToPx(1.3f, ctx);
        barScale = MapUtils.dpToPx(5.3f, ctx);
        timeBoxBottom = MapUtils.dpToPx(60f, ctx);
        utcDateY = MapUtils.dpToPx(50.7f, ctx);
        localBoxTop = MapUtils.dpToPx(66.7f, ctx);
        localBoxBottom = MapUtils.dpToPx(120f, ctx);
        localLabelY = MapUtils.dpToPx(86.7f, ctx);
        localDateY = MapUtils.dpToPx(110f, ctx);
        snrBoxTop = MapUtils.dpToPx(126.7f, ctx);
        skyTop = MapUtils.dpToPx(130.7f, ctx);
        barBottom = MapUtils.dpToPx(183.3f, ctx);
        barTop = MapUtils.dpToPx(166.7f, ctx);
        snrLabelY = MapUtils.dpToPx(152f, ctx);
        barLabelY = MapUtils.dpToPx(196.7f, ctx);


		// The cast requires the hosting activity to be a MainPagerActivity; the view keeps only a
		// weak reference back to this fragment.
		skyView = new SkyView((MainPagerActivity)this.getActivity(), this);
		viewWidth = skyView.getWidth();
		viewHeight = skyView.getHeight();
        utcLabel = getResources().getString(R.string.utc_gmt);
        localLabel = getResources().getString(R.string.local_time);
        keyLabel = getResources().getString(R.string.key);
        satelliteIdLabel = getResources().getString(R.string.satellite_id);
        snrLabel = getResources().getString(R.string.signal_to_noise_ratio);
        waitingText = getResources().getString(R.string.waiting_for_satellite);

		locationManager = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);
		// The listener holds this fragment weakly, so an update arriving after the fragment is
		// collected is dropped.
		locationListener = new LocationUpdateListener(this);
		// Keeps the display awake while this view is shown.
		skyView.setKeepScreenOn(true);

		// One bitmap per direction for the border arrow; run() compares currentArrow against these
		// with equals to decide which way to move it.
		arrowUp = BitmapFactory.decodeResource(getResources(), R.drawable.v_up_bar);
		arrowDown = BitmapFactory.decodeResource(getResources(), R.drawable.v_down_bar);
		arrowLeft = BitmapFactory.decodeResource(getResources(), R.drawable.v_left_bar);
		arrowRight = BitmapFactory.decodeResource(getResources(), R.drawable.v_right_bar);

        // GnssStatus.Callback exists only from API 24 (N), so the callback is created, registered
        // and unregistered only behind this same check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            satelliteCallback = new SatelliteStatusCallback(this);
        }
	}


	@Override
	public void onPause() {
		super.onPause();
		// Stops location, GNSS and rendering together; skyView.stop() blocks until the render
		// thread leaves its loop, so no frame is drawn after the fragment pauses.
		locationManager.removeUpdates(locationListener);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locationManager.unregisterGnssStatusCallback(satelliteCallback);
        }
		skyView.stop();
	}

	/**
	 * Receives GNSS status updates and, on every third call, hands the status to the fragment for
	 * the render thread to draw.
	 */
	public static class SatelliteStatusCallback extends GnssStatus.Callback {

        private WeakReference<SatelliteFragment2> fragmentRef;

        public SatelliteStatusCallback(SatelliteFragment2 fragment) {
            fragmentRef = new WeakReference<SatelliteFragment2>(fragment);
        }

        @Override
        public void onStarted() {
        }

        @Override
        public void onStopped() {
        }

        @Override
        public void onFirstFix(int ttffMillis) {
        }

        @Override
        public void onSatelliteStatusChanged(GnssStatus status) {
            // If the fragment has been collected the update is ignored.
            final SatelliteFragment2 satelliteFragment = fragmentRef.get();
            if (satelliteFragment == null) {
                return;
            }
            try {
                // With updateCount at 0, 1, 2, 3, 4 only calls 0 and 3 store the status, so the
                // bars change on every third callback.
                if (satelliteFragment.updateCount % 3 == 0) {
                    satelliteFragment.gnssStatus = status;
                    satelliteFragment.satelliteCount = status.getSatelliteCount();

                    satelliteFragment.satelliteCount = 0;
                }
                satelliteFragment.updateCount++;
            } catch (SecurityException e) {}
        }
    }
	

	@Override
	public void onResume() {
		super.onResume();
		// Frames read the theme colors each time they draw, so values set below show from the next
		// frame after they are assigned.
		skyView.start();
		Context ctx = this.getActivity();
        if (ctx == null){return;}
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
        // A missing preference counts as light; any other stored value selects the dark branch.
        String theme = sp.getString("theme_pref", "light");
        if (theme.equals("light")) {
            lightTheme = 1;
            skyView.creamColor = ContextCompat.getColor(ctx, R.color.cream);
            skyView.blackColor = Color.BLACK;
            skyView.labelPaint.setColor(skyView.creamColor);
            skyView.textPaint.setColor(skyView.blackColor);
            skyView.satelliteIcon = BitmapFactory.decodeResource(getResources(), R.drawable.satellite1);
        } else {
            // In the dark theme creamColor holds the black color resource and blackColor holds
            // white, so every fill and text drawn with these fields swaps its shade.
            lightTheme = 0;
            skyView.creamColor = ContextCompat.getColor(ctx, R.color.black);
            skyView.blackColor = Color.WHITE;
            skyView.labelPaint.setColor(Color.BLACK);
            skyView.textPaint.setColor(ContextCompat.getColor(ctx, R.color.cream));
            skyView.satelliteIcon = BitmapFactory.decodeResource(getResources(), R.drawable.satellite1_white);
        }
		try {
			// Asks for GPS fixes at most every 500 ms with no minimum distance; any exception,
			// such as SecurityException without location permission, is swallowed, so the view
			// keeps drawing the waiting text.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 0, locationListener);
		} catch (Exception e) {}
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                locationManager.registerGnssStatusCallback(satelliteCallback);
            } catch (SecurityException e) {}
        }
	}

	/**
	 * Stores each new GPS fix on the fragment; the render thread picks it up on its next frame.
	 */
	public static class LocationUpdateListener implements LocationListener {

        private WeakReference<SatelliteFragment2> fragmentRef;

        public LocationUpdateListener(SatelliteFragment2 fragment) {
            fragmentRef = new WeakReference<SatelliteFragment2>(fragment);
        }

		@Override
		public void onLocationChanged(Location location) {
            final SatelliteFragment2 satelliteFragment = fragmentRef.get();
            if (satelliteFragment == null) {
                return;
            }
			satelliteFragment.location = location;
		}


		@Override
		public void onProviderDisabled(String arg0) {}

		@Override
		public void onProviderEnabled(String arg0) {}

		@Override
		public void onStatusChanged(String arg0, int arg1, Bundle arg2) {}
		
	}
	
	
	@Override
	public void onStop() {
		super.onStop();
	    // Only location updates are removed here; the GNSS callback and the render thread are
	    // stopped in onPause, which runs before onStop.
	    locationManager.removeUpdates(locationListener);
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
    	// Returns the SkyView built in onCreate instead of inflating a layout, so this fragment's
    	// view is always that one instance.
    	return skyView;
    	
	}
	
	
	
	@Override
	public void onDestroyView() {
	    super.onDestroyView();
	}

	
	@Override
	public void setMenuVisibility(final boolean visible) {
	    super.setMenuVisibility(visible);
	}
	
	
    
	/**
	 * Draws every frame on a background thread into its own TextureView surface; the surface
	 * callbacks flag when drawing is possible, and start and stop control the thread's loop.
	 */
	public static class SkyView extends TextureView implements Runnable, TextureView.SurfaceTextureListener{

		private Thread renderThread = null;
		/**
		 * Volatile so the loop in run() sees stop() clearing it from another thread.
		 */
		private volatile boolean running = false;
		/**
		 * Set and cleared by the SurfaceTexture callbacks; run() draws nothing while it is false.
		 */
		private volatile boolean surfaceReady = false;
		private WeakReference<SatelliteFragment2> fragmentRef;
		/**
		 * Box fill and label color; onResume reassigns it, blackColor, the paint colors and the
		 * icon from the fragment to match the theme.
		 */
		private int creamColor;
		private Bitmap satelliteIcon;
		private int purpleColor;
		private int limeColor;
		private int redBrownColor;
		private int brownColor;
		private int turquoiseColor;
		private int redColor;
		private Paint strokePaint;
		private Paint textPaint;
		private Paint labelPaint;

        private Paint fillPaint;
        private int blackColor;
        /**
         * Reused for the waiting text; each frame copies labelPaint or textPaint into it according
         * to the theme.
         */
        private TextPaint layoutPaint;



        /**
         * Blocks the caller until run() notices running is false and finishes its current frame.
         * Must follow start, which sets renderThread.
         */
        public void stop(){
			running = false;
			try {
				renderThread.join();
			} catch (InterruptedException e) {
				// An interrupt while waiting is only logged; renderThread is still cleared below
				// so the next start() makes a new thread.
				e.printStackTrace();
			}
			renderThread = null;
		}


		public void start(){
			// running is set before the thread starts so its loop does not exit at once; each call
			// makes a fresh Thread because a finished one cannot be restarted.
			running=true;
			renderThread = new Thread(this);
			renderThread.start();
		}
		
		
		@Override
		public void run() {
			
			// The fragment is fetched once per thread start; if it was already collected the
			// thread ends without drawing.
			SatelliteFragment2 satelliteFragment = fragmentRef.get();
			if (satelliteFragment == null){return;}

			
			while(running){
				// Until onSurfaceTextureAvailable fires, the loop spins here without drawing.
				if (!surfaceReady){ continue; }
				Canvas canvas = lockCanvas();
				// lockCanvas returns null when the surface cannot be locked; that frame is skipped
				// and retried.
				if (canvas == null){continue;}
				// Clears to opaque black so nothing from the previous frame remains.
				canvas.drawARGB(255, 0, 0, 0);

                // Both choices give cream text: labelPaint is cream in the light theme and
                // textPaint is cream in the dark one.
                if (satelliteFragment.lightTheme == 1){
                    layoutPaint.set(labelPaint);
                } else {
                    layoutPaint.set(textPaint);
                }

                if (satelliteFragment.location == null){
                    // The layout is built each frame at the full view width; the translate below
                    // starts it at the horizontal center, smallPadding down, and the reverse
                    // translate restores the origin for the rest of the frame.
                    StaticLayout sl = new StaticLayout(satelliteFragment.waitingText, layoutPaint, getWidth(), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
                    canvas.translate(getWidth() / 2, satelliteFragment.smallPadding);
                    sl.draw(canvas);
                    canvas.translate(-getWidth() / 2, -satelliteFragment.smallPadding);
                }

				/* move the arrow clockwise along the border of the canvas, turning at the corners */
				if (satelliteFragment.arrowX == 0 && satelliteFragment.arrowY <= 0){
					// At the top-left corner the arrow turns right and y is pinned to 0; the first
					// frame lands here because arrowX and arrowY start at 0.
					satelliteFragment.currentArrow = satelliteFragment.arrowRight;
					satelliteFragment.arrowY = 0;
				} else if (satelliteFragment.arrowX >= getWidth() - satelliteFragment.strokeWidth && satelliteFragment.arrowY <= 0){
					// At the right edge the arrow turns down and restarts scrollDistance above its
					// current y, so it slides in from above the top; x is pinned to width -
					// thinPadding, which the next corner test compares with ==.
					satelliteFragment.currentArrow = satelliteFragment.arrowDown;
					satelliteFragment.arrowY = satelliteFragment.arrowY - satelliteFragment.scrollDistance;
					satelliteFragment.arrowX = getWidth() - satelliteFragment.thinPadding;
				} else if (satelliteFragment.arrowX == getWidth() - satelliteFragment.thinPadding && satelliteFragment.arrowY >= getHeight()){
					// Past the bottom edge it turns left, re-entering from the right edge with y
					// pinned to height - thinPadding for the next == test.
					satelliteFragment.currentArrow = satelliteFragment.arrowLeft;
					satelliteFragment.arrowX = getWidth();
					satelliteFragment.arrowY = getHeight() - satelliteFragment.thinPadding;
				} else if (satelliteFragment.arrowX <= 0 && satelliteFragment.arrowY == getHeight() - satelliteFragment.thinPadding){
					// Past the left edge it turns up, restarting scrollDistance below the view at
					// x 0, and the top-left test catches it once y reaches 0 or less.
					satelliteFragment.currentArrow = satelliteFragment.arrowUp;
					satelliteFragment.arrowY = getHeight() + satelliteFragment.scrollDistance;
					satelliteFragment.arrowX = 0;
				}
				// The turn tests run before this step. If lineHeight were 80 px and width -
				// strokeWidth were 1074 px, x goes 80, 160, …, 1040, 1120, and the frame after
				// 1120 turns the arrow down.
				if (satelliteFragment.currentArrow.equals(satelliteFragment.arrowRight)){
					satelliteFragment.arrowX = satelliteFragment.arrowX + satelliteFragment.lineHeight;
				} else if (satelliteFragment.currentArrow.equals(satelliteFragment.arrowDown)){
					satelliteFragment.arrowY = satelliteFragment.arrowY + satelliteFragment.lineHeight;
				} else if (satelliteFragment.currentArrow.equals(satelliteFragment.arrowLeft)){
					satelliteFragment.arrowX = satelliteFragment.arrowX - satelliteFragment.lineHeight;
				} else {
					satelliteFragment.arrowY = satelliteFragment.arrowY - satelliteFragment.lineHeight;
				}
				canvas.drawBitmap(satelliteFragment.currentArrow, satelliteFragment.arrowX, satelliteFragment.arrowY, null);



				if (satelliteFragment.location != null){
					// Location time is UTC milliseconds since the epoch; the same Date is
					// formatted twice, first in GMT for the UTC box and then in the device zone.
					Date date = new Date(satelliteFragment.location.getTime());
					DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());
					// TimeZone.getTimeZone returns GMT for any ID it does not recognize, and that
					// zone is what the UTC box prints.
					df.setTimeZone(TimeZone.getTimeZone("BULYA_BABY"));

					textPaint.setTextAlign(Paint.Align.CENTER);
					textPaint.setTextSize(satelliteFragment.titleTextSize);

                    /* UTC */
					satelliteFragment.utcBox = new RectF(satelliteFragment.boxInset, satelliteFragment.boxInset, getWidth() - satelliteFragment.boxInset, satelliteFragment.timeBoxBottom);
					fillPaint.setColor(creamColor);
					fillPaint.setStrokeWidth(satelliteFragment.strokeWidth);
                    // The light theme fills the box before the text so the text sits on it; the
                    // dark theme strokes only a red outline after the text.
                    if (satelliteFragment.lightTheme == 1){
                        canvas.drawRoundRect(satelliteFragment.utcBox, satelliteFragment.cornerRadius, satelliteFragment.cornerRadius, fillPaint);
                    }
					canvas.drawText(satelliteFragment.utcLabel, getWidth()/2, satelliteFragment.lineHeight, textPaint);
					canvas.drawText(df.format(date), getWidth()/2, satelliteFragment.utcDateY, textPaint);
                    if (satelliteFragment.lightTheme == 0){
                        canvas.drawRoundRect(satelliteFragment.utcBox, satelliteFragment.cornerRadius, satelliteFragment.cornerRadius, strokePaint);
                    }


                    /* Local */
					df.setTimeZone(TimeZone.getDefault());

					satelliteFragment.localBox = new RectF(satelliteFragment.boxInset, satelliteFragment.localBoxTop, getWidth() - satelliteFragment.boxInset, satelliteFragment.localBoxBottom);
                    if (satelliteFragment.lightTheme == 1){
                        canvas.drawRoundRect(satelliteFragment.localBox, satelliteFragment.cornerRadius, satelliteFragment.cornerRadius, fillPaint);
                    }

					canvas.drawText(satelliteFragment.localLabel, getWidth()/2, satelliteFragment.localLabelY, textPaint);
					canvas.drawText(df.format(date), getWidth()/2, satelliteFragment.localDateY, textPaint);

                    if (satelliteFragment.lightTheme == 0){
                        canvas.drawRoundRect(satelliteFragment.localBox, satelliteFragment.cornerRadius, satelliteFragment.cornerRadius, strokePaint);
                    }
				}

				// The red rounded rect and the cream one inset inside it leave a red rim about
				// sideMargin - boxInset wide around the lower area.
				fillPaint.setColor(redColor);
				satelliteFragment.snrBox = new RectF(satelliteFragment.boxInset,satelliteFragment.snrBoxTop,getWidth() - satelliteFragment.boxInset,getHeight() - satelliteFragment.bottomInset);
				canvas.drawRoundRect(satelliteFragment.snrBox,  satelliteFragment.cornerRadius, satelliteFragment.cornerRadius, fillPaint);
				fillPaint.setStrokeWidth(0);
				fillPaint.setColor(creamColor);
				satelliteFragment.skyBox = new RectF(satelliteFragment.sideMargin,satelliteFragment.skyTop,getWidth()-satelliteFragment.sideMargin,getHeight()-satelliteFragment.bottomPadding);
				canvas.drawRoundRect(satelliteFragment.skyBox, satelliteFragment.cornerRadius, satelliteFragment.cornerRadius, fillPaint);


				/* Draw the horizontal grid lines */
				textPaint.setAlpha(50);
				// Alpha 50 fades the grid; it is restored to 255 below before any text uses
				// textPaint.
				textPaint.setStrokeWidth(satelliteFragment.lineWidth/2);
				// Starts at the bottom edge and steps up by gridStep, stopping before skyTop, so
				// no grid line is drawn above the sky box's top.
				for (int i = getHeight(); i > satelliteFragment.skyTop; i = i - satelliteFragment.gridStep){
					canvas.drawLine(satelliteFragment.cornerRadius, i, getWidth() - satelliteFragment.cornerRadius, i, textPaint);
				}




				Paint rectPaint = new Paint();
				rectPaint.setColor(turquoiseColor);
				textPaint.setAlpha(255);


				/* Draw the color key for the signal-to-noise ranges */
				textPaint.setTextSize(satelliteFragment.labelTextSize);
				textPaint.setTypeface(Typeface.DEFAULT_BOLD);
				// textPaint is still center aligned here, so the key label is centered labelOffset
				// from the right edge, just left of the swatches.
				canvas.drawText(satelliteFragment.keyLabel, getWidth() - satelliteFragment.labelOffset, satelliteFragment.barBottom, textPaint);
				// Left alignment from here on makes each range number start at its swatch's left
				// edge.
				textPaint.setTextAlign(Paint.Align.LEFT);

				Rect r = new Rect();
				// Five swatches run from width - barOffsetLarge to width - lineHeight; their
				// colors and the numbers 0, 15, 20, 25, 30 must match the thresholds that color
				// each satellite bar below.
				r.set(getWidth() - satelliteFragment.barOffsetLarge,satelliteFragment.barTop,getWidth() - satelliteFragment.barOffsetMedium,satelliteFragment.barBottom);
				canvas.drawRect(r, rectPaint);
				canvas.drawText("0", getWidth() - satelliteFragment.barOffsetLarge, satelliteFragment.barLabelY, textPaint);

				rectPaint.setColor(redBrownColor);
				r.set(getWidth() - satelliteFragment.barOffsetMedium,satelliteFragment.barTop,getWidth() - satelliteFragment.barOffsetSmall,satelliteFragment.barBottom);
				canvas.drawRect(r, rectPaint);
				canvas.drawText("15", getWidth() - satelliteFragment.barOffsetMedium, satelliteFragment.barLabelY, textPaint);

				rectPaint.setColor(limeColor);
				r.set(getWidth() - satelliteFragment.barOffsetSmall,satelliteFragment.barTop,getWidth() - satelliteFragment.barOffsetMinor,satelliteFragment.barBottom);
				canvas.drawRect(r, rectPaint);
				canvas.drawText("20", getWidth() - satelliteFragment.barOffsetSmall, satelliteFragment.barLabelY, textPaint);

				rectPaint.setColor(purpleColor);
				r.set(getWidth() - satelliteFragment.barOffsetMinor,satelliteFragment.barTop,getWidth() - satelliteFragment.gridStep,satelliteFragment.barBottom);
				canvas.drawRect(r, rectPaint);
				canvas.drawText("25", getWidth() - satelliteFragment.barOffsetMinor, satelliteFragment.barLabelY, textPaint);

				rectPaint.setColor(brownColor);
				r.set(getWidth() - satelliteFragment.gridStep,satelliteFragment.barTop,getWidth() - satelliteFragment.lineHeight,satelliteFragment.barBottom);
				canvas.drawRect(r, rectPaint);
				canvas.drawText("30", getWidth() - satelliteFragment.gridStep, satelliteFragment.barLabelY, textPaint);



				/* Draw the horizontal line separating the skyview from the bar-graph */
				textPaint.setTextAlign(Paint.Align.CENTER);
				textPaint.setTextSize(satelliteFragment.titleTextSize);
				textPaint.setStrokeWidth(satelliteFragment.thinPadding);
				// Separator drawn gridStep above the bottom edge, thinPadding thick, with center
				// alignment restored for the SNR title.
				canvas.drawLine(satelliteFragment.cornerRadius, getHeight() - satelliteFragment.gridStep, getWidth() - satelliteFragment.cornerRadius, getHeight() - satelliteFragment.gridStep, textPaint);
				canvas.drawText(satelliteFragment.snrLabel, getWidth()/2, satelliteFragment.snrLabelY, textPaint);


				/* Draw the bigger bar at the bottom */
                RectF rectf = new RectF();
                // A filled band from bottomBarBottom to bottomBarOffset above the bottom, in
                // blackColor, which is black in the light theme and white in the dark one.
                rectf.set(satelliteFragment.cornerRadius, getHeight() - satelliteFragment.bottomBarBottom, getWidth() - satelliteFragment.cornerRadius, getHeight() - satelliteFragment.bottomBarOffset);
				fillPaint.setColor(blackColor);
				canvas.drawRect(rectf, fillPaint);

				/* Draw the round-edged rectangle behind the satellite ID label */
                rectf = new RectF();
				rectf.set(satelliteFragment.cornerRadius, getHeight() - satelliteFragment.bottomBarTop, getWidth() - satelliteFragment.cornerRadius, getHeight() - satelliteFragment.smallPadding);
				canvas.drawRoundRect(rectf, satelliteFragment.cornerRadius, satelliteFragment.cornerRadius, fillPaint);


				/* Draw the labels for the satellite bar graph */
				labelPaint.setTextSize(satelliteFragment.iconSize);
				// labelPaint contrasts with blackColor in both themes: cream on black when light,
				// black on white when dark.
				canvas.drawText(satelliteFragment.satelliteIdLabel, getWidth()/2, getHeight() - satelliteFragment.labelTextSize, labelPaint);
				textPaint.setTypeface(Typeface.DEFAULT_BOLD);
				canvas.drawBitmap(satelliteIcon, satelliteFragment.iconSize, satelliteFragment.barTop, null);
				


				 /**
				  * 
				  * Draw the satellite PRNs, SNR values and the graph bars in this section of the code.
				  * 
				  */
				RectF rect = new RectF();
				Paint rectPaint2 = new Paint();
				rectPaint2.setColor(redColor);
				rectPaint2.setTextSize(satelliteFragment.barTextSize);
				rectPaint2.setTypeface(Typeface.DEFAULT_BOLD);
				// Shadow offset by lineWidth in both axes in blackColor, so the red count stays
				// readable over the cream box.
				rectPaint2.setShadowLayer(satelliteFragment.lineWidth, satelliteFragment.lineWidth, satelliteFragment.lineWidth, blackColor);
				// Bar centers start barTextSize pixels from the left; PRN numbers are drawn at
				// coordinateY, barTextInset above the bottom, inside the band.
				float coordinateX = satelliteFragment.barTextSize;
				float coordinateY = getHeight() - satelliteFragment.barTextInset;
				Paint paint = new Paint();
				
				double columnSpan = getWidth() - satelliteFragment.lineHeight;
				// Number of bars that fit: the span divided by the bar pitch, rounded. With a 1080
				// px view and lineHeight 80 px, 1000 / 80 = 12.5 rounds to 13, so satellites after
				// the 13th are not drawn.
				int columnCount = (int) Math.round(columnSpan / satelliteFragment.lineHeight);
				
				if (satelliteFragment.gnssStatus != null){
					for (int i=0; i < satelliteFragment.gnssStatus.getSatelliteCount(); i++){
						if (i == columnCount){break;}
						try {
	                        int prn = satelliteFragment.gnssStatus.getSvid(i);
							// All operands are ints, so the division truncates: with height 1500,
							// barTextInset 110, barBottom 550, gridStep 160 and barScale 16, 680 /
							// 16 gives 42, not 42.5.
							float maxBarSize = (getHeight() - satelliteFragment.barTextInset - satelliteFragment.barBottom - satelliteFragment.gridStep)/satelliteFragment.barScale; // height of graph
							float snr = Math.round(satelliteFragment.gnssStatus.getCn0DbHz(i)); // snr rounded to a whole number
							// snrInt keeps the unclamped value so the printed number and bar color
							// show the real reading, while snr is capped at maxBarSize for the bar
							// height and number position.
							int snrInt = (int) snr;
							if (snr >= maxBarSize){snr = maxBarSize;}
							canvas.drawText("" + prn, coordinateX, coordinateY,labelPaint);
							// The value's baseline sits barBaseOffset + strokeWidth -
							// bottomBarBottom (4 dp) above the bar top, so it rides just over the
							// bar, centered by textPaint's alignment.
							canvas.drawText("" + snrInt, coordinateX, getHeight() - satelliteFragment.barBaseOffset - satelliteFragment.barScale * snr - satelliteFragment.strokeWidth, textPaint);
							
							// Values below 0 match no branch, so paint keeps the previous bar's
							// color, or Paint's default black for the first bar.
							if (snrInt >= 0 && snrInt < 15){
								paint.setColor(turquoiseColor);
							} else if (snrInt >= 15 && snrInt < 20){
								paint.setColor(redBrownColor);
							} else if (snrInt >= 20 && snrInt < 25){
								paint.setColor(limeColor);
							} else if (snrInt >= 25 && snrInt < 30){
								paint.setColor(purpleColor);
							} else if (snrInt >= 30){
								paint.setColor(brownColor);
							}
							// The bar is 2 × smallPadding wide, centered on coordinateX, running
							// from barBottomInset above the bottom up to snr × barScale above
							// bottomBarBottom.
							rect.set(coordinateX - satelliteFragment.smallPadding, getHeight() - satelliteFragment.bottomBarBottom - snr * satelliteFragment.barScale ,satelliteFragment.smallPadding + coordinateX,getHeight() - satelliteFragment.barBottomInset);
							canvas.drawRect(rect, paint);
							// The next bar sits lineHeight pixels to the right; this matches the
							// divisor used for columnCount.
							coordinateX = coordinateX + satelliteFragment.lineHeight;
							// The total satellite count from this status is drawn beside the
							// satellite icon, barOffsetLarge below the icon's height; it is
							// redrawn at the same spot once per listed satellite.
							canvas.drawText(String.valueOf(satelliteFragment.gnssStatus.getSatelliteCount()), satelliteIcon.getWidth(), satelliteIcon.getHeight()+satelliteFragment.barOffsetLarge, rectPaint2);
						} catch (Exception e) {
							// A failing lookup is logged and skipped; coordinateX advances only
							// after a successful draw, so the next satellite takes that column.
							Log.i("ArrayList Error", "index out of bounds");
						}
					}
				}

                // Posts the frame; every canvas taken by lockCanvas is released here before the
                // next one is locked.
                unlockCanvasAndPost(canvas);
			}
			
		} // run
		
		
		
		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture arg0, int arg1,
				int arg2) {
			// Lets run() begin drawing; the size arguments go unused because run() reads getWidth
			// and getHeight on each frame.
			surfaceReady=true;
			
		}
		
		
		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture arg0) {
			// run() stops locking the canvas; returning true lets the TextureView release the
			// SurfaceTexture itself.
			surfaceReady = false;
			return true;
		}
		
		
		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture arg0, int arg1,
				int arg2) {
			
		}
		
		
		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture arg0) {
			
		}


        /**
         * Colors start in the light-theme scheme; onResume reassigns creamColor, blackColor, the
         * paint colors and the icon to match the chosen theme.
         */
        private SkyView (Context context, SatelliteFragment2 satelliteFragment2){
            super(context);
            if (context == null){return;}


            fragmentRef = new WeakReference<SatelliteFragment2>(satelliteFragment2);
            creamColor = ContextCompat.getColor(context, R.color.cream);
            brownColor = ContextCompat.getColor(context, R.color.brown);
            purpleColor = ContextCompat.getColor(context, R.color.dark_purple);
            limeColor = ContextCompat.getColor(context, R.color.dark_lime);
            redBrownColor = ContextCompat.getColor(context, R.color.brownish_red);
            turquoiseColor = ContextCompat.getColor(context, R.color.turquoise);
            redColor = ContextCompat.getColor(context, R.color.red);
            blackColor = Color.BLACK;

            textPaint = new Paint();
            textPaint.setColor(blackColor);
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            textPaint.setTextSize(satelliteFragment2.lineHeight);

            labelPaint = new Paint();
            labelPaint.setColor(creamColor);
            labelPaint.setTypeface(Typeface.DEFAULT_BOLD);
            labelPaint.setTextSize(satelliteFragment2.lineHeight);
            labelPaint.setTextAlign(Paint.Align.CENTER);

            strokePaint = new Paint();
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setColor(Color.RED);
            // Red outline used for the time boxes in the dark theme.
            strokePaint.setStrokeWidth(satelliteFragment2.lineWidth/2);

            fillPaint = new Paint();
            layoutPaint = new TextPaint();


            satelliteIcon = BitmapFactory.decodeResource(getResources(), R.drawable.satellite1);
            // Registers this view for its own surface callbacks, which drive surfaceReady.
            setSurfaceTextureListener(this);
        }

	} // SkyView Class

} // end class
