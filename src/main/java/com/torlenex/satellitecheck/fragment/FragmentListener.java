/*
 * Callback from InfoFragment to its host activity, used when the table is tapped.
 */
package com.torlenex.satellitecheck.fragment;

import android.view.View;

/**
 * Implemented by the screens that host InfoFragment: a tap on the table asks the host to close the
 * panel, as its "more info" button does.
 */
public interface FragmentListener {
    void showMoreInfo(View v);
}
