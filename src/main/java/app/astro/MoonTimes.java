/*
 * Finds moonrise and moonset at one place for a 24-hour window. The builder collects a date, which
 * defaults to the builder's creation time, and a position, then runs the commons-suncalc search.
 * The library's result is copied into plain Date values, and an absent rise or set stays null.
 */
package app.astro;

import java.util.Date;

/**
 * Moonrise and moonset in the 24 hours from a date at a place, computed by commons-suncalc.
 * getRise() and getSet() are null when the moon does not rise or set in that window.
 */
public class MoonTimes {
    private final Date rise;
    private final Date set;

    private MoonTimes(Date rise, Date set) {
        this.rise = rise;
        this.set = set;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Date getRise() {
        return rise;
    }

    public Date getSet() {
        return set;
    }

    public static class Builder {
        private Date date = new Date();
        /**
         * These stay 0, 0 unless location() is called, so the times are then computed for that
         * point.
         */
        private double latitude, longitude;

        public Builder date(Date date) {
            this.date = date;
            return this;
        }

        public Builder location(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
            return this;
        }

        public MoonTimes build() {
            // oneDay() limits the search to the 24 hours starting at date, so an event just
            // outside that window comes back as null.
            org.shredzone.commons.suncalc.MoonTimes times = org.shredzone.commons.suncalc.MoonTimes.compute()
                    .on(date).at(latitude, longitude).oneDay().execute();
            // Each library time is turned into a Date through its instant. The null check keeps
            // "no rise" and "no set" as null instead of calling toInstant on nothing.
            return new MoonTimes(times.getRise() == null ? null : Date.from(times.getRise().toInstant()),
                    times.getSet() == null ? null : Date.from(times.getSet().toInstant()));
        }
    }
}
