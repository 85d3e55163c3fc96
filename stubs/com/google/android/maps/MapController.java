/* Stand-in for the Google Maps v1 add-on (com.google.android.maps), whose service is shut down: called members
   only; it draws no map tiles, only the overlays and child views, placed by Web Mercator. */
package com.google.android.maps;

public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) { this.mapView = mapView; }

    public void setCenter(GeoPoint point) { mapView.center = point; mapView.requestLayout(); mapView.invalidate(); }

    public int setZoom(int zoomLevel) {
        mapView.zoom = Math.max(1, Math.min(21, zoomLevel));
        mapView.requestLayout();
        mapView.invalidate();
        return mapView.zoom;
    }

    /**
     * This always returns true here, whereas the real call returns false when the zoom is already
     * at its limit.
     */
    public boolean zoomIn() { return setZoom(mapView.zoom + 1) > 0; }
    public boolean zoomOut() { return setZoom(mapView.zoom - 1) > 0; }
}
