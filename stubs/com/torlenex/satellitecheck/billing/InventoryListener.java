/* Stand-in for the in-app billing helper: no billing service can be had here. It answers "not purchased"; only a
   test's own call to IabHelper.reportPurchaseForTest makes it report a purchase. */
package com.torlenex.satellitecheck.billing;

public interface InventoryListener {
    void onQueryInventoryFinished(IabResult result, Inventory inventory);
}
