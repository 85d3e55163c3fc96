/*
 * Copies the fields of one ad, chosen by index, out of a model.AppList into immutable public
 * fields. Package name, title, description, image, click URL and category are read directly at
 * index, while the installed flag and request id are list-wide and shared by every ad from the
 * same list.
 */
package com.appbrain.ads;

/**
 * Information about a particular ad.
 */
public final class AdInfo {
  public final String requestId;
  public final String iconUrl;
  public final String title;
  public final String subtitle;
  public final String packageName;
  public final String description;
  public final String category;
  public final int rating;
  public final String clickUrl;
  public final String imageUrl;
  public final boolean installed;
  public final Float price;
  public final String reviewCount;
  public final String badge;

  public AdInfo(model.AppList appList, int index) {
    packageName = appList.getPackageName(index);
    title = appList.getTitle(index);
    description = appList.getDescription(index);
    imageUrl = appList.getImageUrl(index);
    clickUrl = appList.getClickUrl(index);
    category = appList.getCategory(index);
    // The optional per-ad lists may be shorter than the package list, so each is read only when
    // its count exceeds index; a missing rating becomes 0, a missing icon falls back to the
    // default Icon's URL, and other missing values become null.
    rating = appList.getRatingCount() > index ? appList.getRating(index) : 0;
    installed = appList.isInstalled();
    requestId = appList.getRequestId();
    model.Icon icon =
        appList.getIconCount() <= index ? model.Icon.getDefaultInstance() : appList.getIcon(index);
    iconUrl = icon.getUrl();
    subtitle = appList.getSubtitleCount() > index ? appList.getSubtitle(index) : null;
    price = appList.getPriceCount() > index ? appList.getPrice(index) : null;
    reviewCount = appList.getReviewCountCount() > index ? appList.getReviewCount(index) : null;
    badge = appList.getBadgeTextCount() > index ? appList.getBadgeText(index) : null;
  }
}
