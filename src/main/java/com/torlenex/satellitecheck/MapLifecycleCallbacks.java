/*
 * Lifecycle events that the map screen passes on to its MapView, one method per Activity callback.
 */
package com.torlenex.satellitecheck;

import android.os.Bundle;

/**
 * The map screen's lifecycle steps that it hands on to its MapView.
 */
public interface MapLifecycleCallbacks {
    void onResume();

    void onPause();

    void onDestroy();

    void onLowMemory();

    void onSaveInstanceState(Bundle outState);
}
