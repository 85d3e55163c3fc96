/* Stand-in for the promo SDK front end, which cannot be had here: called members only; it serves no ad. */
package com.appbrain;

import android.content.Context;

public class AdService {
    public void setOptions(AdOptions options) {}

    /** No ad is served: reports that no interstitial was shown. */
    public boolean showInterstitial(Context context) { return false; }
}
