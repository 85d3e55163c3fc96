/*
 * Lists the banners of other apps and opens a store page when one is tapped. The three arrays run
 * in parallel: index i gives the package, the name resource and the image resource of one banner.
 * The loop inflates one banner per package into the vertical list in array order.
 */
package com.torlenex.satellitecheck;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The maker's other apps as banners; a tap opens the app's store page.
 */
public class OtherAppsBanners extends AppCompatActivity {

    /**
     * All three arrays must have the same length, because the loop runs over APP_PACKAGES and
     * reads the other two at the same index.
     */
    static final String[] APP_PACKAGES = {"com.torlenex.aaafindmycar"};
    static final int[] APP_NAMES = {R.string.find_my_car};
    static final int[] APP_IMAGES = {R.drawable.find_my_car_ad};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.other_apps_layout);
        LinearLayout list = findViewById(R.id.other_apps_list);
        for (int i = 0; i < APP_PACKAGES.length; i++) {
            // Inflating with the list as parent gives the banner the list's layout params. Passing
            // false leaves the attaching to addView below.
            View banner = getLayoutInflater().inflate(R.layout.other_apps_banner, list, false);
            ((ImageView) banner.findViewById(R.id.banner_image)).setImageResource(APP_IMAGES[i]);
            ((TextView) banner.findViewById(R.id.banner_name)).setText(APP_NAMES[i]);
            // Each banner's click handler captures its own final copy of the package, so each
            // banner opens its own app.
            final String packageName = APP_PACKAGES[i];
            banner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                }
            });
            list.addView(banner);
        }
    }
}
