/* Stand-in for the in-app billing helper: no billing service can be had here. It answers "not purchased"; only a
   test's own call to IabHelper.reportPurchaseForTest makes it report a purchase. */
package com.torlenex.satellitecheck.billing;

public class Purchase {
    private final String sku;
    private final String developerPayload;

    public Purchase(String sku, String developerPayload) { this.sku = sku; this.developerPayload = developerPayload; }
    public String getSku() { return sku; }
    public String getDeveloperPayload() { return developerPayload; }
}
