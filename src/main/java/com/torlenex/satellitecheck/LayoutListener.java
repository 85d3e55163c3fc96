/*
 * Corrects the sky-plot layout over several passes of a global layout listener. The object keeps
 * its state between passes: scaled makes the dial shrink at most once, and layoutPasses counts the
 * passes until the compass check and self-removal.
 */
package com.torlenex.satellitecheck;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import app.data.MapUtils;

/**
 * Layout of the older sky-plot screens, as the pager's sky page does it: a dial within 30 dp of the
 * key moves below it, the dial shrinks once in 10 dp steps until 120 dp are left above the
 * satellite count, and after four layout passes a compass strip that would overlap the dial is
 * hidden with its bevel; then the listener removes itself.
 */
public class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private final Activity activity;
    private final View satTypeKey;
    private final ViewGroup layout;
    private final View satelliteCount;
    private final ViewTreeObserver observer;
    private boolean scaled = false;
    private int layoutPasses = 0;

    public LayoutListener(Activity activity, View satTypeKey, ViewGroup layout, View satelliteCount, ViewTreeObserver observer) {
        this.activity = activity;
        this.satTypeKey = satTypeKey;
        this.layout = layout;
        this.satelliteCount = satelliteCount;
        this.observer = observer;
    }

    @Override
    public void onGlobalLayout() {
        View dial = layout.findViewById(R.id.surfaceView);
        // This compares the dial's top with the key's bottom, with a 30 dp minimum gap.
        if (dial.getTop() - satTypeKey.getBottom() < MapUtils.dpToPx(30.0f, activity)) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) dial.getLayoutParams();
            // Passing 0 removes the centring rule. The dial is then centred only across the width
            // and placed 30 dp below the key.
            params.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.addRule(RelativeLayout.BELOW, R.id.sat_type_key);
            params.topMargin = MapUtils.dpToPx(30.0f, activity);
            dial.setLayoutParams(params);
        }
        // setLayoutParams only requests a new layout. This gap is measured from the positions of
        // the current pass, and a move made above shows on a later pass.
        int gap = satelliteCount.getTop() - dial.getBottom();
        int step = MapUtils.dpToPx(10.0f, activity);
        if (!scaled && gap < MapUtils.dpToPx(120.0f, activity)) {
            // This rounds up the number of 10 dp steps. Example: at 2 px per dp the step is 20 px
            // and the target 240 px. A gap of 150 px gives (240 - 150 + 19) / 20 = 5 steps, so the
            // dial bitmap loses 100 px per side.
            int steps = (MapUtils.dpToPx(120.0f, activity) - gap + step - 1) / step;
            if (dial instanceof Satellites24) {
                Satellites24 view = (Satellites24) dial;
                // The new size is taken from the bitmap's height and used for both sides, so the
                // dial image is kept square.
                int size = view.backgroundBitmap.getHeight() - steps * step;
                view.backgroundBitmap = Bitmap.createScaledBitmap(view.backgroundBitmap, size, size, false);
                view.resetLayout();
            } else {
                Satellites view = (Satellites) dial;
                int size = view.backgroundBitmap.getHeight() - steps * step;
                view.backgroundBitmap = Bitmap.createScaledBitmap(view.backgroundBitmap, size, size, false);
                view.reset();
            }
            // Redraws the dial with its smaller bitmap.
            dial.invalidate();
            scaled = true;
        }
        // The first three passes only do the moves and scaling above, so the compass check waits
        // for positions that have settled.
        if (++layoutPasses < 4) {
            return;
        }
        View compass = activity.findViewById(R.id.linear_compass);
        // Any overlap hides both the compass strip and its bevel. INVISIBLE keeps their space in
        // the layout.
        if (compass.getTop() < dial.getBottom()) {
            compass.setVisibility(View.INVISIBLE);
            activity.findViewById(R.id.linear_compass_bevel).setVisibility(View.INVISIBLE);
        }
        // The observer stored at construction may have been replaced. Removing a listener from a
        // dead observer throws, so the removal is skipped in that case.
        if (observer.isAlive()) {
            observer.removeOnGlobalLayoutListener(this);
        }
    }
}
