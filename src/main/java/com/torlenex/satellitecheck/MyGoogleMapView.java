package com.torlenex.satellitecheck;

import android.content.Context;
import android.util.AttributeSet;

import p4.d_2;

/**
 * Adds no behaviour of its own and only forwards the XML constructor arguments to d_2.
 */
public class MyGoogleMapView extends d_2 {

	public MyGoogleMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
