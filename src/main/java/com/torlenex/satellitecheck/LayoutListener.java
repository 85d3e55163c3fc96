package com.torlenex.satellitecheck;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * First layout of the older sky-plot screens: the compass strip and its bevel are hidden when they
 * would cover the satellite count, then the listener removes itself.
 */
public class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private final Activity activity;
    private final View satelliteCount;
    private final ViewTreeObserver observer;

    public LayoutListener(Activity activity, View satTypeKey, ViewGroup layout, View satelliteCount, ViewTreeObserver observer) {
        this.activity = activity;
        this.satelliteCount = satelliteCount;
        this.observer = observer;
    }

    @Override
    public void onGlobalLayout() {
        View compass = activity.findViewById(R.id.linear_compass);
        if (compass != null && satelliteCount != null && compass.getBottom() > satelliteCount.getTop()
                && compass.getTop() < satelliteCount.getBottom()) {
            compass.setVisibility(View.INVISIBLE);
            activity.findViewById(R.id.linear_compass_bevel).setVisibility(View.INVISIBLE);
        }
        if (observer.isAlive()) {
            observer.removeOnGlobalLayoutListener(this);
        }
    }
}
