/* Stand-in for Google Maps, a renderer that cannot be had here: called members only. It keeps what the app gives it
   (camera, markers, lines, tile overlays) and draws no map. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate((from, w, h) -> position);
    }

    public static CameraUpdate newLatLng(final LatLng target) {
        return new CameraUpdate((from, w, h) -> new CameraPosition.Builder(from).target(target).build());
    }

    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return new CameraUpdate((from, w, h) -> new CameraPosition.Builder(from).target(target).zoom(zoom).build());
    }

    public static CameraUpdate zoomIn() {
        return new CameraUpdate((from, w, h) -> new CameraPosition.Builder(from).zoom(Math.min(21, from.zoom + 1)).build());
    }

    public static CameraUpdate zoomOut() {
        return new CameraUpdate((from, w, h) -> new CameraPosition.Builder(from).zoom(Math.max(2, from.zoom - 1)).build());
    }

    /** Centres the bounds and takes the largest zoom at which they fit in width x height less the padding. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height, final int padding) {
        return new CameraUpdate((from, w, h) -> {
            double x0 = Projection.worldX(bounds.southwest.longitude), x1 = Projection.worldX(bounds.northeast.longitude);
            double y0 = Projection.worldY(bounds.northeast.latitude), y1 = Projection.worldY(bounds.southwest.latitude);
            double spanX = Math.max(1e-9, Math.abs(x1 - x0)), spanY = Math.max(1e-9, Math.abs(y1 - y0));
            double fit = Math.min((width - 2.0 * padding) / spanX, (height - 2.0 * padding) / spanY);
            // The zoom is log2 of the fitted pixels per world unit over Projection.TILE, clamped
            // to 2–21 as in zoomIn and zoomOut; the real map's zoom limits vary with map type and
            // place.
            float zoom = (float) Math.max(2, Math.min(21, Math.log(Math.max(fit, 1e-9) / Projection.TILE) / Math.log(2)));
            return new CameraPosition.Builder(from).target(bounds.getCenter()).zoom(zoom).build();
        });
    }
}
