/*
 * Small static helpers. interpolate moves a value part of the way toward a target, the string
 * helpers join two parts without a separator, and putInt writes a preference.
 */
package util.math.sensor.filter;

import android.content.SharedPreferences;

/**
 * Low-pass filter for sensor readings: each call moves the smoothed value a fraction of the way
 * toward the new reading, so a small factor smooths heavily. Also the small text and preference
 * helpers the older map screen calls under this name.
 */
public class Interpolation {

    /**
     * Returns current + factor * (target - current). original is the value before this step, which
     * the callers pass equal to current.
     */
    public static float interpolate(float target, float current, float factor, float original) {
        // Example: target 10, current 0 and factor 0.2 give 2. A second call from 2 gives 3.6,
        // closing a fifth of the remaining gap each time.
        return current + factor * (target - current);
    }

    /** The whole number followed by its unit, e.g. 270 and "°" give "270°". */
    public static String formatWithSuffix(int value, String suffix) {
        return value + suffix;
    }

    /** Saves an int preference at once. */
    public static void putInt(SharedPreferences preferences, String key, int value) {
        // commit() writes to disk on the calling thread before returning, unlike apply().
        preferences.edit().putInt(key, value).commit();
    }

    /** The label followed by the value. */
    public static String appendLabel(String label, String value) {
        // No separator is added, so the label must carry its own spacing or punctuation.
        return label + value;
    }
}
