/* Stand-in for Google Maps, a renderer that cannot be had here: called members only. It keeps what the app gives it
   (camera, markers, lines, tile overlays) and draws no map. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    interface Change {
        CameraPosition apply(CameraPosition from, int viewWidth, int viewHeight);
    }

    final Change change;

    CameraUpdate(Change change) { this.change = change; }
}
