/*
 * Arranges for the AppBrain background service to run after a delay, using either an AlarmManager
 * alarm or a JobScheduler job. canUseJobScheduler picks the path: true selects the alarm, false
 * the job. schedule replaces any existing alarm or pending job. scheduleIfMissing re-sets the
 * alarm each time on the alarm path, but on the job path acts only when no job is pending.
 * scheduleJob retries failed JobScheduler calls with fallback settings and logs the last failure.
 */
package com.appbrain.ads;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.appbrain.AppBrainJobService;
import com.appbrain.AppBrainService;

import java.util.List;

import common.AppContextHolder;
import common.AppServices;
import common.Logger;
import common.PackageHolder;

/**
 * Schedules the AppBrain service, either with an alarm or with a JobScheduler
 * job.
 */
public final class ServiceScheduler {

  /**
   * Job id used when Config supplies none or 0.
   */
  private static final int DEFAULT_JOB_ID = 1205629301;

  /**
   * Try to schedule a job. Returns null iff the scheduling worked.
   */
  @TargetApi(21)
  private static Exception tryScheduleJob(
      JobScheduler scheduler, long minMillis, boolean persistent) {
    // Returns any failure, including errors from Config or the builder, instead of throwing, so
    // scheduleJob can retry with other settings.
    Context ctx = AppContextHolder.getContext();
    int validJobId = DEFAULT_JOB_ID;
    try {
      final Integer jobId = Config.getInstance().getJobId();
      if (jobId != null && jobId != 0) {
        validJobId = jobId;
      }
      JobInfo.Builder builder =
          new JobInfo.Builder(
              validJobId, new ComponentName(ctx, AppBrainJobService.class));
      builder.setPersisted(persistent);
      builder.setMinimumLatency(minMillis);
      return trySchedulingJob(scheduler, minMillis, builder);
    } catch (Exception e) {
      return e;
    }
  }

  /**
   * The override deadline is 1.1 times the latency plus one second, so a 60000 ms latency gives
   * 67000 ms. A non-success result is turned into an exception, so callers handle a single kind of
   * failure.
   */
  @TargetApi(21)
  private static Exception trySchedulingJob(
      JobScheduler scheduler, long minMillis, JobInfo.Builder builder) {
    // Always set an override deadline
    builder.setOverrideDeadline((long) (minMillis * 1.1 + 1000.0));

    try {
      int result = scheduler.schedule(builder.build());
      if (result != JobScheduler.RESULT_SUCCESS) {
        throw new IllegalStateException("JobScheduler failed: " + result);
      }
      return null;
    } catch (Exception e) {
      return e;
    }
  }

  static void scheduleCheckAsync() {
    // Runs the check on the services executor rather than on the caller's thread.
    AppServices.getServices().execute(new Runnable() {
      @Override
      public void run() {
        scheduleIfMissing();
      }
    });
  }

  public static void schedule(long initialDelay) {
    // A true result selects the alarm path and false selects JobScheduler.
    if (canUseJobScheduler()) {
      scheduleAlarm(initialDelay);
    } else {
      scheduleJob(initialDelay);
    }
  }

  public static void cancelIntent(Intent intent) {
    try {
      // Request code 0 and the immutable flag match the PendingIntent used when the alarm was set,
      // so the alarm for an equal intent is cancelled; errors are only logged.
      PendingIntent pendingIntent =
          PendingIntent.getService(AppContextHolder.getContext(), 0, intent,
              PendingIntent.FLAG_IMMUTABLE);
      AlarmManager alarmManager =
          (AlarmManager) AppContextHolder.getContext().getSystemService(
              Context.ALARM_SERVICE);
      alarmManager.cancel(pendingIntent);
    } catch (Exception e) {
      Logger.log("Exception cancelling intent " + intent + " " + e);
    }
  }

  /**
   * Schedules the alarm, or schedules a job if none is pending yet.
   */
  static void scheduleIfMissing() {
    // On the alarm path the alarm is re-set to fire immediately, replacing any existing one.
    if (canUseJobScheduler()) {
      scheduleAlarm(0);
      return;
    }

    Context context = AppContextHolder.getContext();
    JobScheduler scheduler =
        (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    List<JobInfo> allJobs = scheduler.getAllPendingJobs();
    boolean foundScheduled = false;
    // On the job path, a job for immediate run is scheduled only when no pending job targets
    // AppBrainJobService.
    for (JobInfo job : allJobs) {
      if (TextUtils.equals(job.getService().getClassName(),
          AppBrainJobService.class.getName())) {
        foundScheduled = true;
        break;
      }
    }
    if (!foundScheduled) {
      scheduleJob(0);
    }
  }

  private static void scheduleAlarm(long initialDelay) {
    Context context = AppContextHolder.getContext();
    PendingIntent intent =
        PendingIntent.getService(context, 0,
            new Intent(context, AppBrainService.class),
            PendingIntent.FLAG_IMMUTABLE);
    AlarmManager alarmManager =
        (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // Cancelling first leaves at most one alarm for this intent; a negative delay only cancels.
    alarmManager.cancel(intent);
    if (initialDelay >= 0) {
      alarmManager.set(AlarmManager.ELAPSED_REALTIME,
          SystemClock.elapsedRealtime() + initialDelay, intent);
    }
  }

  @TargetApi(21)
  private static void scheduleJob(long initialDelay) {
    Context context = AppContextHolder.getContext();
    JobScheduler scheduler =
        (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    List<JobInfo> allJobs = scheduler.getAllPendingJobs();
    // Every pending AppBrainJobService job is cancelled first, so a negative delay only cancels.
    for (JobInfo job : allJobs) {
      if (TextUtils.equals(job.getService().getClassName(),
          AppBrainJobService.class.getName())) {
        scheduler.cancel(job.getId());
      }
    }
    if (initialDelay < 0) {
      return;
    }
    int permission = PackageHolder.getPackageManager().checkPermission(
        "android.permission.RECEIVE_BOOT_COMPLETED",
        context.getPackageName());
    // A job is persisted across reboots only when RECEIVE_BOOT_COMPLETED is granted, which
    // setPersisted requires.
    boolean persistent = permission == PackageManager.PERMISSION_GRANTED;

    // One week in milliseconds: 604800000.
    long step = 7L * 24 * 60 * 60 * 1000;
    // Tries persistent, then non-persistent, at the requested delay. Only for a delay of 0 or over
    // a week is the same pair retried with 1 ms or one week.
    Exception exception = tryScheduleJob(scheduler, initialDelay, persistent);
    if (exception == null) {
      return;
    }
    if (persistent) {
      // If it failed, try again without boot-scheduling
      exception = tryScheduleJob(scheduler, initialDelay, false);
      if (exception == null) {
        return;
      }
    }

    // If we were trying to schedule a job right now or in more than a week,
    // retry with a delay of 1 ms or of a week.
    if (initialDelay == 0 || initialDelay > step) {
      long newDelay = initialDelay == 0 ? 1 : step;
      exception = tryScheduleJob(scheduler, newDelay, persistent);
      if (exception == null) {
        Logger.log("Scheduling job succeeded, but interval had to be changed "
            + "to " + newDelay);
        return;
      }
      if (persistent) {
        // If it failed, try again without boot-scheduling
        exception = tryScheduleJob(scheduler, newDelay, false);
        if (exception == null) {
          Logger.log("Scheduling job succeeded, but interval had to be changed "
              + "to " + newDelay);
          return;
        }
      }
    }
    // Reached only when every attempt failed; just the last exception is logged and no job is left
    // scheduled.
    Logger.logException("scheduleJob", exception);
  }

  /**
   * Returns true when the alarm manager is used instead of the JobScheduler.
   */
  private static boolean canUseJobScheduler() {
    if (Build.VERSION.SDK_INT < 24) {
      // Alarms are always used below API 24
      return true;
    }
    // Setting the "forcealm" flag to 1 forces alarms on API 24 and above.
    if (FlagStore.FlagStoreHolder.INSTANCE.getInt("forcealm", 0) == 1) {
      // Alarms are forced by the flag
      return true;
    }

    return false;
  }
}
