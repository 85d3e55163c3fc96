/* Stand-in for Google Maps, a renderer that cannot be had here: called members only. It keeps what the app gives it
   (camera, markers, lines, tile overlays) and draws no map. */
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) { this.southwest = southwest; this.northeast = northeast; }

    public LatLng getCenter() {
        return new LatLng((southwest.latitude + northeast.latitude) / 2, (southwest.longitude + northeast.longitude) / 2);
    }

    public LatLngBounds including(LatLng point) {
        return new Builder().include(southwest).include(northeast).include(point).build();
    }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private double south = 90, north = -90, west = 180, east = -180;

        public Builder include(LatLng p) {
            south = Math.min(south, p.latitude); north = Math.max(north, p.latitude);
            west = Math.min(west, p.longitude); east = Math.max(east, p.longitude);
            return this;
        }

        /**
         * With nothing included, this builds a box whose south lies above its north, whereas the
         * real builder throws IllegalStateException.
         */
        public LatLngBounds build() { return new LatLngBounds(new LatLng(south, west), new LatLng(north, east)); }
    }
}
