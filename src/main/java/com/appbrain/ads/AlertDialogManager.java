/*
 * Shows an alert as a DialogFragment and records how the user answered it. show serializes the
 * alert into the fragment arguments under the key Alert, and onCreateDialog parses it back, so the
 * alert is rebuilt from the arguments whenever the dialog is created. Every button and cancelling
 * mark the alert handled in AlertStore; only the positive button marks it accepted and opens the
 * alert's action. alertTag gives one fragment tag per alert id, which AlertShowRunnable uses to
 * avoid showing the same alert twice.
 */
package com.appbrain.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Manages dialogs that show an AppAlert.
 */
public final class AlertDialogManager {
  public static final class AlertDialogFragment extends DialogFragment {
    private model.AlertProto alert;

    public static void show(FragmentManager fragmentManager, model.AlertProto alert) {
      Bundle args = new Bundle();
      args.putByteArray("Alert", alert.toByteArray());
      AlertDialogFragment fragment = new AlertDialogFragment();
      fragment.setArguments(args);
      AlertActions.showDialog(fragmentManager, fragment, alertTag(alert));
    }

    @Override
    public void onCancel(DialogInterface dialog) {
      super.onCancel(dialog);
      AlertStore.markHandled(alert, false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      try {
        alert = model.AlertProto.parseFrom(getArguments().getByteArray("Alert"));
      } catch (message.ParseException2 e) {
        // Leave the alert unchanged.
      }
      final Activity activity = getActivity();
      final model.AlertProto alert = this.alert;
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setMessage(alert.getMessage());

      // With a positive action the dialog gets two buttons: a negative one labeled with the
      // alert's negative text, or the system Cancel string when that text is empty, and a positive
      // one; otherwise it gets one neutral button that marks the alert handled but not accepted.
      if (alert.hasPositive()) {
        builder.setNegativeButton(
            TextUtils.isEmpty(alert.getNegativeText()) ?
                activity.getString(android.R.string.cancel) : alert.getNegativeText(),
            new Dialog.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                AlertStore.markHandled(alert, false);
              }
            });
        builder.setPositiveButton(AlertActions.getButtonText(activity, alert),
            new Dialog.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                AlertStore.markHandled(alert, true);
                AlertActions.openAction(activity, alert.getActionUrl(), alert.getActionTarget());
              }
            });
      } else {
        builder.setNeutralButton(AlertActions.getButtonText(activity, alert),
            new Dialog.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                AlertStore.markHandled(alert, false);
              }
            });
      }
      return builder.create();
    }

    @Override
    public void onResume() {
      super.onResume();
      // AlertStore is asked again on every resume, so a restored dialog whose alert should no
      // longer show closes itself.
      if (!AlertStore.shouldShow(alert)) {
        // Check whether this alert is to be shown again
        dismiss();
      }
    }
  }

  /**
   * The tag joins a fixed prefix with the alert id, so alerts with different ids never share a tag
   * and a second show of the same id finds the existing fragment.
   */
  static String alertTag(model.AlertProto alert) {
    return "appbrain.internal.AppAlertDialogManager" + alert.getId();
  }
}
