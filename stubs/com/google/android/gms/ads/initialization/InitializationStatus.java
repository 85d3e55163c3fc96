/* Stand-in for Google Mobile Ads, which cannot be had here: called members only; it serves no ad. */
package com.google.android.gms.ads.initialization;

import java.util.Map;

public interface InitializationStatus {
    Map<String, Object> getAdapterStatusMap();
}
