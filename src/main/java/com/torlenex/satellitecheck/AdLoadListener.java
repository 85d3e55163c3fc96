/*
 * Banner listener that swaps between a loaded banner and the screen's promo image. The activity
 * must contain an ad_image view, because each callback looks it up and changes it directly.
 */
package com.torlenex.satellitecheck;

import android.app.Activity;
import android.view.View;

/**
 * Banner listener of the older screens: while no banner is served their built-in promo image
 * (ad_image) stays in the ad area; a loaded banner hides it.
 */
public class AdLoadListener extends com.google.android.gms.ads.AdListener {
    private final Activity activity;

    public AdLoadListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onAdLoaded() {
        activity.findViewById(R.id.ad_image).setVisibility(View.GONE);
    }

    @Override
    public void onAdFailedToLoad(com.google.android.gms.ads.LoadAdError error) {
        // Shows the image again, even if an earlier banner had hidden it.
        activity.findViewById(R.id.ad_image).setVisibility(View.VISIBLE);
    }
}
