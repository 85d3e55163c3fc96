/*
 * Location listener that writes the time of each fix, in UTC, into the hosting activity's utc_time
 * text. Only onLocationChanged does any work.
 */
package com.torlenex.satellitecheck;

import android.app.Activity;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

/** Shows the UTC time of each fix in the older sky-plot screens' utc_time text. */
public class PositionLocationListener implements LocationListener {
    private final Activity activity;

    public PositionLocationListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onLocationChanged(Location location) {
        TextView utcTime = activity.findViewById(R.id.utc_time);
        // Activities whose layout has no utc_time view get no update and no error.
        if (utcTime == null) return;
        // A new formatter is made for each fix, so changing its time zone cannot affect any other
        // code. The medium style follows the device locale.
        DateFormat format = DateFormat.getTimeInstance(DateFormat.MEDIUM);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The time shown is the fix's own timestamp, not the device clock.
        utcTime.setText("UTC/GMT: " + format.format(new Date(location.getTime())));
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
