/* Stand-in for Google Maps, a renderer that cannot be had here: called members only. It keeps what the app gives it
   (camera, markers, lines, tile overlays) and draws no map. */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/** Web Mercator projection of the camera onto a view of the given size, turned by the camera bearing. */
public final class Projection {
    static final double TILE = 256;

    private final CameraPosition camera;
    private final int width, height;

    Projection(CameraPosition camera, int width, int height) { this.camera = camera; this.width = width; this.height = height; }

    /** 0..1 across the world. */
    static double worldX(double longitude) { return (longitude + 180) / 360; }

    static double worldY(double latitude) {
        double s = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    private double scale() { return TILE * Math.pow(2, camera.zoom); }

    /**
     * Camera tilt is ignored here and only zoom and bearing shape the result, unlike the real
     * projection, which accounts for tilt.
     */
    public Point toScreenLocation(LatLng location) {
        double dx = (worldX(location.longitude) - worldX(camera.target.longitude)) * scale();
        double dy = (worldY(location.latitude) - worldY(camera.target.latitude)) * scale();
        double b = Math.toRadians(-camera.bearing);
        return new Point((int) Math.round(width / 2.0 + dx * Math.cos(b) - dy * Math.sin(b)),
                (int) Math.round(height / 2.0 + dx * Math.sin(b) + dy * Math.cos(b)));
    }

    public LatLng fromScreenLocation(Point point) {
        double px = point.x - width / 2.0, py = point.y - height / 2.0;
        double b = Math.toRadians(camera.bearing);
        double dx = px * Math.cos(b) - py * Math.sin(b), dy = px * Math.sin(b) + py * Math.cos(b);
        double x = worldX(camera.target.longitude) + dx / scale();
        double y = worldY(camera.target.latitude) + dy / scale();
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new LatLng(latitude, x * 360 - 180);
    }
}
