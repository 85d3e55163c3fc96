/*
 * Shows a live, scrolling readout of the raw NMEA sentences that the location service delivers,
 * with a toggle that pauses it and a help dialog that opens a web page about NMEA sentences.
 * onCreate builds one listener to match the platform level: the OnNmeaMessageListener on API 24
 * and up, and the GpsStatus one below that. onResume and onPause then register and unregister that
 * listener with LocationManager while the toggle is off. Each listener holds the fragment weakly,
 * keeps its own text buffer that it trims as it grows, and writes the whole buffer into the text
 * view. Messages that arrive while userVisible is false are dropped.
 */
package app.satellite;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.torlenex.satellitecheck.R;

import java.lang.ref.WeakReference;

public class NmeaFragment extends Fragment {

    /**
     * Set only on API 24 and up; null otherwise.
     */
    private Api24NmeaListener listener;
    /**
     * Set only below API 24, so after onCreate exactly one of the two listeners is non-null.
     */
    private LegacyNmeaListener legacyListener;
    /**
     * Mirrors the last setUserVisibleHint value and starts false, so both listeners drop every
     * message until a hint of true arrives.
     */
    private boolean userVisible = false;
    /**
     * Assigned in onCreateView; the listeners write into it directly on every accepted message.
     */
    private TextView nmeaTextView;
    private ViewGroup layout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The listener type is chosen once per instance, and each later add or remove repeats this
        // check so it always uses the listener that was built.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            legacyListener = new LegacyNmeaListener(NmeaFragment.this);
        } else {
            listener = new Api24NmeaListener(NmeaFragment.this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = (ViewGroup) inflater.inflate(R.layout.nmea_fragment_layout, container, false);
        nmeaTextView = layout.findViewById(R.id.nmea_textview);
        String text = getString(R.string.waiting_for_satellite);
        nmeaTextView.setText(text);
        ToggleButton toggleButton = (ToggleButton) layout.findViewById(R.id.toggle_button);
        // Checked means paused: checking removes the listener and unchecking adds it back, which
        // matches the onResume check that re-adds only when unchecked.
        toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Context context = getContext();
                    if (context == null) return;
                    LocationManager manager = (LocationManager) context.getSystemService(context.LOCATION_SERVICE);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {

                        // The null checks end the handler early when this SDK branch has no
                        // listener to pass.
                        if (legacyListener != null) {
                            try {
                                // The legacy remove method is looked up by name and parameter type
                                // at run time, and any failure, including the method being absent,
                                // is caught and ignored.
                                LocationManager.class.getMethod("removeNmeaListener", GpsStatus.NmeaListener.class).invoke(manager, legacyListener);
                            } catch (Exception exception) {
                            }
                        } else {
                            return;
                        }
                    } else {
                        if (listener != null) {
                            manager.removeNmeaListener(listener);
                        } else {
                            return;
                        }

                    }
                } else { // not checked
                    Context context = getContext();
                    if (context == null) return;
                    LocationManager manager = (LocationManager) context.getSystemService(context.LOCATION_SERVICE);
                    // Adding an NMEA listener requires location permission; without it the
                    // SecurityException is swallowed, no listener is registered and the readout
                    // stops updating.
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            if (listener != null) {
                                manager.addNmeaListener(listener);
                            } else {
                                return;
                            }
                        } else {
                            if (legacyListener != null) {
                                try {
                                    // Same run-time lookup as the remove above, and failures are
                                    // ignored the same way.
                                    LocationManager.class.getMethod("addNmeaListener", GpsStatus.NmeaListener.class).invoke(manager, legacyListener);
                                } catch (Exception exception) {
                                }
                            } else {
                                return;
                            }
                        }

                    } catch (SecurityException e) {
                    }
                }
            }
        });

        // Display dialog that directs user to website with info about NMEA sentences
        View helpBox = layout.findViewById(R.id.question);
        // Proceed sends a view intent for the help page to whatever app handles it; Cancel only
        // dismisses the dialog.
        helpBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Context context = getContext();
                if (context == null) return;
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(context);
                builder.setTitle(R.string.nmea_sentences);
                builder.setMessage(R.string.help_link_info);
                builder.setPositiveButton(R.string.proceed, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Uri address = Uri.parse("http://gpsd.gitlab.io/gpsd/NMEA.html");
                        Intent myIntent = new Intent(Intent.ACTION_VIEW, address);
                        NmeaFragment.this.startActivity(myIntent);
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });

        return layout;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Remove the NMEA listener.
        Context context = getContext();
        // The listener is removed here and added back in onResume, so no messages are handled between
        // the two.
        if (context == null) return;
        // The listener is removed whatever the toggle state, so a paused fragment never receives
        // messages.
        LocationManager manager = (LocationManager) context.getSystemService(context.LOCATION_SERVICE);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            try {
                LocationManager.class.getMethod("removeNmeaListener", GpsStatus.NmeaListener.class).invoke(manager, legacyListener);
            } catch (Exception exception) {
            }
        } else {
            manager.removeNmeaListener(listener);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isFragmentVisible) {
        super.setUserVisibleHint(isFragmentVisible);
        // Stored on the fragment so the listeners, which hold only a reference to it, can check
        // visibility on each message.
        userVisible = isFragmentVisible;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Add back the listener unless the toggle button has paused the output.
        Context context = getContext();
        if (context == null) return;
        LocationManager manager = (LocationManager) context.getSystemService(context.LOCATION_SERVICE);
        // layout comes from onCreateView, which the fragment lifecycle runs before onResume; the
        // toggle keeps its checked state across a pause, so a paused readout stays paused after
        // resuming.
        ToggleButton toggleButton = (ToggleButton) layout.findViewById(R.id.toggle_button);
        if (!toggleButton.isChecked()) {
            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    try {
                        LocationManager.class.getMethod("addNmeaListener", GpsStatus.NmeaListener.class).invoke(manager, legacyListener);
                    } catch (Exception exception) {
                    }
                } else {
                    manager.addNmeaListener(listener);
                }
            } catch (SecurityException e) {
            }
        }

        // Set theme
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // Any stored value other than exactly "light" selects the dark colors.
        String theme = sharedPrefs.getString("theme_pref", "light");
        View nmeaLayout = layout.findViewById(R.id.nmea_layout);
        TextView title = (TextView) layout.findViewById(R.id.title);
        View scrollView = layout.findViewById(R.id.scroll_view);
        TextView readout = (TextView) layout.findViewById(R.id.nmea_textview);

        if (theme.equals("light")) {
            nmeaLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.cream));
            title.setTextColor(Color.BLACK);
            scrollView.setBackgroundResource(R.drawable.textbox_background_position_screen_grey);
            readout.setTextColor(Color.BLACK);
        } else {
            nmeaLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.black));
            title.setTextColor(ContextCompat.getColor(context, R.color.cream));
            scrollView.setBackgroundResource(R.drawable.textbox_background_position_screen);
            readout.setTextColor(ContextCompat.getColor(context, R.color.cream));
        }
    }

    /**
     * Takes no arguments, so the fragment is created without an arguments bundle.
     */
    public static NmeaFragment newInstance() {

        return new NmeaFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @TargetApi(24)
    private static class Api24NmeaListener implements OnNmeaMessageListener {

        /**
         * Held weakly so registration with LocationManager does not keep the fragment reachable;
         * once the fragment is collected, messages are ignored.
         */
        private WeakReference<NmeaFragment> fragmentRef;
        /**
         * Starts at -9999 and is overwritten by each GGA sentence whose altitude field parses as a
         * number.
         */
        private double altitude;
        /**
         * Holds the concatenated sentences shown in the readout.
         */
        private StringBuffer buffer;
        /**
         * Counts messages since the last trim. A trim resets it to 0 and the increment then sets
         * it to 1, so the first trim comes on the 41st message and each later trim every 40
         * messages.
         */
        private int messageCount;

        public Api24NmeaListener(NmeaFragment fragment) {
            fragmentRef = new WeakReference<NmeaFragment>(fragment);
            altitude = -9999;
            buffer = new StringBuffer("");
            messageCount = 0;
        }

        @Override
        public void onNmeaMessage(String message, long timestamp) {

            NmeaFragment fragment = fragmentRef.get();
            if (fragment == null) return;

            // Messages that arrive while the fragment is hidden are discarded entirely: they are
            // not parsed, buffered or counted.
            if (fragment.userVisible == false) return;

            // In a GGA sentence, altitude is comma field index 9. For example, in
            // $GPGGA,t,lat,N,lon,E,1,08,0.9,545.4,M the fields 0 to 8 run up to 0.9, so field 9 is
            // 545.4.
            if (message.contains("$GPGGA") || message.contains("$GNGGA")) {
                String[] sentenceArray = message.split(",");
                // A GGA sentence with fewer than 10 fields returns before buffering, so it never
                // appears in the readout and does not count toward a trim.
                if (sentenceArray.length < 10) {
                    return;
                } else {
                    String alt = sentenceArray[9];
                    // An empty or non-numeric altitude field leaves the previous altitude in
                    // place.
                    try {
                        altitude = Double.parseDouble(alt);
                    } catch (NumberFormatException e) {
                    }
                }
            }

            // Every 40 messages, drop the older half of the buffer.
            if (messageCount < 40) {
                buffer.append(message);
            } else {
                // The cut falls at the last '$' in the first half, so the kept text starts on a
                // sentence boundary. With a 1,000-character buffer whose last '$' before index 500
                // sits at 480, characters 0 to 479 are deleted; if the first half holds no '$',
                // nothing is removed and the buffer only grows.
                int i = buffer.subSequence(0, buffer.length() / 2).toString().lastIndexOf("$");
                if (i != -1) buffer.delete(0, i);
                buffer.append(message);
                messageCount = 0;
            }

            // The whole buffer is written to the view on every accepted message, not just the new
            // sentence.
            fragment.nmeaTextView.setText(buffer.toString());

            messageCount++;
        }
    }

    /**
     * Applies the same visibility, GGA and trimming logic as Api24NmeaListener for the pre-N
     * GpsStatus.NmeaListener interface, whose callback takes the timestamp first; it is added and
     * removed only through run-time method lookup.
     */
    private static class LegacyNmeaListener implements GpsStatus.NmeaListener {

        private WeakReference<NmeaFragment> fragmentRef;
        private double altitude;
        private StringBuffer buffer;
        private int messageCount;

        public LegacyNmeaListener(NmeaFragment fragment) {
            fragmentRef = new WeakReference<NmeaFragment>(fragment);
            altitude = -9999;
            buffer = new StringBuffer("");
            messageCount = 0;
        }

        public void onNmeaReceived(long timestamp, String message) {

            NmeaFragment fragment = fragmentRef.get();
            if (fragment == null) return;

            if (fragment.userVisible == false) return;

            if (message.contains("$GPGGA") || message.contains("$GNGGA")) {
                String[] sentenceArray = message.split(",");
                // Short GGA sentences are skipped before buffering, exactly as in the API 24
                // listener.
                if (sentenceArray.length < 10) {
                    return;
                } else {
                    String alt = sentenceArray[9];
                    try {
                        altitude = Double.parseDouble(alt);
                    } catch (NumberFormatException e) {
                    }
                }
            }

            // Every 40 messages, drop the older half of the buffer.
            if (messageCount < 40) {
                buffer.append(message);
            } else {
                // Same trim rule as the API 24 listener: cut at the last '$' before the midpoint,
                // then append.
                int i = buffer.subSequence(0, buffer.length() / 2).toString().lastIndexOf("$");
                if (i != -1) buffer.delete(0, i);
                buffer.append(message);
                messageCount = 0;
            }

            fragment.nmeaTextView.setText(buffer.toString());

            messageCount++;
        }
    }
}
