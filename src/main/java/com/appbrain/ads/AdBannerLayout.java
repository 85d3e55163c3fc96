/*
 * Hosts one banner ad inside a host view. Lifecycle calls (attach, resume, update) try to create
 * the banner, and the banner reports back through the callback, which places its view in the host,
 * reports visibility to the AdViewConfig or tears the banner down. The banner field is the shared
 * state: it is non-null only between a create in tryLoadBanner and the next removeBanner, and no
 * second banner is created while it is set. measure remembers the last measured size so a later
 * zero measurement can fall back to it.
 */
package com.appbrain.ads;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Ad implementation which displays banner ads.
 */
public final class AdBannerLayout implements AdLayout {
  /**
   * Callback handed to each banner created in tryLoadBanner; it is the only path by which a loaded
   * banner view reaches the host.
   */
  private final bannerads.BannerAd.BannerCallback bannerCallback = new bannerads.BannerAd.BannerCallback() {
    @Override
    public void onShown() {
      adView.onAttached();
    }

    @Override
    public void onRetry() {
      // The current banner is discarded first because tryLoadBanner creates a new one only while
      // banner is null.
      removeBanner();
      tryLoadBanner();
    }

    @Override
    public void onViewLoaded(View bannerView) {
      boolean visible;
      // A null view means there is nothing to show, so the banner is destroyed and the host
      // content cleared before visibility false is reported.
      if (bannerView == null) {
        removeBanner();
        visible = false;
      } else {
        ViewGroup.LayoutParams layoutParams = bannerView.getLayoutParams();
        FrameLayout.LayoutParams frameParams;
        if (layoutParams == null) {
          // Without existing params the banner spans the host's width and takes its own height;
          // otherwise the existing width and height are copied into FrameLayout params so gravity
          // can be set.
          frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
              FrameLayout.LayoutParams.WRAP_CONTENT);
        } else {
          frameParams = new FrameLayout.LayoutParams(layoutParams);
        }
        frameParams.gravity = Gravity.CENTER;
        host.setContent(bannerView, frameParams);
        visible = true;
      }
      adView.onVisibility(visible);
    }

    @Override
    public void onClose() {
      removeBanner();
      listener.onClose();
    }
  };
  private bannerads.BannerAd banner;
  private final AdViewConfig adView;
  private final Host host;
  private int width;
  private int height;
  private final BannerListener listener;

  public interface BannerListener {
    void onClose();
  }

  public AdBannerLayout(Host host, AdViewConfig adView, BannerListener bannerListener) {
    this.host = host;
    this.adView = adView;
    this.listener = bannerListener;
  }

  /**
   * Returns true only when this call created a new banner. It returns false when the host is
   * detached (the banner is then removed), when a banner already exists, or when the host is busy.
   */
  private boolean tryLoadBanner() {
    if (!host.isAttached()) {
      // No point in loading banner if view is detached from any window.
      removeBanner();
    } else if (banner == null && !host.isBusy()) {
      banner = bannerads.BannerAd.create(host.getContext(), adView.getAdId(), bannerCallback);
      return true;
    }
    return false;
  }

  private void removeBanner() {
    if (banner != null) {
      banner.destroy();
      banner = null;
      // Clearing the host content keeps a destroyed banner's view from staying on screen.
      host.setContent(null, null);
    }
  }

  @Override
  public void attach() {
    tryLoadBanner();
  }

  @Override
  public void resume() {
    tryLoadBanner();
    if (banner != null) {
      banner.resume();
    }
  }

  @Override
  public void pause() {
    if (banner != null) {
      banner.pause();
    }
  }

  @Override
  public void update() {
    // When no banner was just created, visibility is re-reported from the current state: false
    // with no banner, true once the existing banner has loaded, and nothing while it is still
    // loading.
    if (!tryLoadBanner()) {
      if (banner == null) {
        adView.onVisibility(false);
      } else if (banner.hasLoaded()) {
        adView.onVisibility(true);
      }
    }
  }

  @Override
  public void measure(int widthMeasureSpec, int heightMeasureSpec) {
    // Example: after a previous 320x50, a spec that measures 320x0 is remeasured with height
    // EXACTLY 50, giving 320x50 again; a zero with no earlier non-zero value stays zero.
    host.setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    // If a measured dimension is zero, remeasure with the previous value.
    boolean haveW = host.getMeasuredWidth() == 0 && width > 0;
    boolean haveH = host.getMeasuredHeight() == 0 && height > 0;
    if (haveW || haveH) {
      int w = widthMeasureSpec;
      if (haveW) {
        w = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
      }
      int h = heightMeasureSpec;
      if (haveH) {
        h = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
      }
      host.setMeasuredDimension(w, h);
    }
    // Remember to what dimensions we have measured this view.
    width = host.getMeasuredWidth();
    height = host.getMeasuredHeight();
  }
}
