/*
 * Click handler that opens the store page of one fixed package through a VIEW intent for its web
 * address. It holds the activity only to start that intent.
 */
package com.torlenex.satellitecheck;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

/** The older screens' built-in promo image opens the promoted app's store page. */
public class AdClickListener implements View.OnClickListener {
    private final Activity activity;

    public AdClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.torlenex.aaafindmycar")));
    }
}
