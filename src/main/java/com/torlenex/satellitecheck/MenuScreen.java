/*
 * Runs the app's main menu: a grid of four tiles that open the other screens, plus
 * location-permission handling, a GPS-off prompt, ads and a privacy-policy dialog. onCreate
 * decides once whether the user is free of ads (purchase flag or donor record), and that decision
 * in isPurchased gates the banner, the interstitials, the back-key ads and the promo pulse.
 * Permission results flow from onRequestPermissionsResult (request code 83) through dialogs either
 * back into a new request, into the app settings screen (request code 59, handled in
 * onActivityResult), or into a ten-second countdown that closes the screen. GPS updates are
 * requested in onResume only while permission is granted and removed in onPause, and the received
 * fix is kept in latitude and longitude.
 */
package com.torlenex.satellitecheck;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import androidx.core.app.ActivityCompat;
import androidx.appcompat.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Locale;

/**
 * Activity that also serves as its own GPS LocationListener; the nested static classes are its
 * callbacks and get their state through the activity reference they are given.
 */
public class MenuScreen extends AppCompatActivity implements LocationListener{

    LocationManager locationManager;
    private SharedPreferences prefs;
    /**
     * Set by AnimationRunnable when it runs, so onStart posts the startup pulse only once per
     * activity instance.
     */
    boolean startupPosted = false;
    final Handler handler = new Handler();
    /**
     * Posted once by onStart and also run directly by PendingRunnable for each repeated pulse.
     */
    final Runnable animationTask = new AnimationRunnable(this, null);
    private com.google.android.gms.ads.InterstitialAd mInterstitialAd;
    /**
     * Starts from the saved purchase flag and is forced true in onCreate when a donor row exists;
     * every ad path checks it.
     */
    boolean isPurchased = false;
    private final String ADMOB_AD_UNIT_ID = "ca-app-pub-0000000000000000/2222222222";
    private final String BANNER_AD_UNIT_ID = "ca-app-pub-0000000000000000/1111111111";
    private SQLiteDatabase database;
    private Cursor donationCursor;
    android.view.View adImage;
    private boolean isDonor = false;
    /**
     * Keeps the GPS-off dialog to one showing per activity instance, even though onStart runs
     * again after each return to the screen.
     */
    private boolean gpsDialogShown = false;
    /**
     * Filled by showPermissionSettings and cancelled and cleared when the settings screen returns
     * with request code 59.
     */
    private Toast[] permissionToasts;
    Dialog gpsDialog;
    ImageView satelliteAnimationHolder;
    private int usageCount = 0;
    /**
     * Created by DelayedRunnable and removed from its handler only in onDestroy.
     */
    PendingRunnable pendingTask;
    int pulseCount, spareIndex;
    private DelayedRunnable delayedTask;
    /**
     * Elapsed-realtime milliseconds of the last interstitial shown; 0 until the first one, used by
     * showInterstitialAd for its 60-second spacing.
     */
    private long lastInterstitialTime = 0L;
    boolean handled = false;

    com.google.android.gms.ads.AdView adView;

    /**
     * Stays -999 until onLocationChanged delivers the first GPS fix.
     */
    double latitude = -999;
    double longitude = -999;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_screen);


        // Each tile opens one screen chosen by MenuGridAdapter.screenAt; the column count is set
        // later by MenuLayoutListener.
        GridView menuIconGrid = (GridView) findViewById(R.id.gridView);
        MenuGridAdapter gridAdapter = new MenuGridAdapter(this, this);
        menuIconGrid.setAdapter(gridAdapter);


        delayedTask = new DelayedRunnable(this, null);
        // After 2000 ms this starts the repeating promo pulse chain; onDestroy removes it if the
        // screen closes earlier.
        delayedTask.handler.postDelayed(delayedTask, 2000);

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        usageCount = prefs.getInt("usage_count", 0);
        // Increment, then next time, launch OtherAppsBannerAds instead of AppBrain.
        usageCount++;
        // The count is saved with commit so that it is stored before the back key reads its
        // parity; the first launch gives 1, the second 2.
        prefs.edit().putInt("usage_count", usageCount).commit();

        SharedPreferences purchasePrefs = getSharedPreferences("purchase_pref", Context.MODE_PRIVATE);
        // Same preference file and key that PurchaseAds writes after a verified purchase.
        isPurchased = purchasePrefs.getBoolean("appIsPurchased", false);

        /*
         * Check to see if the user is a donor.  If so, record in SQLite that he or she is a donor.
         */
        database = openOrCreateDatabase("donationDb", Context.MODE_PRIVATE, null);
        // The table only ever holds donor marker rows, so its row count (zero or not) is the whole
        // record.
        database.execSQL("CREATE TABLE IF NOT EXISTS DONATIONTABLE (Donation Integer);");

        /*
         * Get a cursor to find out if the user is already recorded as a donor.
         */
        donationCursor = database.rawQuery("SELECT * FROM DONATIONTABLE", null);
        // Check if the donor app is installed
        PackageManager packageManager = getPackageManager();
        try {
            // Succeeds only when the separate donation package is installed; the exception path
            // marks a non-donor.
            packageManager.getPackageInfo("com.torlenex.satellitecheck.donation", PackageManager.GET_ACTIVITIES);
            isDonor = true;
        } catch (PackageManager.NameNotFoundException e) {
            isDonor = false;
        }

        // If user is donor, but not recorded, then record.
        if (isDonor && (donationCursor.getCount() == 0)) {
            // One row is enough; the guard on the row count keeps repeat launches from adding
            // more.
            String dbInsertString = "INSERT INTO DONATIONTABLE Values(1)";
            database.execSQL(dbInsertString);
        }

        // Queried again so the count includes a row inserted just above; a donor recorded on an
        // earlier launch stays ad-free even after the donation package is removed.
        donationCursor = database.rawQuery("SELECT * FROM DONATIONTABLE", null);

        // If this is a contributor, user won't see ads.
        if (donationCursor.getCount() > 0) {
            isPurchased = true;
        }

        donationCursor.close();
        database.close();

        /*
         * Listen for layout changes of the menu screen.
         */
        final ViewGroup layout = (ViewGroup) findViewById(R.id.menu_screen_layout);
        // Sets the grid's column count once the layout has real width and height, then detaches
        // itself.
        OnGlobalLayoutListener layoutListener = new MenuLayoutListener(this, layout);
        layout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        // Acquire a reference to the system Location Manager
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        // The tile position doubles as the request code of the started screen.
        menuIconGrid.setOnItemClickListener(new MenuItemClickListener(this));

    /*
     * Set up the AdView if the user did not purchase the app.
     */
        RelativeLayout adLayout = (RelativeLayout) findViewById(R.id.ad_layout);
        // Banner, promo image, AppBrain and the interstitial are only set up for users without the
        // purchase or donor record.
        if (!isPurchased) {

      /*
       * Create and setup the AdView.
       */
            adView = new com.google.android.gms.ads.AdView(this);
            adView.setAdUnitId(BANNER_AD_UNIT_ID);
            adView.setAdSize(com.google.android.gms.ads.AdSize.BANNER);
            adLayout.addView(adView);

        /*
        * Now set up the ad image.
        */
            adImage = findViewById(R.id.ad_image);
            adImage.setOnClickListener(new AdClickListener(this));


            adView.setAdListener(new AdLoadListener(this));

            // App Brain ad initialisation.
            com.appbrain.AppBrain.init(this);

            // Set up the Interstitial ad.
            mInterstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
            mInterstitialAd.setAdUnitId(ADMOB_AD_UNIT_ID);
            mInterstitialAd.setAdListener(new InterstitialAdListener(this, null));

            com.google.android.gms.ads.AdRequest.Builder adRequestBuilder = new com.google.android.gms.ads.AdRequest.Builder();


            adRequestBuilder.setGender(1);
            adRequestBuilder.addTestDevice("DF726FCC88D423DB627B5F449F91500B");
      /*
       * Sets the birthday for the ad request.
       */
            adRequestBuilder.setBirthday(new GregorianCalendar(1992, 1, 1).getTime());

            // The last network-provider location is attached to the interstitial request only with
            // fine-location permission granted; any exception just leaves the request without a
            // location.
            if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                try {
                    Location location = locationManager.getLastKnownLocation(locationManager.NETWORK_PROVIDER);
                    if (location != null) {
                        adRequestBuilder.setLocation(location);
                    }
                } catch (Exception ex) {

                }
            }
            com.google.android.gms.ads.AdRequest adRequest = adRequestBuilder.build();
            mInterstitialAd.loadAd(adRequest);
        } else {
    /*
     * If user has purchased the app, hide the ad image and the ad layout.
     */
            if (adImage != null && isPurchased) {
                // adImage is still null at this point because it is only looked up in the ad
                // branch, so only the ad layout is hidden here.
                adImage.setClickable(false);
                adImage.setVisibility(android.view.View.GONE);
            }
            adLayout.setVisibility(android.view.View.GONE);

        }

        // The permission result arrives in onRequestPermissionsResult with request code 83.
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestLocationPermission();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_screen, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The AdView exists only when ads were set up in onCreate.
        if (adView != null) {
            adView.destroy();
        }

        if (delayedTask != null) {
            // Both the startup delay and the repeating pulse are removed so no callback runs
            // against a destroyed screen.
            delayedTask.handler.removeCallbacks(delayedTask, null);
        }
        if (pendingTask != null) {
            pendingTask.handler.removeCallbacks(pendingTask, null);
        }
        // The GPS prompt goes with the screen, so its window is not leaked.
        if (gpsDialog != null) {
            gpsDialog.dismiss();
        }

    }

    // This detects when the back button is pushed, and causes the app to exit without "resuming"
    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        // Only non-paying users get an ad on back; paying users fall through to the default key
        // handling.
        if ((keyCode == android.view.KeyEvent.KEYCODE_BACK) && !isPurchased) {
            // Alternates by launch count: an even count (second launch, fourth, and so on) opens
            // OtherAppsBanners, an odd count shows an AppBrain interstitial; either way the menu
            // then finishes.
            if (usageCount % 2 == 0) {
                startActivity(new Intent(MenuScreen.this, OtherAppsBanners.class));
                finish();
            } else {
                // Show an AppBrain ad.
                com.appbrain.AdOptions adBuilder = com.appbrain.AdOptions.getInstance();
                // The persistent builder keeps the date and location already held by the options,
                // and the keyword set is added to it.
                com.appbrain.AdOptions.Builder adFilter = adBuilder.getPersistentBuilder();
                Date birthday = adBuilder.getDate();
                Location location = adBuilder.getLocation();

                HashSet<String> keywords = new HashSet<>();
                keywords.add("car");
                keywords.add("automobile");
                keywords.add("auto");
                keywords.add("speedometer");
                keywords.add("meters");
                keywords.add("odometer");
                keywords.add("distance");
                keywords.add("gadgets");
                keywords.add("speed");
                keywords.add("tools");
                keywords.add("racing");
                keywords.add("race");
                keywords.add("walking");
                keywords.add("exercise");
                keywords.add("vehicle");
                keywords.add("instrument");
                keywords.add("instruments");
                keywords.add("driving");

                com.appbrain.AdService ad = com.appbrain.AppBrain.getAds();
                adBuilder.withBuilder(adFilter);
                adFilter.setDate(birthday);
                adFilter.setLocation(location);
                adFilter.setKeywords(keywords);
                ad.setOptions(adBuilder);
                ad.showInterstitial(this);
                // The key event still goes on to super.onKeyDown below after finish has been
                // requested.
                finish();


            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /*
     * Stores the latest GPS position.
     */
    @Override
    public void onLocationChanged(Location location) {
        // Called for GPS updates requested in onResume, onRequestPermissionsResult and
        // onActivityResult.
        latitude = location.getLatitude();
        longitude = location.getLongitude();
    }

    @Override
    public void onProviderDisabled(String arg0) {

    }

    @Override
    public void onProviderEnabled(String arg0) {

    }

    @Override
    public void onStatusChanged(String arg0, int arg1, Bundle arg2) {

    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_settings:
                startActivity(new Intent(MenuScreen.this, UnitsActivity.class));
                // The settings screen is started first and an interstitial is then shown if one is
                // loaded and the 60-second spacing allows it.
                showInterstitialAd();
                break;

            case R.id.menu_donate:
                startActivity(new Intent(MenuScreen.this, PurchaseAds.class));
                break;

            case R.id.privacy_policy:
                // Opened from the menu the policy is cancelable and without the agree section, so
                // closing it never finishes the app.
                showPrivacyPolicy(true, false);
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
        if (locationManager != null) {
            // removeUpdates is wrapped because it can throw SecurityException when location
            // permission is missing.
            try {
                locationManager.removeUpdates(this);
            } catch (SecurityException ex) {
                // Location permission not granted.
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the answer to requestLocationPermission (code 83) is handled, and only when the
        // result arrays are non-empty; an interrupted request can deliver empty arrays.
        if (requestCode == 83 && permissions != null && permissions.length > 0 && grantResults != null && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // Below API 23 a denial brings no dialog at all.
                if (Build.VERSION.SDK_INT >= 23) {

                    // While the system would still show the request, the rationale dialog's OK
                    // asks again; once it reports false (denied for good), OK leads to the app
                    // settings screen instead.
                    if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        android.app.AlertDialog.Builder permissionAlert = new android.app.AlertDialog.Builder(this);
                        permissionAlert.setTitle(R.string.app_name);
                        permissionAlert.setMessage(R.string.location_rationale);
                        permissionAlert.setCancelable(false);
                        // Both dialogs are non-cancelable, so only OK or Cancel closes them.
                        permissionAlert.setPositiveButton(R.string.ok, new RationaleOkListener(this));

                        permissionAlert.setNegativeButton(R.string.cancel, new RationaleCancelListener(this));
                        try {
                            permissionAlert.show();
                        } catch (Exception ex) {

                        }
                    } else if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        // Same dialog text as the rationale branch; only the OK action differs.
                        android.app.AlertDialog.Builder permissionAlert = new android.app.AlertDialog.Builder(this);
                        permissionAlert.setTitle(R.string.app_name);
                        permissionAlert.setMessage(R.string.location_rationale);
                        permissionAlert.setCancelable(false);
                        permissionAlert.setPositiveButton(R.string.ok, new DeniedOkListener(this));

                        permissionAlert.setNegativeButton(R.string.cancel, new DeniedCancelListener(this));
                        try {
                            permissionAlert.show();
                        } catch (Exception ex) {

                        }
                    }

                }

            } else {
                try {
                    // Granted: GPS updates start with 0 ms and 0 m minimums, so every fix the
                    // provider reports is delivered.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // request location updates
                        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
                        try {
                            lm.requestLocationUpdates(
                                    LocationManager.GPS_PROVIDER, 0, 0,
                                    this);
                        } catch (SecurityException ex) {
                            // Location permission not granted.
                        }

                    }
                } catch (Exception ex) {

                }

            }

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 59 is the request code used by showPermissionSettings.
        if (requestCode == 59//back from permissions  Intent screen
                ) {

            // remove toasts
            if (permissionToasts != null && permissionToasts.length > 0) {
                for (Toast toast : permissionToasts) {
                    if (toast != null) {
                        try {
                            toast.cancel();
                        } catch (Exception ex) {

                        }
                    }
                }
            }
            // Clearing the array lets a later showPermissionSettings start from fresh toasts.
            permissionToasts = null;
            // Check if access permission has been granted

            if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                //show denied permission dialog
                showCoreFunctionalityDenied();
            }
            // The permission is checked again because the user may have changed it on the settings
            // screen.
            if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                //try to request location updates again
                LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
        // Updates are requested again on each resume because onPause removes them.
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The one-off startup pulse is posted only before AnimationRunnable has run and only for
        // users who see ads.
        if (!startupPosted && !isPurchased) {
            handler.post(animationTask);
        }
        // The GPS-off prompt is non-cancelable and must be closed through one of its two buttons.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !gpsDialogShown) {
            gpsDialogShown = true;
            gpsDialog = new Dialog(this, R.style.ThemeDialogCustom);
            gpsDialog.setCancelable(false);
            gpsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            gpsDialog.setContentView(R.layout.enable_gps_dialog);
            Button turnOn = (Button) gpsDialog.findViewById(R.id.turn_gps_on);
            Button stayOff = (Button) gpsDialog.findViewById(R.id.leave_gps_off);
            turnOn.setOnClickListener(new TurnGpsOnListener(this));
            stayOff.setOnClickListener(new LeaveGpsOffListener(this));
            gpsDialog.show();
            satelliteAnimationHolder = (ImageView) gpsDialog.findViewById(R.id.satellite_animation_holder);

            // Posted to the image view so the frame animation starts once the dialog's view is
            // attached.
            satelliteAnimationHolder.post(new SatelliteAnimationRunnable(this));

        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removes only a still-pending startup pulse; the repeating pulse chain keeps its own
        // handler.
        handler.removeCallbacks(animationTask);
    }

    /*
     * The next two methods manage interstitial ad display.
     */
    final void showInterstitialAd() {
        // Paying users never see interstitials, whatever path calls this.
        if (isPurchased) {
            return;
        }
        // elapsedRealtime keeps counting during sleep and is not changed by setting the clock, so
        // the spacing is measured in real elapsed time.
        long now = android.os.SystemClock.elapsedRealtime();
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            // Example: an ad shown at 120000 ms blocks another at 150000 ms (difference 30000) but
            // allows one at 180000 ms; an ad not yet loaded is simply skipped without touching the
            // timestamp.
            long difference = now - lastInterstitialTime;
            if (difference < 60000) {
                return;
            }
            mInterstitialAd.show();
            lastInterstitialTime = now;
        }
    }

    /*
     * Creates and loads a new interstitial ad.
     */
    public void loadInterstitialAd() {

        // Called from InterstitialAdListener when an ad closes; does nothing for paying users.
        if (isPurchased) {
            return;
        }
        // Set up the Interstitial ad.
        mInterstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
        mInterstitialAd.setAdUnitId(ADMOB_AD_UNIT_ID);
        com.google.android.gms.ads.AdRequest.Builder adRequestBuilder = new com.google.android.gms.ads.AdRequest.Builder();

        adRequestBuilder.addTestDevice("DF726FCC88D423DB627B5F449F91500B");

        if (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            try {
                Location location = locationManager.getLastKnownLocation(locationManager.NETWORK_PROVIDER);
                if (location != null) {
                    adRequestBuilder.setLocation(location);
                }
            } catch (Exception ex) {

            }
        }
        com.google.android.gms.ads.AdRequest adRequest = adRequestBuilder.build();
        mInterstitialAd.loadAd(adRequest);
    }


    public void showPermissionSettings() {
        // Eight long toasts are queued so the hint stays on screen while the user is in the
        // settings screen; onActivityResult cancels them on return.
        permissionToasts = createPermissionToasts();
        for (Toast toast : permissionToasts) {
            toast.show();
        }
        // Start Intent to open system settings and call onActivityResult()
        Intent myAppSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Targets this app's own details page through its package name.
        myAppSettings.setData(Uri.fromParts("package", getPackageName(), null));
        // The result comes back to onActivityResult with request code 59.
        startActivityForResult(myAppSettings, 59);
    }

    public void requestLocationPermission() {

        // Request code 83 is the one onRequestPermissionsResult checks.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 83);
    }

    public Toast[] createPermissionToasts() {
        // Each toast gets its own inflated view, because a view can belong to only one toast.
        Toast[] toasts = new Toast[8];
        for (int i = 0; i < 8; i++) {
            android.view.View layout = getLayoutInflater().inflate(R.layout.permissions_toast_layout, null);
            Toast toast = new Toast(this);
            toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.BOTTOM, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setMargin(0, 0);
            toast.setView(layout);
            toasts[i] = toast;
        }
        return toasts;
    }


    public void showCoreFunctionalityDenied() {
        ViewGroup coreScreenViewGroup = (ViewGroup) findViewById(R.id.menu_screen_layout);
        LayoutInflater coreInflater = getLayoutInflater();
        // With a root given, the denied layout is attached to the menu layout and the root is
        // returned, so the counter is found inside it.
        android.view.View coreScreen = coreInflater.inflate(R.layout.core_functionality_denied, coreScreenViewGroup);
        final TextView counter = (TextView) coreScreen.findViewById(R.id.core_count_down);
        final Handler handler = new Handler();
        // The first tick comes after one second; CountDownRunnable then reschedules itself on the
        // same handler.
        handler.postDelayed(new CountDownRunnable(this, counter, handler), 1000);
    }

    /**
     * cancelable controls whether back or an outside tap closes the dialog; agree keeps the agree
     * section and makes the close button finish the activity.
     */
    public void showPrivacyPolicy(boolean cancelable, boolean agree) {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(cancelable);
        dialog.setContentView(R.layout.privacy_policy_dialog);
        android.view.View policyIsLayed = dialog.findViewById(R.id.accept_privacy);
        Button closeAppButton = (Button) dialog.findViewById(R.id.close_app);
        // Without agreement the accept controls are hidden and the button reads close, so closing
        // only dismisses the dialog.
        if (!agree) {
            android.view.View theAgreeSection = dialog.findViewById(R.id.hideable_space);
            theAgreeSection.setVisibility(android.view.View.GONE);
            policyIsLayed.setVisibility(android.view.View.GONE);
            closeAppButton.setText(R.string.close);
        }

        WebView web = (WebView) dialog.findViewById(R.id.web_content);
        // The two-letter language code picks a bundled asset file; any language not listed falls
        // back to the English file.
        String language = Locale.getDefault().getLanguage();
        String policyUrl = null;
        if ("es".equals(language)) {
            policyUrl = "file:///android_asset/privacy/privacy_policy_es.html";
        } else if ("de".equals(language)) {
            policyUrl = "file:///android_asset/privacy/privacy_policy_de.html";
        } else if ("ru".equals(language)) {
            policyUrl = "file:///android_asset/privacy/privacy_policy_ru.html";
        } else if ("pl".equals(language)) {
            policyUrl = "file:///android_asset/privacy/privacy_policy_pl.html";
        } else if ("tr".equals(language)) {
            policyUrl = "file:///android_asset/privacy/privacy_policy_tr.html";
        } else if ("bg".equals(language)) {
            policyUrl = "file:///android_asset/privacy/privacy_policy_bg.html";
        } else if ("cs".equals(language)) {
            policyUrl = "file:///android_asset/privacy/privacy_policy_cs.html";
        } else if ("hi".equals(language)) {
            policyUrl = "file:///android_asset/privacy/privacy_policy_hi.html";
        } else if ("id".equals(language) || "in".equals(language)) {
            // Both codes are checked because Locale.getLanguage can report Indonesian under either
            // one.
            policyUrl = "file:///android_asset/privacy/privacy_policy_in.html";
        } else if ("ja".equals(language)) {
            policyUrl = "file:///android_asset/privacy/privacy_policy_ja.html";
        } else if ("ko".equals(language)) {
            policyUrl = "file:///android_asset/privacy/privacy_policy_ko.html";
        } else if ("th".equals(language)) {
            policyUrl = "file:///android_asset/privacy/privacy_policy_th.html";
        } else if ("pt".equals(language)) {
            policyUrl = "file:///android_asset/privacy/privacy_policy_pt.html";
        } else if ("fr".equals(language)) {
            policyUrl = "file:///android_asset/privacy/privacy_policy_fr.html";
        } else if ("it".equals(language)) {
            policyUrl = "file:///android_asset/privacy/privacy_policy_it.html";
        } else if ("zh".equals(language)) {
            policyUrl = "file:///android_asset/privacy/privacy_policy_zh.html";
        } else {
            policyUrl = "file:///android_asset/privacy/privacy_policy_en.html";
        }
        web.loadUrl(policyUrl);

        android.view.View privacyLayout = dialog.findViewById(R.id.privacy_layout);
        ViewGroup.LayoutParams dialogParams = privacyLayout.getLayoutParams();
        // The policy layout is made narrower than the screen by MapUtils.dpToPx(32.0F, this); the
        // change goes into the params object the view already uses.
        dialogParams.width = width - app.data.MapUtils.dpToPx(32.0F, this);
        // The listener gets the same agree flag, so it finishes the activity only when agreement
        // was asked for.
        closeAppButton.setOnClickListener(new PrivacyCloseListener(this, dialog, agree));
        dialog.show();
    }

    /** The grid of the older screens: icon, label and the screen each tile opens. */
    static class MenuGridAdapter extends android.widget.BaseAdapter {
        /**
         * LABELS and ICONS are parallel arrays indexed by tile position and must stay the same
         * length and order as the cases in screenAt.
         */
        static final int[] LABELS = {R.string.time_compass, R.string.satellite_positions, R.string.satellite_graph, R.string.instructions};
        static final int[] ICONS = {R.drawable.clock_base, R.drawable.satellite_bg, R.drawable.satellite1, R.drawable.icon};
        private final Context context;

        MenuGridAdapter(Context context, MenuScreen activity) {
            this.context = context;
        }

        /** The sky plot on the GnssStatus API from API 24, the GpsStatus one below it. */
        static Class<?> screenAt(int position) {
            // Positions 0 to 2 have their own screens; position 3 and any other value open
            // Instructions.
            switch (position) {
                case 0:
                    return SatelliteTime.class;
                case 1:
                    return Build.VERSION.SDK_INT >= 24 ? SatellitePositions24.class : SatellitePositions.class;
                case 2:
                    return SatelliteGraph.class;
                default:
                    return Instructions.class;
            }
        }

        @Override
        public int getCount() {
            return LABELS.length;
        }

        @Override
        public Object getItem(int position) {
            return screenAt(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public android.view.View getView(int position, android.view.View convertView, ViewGroup parent) {
            // A recycled view is reused only when it is a TextView, otherwise a new tile is made.
            TextView tile = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
            tile.setText(LABELS[position]);
            tile.setGravity(Gravity.CENTER);
            // The icons differ in size: each is drawn 64 dp square so the tiles line up.
            android.graphics.drawable.Drawable icon = androidx.core.content.ContextCompat.getDrawable(context, ICONS[position]);
            // Example: at density 2.0 a 64 dp icon would be 128 by 128 pixels, if dpToPx scales by
            // display density.
            int size = app.data.MapUtils.dpToPx(64, context);
            icon.setBounds(0, 0, size, size);
            tile.setCompoundDrawables(null, icon, null, null);
            tile.setBackgroundResource(R.drawable.menu_tile_background);
            return tile;
        }
    }

    /** Starts the screen of the tapped tile for a result, with the tile's position as request code. */
    static class MenuItemClickListener implements android.widget.AdapterView.OnItemClickListener {
        private final MenuScreen activity;

        MenuItemClickListener(MenuScreen activity) {
            this.activity = activity;
        }

        @Override
        public void onItemClick(android.widget.AdapterView<?> parent, android.view.View view, int position, long id) {
            // Uses the same position-to-screen mapping as the adapter, so a tile always opens the
            // screen its label shows.
            Intent intent = new Intent(activity, MenuGridAdapter.screenAt(position));
            // The position (0 to 3) becomes the request code of the started activity.
            activity.startActivityForResult(intent, position);
        }
    }

    /** Two columns more in landscape than in portrait, set once the grid has its size. */
    static class MenuLayoutListener implements OnGlobalLayoutListener {
        private final MenuScreen activity;
        private final ViewGroup layout;

        MenuLayoutListener(MenuScreen activity, ViewGroup layout) {
            this.activity = activity;
            this.layout = layout;
        }

        @Override
        public void onGlobalLayout() {
            GridView grid = activity.findViewById(R.id.gridView);
            // Example: a 1920 by 1080 layout gets 4 columns, a 1080 by 1920 one gets 2.
            grid.setNumColumns(layout.getWidth() > layout.getHeight() ? 4 : 2);
            // Removed after the first call, so later layout passes (for example the denied overlay
            // being added) do not reset the column count.
            layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    }

    /** Pulses the promo image once when the screen starts. */
    static class AnimationRunnable implements Runnable {
        private final MenuScreen activity;

        AnimationRunnable(MenuScreen activity, Object unused) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Set before the null check so onStart does not post the startup pulse again even when
            // there is no promo image.
            activity.startupPosted = true;
            if (activity.adImage == null) return;
            // Scales to 110% around the view's centre.
            android.view.animation.ScaleAnimation pulse = new android.view.animation.ScaleAnimation(1f, 1.1f, 1f, 1.1f,
                    android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f, android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f);
            pulse.setDuration(400);
            // One reverse repeat: 400 ms growing and 400 ms shrinking back, so each pulse lasts
            // 800 ms and ends at normal size.
            pulse.setRepeatCount(1);
            pulse.setRepeatMode(android.view.animation.Animation.REVERSE);
            activity.adImage.startAnimation(pulse);
        }
    }

    /** Two seconds after start, begins repeating the promo pulse for users who have not purchased. */
    static class DelayedRunnable implements Runnable {
        final Handler handler = new Handler();
        private final MenuScreen activity;

        DelayedRunnable(MenuScreen activity, Object unused) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Checked when it runs, not when posted; a purchase or donor record already known by
            // then stops the chain before it starts.
            if (activity.isPurchased) return;
            activity.pendingTask = new PendingRunnable(activity);
            // The first repeated pulse comes 5000 ms after this runs, about 7 seconds after
            // onCreate.
            activity.pendingTask.handler.postDelayed(activity.pendingTask, 5000);
        }
    }

    /** Repeats the promo pulse every five seconds; pulseCount counts the pulses. */
    static class PendingRunnable implements Runnable {
        final Handler handler = new Handler();
        private final MenuScreen activity;

        PendingRunnable(MenuScreen activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // pulseCount grows by one on each run and is not reset while the activity lives.
            activity.pulseCount++;
            activity.animationTask.run();
            // Reschedules itself each time, so the pulse repeats every 5 seconds until onDestroy
            // removes it.
            handler.postDelayed(this, 5000);
        }
    }

    /** A closed interstitial is replaced by a fresh one. */
    static class InterstitialAdListener extends com.google.android.gms.ads.AdListener {
        private final MenuScreen activity;

        InterstitialAdListener(MenuScreen activity, Object unused) {
            this.activity = activity;
        }

        @Override
        public void onAdClosed() {
            // A new interstitial is created and loaded so a later showInterstitialAd has one
            // ready.
            activity.loadInterstitialAd();
        }
    }

    /** Rationale accepted: the permission is asked for again. */
    static class RationaleOkListener implements android.content.DialogInterface.OnClickListener {
        private final MenuScreen activity;

        RationaleOkListener(MenuScreen activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(android.content.DialogInterface dialog, int which) {
            dialog.dismiss();
            // Goes back through onRequestPermissionsResult with request code 83.
            activity.requestLocationPermission();
        }
    }

    /** Refused for good: the app settings open with the hint toasts. */
    static class DeniedOkListener implements android.content.DialogInterface.OnClickListener {
        private final MenuScreen activity;

        DeniedOkListener(MenuScreen activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(android.content.DialogInterface dialog, int which) {
            dialog.dismiss();
            // Opens the app settings page; the return is handled in onActivityResult with request
            // code 59.
            activity.showPermissionSettings();
        }
    }

    /** Either dialog cancelled: the screen counts down and closes. */
    static class RationaleCancelListener implements android.content.DialogInterface.OnClickListener {
        private final MenuScreen activity;

        RationaleCancelListener(MenuScreen activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(android.content.DialogInterface dialog, int which) {
            dialog.cancel();
            // Cancelling the permission dialogs leads to the ten-second countdown that finishes
            // the activity.
            activity.showCoreFunctionalityDenied();
        }
    }

    /**
     * Same Cancel behaviour as the rationale dialog, kept as its own type for the
     * permanently-denied dialog.
     */
    static class DeniedCancelListener extends RationaleCancelListener {
        DeniedCancelListener(MenuScreen activity) {
            super(activity);
        }
    }

    /** GPS-off dialog: open the location settings. */
    static class TurnGpsOnListener implements android.view.View.OnClickListener {
        private final MenuScreen activity;

        TurnGpsOnListener(MenuScreen activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(android.view.View v) {
            // The dialog is dismissed before the system location settings open; onStart will not
            // show it again for this activity instance.
            activity.gpsDialog.dismiss();
            activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
    }

    /** GPS-off dialog: leave GPS off. */
    static class LeaveGpsOffListener implements android.view.View.OnClickListener {
        private final MenuScreen activity;

        LeaveGpsOffListener(MenuScreen activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(android.view.View v) {
            activity.gpsDialog.dismiss();
        }
    }

    /** Starts the GPS-off dialog's frame animation once its view is attached. */
    static class SatelliteAnimationRunnable implements Runnable {
        private final MenuScreen activity;

        SatelliteAnimationRunnable(MenuScreen activity) {
            this.activity = activity;
        }

        /**
         * The background of satellite_animation_holder is cast to AnimationDrawable, so the layout
         * must give that view an animation-list background.
         */
        @Override
        public void run() {
            ((android.graphics.drawable.AnimationDrawable) activity.satelliteAnimationHolder.getBackground()).start();
        }
    }

    /** Counts 10 down to 0, one step a second, then closes the screen. */
    static class CountDownRunnable implements Runnable {
        private final MenuScreen activity;
        private final TextView counter;
        private final Handler handler;
        /**
         * Pre-decremented before display, so the first tick shows 9.
         */
        private int count = 10;

        CountDownRunnable(MenuScreen activity, TextView counter, Handler handler) {
            this.activity = activity;
            this.counter = counter;
            this.handler = handler;
        }

        @Override
        public void run() {
            counter.setText(String.valueOf(--count));
            // Example: ticks at 1 s to 10 s show 9 down to 0, and the tick showing 0 finishes the
            // activity instead of rescheduling.
            if (count <= 0) {
                activity.finish();
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    }

    /** Closes the privacy dialog; when agreement was required, closing without it leaves the app. */
    static class PrivacyCloseListener implements android.view.View.OnClickListener {
        private final MenuScreen activity;
        private final Dialog dialog;
        private final boolean agree;

        PrivacyCloseListener(MenuScreen activity, Dialog dialog, boolean agree) {
            this.activity = activity;
            this.dialog = dialog;
            this.agree = agree;
        }

        @Override
        public void onClick(android.view.View v) {
            dialog.dismiss();
            // agree is only true when the dialog was opened requiring agreement; the menu's own
            // entry passes false.
            if (agree) activity.finish();
        }
    }
}
