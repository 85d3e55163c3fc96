/*
 * Decides whether to show an interstitial ad when an app event occurs. getPendingEvents decodes
 * the stored event list from the "actintevts" flag, then adds or strips the user-comeback event
 * according to a saved preference. maybeShow walks that list and takes events that match the type
 * and the filter. Each one becomes an InterstitialRequest with a theme, style and delay, which is
 * passed to InterstitialShower; the walk stops at the first one shown. A single shared instance
 * serializes calls and allows at most one show per two seconds.
 */
package com.appbrain.ads;

import android.content.Context;
import android.os.SystemClock;
import android.util.Base64;

import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import common.AppServices;
import common.Logger;
import options.AdSettings;
import options.InterstitialOptions;
import proto.AdEventType;
import proto.EventListParser;
import proto.EventMessage;

public class InterstitialManager {

  /**
   * Long.MIN_VALUE means nothing has been shown yet, so the first throttle check passes.
   */
  private long lastShownTime = Long.MIN_VALUE;
  private boolean enabled = true;

  public interface EventFilter {
    boolean matches(EventMessage event);
  }

  public static InterstitialManager getInstance() {
    return InstanceHolder.INSTANCE;
  }

  private InterstitialManager() {
  }

  // Gets the stored interstitial events, adjusted for the user comeback
  // setting.
  private static List<EventMessage> getPendingEvents() {
    List<EventMessage> result = new ArrayList<EventMessage>();

    String eventsB64 =
        FlagStore.FlagStoreHolder.INSTANCE.getString("actintevts", null);
    // The flag holds an encoded event list in URL-safe Base64. A malformed value is ignored,
    // leaving the list empty before the comeback handling.
    if (eventsB64 != null) {
      try {
        result.addAll(
            EventListParser.parseFrom(Base64.decode(eventsB64, Base64.URL_SAFE))
                .getEventsList());
      } catch (InvalidProtocolBufferException e) {
      } catch (IllegalArgumentException e) {
      }
    }

    // Manage the user comeback event if requested.
    AdSettings.TriggerMode config =
        AdSettings.TriggerMode.values()[AppServices.getServices().getPreferences().getInt(
            "usrcmbtr_conf", AdSettings.TriggerMode.FROM_DASHBOARD.ordinal())];
    // The preference holds a TriggerMode ordinal. FROM_DASHBOARD keeps the stored list, ON adds a
    // freshly built comeback event only if none is present, and OFF drops every comeback event.
    switch (config) {
      case FROM_DASHBOARD:
        // nothing.
        break;
      case ON:
        // inject latest user comeback
        boolean userComebackExists = false;
        for (EventMessage eventMessage : result) {
          if (eventMessage.getEventType() == EventMessage.EventType.USER_COMEBACK) {
            userComebackExists = true;
            break;
          }
        }
        if (!userComebackExists) {
          // no user comeback event found: inject it.
          EventMessage.EventMessageBuilder builder = EventMessage.newBuilder();
          builder.setIdentity(EventMessage.IdentityHolder.getInstance().getId());
          builder.setEventType(EventMessage.EventType.USER_COMEBACK);
          builder.setEventName("event_user_comeback");
          builder.setCreationTime();
          result.add((EventMessage) builder.build());
        }
        break;
      case OFF:
        // remove user comeback
        Iterator<EventMessage> iterator = result.iterator();
        while (iterator.hasNext()) {
          EventMessage eventMessage = iterator.next();
          if (eventMessage.getEventType() == EventMessage.EventType.USER_COMEBACK) {
            iterator.remove();
          }
        }
        break;
      default:
        Logger.log("Unhandled config: " + config);
    }
    return result;
  }

  /**
   * synchronized so the throttle check and the lastShownTime update happen under one lock.
   */
  final synchronized void maybeShow(
      Context ctx, EventMessage.EventType eventType, EventFilter filter) {
    if (!enabled) {
      return;
    }
    // Skips when an interstitial was shown less than 2000 ms ago; after a show at 50000, calls
    // before 52000 return here.
    if (lastShownTime > SystemClock.elapsedRealtime() - 2000) {
      return;
    }
    for (EventMessage event : getPendingEvents()) {
      if (event.getEventType() != eventType || !filter.matches(event)) {
        continue;
      }

      InterstitialOptions options = new InterstitialOptions();
      options.setAdId(event.getAdId());
      // Style values other than 1 and 2 leave the presentation type at its default.
      if (event.hasStyle()) {
        // Style 1 is fullscreen, style 2 is a dialog
        if (event.getStyle() == 1) {
          options.setPresentationType(InterstitialOptions.PresentationType.FULLSCREEN);
        } else if (event.getStyle() == 2) {
          options.setPresentationType(InterstitialOptions.PresentationType.DIALOG);
        }
      }
      InterstitialRequest request = new InterstitialRequest(options);
      EventMessage.ThemeConfig themeConfig;
      // The event's own theme and style take precedence over the ThemeDefaults values.
      if (event.hasThemeOverride()) {
        themeConfig = event.getThemeOverride();
      } else {
        themeConfig = ThemeDefaults.getDefaultTheme();
      }
      EventMessage.ThemeConfig styleConfig;
      if (event.hasDefaultTheme()) {
        styleConfig = event.getDefaultTheme();
      } else {
        styleConfig = ThemeDefaults.getDefaultStyle();
      }
      // The delay falls back to ScreenUtil's default when the event has none.
      double visibility =
          event.hasDelaySeconds() ? event.getDelaySeconds() : ScreenUtil.getDefaultValue();

      EventMessage.EventType interstitialEventType = event.getEventType();
      AdEventType source = null;

      // Event types other than these two leave source null and log a warning, but the show is
      // still attempted.
      switch (interstitialEventType) {
        case USER_COMEBACK:
          source = AdEventType.USER_COMEBACK_INTERSTITIAL_EVENT;
          break;
        case ACTIVITY_STARTED:
          source = AdEventType.ACTIVITY_STARTED_INTERSTITIAL_EVENT;
          break;
        default:
          Logger.warn("Missing OfferWallSource for InterstitialEventType "
              + interstitialEventType);
      }

      InterstitialShower interstitialShower =
          new InterstitialShower(request, themeConfig, null, null, false);
      interstitialShower.prepare(ctx);
      boolean shown = interstitialShower.show(ctx, styleConfig, visibility, source);
      // Only a successful show updates the throttle time and ends the loop; otherwise the next
      // matching event is tried.
      if (shown) {
        lastShownTime = SystemClock.elapsedRealtime();
      }
      if (shown) {
        // If we showed an interstitial, stop here.
        return;
      }
    }
  }

  /**
   * The holder class creates the single instance the first time getInstance touches it.
   */
  private static final class InstanceHolder {

    private static final InterstitialManager INSTANCE =
        new InterstitialManager();
  }
}
