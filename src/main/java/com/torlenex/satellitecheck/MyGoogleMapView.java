package com.torlenex.satellitecheck;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.gms.maps.MapView;

/**
 * Adds no behaviour of its own and only forwards the XML constructor arguments to MapView.
 */
public class MyGoogleMapView extends MapView {

	public MyGoogleMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
