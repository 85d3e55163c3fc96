/* Stand-in for the in-app billing helper: no billing service can be had here. It answers "not purchased"; only a
   test's own call to IabHelper.reportPurchaseForTest makes it report a purchase. */
package com.torlenex.satellitecheck.billing;

public class IabResult {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    private final int response;
    private final String message;

    public IabResult(int response, String message) { this.response = response; this.message = message; }
    public String getMessage() { return message; }
    public boolean isSuccess() { return response == BILLING_RESPONSE_RESULT_OK; }
    public boolean isFailure() { return !isSuccess(); }
    @Override public String toString() { return "IabResult: " + message + " (response: " + response + ")"; }
}
