/* Stand-in for the Google Maps v1 add-on (com.google.android.maps), whose service is shut down: called members
   only; it draws no map tiles, only the overlays and child views, placed by Web Mercator. */
package com.google.android.maps;

/** A position in microdegrees. */
public class GeoPoint {
    private final int latitudeE6;
    private final int longitudeE6;

    public GeoPoint(int latitudeE6, int longitudeE6) {
        this.latitudeE6 = latitudeE6;
        this.longitudeE6 = longitudeE6;
    }

    public int getLatitudeE6() { return latitudeE6; }
    public int getLongitudeE6() { return longitudeE6; }
}
