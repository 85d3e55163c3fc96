/*
 * Shows the splash layout and, each time it resumes, posts a LaunchRunnable to open
 * LocationSetupScreen after 1800 ms. Pausing or pressing back removes the pending post, so the
 * launch only fires while the splash stays in front.
 */
package com.torlenex.satellitecheck;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;

import java.lang.ref.WeakReference;

public class SplashScreen extends Activity {

    private Handler handler;
    private Runnable launchRunnable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        handler = new Handler();
        launchRunnable = new LaunchRunnable(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds no menu items yet returns true.
        return true;
    }

      @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back also drops the pending launch before finishing, so LocationSetupScreen is not
        // opened afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            handler.removeCallbacks(launchRunnable);
            finish();
        }
        // Returns false for every key, back included, so the event is not reported as handled.
        return false;
      }

    @Override
    public void onResume() {
        super.onResume();
        handler.postDelayed(launchRunnable, 1800);
    }

    @Override
    public void onPause() {
        super.onPause();
        // onResume posts the launch again, so it runs once, 1.8 s after the splash is back.
        handler.removeCallbacks(launchRunnable);
    }

    /**
     * Opens LocationSetupScreen and finishes the splash. Holds the splash weakly, as the other
     * runnables of the app do.
     */
    private static class LaunchRunnable implements Runnable {
        private final WeakReference<SplashScreen> activityRef;

        LaunchRunnable(SplashScreen activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            SplashScreen activity = activityRef.get();
            // Skips the launch once the activity has been collected or is already finishing.
            if (activity == null || activity.isFinishing()) return;
            activity.startActivity(new android.content.Intent(activity, LocationSetupScreen.class));
            activity.finish();
        }
    }
}
