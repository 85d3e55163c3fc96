package com.appbrain.ads;

import android.os.SystemClock;

import common.AppServices;
import common.Logger;
import common.Task;
import proto.ApiResponse;
import proto.AppEvent;
import proto.EventReason;

import java.util.Collections;
import java.util.List;

/**
 * Takes AppEvent protos and sends them.
 */
public class AppEventQueue {
  private final InstallTracker eventStore;
  /**
   * Backed by the "SendAppEvents" PrefList and wrapped so single list calls are synchronized;
   * sendPending() holds the queue lock for the whole pass.
   */
  private final List pendingEvents;

  private AppEventQueue() {
    eventStore = new InstallTracker();
    pendingEvents = Collections.synchronizedList(
        new PrefCollections.PrefList("SendAppEvents", AppEvent.getDefaultInstance()));
  }

  /**
   * Gets the singleton instance.
   */
  public static AppEventQueue getInstance() {
    // The holder class creates the singleton on first use.
    return InstanceHolder.INSTANCE;
  }

  static AppEvent.Builder createEvent(String packageName, EventReason reason, String clickId,
      String marketReferrer) {
    AppEvent.Builder builder = AppEvent.newBuilder();
    builder.setName(packageName);
    builder.setReason(reason);
    builder.setElapsedTime(SystemClock.elapsedRealtime());
    builder.setTimestamp(System.currentTimeMillis());
    builder.setUrl(clickId);
    builder.setData(marketReferrer);
    return builder;
  }

  /**
   * Tries to send every pending event.
   * @return success if all events were sent
   */
  synchronized final boolean sendPending() {
    // Iterates over a snapshot so events can be removed from the list inside the loop.
    for (AppEvent event : (AppEvent[]) pendingEvents.toArray(new AppEvent[0])) {
      ApiResponse response;
      try {
        response = ApiClient.get().send(event);
      } catch (Exception e) {
        // The first exception ends the pass; this event and all later ones stay queued for the
        // next run.
        return false;
      }
      // A null response leaves the event queued but is not counted as a failure, so the pass can
      // still return true.
      if (response == null) {
        Logger.warn("Empty response saving SendAppEvent");
      } else {
        pendingEvents.remove(event);
      }
    }
    return true;
  }

  /**
   * Tries to send everything.
   * @param unstableListener the runnable to run afterwards
   */
  public final void flush(final Runnable unstableListener) {
    AppServices.get().post(new Runnable() {
      @Override
      public final void run() {
        // The delay is read on the AppServices thread before the send task starts.
        long nextCheck = eventStore.nextCheckDelay();

        new SendEventsTask(AppEventQueue.this, nextCheck, unstableListener).execute();
      }
    });
  }

  /**
   * Stores the event, to be processed later (sent on the next run).
   */
  final void storeEvent(String packageName, String clickId, String referrer) {
    eventStore.recordClick(packageName, clickId, referrer);
    // Schedule check now.
    ServiceScheduler.schedule(0);
  }

  // Creates an event from the parameters, marks it as final (if necessary) and queues that for
  // sending.
  final void queueEvent(String packageName, EventReason reason, String clickId,
      String marketReferrer, boolean isFrozen) {
    AppEvent.Builder builder = createEvent(packageName, reason, clickId, marketReferrer);
    // Only FINAL_CHECK events with isFrozen set are marked final.
    if (reason == EventReason.FINAL_CHECK && isFrozen) {
      builder.markFinal();
    }
    addToQueue(builder);
  }

  /**
   * Add the event described by the builder to the queue for later sending.
   */
  final void addToQueue(AppEvent.Builder builder) {
    AppEvent appEvent = builder.build();
    pendingEvents.add(appEvent);
  }

  final void queueInvalidUrl(String packageName, String clickId, String referrer) {
    queueEvent(packageName, EventReason.INVALID_URL, clickId, referrer, false);
    // Schedule sending it now.
    ServiceScheduler.schedule(0);
  }

  final void queueValidUrl(String packageName, String clickId, String referrer) {
    queueEvent(packageName, EventReason.VALID_URL, clickId, referrer, false);
    // Schedule sending it now.
    ServiceScheduler.schedule(0);
  }

  static final class SendEventsTask extends Task {
    private final AppEventQueue queue;
    private final long nextCheck;
    private final Runnable unstableListener;

    SendEventsTask(AppEventQueue q, long next, Runnable un) {
      queue = q;
      nextCheck = next;
      unstableListener = un;
    }

    @Override
    protected final Object doInBackground() {
      return queue.sendPending();
    }

    @Override
    protected final void onResult(Object res) {
      // Check if it was a success
      Boolean result = (Boolean) res;
      long delay = nextCheck;
      // False means that there were still some events remaining that could not be sent
      if (!result.booleanValue() && (delay < 0 || delay > (450 * 1000))) {
        // Retry after 7.5 minutes
        delay = 450 * 1000;
      }
      ServiceScheduler.schedule(delay);

      // Runs with no null check, so flush() needs a non-null listener.
      unstableListener.run();
    }
  }

  private static final class InstanceHolder {
    private static final AppEventQueue INSTANCE = new AppEventQueue();
  }

}
