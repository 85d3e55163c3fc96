package com.torlenex.satellitecheck;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ScrollView;

public class MyScrollView extends ScrollView {

    public View screenshotImageView;
    public float startAlpha = 0;
    public int scrollOffset = 0;
    public int fadeRange;

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Alpha follows the scroll offset linearly across fadeRange px. Example: t = fadeRange / 2
        // gives 0.5. A fling past the range in one step still ends at the full value.
        if (t >= 0) {
            // fade the view in step with the scroll position
            float nextAlpha = ((float) Math.min(t, fadeRange) * 1) / fadeRange;
            Animation fadeMap = new AlphaAnimation(startAlpha, nextAlpha);
            // A zero-length animation with fillAfter applies the new alpha at once and keeps it
            // after scrolling past the range.
            fadeMap.setDuration(0);
            fadeMap.setFillAfter(true);
            screenshotImageView.startAnimation(fadeMap);

        }
    }

}
