/*
 * Click handler that dismisses the dialog it was built with, whichever view was tapped.
 */
package com.torlenex.satellitecheck;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

/** Close button of the older screens' filter dialogs. */
public class DialogCloseListener implements View.OnClickListener {
    private final Dialog dialog;

    public DialogCloseListener(Activity activity, Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
