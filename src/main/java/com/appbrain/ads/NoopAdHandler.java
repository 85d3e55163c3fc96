/*
 * Placement that is never available and ignores every show request.
 */
package com.appbrain.ads;

import android.content.Context;

/**
 * Ad handler that does nothing.
 */
public final class NoopAdHandler implements sdk.Placement {
  @Override
  public boolean isAvailable(Context context) {
    return false;
  }

  @Override
  public void show(sdk.AdRequest adRequest) {
  }
}
