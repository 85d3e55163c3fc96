/*
 * Follows each clicked package in a PrefCollections.PrefMap named "InstallTrackingMap", whose
 * entries hold the click time, source, params and a state: 0 after a click, 1 once an install is
 * reported, 2 once an uninstall is reported. trackClick starts or restarts an entry. checkInstalls
 * is called repeatedly; it compares each entry with the install time Packages gives, hands events
 * to AppEventQueue and returns the wait until the next call. An entry is dropped at its final
 * check, once checkInstalls runs 26 hours or more after the click.
 */
package com.appbrain.ads;

import android.text.TextUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import proto.AppEvent;
import com.appbrain.ads.InstallEventType;
import com.appbrain.ads.InstallState;
import util.MainThread;
import util.Packages;

class InstallTracker {
    private final Map<String, InstallState> installs = new PrefCollections.PrefMap("InstallTrackingMap", InstallState.getDefaultInstance());

    /**
     * Reports installs, uninstalls and final checks for tracked clicks.
     * Returns the delay in milliseconds until the next check, or -1 if nothing is tracked anymore.
     */
    final long checkInstalls() {
        installs.size();
        long currentTimeMillis = System.currentTimeMillis();
        long nextDelay = Long.MAX_VALUE;
        // Loops over a copy of the entries because the body puts and removes map entries while
        // iterating.
        for (Iterator<Map.Entry<String, InstallState>> iterator = new HashSet<>(installs.entrySet()).iterator(); iterator.hasNext();) {
            Map.Entry<String, InstallState> entry = iterator.next();
            final String packageName = entry.getKey();
            InstallState installState = entry.getValue();
            long elapsed = currentTimeMillis - installState.getTimestamp();
            // A click time ahead of the clock is reset to now and saved, so elapsed restarts at
            // zero instead of going negative.
            if (elapsed < 0L) {
                installState = (InstallState) ((InstallState.Builder) installState.toBuilder()).setTimestamp(currentTimeMillis).build();
                installs.put(packageName, installState);
                elapsed = 0L;
            }
            int state = installState.getState();
            // One PackageInstall per entry per pass, so the install-time lookup runs at most once
            // for all the checks below.
            PackageInstall packageInstall = new PackageInstall(packageName);
            // A pending click whose package is now present yields an INSTALL event carrying the
            // install time, and the entry moves to state 1 so the install is reported once.
            if (state == 0 && packageInstall.isInstalled()) {
                String details = formatTimes(installState.getTimestamp(), elapsed);
                AppEvent.Builder event = AppEventQueue.newEvent(packageName, InstallEventType.INSTALL, installState.getSource(), details);
                event.setInstallTime(packageInstall.getInstallTime());
                AppEventQueue.getInstance().submitEvent(event);
                installState = (InstallState) ((InstallState.Builder) installState.toBuilder()).setState(1).build();
                installs.put(packageName, installState);
                ServerSettings settings = ServerSettings.Holder.INSTANCE;
                ServerSettings.onInstall();
                // Launch the freshly installed app if the click asked for it
                if (TextUtils.equals(UrlParams.getParam(installState.getParams(), "as"), "1")) {
                    ServerSettings settings1 = ServerSettings.Holder.INSTANCE;
                    // Launch window with server defaults of 900 s and 60 s: with elapsed 20 s the
                    // launch is scheduled 40 s later, with 90 s it happens at once, and at 900 s
                    // or more it is skipped.
                    long maxDelay = ServerSettings.getInt("asmd", 900) * 1000L;
                    ServerSettings settings2 = ServerSettings.Holder.INSTANCE;
                    long minDelay = ServerSettings.getInt("asmind", 60) * 1000L;
                    if (elapsed < maxDelay) {
                        long remaining = minDelay - elapsed;
                        if (remaining <= 0L) {
                            Packages.launch(packageName);
                        } else {
                            MainThread.runDelayed(new Runnable() {
                                @Override
                                public final void run() {
                                    Packages.launch(packageName);
                                }
                            }, remaining);
                        }
                    }
                }
            } else if (state == 1 && !packageInstall.isInstalled()) {
                String details = formatTimes(installState.getTimestamp(), elapsed);
                AppEventQueue.getInstance().queueEvent(packageName, InstallEventType.UNINSTALL, installState.getSource(), details, false);
                installState = (InstallState) ((InstallState.Builder) installState.toBuilder()).setState(2).build();
                installs.put(packageName, installState);
            }
            // Check often right after the click, then back off; stop tracking after the final check
            long delay = 300000L;
            if (elapsed < 300000L) {
                delay = 30000L;
            } else if (elapsed < 900000L) {
                delay = 120000L;
            } else if (elapsed >= 3600000L) {
                if (elapsed < 93600000L) {
                    delay = 1800000L;
                } else {
                    // The final check runs in every state and reports whether the package is
                    // installed at that moment.
                    String details = formatTimes(installState.getTimestamp(), elapsed);
                    AppEventQueue.getInstance().queueEvent(packageName, InstallEventType.FINAL_CHECK, installState.getSource(), details, packageInstall.isInstalled());
                    installs.remove(packageName);
                    delay = Long.MAX_VALUE;
                }
            }
            // The soonest entry sets the next delay; removed entries contribute Long.MAX_VALUE and
            // never win.
            nextDelay = Math.min(nextDelay, delay);
        }
        if (nextDelay != Long.MAX_VALUE) {
            Long.toString(nextDelay);
        }
        // -1 when the map was empty or every entry was removed in this pass.
        if (nextDelay == Long.MAX_VALUE) {
            return -1L;
        }
        return nextDelay;
    }

    final void trackClick(String packageName, String source, String params) {
        InstallState installState = this.installs.get(packageName);
        // Clicks on packages already reported installed or uninstalled are ignored until the final
        // check drops the entry.
        if (installState != null && (installState.getState() == 1 || installState.getState() == 2)) {
            return;
        }
        // A still-pending click is replaced, so it is reported as CANCELED_CLICK with its click
        // time and elapsed seconds, or with now and zero if the clock went backwards.
        if (installState != null && installState.getState() == 0) {
            long time = System.currentTimeMillis();
            long clickTime = installState.getTimestamp();
            long elapsed = time - clickTime;
            if (elapsed < 0L) {
                elapsed = 0L;
            } else {
                time = clickTime;
            }
            AppEventQueue.getInstance().queueEvent(packageName, InstallEventType.CANCELED_CLICK, installState.getSource(), formatTimes(time, elapsed), false);
        }
        // The new click is queued with the raw params as details and stored as a fresh state-0
        // entry timed from now.
        AppEventQueue.getInstance().queueEvent(packageName, InstallEventType.CLICK, source, params, false);
        this.installs.put(packageName, (InstallState) InstallState.newBuilder().setTimestamp(System.currentTimeMillis()).setState(0).setSource(source).setParams(params).build());
    }

    /**
     * Truncates both to whole seconds: time 1234567 and delta 65999 give "time=1234&delta=65".
     */
    private static String formatTimes(long time, long delta) {
        return "time=" + (time / 1000L) + "&delta=" + (delta / 1000L);
    }

    private static final class PackageInstall {
        private Long installTime;
        /**
         * Separates not yet looked up from looked up with a null result, which means not
         * installed.
         */
        private boolean loaded;
        private final String packageName;

        private PackageInstall(String packageName) {
            this.loaded = false;
            this.packageName = packageName;
        }

        private Long getInstallTime() {
            if (!this.loaded) {
                this.installTime = Packages.getInstallTime(this.packageName);
                this.loaded = true;
            }
            return this.installTime;
        }

        private boolean isInstalled() {
            return getInstallTime() != null;
        }
    }
}
