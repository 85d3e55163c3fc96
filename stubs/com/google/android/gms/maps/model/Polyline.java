/* Stand-in for Google Maps, a renderer that cannot be had here: called members only. It keeps what the app gives it
   (camera, markers, lines, tile overlays) and draws no map. */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Polyline> owner;
    private List<LatLng> points;
    private final float width;
    private final int color;

    public Polyline(PolylineOptions options, List<Polyline> owner) {
        this.owner = owner; points = new ArrayList<>(options.points); width = options.width; color = options.color;
    }

    /** A mutable copy, as the real API gives. */
    public List<LatLng> getPoints() { return new ArrayList<>(points); }
    public void setPoints(List<LatLng> points) { this.points = new ArrayList<>(points); }
    public float getWidth() { return width; }
    public int getColor() { return color; }
    public void remove() { owner.remove(this); }
}
