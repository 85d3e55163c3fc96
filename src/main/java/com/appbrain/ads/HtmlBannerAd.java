package com.appbrain.ads;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import api.InterstitialOptions;
import common.DeviceUtil;
import common.Logger;
import common.ViewBackgrounds;
import common.WebViews;
import proto.AdEventType;

/**
 * Controller for a banner ad with HTML content.
 */
public final class HtmlBannerAd extends AdSizer {

  private final AdSizer.AdViewHolder banner;

  /**
   * @param view the view showing the banner, if any
   * @param loadedUrl the URL of the ad, including the html=1 part.
   */
  private HtmlBannerAd(WebView view, String loadedUrl) {
    // One holder is built per ad, and createView() hands back this same instance every time.
    banner = new AdSizer.AdViewHolder(view, loadedUrl) {
      @Override
      public final void onAttach() {
        ViewBackgrounds.get().attach(view);
      }

      @Override
      public final void onDetach() {
        ViewBackgrounds.get().detach(view);
      }
    };
  }

  /**
   * Creates an HTML banner ad.
   *
   * @param context the context from which the ad is created
   * @param config the config
   * @param adResponse the ad response from the server
   * @return the HtmlBannerAd, or null if no view is available
   */
  static HtmlBannerAd create(Context context, AdViewConfig config, AdLoader.Response adResponse) {
    // If we can't create a webview, we cant return any banner
    WebView view = WebViews.create(context);
    if (view == null) {
      return null;
    }
    WebViews.configure(view);
    view.loadData(adResponse.getHtml(), "text/html", "UTF-8");
    Activity activity = DeviceUtil.getActivity(context);
    // Page scripts reach the bridge under the name "appbrain"; its callbacks go to the
    // HtmlBannerListener.
    view.addJavascriptInterface(
        new WebAdBridge(activity, false,
            new HtmlBannerListener(config, context), config.getAdConfig()),
        "appbrain");
    String baseUrl;
    SampleReporter.QueryBuilder queryBuilder = new SampleReporter.QueryBuilder();
    // The id and tag are added only when there is an ad config. Each parameter begins with '&', so
    // the query is appended right after the base URL, e.g. base + "&id=5&tag=t&html=1".
    if (config.getAdConfig() != null) {
      queryBuilder.withId(config.getAdConfig().getId());
      queryBuilder.withTag(ScreenUtil.encode(config.getTag()));
    }
    baseUrl = adResponse.getBaseUrl() + queryBuilder.toString() + "&html=1";
    return new HtmlBannerAd(view, baseUrl);
  }

  @Override
  public final AdSizer.AdViewHolder createView(int wDp, int hDp) {
    // A zero width or height yields no view.
    return wDp == 0 || hDp == 0 ? null : banner;
  }

  static final class HtmlBannerListener implements WebAdBridge.BridgeCallback {
    private boolean closed;
    private final AdViewConfig config;
    private final Context context;

    HtmlBannerListener(AdViewConfig config, Context context) {
      this.config = config;
      this.context = context;
    }

    private void finish() {
      // config.onAttached() runs at most once per listener, however many clicks or offer-wall
      // calls happen.
      if (!closed) {
        closed = true;
        config.onAttached();
      }
    }

    @Override
    public final void onShowOfferWall() {
      InterstitialOptions options = new InterstitialOptions();
      options.setAdConfig(config.getAdConfig());
      options.setTag(config.getTag());
      InterstitialAdapter adapter = new InterstitialAdapter(options);
      ScreenUtil.Request request = new ScreenUtil.Request(adapter, AdEventType.BANNER);
      ScreenUtil.show(DeviceUtil.getActivity(context), request);
      finish();
    }

    @Override
    public final void onClose() {
      // Banners cannot be closed from the page, so the call is only logged.
      Logger.error("HTML banner tried to call close()");
    }

    @Override
    public final void onAdClicked() {
      finish();
    }
  }
}
