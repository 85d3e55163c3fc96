package com.appbrain.ads;

import android.app.Activity;
import android.os.SystemClock;

import api.Stats;
import common.AppServices;
import common.Task;
import common.ThreadRunner;
import proto.SessionStats;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps track of the time that the user spent in an application.
 */
public final class SessionTimeTracker {
  private final Set activities;
  private final ThreadRunner handler;
  private volatile boolean tracking;
  /**
   * -1 means the total is not loaded from prefs yet; accumulateTime() loads it on first use.
   */
  private volatile long totalSessionTime;
  private long sessionStart;
  private long sessionTime;
  private long lastResumeTime;
  private long lastPauseTime;

  public SessionTimeTracker() {
    this.activities = new HashSet<>();
    this.handler = new ThreadRunner();

    totalSessionTime = -1;
    lastResumeTime = -1;
    lastPauseTime = -1;
  }

  private static void reportActiveTimes(long prev, long total) {
    // Report active times.
    reportIfCrossed(prev, total, 5 * 60 * 1000, "active_5m");
    reportIfCrossed(prev, total, 60 * 60 * 1000, "active_1h");
  }

  private static void reportIfCrossed(long prev, long next, long moment, String key) {
    // Counts a threshold only on the call that crosses it, e.g. prev 4 min and next 6 min
    // increment "active_5m" once.
    if (prev < moment && next >= moment) {
      Stats.getInstance().increment(key, 1);
    }
  }

  private boolean isIdle(long now) {
    // Check if it hasn't been used for a long time.
    return (lastPauseTime != -1)
        && ((lastPauseTime + (30 * 60 * 1000)) < now);
  }

  private boolean hasActivities() {
    return !activities.isEmpty();
  }

  private void accumulateTime(long timestamp) {

    // Counts only the span since lastResumeTime. Resetting that field at the end keeps repeated
    // updateStats() calls from counting the same span twice.
    long sessionLength = timestamp - lastResumeTime;

    sessionTime += sessionLength;

    if (totalSessionTime < 0) {
      FlagStore flags = FlagStore.FlagStoreHolder.INSTANCE;
      totalSessionTime = AppServices.get().getPrefs().getLong("sest_totta", 0L);
    }
    long prev = totalSessionTime;
    totalSessionTime += sessionLength;
    reportActiveTimes(prev, totalSessionTime);

    // Save this value to prefs on a separate thread to not block everything.
    Task.runAsync(new Runnable() {
      @Override
      public final void run() {
        FlagStore flags = FlagStore.FlagStoreHolder.INSTANCE;
        AppServices.apply(
            AppServices.get().getPrefs().edit().putLong("sest_totta", totalSessionTime));
      }
    });

    lastResumeTime = timestamp;
  }

  private synchronized void startActivityTracking(Activity activity) {
    boolean hadActivities = hasActivities();
    activities.add(activity);
    // Timing starts only on the change from zero to one tracked activity.
    if (!hadActivities) {
      long now = SystemClock.elapsedRealtime();
      // If sessionStart is 0 there is no current session, and after a long idle time the old
      // session is over, so we start a new session.
      if (sessionStart == 0 || isIdle(now)) {
        // The session start is wall-clock time, while every duration uses elapsedRealtime.
        sessionStart = System.currentTimeMillis();
        sessionTime = 0;
      }
      lastResumeTime = now;
      lastPauseTime = -1;
    }
  }

  private synchronized void stopActivityTracking(Activity activity) {
    boolean hadActivities = hasActivities();
    activities.remove(activity);
    if (hadActivities && !hasActivities()) {
      // If we just stopped the last Activity, we need to stop the session.
      long now = SystemClock.elapsedRealtime();
      accumulateTime(now);
      // -1 marks that no activity is running; accumulateTime() must not run until the next start
      // sets a real value.
      lastResumeTime = -1;
      lastPauseTime = now;
    }
  }

  /**
   * Records that an activity has started.
   * @param activity the activity that was started
   */
  public final void activityStarted(final Activity activity) {
    handler.post(new Runnable() {
      @Override
      public final void run() {
        startActivityTracking(activity);
      }
    });
  }

  /**
   * Adds the session stats to the builder. If tracking is disabled, this will do nothing.
   * @param statsBuilder the builder to add the data to.
   */
  public final synchronized void updateStats(SessionStats.Builder statsBuilder) {
    // With tracking off the builder is left untouched.
    if (!tracking) {
      return;
    }
    long now = SystemClock.elapsedRealtime();
    if (hasActivities()) {
      // Only accumulate the time if we are actually running in an activity.
      accumulateTime(now);
    } else if (isIdle(now)) {
      // An idle gap with no activities ends the session, so the next start opens a new one.
      sessionStart = 0;
      sessionTime = 0;
    }
    statsBuilder.setSessionStart(sessionStart);
    statsBuilder.setSessionTime(sessionTime);
    statsBuilder.setTotalTime(totalSessionTime);
  }

  public final void setTracking(boolean _tracking) {
    tracking = _tracking;
  }

  /**
   * Records that an activity has stopped.
   * @param activity the activity that was stopped
   */
  public final void activityStopped(final Activity activity) {
    handler.post(new Runnable() {
      @Override
      public final void run() {
        stopActivityTracking(activity);
      }
    });
  }
}
