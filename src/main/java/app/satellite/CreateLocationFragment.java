/*
 * Page that stores the current position as a named row in WAYPOINTS. The fragment starts from a
 * fix passed in its arguments. While it is resumed it listens for GPS fixes, and each fix replaces
 * the shown position. saveLocation cleans the typed name and rejects duplicates. It inserts
 * through the shared counted database handle, then rebuilds the list page so the new place
 * appears. hasInput and showNoLocationDialog let the hosting pager warn about a name that was
 * typed but not saved.
 */
package app.satellite;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.torlenex.satellitecheck.MyNavigationPagingActivity;
import com.torlenex.satellitecheck.R;

import java.util.Date;

import app.data.WaypointDatabase;

/**
 * Page 2 of the navigation pack: saves the current fix as a named waypoint in WAYPOINTS.
 */
public class CreateLocationFragment extends Fragment implements LocationListener {

    /**
     * -999 means "no fix yet". It lies outside every real latitude and longitude, so it works as a
     * marker. showPosition and saveLocation both test for it.
     */
    private double latitude = -999, longitude = -999, accuracy, altitude;
    private View rootView;
    private EditText nameInput;
    private LocationManager locationManager;

    public static CreateLocationFragment newInstance(double latitude, double longitude, double accuracy, double altitude) {
        CreateLocationFragment fragment = new CreateLocationFragment();
        Bundle args = new Bundle();
        args.putDouble("latitude", latitude);
        args.putDouble("longitude", longitude);
        args.putDouble("accuracy", accuracy);
        args.putDouble("altitude", altitude);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A missing key also falls back to -999, so a page made without newInstance waits for
            // its first GPS fix.
            latitude = getArguments().getDouble("latitude", -999);
            longitude = getArguments().getDouble("longitude", -999);
            accuracy = getArguments().getDouble("accuracy");
            altitude = getArguments().getDouble("altitude");
        }
        // Fetched once here so that onResume and onPause register and remove the same listener on
        // the same manager.
        locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.create_location_layout, container, false);
        nameInput = rootView.findViewById(R.id.location_name);
        rootView.findViewById(R.id.save_location_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveLocation();
            }
        });
        // Shows the fix passed in at creation right away, before any GPS update arrives.
        showPosition();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Zero minimum time and distance ask for every fix the GPS provider produces. Without
            // location permission the request is skipped, and the page keeps the passed-in fix or
            // the waiting text.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        } catch (SecurityException e) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Matches the request in onResume, so no fixes are delivered while the page is hidden.
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // A real fix replaces all four values. Its accuracy is never the pack's -9999 marker, so
        // the accuracy line then appears.
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        accuracy = location.getAccuracy();
        altitude = location.getAltitude();
        showPosition();
    }

    private void showPosition() {
        // Updates can arrive when no view exists, and then there is nothing to write into.
        if (rootView == null) return;
        TextView position = rootView.findViewById(R.id.location_position);
        // Either coordinate still at -999 means no fix has come yet.
        if (latitude == -999 || longitude == -999) {
            position.setText(R.string.waiting_for_satellite);
        } else {
            // The pack passes -9999 while its own fix, which brings the accuracy, has not come.
            position.setText(getString(R.string.latitude_) + Location.convert(latitude, Location.FORMAT_DEGREES) + "\n"
                    + getString(R.string.longitude_) + Location.convert(longitude, Location.FORMAT_DEGREES)
                    + (accuracy == -9999 ? "" : "\n" + getString(R.string.accuracy) + " +/- " + Math.round(accuracy) + " m"));
        }
    }

    /** True while the name field holds text that has not been saved. */
    public boolean hasInput() {
        // Whitespace alone does not count as input.
        return nameInput != null && nameInput.getText().toString().trim().length() > 0;
    }

    /** Warns that the entered location has not been saved. */
    public void showNoLocationDialog() {
        new AlertDialog.Builder(getContext())
                .setIcon(R.drawable.ic_launcher)
                .setTitle(R.string.app_name)
                .setMessage(R.string.location_not_saved)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /** Cleans the name as the list's rename does, keeps it unique, and stores the fix. */
    void saveLocation() {
        // Saving before any fix would store the -999 markers, so it is refused with the waiting
        // message.
        if (latitude == -999 || longitude == -999) {
            Toast.makeText(getContext(), R.string.waiting_for_satellite, Toast.LENGTH_LONG).show();
            return;
        }
        // Quotes and commas are dropped and brackets become underscores. For example, Car (old),
        // 'A' becomes Car _old_ A.
        String name = nameInput.getText().toString()
                .replace("'", "")
                .replace("\"", "")
                .replace(",", "")
                .replace('(', '_')
                .replace(')', '_');
        // A name that the cleaning leaves empty saves nothing and shows no message.
        if (name.length() == 0) return;
        // The application context outlives the page, and the handle is shared with other users.
        SQLiteDatabase db = WaypointDatabase.openDatabase(getContext().getApplicationContext());
        // Every user of the table creates it if it is missing. The column order here is the order
        // the INSERT below fills.
        db.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER, Address TEXT)");
        // The name is bound as a parameter and compared exactly, so names that differ only in case
        // count as different.
        Cursor cursor = db.rawQuery("SELECT WaypointName FROM WAYPOINTS WHERE WaypointName = ?", new String[]{name});
        boolean exists = cursor.getCount() > 0;
        cursor.close();
        if (!exists) {
            // The timestamp is the current time in epoch milliseconds. The address is the fixed
            // "noaddress" text.
            db.execSQL("INSERT INTO WAYPOINTS VALUES (?, ?, ?, ?, ?, ?)",
                    new Object[]{name, latitude, longitude, altitude, new Date().getTime(), "noaddress"});
        }
        // Closed once, before either outcome, so the use count taken above is always given back.
        WaypointDatabase.closeDatabase();
        // A duplicate name writes nothing and keeps the typed text, so the user can change it.
        if (exists) {
            new AlertDialog.Builder(getContext()).setTitle(R.string.app_name).setMessage(R.string.name_exists)
                    .setNeutralButton(R.string.ok, null).show();
            return;
        }
        // Clearing the field makes hasInput false, so leaving the page no longer triggers the
        // unsaved warning.
        nameInput.setText("");
        Toast.makeText(getContext(), R.string.location_saved, Toast.LENGTH_LONG).show();
        refreshList();
    }

    /**
     * Rebuilds the waypoint list on pager page 1 from the table. This runs only when this page
     * sits in that pager and the list page's view exists. Otherwise the list loads the new row
     * when it next builds its view.
     */
    private void refreshList() {
        if (!(getActivity() instanceof MyNavigationPagingActivity)) return;
        Fragment f = ((MyNavigationPagingActivity) getActivity()).pagerAdapter.getFragmentAt(1);
        if (f instanceof WaypointListFragment && ((WaypointListFragment) f).rootView != null) {
            WaypointListFragment list = (WaypointListFragment) f;
            list.adapter = new WaypointListFragment.WaypointAdapter(list, list.loadWaypoints());
            ((ListView) list.rootView.findViewById(R.id.list_view)).setAdapter(list.adapter);
        }
    }

    /**
     * Provider status changes need no handling here; only fixes matter.
     */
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
