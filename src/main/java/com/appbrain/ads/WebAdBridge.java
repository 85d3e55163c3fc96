/*
 * Serves the JavaScript of an ad page through @JavascriptInterface methods and builds one
 * impression report for it. The page passes encoded ad data to setImpressionParams, which decodes
 * it on the Scheduler and publishes an ImpressionResult; getShowableOffers waits up to 2.3 seconds
 * for that result, returns the showable click URLs and moves the state from STARTING to SHOWN.
 * From then on sendImpression sends the impression at most once, in the background for
 * non-fullscreen ads or on a tracked click. Clicks, close and offer-wall requests reach the
 * BridgeCallback through the Scheduler.
 */
package com.appbrain.ads;

import android.app.Activity;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import com.appbrain.KeepClass;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;

/**
 * Bridge from the Javascript loading the ads to Java code. Reports clicks.
 */
public class WebAdBridge implements KeepClass {
  /**
   * Collects impression fields from the page's calls (state, names, visible index, closed flag,
   * shown time) until sendImpression builds and sends it.
   */
  private final model.ImpressionProto.Builder impressionBuilder = model.ImpressionProto.newBuilder();
  private final BridgeCallback callback;
  private final Activity activity;
  /**
   * STARTING becomes SHOWN in getShowableOffers and SHOWN becomes IMPRESSION_SENT in
   * sendImpression; NO_TRACKING, set by setNoTracking, makes canTrack false.
   */
  private volatile BridgeState state = BridgeState.STARTING;
  private ImpressionResult impressionResult = null;
  private final boolean fullScreen;
  private long creationTime;
  private long shownTime;
  private final sdk.AdId adId;

  public interface BridgeCallback {
    void onAdClicked();

    void onClose();

    void onShowOfferWall();
  }

  private enum BridgeState {
    STARTING, SHOWN, IMPRESSION_SENT, NO_TRACKING
  }

  /**
   * Decoded outcome of the impression data: how many listed apps are already installed, plus
   * parallel lists of the names and click URLs of those that are not.
   */
  static class ImpressionResult {
    int installedCount;
    List names = new ArrayList();
    List extras = new ArrayList();
    boolean showable = true;
  }

  public WebAdBridge(Activity activity, boolean fullScreen, BridgeCallback callback, sdk.AdId adId) {
    this.activity = activity;
    this.callback = callback;
    this.fullScreen = fullScreen;
    this.adId = adId;
    creationTime = SystemClock.elapsedRealtime();
  }

  @JavascriptInterface
  public void startDebugLog() {
    // Debug logging is not supported.
  }

  @JavascriptInterface
  public void debugLog(String message) {
    // Debug logging is not supported.
  }

  private static model.AppList decodeImpressionData(String value) {
    try {
      // The data is Base64 text of a gzip-compressed AppList; decoding failures caught here are
      // logged and give null.
      ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decode(value, 0));
      return model.AppList.parseFrom(new GZIPInputStream(bais));
    } catch (IOException e) {
      util.Logger.log("Error decoding imp data " + e.getMessage());
    } catch (IllegalArgumentException e) {
      util.Logger.log("Error decoding imp data " + e.getMessage());
    }
    return null;
  }

  public void setNoTracking() {
    // The ads cannot be tracked.
    state = BridgeState.NO_TRACKING;
  }

  private boolean canTrack() {
    // Tracking needs an impression state set by setImpressionParams that is neither the error
    // marker nor nosend, and a bridge not marked NO_TRACKING.
    return state != BridgeState.NO_TRACKING && impressionBuilder.hasState()
        && !"error".equals(impressionBuilder.getState())
        && !"nosend".equals(impressionBuilder.getState());
  }

  @JavascriptInterface
  public void appClicked(final String packageName, final String buttonType,
      final String urlType, final String raterIntervals, final int index) {
    com.appbrain.ads.Scheduler.post(new Runnable() {
      @Override
      public void run() {
        // The click is reported, with the impression sent first if not sent yet, only when
        // tracking is allowed; the callback and PrefsUtil.handleClick run either way and are told
        // whether the click was tracked.
        boolean appClicked = canTrack();
        if (appClicked) {
          sendImpression();
          AppEventQueue.getInstance().storeEvent(buttonType, urlType, raterIntervals);
          FlagStore.Holder.instance.notifyClick();
        }
        callback.onAdClicked();
        PrefsUtil.handleClick(activity, packageName, new PrefsUtil.ClickInfo(
            appClicked, buttonType, urlType, raterIntervals, index));
      }
    });
  }

  @JavascriptInterface
  public void close() {
    com.appbrain.ads.Scheduler.post(new Runnable() {
      @Override
      public void run() {
        impressionBuilder.setClosed();
        callback.onClose();
      }
    });
  }

  final void sendImpression() {
    // Before getShowableOffers has run the shown apps are unknown, so nothing is sent.
    if (state == BridgeState.STARTING) {
      // We don't know which ads were shown yet.
      return;
    }
    synchronized (this) {
      // Checking and setting IMPRESSION_SENT under one lock means concurrent callers, such as the
      // background send and a click, send the impression at most once.
      if (!canTrack() || state == BridgeState.IMPRESSION_SENT) {
        return;
      }
      state = BridgeState.IMPRESSION_SENT;
    }
    if (fullScreen) {
      // Add the shown time
      long dt = shownTime > 0 ? (SystemClock.elapsedRealtime() - shownTime) : -1;
      impressionBuilder.setShownTime(dt);
    }
    final model.ImpressionProto impression = (model.ImpressionProto) impressionBuilder.build();
    new util.Task() {
      @Override
      protected Object doInBackground() {
        try {
          ApiClient apiClient = ApiClient.getInstance();
          return apiClient.reportImpression(impression);
        } catch (Exception e) {
          e.printStackTrace();
          return null;
        }
      }

      @Override
      protected void onPostExecute(Object result) {
        model.ImpressionResponse resp = (model.ImpressionResponse) result;
        // A tracking URL in the server response is stored in FlagStore; a failed request yields
        // null and stores nothing.
        if (resp != null && resp.hasTrackingUrl()) {
          FlagStore.Holder.instance.putValue(resp.getTrackingUrl());
        }
      }
    }.execute();
  }

  @SuppressWarnings("unused")
  @JavascriptInterface
  public void setVisibleAppIndex(final int index) {
    com.appbrain.ads.Scheduler.post(new Runnable() {
      @Override
      public void run() {
        // Keeps the largest index the page reports; for example, reports of 2, 5 and 3 leave 5.
        if (!impressionBuilder.hasVisibleAppIndex()
            || index > impressionBuilder.getVisibleAppIndex()) {
          impressionBuilder.setVisibleAppIndex(index);
        }
      }
    });
  }

  @JavascriptInterface
  public String getShowableOffers() {
    // Only a call in STARTING does the work; later calls, or a bridge already marked NO_TRACKING,
    // get false.
    if (state != BridgeState.STARTING) {
      return "false";
    }
    long start = SystemClock.elapsedRealtime();
    // Wait for the impression result for a maximum of 2.3 seconds.
    synchronized (ImpressionResult.class) {
      // Waits on the ImpressionResult class lock, which setImpressionParams notifies. The
      // remaining time is recomputed after each wake-up so the total wait stays within 2300 ms;
      // for example, woken after 1000 ms with no result, it waits up to 1300 ms more.
      while (impressionResult == null) {
        long remainingTime = 2300 + start - SystemClock.elapsedRealtime();
        if (remainingTime <= 0) {
          break;
        }
        try {
          ImpressionResult.class.wait(remainingTime);
        } catch (InterruptedException e) {
        }
      }
    }
    ImpressionResult showable = impressionResult;
    FlagStore.Holder.instance.refresh();
    String ret;
    if (showable == null || !showable.showable) {
      // No ads are showable, or we did not get the result in time.
      ret = "false";
      // Marks the whole impression as having nothing showable.
      impressionBuilder.setShowable("ALL");
    } else {
      // Some ads are showable. Only return the entries of the non-installed apps.
      impressionBuilder.setNames(showable.names);
      impressionBuilder.setInstalledCount(showable.installedCount);
      JSONArray jsonArray = new JSONArray();
      // The returned JSON array holds the click URLs of the non-installed apps, in ad order.
      for (Object o : showable.extras) {
        jsonArray.put(o);
      }
      ret = jsonArray.toString();
    }
    shownTime = SystemClock.elapsedRealtime();
    state = BridgeState.SHOWN;
    // Non-fullscreen ads send the impression right away off this thread; fullscreen ads send it
    // later through sendImpression, which then adds the shown time.
    if (!fullScreen && canTrack()) {
      util.Task.runInBackground(new Runnable() {
        @Override
        public void run() {
          sendImpression();
        }
      });
    }
    return ret;
  }

  @SuppressWarnings("unused")
  @JavascriptInterface
  public void setImpressionParams(final String impressionData) {
    final long start = SystemClock.elapsedRealtime();
    com.appbrain.ads.Scheduler.post(new Runnable() {
      @Override
      public void run() {
        model.AppList appList = decodeImpressionData(impressionData);
        ImpressionResult result = new ImpressionResult();
        if (appList == null) {
          // Mark the impression as failed.
          impressionBuilder.setState("error");
          result.showable = false;
        } else {
          // The list's request id becomes the impression state that canTrack requires; a decode
          // failure sets the error state instead, which turns tracking off.
          impressionBuilder.setState(appList.getRequestId());
          // Count the installed apps and keep the others.
          for (int i = 0; i < appList.getPackageNameCount(); i++) {
            String name = appList.getPackageName(i);
            // Example: with three apps of which one is installed, installedCount is 1 and names
            // and extras each hold the other two.
            if (com.appbrain.ads.InstallTimeStore.isInstalled(name)) {
              // App already installed
              result.installedCount++;
            } else {
              result.names.add(name);
              result.extras.add(appList.getClickUrl(i));
            }
          }
        }
        synchronized (ImpressionResult.class) {
          // Publishing under the same class lock and notifying all wakes getShowableOffers if it
          // is waiting.
          impressionResult = result;
          ImpressionResult.class.notifyAll();
        }
      }
    });
  }

  @JavascriptInterface
  public int getSdkVersion() {
    return 200;
  }

  @SuppressWarnings("unused")
  @JavascriptInterface
  public void showOfferWall() {
    com.appbrain.ads.Scheduler.post(new Runnable() {
      @Override
      public void run() {
        callback.onShowOfferWall();
      }
    });
  }

  @JavascriptInterface
  public boolean openInBrowser(String uri) {
    // Returns the inverse of PrefsUtil.openUri's result, so the page gets true when that call
    // reports false.
    return !PrefsUtil.openUri(activity, Uri.parse(uri));
  }

  @SuppressWarnings("unused")
  @JavascriptInterface
  public String getAdIdString() {
    // An absent ad id reaches the page as an empty string.
    return adId == null ? "" : adId.toString();
  }
}
