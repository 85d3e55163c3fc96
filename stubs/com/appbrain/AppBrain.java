/* Stand-in for the promo SDK front end, which cannot be had here: called members only; it serves no ad. */
package com.appbrain;

import android.content.Context;

public class AppBrain {
    private static final AdService ADS = new AdService();
    /**
     * Does nothing here; the SDK's init sets it up.
     */
    public static void init(Context context) {}

    public static AdService getAds() { return ADS; }
}
