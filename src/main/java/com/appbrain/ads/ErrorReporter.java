/*
 * Singleton error listener that turns an error message and code into a timestamped ErrorEvent and
 * sends it through Analytics, doing nothing while the SDK is inactive or the convoff flag is
 * non-zero.
 */
package com.appbrain.ads;

/**
 * Reports errors to the server.
 */
public final class ErrorReporter implements sdk.ErrorListener {

  private static ErrorReporter instance;

  private ErrorReporter() {
  }

  public static synchronized ErrorReporter getInstance() {
    if (instance == null) {
      instance = new ErrorReporter();
    }
    return instance;
  }

  @Override
  public void onError(String error, int errorCode) {
    SdkState sdkState = SdkState.getInstance();
    if (!sdkState.isActive()) {
      return;
    }
    if (0 != FlagStore.Holder.instance.getInt("convoff", 0)) {
      return;
    }
    // truncate to 20 chars
    if (null != error && error.length() > 20) {
      // Example: a 25-character message keeps its first 20 characters; a null message passes
      // through unchanged.
      error = error.substring(0, 20);
    }

    model.ErrorEvent proto = (model.ErrorEvent) model.ErrorEvent.newBuilder()
        .setTime(System.currentTimeMillis())
        .setMessage(error)
        .setCode(errorCode).build();
    Analytics.getInstance().send(proto, 10000);
  }
}
