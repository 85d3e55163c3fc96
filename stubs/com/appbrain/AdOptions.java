/* Stand-in for the promo SDK front end, which cannot be had here: called members only; it serves no ad. */
package com.appbrain;

import android.location.Location;

import java.util.Date;
import java.util.Set;

/** Targeting options for promo placements. */
public class AdOptions {
    private static final AdOptions INSTANCE = new AdOptions();
    private final Builder persistentBuilder = new Builder();

    public static AdOptions getInstance() { return INSTANCE; }

    public Builder getPersistentBuilder() { return persistentBuilder; }

    public Date getDate() { return persistentBuilder.date; }

    public Location getLocation() { return persistentBuilder.location; }

    public Builder withBuilder(Builder builder) { return builder; }

    public static class Builder {
        private Date date;
        private Location location;

        public Builder setDate(Date date) { this.date = date; return this; }
        public Builder setLocation(Location location) { this.location = location; return this; }
        public AdOptions setKeywords(Set<String> keywords) { return INSTANCE; }
    }
}
