package com.torlenex.satellitecheck;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

public class AdvertisingPreference extends Preference {
	
	
	public AdvertisingPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}
	
	@Override
	protected void onClick() {
		
		// getContext() is cast to Activity below, so the cast throws ClassCastException unless it returns
		// an Activity. Any FormError passed on dismissal is ignored.
		if (getContext() == null) {
			return;
		}
		UserMessagingPlatform.showPrivacyOptionsForm((Activity) getContext(), new ConsentForm.OnConsentFormDismissedListener() {
			
			@Override
			public void onConsentFormDismissed(FormError error) {

			}
		});
		
	}
	
	

}
