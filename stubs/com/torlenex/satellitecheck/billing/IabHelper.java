/* Stand-in for the in-app billing helper: no billing service can be had here. It answers "not purchased"; only a
   test's own call to IabHelper.reportPurchaseForTest makes it report a purchase. */
package com.torlenex.satellitecheck.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class IabHelper {
    /** What the next purchase flow reports; null means the (unreachable) store answers "not purchased". */
    private static Purchase testPurchase;
    private static final Inventory owned = new Inventory();

    public IabHelper(Context context, String base64PublicKey) {}

    /** For tests only: the next purchase flow reports this purchase as made. */
    public static void reportPurchaseForTest(String sku, String developerPayload) {
        testPurchase = new Purchase(sku, developerPayload);
    }

    public void enableDebugLogging(boolean enable) {}

    public void startSetup(SetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public void queryInventoryAsync(InventoryListener listener) {
        listener.onQueryInventoryFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Inventory refreshed."), owned);
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseFinishedListener listener,
            String developerPayload) {
        Purchase purchase = testPurchase;
        testPurchase = null;
        if (purchase == null || !purchase.getSku().equals(sku)) {
            listener.onIabPurchaseFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_USER_CANCELED,
                    "Billing is not available."), null);
            return;
        }
        owned.purchases.put(sku, purchase);
        listener.onIabPurchaseFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) { return false; }

    public void dispose() {}
}
