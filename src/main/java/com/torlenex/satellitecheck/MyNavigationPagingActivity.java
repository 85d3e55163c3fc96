/*
 * Runs a three-page swipeable screen (compass map, waypoint list, location form) behind a
 * navigation drawer, and keeps the latest GPS fix in fields while the activity is resumed. The
 * position starts from the intent extras and is overwritten by onLocationChanged. The pager
 * adapter reads those fields only when it builds a page, and the share action reads them when it
 * runs. The back key, the toolbar home button and a swipe from page 2 to page 1 ask
 * CreateLocationFragment whether it holds unsaved input. Ads are off when a preference flag is set
 * or a local database holds a donation row; otherwise an interstitial is loaded, reloaded after
 * failures, and shown at most once a minute on return from settings.
 */
package com.torlenex.satellitecheck;

import android.app.Dialog;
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
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import app.satellite.CompassMapFragment;
import app.satellite.CreateLocationFragment;
import app.satellite.WaypointListFragment;


import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import app.data.MapUtils;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;


/**
 * Receives GPS callbacks itself between onResume and onPause, and handles the drawer's item
 * clicks.
 */
public class MyNavigationPagingActivity extends AppCompatActivity implements LocationListener, NavigationView.OnNavigationItemSelectedListener {

    public SatellitePagerAdapter pagerAdapter;
    public ViewPager viewPager;
    private SharedPreferences preferences;
    /**
     * Read from preferences in onCreate and only ever raised to true by the database check; it
     * gates both loading and showing interstitials.
     */
    private boolean appIsPurchased = false;
    private boolean donationFound = false;
    /**
     * Stays null until the first successful load. A later load replaces it, so it always holds the
     * most recent ad.
     */
    private InterstitialAd interstitialAd;
    /**
     * Holds the pending retry so that a new load failure can cancel it before queuing another,
     * which keeps at most one retry waiting.
     */
    private MyNavigationPagingActivity.AdRetryTask adRetryTask;
    /**
     * The value -999 means no fix yet; the intent extras use the same default and the share action
     * tests for it.
     */
    private double latitude = -999.0;
    private double longitude = -999.0;
    /**
     * Placeholder until the first fix, passed unchanged to CreateLocationFragment if that page is
     * built earlier; the same goes for accuracy.
     */
    private double altitude = -1000.0;
    private double accuracy = -9999.0;

    /**
     * The lookup throws NameNotFoundException when no package has that name, and that case becomes
     * false.
     */
    private boolean isPackageInstalled(String packageName) {
        PackageManager packageManager = getPackageManager();
        boolean installed;
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Uses uptime since boot, which restarts at a reboot, so the stored stamp can be larger than
     * now. Example: stored 30,000 and now 75,000 gives 45,000, under a minute, so nothing is
     * shown.
     */
    private void maybeShowInterstitialAd() {
        if (appIsPurchased) {
            return;
        }
        if (interstitialAd != null) {
            long elapsedTime = SystemClock.elapsedRealtime();
            long lastShowTime = preferences.getLong("last_interstitial_time", 0);
            long timeCheck = elapsedTime - lastShowTime;
            // A negative gap means the device rebooted. Example: stored 500,000 and now 20,000
            // resets the stamp to 0, the gap becomes 20,000 and the ad is still skipped.
            if (timeCheck < 0) {
                preferences.edit().putLong("last_interstitial_time", 0).commit();
                lastShowTime = 0;
                timeCheck = elapsedTime - lastShowTime;
            }
            if (timeCheck < 60000) {  //60,000 milliseconds = 1 minute
                return;
            }

            interstitialAd.show(MyNavigationPagingActivity.this);
            // Stamps only after a real show, so a skipped attempt does not push the next allowed
            // time back; commit writes synchronously.
            preferences.edit().putLong("last_interstitial_time", elapsedTime).commit();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 827 is the request code used when settings are opened from the drawer; the result code
        // is ignored.
        if (requestCode == 827) {
            maybeShowInterstitialAd();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates nothing, so the toolbar has no option items, but home-button clicks still reach
        // onOptionsItemSelected.
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //hide Notification Bar
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        // The fullscreen flag is set on the window before the layout is inflated.
        setContentView(R.layout.my_navigation_paging_layout);

        //for native Action Bar use
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The up arrow's clicks arrive in onOptionsItemSelected as android.R.id.home and step back
        // one page.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        //begin pager adapter code
        Bundle myBundle = getIntent().getExtras();
        // Without extras the -999 sentinels stay, and the pages open without a starting position.
        if (myBundle != null) {
            latitude = myBundle.getDouble("latitude", -999);
            longitude = myBundle.getDouble("longitude", -999);
        }

        // Created after the coordinates are read, because getItem copies the current field values
        // into each page it builds.
        pagerAdapter = new SatellitePagerAdapter(getSupportFragmentManager());


        //Gesture display
        viewPager = findViewById(R.id.container);
        // A limit of 1 keeps only the neighbours of the current page alive. From page 0, page 2
        // can be destroyed and then drops out of the adapter's map, so getFragmentAt(2) may return
        // null.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(pagerAdapter);

        viewPager.setPageTransformer(true, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View view, float position) {
                // Pages more than one page width away are hidden. Visible pages turn about their
                // inner vertical edge: at -0.5 the pivot is the right edge and the rotation is -15
                // degrees, at 0.5 the pivot is the left edge and the rotation is +15.
                if (position < -1 || position > 1) {
                    view.setAlpha(0);
                } else {
                    view.setAlpha(1);
                    view.setPivotY(view.getHeight() / 2);
                    if (position < 0) {
                        view.setPivotX(view.getWidth());
                    } else {
                        view.setPivotX(0);
                    }

                    view.setRotationY(30 * position);
                }

            }
        });


        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {


            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // Seeded with the pager's item when the listener is created and updated on each
            // selection, so onPageSelected knows which page was left.
            private int currentPosition = viewPager.getCurrentItem();

            @Override
            public void onPageSelected(int position) {
                int previousPosition = currentPosition;
                currentPosition = position;
                // Only a move from page 2 to page 1 checks for unsaved input. The page has already
                // changed, so the dialog appears after leaving the form and does not block the
                // swipe.
                if (previousPosition == 2 && position == 1) {
                    if (pagerAdapter != null) {
                        Fragment f = pagerAdapter.getFragmentAt(2);
                        if (f != null) {
                            if (f instanceof CreateLocationFragment) {
                                CreateLocationFragment cl_frag = (CreateLocationFragment) f;
                                if (cl_frag.hasInput()) {
                                    cl_frag.showNoLocationDialog();
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        //determines whether a donation was made.  If so, user gets ad free app
        SharedPreferences getPurchasePreference = getSharedPreferences("purchase_pref", 0);
        // Defaults to false when the key has never been written.
        appIsPurchased = getPurchasePreference.getBoolean("appIsPurchased", false);

        //If the donation version is installed, record it; any recorded
        //donation makes the app ad-free
        SQLiteDatabase donationDb = openOrCreateDatabase("donationDb", Context.MODE_PRIVATE, null);
        // Creating the table on first run guarantees that the following query has a table to read.
        donationDb.execSQL("CREATE TABLE IF NOT EXISTS DONATIONTABLE (Donation Integer);");
        Cursor donationDbCursor = donationDb.rawQuery("SELECT * FROM DONATIONTABLE", null);

        this.donationFound = isPackageInstalled("com.torlenex.satellitecheck.donation");
        // Inserts only into an empty table, so repeated launches with the package installed never
        // add a second row.
        if (donationFound && donationDbCursor.getCount() == 0) {
            donationDb.execSQL("INSERT INTO DONATIONTABLE Values(1)");
        }
        donationDbCursor.close();

        // Requeried so that a row inserted just above counts. Nothing here deletes the row, so the
        // app stays ad-free even after that package is removed.
        donationDbCursor = donationDb.rawQuery("SELECT * FROM DONATIONTABLE", null);
        if (donationDbCursor.getCount() > 0) {
            appIsPurchased = true;
        }

        donationDbCursor.close();
        donationDb.close();

        //Load ad if appropriate
        if (!appIsPurchased) {
            loadInterstitialAd();
        }


        //The menu dots open the navigation drawer
        findViewById(R.id.menu_dots).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNavigationDrawer();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handle the back button
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The current page's unsaved-input check comes first and consumes the key, so no page
            // change or finish happens while the dialog is up.
            if (pagerAdapter != null && pagerAdapter.getFragmentAt(viewPager.getCurrentItem()) != null) {
                Fragment f = pagerAdapter.getFragmentAt(viewPager.getCurrentItem());
                if (f != null) {
                    if (f instanceof CreateLocationFragment) {
                        CreateLocationFragment cl_frag = (CreateLocationFragment) f;
                        if (cl_frag.hasInput()) {
                            cl_frag.showNoLocationDialog();
                            return true;
                        }
                    }
                }
            }
            // On pages 1 and 2 back steps one page left, for example from 2 to 1. Only on page 0
            // does the default handling run.
            if (viewPager.getCurrentItem() != 0) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
                return true;
            }
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only the fields change; pages already built keep the values they were given. New
        // coordinates reach pages built later and the share action.
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        altitude = location.getAltitude();
        accuracy = location.getAccuracy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // On page 0 home acts like back. Elsewhere it moves one page left, so
                // currentPosition - 1 is never below 0.
                int currentPosition = viewPager.getCurrentItem();
                if (currentPosition == 0) {
                    onBackPressed();
                    return true;
                }
                // Unlike the back key, the warning here does not stop the move: the pager still
                // goes to page 1 while the dialog shows.
                if (currentPosition == 2 && pagerAdapter != null) {
                    Fragment f = pagerAdapter.getFragmentAt(2);
                    if (f != null) {
                        if (f instanceof CreateLocationFragment) {
                            CreateLocationFragment cl_frag = (CreateLocationFragment) f;
                            if (cl_frag.hasInput()) {
                                cl_frag.showNoLocationDialog();
                            }
                        }
                    }
                }
                viewPager.setCurrentItem(currentPosition - 1);
                return true;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocationManager lc = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Pairs with the request in onResume, so fixes arrive only while the activity is in the
        // foreground.
        lc.removeUpdates(this);
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onResume() {
        super.onResume();
        LocationManager lmgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            // A minimum time and distance of 0 ask for every GPS fix. Without permission the
            // exception is swallowed, the sentinels remain and share shows the waiting message.
            lmgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        } catch (SecurityException se) {
            // location permission not granted
        }

    }

    @Override
    public boolean onSearchRequested() {
        // Opens the search UI with no initial query, no preselected text and an empty app-data
        // bundle, and consumes the request.
        startSearch(null, false, new Bundle(), false);
        return true;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {

        // The first three items select pager pages 0 to 2 with smooth scrolling; the rest open
        // activities, share, show the policy dialog or finish.
        int itemId = menuItem.getItemId();
        if (itemId == R.id.current_position) {
            if (viewPager != null) viewPager.setCurrentItem(0, true);
        } else if (itemId == R.id.my_locations) {
            if (viewPager != null) viewPager.setCurrentItem(1, true);
        } else if (itemId == R.id.add_location) {
            if (viewPager != null) viewPager.setCurrentItem(2, true);
        } else if (itemId == R.id.gps_status_tools) {
            // Ends this activity instead of opening another screen.
            finish();
        } else if (itemId == R.id.other_apps) {
            Intent intentOtherApps = new Intent(this, OtherAppsBanners.class);
            startActivity(intentOtherApps);
        } else if (itemId == R.id.facebook) {
            Intent facebookPage = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/example.app.page/"));
            startActivity(facebookPage);
        } else if (itemId == R.id.share_location) {
            // A coordinate still equal to -999 means no fix has arrived; a real latitude can never
            // be -999, since latitude spans -90 to 90.
            if (latitude == -999 || longitude == -999) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(R.drawable.ic_launcher);
                builder.setTitle(R.string.app_name);
                builder.setMessage(R.string.waiting_try_again)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }

                        });
                builder.show();
            } else {
                Intent shareLocationIntent = new Intent(Intent.ACTION_SEND);

                String shareSubject = getString(R.string.here_is_my_location);
                Date currentDateTime = new Date();
                DateFormat df = DateFormat.getDateTimeInstance();
                String dateString = df.format(currentDateTime);
                String body1 = getString(R.string.time) + "  " + dateString + "\n\n";
                // Builds a map link with the hybrid view, a query pin at the exact coordinates and
                // zoom level 15.
                String body2 = getString(R.string.view_on_map) + "\nhttp://maps.google.com/maps?t=h&q=loc:" + latitude + "," + longitude + "&z=15\n\n";
                String geoLatString = getString(R.string.latitude_) + " ";
                String geoLongString = getString(R.string.longitude_) + " ";
                // The body lists the position three ways: decimal degrees, then degrees and
                // minutes, then degrees, minutes and seconds via Location.convert. For example,
                // 12.5 converts to 12 degrees 30 minutes.
                String body3 = body1 + body2 + geoLatString + latitude + "\u00B0" + "\n"
                        + geoLongString + longitude + "\u00B0"
                        + "\n-----------------------\n\n";
                String body4 = body3 + geoLatString + Location.convert(latitude, Location.FORMAT_MINUTES)
                        + "\n" + geoLongString + Location.convert(longitude, Location.FORMAT_MINUTES)
                        + "\n-----------------------\n\n";
                String body5 = body4 + geoLatString + Location.convert(latitude, Location.FORMAT_SECONDS)
                        + "\n" + geoLongString + Location.convert(longitude, Location.FORMAT_SECONDS)
                        + "\n\n";
                shareLocationIntent.setType("text/plain");
                shareLocationIntent.putExtra(android.content.Intent.EXTRA_EMAIL, "");
                shareLocationIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareSubject);
                shareLocationIntent.putExtra(android.content.Intent.EXTRA_TEXT, body5);
                // The chooser lets the user pick any app that accepts plain text.
                startActivity(Intent.createChooser(shareLocationIntent, getString(R.string.share_location)));
            }
        } else if (itemId == R.id.purchase) {
            Intent purchaseIntent = new Intent(this, PurchaseAds.class);
            startActivity(purchaseIntent);
        } else if (itemId == R.id.settings) {
            Intent toolsIntent = new Intent(this, UnitsActivity.class);
            // Launched for a result so that returning from settings reaches onActivityResult and
            // may show an interstitial.
            startActivityForResult(toolsIntent, 827);
        } else if (itemId == R.id.about) {
            Intent aboutIntent = new Intent(this, about.class);
            startActivity(aboutIntent);
        } else if (itemId == R.id.privacy_policy) {
            // Cancellable, with the accept button hidden, so its close button only dismisses the
            // dialog.
            showPrivacyPolicy(true, false);
        }

        // close drawer when item is tapped
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        // Runs for every item, including the one that finishes the activity.
        drawerLayout.closeDrawer(Gravity.START);

        return true;
    }

    public void showInfoToast(View view) {
        String theMessage = "";
        // Choose the correct popup message //
        switch (view.getId()) {
            case R.id.altitude_report:
            case R.id.alt_icon:
                theMessage = getString(R.string.gps_altitude);
                break;
            case R.id.accuracy_report:
            case R.id.check_mark:
                theMessage = getString(R.string.position_accuracy);
                break;
        }

        // Display a Toast with the message computed above //
        Context context = MyNavigationPagingActivity.this;
        int duration = Toast.LENGTH_LONG;
        Toast toast = Toast.makeText(context, theMessage, duration);
        // Placed at the top centre, 25 dp below the edge, converted to pixels for this screen.
        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, MapUtils.dpToPx(25, MyNavigationPagingActivity.this));
        toast.show();
    }

    /**
     * The purchase check is repeated here because the retry task and the ad callbacks call this
     * directly. The result arrives in InterstitialLoadCallback.
     */
    public void loadInterstitialAd() {
        if (appIsPurchased) {
            return;
        }
        InterstitialAd.load(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
                new AdRequest.Builder().build(),
                new MyNavigationPagingActivity.InterstitialLoadCallback(this));
    }

    public void openNavigationDrawer() {
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.openDrawer(Gravity.START);
    }

    /**
     * method shows the "privacy policy" dialog
     */
    public void showPrivacyPolicy(boolean cancellable, final boolean showCancelButton) {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The screen width in pixels is used below to size the dialog content.
        int width = dm.widthPixels;

        final Dialog dialog = new Dialog(MyNavigationPagingActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(cancellable);
        dialog.setContentView(R.layout.privacy_policy_dialog);
        View acceptButton = dialog.findViewById(R.id.accept_privacy);
        Button closeButton = dialog.findViewById(R.id.close_app);
        // Without the cancel button the spacer and accept button are hidden and the remaining
        // button reads close.
        if (!showCancelButton) {
            dialog.findViewById(R.id.hideable_space).setVisibility(View.GONE);
            acceptButton.setVisibility(View.GONE);
            closeButton.setText(R.string.close);
        }
        WebView webView = dialog.findViewById(R.id.web_content);
        // Picks a bundled policy page by language code alone, so regional variants share one file.
        String language = Locale.getDefault().getLanguage();

        if (language.equals(new Locale("es").getLanguage())) {
            webView.loadUrl("file:///android_asset/privacy/privacy_policy_es.html");
        } else if (language.equals(new Locale("de").getLanguage())) {
            webView.loadUrl("file:///android_asset/privacy/privacy_policy_de.html");
        } else if (language.equals(new Locale("ru").getLanguage())) {
            webView.loadUrl("file:///android_asset/privacy/privacy_policy_ru.html");
        } else if (language.equals(new Locale("pl").getLanguage())) {
            webView.loadUrl("file:///android_asset/privacy/privacy_policy_pl.html");
        } else if (language.equals(new Locale("tr").getLanguage())) {
            webView.loadUrl("file:///android_asset/privacy/privacy_policy_tr.html");
        } else if (language.equals(new Locale("bg").getLanguage())) {
            webView.loadUrl("file:///android_asset/privacy/privacy_policy_bg.html");
        } else if (language.equals(new Locale("cs").getLanguage())) {
            webView.loadUrl("file:///android_asset/privacy/privacy_policy_cs.html");
        } else if (language.equals(new Locale("hi").getLanguage())) {
            webView.loadUrl("file:///android_asset/privacy/privacy_policy_hi.html");
        } else if (language.equals(new Locale("id").getLanguage()) ||
                language.equals(new Locale("in").getLanguage())) {
            webView.loadUrl("file:///android_asset/privacy/privacy_policy_in.html");
        } else if (language.equals(new Locale("ja").getLanguage())) {
            webView.loadUrl("file:///android_asset/privacy/privacy_policy_ja.html");
        } else if (language.equals(new Locale("ko").getLanguage())) {
            webView.loadUrl("file:///android_asset/privacy/privacy_policy_ko.html");
        } else if (language.equals(new Locale("th").getLanguage())) {
            webView.loadUrl("file:///android_asset/privacy/privacy_policy_th.html");
        } else if (language.equals(new Locale("pt").getLanguage())) {
            webView.loadUrl("file:///android_asset/privacy/privacy_policy_pt.html");
        } else if (language.equals(new Locale("fr").getLanguage())) {
            webView.loadUrl("file:///android_asset/privacy/privacy_policy_fr.html");
        } else if (language.equals(new Locale("it").getLanguage())) {
            webView.loadUrl("file:///android_asset/privacy/privacy_policy_it.html");
        } else if (language.equals(new Locale("zh").getLanguage())) {
            webView.loadUrl("file:///android_asset/privacy/privacy_policy_zh.html");
        } else if (language.equals(new Locale("bn").getLanguage())) {
            webView.loadUrl("file:///android_asset/privacy/privacy_policy_bn.html");
        } else if (language.equals(new Locale("ms").getLanguage())) {
            webView.loadUrl("file:///android_asset/privacy/privacy_policy_ms.html");
        } else if (language.equals(new Locale("ar").getLanguage())) {
            webView.loadUrl("file:///android_asset/privacy/privacy_policy_ar.html");
        } else {
            // Any language not listed falls back to the English page.
            webView.loadUrl("file:///android_asset/privacy/privacy_policy_en.html");
        }

        View contentView = dialog.findViewById(R.id.privacy_layout);
        // Makes the dialog content 32 dp narrower than the screen.
        contentView.getLayoutParams().width = width - MapUtils.dpToPx(32, MyNavigationPagingActivity.this);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // When the cancel button is shown, the close button also finishes the activity.
                if (showCancelButton) {
                    finish();
                }
            }
        });

        dialog.show();

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * A static class holding only a weak reference, so a pending load does not keep a finished
     * activity alive; results for a collected activity are dropped.
     */
    private static class InterstitialLoadCallback extends InterstitialAdLoadCallback {
        private WeakReference<MyNavigationPagingActivity> activityRef;

        private InterstitialLoadCallback(MyNavigationPagingActivity activity) {
            activityRef = new WeakReference<MyNavigationPagingActivity>(activity);
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            MyNavigationPagingActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            // Cancels any retry still queued before scheduling a new one.
            if (activity.adRetryTask != null) {
                activity.adRetryTask.retryHandler.removeCallbacks(activity.adRetryTask, null);
            }

            // A Handler built with no arguments posts to the current thread's looper, so the retry
            // runs there 30 seconds later.
            Handler mHandler = new Handler();
            activity.adRetryTask = new MyNavigationPagingActivity.AdRetryTask(activity, mHandler);
            //Try again after 30 seconds.
            mHandler.postDelayed(activity.adRetryTask, 30000);
        }

        @Override
        public void onAdLoaded(InterstitialAd interstitialAd) {
            MyNavigationPagingActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // Storing the ad lets maybeShowInterstitialAd show it. The content callback then
            // starts the next load once this ad closes or fails to show.
            activity.interstitialAd = interstitialAd;
            activity.interstitialAd.setFullScreenContentCallback(
                    new MyNavigationPagingActivity.InterstitialContentCallback(activity));

        }
    }

    /**
     * After an ad is dismissed or fails to show, it requests a new one; the replacement overwrites
     * interstitialAd when it loads.
     */
    private static class InterstitialContentCallback extends FullScreenContentCallback {
        private WeakReference<MyNavigationPagingActivity> activityRef;

        private InterstitialContentCallback(MyNavigationPagingActivity activity) {
            activityRef = new WeakReference<MyNavigationPagingActivity>(activity);
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            MyNavigationPagingActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            activity.loadInterstitialAd();
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            MyNavigationPagingActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            activity.loadInterstitialAd();
        }

        @Override
        public void onAdShowedFullScreenContent() {
            MyNavigationPagingActivity activity = activityRef.get();
        }
    }

    /**
     * Keeps its own handler so that the load callback can remove this task before it runs.
     */
    private static class AdRetryTask implements Runnable {
        private WeakReference<MyNavigationPagingActivity> activityRef;
        private Handler retryHandler;

        private AdRetryTask(MyNavigationPagingActivity activity, Handler handler) {
            activityRef = new WeakReference<MyNavigationPagingActivity>(activity);
            retryHandler = handler;
        }

        @Override
        public void run() {
            MyNavigationPagingActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            activity.loadInterstitialAd();
        }
    }

    /**
     * A non-static inner class, so getItem reads the activity's coordinate fields at the moment a
     * page is built.
     */
    public class SatellitePagerAdapter extends FragmentPagerAdapter {

        /**
         * Maps pager position to live fragment. It is filled in instantiateItem and emptied in
         * destroyItem, so it holds only pages that currently exist.
         */
        public SparseArray<Fragment> fragments;

        public SatellitePagerAdapter(FragmentManager fm) {
            super(fm);
            fragments = new SparseArray<Fragment>();
        }

        @Override
        public int getCount() {
            // Three pages, matching getItem's cases and the drawer's first three items.
            return 3;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Forgetting the page here stops getFragmentAt from returning a fragment whose view is
            // gone.
            fragments.remove(position);
            super.destroyItem(container, position, object);

        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass may return a fragment the FragmentManager already holds without
            // calling getItem, so recording here covers both new and reused pages.
            Fragment f = (Fragment) super.instantiateItem(container, position);

            // fragments are kept by their pager position
            fragments.put(position, f);
            return f;
        }

        @Override
        public Fragment getItem(int position) {

            // Coordinates are copied only at creation. Example: page 2 built before any fix
            // receives -999, -999, accuracy -9999 and altitude -1000.
            switch (position) {
                case 0:
                    return CompassMapFragment.newInstance(latitude, longitude);
                case 1:
                    return WaypointListFragment.newInstance(latitude, longitude);
                case 2:
                    return CreateLocationFragment.newInstance(latitude, longitude, accuracy, altitude);
            }

            // Reached only for positions outside 0 to 2, which getCount keeps the pager from
            // requesting.
            return null;
        }

        public Fragment getFragmentAt(int position) {
            if (fragments != null) {
                // Returns null for a position that is not currently alive, so callers must check.
                return fragments.get(position);
            }
            return null;
        }

    }
}
