/* Stand-in for Google Maps, a renderer that cannot be had here: called members only. It keeps what the app gives it
   (camera, markers, lines, tile overlays) and draws no map. */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> owner;
    private final LatLng position;
    private String title, snippet;

    public Marker(MarkerOptions options, List<Marker> owner) {
        this.owner = owner; position = options.position; title = options.title; snippet = options.snippet;
    }

    public LatLng getPosition() { return position; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getSnippet() { return snippet; }
    public void setSnippet(String snippet) { this.snippet = snippet; }
    /**
     * The info-window calls do nothing here, whereas the real marker shows or hides its window.
     */
    public void showInfoWindow() {}
    public void hideInfoWindow() {}
    public void remove() { owner.remove(this); }
}
