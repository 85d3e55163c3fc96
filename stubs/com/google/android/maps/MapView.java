/* Stand-in for the Google Maps v1 add-on (com.google.android.maps), whose service is shut down: called members
   only; it draws no map tiles, only the overlays and child views, placed by Web Mercator. */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ZoomControls;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    GeoPoint center = new GeoPoint(0, 0);
    int zoom = 2;
    private final MapController controller = new MapController(this);
    private final List<Overlay> overlays = new ArrayList<>();
    private ZoomControls zoomControls;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    /**
     * These calls only redraw, whereas the real view switches to satellite, traffic or street-view
     * imagery.
     */
    public void setSatellite(boolean on) { invalidate(); }
    public void setTraffic(boolean on) { invalidate(); }
    public void setStreetView(boolean on) { invalidate(); }

    /**
     * This only sets visibility, so the controls appear only if the app has put getZoomControls()
     * in a layout, whereas the real view shows its own controls.
     */
    public void displayZoomControls(boolean takeFocus) { getZoomControls().setVisibility(VISIBLE); }

    public View getZoomControls() {
        if (zoomControls == null) {
            zoomControls = new ZoomControls(getContext());
            zoomControls.setOnZoomInClickListener(v -> controller.zoomIn());
            zoomControls.setOnZoomOutClickListener(v -> controller.zoomOut());
        }
        return zoomControls;
    }

    public MapController getController() { return controller; }
    public List<Overlay> getOverlays() { return overlays; }
    public GeoPoint getMapCenter() { return center; }

    /** Web Mercator with 256-pixel tiles, the centre of the map at the centre of the view. */
    public Projection getProjection() {
        return (in, out) -> {
            double scale = 256 * Math.pow(2, zoom);
            double x = (in.getLongitudeE6() - center.getLongitudeE6()) / 1e6 / 360.0 * scale;
            double y = (mercatorY(in.getLatitudeE6() / 1e6) - mercatorY(center.getLatitudeE6() / 1e6)) * scale;
            Point p = out != null ? out : new Point();
            p.set((int) Math.round(getWidth() / 2.0 + x), (int) Math.round(getHeight() / 2.0 - y));
            return p;
        };
    }

    private static double mercatorY(double latitude) {
        double r = Math.toRadians(latitude);
        return Math.log(Math.tan(Math.PI / 4 + r / 2)) / (2 * Math.PI);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getLayoutParams() instanceof LayoutParams) {
                LayoutParams params = (LayoutParams) child.getLayoutParams();
                Point p = getProjection().toPixels(params.point, null);
                // Only CENTER is honoured here, and any other alignment puts the child's top-left
                // corner on the point, whereas the real view applies the alignment given, such as
                // bottom-centre.
                int x = params.alignment == LayoutParams.CENTER ? p.x - child.getMeasuredWidth() / 2 : p.x;
                int y = params.alignment == LayoutParams.CENTER ? p.y - child.getMeasuredHeight() / 2 : p.y;
                child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        for (Overlay overlay : overlays) {
            overlay.draw(canvas, this, true);
            overlay.draw(canvas, this, false);
        }
        super.dispatchDraw(canvas);
    }

    /** A child view pinned to a map position. */
    public static class LayoutParams extends FrameLayout.LayoutParams {
        public static final int CENTER = 17;
        public final GeoPoint point;
        public final int alignment;

        public LayoutParams(int width, int height, GeoPoint point, int alignment) {
            super(width, height);
            this.point = point;
            this.alignment = alignment;
        }
    }
}
