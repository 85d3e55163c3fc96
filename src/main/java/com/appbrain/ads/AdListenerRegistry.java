/*
 * Maps integer ids to ad callbacks so that ad lifecycle events can later be delivered by id alone.
 * register hands out an id and stores the callback, and dispatchEvent looks the entry up and
 * forwards the event to the matching callback method. Every read and write of the map happens
 * inside runnables handed to DeviceUtil.runOnMain. DISMISSED and CREATION_FAILED remove the entry,
 * so any later event for that id is logged as unknown.
 */
package com.appbrain.ads;

import android.util.SparseArray;

import api.AdCallback;
import common.DeviceUtil;
import common.Logger;

import java.util.concurrent.atomic.AtomicInteger;

public class AdListenerRegistry {

  public enum ListenerEvent {
    CREATED, CREATION_FAILED, DISMISSED, AD_CLICKED
  }

  private static final String tag = "q1";

  /**
   * Id to ListenerEntry; an entry leaves only through a DISMISSED or CREATION_FAILED dispatch.
   */
  private static final SparseArray listeners = new SparseArray<>();
  private static final AtomicInteger nextId = new AtomicInteger();

  public static int register(final AdCallback listener) {
    if (listener == null) {
      // A null callback gets -1, which dispatchEvent ignores.
      return -1;
    }
    int id;
    // -1 means "no listener", so never hand it out as an id
    do {
      // After Integer.MAX_VALUE the counter wraps to negative values and eventually reaches -1,
      // which this loop skips.
      id = nextId.incrementAndGet();
    } while (id == -1);
    final int listenerId = id;
    DeviceUtil.runOnMain(new Runnable() {
      public final void run() {
        listeners.put(listenerId, new ListenerEntry(listener));
      }
    });
    return id;
  }

  public static void dispatchEvent(final int id, final ListenerEvent event) {
    if (id == -1) {
      return;
    }
    DeviceUtil.runOnMain(new Runnable() {
      @Override
      public void run() {
        ListenerEntry entry = (ListenerEntry) listeners.get(id);
        if (entry == null) {
          Logger.error("Event listener ID unknown: " + event + " id " + id);
          return;
        }
        try {
          switch (event) {
            case CREATED:
              // The created and clicked flags make onCreated and onClicked fire at most once per
              // entry.
              if (!entry.created) {
                entry.created = true;
                entry.listener.onCreated();
              }
              break;
            case CREATION_FAILED:
              try {
                // A failure after a successful creation is reported as a dismissal carrying the
                // click state, not as onFailed.
                if (entry.created) {
                  entry.listener.onDismissed(entry.clicked);
                } else {
                  entry.listener.onFailed(AdCallback.ErrorType.ERROR);
                }
              } finally {
                // Removal sits in finally so the entry goes even if the callback throws.
                listeners.remove(id);
              }
              return;
            case AD_CLICKED:
              if (!entry.clicked) {
                entry.clicked = true;
                entry.listener.onClicked();
              }
              break;
            case DISMISSED:
              try {
                entry.listener.onDismissed(entry.clicked);
              } finally {
                listeners.remove(id);
              }
              return;
          }
        } catch (Throwable t) {
          // Callback exceptions are printed, not rethrown to the posting code.
          t.printStackTrace();
        }
      }
    });
  }

  private static final class ListenerEntry {
    final AdCallback listener;
    boolean created;
    boolean clicked;

    ListenerEntry(AdCallback l) {
      this.listener = l;
    }
  }

}
