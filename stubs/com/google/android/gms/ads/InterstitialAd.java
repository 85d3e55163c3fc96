/* Stand-in for the older Google Mobile Ads interstitial, which cannot be had here: called members only; it
   serves no ad. */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private AdListener listener;
    private String adUnitId;

    public InterstitialAd(Context context) {}

    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }
    public void setAdListener(AdListener listener) { this.listener = listener; }

    /** No ad is served: the listener hears "no fill". */
    public void loadAd(AdRequest request) {
        // Runs synchronously here; the SDK calls back later.
        if (listener != null) listener.onAdFailedToLoad(LoadAdError.noFill());
    }

    public boolean isLoaded() { return false; }
    public void show() {}
}
