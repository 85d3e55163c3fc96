package util.math.sensor.filter;

/**
 * Low-pass filter for sensor readings: each call moves the smoothed value a fraction of the way
 * toward the new reading, so a small factor smooths heavily.
 */
public class Interpolation {

    /**
     * Returns current + factor * (target - current). original is the value before this step, which
     * the callers pass equal to current.
     */
    public static float interpolate(float target, float current, float factor, float original) {
        return current + factor * (target - current);
    }
}
