/*
 * Computes the moon's phase and lit fraction for one date. The builder holds the date, which
 * defaults to the moment the builder was made. build() runs the commons-suncalc illumination
 * calculation and rescales its phase from degrees into the 0 to 1 lunation fraction. The resulting
 * object never changes.
 */
package app.astro;

import org.shredzone.commons.suncalc.MoonIllumination;

import java.util.Date;

/**
 * The moon's phase at a date: getPhase() is the fraction of the lunation (0 new, 0.25 first quarter,
 * 0.5 full, 0.75 last quarter), getFraction() the illuminated fraction, both from commons-suncalc.
 */
public class MoonPhase {
    private final double phase;
    private final double fraction;

    private MoonPhase(double phase, double fraction) {
        this.phase = phase;
        this.fraction = fraction;
    }

    public static Builder builder() {
        return new Builder();
    }

    public double getPhase() {
        return phase;
    }

    public double getFraction() {
        return fraction;
    }

    public static class Builder {
        private Date date = new Date();

        public Builder date(Date date) {
            this.date = date;
            return this;
        }

        public MoonPhase build() {
            // Example: a suncalc phase of -90 degrees gives (-90 + 180) / 360 = 0.25, first
            // quarter, and 0 gives 0.5, full. A phase of 180 gives 1, which % 1 folds back to 0,
            // so both ends of the range read as new moon.
            MoonIllumination illumination = MoonIllumination.compute().on(date).execute();
            // commons-suncalc gives the phase in degrees from -180 (new, waxing) through 0 (full) to 180 (new).
            return new MoonPhase(((illumination.getPhase() + 180) / 360) % 1, illumination.getFraction());
        }
    }
}
