/*
 * Runs the in-app purchase screen for removing ads: it restores the saved purchase flag, sets up
 * the billing helper, checks owned items and can start a purchase. Setup calls
 * BillingSetupListener, which queries the inventory into PurchaseInventoryListener; a button click
 * starts the purchase flow, whose result comes back through onActivityResult to the helper and
 * then to PurchaseResultListener. Both paths accept a purchase only if its developer payload
 * matches, then store the "appIsPurchased" flag in the "purchase_pref" file that MenuScreen reads
 * on its next onCreate. Once the purchased state is shown, the screen closes itself after 1300 ms.
 */
package com.torlenex.satellitecheck;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.lang.ref.WeakReference;

public class PurchaseAds extends AppCompatActivity   { 

   // The helper object used to purchase items from the Google Play store.  
 	com.torlenex.satellitecheck.billing.IabHelper iabHelper;
    
	boolean isPurchased = false;
	String logTag = "tag";

	/**
	 * Held in a field so BillingSetupListener can pass the same listener to the inventory query.
	 */
	com.torlenex.satellitecheck.billing.InventoryListener inventoryListener = new PurchaseInventoryListener(this);
    
 	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.purchase_layout);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);  
	    
		
	    // The saved flag is read before billing starts, so a user who already bought keeps that
	    // state even if the query fails.
	    loadPurchaseState();

		final String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAkWjeLN45PzJH7MyJv8y" + OtherApps.decode("0EjMjiHZotfjQedusdSGM2BF3S");
		
	      // Create the helper, passing it our context and the public key to verify signatures with  
		iabHelper = new com.torlenex.satellitecheck.billing.IabHelper(this, base64EncodedPublicKey);  
	      
	      // disable debug logging  
		iabHelper.enableDebugLogging(false);  
	      
	      // Start setup.  
	    Log.d(logTag, "Starting setup.");  

	      // Setup is asynchronous; nothing is queried until BillingSetupListener reports success.
	      iabHelper.startSetup(new BillingSetupListener(this));  
	  } 
   
	
	@Override  
	  protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
	      Log.d(logTag, "onActivityResult(" + requestCode + "," + resultCode + "," + data);  
	      // After onDestroy the helper is null, so late results are ignored.
	      if (iabHelper == null) return;  
	  
	      // Pass on the activity result to the helper for handling  
	      if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {  
	       // not handled, so handle it ourselves  
	       super.onActivityResult(requestCode, resultCode, data);  
	      }  
	      else {  
	       Log.d(logTag, "onActivityResult handled by IABUtil.");  
	   
	      }  
	  
	    }

	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		return true;
	}
   
   // We're being destroyed. It's important to dispose of the helper here.  
   @Override
   public void onDestroy() {  
      super.onDestroy();  
      
      Log.d(logTag, "Destroying helper.");  
      if (iabHelper != null) { 
    	  iabHelper.dispose();  
    	  iabHelper = null;  
      }  
  }
    
  @Override
  public boolean onOptionsItemSelected(android.view.MenuItem menuItem) {
	  switch (menuItem.getItemId()) {
	  case android.R.id.home:
		this.onBackPressed();
		return true;
		}
	  return super.onOptionsItemSelected(menuItem);
	  
  }
   
   
   /**
    * The listener keeps only a weak reference to this activity, so a late billing callback does
    * not hold it in memory.
    */
   com.torlenex.satellitecheck.billing.PurchaseFinishedListener purchaseListener = new PurchaseResultListener(this);
  
 
   public void onUpgradeAppButtonClicked(android.view.View arg0) {
	   
	    Log.d(logTag, "Upgrade button clicked; launching purchase flow for upgrade.");  
	  	  
	    /* The developer payload used to verify the purchase.
	     */
	    String E = "silp83uPv2rqQ";
	    String X = "_73urYq";
	    StringBuilder developerPayload = new StringBuilder();
	    developerPayload.append(E);
	    developerPayload.append(X);  
	      
	      // 21864 is the request code the helper sees again in onActivityResult; the payload built
	      // here must equal the one verifyPurchase rebuilds.
	      iabHelper.launchPurchaseFlow(this, SKU, 21864, purchaseListener, developerPayload.toString());  
   } 
   
   
	  /**
	   * Logs the message and also shows it to the user in an alert.
	   */
	  void complain(String message) {
	      Log.e(logTag, "**** TrivialDrive Error: " + message);  
	      showAlert("Error: " + message);  
	   }  

	  public void updateBuyButton() {
		  String purchased = getString(R.string.purchased);
		  String buy = getString(R.string.buy);
		   
		    TextView button = (TextView)findViewById(R.id.buy_button);
		    String buttonLabel;
		    if (!isPurchased) {
		     buttonLabel = buy;
		    } else {
		     buttonLabel = purchased;
		    }
		    button.setText(buttonLabel);
		    // Only the purchased state closes the screen, 1300 ms after the label changes, so the
		    // user can still see it.
		    if (isPurchased) {
				Handler handler = new Handler();
				handler.postDelayed(new PurchaseCompleteRunnable(this), 1300);
		    }
	  }	 	 
	  
	  /**
	   * Rebuilds the payload from the same two parts and in the same order as
	   * onUpgradeAppButtonClicked; a change in one place alone makes every purchase fail
	   * verification.
	   */
	  boolean verifyPurchase(com.torlenex.satellitecheck.billing.Purchase purchase) {
	  String E = "silp83uPv2rqQ";
	    String X = "_73urYq";
	  StringBuilder developerPayload = new StringBuilder();
	  developerPayload.append(E);
	  developerPayload.append(X);  
		  
		  	  
	      String payload = purchase.getDeveloperPayload();
	      // verify that the developer payload of the purchase is correct. It will be  
	      // the same one that you sent when initiating the purchase.  
	      if (payload.equals(developerPayload.toString())) {
	    	  return true;
	      } else {
	    	  return false;
	      }
	       
	  }  
	   
	/**
	 * Only ever stores true; nothing shown here clears the flag.
	 */
	void savePurchase() { 
		SharedPreferences purchasePrefs = getSharedPreferences("purchase_pref", Context.MODE_PRIVATE);   
	    SharedPreferences.Editor editor = purchasePrefs.edit();   
	    editor.putBoolean("appIsPurchased", true);   
	    editor.commit();
	    // Callers set isPurchased to true before calling, so the log shows true.
	    Log.d(logTag, "Saved data: App Is Purchased = " + String.valueOf(isPurchased)); 
	  } 
	  
	void showAlert(String message) {  
		   android.app.AlertDialog.Builder bld = new android.app.AlertDialog.Builder(this);  
		   bld.setMessage(message);  
		   bld.setNeutralButton("OK", null);  
		   Log.d(logTag, "Showing alert dialog: " + message);  
		   android.app.AlertDialog alert = bld.create();  
		   alert.show();  
		  }
		 
	  
	  void loadPurchaseState() {
	      // Restore preferences  
		  SharedPreferences settings = getSharedPreferences("purchase_pref", Context.MODE_PRIVATE);  
		  isPurchased = settings.getBoolean("appIsPurchased", false); 
	  }

	/**
	 * The one product whose ownership removes ads; both the inventory check and the purchase
	 * result match against it.
	 */
	static final String SKU = "xeno_satel_61purbuy";

	/** Reads whether the app is owned; an owned purchase with the right payload is saved. */
	private static class PurchaseInventoryListener implements com.torlenex.satellitecheck.billing.InventoryListener {
		/**
		 * Weak reference: if the activity is gone when billing answers, get returns null and the
		 * callback does nothing.
		 */
		private final WeakReference<PurchaseAds> activityRef;

		PurchaseInventoryListener(PurchaseAds activity) { activityRef = new WeakReference<>(activity); }

		@Override
		public void onQueryInventoryFinished(com.torlenex.satellitecheck.billing.IabResult result,
				com.torlenex.satellitecheck.billing.Inventory inventory) {
			PurchaseAds activity = activityRef.get();
			// A null helper means onDestroy has already run.
			if (activity == null || activity.iabHelper == null) return;
			if (result.isFailure()) {
				activity.complain("Failed to query inventory: " + result);
				return;
			}
			// An inventory without this product gives null, which leaves the state unchanged and
			// only refreshes the button.
			com.torlenex.satellitecheck.billing.Purchase purchase = inventory.getPurchase(SKU);
			if (purchase != null && activity.verifyPurchase(purchase)) {
				activity.isPurchased = true;
				activity.savePurchase();
			}
			activity.updateBuyButton();
		}
	}

	/** Queries the inventory once billing is set up. */
	private static class BillingSetupListener implements com.torlenex.satellitecheck.billing.SetupFinishedListener {
		private final WeakReference<PurchaseAds> activityRef;

		BillingSetupListener(PurchaseAds activity) { activityRef = new WeakReference<>(activity); }

		@Override
		public void onIabSetupFinished(com.torlenex.satellitecheck.billing.IabResult result) {
			PurchaseAds activity = activityRef.get();
			if (activity == null || activity.iabHelper == null) return;
			if (!result.isSuccess()) {
				activity.complain("Problem setting up in-app billing: " + result);
				return;
			}
			// The inventory query runs only after a successful setup.
			activity.iabHelper.queryInventoryAsync(activity.inventoryListener);
		}
	}

	/** Saves a verified purchase of the upgrade and updates the button. */
	private static class PurchaseResultListener implements com.torlenex.satellitecheck.billing.PurchaseFinishedListener {
		private final WeakReference<PurchaseAds> activityRef;

		PurchaseResultListener(PurchaseAds activity) { activityRef = new WeakReference<>(activity); }

		@Override
		public void onIabPurchaseFinished(com.torlenex.satellitecheck.billing.IabResult result,
				com.torlenex.satellitecheck.billing.Purchase purchase) {
			PurchaseAds activity = activityRef.get();
			// Ignores results that arrive after the activity was collected or destroyed.
			if (activity == null || activity.iabHelper == null) return;
			if (result.isFailure()) {
				activity.complain("Error purchasing: " + result);
				return;
			}
			// Checked before the product id, so any purchase with a wrong payload is reported as
			// an error.
			if (!activity.verifyPurchase(purchase)) {
				activity.complain("Error purchasing. Authenticity verification failed.");
				return;
			}
			// A verified purchase of another product is accepted silently without changing the
			// saved state.
			if (SKU.equals(purchase.getSku())) {
				activity.isPurchased = true;
				activity.savePurchase();
				activity.updateBuyButton();
			}
		}
	}

	/** Closes the purchase screen once the purchased state has been shown. */
	private static class PurchaseCompleteRunnable implements Runnable {
		private final WeakReference<PurchaseAds> activityRef;

		PurchaseCompleteRunnable(PurchaseAds activity) { activityRef = new WeakReference<>(activity); }

		@Override
		public void run() {
			PurchaseAds activity = activityRef.get();
			// Skips finish when the activity is already closing, for example after the user left
			// it during the delay.
			if (activity != null && !activity.isFinishing()) activity.finish();
		}
	}
}
