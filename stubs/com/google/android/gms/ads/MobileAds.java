/* Stand-in for Google Mobile Ads, which cannot be had here: called members only; it serves no ad. */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;
import java.util.Map;

public class MobileAds {
    public static void setRequestConfiguration(RequestConfiguration configuration) {}

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        if (listener != null) {
            // Answered at once with no adapters; the SDK answers later, listing its adapters.
            listener.onInitializationComplete(new InitializationStatus() {
                @Override
                public Map<String, Object> getAdapterStatusMap() { return Collections.emptyMap(); }
            });
        }
    }
}
