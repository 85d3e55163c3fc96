/* Stand-in for Google Mobile Ads, which cannot be had here: called members only; it serves no ad. */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
