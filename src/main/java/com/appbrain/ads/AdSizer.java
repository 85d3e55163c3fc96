package com.appbrain.ads;

import android.view.View;

/**
 * Determines what size an ad should have based on the available space.
 */
public abstract class AdSizer {

  public static class AdViewHolder {
    public final String tag;
    public final View view;

    public AdViewHolder(View view, String tag) {
      this.view = view;
      this.tag = tag;
    }

    public void hide() {
    }

    public void show() {
    }
  }

  /**
   * Returns a view holder for the given size.
   */
  public abstract AdViewHolder createHolder(int w, int h);

  enum AdSize {
    DEFAULT, VERTICAL, INVALID
  }

  /**
   * Chooses an {@code AdSize} based on the given width and height.
   *
   * @param w Width in pixels.
   * @param h Height in pixels.
   * @return The ad size.
   */
  protected static AdSize chooseSize(final int w, final int h) {
    // A zero dimension, such as a view not yet laid out, is never sized.
    if (w == 0 || h == 0) {
      return AdSize.INVALID;
    }
    // 200 dp or wider is always DEFAULT, whatever the height. Between 50 and 200 dp wide also
    // needs 50 dp of height, so 120x40 dp is INVALID.
    if (w >= com.appbrain.ads.Dips.dp(200)) {
      // Wide bars with thumbnails
      return AdSize.DEFAULT;
    } else if (w >= com.appbrain.ads.Dips.dp(50) && h >= com.appbrain.ads.Dips.dp(50)) {
      // Vertical offerwall
      return AdSize.VERTICAL;
    }
    return AdSize.INVALID;
  }
}
