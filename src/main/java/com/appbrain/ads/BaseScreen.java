/*
 * Hosts an ad screen inside a ScreenHost and frames its view for display. ScreenController takes
 * one BaseScreen through create, saveState, resume, pause, dismiss and destroy. It reports
 * CREATED, CREATION_FAILED and DISMISSED events keyed by the host's "aid" argument. Subclasses
 * supply createView and optional lifecycle hooks. When creation fails or the host is a fallback,
 * the controller clears its screen; later calls then do nothing, except resume, which closes the
 * host. wrapWithBorder is a static helper that gives a screen view a border or rounded background
 * plus padding that depends on screen size.
 */
package com.appbrain.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import common.DeviceUtil;
import common.DisplayUtil;
import common.Logger;
import common.ReferrerListener;
import common.ViewBackgrounds;
import options.AdSettings;

/**
 * Base class for AppBrain screens.
 */
public abstract class BaseScreen {

  private static volatile int backgroundResId;
  private static volatile AdSettings.BorderStyle borderStyle;
  private static volatile Integer strokeColorOverride;
  private final ScreenHost host;
  private final Context context;
  /**
   * Set once the DISMISSED event has been sent, or by markClosed, so pause, dismiss and destroy
   * report a dismissal at most once per screen.
   */
  private boolean dismissReported;

  /**
   * Receives each screen that is newly created; it is not called when a screen is rebuilt from
   * saved state.
   */
  private static ReferrerListener onCreatedListener;

  public interface ScreenHost {
    Bundle getArguments();
    Activity getActivity();
    void close();
    boolean isClosed();
    boolean isFallback();
    boolean isReadyToShow();
  }

  public static final class ScreenController {
    private ScreenHost host;
    private BaseScreen screen;
    private long startTime;

    /**
     * Reports CREATION_FAILED for the host's ad id, then returns an empty placeholder view.
     */
    private View onCreationFailed() {
      ScreenEvents.dispatchEvent(getAid(host), ScreenEvents.ScreenEvent.CREATION_FAILED);
      return createFallbackView();
    }

    private View createFallbackView() {
      // With screen cleared, isStillValid returns false, pause, dismiss and destroy do nothing,
      // and resume closes the host.
      screen = null;
      return new View(host.getActivity());
    }

    public View getHeaderView() {
      return screen == null ? null : screen.getHeaderView();
    }

    public View create(ScreenHost host, Bundle savedState) {
      this.host = host;
      // host is stored first because onCreationFailed reads the ad id and the activity from it.
      if (!ScreenModule.getInstance().isEnabled()) {
        return onCreationFailed();
      }

      if (host.isFallback()) {
        // A fallback host gets the empty view without a CREATION_FAILED event.
        return createFallbackView();
      }

      screen = ScreenUtil.createScreen(host);
      if (screen == null) {
        return onCreationFailed();
      }
      View view = null;
      try {
        view = screen.createView(host.getArguments(), savedState);
      } catch (Exception e) {
        // An exception from the subclass is logged and leaves view null, so it is handled the same
        // way as a null view below.
        Logger.logException("Creating AppBrainScreen", e);
      }
      if (view == null) {
        return onCreationFailed();
      }
      // A null savedState means a first creation, so the isStillValid clock starts now and CREATED
      // fires. On recreation the saved start time is restored, so the validity window is not
      // reset.
      if (savedState == null) {
        startTime = SystemClock.elapsedRealtime();
        if (onCreatedListener != null) {
          onCreatedListener.accept(screen);
        }
        ScreenEvents.dispatchEvent(getAid(host), ScreenEvents.ScreenEvent.CREATED);
      } else {
        startTime = savedState.getLong("StartTime");
      }
      return view;
    }

    public void saveState(Bundle outState) {
      outState.putLong("StartTime", startTime);
      if (screen != null) {
        screen.saveState(outState);
      }
    }

    public boolean isStillValid() {
      if (screen == null) {
        return false;
      }
      // Transparent screens stay valid however much time has passed.
      if (screen.isTransparent()) {
        return true;
      }
      if (!screen.isTimed()) {
        // If not transparent, must be timed
        return false;
      }
      long currentTime = SystemClock.elapsedRealtime();
      // Timed screens expire after the "bbt" flag's milliseconds, default 3000; with startTime
      // 10000, the screen is valid while elapsedRealtime is below 13000.
      long validDeadline =
          startTime + FlagStore.FlagStoreHolder.INSTANCE.getInt("bbt", 3000);
      return currentTime < validDeadline;
    }

    public void resume() {
      if (screen == null) {
        // A missing screen is expected only while the SDK is disabled; in either case the host is
        // closed.
        Logger.assertTrue(!ScreenModule.getInstance().isEnabled(),
            "Resume AppBrainScreen without screen set while SDK enabled");
        host.close();
        return;
      }
      screen.getScreenName();
      screen.onResume();
    }

    public void pause() {
      if (screen != null) {
        // DISMISSED fires only after the host reports closed and only if it has not been reported
        // yet; dismiss and destroy make the same check.
        if (!screen.dismissReported && screen.isClosed()) {
          screen.dismissReported = true;
          ScreenEvents.dispatchEvent(getAid(screen.host), ScreenEvents.ScreenEvent.DISMISSED);
        }
        screen.getScreenName();
        screen.onPause();
      }
    }

    public void dismiss() {
      if (screen != null) {
        if (!screen.dismissReported && screen.isClosed()) {
          screen.dismissReported = true;
          ScreenEvents.dispatchEvent(getAid(screen.host), ScreenEvents.ScreenEvent.DISMISSED);
        }
      }
    }

    public void destroy() {
      if (screen != null) {
        if (!screen.dismissReported && screen.isClosed()) {
          screen.dismissReported = true;
          ScreenEvents.dispatchEvent(getAid(screen.host), ScreenEvents.ScreenEvent.DISMISSED);
        }
        screen.getScreenName();
        screen.onStop();
      }
    }
  }

  protected BaseScreen(ScreenHost host) {
    this.host = host;
    context = ScreenUtil.getThemedContext(host.getActivity());
    getScreenName();
  }

  protected abstract String getScreenName();
  protected abstract View createView(Bundle args, Bundle savedInstanceState);

  protected void saveState(Bundle outState) {
  }

  protected View getHeaderView() {
    return null;
  }

  protected boolean isTransparent() {
    return false;
  }

  protected void onResume() {
  }

  protected void onPause() {
  }

  protected void onStop() {
  }

  protected boolean isTimed() {
    return false;
  }

  protected final int getScreenId() {
    return getAid(host);
  }

  protected final Context getContext() {
    return context;
  }

  protected final Activity getActivity() {
    return host.getActivity();
  }

  protected void close() {
    if (!host.isClosed()) {
      host.close();
    }
  }

  /**
   * Suppresses this screen's DISMISSED event by marking it as already reported.
   */
  protected final void markClosed() {
    dismissReported = true;
  }

  protected final boolean isClosed() {
    return host.isClosed();
  }

  protected final boolean isReady() {
    return host.isReadyToShow();
  }

  private static int getAid(ScreenHost screenHost) {
    // Returns -1 when the arguments carry no "aid".
    return screenHost.getArguments().getInt("aid", -1);
  }

  public static View wrapWithBorder(View view) {
    // Sets a minimum width of 288 dp before any wrapping.
    view.setMinimumWidth(DisplayUtil.dpToPx(288));
    FrameLayout borderFrame = null;
    // A non-zero background resource takes precedence over any border style, and the view fills
    // the frame.
    if (backgroundResId != 0) {
      borderFrame = new FrameLayout(view.getContext());
      borderFrame.setBackgroundResource(backgroundResId);
      borderFrame.addView(view, ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT);
    } else {
      // Read the border style the first time that we need it.
      Context ctx = view.getContext();
      AdSettings.BorderStyle bStyle = borderStyle;
      if (bStyle == null) {
        bStyle = Config.getInstance().getBorderStyle();
      }
      // A null or NONE style leaves borderFrame null, so the view's own background is rounded
      // further down instead.
      if (bStyle != null && bStyle != AdSettings.BorderStyle.NONE) {
        int strokeColor = strokeColorOverride != null ? strokeColorOverride
            : Config.getInstance().getBorderColor();

        float strokeWidth = DisplayUtil.dpToPx(bStyle.strokeWidth);
        FrameLayout.LayoutParams childLayoutParams =
            new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Margins equal to the stroke width keep the child inside the stroke. The corner radius is
        // a quarter of the stroke width in pixels, so an 8 px stroke gives 2 px corners.
        childLayoutParams.setMargins(
            (int) strokeWidth, (int) strokeWidth, (int) strokeWidth, (int) strokeWidth);

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setStroke((int) strokeWidth, strokeColor);
        gradientDrawable.setCornerRadius(strokeWidth / 4);
        borderFrame = new FrameLayout(view.getContext());
        ViewBackgrounds.getInstance().setBackground(borderFrame, gradientDrawable);

        borderFrame.addView(view, childLayoutParams);
      }
    }

    if (borderFrame != null) {
      view = borderFrame;
    } else {
      // Without a frame, the view's own background is rounded. For a LayerDrawable the first layer
      // is used. A plain color is replaced by a GradientDrawable of the same color so it can take
      // corners, and the gradient gets a 2 dp radius.
      Drawable d = view.getBackground();
      if (d instanceof  LayerDrawable && ((LayerDrawable) d).getNumberOfLayers() > 0) {
        d = ((LayerDrawable) d).getDrawable(0);
      }
      if (d instanceof ColorDrawable) {
        GradientDrawable gradient = new GradientDrawable();
        gradient.setColor(((ColorDrawable) d).getColor());
        ViewBackgrounds.getInstance().setBackground(view, gradient);
        d = gradient;
      }
      if (d instanceof GradientDrawable) {
        ((GradientDrawable) d).setCornerRadius(DisplayUtil.dpToPx(2));
      }
    }

    // Outer padding in dp is 32 on tablets, 16 when the smallest screen width is at least 360 dp,
    // and 8 otherwise. It is converted to pixels and applied to the frame from
    // ScreenUtil.wrapInFrame.
    float padding = 16;
    if (DeviceUtil.isTablet(view.getContext())) {
      padding = 32;
    } else if (view.getContext().getResources().getConfiguration()
        .smallestScreenWidthDp >= 360) {
      padding = 16;
    } else {
      padding = 8;
    }
    padding = DisplayUtil.dpToPx(padding);
    View frame = ScreenUtil.wrapInFrame(view);
    frame.setPadding((int) padding, (int) padding, (int) padding, (int) padding);
    return frame;
  }

}
