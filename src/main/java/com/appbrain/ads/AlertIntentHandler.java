package com.appbrain.ads;

import android.content.Intent;

/**
 * Utility class that handles intents related to alerts.
 */
public final class AlertIntentHandler {

  /**
   * Checks whether the intent is an alert intent. In this case marks the alert as handled and shows
   * the action.
   * @param intent The intent to handle. Must not be null.
   * @return true if the intent was an alert intent and the method has handled it.
   */
  public static boolean handleIntent(Intent intent) {
    // Intents without the alert extra are left unhandled.
    if (!intent.hasExtra("appbrain.internal.AppAlertNotificationManager.Alert")) {
      return false;
    }
    final model.AlertProto alert;
    try {
      alert = model.AlertProto.parseFrom(
          intent.getByteArrayExtra("appbrain.internal.AppAlertNotificationManager.Alert"));
    } catch (message.ParseException2 e) {
      // Can't parse
      return false;
    }
    com.appbrain.ads.Scheduler.postNow(new Runnable() {
      @Override
      public void run() {
        AlertStore.markHandled(alert, true);
        // The action is opened without an activity.
        AlertActions.openAction(null, alert.getActionUrl(), alert.getActionTarget());
      }
    });
    return true;
  }
}
