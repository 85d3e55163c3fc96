/* Stand-in for Google Mobile Ads, which cannot be had here: called members only; it serves no ad. */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    /** Error code the SDK reports when it has no ad to serve. */
    public static final int ERROR_CODE_NO_FILL = 3;

    public LoadAdError(int code, String message) { super(code, message); }

    public static LoadAdError noFill() { return new LoadAdError(ERROR_CODE_NO_FILL, "No ad (stand-in)"); }
}
