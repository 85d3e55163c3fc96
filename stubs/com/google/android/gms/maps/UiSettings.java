/* Stand-in for Google Maps, a renderer that cannot be had here: called members only. It keeps what the app gives it
   (camera, markers, lines, tile overlays) and draws no map. */
package com.google.android.gms.maps;

public final class UiSettings {
    /**
     * These setters are ignored here, whereas the real map applies them to its controls.
     */
    public void setCompassEnabled(boolean enabled) {}
    public void setMapToolbarEnabled(boolean enabled) {}
    public void setMyLocationButtonEnabled(boolean enabled) {}
    public void setZoomControlsEnabled(boolean enabled) {}
}
