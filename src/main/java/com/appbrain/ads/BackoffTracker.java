package com.appbrain.ads;

import android.os.SystemClock;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A tracker for keys, which tells you when you can use them again with exponential backoff.
 */
final class BackoffTracker {

  /**
   * Insertion order is kept and touch() reinserts each key, so the eldest entry is the least
   * recently touched one; beyond 32 keys it is dropped.
   */
  private final Map backoffs = new LinkedHashMap() {
    @Override
    protected final boolean removeEldestEntry(Map.Entry eldest) {
      return size() > 32;
    }
  };

  /**
   * Records a use of the object, starting or increasing its backoff.
   */
  final synchronized void touch(Object obj) {
    // Drop entries whose backoff ended more than 30 minutes ago.
    Iterator iterator = backoffs.values().iterator();
    while (iterator.hasNext()) {
      BackoffEntry entry = (BackoffEntry) iterator.next();
      // Entries expire 30 minutes after their backoff ends, so a key unused for that long starts
      // over at 2000 ms.
      if (SystemClock.elapsedRealtime() > entry.lastTime + entry.backoff + 30 * 60 * 1000) {
        iterator.remove();
      }
    }
    // Removing before the put moves the key to the newest end of the insertion order.
    BackoffEntry entry = (BackoffEntry) backoffs.remove(obj);
    if (entry == null) {
      entry = new BackoffEntry();
    } else {
      entry.lastTime = SystemClock.elapsedRealtime();
      // The backoff doubles from 2000 ms while it is at most 128000 ms, so it tops out at 256000
      // ms: 2 s, 4 s, … 128 s, 256 s, then stays there.
      if (entry.backoff <= 128000) {
        entry.backoff *= 2;
      }
    }
    backoffs.put(obj, entry);
  }

  /**
   * Explicitly remove an object.
   */
  final synchronized void remove(Object obj) {
    backoffs.remove(obj);
  }

  /**
   * @return the period of time for which the object must not be used.
   */
  final synchronized long getRemaining(Object obj) {
    BackoffEntry entry = (BackoffEntry) backoffs.get(obj);
    long remaining;
    // An expired entry that no touch() has purged yet still counts as free.
    if (entry == null
        || SystemClock.elapsedRealtime() > (entry.lastTime + entry.backoff + 30 * 60 * 1000)) {
      remaining = 0;
    } else {
      remaining = (entry.lastTime + entry.backoff) - SystemClock.elapsedRealtime();
      if (remaining < 0) {
        remaining = 0;
      }
    }
    return remaining;
  }

  /**
   * An entry that we use to implement the exponential backoff.
   */
  private static final class BackoffEntry {
    private long lastTime;

    private long backoff;

    private BackoffEntry() {
      lastTime = SystemClock.elapsedRealtime();
      backoff = 2000;
    }
  }
}
