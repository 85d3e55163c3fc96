/*
 * Shows the instructions layout and sets result code 3 with an empty intent for the caller to
 * receive when it finishes.
 */
package com.torlenex.satellitecheck;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class Instructions extends Activity {

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = new Intent();
		setResult(3, intent);
		
		setContentView(R.layout.instructions);

	}
}
