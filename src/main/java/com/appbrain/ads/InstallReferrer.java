/*
 * Loads the install referrer once per process on a background task, first from stored preferences
 * and otherwise from the install referrer service, and keeps the result in memory. getInstance
 * creates the single instance, and its constructor schedules the work. An attempt counter stored
 * in preferences caps service lookups at five across launches. When the service answers,
 * ReferrerResponseHandler fills details, saves it and notifies listeners. The one-count readyLatch
 * is released when the lookup ends, so awaitDetails callers block until a result, a failure or
 * their own timeout.
 */
package com.appbrain.ads;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import errors.ErrorCode;
import util.AppServices;
import util.Logger;
import util.Preferences;
import util.ReferrerListener;

/**
 * Fetches the install referrer asynchronously at startup and then keeps it in memory for later use.
 *
 */
public final class InstallReferrer {
    /**
     * Holds the referrer string plus the click and install-begin times in seconds. The constructor
     * narrows the long values with a cast so they match the int fields and the putInt preference
     * keys they are saved under.
     */
    public static final class InstallReferrerDetails {
        public final String installReferrer;
        public final int referrerClickTimestamp;
        public final int installBeginTimestamp;


        public InstallReferrerDetails(String installReferrer, long referrerClickTimestamp, long installBeginTimestamp) {
            this.installReferrer = installReferrer;
            this.referrerClickTimestamp = (int) referrerClickTimestamp;
            this.installBeginTimestamp = (int) installBeginTimestamp;
        }

        @Override
        public String toString() {
            return "InstallReferrerDetails{"
                    + "installReferrer='" + installReferrer + '\''
                    + ", referrerClickTimestamp=" + referrerClickTimestamp
                    + ", installBeginTimestamp=" + installBeginTimestamp
                    + '}';
        }

    }

    private static InstallReferrer instance;
    /**
     * Counted down once, when the referrer is known or the lookup has ended; awaitDetails waits on
     * it.
     */
    final CountDownLatch readyLatch = new CountDownLatch(1);
    /**
     * Raw list of ReferrerListener objects, iterated under its own lock both here and in the
     * response handler.
     */
    final List listeners = new ArrayList();
    /**
     * Number of service lookups started, read from preferences and written back so the count
     * survives restarts.
     */
    private int attempts;
    /**
     * Volatile because it is written on the background task or the service callback and read by
     * awaitDetails on other threads.
     */
    volatile InstallReferrerDetails details;

    private InstallReferrer(final Context context) {

        AppServices.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                Preferences prefs = AppServices.getInstance().getPreferences();
                // Fetch details from settings if we have them.
                attempts = prefs.getInt("install_referrer_attempts", 0);
                // A stored empty string still counts as found, so a referrer that the service
                // returned as null is not fetched again.
                String ref = prefs.getString("install_referrer", null);
                if (ref != null) {
                    details = new InstallReferrerDetails(ref,
                            prefs.getInt("referrer_click_timestamp", 0),
                            prefs.getInt("install_begin_timestamp", 0));
                }

                // Example: a stored count of 4 becomes 5 and is committed before connecting, so on
                // the next launch without a stored referrer the fetch is skipped even if this one
                // never completes.
                if (details == null && attempts < 5) {
                    // We did not get it yet and we have a few left attempts, then lets get it,
                    attempts++;
                    AppServices.commit(AppServices.getInstance().getPreferences().edit().putInt("install_referrer_attempts",
                            attempts));
                    try {
                        // Create and connect referrer client.
                        final long startTime = SystemClock.elapsedRealtime();
                        final InstallReferrerClient referrerClient =
                                InstallReferrerClient.newBuilder(context).build();
                        // The handler reports the result asynchronously and releases readyLatch
                        // itself, so this branch does not count down.
                        referrerClient.startConnection(new ReferrerResponseHandler(InstallReferrer.this,
                                context,
                                referrerClient,
                                startTime));
                    } catch (Throwable e) {
                        // These errors mean the referrer library is absent at runtime, so they get
                        // their own error code and a log line; anything else goes to the generic
                        // exception reporter.
                        if (e instanceof NoClassDefFoundError || e instanceof ClassNotFoundException) {
                            Analytics.getInstance().report(Analytics.event(ErrorCode.REFERRER_DEP_NOT_PRESENT), false);
                            String msg = "Couldn't find referrer API dependency. Please check " +
                                    "https://sdk.example/referrer-setup for the correct Promokit SDK setup.";
                            Log.println(Log.ERROR, "Promokit", msg);
                        } else {
                            Logger.reportException("conn installref", e);
                        }
                        // No setup callback will come, so waiters are released here.
                        readyLatch.countDown();
                    }
                } else {
                    // Reached when details came from preferences or the five attempts are spent;
                    // waiters are released before listeners run.
                    readyLatch.countDown();
                    synchronized (listeners) {
                        // Notify listeners with the referrer string.
                        for (Object listener : listeners) {
                            ReferrerListener referrerListener = (ReferrerListener) listener;
                            // With the attempts used up and nothing stored, there is no referrer to pass on.
                            if (details != null) referrerListener.accept(details.installReferrer);
                        }
                    }
                }
            }
        });
    }

    /**
     * Synchronized so concurrent first calls create one instance; only the application context is
     * passed on to the background task.
     */
    public static synchronized InstallReferrer getInstance(Context context) {
        if (instance == null) {
            instance = new InstallReferrer(context.getApplicationContext());
        }
        return instance;
    }

    @SuppressWarnings("SameParameterValue")
    final InstallReferrerDetails awaitDetails(int time, TimeUnit timeUnit) {
        try {
            readyLatch.await(time, timeUnit);
        } catch (InterruptedException e) {
            // Ignore
        }
        return details;
    }
}
