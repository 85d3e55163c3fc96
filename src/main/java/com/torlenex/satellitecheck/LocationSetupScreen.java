/*
 * Gates the app on fine-location permission. onCreate skips straight to MainPagerActivity when the
 * permission is already granted; otherwise the button requests it under code 90. A grant resets
 * GPS aiding data and opens the main screen. A denial shows a dialog that either asks again or
 * sends the user to the app's settings page under code 59, with a run of toasts on screen.
 * onActivityResult then cancels those toasts and either proceeds or closes the activity.
 */
package com.torlenex.satellitecheck;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class LocationSetupScreen extends AppCompatActivity {
	
	/**
	 * Holds the toasts shown by openAppSettings so that onActivityResult can cancel them when the
	 * user returns; it is null outside that trip.
	 */
	private Toast[] pendingToasts;

	/**
	 * Checks the permission at click time; when it is still missing, the answer arrives later in
	 * onRequestPermissionsResult.
	 */
	private void onSetupClick(View button) {
		if (ContextCompat.checkSelfPermission(LocationSetupScreen.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			requestLocationPermission();
			return;
		} else {
			Intent intent = new Intent(this, MainPagerActivity.class);
			this.startActivity(intent);
			this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			this.finish();
		}
	}

	private void showPermissionDialog() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// This is true after a plain earlier denial, so OK simply repeats the request; Cancel
			// in either dialog finishes the activity.
			if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
				AlertDialog.Builder build = new AlertDialog.Builder(LocationSetupScreen.this);
				build.setTitle(R.string.app_name);
				build.setMessage(R.string.location_rationale);
				// The dialog is not cancelable, so the user must pick a button, and each button
				// either continues the flow or finishes the activity.
				build.setCancelable(false);
				build.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						try {
							dialog.dismiss();
							requestLocationPermission();

						} catch (Exception e) {
						}
					}
				});
				build.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						try {
							dialog.cancel();
							finish();

						} catch (Exception e) {
						}
					}
				});
				try {
					build.show();

				} catch (Exception e) {
				}
			} else if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
				// The user has denied permission and selected 'never ask again'.
				AlertDialog.Builder build = new AlertDialog.Builder(LocationSetupScreen.this);
				build.setTitle(R.string.app_name);
				build.setMessage(R.string.location_rationale);
				build.setCancelable(false);
				build.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						try {
							dialog.dismiss();
							openAppSettings();

						} catch (Exception e) {
						}
					}
				});
				build.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						try {
							dialog.cancel();
							finish();

						} catch (Exception e) {
						}
					}
				});
				try {
					build.show();

				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Does nothing without a connected network. Its only caller here runs it right after the
	 * permission grant and swallows any exception it throws.
	 */
	public void resetGpsAidingData() {
		if (!isNetworkConnected()) {
			return;
		}


		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		locationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "delete_aiding_data", null);
		Bundle bundle = new Bundle();

		// The same empty Bundle serves as the extras for both injection commands.
		locationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_xtra_injection", bundle);
		locationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_time_injection", bundle);
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Matches the request code passed by openAppSettings.
		if (requestCode == 59) {
			// Cancelling stops the remaining queued toasts from continuing to show once the user
			// is back in the app.
			if (pendingToasts != null && pendingToasts.length > 0) {
				for (Toast toast : pendingToasts) {
					if (toast != null) {
						try {
							toast.cancel();
						} catch (Exception ignored) {
						}
					}
				}
			}
			pendingToasts = null;

			// This check and the next one are exclusive, so exactly one branch runs: a
			// still-missing permission closes the screen, and a granted one moves on to the main
			// screen.
			if (ContextCompat.checkSelfPermission(LocationSetupScreen.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				this.finish(); // The user failed to grant permission. Close the app.
			}

			if (ContextCompat.checkSelfPermission(LocationSetupScreen.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				Intent mainPagerInt = new Intent();
				mainPagerInt.setClassName(getApplicationContext(),
						"com.torlenex.satellitecheck.MainPagerActivity");
				this.startActivity(mainPagerInt);
				this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				this.finish();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The fullscreen flag is set before super.onCreate and setContentView, so the window
		// starts without the status bar.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);

		// If permissions have already been granted - Skip this screen
		if (ContextCompat.checkSelfPermission(LocationSetupScreen.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			Intent intent = new Intent(this, MainPagerActivity.class);
			this.startActivity(intent);
			this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			this.finish();
			// Returning here skips inflating the layout for an activity that is already finishing.
			return;
		}



		setContentView(R.layout.location_setup_screen);

		Button button = findViewById(R.id.button);
		button.setOnClickListener(this::onSetupClick);

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Matches the code used by requestLocationPermission.
		if (requestCode == 90) {
			// Received permission result for location permission.
			if (grantResults != null && grantResults.length > 0) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// The aiding-data reset is best effort; a failure there still lets the main
					// screen open.
					try {
						resetGpsAidingData();
					} catch (Exception ignored) {

					}
					Intent intent = new Intent();
					intent.setClassName(getApplicationContext(),
							"com.torlenex.satellitecheck.MainPagerActivity");
					this.startActivity(intent);
					this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					this.finish();

				} else {
					showPermissionDialog();
				}
			}
		}
	}

	/**
	 * Builds eight identical long-duration toasts from permissions_toast_layout, each with its own
	 * freshly inflated view, full width at the bottom and with no margin. Shown together, they
	 * queue one after another and keep the hint visible far longer than a single toast while the
	 * settings page is open.
	 */
	public Toast[] createPermissionToasts() {
		Toast toast;
		Toast[] toasts = new Toast[8];

		for (int i = 0; i < 8; i++) {
			View view = getLayoutInflater().inflate(R.layout.permissions_toast_layout, null);
			toast = new Toast(this);
			toast.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 0);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.setMargin(0, 0);
			toast.setView(view);
			toasts[i] = toast;
		}
		return toasts;
	}

	/**
	 * Returns true only when an active network exists and reports itself connected; it returns
	 * false when there is no active network.
	 */
	public boolean isNetworkConnected() {
		final ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnected();
	}

	/**
	 * The toasts are created and shown before the settings page is started, and the array is kept
	 * in pendingToasts for later cancellation.
	 */
	public void openAppSettings() {

		pendingToasts = createPermissionToasts();
		for (Toast toast : pendingToasts) {
			toast.show();
		}

		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri uri = Uri.fromParts("package", getPackageName(), null);
		intent.setData(uri);
		startActivityForResult(intent, 59);
	}

	/**
	 * Requests only fine location; the answer arrives in onRequestPermissionsResult with code 90.
	 */
	public void requestLocationPermission() {
		String[] permissions = { Manifest.permission.ACCESS_FINE_LOCATION };

		ActivityCompat.requestPermissions(this, permissions,
				90);
	}

}
