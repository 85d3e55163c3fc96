/*
 * Turns ad loader responses into banners and builds their views at a requested size. load asks
 * AdLoader for a BANNER ad, and buildBanner turns the response into an HtmlBannerAd, a BannerAd or
 * null before handing it to the listener. createView picks a layout for the given width and
 * height, then builds a tracking query from the layout id, the position and the ad config. It
 * inflates that layout with a click listener that records the click through handleClick.
 */
package com.appbrain.ads;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import common.DeviceUtil;
import common.ImageUrls;
import common.ReferrerListener;
import proto.AdEventType;

/**
 * Controller for a banner ad.
 */
public final class BannerAd extends AdSizer {

  private final Context context;
  private final int size;
  private final int position;
  private final BannerLayouts.BannerLayout layout;
  private final AdViewConfig adRequest;
  private final AdInfo adInfo;
  private final boolean isFallback;

  private BannerAd(Context context, int size, int position, BannerLayouts.BannerLayout layout,
      AdViewConfig adRequest, AdInfo adInfo, boolean fallback) {
    this.context = context;
    this.size = size;
    this.position = position;
    this.layout = layout;
    this.adRequest = adRequest;
    this.adInfo = adInfo;
    this.isFallback = fallback;
  }

  /**
   * The click data is saved under the click URL; only for already installed apps is an event also
   * stored in AppEventQueue, which schedules an immediate check.
   */
  public static void handleClick(Activity activity, String packageName, String clickUrl,
      boolean isInstalled, String marketReferrer, int minAppTime, String impressionId) {
    PrefsUtil.ClickData clickData =
        new PrefsUtil.ClickData(isInstalled, packageName, impressionId, marketReferrer, minAppTime);
    PrefsUtil.saveClick(activity, clickUrl, clickData);
    if (isInstalled) {
      AppEventQueue.getInstance().storeEvent(packageName, impressionId, marketReferrer);
    }
  }

  /**
   * Loads a banner ad.
   * @param context the context
   * @param request the request describing the ad
   * @param listener the listener called with the created banner, or null if none was created
   */
  public static void load(final Context context, final AdViewConfig request,
      final ReferrerListener listener) {
    Integer adConfigId = request.getAdConfig() == null ? null : request.getAdConfig().getId();
    // A request already marked as loading is rejected with a NullPointerException before any ad is
    // fetched.
    if (request.isLoading()) {
      request.getListener();
      throw new NullPointerException();
    }

    AdEventType eventType = AdEventType.BANNER;
    AdLoader.get().load(eventType, adConfigId, request.getTag(),
        adResponse -> buildBanner(listener, context, request, (AdLoader.Response) adResponse));
  }

  private static void buildBanner(ReferrerListener listener, Context context,
      AdViewConfig request, AdLoader.Response adResponse) {
    AdSizer banner = null;
    // The listener still runs, receiving null, when there is no response, no ad info or no WebView
    // for an HTML ad.
    if (adResponse == null) {
      // If we don't know anything about the ad, we have nothing to create a banner from
      banner = null;
    } else if (adResponse.isHtml()) {
      banner = HtmlBannerAd.create(context, request, adResponse);
    } else {
      AdInfo adInfo = adResponse.getAdInfo();
      if (adInfo != null) {
        request.getListener();
        int size = request.getBannerSize();

        boolean hasImage = !TextUtils.isEmpty(adInfo.iconUrl);
        boolean wantsImageLayout = BannerLayouts.isImageLayout(size);
        // Sizes 0 to 3 are accepted only if the layout's image need matches the ad; for example,
        // size 2 with isImageLayout true but an empty iconUrl falls back to defaultSizeFor(false).
        if (size < 0 || size >= 4 || hasImage != wantsImageLayout) {
          size = BannerLayouts.defaultSizeFor(hasImage);
        }
        BannerLayouts.BannerLayout layout = BannerLayouts.layoutAt(size);
        // Layouts without a position use 0, which also selects SPECS[0] in createView.
        int pos = layout.hasPosition() ? request.getButtonAnimation() : 0;
        banner = new BannerAd(context, size, pos, layout, request, adInfo, false);
      }
    }
    listener.accept(banner);
  }

  @Override
  public final AdViewHolder createView(int width, int height) {
    AdSize size;
    // buildBanner always constructs with isFallback false, so the size is normally chosen from
    // width and height.
    if (isFallback) {
      // Fallback banners always use the default size
      size = AdSize.DEFAULT;
    } else {
      // Adjust the size as needed
      size = chooseSize(width, height);
    }

    BannerLayouts.BannerLayout layout;
    int layoutId;
    switch (size) {
      case INVALID:
        // We cannot create a banner in this size
        return null;
      case VERTICAL:
        // The vertical size ignores the banner's own size and layout and uses layout id 7.
        layoutId = 7;
        layout = BannerLayouts.VERTICAL;
        break;
      case DEFAULT:
      default:
        layoutId = this.size;
        layout = this.layout;
        break;
    }

    BannerLayouts.BannerSpec spec = BannerLayouts.SPECS[position];
    final SampleReporter.QueryBuilder queryBuilder = new SampleReporter.QueryBuilder();
    // The button code packs layout and position: layout 2 at position 1 gives 2 * 1000 + 4096 + 1
    // = 6097.
    queryBuilder.withButton((layoutId * 1000) + 4096 + position);

    if (adRequest.getAdConfig() != null) {
      queryBuilder.withId(adRequest.getAdConfig().getId());
      queryBuilder.withTag(ScreenUtil.encode(adRequest.getTag()));
    }
    // The request id is followed by the parameters, e.g. "&bt=6097&id=5&tag=...".
    final String clickQuery = adInfo.requestId + queryBuilder.toString();

    View.OnClickListener clickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The ad's category fills the marketReferrer argument, its rating the minAppTime argument,
        // and clickQuery the impressionId argument.
        handleClick(DeviceUtil.getActivity(context),
            adInfo.packageName,
            adInfo.clickUrl,
            adInfo.installed,
            adInfo.category,
            adInfo.rating,
            clickQuery);
        // The request is notified only after the click has been recorded.
        adRequest.onAttached();
      }
    };

    BannerLayouts.Config config = new BannerLayouts.Config(adInfo.description, adInfo.imageUrl,
        adInfo.packageName, clickListener);
    String resizedIconUrl =
        ImageUrls.build(adInfo.iconUrl, height, ImageUrls.Dimension.HEIGHT);
    // Relative icon paths are made absolute against Endpoints.BASE_URL.
    if (resizedIconUrl.startsWith("/")) {
      resizedIconUrl = Endpoints.BASE_URL + resizedIconUrl;
    }
    BannerLayouts.Params params = new BannerLayouts.Params(config, resizedIconUrl, spec, width,
        height);
    View view = layout.inflate(context, params);
    // The holder pairs the inflated view with the same query that click handling uses.
    return new AdViewHolder(view, clickQuery);
  }


}
