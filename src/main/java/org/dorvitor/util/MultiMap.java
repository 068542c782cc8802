package org.dorvitor.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A map from each key to a list of values. Not thread safe.
 */
public class MultiMap
  {
  private final Map<Object, List<Object>> mMap;
  private final int mValueCapacity;
  private int mSize;

  public MultiMap(int aKeyCapacity, int aValueCapacity)
    {
    mMap = new HashMap<Object, List<Object>>(aKeyCapacity);
    mValueCapacity = aValueCapacity;
    }

  public void put(Object aKey, Object aValue)
    {
    List<Object> values = mMap.get(aKey);
    if (values == null)
      {
      values = new ArrayList<Object>(mValueCapacity);
      mMap.put(aKey, values);
      }
    values.add(aValue);
    // Counts values, not keys, so the same value put twice under one key counts twice.
    mSize++;
    }

  /**
   * Removes one aValue under aKey; true if it was there.
   */
  public boolean remove(Object aKey, Object aValue)
    {
    List<Object> values = mMap.get(aKey);
    // List.remove drops only the first equal value; any duplicates stay.
    if (values == null || !values.remove(aValue))
      {
      return false;
      }
    // An emptied list is dropped, so the key goes away with its last value.
    if (values.isEmpty())
      {
      mMap.remove(aKey);
      }
    mSize--;
    return true;
    }

  /**
   * The values under aKey, or an empty list.
   */
  public List get(Object aKey)
    {
    List<Object> values = mMap.get(aKey);
    // Callers must not change the result: EMPTY_LIST refuses changes, and changes to the live list
    // are not counted in mSize.
    return values == null ? Collections.EMPTY_LIST : values;
    }

  /**
   * Iterates every value of every key.
   */
  public Iterator valueIterator()
    {
    // A copy, so the map can change while the iterator is in use, and removing through the
    // iterator leaves the map as it was.
    List<Object> values = new ArrayList<Object>(mSize);
    for (List<Object> list : mMap.values())
      {
      values.addAll(list);
      }
    return values.iterator();
    }

  /**
   * The number of values.
   */
  public int size()
    {
    return mSize;
    }

  public void clear()
    {
    mMap.clear();
    mSize = 0;
    }
  }
