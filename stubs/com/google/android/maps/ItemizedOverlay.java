/* Stand-in for the Google Maps v1 add-on (com.google.android.maps), whose service is shut down: called members
   only; it draws no map tiles, only the overlays and child views, placed by Web Mercator. */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

/** Draws the marker, its bottom centre on each item's point. */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    private final Drawable marker;
    private int count;

    public ItemizedOverlay(Drawable defaultMarker) {
        marker = defaultMarker;
        marker.setBounds(-marker.getIntrinsicWidth() / 2, -marker.getIntrinsicHeight(), marker.getIntrinsicWidth() / 2, 0);
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    protected final void populate() { count = size(); }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // No shadow pass is drawn here, whereas the real overlay draws a skewed marker shadow when
        // shadow is true.
        if (shadow) return;
        for (int i = 0; i < count; i++) {
            Point p = mapView.getProjection().toPixels(createItem(i).getPoint(), null);
            canvas.save();
            canvas.translate(p.x, p.y);
            marker.draw(canvas);
            canvas.restore();
        }
    }
}
