/* Stand-in for Google Mobile Ads, which cannot be had here: called members only; it serves no ad. */
package com.google.android.gms.ads;

import java.util.List;

public class RequestConfiguration {
    public static class Builder {
        /**
         * Ignores ids, unlike the SDK.
         */
        public Builder setTestDeviceIds(List<String> ids) { return this; }
        public RequestConfiguration build() { return new RequestConfiguration(); }
    }
}
