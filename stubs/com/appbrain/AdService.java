/* Stand-in for the promo SDK front end, which cannot be had here: called members only; it serves no ad. */
package com.appbrain;

import android.content.Context;

public class AdService {
    private AdOptions options;

    public void setOptions(AdOptions options) { this.options = options; }

    public AdOptions getOptions() { return options; }

    /** No ad is served: reports that no interstitial was shown. */
    public boolean showInterstitial(Context context) { return false; }
}
