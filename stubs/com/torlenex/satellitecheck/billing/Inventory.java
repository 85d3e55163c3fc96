/* Stand-in for the in-app billing helper: no billing service can be had here. It answers "not purchased"; only a
   test's own call to IabHelper.reportPurchaseForTest makes it report a purchase. */
package com.torlenex.satellitecheck.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    final Map<String, Purchase> purchases = new HashMap<>();

    public Purchase getPurchase(String sku) { return purchases.get(sku); }
}
