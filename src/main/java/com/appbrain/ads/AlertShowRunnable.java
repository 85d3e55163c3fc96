/*
 * Shows an alert dialog on an activity unless the activity is destroyed or a dialog for the same
 * alert is already present.
 */
package com.appbrain.ads;

import android.app.Activity;
import android.app.FragmentManager;

/**
 * Runnable which shows the given alert once.
 */
final class AlertShowRunnable implements Runnable {

  final model.AlertProto alert;
  final Activity activity;

  AlertShowRunnable(Activity activity, model.AlertProto alert) {
    this.activity = activity;
    this.alert = alert;
  }

  @Override
  public void run() {
    if (com.appbrain.ads.Scheduler.isDestroyed(activity)) {
      return;
    }
    FragmentManager fragmentManager = activity.getFragmentManager();
    try {
      // Pending transactions run first so a dialog added just before is found by its tag; if that
      // throws, the error is logged and nothing is shown.
      fragmentManager.executePendingTransactions();
    } catch (RuntimeException e) {
      util.Logger.log("appalertdialog executept", e);
      return;
    }
    if (null == fragmentManager.findFragmentByTag(AlertDialogManager.alertTag(alert))) {
      AlertDialogManager.AlertDialogFragment.show(fragmentManager, alert);
    }
  }
}
