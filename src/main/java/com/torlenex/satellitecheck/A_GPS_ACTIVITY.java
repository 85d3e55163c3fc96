/*
 * Lets the user clear the GPS assistance data and request new XTRA and time injections, then shows
 * the next latitude and longitude the GPS provider reports. onResume reads the coordinate format
 * and N/S preference and registers the activity for GPS updates. onPause unregisters it.
 * onLocationChanged passes each fix through formatCoordinate into the two text views. downloadAgps
 * blanks those views before sending the provider commands, so the next fix fills them again. The
 * settings menu item opens UnitsActivity, and the new preferences take effect when onResume runs
 * on return.
 */
package com.torlenex.satellitecheck;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class A_GPS_ACTIVITY extends AppCompatActivity implements LocationListener {
	/**
	 * Both display options keep these defaults only until the first onResume, which reloads them
	 * from "coordinate_pref" and "n_s_pref".
	 */
	private String coordinateFormat = "degrees";
	private boolean useNorthSouth = false;
	private SharedPreferences preferences;
	private TextView latValue;
	private TextView lonValue;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.a_gps__activity_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar); 
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // onResume and formatCoordinate also fetch the default preferences when this field is
        // still null.
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		latValue = (TextView) findViewById(R.id.lat_value);
		lonValue = (TextView) findViewById(R.id.lon_value);
		
	}
	
	/**
	 * Show help dialog on demand by user
	 */
	public void showHelp (View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.a_gps_data);
		builder.setMessage(R.string.a_gps_help);
		builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

			}
		});
		builder.show();

	}
	
	
	/**
	 * Click handler for the download button. Without an active connected network it only shows a
	 * dialog and sends nothing to the location service.
	 */
	public void downloadAgps(View v) {
		
		if (isNetworkAvailable() == false) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.app_name);
			builder.setMessage(R.string.turn_on_internet);
			builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.show();

		}else {
			// The dashes remain until onLocationChanged delivers the next fix, so the user can see
			// when a position arrives after the reset.
			latValue.setText("----");
			lonValue.setText("----");

			try {
				LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				// The aiding data is deleted first, then XTRA and time injection are forced. The
				// last two commands each receive an empty Bundle.
				locationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "delete_aiding_data", null);
				Bundle extras = new Bundle();
				locationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_xtra_injection", extras);
				locationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_time_injection", extras);
			} catch (SecurityException e) {
				// Shown when the location service rejects the commands for lack of permission. Yes
				// dismisses the dialog and opens the system location settings, and No only
				// dismisses it.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.app_name);
				builder.setMessage(R.string.no_gps_service_message);
				builder.setNeutralButton(R.string.no, (dialog, which) -> A_GPS_ACTIVITY.dismissDialog(dialog, which));
				builder.setPositiveButton(R.string.yes, (dialog, which) -> A_GPS_ACTIVITY.this.openLocationSettings(dialog, which));
				builder.show();
			}
		}


	}
	
	private static void dismissDialog(DialogInterface dialog, int id) {
		dialog.dismiss();
	}
	
	private void openLocationSettings(DialogInterface dialog, int id) {
		dialog.dismiss();
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		startActivity(intent);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main_pager, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Only the settings item gets special handling here. Every item, including this one, is
		// still passed to the superclass.
		if (id == R.id.action_settings) {
			Intent intent = new Intent(A_GPS_ACTIVITY.this, UnitsActivity.class);
			startActivity(intent);

		}
		return super.onOptionsItemSelected(item);
	}
	

	@Override
	public void onLocationChanged(Location location) {
		try {
	     	  // Latitude is formatted with isLat true and longitude with false, which selects N/S
	     	  // or E/W. Any exception is swallowed, so the views keep their previous text.
	     	  String latValueString = formatCoordinate(location.getLatitude(), true);
	     	  latValue.setText(latValueString);
	     	  String lonValueString = formatCoordinate(location.getLongitude(), false);
	     	  lonValue.setText(lonValueString);
	     	  
		} catch (Exception e) {}
	}

	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}

	@Override
	public void onPause() {
		super.onPause();
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Pairs with the registration in onResume, so no GPS updates arrive while the activity is
		// paused.
		locationManager.removeUpdates(this);
		
	}

	@Override
	public void onResume() {
		super.onResume();
		if (preferences == null) {
			preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		}
		// The preferences are read on every resume so that changes made in UnitsActivity apply as
		// soon as the user returns.
		coordinateFormat = preferences.getString("coordinate_pref", "degrees");
		useNorthSouth = preferences.getBoolean("n_s_pref", false);
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		
		  try {
			  // A minimum time of 0 and a minimum distance of 0 ask for every fix. If a
			  // SecurityException is thrown, no listener is registered and the views are not
			  // updated.
			  locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, (float) 0.0, (LocationListener) this);
				
		  } catch (SecurityException e) {
			  
		  }

		
		
	}
	
	/**
	 * Builds the display text from the coordinateFormat and useNorthSouth fields. With N/S off the
	 * sign stays on the number. With it on, the absolute value is formatted and a hemisphere
	 * letter is appended.
	 */
	public String formatCoordinate(double decimalDegrees, boolean isLat) {
		if (preferences == null) {
			  preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		  }
		String value = "";
    	switch (coordinateFormat) {
		case "degrees":
		     // For example, -33.5 as a latitude gives "-33.5°" with N/S off and "33.5° S" with it
		     // on.
		     value = Location.convert(decimalDegrees, Location.FORMAT_DEGREES) + "°";
			if (!useNorthSouth) {
				return value;
			}else if (decimalDegrees < 0) {
				if (isLat) {
					value = Location.convert(decimalDegrees * -1, Location.FORMAT_DEGREES) + "° S";
				}else {
					value = Location.convert(decimalDegrees * -1, Location.FORMAT_DEGREES) + "° W";
				}
				
			}else if (isLat) {
				value += " N";
			}else {
				value += " E";
			}
			return value;
		case "degmin":
			// Location.convert returns degrees and minutes joined by a colon. For example, -33.5
			// gives "-33:30", which becomes "-33° 30'", or "33° 30' S" when N/S is on.
			value = Location.convert(decimalDegrees, Location.FORMAT_MINUTES);
			String[] values = value.split(":");
			// If the string does not split into exactly two parts, it is returned unformatted.
			if (values.length != 2) {
				return value;
			}
			if (!useNorthSouth) {
				return values[0] + "° " + values[1] + "'";
			}else if (decimalDegrees < 0) {
				values = Location.convert(decimalDegrees * -1, Location.FORMAT_MINUTES).split(":");
				if (isLat) {
					value = values[0] + "° " + values[1] + "' S";
				}else {
					value = values[0] + "° " + values[1] + "' W";
				}
				
			}else if (isLat) {
				value = values[0] + "° " + values[1] + "' N";
			}else {
				value = values[0] + "° " + values[1] + "' E";
			}
			return value;
		case "degminsec":
			// For example, longitude 151.2093 converts to "151:12:33.48" and is shown as 151° 12'
			// 33.48" E when N/S is on.
			value = Location.convert(decimalDegrees, Location.FORMAT_SECONDS);
			values = value.split(":");
			if (values.length != 3) {
				return value;
			}
			if (!useNorthSouth) {
				return values[0] + "° " + values[1] + "' " + values[2] + "\"";
			}else if (decimalDegrees < 0) {
				values = Location.convert(decimalDegrees * -1, Location.FORMAT_SECONDS).split(":");
				if (isLat) {
					value = values[0] + "° " + values[1] + "' " + values[2] + "\" S";
				}else {
					value = values[0] + "° " + values[1] + "' " + values[2] + "\" W";
				}
				
			}else if (isLat) {
				value = values[0] + "° " + values[1] + "' " + values[2] + "\" N";
			}else {
				value = values[0] + "° " + values[1] + "' " + values[2] + "\" E";
			}
			return value;
		}
    	// A coordinateFormat value that matches none of the three cases produces an empty string.
    	return "";
	}
	
	/**
	 * Checks that the connection is open
	 */
	public boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// Returns true only when an active network exists and reports itself connected. Having no
		// active network counts as unavailable.
		return (activeNetworkInfo != null) && activeNetworkInfo.isConnected();
	}

}
