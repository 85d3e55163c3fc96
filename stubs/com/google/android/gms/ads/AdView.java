/* Stand-in for Google Mobile Ads, which cannot be had here: called members only; it serves no ad. */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdListener listener;

    public AdView(Context context) { super(context); }

    public void setAdUnitId(String adUnitId) {}
    public void setAdSize(AdSize adSize) {}
    public void setAdListener(AdListener listener) { this.listener = listener; }

    /** No ad is served: the listener hears "no fill". */
    public void loadAd(AdRequest request) {
        // Called at once here; the SDK reports load results later, asynchronously.
        if (listener != null) listener.onAdFailedToLoad(LoadAdError.noFill());
    }

    public void pause() {}
    public void resume() {}
    public void destroy() {}
}
