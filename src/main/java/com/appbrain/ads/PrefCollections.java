/*
 * Keeps collections of protobuf messages, each in one preference string that is loaded lazily and
 * written back whole. PrefMap stores one "key Base64" pair per line. PrefList stores one Base64
 * message per line, capped at 32 items. Both parse through decodeProto, which drops blank or
 * undecodable entries. Every method calls load first, which decodes the string once into a cache
 * that is never reread. Mutating methods then call save to rewrite and commit the full string.
 */
package com.appbrain.ads;

import android.util.Base64;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;

import common.AppServices;
import common.Logger;

/**
 * Collections backed by a preference value that store encoded protos.
 */
final class PrefCollections {

  /**
   * A {@link java.util.Map} that encodes a list of keys and binary proto
   * values.
   */
  static final class PrefMap implements Map<String, MessageLite> {
    private final String prefKey;
    private final Parser<? extends MessageLite> parser;
    /**
     * Null until load runs; afterwards it is the in-memory copy that every method reads and that
     * save serializes.
     */
    private Map<String, MessageLite> entries;

    PrefMap(String prefKey, Parser<? extends MessageLite> parser) {
      this.prefKey = prefKey;
      this.parser = parser;
    }

    private void load() {
      if (entries == null) {
        entries = new HashMap<String, MessageLite>();
        String str =
            AppServices.getServices().getPreferences().getString(prefKey, "");
        // An empty preference splits into one empty line, which has no space and is skipped.
        for (String line : str.split("\n")) {
          // Splits at the first space only, since the Base64 value contains none; a key containing
          // a space or newline would not read back as the same key.
          String[] split = line.split(" ", 2);
          if (split.length == 2) {
            String key = split[0];
            MessageLite message = (MessageLite) decodeProto(parser, split[1]);
            if (key.length() > 0 && message != null) {
              entries.put(split[0], message);
            }
          }
        }
      }
    }

    private void save() {
      // Entries are written in the HashMap's iteration order, one per line, with no trailing
      // newline.
      StringBuilder sb = new StringBuilder();
      for (Map.Entry<String, MessageLite> entry : entries.entrySet()) {
        if (sb.length() > 0) {
          sb.append("\n");
        }
        sb.append(entry.getKey());
        sb.append(" ");
        // NO_WRAP keeps each encoded value on a single line, so the newline separator stays
        // unambiguous.
        sb.append(Base64.encodeToString(
            entry.getValue().toByteArray(), Base64.NO_WRAP));
      }
      AppServices.commit(AppServices.getServices().getPreferences().edit()
          .putString(prefKey, sb.toString()));
    }

    @Override
    public void clear() {
      load();
      entries.clear();
      save();
    }

    @Override
    public boolean containsKey(Object key) {
      load();
      return entries.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
      load();
      return entries.containsValue(value);
    }

    /**
     * Returned sets and collections are the live cache. Changes made through them are not saved,
     * unlike put, putAll, remove and clear.
     */
    @Override
    public Set<Entry<String, MessageLite>> entrySet() {
      load();
      return entries.entrySet();
    }

    @Override
    public MessageLite get(Object key) {
      load();
      return entries.get(key);
    }

    @Override
    public boolean isEmpty() {
      load();
      return entries.isEmpty();
    }

    @Override
    public Set<String> keySet() {
      load();
      return entries.keySet();
    }

    @Override
    public MessageLite put(String key, MessageLite value) {
      load();
      // Returns the previous value for the key, or null, after the new map has been saved.
      value = entries.put(key, value);
      save();
      return value;
    }

    @Override
    public void putAll(Map<? extends String, ? extends MessageLite> map) {
      load();
      entries.putAll(map);
      save();
    }

    @Override
    public MessageLite remove(Object key) {
      load();
      // Saves even when the key was absent.
      key = entries.remove(key);
      save();
      return (MessageLite) key;
    }

    @Override
    public int size() {
      load();
      return entries.size();
    }

    @Override
    public Collection<MessageLite> values() {
      load();
      return entries.values();
    }
  }

  private static Object decodeProto(Parser<? extends MessageLite> parser, String b64) {
    // Blank input, such as the single empty line from an empty preference, yields null without
    // logging.
    if (b64.trim().isEmpty()) {
      return null;
    }
    try {
      byte[] data = Base64.decode(b64, Base64.NO_WRAP);
      return parser.parseFrom(data);
    } catch (Exception e) {
      Logger.warn("Couldn't decode proto in preflist " + e.getMessage());
      return null;
    }
  }

  /**
   * A {@link java.util.List} preserved in a preference value, where it
   * is stored separated by newlines.
   */
  static final class PrefList implements List<MessageLite> {
    /**
     * Maximum number of stored items; trimToMax enforces it after load and after every add.
     */
    private final int maxSize = 32;
    private final String prefKey;
    private final Parser<? extends MessageLite> parser;
    private List<MessageLite> items;

    PrefList(String prefKey, Parser<? extends MessageLite> parser) {
      this.prefKey = prefKey;
      this.parser = parser;
    }

    private void trimToMax(String tag) {
      if (items.size() > maxSize) {
        Logger.warn("Collection size was " + items.size() + ", > " + maxSize
            + " @" + tag);
        // Removes from the front, so with 35 items the first 3 are dropped and the last 32 remain.
        final int toRemove = items.size() - maxSize;
        // Drop the oldest items
        for (int i = 0; i < toRemove; i++) {
          items.remove(0);
        }
      }
    }

    private void save() {
      StringBuilder sb = new StringBuilder();
      for (MessageLite item : items) {
        if (sb.length() > 0) {
          sb.append("\n");
        }
        sb.append(Base64.encodeToString(
            item.toByteArray(), Base64.NO_WRAP));
      }
      AppServices.commit(AppServices.getServices().getPreferences().edit()
          .putString(prefKey, sb.toString()));
    }

    private void load() {
      if (items == null) {
        items = new ArrayList<MessageLite>();
        String[] split =
            AppServices.getServices().getPreferences().getString(
                prefKey, "").split("\n");
        for (String item : split) {
          MessageLite message = (MessageLite) decodeProto(parser, item);
          if (message != null) {
            items.add(message);
          }
        }
        trimToMax("init");
      }
    }

    @Override
    public void add(int arg0, MessageLite arg1) {
      load();
      items.add(arg0, arg1);
      trimToMax("add_index");
      save();
    }

    @Override
    public boolean add(MessageLite arg0) {
      load();
      boolean ret = items.add(arg0);
      trimToMax("add");
      save();
      return ret;
    }

    @Override
    public boolean addAll(int arg0, Collection<? extends MessageLite> arg1) {
      load();
      boolean ret = items.addAll(arg0, arg1);
      // The addAll methods trim and save only when the list changed.
      if (ret) {
        trimToMax("addAll");
        save();
      }
      return ret;
    }

    @Override
    public boolean addAll(Collection<? extends MessageLite> arg0) {
      load();
      boolean ret = items.addAll(arg0);
      if (ret) {
        trimToMax("addAll");
        save();
      }
      return ret;
    }

    @Override
    public void clear() {
      load();
      items.clear();
      save();
    }

    @Override
    public boolean contains(Object arg0) {
      load();
      return items.contains(arg0);
    }

    @Override
    public boolean containsAll(Collection<?> arg0) {
      load();
      return items.containsAll(arg0);
    }

    @Override
    public MessageLite get(int arg0) {
      load();
      return items.get(arg0);
    }

    @Override
    public int indexOf(Object arg0) {
      load();
      return items.indexOf(arg0);
    }

    @Override
    public boolean isEmpty() {
      load();
      return items.isEmpty();
    }

    @Override
    public Iterator<MessageLite> iterator() {
      // Iterators and subList views change only the cache; edits made through them are not
      // persisted.
      load();
      return items.iterator();
    }

    @Override
    public int lastIndexOf(Object arg0) {
      load();
      return items.lastIndexOf(arg0);
    }

    @Override
    public ListIterator<MessageLite> listIterator() {
      load();
      return items.listIterator();
    }

    @Override
    public ListIterator<MessageLite> listIterator(int arg0) {
      load();
      return items.listIterator(arg0);
    }

    @Override
    public MessageLite remove(int arg0) {
      // Removal by index and set always save; remove by object, removeAll and retainAll save only
      // when something changed.
      load();
      MessageLite ret = items.remove(arg0);
      save();
      return ret;
    }

    @Override
    public boolean remove(Object arg0) {
      load();
      boolean ret = items.remove(arg0);
      if (ret) {
        save();
      }
      return ret;
    }

    @Override
    public boolean removeAll(Collection<?> arg0) {
      load();
      boolean ret = items.removeAll(arg0);
      if (ret) {
        save();
      }
      return ret;
    }

    @Override
    public boolean retainAll(Collection<?> arg0) {
      load();
      boolean ret = items.retainAll(arg0);
      if (ret) {
        save();
      }
      return ret;
    }

    @Override
    public MessageLite set(int arg0, MessageLite arg1) {
      load();
      MessageLite ret = items.set(arg0, arg1);
      save();
      return ret;
    }

    @Override
    public int size() {
      load();
      return items.size();
    }

    @Override
    public List<MessageLite> subList(int arg0, int arg1) {
      load();
      return items.subList(arg0, arg1);
    }

    @Override
    public Object[] toArray() {
      load();
      return items.toArray();
    }

    @Override
    public <T> T[] toArray(T[] contents) {
      load();
      return items.toArray(contents);
    }
  }
}
