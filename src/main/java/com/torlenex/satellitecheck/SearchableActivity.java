/*
 * Geocodes a place query from a search or view intent on a background task, fills the shared
 * waypoints array with the matches and shows them as a list under a header. The platform Geocoder
 * is tried first; if it throws, the task falls back to the Google Geocoding web service and parses
 * its JSON reply. On success onPostExecute calls showSearchResults; otherwise it shows a toast.
 * Tapping a result stores it in the WAYPOINTS table unless a row with the same name exists, then
 * finishes the activity. onDestroy cancels the task so a late result is not delivered.
 */
package com.torlenex.satellitecheck;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.data.WaypointDatabase;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchableActivity extends ListActivity {
	/**
	 * Kept so onDestroy can cancel the geocoding task.
	 */
	private GeocodeTask searchTask;
	/**
	 * Shared state: onCreate seeds it, geocode replaces it from the worker thread, and the adapter
	 * and click listener read it on the UI thread.
	 */
	private Waypoint[] waypoints;
	private SharedPreferences prefs;
	/**
	 * Stops a second header view from being added if showSearchResults runs again.
	 */
	private boolean headerAdded = false;

	
	
// Provide conversion between dp units and pixels
	
public static int dpToPixels(float dps, Context context) {
    Resources r = context.getResources();
   // Scales by densityDpi/160, then adds 0.5 before rounding; for example, 46.7 dp at 240 dpi
   // gives 46.7*1.5+0.5 = 70.55, which rounds to 71.
   float pixels = (float) (dps * (r.getDisplayMetrics().densityDpi / 160f) + 0.5f);
   return Math.round(pixels);
}
	
	/**
	 * Row adapter that reads names from the activity's waypoints array through a weak reference,
	 * so the adapter does not keep the activity alive.
	 */
	private static class WaypointAdapter extends ArrayAdapter<Waypoint> {
		private WeakReference<SearchableActivity> activityRef;
        private LayoutInflater inflater;

        WaypointAdapter(SearchableActivity activity) {
            // The array passed to super sets the row count, while getView indexes the activity's
            // array, so the two must be the same array; showSearchResults builds a new adapter
            // after each replacement.
            super(activity, R.layout.waypoint_list_item_layout, R.id.rowlayout, activity.waypoints);
            inflater = LayoutInflater.from(activity);
            this.activityRef = new WeakReference<SearchableActivity>(activity);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            SearchableActivity parentActivity = this.activityRef.get();
            if (parentActivity == null) {
                // The activity is gone; there is nothing to bind.
                return null;
            }
            
            // No view to recycle: create a new view and view holder,
            // and bind the views to the view holder.
            if (convertView == null) {
                holder = new ViewHolder();
                // Inflated without a parent; the holder is stored as the view's tag so recycled
                // rows skip the findViewById lookup.
                convertView = inflater.inflate(R.layout.searchable_activity_row_layout, null);
                holder.nameView = (TextView) convertView.findViewById(R.id.rowlayout);
                convertView.setTag(holder);
            }
            
            // Reuse the holder of the recycled view
            else {
                holder = (ViewHolder) convertView.getTag();                        
            }

            // Assign values to the UI
            holder.nameView.setText(parentActivity.waypoints[position].name);
            
            return convertView;
        }
        
        private static class ViewHolder {
            // A view holder pattern is used to cache
            // quick references to your rows views
            public TextView nameView;
        }
	}
	
	/**
	 * A result's display label and coordinates.
	 */
	private static class Waypoint {
		public String name;
		public double latitude,longitude;
		
		public Waypoint(String name, double latitude, double longitude) {
			this.name = name;
			this.latitude = latitude;
			this.longitude = longitude;
		}
		
	}
	
	/**
	 * Perform the geocoding in this asynchronous task.
	 */
	static public class GeocodeTask extends AsyncTask<String, Void, Double> {
		/**
		 * Strong reference to the activity, used on the worker thread in geocode and on the UI
		 * thread in onPostExecute.
		 */
		private SearchableActivity activity;

		private GeocodeTask(SearchableActivity activity) {
			this.activity = activity;
		}

		@Override
		protected Double doInBackground(String... queries) {
			// Only the first query string is geocoded.
			final String query = queries[0];	
			return geocode(query);
				
		}
		
		@Override
		protected void onPostExecute(Double destinationLatitude) {
			// geocode returns -999.0 for every failure and 0.0 once waypoints has been filled, so
			// this value is a status, not a latitude.
			if (destinationLatitude == -999.0){
				String errorAlert = activity.getString(R.string.invalid_address);
				Toast.makeText(activity, errorAlert, Toast.LENGTH_LONG).show();

			}
			else {
				activity.showSearchResults();
			}
			}
		
		
		/**
		 * Overridden so that a cancelled task shows neither the toast nor the list.
		 */
		@Override
		protected void onCancelled(Double destinationLatitude) {
			return;
		}		
		
			
		
		/**
		 * Asks the platform Geocoder for up to 5 matches; any exception it raises sends control to
		 * the web-service fallback, and an empty or null match list returns -999.0 without trying
		 * the web service.
		 */
		final Double geocode(String query) {
			Double latitude;
			
			// A task cancelled before it starts returns failure without any lookup.
			if (isCancelled()) {
				return -999.0;
			}
			else {
				
			Geocoder coder = new Geocoder(activity, Locale.getDefault());
			
			boolean resultsFound = false;
			List<Address> addresses = null;
			
			try {
				
		        // Throwing here routes a device without a Geocoder backend into the catch block,
		        // so the web service is used instead.
		        if (!Geocoder.isPresent())                        
		            throw new Exception("Geocoder backend not implemented");
				
				addresses = coder.getFromLocationName(query, 5);
			    if (addresses == null || addresses.size() <= 0) {          
			    	return -999.0;
			    } 
			    else {
			    	String addressLabel = "";

			    	// One waypoint per address, filled in the order the Geocoder returned them.
			    	activity.waypoints = new Waypoint[addresses.size()];
			    	int count = 0;
			    	for (Address address : addresses) {
			    		// An index of -1 means the address has no lines.
			    		if (address.getMaxAddressLineIndex() > -1) {
							addressLabel = address.getAddressLine(0);
						}
						else {
							addressLabel = "";
						}
						// Builds "locality, country" from the parts, using empty strings for
						// nulls. For example, a null locality with country France gives ",
						// France", and the leading-comma step below turns it into " France".
						if (addressLabel == null || addressLabel.equals("")){
							String locality = (address.getLocality() == null)?"":address.getLocality();
							String countryName = (address.getCountryName() == null)?"":address.getCountryName();
							addressLabel = locality+", "+countryName;
						}
						addressLabel = addressLabel.replace("null ,", "").replace(", ,", ",");
						if (addressLabel.charAt(0) == ','){
							addressLabel = addressLabel.replaceFirst(",", "");
						}
						// Shortens this country name in labels.
						addressLabel = addressLabel.replace("United States", "U.S.A.");
			    		
			    		latitude = address.getLatitude();
			    		double longitude = address.getLongitude();
			    		activity.waypoints[count] = new Waypoint(addressLabel, latitude, longitude);
			    		count++;
			    	}
			    	resultsFound = true;
			    }
			} catch (Exception e) {   
				//The Android Geocoder did not provide a coherent list of addresses.
				//Load Google's geocoding server instead....
				Log.i("Geocoder","Error: "+e.getMessage());
				String encodedQuery;
				try {
					// The query is URL-encoded as UTF-8 before it goes into the request URL.
					encodedQuery = URLEncoder.encode(query, "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
					return -999.0;
				}
				String url = "https://maps.googleapis.com/maps/api/geocode/json?address="
						+ encodedQuery+"&key=YOUR_API_KEY";

				HttpURLConnection connection = null;
				final StringBuffer buffer = new StringBuffer();
				InputStream inputStream = null;
				int temp;
				try {
					URL url2 = new URL(url);
					connection = (HttpURLConnection) url2
							.openConnection();
					connection.connect();

					int responseCode = connection.getResponseCode();

					// Both 200 and 206 (partial content) are accepted; any other code is logged
					// and returns failure.
					if (responseCode == HttpURLConnection.HTTP_OK
							|| responseCode == 206) {
						inputStream = connection.getInputStream();
						InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");

						// Reads one character at a time and stops early, closing the stream, once
						// the task is cancelled.
						while ((temp = reader.read()) != -1) {
							buffer.append((char) temp);
							if (this.isCancelled()) {
								inputStream.close();
								break;
							}
						}
					}

					else {
						Log.i("Connection_Response", responseCode + "");
						connection.disconnect();
						return -999.0;
					}
				} catch (MalformedURLException e4) {
					connection.disconnect();
					return -999.0;
				} catch (IOException e5) {
					connection.disconnect();
					return -999.0;
				} catch (Exception e1) {
					connection.disconnect();
					return -999.0;
					// Catch any general exception to prevent a crash
				} finally {
					// Runs on every path, including the returns above; a failure to close the
					// stream is swallowed.
					connection.disconnect();
					try {
						inputStream.close();
					} catch (Exception e2) {
						// Catch any general exception to prevent a crash
					}
				}
				// A cancellation during the download returns failure even if the buffer already
				// holds part of the reply.
				if (this.isCancelled()) {
					return -999.0;
				} else {
					JSONArray places;
					JSONObject resultSet;
					String description;
					try {
						resultSet = new JSONObject(buffer.toString());
						resultSet.toString();
						// Expects a "results" array whose entries carry formatted_address and
						// geometry.location lat/lng; a missing key raises JSONException and
						// returns failure.
						places = resultSet.getJSONArray("results");
						if (places == null || places.length() == 0) {
							//No postal address could be matched.
							return -999.0;
						} else {
							// Replaces the waypoints with one entry per JSON result, in reply
							// order.
							activity.waypoints = new Waypoint[places.length()];
					    	int count = 0;
					    	while(count < places.length()){
								JSONObject place = (JSONObject) places.get(count);
								description = place
										.getString("formatted_address");
								latitude = place.getJSONObject("geometry")
										.getJSONObject("location")
										.getDouble("lat");
								double longitude = place.getJSONObject("geometry")
										.getJSONObject("location")
										.getDouble("lng");
								activity.waypoints[count] = new Waypoint(description, latitude, longitude);
								count++;
							}
					    	return 0.0;
						}
					} catch (JSONException jsonError) {
						Log.i("JSON Exception", jsonError.getMessage());
						return -999.0;
					} catch (Exception parseError) {
						// Catch any general exception to prevent a crash
						return -999.0;
					}
				}
				
			}
			// Reached only from the Geocoder path; resultsFound is set only after the address loop
			// completes.
			if (addresses == null || resultsFound == false){
				return -999.0;
				}
			
			return 0.0;
			
			}
			
		}
	}

	
	
	public void showSearchResults() {
		//Adapts the results layout to the SearchActivity which is a subclass of ListActivity
		
		TextView headerView = new TextView(this);		
		headerView.setText(getResources().getString(R.string.search_results));
		headerView.setTextColor(Color.WHITE);
		// 6 dp of padding on every side of the header text.
		int fortyEightSize = dpToPixels(6, this);
		headerView.setPadding(fortyEightSize, fortyEightSize, fortyEightSize, fortyEightSize);
		headerView.setGravity(Gravity.CENTER);	
		headerView.setHeight(dpToPixels(46.7f, getApplicationContext()));
		headerView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
		headerView.setBackgroundColor(Color.parseColor("#353535"));
		ListView listView = getListView();
		// The header is added only on the first call, before the adapter is set, so repeat calls
		// reuse it.
		if (!headerAdded) {
			listView.addHeaderView(headerView);			
		}

		// A fresh adapter binds to whatever array waypoints currently holds.
		setListAdapter(new WaypointAdapter(this));
		headerAdded = true;
		listView.setTextFilterEnabled(true);
		listView.setBackgroundColor(Color.parseColor("#353535"));
		listView.setCacheColorHint(0);
		listView.setDivider(getResources().getDrawable(R.drawable.list_divider));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the header, so the waypoint index is position-1; for example, a
				// tap on position 1 reads waypoints[0].
				if (position != 0){
					
					double destinationLatitude = waypoints[position-1].latitude;
					double destinationLongitude = waypoints[position-1].longitude;
					String destinationAddress = waypoints[position-1].name;
					
					// The 999 latitude marks the placeholder entry seeded in onCreate; it is never
					// saved, but finish still runs.
					if (destinationLatitude != 999) {
						//Save the selected address in SQL.
						destinationAddress = destinationAddress.replace("'", "");
						destinationAddress = destinationAddress.replace("\"", "");
						destinationAddress = destinationAddress.replace(",", "_");
						destinationAddress = destinationAddress.replace('(', '_');
						destinationAddress = destinationAddress.replace(')', '_');
						if (destinationAddress.length() > 0) {
							// A duplicate name shows a dialog and writes nothing; finish is called
							// right after either branch.
							if (waypointExists(destinationAddress)) {
								AlertDialog.Builder builder = new AlertDialog.Builder(SearchableActivity.this);
								builder.setIcon(R.drawable.icon);
								builder.setTitle(getApplicationContext().getResources().getString(R.string.app_name));
								builder.setMessage(getApplicationContext().getResources().getString(R.string.name_exists));
								builder.setCancelable(false);
								builder.setNeutralButton(getApplicationContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
								    @Override
								    public void onClick(DialogInterface dialog, int id) {
								    	dialog.dismiss();
								    }
								});
								AlertDialog alertDialog = builder.create();
								alertDialog.show();
								
							}
							else {
								SQLiteDatabase db = WaypointDatabase.openDatabase(getApplicationContext());
								// Creates the table with the same schema as waypointExists if it
								// is missing; the altitude column gets -1000, the timestamp is the
								// current time in milliseconds, and the address is 'noaddress'.
								db.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER, Address TEXT)");
								String query = "INSERT INTO WAYPOINTS Values('"+destinationAddress+"'," +destinationLatitude+","+destinationLongitude+","
										+-1000+","+new Date().getTime()+",'noaddress')";
								db.execSQL(query);
								WaypointDatabase.closeDatabase();
								Toast.makeText(SearchableActivity.this, SearchableActivity.this.getResources().getString(R.string.location_saved), Toast.LENGTH_LONG).show();
							}
						}
					}
					finish();
				}
				
			}
		});
		
	    
	}
	

	/**
	 * Opens the database, makes sure the table exists, counts rows whose name matches through a
	 * bound parameter, and closes the cursor and database before returning; it returns true when
	 * at least one row matches.
	 */
	public boolean waypointExists(String waypointName) {
		SQLiteDatabase db = WaypointDatabase.openDatabase(getApplicationContext());
		String query;

		db.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER, Address TEXT)");
		query = "SELECT WaypointName, Latitude, Longitude FROM WAYPOINTS WHERE WaypointName = ?";    
		Cursor c = db.rawQuery(query, new String[]{String.valueOf(waypointName)});
		int rowCount = c.getCount();
		c.close();
		WaypointDatabase.closeDatabase();
		if (rowCount > 0) {
			return true;
		}
		else {
			return false;
		}
	}
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		setContentView(R.layout.searchable_activity);
		Intent intent = getIntent();


		Bundle appData = intent.getBundleExtra("app_data"); 
		// Seeds a one-entry array whose 999 coordinates the click listener treats as "not a
		// place".
		waypoints = new Waypoint[1];
		String messageText = getResources().getString(R.string.internet_required);
		Waypoint noInternet = new Waypoint(messageText, 999, 999);
		waypoints[0] = noInternet;

		// Search and view intents get identical handling; the query must be present, since its
		// methods are called directly.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())){
			String query = intent.getStringExtra(SearchManager.QUERY);
			// Spaces become commas and doubled commas collapse; for example, "New  York" becomes
			// "New,,York" and then "New,York".
			query = query.replaceAll(" ",",");
			query = query.replaceAll("  ",",");
			query = query.replaceAll(",,",",");
			searchTask = new GeocodeTask(this);
			searchTask.execute(query);
		}
		else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			query = query.replaceAll(" ",",");
			query = query.replaceAll("  ",",");
			query = query.replaceAll(",,",",");
			searchTask = new GeocodeTask(this);
			searchTask.execute(query);

		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (searchTask != null) {
			// cancel(true) interrupts the worker; geocode's isCancelled checks then return early,
			// and onCancelled runs in place of onPostExecute.
			searchTask.cancel(true);
		}
	}

}
