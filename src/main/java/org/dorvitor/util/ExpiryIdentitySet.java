/*
 * Collects expiries with no duplicates by reference, and getAsArray returns them in
 * first-insertion order.
 */
package org.dorvitor.util;

import java.util.ArrayList;
import java.util.List;

import org.dorvitor.request.IExpiry;

/**
 * A set of expiries by identity, in insertion order.
 */
public class ExpiryIdentitySet
  {
  private final List<IExpiry> mExpiries;

  public ExpiryIdentitySet(int aCapacity)
    {
    mExpiries = new ArrayList<IExpiry>(aCapacity);
    }

  public void add(IExpiry aExpiry)
    {
    // A linear scan by ==, so equal but distinct expiries are both kept, and adding n expiries
    // costs O(n²).
    for (IExpiry expiry : mExpiries)
      {
      if (expiry == aExpiry)
        {
        return;
        }
      }
    mExpiries.add(aExpiry);
    }

  public void clear()
    {
    mExpiries.clear();
    }

  public IExpiry[] getAsArray()
    {
    return mExpiries.toArray(new IExpiry[mExpiries.size()]);
    }
  }
