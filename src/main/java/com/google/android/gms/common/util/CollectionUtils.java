/*
 * Builds small read-only sets and maps from a fixed list of arguments, picking the backing
 * collection by size: the JDK empty and singleton forms for zero or one item, ArrayMap or ArraySet
 * for small counts, and HashSet above 32 items. Equal arguments collapse, so a set can end up
 * smaller than its argument count.
 */
package com.google.android.gms.common.util;

import android.support.v4.util.ArrayMap;
import android.support.v4.util.ArraySet;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class CollectionUtils
{
  public static <K, V> Map<K, V> mapOf(K key1, V value1, K key2, V value2, K key3, V value3, K key4, V value4, K key5, V value5, K key6, V value6)
  {
    // Capacity six; a repeated key replaces the earlier value, so the map can hold fewer than six
    // entries.
    Map map = new ArrayMap(6);
    map.put(key1, value1);
    map.put(key2, value2);
    map.put(key3, value3);
    map.put(key4, value4);
    map.put(key5, value5);
    map.put(key6, value6);
    return Collections.unmodifiableMap(map);
  }

  public static <T> Set<T> setOf()
  {
    return Collections.emptySet();
  }

  public static <T> Set<T> setOf(T item)
  {
    return Collections.singleton(item);
  }

  public static <T> Set<T> setOf(T item1, T item2)
  {
    // If item1 equals item2, the set holds one element.
    Set set = new ArraySet(2);
    set.add(item1);
    set.add(item2);
    return Collections.unmodifiableSet(set);
  }

  public static <T> Set<T> setOf(T item1, T item2, T item3)
  {
    Set set = new ArraySet(3);
    set.add(item1);
    set.add(item2);
    set.add(item3);
    return Collections.unmodifiableSet(set);
  }

  public static <T> Set<T> setOf(T item1, T item2, T item3, T item4)
  {
    Set set = new ArraySet(4);
    set.add(item1);
    set.add(item2);
    set.add(item3);
    set.add(item4);
    return Collections.unmodifiableSet(set);
  }

  /**
   * Zero to four items reuse the fixed-arity helpers; up to 32 items go into an ArraySet; larger inputs use
   * HashSet. Every result is read-only.
   */
  public static <T> Set<T> setOf(T... items)
  {
    Set result;
    switch (items.length)
    {
    case 0:
      result = setOf();
      break;
    case 1:
      result = setOf(items[0]);
      break;
    case 2:
      result = setOf(items[0], items[1]);
      break;
    case 3:
      result = setOf(items[0], items[1], items[2]);
      break;
    case 4:
      result = setOf(items[0], items[1], items[2], items[3]);
      break;
    default:
      // E.g. ten items go into an ArraySet and forty into a HashSet; both copies are wrapped so
      // callers cannot change them.
      if (items.length <= 32)
        result = Collections.unmodifiableSet(new ArraySet(Arrays.asList(items)));
      else
        result = Collections.unmodifiableSet(new HashSet(Arrays.asList(items)));
      break;
    }
    return result;
  }

  public static <K, V> Map<K, V> mapOf(K key, V value)
  {
    // One entry in an immutable map from Collections.
    return Collections.singletonMap(key, value);
  }
}
