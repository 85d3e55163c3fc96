/*
 * Shows the saved waypoints from the SQLite WAYPOINTS table as a list, sorted by name. Each row
 * gives formatted coordinates, the save date and, once a position is known, the distance and
 * bearing from the current position. Each row also has buttons to open a map, get driving
 * directions, go to the waypoint, rename it or delete it. The fragment holds the current position
 * and the display preferences, and the adapter and its listeners read these fields directly.
 * onResume reloads preferences, starts GPS updates and rebuilds the adapter; onPause stops the
 * updates. Delete and rename write to the database first and then update the list in place.
 */
package app.satellite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.data.GreatCircle;
import app.data.MapUtils;
import app.data.Waypoint;
import app.data.WaypointDatabase;

import com.torlenex.satellitecheck.GoTo;
import com.torlenex.satellitecheck.MapActivityNavigateWaypoint;
import com.torlenex.satellitecheck.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class WaypointListFragment extends Fragment implements LocationListener {
    private String unitPref = "S.I.";
    private String coordinatePref = "degrees";
    /**
     * -999 marks an unknown coordinate, whether it comes from the arguments or is the starting
     * value; onCreateView treats the position as known only when neither coordinate is -999.
     */
    private double myLatitude = -999;
    private double myLongitude = -999;
    /**
     * Gates the distance/bearing text in each row and the driving-directions request; once a GPS
     * fix sets it to true, nothing here sets it back.
     */
    private boolean hasLocation = false;
    private boolean useNorthSouth = false;

    private LocationManager locationManager;
    /**
     * Replaced, not updated, on every resume, on the first GPS fix and after a delete, so other
     * code must read this field again rather than keep an old reference.
     */
    public WaypointAdapter adapter;
    public ViewGroup rootView;

    /**
     * Passes the starting position through the arguments bundle so onCreate can read it again;
     * pass -999 for either value when no position is known.
     */
    public static WaypointListFragment newInstance(double latitude, double longitude) {
        WaypointListFragment fragment = new WaypointListFragment();
        Bundle args = new Bundle();
        args.putDouble("latitude", latitude);
        args.putDouble("longitude", longitude);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Missing keys fall back to the -999 sentinel, so a fragment made without newInstance
            // starts with no position.
            myLatitude = args.getDouble("latitude", -999);
            myLongitude = args.getDouble("longitude", -999);
        }
        // getContext() is only non-null once the fragment is attached, which is already true by
        // the time onCreate runs.
        locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.waypoint_manager_layout, container, false);
        // Both coordinates must differ from the sentinel; if either is -999 the rows show no
        // distance until the first GPS fix arrives.
        if (myLatitude != -999 && myLongitude != -999) {
            hasLocation = true;
        }
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // This removes the listener registered in onResume, so repeated calls to onResume leave only one
        // registration active.
        locationManager.removeUpdates(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Load preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
        // Read on every resume, so changes made on a settings screen take effect when the user
        // comes back to this list.
        unitPref = prefs.getString("unit_pref", "S.I.");
        coordinatePref = prefs.getString("coordinate_pref", "degrees");
        useNorthSouth = prefs.getBoolean("n_s_pref", false);

        try {
            // Zero minimum time and zero minimum distance ask for every fix the GPS provider
            // reports. If location permission is missing, the SecurityException is caught and the
            // list still loads, just without live position.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        } catch (SecurityException e) {
        }
        // Load and set up adapter
        Waypoint[] waypoints = loadWaypoints();
        ListView listView = rootView.findViewById(R.id.list_view);
        adapter = new WaypointAdapter(this, waypoints);
        listView.setAdapter(adapter);
        listView.setDivider(getResources().getDrawable(R.drawable.transparent_square));
        listView.setDividerHeight(MapUtils.dpToPx(8, getContext()));
        listView.setFastScrollEnabled(true);
    }

    /**
     * Opens the shared database, reads every row into an array in case-insensitive name order,
     * then closes both the cursor and the database. Altitude and address are not read: each
     * Waypoint gets 0 and an empty string for them. An empty table yields a zero-length array.
     */
    public Waypoint[] loadWaypoints() {
        SQLiteDatabase db = WaypointDatabase.openDatabase(getContext().getApplicationContext());
        // Creating the table if it is missing keeps the SELECT from failing on a fresh install
        // that has never saved a waypoint.
        db.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER, Address TEXT)");
        String selectQuery = "SELECT WaypointName, Latitude, Longitude, ALTITUDE, TIMESTAMP, Address FROM WAYPOINTS ORDER BY WaypointName COLLATE NOCASE";
        Cursor cursor = db.rawQuery(selectQuery, null);

        // The array is sized from the cursor's row count, so the do/while loop fills every slot
        // and leaves no nulls.
        Waypoint[] waypoints = new Waypoint[cursor.getCount()];
        int index = 0;

        if (cursor.moveToFirst()) {
            do {
                String name = cursor.getString(cursor.getColumnIndexOrThrow("WaypointName"));
                double lat = cursor.getDouble(cursor.getColumnIndexOrThrow("Latitude"));
                double lon = cursor.getDouble(cursor.getColumnIndexOrThrow("Longitude"));
                long timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("TIMESTAMP"));

                Waypoint waypoint = new Waypoint(name, lat, lon, 0, timestamp, "");
                waypoints[index++] = waypoint;
            } while (cursor.moveToNext());
        }

        cursor.close();
        WaypointDatabase.closeDatabase();
        return waypoints;
    }

    /**
     * Each fix updates the stored position. Only the first fix rebuilds the adapter, so every row
     * starts showing distance and bearing. Later fixes change only the fields, which a row reads
     * the next time getView binds it.
     */
    @Override
    public void onLocationChanged(Location location) {
        myLatitude = location.getLatitude();
        myLongitude = location.getLongitude();
        if (!hasLocation) {
            hasLocation = true;
            ListView listView = rootView.findViewById(R.id.list_view);
            Waypoint[] waypoints = loadWaypoints();
            adapter = new WaypointAdapter(this, waypoints);
            listView.setAdapter(adapter);
        }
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

    /**
     * Binds Waypoint objects to list rows and reads its display settings and position from the
     * owning fragment at bind time. It also holds the database helpers used by the row's rename
     * and delete actions.
     */
    public static class WaypointAdapter extends ArrayAdapter<Waypoint> {
        private LayoutInflater inflater;
        WaypointListFragment fragment;
        /**
         * Rows are looked up here by position; the same array is passed to ArrayAdapter, so the
         * row count and this array stay the same length.
         */
        public Waypoint[] waypoints;
        private SharedPreferences prefs;
        private DateFormat dateFormat;

        public WaypointAdapter(WaypointListFragment fragment, Waypoint[] waypoints) {
            super(fragment.getActivity(), R.layout.waypoint_list_item_layout, waypoints);
            this.fragment = fragment;
            this.waypoints = waypoints;
            inflater = LayoutInflater.from(fragment.getActivity());
            dateFormat = DateFormat.getDateTimeInstance();
            prefs = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
        }

        /**
         * Distance runs from the waypoint to the current position, but the bearing runs from the
         * current position toward the waypoint. That bearing is the direction to head. The unit
         * follows unitPref: "S.I." gives kilometres and any other value gives miles.
         */
        private String formatDistanceBearing(Waypoint waypoint, double myLatitude, double myLongitude) {
            double distanceMeters = GreatCircle.haversineDistance(
                    waypoint.latitude, waypoint.longitude, myLatitude, myLongitude);
            double bearingDegrees = GreatCircle.initialBearing(
                    myLatitude, myLongitude, waypoint.latitude, waypoint.longitude);

            String distanceStr = fragment.unitPref.equals("S.I.") ?
                    String.valueOf(MapUtils.metersToKilometers(distanceMeters)) + " Km" :
                    String.valueOf(MapUtils.metersToMiles(distanceMeters) + " Mi");

            // Rounds the bearing to one decimal place. For example, 123.456 becomes 1234.56, which
            // rounds to 1235 and divides back to 123.5.
            double bearing = Math.round(bearingDegrees * 10) / 10d;
            return distanceStr + " @" + bearing + "\u00B0";
        }

        /**
         * coordinatePref picks the style: "degrees" gives decimal degrees, "degmin" gives degrees
         * and minutes, and any other value gives degrees, minutes and seconds. With useNorthSouth
         * on, the sign is dropped and a hemisphere letter is added. For example, latitude -33.8688
         * in "degrees" mode becomes "33.8688° S", placed after the label.
         */
        private String formatCoordinate(double coord, String label, boolean isLatitude) {
            // Rounds to six decimal places before formatting. For example, 12.3456789 times 1e6
            // rounds to 12345679, which divides back to 12.345679.
            double rounded = Math.round(coord * 1000000d) / 1000000d;
            String format;

            if (fragment.coordinatePref.equals("degrees")) {
                if (fragment.useNorthSouth) {
                    if (rounded < 0) {
                        format = isLatitude ? String.valueOf(rounded * -1) + "\u00B0 S" :
                                String.valueOf(rounded * -1) + "\u00B0 W";
                    } else {
                        format = isLatitude ? String.valueOf(rounded) + "\u00B0 N" :
                                String.valueOf(rounded) + "\u00B0 E";
                    }
                } else {
                    format = String.valueOf(rounded) + "\u00B0";
                }
            } else if (fragment.coordinatePref.equals("degmin")) {
                if (fragment.useNorthSouth) {
                    if (rounded < 0) {
                        // Location.convert keeps a leading minus sign for negative input, so the
                        // value is negated first; the hemisphere letter then carries the sign.
                        format = isLatitude ? Location.convert(rounded * -1, Location.FORMAT_MINUTES) + " S" :
                                Location.convert(rounded * -1, Location.FORMAT_MINUTES) + " W";
                    } else {
                        format = isLatitude ? Location.convert(rounded, Location.FORMAT_MINUTES) + " N" :
                                Location.convert(rounded, Location.FORMAT_MINUTES) + " E";
                    }
                } else {
                    format = Location.convert(rounded, Location.FORMAT_MINUTES);
                }
            } else {
                if (fragment.useNorthSouth) {
                    if (rounded < 0) {
                        format = isLatitude ? Location.convert(rounded * -1, Location.FORMAT_SECONDS) + " S" :
                                Location.convert(rounded * -1, Location.FORMAT_SECONDS) + " W";
                    } else {
                        format = isLatitude ? Location.convert(rounded, Location.FORMAT_SECONDS) + " N" :
                                Location.convert(rounded, Location.FORMAT_SECONDS) + " E";
                    }
                } else {
                    format = Location.convert(rounded, Location.FORMAT_SECONDS);
                }
            }
            return label + format;
        }

        /**
         * Asks PackageManager for the package and treats NameNotFoundException as "not installed".
         */
        public boolean isPackageInstalled(String packageName) {
            PackageManager pm = getContext().getPackageManager();
            try {
                pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        /**
         * Copies the non-null elements into a new array in their original order. An array of only
         * nulls, or an empty one, gives a zero-length array.
         */
        public Waypoint[] filterNonNull(Waypoint[] array) {
            ArrayList<Waypoint> result = new ArrayList<>();
            for (Waypoint element : array) {
                if (element != null) {
                    result.add(element);
                }
            }
            return result.toArray(new Waypoint[0]);
        }

        /**
         * Uses the view-holder pattern: views are looked up once when a row is inflated, stored in
         * its tag, and reused when the list recycles the row. Every field is set again on each
         * bind, so a recycled row shows none of its old waypoint's text.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            WaypointViewHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.waypoint_list_item_layout, null);
                holder = new WaypointViewHolder();
                holder.nameView = convertView.findViewById(R.id.waypoint_name);
                holder.latView = convertView.findViewById(R.id.waypoint_lat);
                holder.lonView = convertView.findViewById(R.id.waypoint_lon);
                holder.dateView = convertView.findViewById(R.id.waypoint_date);
                holder.distanceView = convertView.findViewById(R.id.distance_and_bearing);
                holder.gotoButton = convertView.findViewById(R.id.goto_waypoint);
                holder.driveButton = convertView.findViewById(R.id.drive_to_waypoint);
                holder.editButton = convertView.findViewById(R.id.edit_waypoint);
                holder.deleteButton = convertView.findViewById(R.id.delete_waypoint);
                holder.mapButton = convertView.findViewById(R.id.map_waypoint);
                convertView.setTag(holder);
            } else {
                holder = (WaypointViewHolder) convertView.getTag();
            }

            final Waypoint waypoint = waypoints[position];
            holder.nameView.setText(waypoint.name);
            holder.dateView.setText(formatDate(waypoint.timestamp));

            String latText = formatCoordinate(waypoint.latitude, fragment.getString(R.string.latitude_), true);
            holder.latView.setText(latText);

            String lonText = formatCoordinate(waypoint.longitude, fragment.getString(R.string.longitude_), false);
            holder.lonView.setText(lonText);

            // When no position is known, the distance view is left as it is, without any text
            // being set.
            if (fragment.hasLocation) {
                String distanceAndBearing = formatDistanceBearing(waypoint, fragment.myLatitude, fragment.myLongitude);
                holder.distanceView.setVisibility(View.VISIBLE);
                holder.distanceView.setText(distanceAndBearing);
            }

            // Set up button click listeners
            holder.mapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(WaypointAdapter.this.getContext(), MapActivityNavigateWaypoint.class);
                    intent.putExtra("waypoint_latitude", waypoint.latitude);
                    intent.putExtra("waypoint_longitude", waypoint.longitude);
                    intent.putExtra("latitude", fragment.myLatitude);
                    intent.putExtra("longitude", fragment.myLongitude);
                    intent.putExtra("waypoint_name", waypoint.name);
                    intent.putExtra("waypoint_date", waypoint.timestamp);
                    // commit() writes synchronously, so the auto_center value is stored before
                    // startActivity runs.
                    prefs.edit().putBoolean("auto_center", false).commit();
                    fragment.startActivity(intent);
                }
            });

            // Needs both the maps app and a known position. Without the app, the dialog offers its
            // store page; without a position, it asks the user to wait for a fix.
            holder.driveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isPackageInstalled("com.google.android.apps.maps")) {
                        if (fragment.hasLocation) {
                            // %2C is the URL-encoded comma, keeping each latitude,longitude pair
                            // as a single query value.
                            String startCoord = String.valueOf(fragment.myLatitude) + "%2C" + String.valueOf(fragment.myLongitude);
                            String endCoord = String.valueOf(waypoint.latitude) + "%2C" + String.valueOf(waypoint.longitude);
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/dir/?api=1&origin=" +
                                    startCoord + "&destination=" + endCoord + "&travelmode=driving"));
                            // Setting the package sends the intent to the maps app rather than
                            // letting a browser open the URL.
                            intent.setPackage("com.google.android.apps.maps");
                            fragment.startActivity(intent);
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(WaypointAdapter.this.getContext());
                            builder.setIcon(R.drawable.ic_launcher);
                            builder.setTitle(fragment.getString(R.string.waiting_for_satellite));
                            builder.setMessage(fragment.getString(R.string.waiting_try_again));
                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.show();
                        }
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(WaypointAdapter.this.getContext());
                        builder.setIcon(R.drawable.ic_launcher);
                        builder.setTitle(fragment.getString(R.string.missing_component));
                        builder.setMessage(fragment.getString(R.string.install_google_maps));
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.maps"));
                                fragment.startActivity(intent);
                            }
                        });
                        builder.setNegativeButton(fragment.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                    }
                }
            });

            holder.gotoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The current position may still be the -999 values if no fix has come in yet.
                    Intent intent = new Intent(WaypointAdapter.this.getContext(), GoTo.class);
                    intent.putExtra("waypoint_name", waypoint.name);
                    intent.putExtra("waypoint_lat", waypoint.latitude);
                    intent.putExtra("waypoint_lon", waypoint.longitude);
                    intent.putExtra("my_lat", fragment.myLatitude);
                    intent.putExtra("my_lon", fragment.myLongitude);
                    fragment.startActivity(intent);
                }
            });

            // New listeners are made on every bind, so each one captures the waypoint and position
            // now shown in this recycled row.
            holder.deleteButton.setOnClickListener(new DeleteClickListener(this, waypoint, position));
            holder.editButton.setOnClickListener(new RenameClickListener(this, waypoint, position));

            return convertView;
        }

        /**
         * Asks for confirmation before deleting; the two nested listeners reach the adapter,
         * waypoint and position through the DeleteClickListener reference they hold.
         */
        static class DeleteClickListener implements View.OnClickListener {
            WaypointAdapter adapter;
            Waypoint waypoint;
            int position;

            DeleteClickListener(WaypointAdapter adapter, Waypoint waypoint, int position) {
                this.adapter = adapter;
                this.waypoint = waypoint;
                this.position = position;
            }

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(adapter.getContext());
                builder.setTitle(R.string.delete_a_location);
                builder.setMessage(adapter.fragment.getString(R.string.confirm_location_deletion) + " " + waypoint.name + "?");
                builder.setNegativeButton(R.string.no, new CancelDeleteListener(this));
                builder.setPositiveButton(R.string.yes, new ConfirmDeleteListener(this));
                builder.show();
            }

            /**
             * Only closes the dialog, leaving the database and list untouched.
             */
            static class CancelDeleteListener implements DialogInterface.OnClickListener {
                DeleteClickListener deleteListener;

                CancelDeleteListener(DeleteClickListener deleteListener) {
                    this.deleteListener = deleteListener;
                }

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }

            /**
             * Deletes from the database first and then rebuilds the list from the adapter's array
             * with this row removed.
             */
            static class ConfirmDeleteListener implements DialogInterface.OnClickListener {
                DeleteClickListener deleteListener;

                ConfirmDeleteListener(DeleteClickListener deleteListener) {
                    this.deleteListener = deleteListener;
                }

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SQLiteDatabase db = WaypointDatabase.openDatabase(deleteListener.adapter.getContext().getApplicationContext());
                    // Matches on name, so every row with exactly this name is removed; rename
                    // refuses names that already exist, which keeps names unique when they change
                    // that way.
                    db.execSQL("DELETE FROM WAYPOINTS WHERE WaypointName = ?", new Object[]{deleteListener.waypoint.name});
                    WaypointDatabase.closeDatabase();

                    // The array's length is fixed and ArrayAdapter's count comes from it. The slot
                    // is therefore nulled and filtered out, and a new, shorter adapter replaces
                    // this one.
                    deleteListener.adapter.waypoints[deleteListener.position] = null;
                    Waypoint[] newWaypoints = deleteListener.adapter.filterNonNull(deleteListener.adapter.waypoints);

                    ListView listView = deleteListener.adapter.fragment.rootView.findViewById(R.id.list_view);
                    deleteListener.adapter.fragment.adapter = new WaypointAdapter(deleteListener.adapter.fragment, newWaypoints);
                    listView.setAdapter(deleteListener.adapter.fragment.adapter);

                    Toast.makeText(deleteListener.adapter.getContext(), deleteListener.adapter.fragment.getString(R.string.location_deleted), Toast.LENGTH_LONG).show();
                }
            }
        }

        /**
         * Opens a dialog with a name field; the nested SaveNameListener checks the name and writes
         * it.
         */
        static class RenameClickListener implements View.OnClickListener {
            WaypointAdapter adapter;
            Waypoint waypoint;
            int position;

            RenameClickListener(WaypointAdapter adapter, Waypoint waypoint, int position) {
                this.adapter = adapter;
                this.waypoint = waypoint;
                this.position = position;
            }

            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(adapter.getContext());
                dialog.setTitle(adapter.fragment.getString(R.string.app_name));
                dialog.setContentView(R.layout.waypoint_name_dialog);

                final EditText nameInput = dialog.findViewById(R.id.waypoint_name);
                Button saveButton = dialog.findViewById(R.id.save_waypoint_name_button);
                dialog.show();

                // The save button's listener is set after the dialog is shown; the dialog does not
                // close until a valid, unused name is saved.
                saveButton.setOnClickListener(new SaveNameListener(this, nameInput, dialog));
            }

            static class SaveNameListener implements View.OnClickListener {
                RenameClickListener renameListener;
                EditText nameInput;
                Dialog dialog;

                SaveNameListener(RenameClickListener renameListener, EditText nameInput, Dialog dialog) {
                    this.renameListener = renameListener;
                    this.nameInput = nameInput;
                    this.dialog = dialog;
                }

                @Override
                public void onClick(View v) {
                    // Removes quotes and commas and turns parentheses into underscores. For
                    // example, "Camp (A), 'b'" becomes "Camp _A_ b".
                    String name = nameInput.getText().toString()
                            .replace("'", "")
                            .replace("\"", "")
                            .replace(",", "")
                            .replace('(', '_')
                            .replace(')', '_');

                    // Uses the name before the rename to find the row to update.
                    String[] whereArgs = {renameListener.waypoint.name};
                    // An empty result, including one that was only removed characters, does
                    // nothing and leaves the dialog open.
                    if (name.length() > 0) {
                        // Entering the waypoint's current name also counts as existing, so it
                        // brings up the name-exists message.
                        if (!renameListener.adapter.waypointExists(name)) {
                            SQLiteDatabase db = WaypointDatabase.openDatabase(renameListener.adapter.getContext().getApplicationContext());
                            db.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER, Address TEXT)");
                            ContentValues values = new ContentValues();
                            values.put("WaypointName", name);
                            // update() binds the old name as a parameter, so the WHERE clause can
                            // match any text the old name held.
                            db.update("WAYPOINTS", values, "WaypointName =?", whereArgs);
                            WaypointDatabase.closeDatabase();

                            dialog.dismiss();
                            // Updates the in-memory object and redraws in place, so the row keeps
                            // its place until the next full reload sorts the list by name again.
                            renameListener.adapter.waypoints[renameListener.position].name = name;
                            renameListener.adapter.notifyDataSetChanged();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(renameListener.adapter.getContext());
                            builder.setIcon(R.drawable.ic_launcher);
                            builder.setTitle(R.string.app_name);
                            builder.setMessage(name + " " + renameListener.adapter.fragment.getString(R.string.name_exists));
                            builder.setNeutralButton(R.string.close, new DismissNameErrorListener(this));
                            builder.show();
                        }
                    }
                }

                /**
                 * Closes only the error message, leaving the rename dialog open so the user can
                 * enter a different name.
                 */
                static class DismissNameErrorListener implements DialogInterface.OnClickListener {
                    SaveNameListener saveListener;

                    DismissNameErrorListener(SaveNameListener saveListener) {
                        this.saveListener = saveListener;
                    }

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
            }
        }

        /**
         * Runs an exact = match with SQLite's default binary comparison, so "Camp" and "camp"
         * count as different names. The table is created first so the check works on an empty
         * database.
         */
        public boolean waypointExists(String name) {
            SQLiteDatabase db = WaypointDatabase.openDatabase(getContext().getApplicationContext());
            db.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER, Address TEXT)");
            String query = "SELECT WaypointName, Latitude, Longitude FROM WAYPOINTS WHERE WaypointName = ?";
            Cursor cursor = db.rawQuery(query, new String[]{name});
            boolean exists = cursor.getCount() > 0;
            cursor.close();
            WaypointDatabase.closeDatabase();
            return exists;
        }

        /**
         * The timestamp is in milliseconds since the epoch, as the Date constructor expects. It is
         * shown in the default locale's date-time style.
         */
        private String formatDate(long timestamp) {
            return dateFormat.format(new Date(timestamp));
        }
    }

    /**
     * Holds the views found once per inflated row; getView stores it as the row's tag and reads it
     * back when the row is recycled.
     */
    private static class WaypointViewHolder {
        public TextView nameView;
        public TextView dateView;
        public TextView latView;
        public TextView lonView;
        public TextView distanceView;
        public View mapButton;
        public View driveButton;
        public View deleteButton;
        public View editButton;
        public View gotoButton;
    }
}
