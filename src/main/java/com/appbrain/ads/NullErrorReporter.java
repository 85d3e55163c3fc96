package com.appbrain.ads;

/**
 * Error listener that ignores all errors.
 */
public final class NullErrorReporter implements sdk.ErrorListener {

  public NullErrorReporter() {
  }

  /**
   * Discards every error; use it where nothing should be reported.
   */
  @Override
  public void onError(String error, int errorCode) {
  }
}
