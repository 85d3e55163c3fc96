/* Stand-in for Google Maps, a renderer that cannot be had here: called members only. It keeps what the app gives it
   (camera, markers, lines, tile overlays) and draws no map. */
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {
    /**
     * Both settings are ignored here, whereas the real options keep them.
     */
    public TileOverlayOptions tileProvider(TileProvider tileProvider) { return this; }
    public TileOverlayOptions zIndex(float zIndex) { return this; }
}
