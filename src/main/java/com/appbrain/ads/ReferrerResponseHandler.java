/*
 * Receives the install referrer service's setup result. On success it reads the referrer, stores
 * it in InstallReferrer.details and in preferences, passes it to the tracker and notifies the
 * registered listeners. Whatever the response code, it closes the connection and releases
 * InstallReferrer.readyLatch so threads in awaitDetails stop waiting.
 */
package com.appbrain.ads;

import android.content.Context;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import tracking.ReferrerTracker;
import util.AppServices;
import util.Logger;
import util.ReferrerListener;

final class ReferrerResponseHandler implements InstallReferrerStateListener {
    private final InstallReferrer referrer;
    private final Context context;
    private final InstallReferrerClient client;
    private final long startTime;

    ReferrerResponseHandler(InstallReferrer referrer, Context context,
                            InstallReferrerClient client,
                            long startTime) {
        this.referrer = referrer;
        this.context = context;
        this.client = client;
        this.startTime = startTime;
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {
        // Ignore
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        switch (responseCode) {
            case 0: // OK
                try {
                    // Get information from response.
                    ReferrerDetails response =
                            client.getInstallReferrer();
                    // Get the installReferrer string
                    String installReferrer = response.getInstallReferrer();
                    // Replaced by an empty string so preferences hold a non-null value, which
                    // stops later launches from retrying.
                    if (installReferrer == null) {
                        installReferrer = "";
                    }
                    // Create details object with information.
                    referrer.details = new InstallReferrer.InstallReferrerDetails(installReferrer,
                            response.getReferrerClickTimestampSeconds(), response.getInstallBeginTimestampSeconds());
                    // Store the information in memory and in preferences.
                    AppServices.commit(AppServices.getInstance().getPreferences().edit()
                            .putString("install_referrer", installReferrer)
                            .putInt("install_begin_timestamp",
                                    referrer.details.installBeginTimestamp)
                            .putInt("referrer_click_timestamp",
                                    referrer.details.referrerClickTimestamp));
                    // The int fields of details are what get saved, so the stored timestamps are
                    // the narrowed values.
                    ReferrerTracker.track(context, installReferrer, null);
                    // Notify listeners
                    synchronized (referrer.listeners) {
                        // Listeners run while holding the list lock, so one that blocks also
                        // delays the constructor's notification path.
                        for (Object listener : referrer.listeners) {
                            ReferrerListener referrerListener = (ReferrerListener) listener;
                            referrerListener.accept(referrer.details.installReferrer);
                        }
                    }
                } catch (Exception e) {
                    // A failure while reading, storing or notifying is only reported; control
                    // still reaches the cleanup after the switch.
                    Logger.reportException("handle_referrer_resp", e);
                    // Ignore, but track.
                }
                break;
            case 3: // Developer error
                Logger.reportError("developer error");
                break;
            // Other codes leave details null, and the attempt already counted in preferences
            // limits how often later launches retry.
            default:
                break;
        }
        // Ending the connection and counting down happen for every response code, including after
        // a caught exception in the OK branch.
        client.endConnection();
        referrer.readyLatch.countDown();
    }

}
