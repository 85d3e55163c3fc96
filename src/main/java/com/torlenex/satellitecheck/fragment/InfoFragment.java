/*
 * Shows a satellite table in the info panel, built from the host activity's satellite text.
 * onAttach binds the host as the FragmentListener for taps. onCreateView fills the table from
 * whichever sky-plot activity hosts it. The host can call showTable again with new text, and each
 * call rebuilds every row.
 */
package com.torlenex.satellitecheck.fragment;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torlenex.satellitecheck.R;
import com.torlenex.satellitecheck.SatellitePositions;
import com.torlenex.satellitecheck.SatellitePositions24;

import app.satellite.SatellitePositionsFragment;

/**
 * The "more info" panel of the older sky-plot screens: a table of the host's satellites, one row
 * per "id,[constellation,]azimuth,elevation,used" record of its satellite text.
 */
public class InfoFragment extends Fragment {
    private FragmentListener listener;
    private TableLayout table;

    public static InfoFragment newInstance(String param1, String param2) {
        return new InfoFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement FragmentListener, otherwise this cast fails when the fragment is
        // attached.
        listener = (FragmentListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.satellite_positions_info_layout, container, false);
        table = rootView.findViewById(R.id.table_layout);
        table.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.showMoreInfo(v);
            }
        });
        // Other hosts get an empty table until they call showTable themselves.
        Context host = getActivity();
        if (host instanceof SatellitePositions) {
            showTable(((SatellitePositions) host).stringBuilder);
        } else if (host instanceof SatellitePositions24) {
            showTable(((SatellitePositions24) host).textBuilder);
        }
        return rootView;
    }

    /** Rebuilds the table; the first record is the bold header. */
    public void showTable(CharSequence satelliteText) {
        // This does nothing before the view exists.
        if (table == null) return;
        table.removeAllViews();
        // Records are separated by semicolons and fields by commas. An empty trailing record
        // splits into one field and is skipped.
        for (String record : satelliteText.toString().split(";")) {
            String[] fields = record.split(",");
            // Records with any other field count are dropped, so a malformed record never shifts
            // the columns.
            if (fields.length != 4 && fields.length != 5) continue;
            TableRow row = (TableRow) LayoutInflater.from(getContext()).inflate(R.layout.table_row, table, false);
            // The offset lines the last three fields up the same way. For example, a 5-field
            // record puts azimuth at fields[2], and a 4-field record at fields[1].
            int first = fields.length - 4;
            ((TextView) row.findViewById(R.id.sat_num)).setText(fields[0]);
            // A 4-field record gets its constellation from its satellite id. The header row is the
            // exception: the table is still empty, so it keeps the layout's default text.
            if (fields.length == 5) {
                ((TextView) row.findViewById(R.id.constellation_id)).setText(SatellitePositionsFragment.getConstellationName(fields[1]));
            } else if (table.getChildCount() > 0) {
                ((TextView) row.findViewById(R.id.constellation_id)).setText(SatellitePositionsFragment.getSystemForSatId(fields[0]));
            }
            ((TextView) row.findViewById(R.id.sat_azith)).setText(fields[first + 1]);
            ((TextView) row.findViewById(R.id.sat_elev)).setText(fields[first + 2]);
            ((TextView) row.findViewById(R.id.sat_used)).setText(fields[first + 3]);
            // Only the first row added, the header, is made bold, because the check runs before
            // addView.
            if (table.getChildCount() == 0) {
                ((TextView) row.findViewById(R.id.sat_num)).setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            }
            table.addView(row);
        }
    }
}
