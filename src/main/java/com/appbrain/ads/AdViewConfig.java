/*
 * Holds the display settings of an ad view. A mutable builder collects ad id, style indexes,
 * animations, rating options and an optional AdViewImpl, and build copies them into an immutable
 * AdViewConfig. The style setters clamp each index to the length of its style table, falling back
 * to 0, and readAttributes fills the same fields from XML attributes or random picks. The built
 * config forwards attach and visibility events to its AdViewImpl, if any, catching any Throwable
 * so the caller never sees one.
 */
package com.appbrain.ads;

import android.util.AttributeSet;
import android.util.Log;

public final class AdViewConfig {

  public abstract static class AdViewBase extends AdStyles.Base {
  }

  public static final class AdViewConfigBuilder {
    private int buttonStyle;
    private int colorStyle;
    private int titleStyle;
    private int designStyle;
    private int appDesign;
    private sdk.AdId adId;
    /**
     * Volatile, so a value set on one thread is visible to build and getAdConfig on another.
     */
    private volatile sdk.AdViewImpl adConfig;
    private sdk.AdSizing.Mode buttonAnimation = sdk.AdSizing.Mode.RESPONSIVE;
    private sdk.AdSizing.Mode titleAnimation = sdk.AdSizing.Mode.RESPONSIVE;
    private boolean showRating;
    private String bannerSize;

    public void setListener(AdViewBase listener) {
    }

    public void setAdId(sdk.AdId adId) {
      // Only banner ids are accepted; any other id is logged to both loggers and replaced by null,
      // so the config ends up with no ad id.
      if (adId != null && !adId.isBanner()) {
        String errorText =
            "Ad id '" + adId + "' is not a banner id. Using no ad id instead.";
        util.Logger.log(errorText);
        Log.e("AppBrain", errorText);
        adId = null;
      }
      this.adId = adId;
    }

    public void setButtonStyle(int buttonStyle) {
      // An out-of-range index, such as -1 or the table length, becomes 0, the first button style;
      // the color, title and design setters below clamp the same way.
      this.buttonStyle = buttonStyle < 0 || buttonStyle >= TextStyles.buttons.length
          ? 0 : buttonStyle;
    }

    public void setColorStyle(int colors) {
      this.colorStyle = colors < 0 || colors >= AdStyles.colors.length ? 0 : colors;
    }

    public void setTitleStyle(int titleStyle) {
      this.titleStyle =
          titleStyle < 0 || titleStyle >= TextStyles.titles.length ? 0 : titleStyle;
    }

    public void setDesignStyle(int design) {
      designStyle = design < 0 || design >= AdStyles.designs.length ? 0 : design;
    }

    public void setAnimations(sdk.AdSizing.Mode title, sdk.AdSizing.Mode button) {
      titleAnimation = title;
      buttonAnimation = button;
    }

    public sdk.AdViewImpl getAdConfig() {
      return adConfig;
    }

    /**
     * Set to null to disable.
     */
    public void setAdConfig(sdk.AdViewImpl adConfig) {
      this.adConfig = adConfig;
    }

    /**
     * With no attributes, appDesign becomes -1 and the four styles are picked at random unless
     * dontRandomize is set, in which case their current values are kept. With attributes, each
     * absent style attribute (read as -1) becomes 0 or a random pick, then goes through its
     * clamping setter.
     */
    public void readAttributes(AttributeSet attrs, boolean dontRandomize) {
      final String aNs = "http://schemas.android.com/apk/lib/com.appbrain";
      if (attrs == null) {
        appDesign = -1;
        if (!dontRandomize) {
          // Pick random styles.
          colorStyle = util.Randoms.pick(AdStyles.colors.length);
          titleStyle = util.Randoms.pick(TextStyles.titles.length);
          buttonStyle = util.Randoms.pick(TextStyles.buttons.length);
          designStyle = util.Randoms.pick(AdStyles.designs.length);
        }
      } else {
        // appDesign is stored as read, without clamping, so it may be any integer including the -1
        // default.
        appDesign = attrs.getAttributeIntValue(aNs, "appDesign", -1);

        int attrColors = attrs.getAttributeIntValue(aNs, "colors", -1);
        if (attrColors == -1) {
          // Attribute not set
          attrColors =
              dontRandomize ? 0 : util.Randoms.pick(AdStyles.colors.length);
        }
        setColorStyle(attrColors);

        int title = attrs.getAttributeIntValue(aNs, "title", -1);
        if (title == -1) {
          // Attribute not set
          title = dontRandomize ? 0 : util.Randoms.pick(TextStyles.titles.length);
        }
        setTitleStyle(title);
        int button = attrs.getAttributeIntValue(aNs, "button", -1);
        if (button == -1) {
          // Attribute not set
          button = dontRandomize ? 0 : util.Randoms.pick(TextStyles.buttons.length);
        }
        setButtonStyle(button);
        int design = attrs.getAttributeIntValue(aNs, "design", -1);
        if (design == -1) {
          design = dontRandomize ? 0 : util.Randoms.pick(AdStyles.designs.length);
        }
        setDesignStyle(design);

        // The adid attribute is honored only when randomizing is allowed, and it goes through
        // setAdId, so a non-banner id is dropped.
        if (!dontRandomize) {
          String adIdAttr = attrs.getAttributeValue(aNs, "adid");
          if (adIdAttr != null) {
            setAdId(sdk.AdId.parse(adIdAttr));
          }
        }
      }
    }

    public void setShowRating(boolean showRating, String bannerSize) {
      this.showRating = showRating;
      this.bannerSize = bannerSize;
    }

    public void setAppDesign(int design) {
      // Valid app designs are 0 to 3; anything else becomes 0.
      appDesign = design < 0 || design >= 4 ? 0 : design;
    }

    public AdViewConfig build() {
      return new AdViewConfig(this);
    }
  }

  private final sdk.AdViewImpl adConfig;
  private final int titleStyle;
  private final int buttonStyle;
  private final int colorStyle;
  private final int designStyle;
  private final int appDesign;
  private final sdk.AdId adId;
  private final sdk.AdSizing.Mode titleAnimation;
  private final sdk.AdSizing.Mode buttonAnimation;
  private final boolean showRating;
  private final String bannerSize;

  /**
   * Copies every builder field, so later builder changes do not affect this config.
   */
  private AdViewConfig(AdViewConfigBuilder builder) {
    adConfig = builder.adConfig;
    titleStyle = builder.titleStyle;
    buttonStyle = builder.buttonStyle;
    colorStyle = builder.colorStyle;
    designStyle = builder.designStyle;
    appDesign = builder.appDesign;
    adId = builder.adId;
    titleAnimation = builder.titleAnimation;
    buttonAnimation = builder.buttonAnimation;
    showRating = builder.showRating;
    bannerSize = builder.bannerSize;
  }

  public void onAttached() {
    sdk.AdViewImpl adConfig = this.adConfig;
    if (adConfig != null) {
      try {
        adConfig.attach();
      } catch (Throwable e) {
        // Prevent errors on publisher thread.
        e.printStackTrace();
      }
    }
  }

  /**
   * Called by AdBannerLayout with the banner's visibility; does nothing when no AdViewImpl was
   * set.
   */
  public void onVisibility(boolean visible) {
    sdk.AdViewImpl adConfig = this.adConfig;
    if (adConfig != null) {
      try {
        adConfig.setVisible(visible);
      } catch (Throwable e) {
        // Prevent errors on publisher thread.
        e.printStackTrace();
      }
    }
  }

  /**
   * Always reports not loading, and getListener always returns null, matching the builder's
   * setListener which stores nothing.
   */
  public boolean isLoading() {
    return false;
  }

  public sdk.AdId getAdId() {
    return adId;
  }

  public AdViewBase getListener() {
    return null;
  }

  public int getButtonStyle() {
    return buttonStyle;
  }

  public int getColorStyle() {
    return colorStyle;
  }

  public int getTitleStyle() {
    return titleStyle;
  }

  public int getDesignStyle() {
    return designStyle;
  }

  public sdk.AdSizing.Mode getButtonAnimation() {
    return buttonAnimation;
  }

  public sdk.AdSizing.Mode getTitleAnimation() {
    return titleAnimation;
  }

  public boolean isShowRating() {
    return showRating;
  }

  public String getBannerSize() {
    return bannerSize;
  }

  public int getAppDesign() {
    return appDesign;
  }
}
