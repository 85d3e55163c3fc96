package com.torlenex.satellitecheck;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

import privacy.FormError;
import privacy.PrivacyForm;
import privacy.PrivacyOptions;

public class AdvertisingPreference extends Preference {
	
	
	public AdvertisingPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}
	
	@Override
	protected void V() {
		
		// n() is cast to Activity below, so the cast throws ClassCastException unless it returns
		// an Activity. Any FormError passed on dismissal is ignored.
		if (n() == null) {
			return;
		}
		PrivacyOptions.show((Activity) n(), new PrivacyForm.OnDismissedListener() {
			
			@Override
			public void onDismissed(FormError error) {

			}
		});
		
	}
	
	

}
