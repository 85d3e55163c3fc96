/* Stand-in for Google Mobile Ads, which cannot be had here: called members only; it serves no ad. */
package com.google.android.gms.ads;

import android.location.Location;

import java.util.Date;

public class AdRequest {
    public static class Builder {
        /**
         * Setters drop their values; the SDK's builder keeps them.
         */
        public Builder setGender(int gender) { return this; }
        public Builder addTestDevice(String deviceId) { return this; }
        public Builder setBirthday(Date birthday) { return this; }
        public Builder setLocation(Location location) { return this; }
        public AdRequest build() { return new AdRequest(); }
    }
}
