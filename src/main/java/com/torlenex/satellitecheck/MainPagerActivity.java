/*
 * Runs the app's main screen: a full-screen, swipeable pager of five satellite, map and data pages
 * behind a navigation drawer, plus the dialogs, ads and location handling around it. onCreate
 * builds the pager, counts launches in shared preferences and works out the purchased flag from a
 * preference and a small donation database. onPostCreate then opens the drawer, asks for fine
 * location and, when online and unpurchased, runs consent before ads. The activity is its own GPS
 * listener, registered in onResume and after a grant and removed in onPause, and the last fix it
 * stores feeds the share, sky and navigation screens. Back presses unwind the drawer, open
 * fragment panels and pager pages, then show one of two exit dialogs chosen by launch parity.
 */
package com.torlenex.satellitecheck;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.appbrain.AdOptions;
import com.appbrain.AdService;
import com.appbrain.AppBrain;
import com.google.android.material.navigation.NavigationView;

import app.data.MapUtils;
import app.satellite.MapFragment;
import app.satellite.NmeaFragment;
import app.satellite.SatelliteFragment;
import app.satellite.SatelliteFragment2;
import app.satellite.SatelliteFragment3;
import app.satellite.SatelliteFragment4;
import app.satellite.SatelliteTimeFragment;


import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;




/**
 * Implements LocationListener so GPS fixes arrive directly in onLocationChanged, and the drawer's
 * item listener so menu taps land in onNavigationItemSelected; both are registered with this
 * activity as the target.
 */
public class MainPagerActivity extends AppCompatActivity
        implements LocationListener, NavigationView.OnNavigationItemSelectedListener {

    /**
     * True when the purchase preference is set or the donation table holds a row; while true, no
     * interstitial is loaded or shown, the promo dialog shows no ad area, the exit-time promo
     * interstitial is skipped and AppBrain is not initialised.
     */
    private boolean purchased = false;
    /**
     * Set in onCreate when the donation package is installed; its only effect is to add a row to
     * the donation table, and that row is what turns purchased on.
     */
    private boolean donated = false;
    /**
     * Limits the GPS-off dialog to once per activity instance, even though onStart runs again each
     * time the activity returns to the foreground.
     */
    private boolean gpsDialogShown = false;
    private Dialog gpsDialog;
    /**
     * Public so other code can switch pages; the drawer's page items also rely on it being set up
     * in onCreate.
     */
    public ViewPager viewPager;
    private ImageView satelliteAnimationView;
    private SectionsPagerAdapter pagerAdapter;
    /**
     * Launch number read and incremented in onCreate; its parity chooses which exit dialog the
     * Back key shows.
     */
    private int usageCount = 0;
    private SharedPreferences preferences;
    /**
     * Shorter side of the display in pixels, measured once in onCreate; both public fields are
     * given the same value there.
     */
    public int minScreenSizePixels, screenSizePixels;
    /**
     * Kept so onPause can cancel a swipe hint that is still on screen.
     */
    private Toast swipeToast;
    /**
     * -999 lies outside every valid latitude and longitude, so it means no fix has arrived yet;
     * the share and sky menu items test for it before using the position.
     */
    private double latitude = -999;
    private double longitude = -999;
    /**
     * Set in onPause and cleared in onResume; SplashFadeTask reads it so the swipe hint is not
     * shown while the activity is in the background.
     */
    private boolean paused = false;
    private SplashFadeTask splashTask;
    private boolean exitDialogShown = false;
    private InterstitialAd interstitialAd;
    /**
     * Flipped once by initAds through getAndSet, so the consent callback and the direct check can
     * both call initAds without creating a second banner or SDK setup.
     */
    private final AtomicBoolean adLoadStarted = new AtomicBoolean(false);
    /**
     * The pending 30-second reload after a failed interstitial load; kept so a newer failure can
     * replace it and onDestroy can remove it.
     */
    private AdRetryTask adRetryTask;
    /**
     * Medium-rectangle banner created and loaded in initAds and later placed in the promo dialog;
     * it stays null until ads have started.
     */
    private AdView adView;
    /**
     * Hint toasts shown while the app settings screen is open; request 59's return cancels them
     * and sets this back to null.
     */
    private Toast[] permissionToasts;

    /**
     * Asks PackageManager for the package's info; a NameNotFoundException means it is not
     * installed, while any successful lookup counts as installed.
     */
    private boolean isPackageInstalled(String packagename) {
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;

        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Both the consent callback and the direct check below call initAds() and promptUnitsIfUnset()
     * whenever consentInformation.canRequestAds() returns true. initAds() ignores every call after the first.
     */
    private void requestConsentAndAds() {
        // The update request is asynchronous: on success it loads and shows the consent form only
        // when the platform reports one is needed, and the dismissal callback starts ads if
        // consent now allows requests.
        final ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(this);
        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();
        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                                MainPagerActivity.this,
                                new ConsentForm.OnConsentFormDismissedListener() {
                                    @Override
                                    public void onConsentFormDismissed(FormError loadAndShowError) {
                                        if (consentInformation.canRequestAds()) {
                                            initAds();
                                            promptUnitsIfUnset();
                                        }
                                    }
                                });
                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    // Ads then start only if the direct check below passes. The units prompt is shown
                    // here unless that check has shown it already.
                    @Override
                    public void onConsentInfoUpdateFailure(FormError requestConsentError) {
                        if (!consentInformation.canRequestAds()) promptUnitsIfUnset();
                    }
                });

        // This synchronous check uses consent state already stored on the device, so ads can start
        // at once from an earlier session's consent without waiting for the update above to
        // return.
        if (consentInformation.canRequestAds()) {
            initAds();
            promptUnitsIfUnset();
        }
    }

    /**
     * Walks the full list of sensors and returns true at the first one of the rotation-vector
     * type; a device that lists none returns false.
     */
    public static boolean hasRotationSensor(Context context) {
        SensorManager sensorManager =
                (SensorManager) context.getSystemService(context.SENSOR_SERVICE);
        List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
        for (Sensor sensor : sensors) {
            if (sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs its body at most once per activity instance: it sets test devices, starts the SDK,
     * requests the first interstitial and loads the banner that showPromoDialog later reuses.
     */
    private void initAds() {
        // getAndSet checks and marks in one atomic step, so whichever consent path arrives second
        // returns here.
        if (adLoadStarted.getAndSet(true)) {
            return;
        }

        // 1. Configure test devices
        RequestConfiguration.Builder configurationBuilder = new RequestConfiguration.Builder();
        // Requests made from the devices in this list receive test ads rather than live ones.
        ArrayList<String> testDevices = new ArrayList<>();
        testDevices.add("DF3573772F69D1D38C2D770D1250964C");
        testDevices.add("FF37D23CA2963DF38B398B99C2436470");
        testDevices.add("9DB60835F75761ACC3997B858379A40A");
        testDevices.add("BC0BF0C8C22A7C9180BADA8DA2650A10");
        testDevices.add("7E4A0847F301A87A8976800E6CD804CF");
        testDevices.add("E0ED86781F980BA7226484C486B64F6B");
        testDevices.add("A878B708179DF7E4F4AFF4E40CB45C21");
        configurationBuilder.setTestDeviceIds(testDevices);
        // The configuration is applied before initialize and before any load, so those requests
        // already carry it.
        MobileAds.setRequestConfiguration(configurationBuilder.build());

        // 2. Initialize SDK
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                // Initialization Complete
            }
        });

        // 3. Load Interstitial
        loadInterstitial();

        // 4. Set up the banner shown in the exit dialog
        adView = new AdView(this);
        // The banner is only created and loaded here; it is attached to a view only when
        // showPromoDialog runs.
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000001");
        adView.setAdSize(AdSize.MEDIUM_RECTANGLE);

        // Load Request
        AdRequest adRequest = new AdRequest.Builder().build();
        // Loading starts now so the banner may already be filled by the time the promo dialog adds
        // it.
        adView.loadAd(adRequest);
    }

    /**
     * Shares the app name as subject and the share message as body in plain text through a
     * chooser; the clear-when-task-reset flag keeps the chosen app out of this task when the task
     * is reset from the launcher.
     */
    private void shareApp() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_message));
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_app)));
    }

    /**
     * Plain exit confirmation. Yes finishes the activity, first showing an AppBrain interstitial
     * when showRatingOption is true and the app is unpurchased; No only dismisses; the neutral
     * button opens the app's store listing.
     */
    private void showExitDialog(final boolean showRatingOption) {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(R.string.app_name);
        adb.setIcon(R.drawable.ic_launcher);
        adb.setMessage(R.string.confirm_exit);
        adb.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if ((!purchased) && showRatingOption) {
                    dialog.dismiss();

                    // The placement options are built from the session's own persistent builder,
                    // date and location, with the keyword set below added on top.
                    AdOptions session = AdOptions.getInstance();

                    AdOptions.Builder persistentBuilder = session.getPersistentBuilder();

                    Date eventDate = session.getDate();
                    Location location = session.getLocation();

                    // Targeting categories
                    Set<String> categories = new HashSet<>();
                    categories.add("car");
                    categories.add("automobile");
                    categories.add("auto");
                    categories.add("speedometer");
                    categories.add("meters");
                    categories.add("odometer");
                    categories.add("distance");
                    categories.add("gadgets");
                    categories.add("speed");
                    categories.add("tools");
                    categories.add("racing");
                    categories.add("race");
                    categories.add("walking");
                    categories.add("exercise");
                    categories.add("vehicle");
                    categories.add("instrument");
                    categories.add("instruments");
                    categories.add("driving");

                    AdService placement = AppBrain.getAds();

                    placement.setOptions(session.withBuilder(persistentBuilder)
                            .setDate(eventDate)
                            .setLocation(location)
                            .setKeywords(categories));

                    // finish() is called right after the show request, so the interstitial is
                    // started as the activity closes.
                    placement.showInterstitial(MainPagerActivity.this);
                    finish();

                } else {
                    finish();
                }
            }
        });

        adb.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Rating path: the dialog closes and the store listing opens in whatever app handles the
        // view intent; the activity stays open.
        adb.setNeutralButton(R.string.rate_app, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.torlenex.satellitecheck");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        adb.show();
    }

    /**
     * Shows the loaded interstitial no more than once every 120 seconds, timed by elapsedRealtime
     * milliseconds stored under last_interstitial_time; purchased users and a missing ad return
     * straight away.
     */
    private void showInterstitialIfDue() {
        if (purchased || interstitialAd == null) {
            return;
        }

        // elapsedRealtime counts from boot, so a stamp saved before a reboot can be larger than
        // the current value.
        long nowElapsed = SystemClock.elapsedRealtime();
        long last = preferences.getLong("last_interstitial_time", 0L);

        // A negative gap is that reboot case; the stamp is reset to 0 so the ad is not held back
        // until uptime catches up. Example: stored 500000, now 300000 gives -200000, so last
        // becomes 0 and the gap is 300000.
        if (nowElapsed - last < 0) {
            preferences.edit().putLong("last_interstitial_time", 0L).commit();
            last = 0L;
        }

        // Example: last 100000 and now 190000 give 90000, under 120000, so no ad; at now 220000
        // the gap is exactly 120000 and the ad shows.
        if (nowElapsed - last < 120_000) {
            return;
        }

        // The replacement ad is loaded by the content callback once this one is dismissed or fails
        // to show.
        interstitialAd.show(this);
        preferences.edit().putLong("last_interstitial_time", nowElapsed).commit();
    }

    /**
     * Shows the units dialog until its Save button has stored units_selected as true; this reads
     * the default preferences, the same file the preferences field uses.
     */
    private void promptUnitsIfUnset() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean selected = sharedPreferences.getBoolean("units_selected", false);
        if (!selected) {
            showUnitsDialog();
        }
    }

    /**
     * Lays the denied-permission layout over main_content and counts down, finishing the activity
     * when the count reaches zero.
     */
    public void showPermissionDeniedCountdown() {
        // Inflate the view into the main content area
        ViewGroup rootView = findViewById(R.id.main_content);
        // Given a root and no attachToRoot argument, inflate attaches the layout to rootView and
        // returns rootView, so the lookup below searches the whole content area.
        View includedLayout = getLayoutInflater().inflate(
                R.layout.core_functionality_denied,
                rootView
        );

        // The TextView where the countdown will be displayed
        final TextView countDown = includedLayout.findViewById(R.id.core_count_down);

        // Timer variables
        final int MAX_COUNTDOWN_SECONDS = 10;
        final int COUNTDOWN_INTERVAL_MS = 1000; // 1 second
        // Created on the main thread here, so the countdown runs on the UI thread and may touch
        // the TextView directly.
        final Handler handler = new Handler();

        // Runnable for the countdown logic
        final Runnable runnable = new Runnable() {
            // Pre-decrement means the first tick, one second in, shows 9, and the tenth tick shows
            // 0 and finishes, about ten seconds after the call.
            int countValue = MAX_COUNTDOWN_SECONDS;

            public void run() {
                try {
                    countDown.setText(String.valueOf(--countValue));

                    // When the timer hits zero, finish the activity
                    if (countValue <= 0) {
                        finish();
                    } else {
                        // Each tick reposts itself, so only one tick is ever pending for this
                        // countdown.
                        handler.postDelayed(this, COUNTDOWN_INTERVAL_MS);
                    }
                } catch (Exception ignored) {
                }
            }
        };

        // Start the timer
        handler.postDelayed(runnable, COUNTDOWN_INTERVAL_MS);
    }

    /**
     * Builds eight identical long toasts from one layout; openAppSettings shows them in turn, and
     * the system queues them one after another, so the hint stays on screen much longer than a
     * single long toast would.
     */
    public Toast[] createPermissionToasts() {
        // Define the total number of toasts we need
        final int NUM_TOASTS = 8;

        // Array to hold the created Toast instances
        Toast[] toastHolder = new Toast[NUM_TOASTS];

        // Loop to create and configure each of the 8 Toasts
        for (int i = 0; i < NUM_TOASTS; i++) {
            // Inflate the layout for each individual toast
            View toastLayout = getLayoutInflater().inflate(R.layout.permissions_toast_layout, null);

            // Create the Toast instance
            Toast toast = new Toast(this);

            // Set properties: 87 = Gravity.BOTTOM | Gravity.FILL_HORIZONTAL
            toast.setGravity(87, 0, 0);
            // Each toast gets the long duration, so the queued run lasts roughly eight long-toast
            // periods unless cancelled.
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setMargin(0, 0);
            toast.setView(toastLayout);

            // Store the created toast
            toastHolder[i] = toast;
        }
        // The caller owns the array; openAppSettings keeps it in permissionToasts so the toasts
        // can be cancelled later.
        return toastHolder;
    }

    /**
     * Connected means an active network exists and reports itself connected; with no active
     * network the result is false.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        // Check if the network is actually connected
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Asynchronous: InterstitialLoadCallback stores the ad on success or schedules a retry 30
     * seconds later on failure; purchased users send no request at all.
     */
    public void loadInterstitial() {
        if (purchased) {
            return;
        }

        AdRequest adRequest = new AdRequest.Builder().build();

        // The callback holds the activity weakly, so a load still in flight does not keep a
        // destroyed activity in memory.
        InterstitialAd.load(
                this,
                "ca-app-pub-0000000000000000/0000000002",
                adRequest,
                new InterstitialLoadCallback(this) // Pass the Activity instance
        );
    }

    /**
     * Shows the permission hint toasts and opens the application's detailed settings screen.
     */
    public void openAppSettings() {
        // Stored in the field so the return from settings can cancel whichever of them are still
        // queued.
        permissionToasts = createPermissionToasts();
        for (Toast toast : permissionToasts) {
            toast.show();
        }
        // Create and launch the settings intent
        Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Set the URI data to the app's specific package
        settingsIntent.setData(Uri.fromParts("package", getPackageName(), null));
        // Request code 59 routes the return to the branch in onActivityResult that cancels the
        // toasts and checks the permission again.
        startActivityForResult(settingsIntent, 59);

    }

    /**
     * Opens the drawer from the start edge; onPostCreate calls this so the drawer is open when the
     * screen first appears.
     */
    public void openDrawer() {
        DrawerLayout dl = findViewById(R.id.drawer_layout);
        dl.openDrawer(GravityCompat.START);
    }

    /**
     * Code 83 is the only request code onRequestPermissionsResult acts on.
     */
    public void requestLocationPermission() {
        ActivityCompat.requestPermissions
                (this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 83);
    }

    /**
     * Builds the larger exit dialog: a close control, an ad area, and buttons for other apps,
     * rating, sharing, removing ads and the social page. In the natural orientation it uses a
     * full-screen theme; rotated, it uses the default dialog and is shrunk to wrap its content.
     */
    public void showPromoDialog() {
        Dialog exitDialog;
        Display display = getWindowManager().getDefaultDisplay();
        final int rotation = display.getRotation();
        // Rotation 0 or 180 is the display's natural orientation and its upside-down twin; 90 and
        // 270 are the rotated cases.
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            exitDialog = new Dialog(this, R.style.FullScreenDialogTheme);
        } else {
            exitDialog = new Dialog(this);
        }

        // Store a final reference to the dialog
        final Dialog finalExitDialog = exitDialog;

        // The no-title feature has to be requested before setContentView, which is why it comes
        // first.
        exitDialog.requestWindowFeature
                (Window.FEATURE_NO_TITLE);

        exitDialog.setContentView(R.layout.exit_dialog_layout);

        // Rotated, the full-height layout would not fit, so the window, outer layout and content
        // are all set to wrap their content.
        if (rotation == Surface.ROTATION_90 ||
                rotation == Surface.ROTATION_270) {
            exitDialog.getWindow().getAttributes().height =
                    ViewGroup.LayoutParams.WRAP_CONTENT;
            exitDialog.findViewById(R.id.dialog_layout).
                    getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            exitDialog.findViewById(R.id.main_content).
                    getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        View.OnClickListener no = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finalExitDialog.dismiss();
            }
        };

        // The close control only dismisses; the activity remains open.
        exitDialog.findViewById(R.id.close_x).setOnClickListener(no);

        LinearLayout adLayout = exitDialog.findViewById(R.id.native_ad_holder);
        boolean inDefaultRotation =
                (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180);
        // The ad area is filled only in the natural orientation and for unpurchased users, and
        // only when the layout contains the holder.
        if (inDefaultRotation && (!purchased) && adLayout != null) {
            try {
                // Cleared first so the holder shows only what is added below.
                adLayout.removeAllViews();
                // The live banner is used only when ads have started and the device is online;
                // otherwise a local image and caption fill the area.
                if (adView != null && isNetworkConnected()) {
                    adLayout.addView(adView);
                } else {
                    ImageView imgView = new ImageView(this);
                    // Square of 250 dp, with a 50 dp caption row below it.
                    int px250 = MapUtils.dpToPx(250, this);
                    imgView.setLayoutParams(
                            new LinearLayout.LayoutParams(px250, px250));
                    imgView.setScaleType(ImageView.ScaleType.FIT_XY);
                    imgView.setImageResource(R.drawable.find_my_car_ad);
                    adLayout.addView(imgView);
                    TextView adsText = new TextView(this);
                    int px50 = MapUtils.dpToPx(50, this);
                    adsText.setLayoutParams(new LinearLayout.LayoutParams
                            (ViewGroup.LayoutParams.MATCH_PARENT, px50));
                    adsText.setText(R.string.find_my_car);
                    adsText.setGravity(Gravity.CENTER);
                    // Opaque bright green; the top byte 0xFF is full alpha.
                    adsText.setTextColor(0xFF04E405);
                    adsText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 23);
                    adsText.setTypeface(Typeface.DEFAULT_BOLD);
                    adLayout.addView(adsText);
                    adLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Taps while offline do nothing, since the store page could not load.
                            if (!isNetworkConnected()) {
                                return;
                            }
                            Intent intent = new Intent
                                    (Intent.ACTION_VIEW, Uri.parse
                                            ("https://play.google.com/store/apps/details?id=com.torlenex.aaafindmycar"));
                            startActivity(intent);
                        }
                    });
                }

            } catch (Exception ignored) {
            }
        } // end of: if (inDefaultRotation && (!purchased) && adLayout != null

        // Opens the other-apps screen after closing this dialog.
        exitDialog.findViewById
                (R.id.ds_apps).setOnClickListener
                (new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finalExitDialog.dismiss();
                        Intent intent = new Intent(MainPagerActivity.this,
                                OtherAppsBanners.class);
                        startActivity(intent);

                    }
                });

        exitDialog.findViewById
                (R.id.rate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finalExitDialog.dismiss();
                Intent intent = new Intent
                        (Intent.ACTION_VIEW, Uri.parse
                                ("https://play.google.com/store/apps/details?id=com.torlenex.satellitecheck"));
                startActivity(intent);
            }
        });

        // Sharing leaves the dialog open, unlike the other buttons, which dismiss it first.
        exitDialog.findViewById
                (R.id.share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareApp();
            }
        });

        // The purchase screen lets the user remove ads; the dialog closes first.
        exitDialog.findViewById
                (R.id.remove_ads).setOnClickListener
                (new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finalExitDialog.dismiss();
                        Intent intent = new Intent(MainPagerActivity.this,
                                PurchaseAds.class);
                        startActivity(intent);
                    }
                });

        exitDialog.findViewById
                (R.id.facebook_link).setOnClickListener
                (new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finalExitDialog.dismiss();
                        Intent intent = new Intent
                                (Intent.ACTION_VIEW, Uri.parse
                                        ("https://social.example/app-page/"));
                        startActivity(intent);
                    }
                });

        //Show the dialog
        exitDialog.show();
        // Made transparent after show, once the window's decor view exists, so only the layout's
        // own shape is visible.
        exitDialog.getWindow().getDecorView().setBackgroundColor(0x00000000);
    }

    /**
     * cancelable decides whether back or an outside tap can close it; when isChoiceRequired is
     * false the accept button and spacer are hidden and the close button becomes a plain Close.
     * The drawer calls it with true and false, giving a read-only viewer.
     */
    public void showPrivacyPolicy(boolean cancelable, boolean isChoiceRequired) {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Screen width in pixels, used below to size the dialog a fixed margin narrower than the
        // display.
        int widthPixels = dm.widthPixels;
        final Dialog dialog = new Dialog(MainPagerActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(cancelable);
        dialog.setContentView(R.layout.privacy_policy_dialog);
        final View acceptButton = dialog.findViewById(R.id.accept_privacy);
        Button closeButton = dialog.findViewById(R.id.close_app);
        if (!isChoiceRequired) {
            dialog.findViewById(R.id.hideable_space).setVisibility(View.GONE);
            acceptButton.setVisibility(View.GONE);
            closeButton.setText(R.string.close);
        }

        WebView web_content = dialog.findViewById(R.id.web_content);
        // Only the language code is compared, so regional variants such as pt-BR and pt-PT both
        // get the pt file.
        final String language =
                Locale.getDefault().getLanguage();

        // The set of languages for which you have a translated HTML file
        final Locale es = new Locale("es");
        final Locale de = new Locale("de");
        final Locale ru = new Locale("ru");
        final Locale pl = new Locale("pl");
        final Locale tr = new Locale("tr");
        final Locale bg = new Locale("bg");
        final Locale cs = new Locale("cs");
        final Locale hi = new Locale("hi");
        final Locale id = new Locale("id");
        final Locale in = new Locale("in");
        final Locale ja = new Locale("ja");
        final Locale ko = new Locale("ko");
        final Locale th = new Locale("th");
        final Locale pt = new Locale("pt");
        final Locale fr = new Locale("fr");
        final Locale it = new Locale("it");
        final Locale zh = new Locale("zh");
        final Locale bn = new Locale("bn");
        final Locale ms = new Locale("ms");
        final Locale ar = new Locale("ar");

        // English is used for every language not matched below.
        String url = "file:///android_asset/privacy/privacy_policy_en.html"; // Default
        if (language.equals(es.getLanguage())) {
            url = "file:///android_asset/privacy/privacy_policy_es.html";
        } else if (language.equals(de.getLanguage())) {
            url = "file:///android_asset/privacy/privacy_policy_de.html";
        } else if (language.equals(ru.getLanguage())) {
            url = "file:///android_asset/privacy/privacy_policy_ru.html";
        } else if (language.equals(pl.getLanguage())) {
            url = "file:///android_asset/privacy/privacy_policy_pl.html";
        } else if (language.equals(tr.getLanguage())) {
            url = "file:///android_asset/privacy/privacy_policy_tr.html";
        } else if (language.equals(bg.getLanguage())) {
            url = "file:///android_asset/privacy/privacy_policy_bg.html";
        } else if (language.equals(cs.getLanguage())) {
            url = "file:///android_asset/privacy/privacy_policy_cs.html";
        } else if (language.equals(hi.getLanguage())) {
            url = "file:///android_asset/privacy/privacy_policy_hi.html";
        }// Note: Indonesian language uses either 'in' or 'id' as its ISO 639-1 code, depending on the standard used.
        else if (language.equals(id.getLanguage()) || language.equals(in.getLanguage())) {
            url = "file:///android_asset/privacy/privacy_policy_in.html";
        } else if (language.equals(ja.getLanguage())) {
            url = "file:///android_asset/privacy/privacy_policy_ja.html";
        } else if (language.equals(ko.getLanguage())) {
            url = "file:///android_asset/privacy/privacy_policy_ko.html";
        } else if (language.equals(th.getLanguage())) {
            url = "file:///android_asset/privacy/privacy_policy_th.html";
        } else if (language.equals(pt.getLanguage())) {
            url = "file:///android_asset/privacy/privacy_policy_pt.html";
        } else if (language.equals(fr.getLanguage())) {
            url = "file:///android_asset/privacy/privacy_policy_fr.html";
        } else if (language.equals(it.getLanguage())) {
            url = "file:///android_asset/privacy/privacy_policy_it.html";
        } else if (language.equals(zh.getLanguage())) {
            url = "file:///android_asset/privacy/privacy_policy_zh.html";
        } else if (language.equals(bn.getLanguage())) {
            url = "file:///android_asset/privacy/privacy_policy_bn.html";
        } else if (language.equals(ms.getLanguage())) {
            url = "file:///android_asset/privacy/privacy_policy_ms.html";
        } else if (language.equals(ar.getLanguage())) {
            url = "file:///android_asset/privacy/privacy_policy_ar.html";
        }
        // The chosen page is loaded from the app's bundled assets, so no network is needed.
        web_content.loadUrl(url);
        View privacyLayout =
                dialog.findViewById(R.id.privacy_layout);
        ViewGroup.LayoutParams layoutParams =
                privacyLayout.getLayoutParams();
        // Example: with a 1080-pixel-wide screen and dpToPx(32) returning 96, as at 3 pixels per
        // dp, the dialog is 984 pixels wide.
        layoutParams.width = widthPixels - MapUtils.dpToPx(32, this);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                // When a choice is required, closing the dialog also closes the activity.
                if (isChoiceRequired) finish();
            }
        });
        dialog.show();
    }

    /**
     * Cannot be cancelled, so the user has to press Save. It preselects the stored unit, saves the
     * chosen unit and the units_selected flag, and then pushes the unit into the first page if
     * that page is loaded.
     */
    public void showUnitsDialog() {
        // Set the theme for the dialog
        Dialog myDialog = new Dialog(this, R.style.AppTheme_NoActionBar_BlackTextDialog);
        myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        myDialog.setContentView(R.layout.units_selection_dialog);
        myDialog.setCancelable(false);

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        final RadioGroup group = (RadioGroup) myDialog.findViewById(R.id.units_radio_group);

        // U.S. is the default when nothing is stored; any other stored value selects the metric
        // button.
        String savedUnit = sharedPreferences.getString("unit_pref", "U.S.");
        if (savedUnit.equals("U.S.")) {
            group.check(R.id.us_radio_button);
        } else {
            group.check(R.id.metric_radio_button);
        }

        Button saveButton = (Button) myDialog.findViewById(R.id.save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                int id = group.getCheckedRadioButtonId();
                String unit = "";
                // Anything other than the U.S. button, including no checked button (-1), is saved
                // as S.I.
                if (id == R.id.us_radio_button) {
                    unit = "U.S.";
                } else {
                    unit = "S.I.";
                }
                // Two separate synchronous commits; the unit is written before the flag that stops
                // the dialog from reappearing.
                sharedPreferences.edit().putString("unit_pref", unit).commit();
                sharedPreferences.edit().putBoolean("units_selected", true).commit();
                if (pagerAdapter != null) {
                    try {
                        // The new unit is written straight into the live page, together with a
                        // reset of its elevation and altitude flags; any failure here is ignored
                        // because the preference is already saved.
                        Fragment frag = pagerAdapter.getFragmentAt(0);
                        if (frag != null && frag instanceof SatelliteTimeFragment) {
                            SatelliteTimeFragment fragment = (SatelliteTimeFragment) frag;
                            fragment.unitSystem = unit;
                            fragment.locationListener.elevationRequested = false;
                            fragment.altitudeValid = false;
                        }
                    } catch (Exception ei2) {
                    }
                }
                myDialog.dismiss();
            }
        });
        myDialog.show();
        myDialog.getWindow().setBackgroundDrawable
                (new ColorDrawable(0));
    }

    /**
     * Every branch ends by closing the drawer and returning true, so each tap is consumed,
     * including unknown items.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        Intent intent;
        android.app.AlertDialog.Builder adb;
        switch (item.getItemId()) {

            case R.id.about://About
                Intent about_intent = new Intent(this, about.class);
                startActivity(about_intent);
                break;

            case R.id.other_apps://Other apps
                Intent other_apps_intent = new Intent(this, OtherAppsBanners.class);
                startActivity(other_apps_intent);
                break;

            case R.id.purchase://Purchase App
                Intent purchase_intent = new Intent(this, PurchaseAds.class);
                startActivity(purchase_intent);
                break;

            // These indexes must match the order of pages in SectionsPagerAdapter.getItem().
            case R.id.time_compass:
                if (viewPager != null) viewPager.setCurrentItem(0, true);
                break;

            case R.id.satellite_positions:
                if (viewPager != null) viewPager.setCurrentItem(1, true);
                break;

            case R.id.satellite_graph:
                if (viewPager != null) viewPager.setCurrentItem(2, true);
                break;

            case R.id.map:
                if (viewPager != null) viewPager.setCurrentItem(3, true);
                break;

            case R.id.settings://System Settings
                Intent settings_intent = new Intent(this, UnitsActivity.class);
                // Code 827 marks screens whose return may show an interstitial in
                // onActivityResult.
                startActivityForResult(settings_intent, 827);
                break;

            case R.id.a_gps_data:
                Intent a_gps_intent = new Intent(this, A_GPS_ACTIVITY.class);
                startActivityForResult(a_gps_intent, 827);
                break;

            case R.id.privacy_policy:
                showPrivacyPolicy(true, false);
                break;

            case R.id.share_location:
                // No fix yet: the user is told to try again instead of sharing the sentinel
                // coordinates.
                if (latitude == -999 || longitude == -999) {
                    adb = new android.app.AlertDialog.Builder(this);
                    adb.setIcon(R.drawable.ic_launcher);
                    adb.setTitle(R.string.app_name);
                    adb.setMessage(R.string.waiting_try_again);
                    adb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    adb.show();
                    break;
                }

                String longString, latString;
                intent = new Intent(android.content.Intent.ACTION_SEND);
                String subject = getString(R.string.here_is_my_location);
                Date date = new Date();
                DateFormat dateFormat = DateFormat.getDateTimeInstance();
                String time = dateFormat.format(date);
                String string = getString(R.string.time) + "  ";
                // The message holds the local time, a map link, and the position three times:
                // decimal degrees, degrees with minutes, and degrees with minutes and seconds.
                String location = string + time + "\n\n";
                location += getString(R.string.view_on_map);
                location += "\n" + "http://maps.google.com/maps?t=h&q=loc:"
                        + latitude + "," + longitude + "&z=15\n\n";
                latString = getString(R.string.latitude_) + " ";
                longString = getString(R.string.longitude_) + " ";
                location += latString + latitude + "°\n"
                        + longString + longitude + "°\n-----------------------\n\n";
                // Location.convert with FORMAT_MINUTES writes degrees:minutes, e.g. 48.5 becomes
                // 48:30; FORMAT_SECONDS below adds a seconds field.
                location += latString + Location.convert(latitude, Location.FORMAT_MINUTES) + "\n"
                        + longString + Location.convert(longitude, Location.FORMAT_MINUTES) + "\n-----------------------\n\n";
                location += latString + Location.convert(latitude, Location.FORMAT_SECONDS) + "\n"
                        + longString + Location.convert(longitude, Location.FORMAT_SECONDS) + "\n\n";

                intent.setType("text/plain");
                // Recipient is left empty so the user fills it in in the chosen app.
                intent.putExtra(android.content.Intent.EXTRA_EMAIL, "");
                intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
                intent.putExtra(android.content.Intent.EXTRA_TEXT, location);
                startActivity(Intent.createChooser(intent,
                        getString(R.string.share_location)));

                break;

            case R.id.day_night://Day/Night image
                Intent map_intent = new Intent(this, DayNightTerminatorActivity.class);
                // Coordinates are passed even without a fix, so this screen may receive -999 for
                // both.
                map_intent.putExtra("latitude", latitude);
                map_intent.putExtra("longitude", longitude);
                startActivityForResult(map_intent, 827);
                break;

            case R.id.sun_moon:
                Intent sky_intent = new Intent(this, SunriseSunsetScreen.class);
                // Unlike the day/night screen, this one starts only once a fix exists; otherwise a
                // waiting message is shown.
                if (latitude == -999 || longitude == -999) {
                    adb = new android.app.AlertDialog.Builder(this);
                    adb.setMessage(getString(R.string.waiting_for_satellite));
                    adb.setTitle(getString(R.string.app_name));
                    adb.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    adb.show();
                    break;
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putDouble("latitude", latitude);
                    bundle.putDouble("longitude", longitude);
                    sky_intent.putExtras(bundle);
                    startActivityForResult(sky_intent, 827);
                }
                break;

            case R.id.facebook:
                Intent facebook_intent = new Intent
                        (Intent.ACTION_VIEW, Uri.parse
                                ("https://social.example/app-page/"));
                startActivity(facebook_intent);
                break;
            case R.id.navigation_pack:
                // Passes the current coordinates as extras, which are -999 when no fix has
                // arrived.
                Intent navigationIntent = new Intent
                        (this, MyNavigationPagingActivity.class);
                Bundle bundle = new Bundle();
                bundle.putDouble("latitude", latitude);
                bundle.putDouble("longitude", longitude);
                navigationIntent.putExtras(bundle);
                startActivityForResult(navigationIntent, 827);
                break;
            default:
        }

        // Closed for every item, including ones that open another screen.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Two request codes are handled: 827 from drawer screens, whose return may show an
     * interstitial, and 59 from the app settings screen, whose return cancels the hint toasts and
     * acts on the permission state.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 827) {
            showInterstitialIfDue();
        }
        if (requestCode == 59) {
            // Toasts still queued would otherwise keep appearing after the user has come back.
            if (permissionToasts != null && permissionToasts.length > 0) {
                for (Toast toast : permissionToasts) {
                    try {
                        if (toast != null) toast.cancel();
                    } catch (Exception ignored) {
                    }
                }
            }
            permissionToasts = null;
            // Still denied after the settings visit: the countdown overlay is shown and the
            // activity closes when it ends.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                showPermissionDeniedCountdown();
            }
            // Granted in settings: GPS updates start here; a minimum of 0 ms and 0 m asks for
            // every fix the provider reports.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
            }
        }

    }

    /**
     * Builds the pager and its transition, counts the launch and settles the purchased flag; ads,
     * consent and permissions are left to onPostCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Full-screen flags are set before the content view so the layout is measured without the
        // status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.main_pager_activity_layout);

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(displayMetrics);
        int heightPixels = displayMetrics.heightPixels;
        int widthPixels = displayMetrics.widthPixels;
        // Example: a 1080 x 2340 display gives 1080 whatever the current orientation.
        minScreenSizePixels = Math.min(heightPixels, widthPixels);
        screenSizePixels = minScreenSizePixels;

        // The splash fade starts 2 seconds after creation; the task owns its handler so onDestroy
        // can remove it.
        splashTask = new SplashFadeTask(this);
        splashTask.handler.postDelayed(splashTask, 2000);

        //Create the adapter that will return a fragment for each of the pieces of the pager
        pagerAdapter = new SectionsPagerAdapter
                (getSupportFragmentManager());

        viewPager = (ViewPager) findViewById(R.id.container);
        // Keeps one page on each side of the current one alive; pages further away are destroyed,
        // and destroyItem removes them from the adapter's map.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(pagerAdapter);
        // Pages within one page width of centre shrink and fade linearly with distance. Example:
        // position -0.5 gives scale 1 + 0.9 x -0.5 = 0.55 and alpha 0.5; at plus or minus 1 the
        // scale is 0.1 and alpha 0.
        viewPager.setPageTransformer(true, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View page, float position) {

                // Pages more than one width away are fully transparent.
                if ((position < -1.0f) || (position > 1.0f)) {
                    page.setAlpha(0f);
                } else if (position < 0f) {
                    page.setScaleY((float) (1 + (0.9f * position)));
                    page.setScaleX((float) (1 + (0.9f * position)));
                    page.setAlpha(position + 1.0f);
                } else if (position > 0f) {
                    page.setScaleY((float) (1 - (0.9f * position)));
                    page.setScaleX((float) (1 - (0.9f * position)));
                    page.setAlpha(1.0f - position);
                } else {
                    page.setAlpha(1f);
                    page.setScaleY(1.0f);
                    page.setScaleX(1.0f);
                }

            }
        });
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        //Count app launches; used to alternate the exit dialogs.
        int STARTUPS = preferences.getInt("usage_count", 0) + 1;
        usageCount = STARTUPS;
        // Stored with commit, a synchronous write, before anything reads the count again.
        preferences.edit().putInt("usage_count", STARTUPS).commit();

        //Check to see if the app is purchased.
        SharedPreferences prefs = getSharedPreferences("purchase_pref", MODE_PRIVATE);//Get boolean value of purchase status
        // The purchase flag lives in its own private preferences file, separate from the default
        // preferences.
        purchased = prefs.getBoolean("appIsPurchased", false);

        //Check for and create donation database
        String myDonation = "(Donation Integer);";
        // The donation table has a single integer column; any row in it marks the app as
        // purchased.
        SQLiteDatabase db = openOrCreateDatabase("donationDb", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS DONATIONTABLE " + myDonation);
        Cursor c = db.rawQuery("SELECT * FROM DONATIONTABLE", null);
        //Check package name and mark accordingly if found
        donated = isPackageInstalled("com.torlenex.satellitecheck.donation");
        // A row is added only when the donation package is present and the table is empty, so
        // later launches add no duplicates; nothing here deletes the row.
        if (donated && c.getCount() == 0) {
            db.execSQL("INSERT INTO DONATIONTABLE Values(1)");
        }
        // Queried again so a row inserted just above is counted.
        c = db.rawQuery("SELECT * FROM DONATIONTABLE", null);
        if (c.getCount() > 0) {
            purchased = true;
        }
        c.close();
        db.close();

        // AppBrain is initialised only for unpurchased users, the only ones who reach the exit
        // interstitial.
        if (!purchased) AppBrain.init(this); //Initialize promo placements

    }

    /**
     * Releases the banner and removes pending splash and retry posts, so neither runnable fires
     * after the activity is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adView != null) {
            adView.destroy();
        }
        if (splashTask != null) {
            // A null token removes every pending post of that runnable on the handler.
            splashTask.handler.removeCallbacks(splashTask, null);
        }
        if (adRetryTask != null) {
            adRetryTask.handler.removeCallbacks(adRetryTask, null);
        }
    }

    /**
     * Back is unwound in order: close the drawer, close an open panel in a satellite page, step
     * back one page, and finally show an exit dialog. Every Back press is consumed here.
     */
    @Override
    public boolean onKeyDown
            (int keyCode, KeyEvent event) {

        //Handle the Back key
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
                return true;
            }

            // Open panels are marked by the tag "open" on their fragment_holder view; the first
            // open one found is closed and consumes the press.
            SectionsPagerAdapter adapter = (SectionsPagerAdapter) viewPager.getAdapter();
            SparseArray<Fragment> frags = adapter.fragments;
            if (frags != null && frags.size() > 0) {
                for (int j = 0; j < frags.size(); j++) {
                    Fragment frag = frags.get(j);
                    if (frag instanceof SatelliteFragment4) {
                        SatelliteFragment4 fragment4 = (SatelliteFragment4) frag;
                        String status = (String) fragment4.rootView.findViewById(R.id.fragment_holder).getTag();
                        if (status.equals("open")) {
                            fragment4.closeInfoPanel();
                            return true;
                        }
                    }
                    if (frag instanceof SatelliteFragment3) {
                        SatelliteFragment3 fragment3 = (SatelliteFragment3) frag;
                        String status = (String) fragment3.rootView.findViewById(R.id.fragment_holder).getTag();
                        if (status.equals("open")) {
                            fragment3.closeFragmentHolder();
                            return true;
                        }
                    }
                }
            }
            // Any page after the first steps back one page instead of exiting.
            if (viewPager.getCurrentItem() != 0) {
                try {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
                } catch (Exception ignored) {
                }
                return true;
            }
            // Example: on the 7th launch the parity is 1, so an unpurchased user sees the promo
            // dialog first and the plain exit dialog afterwards; on the 8th launch it is 0 and the
            // exit dialog with the interstitial option appears.
            int circa = usageCount % 2;

            //the exit dialogs alternate with every other launch of the app
            if (circa == 0) {
                showExitDialog(true);
                return true;
            } else if (circa == 1) {
                if (!purchased) {
                    // The promo dialog is shown at most once per activity instance; later Back
                    // presses get the plain dialog.
                    if (!exitDialogShown) {
                        showPromoDialog();
                        exitDialogShown = true;
                    } else {
                        showExitDialog(false);
                    }
                } else {
                    showExitDialog(false);
                }
            }

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Replaces the -999 sentinel with the latest GPS fix; the values are only read, never cleared.
     */
    public void onLocationChanged(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
    }

    /**
     * Provider state changes are not used; only fixes matter to this activity.
     */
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
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main_pager, menu);
        return true;
    }

    /**
     * The settings action is consumed without doing anything; other items go to the default
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * paused is set before anything else so the splash task sees it; GPS updates are removed so
     * the receiver is not polled in the background.
     */
    @Override
    public void onPause() {
        paused = true;
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
        LocationManager locationManager =
                (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            // A SecurityException is ignored so pausing cannot crash when permission is missing.
            locationManager.removeUpdates(MainPagerActivity.this);
        } catch (SecurityException e) {
        }
        // Cancelled and cleared so the hint does not stay on top of another screen.
        if (swipeToast != null) {
            try {
                swipeToast.cancel();
            } catch (Exception e) {
            }
            swipeToast = null;
        }
    }

    /**
     * Runs after onCreate: the drawer is opened, as the menu icon does, the location permission is
     * requested if it is missing, and ads start only when online and not purchased.
     */
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        // Offline, consent and ads are skipped and the units prompt is shown here; online
        // unpurchased runs get the prompt from the consent paths in requestConsentAndAds.
        super.onPostCreate(savedInstanceState);

        openDrawer();

        // Ensure the app has the required permission
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Only asked when missing; the result arrives in onRequestPermissionsResult under code
            // 83.
            requestLocationPermission();
        }

        boolean isOnline = isNetworkConnected();

        if (isOnline) {

            if (!purchased) {
                requestConsentAndAds();
            }
        } else {
            promptUnitsIfUnset();
        }
    }

    /**
     * Only request 83 with non-empty arrays is handled; grantResults[0] is the fine-location
     * answer, the single permission requested.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 83 && permissions != null && permissions.length > 0 && grantResults != null && grantResults.length > 0) {

            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {

                // After a denial, a true rationale means the system prompt can still be shown
                // again, so OK asks again; false means further requests are refused without a
                // prompt, so OK opens the app settings instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION)) {

                        android.app.AlertDialog.Builder adb = new android.app.AlertDialog.Builder(this);
                        adb.setTitle(R.string.app_name);
                        adb.setMessage(R.string.location_rationale);
                        adb.setCancelable(false);

                        adb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    dialog.dismiss();
                                    requestLocationPermission();
                                } catch (Exception ignored) {
                                }
                            }
                        });

                        adb.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    dialog.cancel();
                                    // Cancel starts the ten-second countdown that closes the
                                    // activity.
                                    showPermissionDeniedCountdown();
                                } catch (Exception ignored) {
                                }
                            }
                        });
                        try {
                            adb.show();
                        } catch (Exception ignored) {
                        }
                    } else if (!shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION)) {

                        android.app.AlertDialog.Builder adb = new android.app.AlertDialog.Builder(this);
                        adb.setTitle(R.string.app_name);
                        adb.setMessage(R.string.location_rationale);
                        adb.setCancelable(false);

                        adb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    dialog.dismiss();
                                    // Opening settings shows the hint toasts; the return is
                                    // handled under request code 59.
                                    openAppSettings();
                                } catch (Exception ignored) {
                                }
                            }
                        });

                        adb.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    dialog.cancel();
                                    showPermissionDeniedCountdown();
                                } catch (Exception ignored) {
                                }
                            }
                        });
                        try {
                            adb.show();
                        } catch (Exception ignored) {
                        }
                    }
                }
            } else {
                try {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                        try {
                            // Granted: GPS updates start right away rather than waiting for the
                            // next onResume.
                            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);

                        } catch (SecurityException e1) {
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Pairs with onPause: GPS updates are registered each time the activity comes to the front,
     * provided permission is held, and the theme background is applied.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (adView != null) {
            adView.resume();
        }

        LocationManager locationManager =
                (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        }
        paused = false;
        // theme_pref falls back to light when unset, and only the exact string light selects the
        // first color.
        String schemePref = preferences.getString("theme_pref", "light");
        View v = findViewById(R.id.main_content);
        if (schemePref.equals("light")) {
            v.setBackgroundColor(0xff000000);
        } else {
            v.setBackgroundColor(0xffffffff);
        }
    }

    /**
     * When the GPS provider is off, shows a non-cancelable dialog once per activity instance,
     * offering the location settings screen or leaving GPS off.
     */
    @Override
    public void onStart() {
        super.onStart();
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The check runs on every start, but gpsDialogShown stops a second dialog after returning
        // from settings.
        if ((!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) && (!gpsDialogShown)) {
            gpsDialogShown = true;
            gpsDialog = new Dialog(this, R.style.ThemeDialogCustom);
            gpsDialog.setCancelable(false);
            gpsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            gpsDialog.setContentView(R.layout.enable_gps_dialog);
            Button gps_on = (Button) gpsDialog.findViewById
                    (R.id.turn_gps_on);
            gps_on.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    gpsDialog.dismiss();
                    Intent gpsOptionsIntent = new Intent
                            (Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(gpsOptionsIntent);

                }
            });
            Button gps_off = (Button) gpsDialog.findViewById
                    (R.id.leave_gps_off);
            gps_off.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    gpsDialog.dismiss();
                }
            });

            gpsDialog.show();
            // Transparent window background so only the dialog layout's own shape shows.
            gpsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            satelliteAnimationView = gpsDialog.findViewById(R.id.satellite_animation_holder);
            // Posted so the frame animation starts after the image view is attached to the
            // dialog's shown window, where starting it reliably runs.
            satelliteAnimationView.post(new Runnable() {
                @Override
                public void run() {
                    AnimationDrawable frameAnimation = (AnimationDrawable)
                            satelliteAnimationView.getBackground();
                    frameAnimation.start();
                }
            });
        }
    }

    /**
     * An unmatched view id leaves the text empty, so an empty toast is still shown.
     */
    public void showInfoToast(View view) {
        String text = "";
        Date now;
        switch (view.getId()) {
            case R.id.heading:
                now = new java.util.Date();
                TimeZone tz = TimeZone.getDefault();
                // The name follows whether daylight time is in effect now, so a zone observing
                // summer time shows its summer name.
                text = tz.getDisplayName(tz.inDaylightTime(now), TimeZone.LONG);
                break;
            case R.id.mag_declination_holder:
                text = getString(R.string.magnetic_declination);
        }
        Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
        // Placed at the top centre, pushed down by 25 dp.
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, MapUtils.dpToPx(25, this));
        toast.show();
    }

    /**
     * The view argument is not read; the splash task calls this with null. The image is 125 by
     * 41.67 dp, a 3:1 ratio, and the toast is kept in swipeToast so onPause can cancel it.
     */
    public void showSwipe(View view) {

        ImageView image = new ImageView(this);
        ViewGroup frame = new FrameLayout(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams
                (MapUtils.dpToPx(125, this), MapUtils.dpToPx(41.67f, this));
        image.setImageResource(R.drawable.swipe);
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        frame.addView(image, params);
        swipeToast = new Toast(MainPagerActivity.this);
        swipeToast.setView(frame);
        swipeToast.setDuration(Toast.LENGTH_SHORT);
        swipeToast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP,
                0, MapUtils.dpToPx(2, this));
        swipeToast.show();
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    /**
     * Posted 2 seconds after onCreate: fades the splash layout out over one second, keeps it
     * hidden through fillAfter, then shows the swipe hint unless the activity is paused. The weak
     * reference lets the activity be collected while the post is pending.
     */
    private static class SplashFadeTask implements Runnable {
        private int animationCount = 0;
        private WeakReference<MainPagerActivity> activityRef;
        private Handler handler;

        @Override
        public void run() {
            final MainPagerActivity activity = activityRef.get();
            if (activity == null) return;

            Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
            // Without fillAfter the splash layout would jump back to full opacity once the
            // animation ends.
            fadeOut.setFillAfter(true);
            fadeOut.setDuration(1000);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationEnd(Animation animation) {
                    MainPagerActivity activity = activityRef.get();
                    if (activity == null) return;
                    // Checked when the fade ends, not when it starts, so a pause during the fade
                    // still suppresses the hint.
                    if (activity.paused) {
                        return;
                    }
                    activity.showSwipe(null);
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationStart(Animation animation) {
                }
            });
            activity.findViewById(R.id.splash_screen_layout).startAnimation(fadeOut);
        }

        private SplashFadeTask(MainPagerActivity activity) {
            this.activityRef = new WeakReference<>(activity);
            // Created in onCreate on the main thread, so the task runs on the UI thread.
            this.handler = new Handler();
        }
    }

    /**
     * Result handler for loadInterstitial; it holds the activity weakly and does nothing once the
     * activity has been collected.
     */
    private static class InterstitialLoadCallback extends InterstitialAdLoadCallback {
        private WeakReference<MainPagerActivity> activityRef;

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            MainPagerActivity activity = activityRef.get();
            if (activity == null) return;

            // Any earlier pending retry is removed first, so at most one retry waits at a time.
            if (activity.adRetryTask != null) {
                activity.adRetryTask.handler.removeCallbacks(activity.adRetryTask, null);
            }
            Handler adRetryHandler = new Handler();
            activity.adRetryTask = new AdRetryTask(activity, adRetryHandler);
            // 30 x 1000L is 30000 ms; the retry calls loadInterstitial again, which ends the chain
            // once the app is purchased.
            adRetryHandler.postDelayed(activity.adRetryTask, 30 * 1000L);
        }

        @Override
        public void onAdLoaded(InterstitialAd interstitialAd) {
            MainPagerActivity activity = activityRef.get();
            if (activity == null) return;
            activity.interstitialAd = interstitialAd;

            // The content callback is attached at load time so a dismissal or a failed show
            // triggers the next load.
            activity.interstitialAd.setFullScreenContentCallback(new InterstitialContentCallback(activity));
        }

        private InterstitialLoadCallback(MainPagerActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }
    }

    /**
     * Holds the activity weakly like the other callbacks; the shown event itself triggers nothing.
     */
    private static class InterstitialContentCallback extends FullScreenContentCallback {
        private WeakReference<MainPagerActivity> activityRef;

        /**
         * onAdDismissedFullScreenContent() and onAdFailedToShowFullScreenContent() both start loading a fresh interstitial through loadInterstitial(), which
         * does nothing for purchased users.
         */
        public void onAdDismissedFullScreenContent() {
            MainPagerActivity activity = activityRef.get();
            if (activity == null) return;
            activity.loadInterstitial();
        }

        public void onAdFailedToShowFullScreenContent(AdError adError) {
            MainPagerActivity activity = activityRef.get();
            if (activity == null) return;
            activity.loadInterstitial();
        }

        public void onAdShowedFullScreenContent() { // Interstitial ad shown
        }

        private InterstitialContentCallback(MainPagerActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }
    }

    /**
     * Runs loadInterstitial once per post; each further failure posts a fresh task, so retries
     * repeat every 30 seconds while loads fail and the activity exists.
     */
    private static class AdRetryTask implements Runnable {
        private WeakReference<MainPagerActivity> activityRef;
        private Handler handler;

        @Override
        public void run() {
            MainPagerActivity activity = activityRef.get();
            if (activity == null) return;
            activity.loadInterstitial();
        }

        private AdRetryTask(MainPagerActivity activity, Handler handler) {
            activityRef = new WeakReference<>(activity);
            // The handler is kept so the next failure or onDestroy can remove this task's pending
            // post.
            this.handler = handler;
        }
    }

    /**
     * FragmentPagerAdapter keeps created fragments in the FragmentManager and calls getItem only
     * when none exists for a position; instantiateItem is overridden to capture whichever instance
     * is actually used.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Live fragments by page position; read by onKeyDown and showUnitsDialog to reach pages
         * directly.
         */
        public SparseArray<Fragment> fragments = new SparseArray<>();

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Records each fragment returned by super.instantiateItem under its position.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The entry is removed before the superclass detaches the fragment, so the map holds
            // only pages that are still alive.
            fragments.remove(position); // Remove fragment reference
            super.destroyItem(container, position, object);
        }

        /**
         * getItem() handles only positions 0 to 4, so this 5 must stay in step with that switch.
         */
        @Override
        public int getCount() {
            return 5;
        }

        @Override
        public Fragment getItem(int position) {
            // Pages 1 and 2 choose their fragment class by API level 24; the map page receives the
            // current fix, which is -999 for both values before the first fix.
            switch (position) {
                case 0:
                    return SatelliteTimeFragment.newInstance();
                case 1:
                    if (Build.VERSION.SDK_INT >= 24) {
                        return new SatelliteFragment4();
                    } else {
                        return new SatelliteFragment3();
                    }
                case 2:
                    if (Build.VERSION.SDK_INT >= 24) {
                        return new SatelliteFragment2();
                    } else {
                        return new SatelliteFragment();
                    }
                case 3:
                    return MapFragment.newInstance(latitude, longitude);
                case 4:
                    return NmeaFragment.newInstance();

                default:
                    return null;

            }
        }

        /**
         * Checks the position against the number of stored entries, then looks the fragment up by
         * its position key; returns null when the check fails or no entry exists.
         */
        public Fragment getFragmentAt(int position) {
            if (fragments != null && position < fragments.size()) {
                return fragments.get(position);
            } else {
                return null;
            }
        }
    }
}
