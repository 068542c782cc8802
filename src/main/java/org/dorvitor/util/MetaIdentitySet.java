package org.dorvitor.util;

import java.util.ArrayList;
import java.util.List;

import org.dorvitor.scheduler.IInternalResponseMeta;

/**
 * A set of cost determinants by identity, in insertion order. The set is flat: each member's
 * local cost counts once.
 */
public class MetaIdentitySet
  {
  private final List<IInternalResponseMeta> mMetas;

  public MetaIdentitySet(int aCapacity)
    {
    mMetas = new ArrayList<IInternalResponseMeta>(aCapacity);
    }

  public void add(IInternalResponseMeta aMeta)
    {
    for (IInternalResponseMeta meta : mMetas)
      {
      // Identity keeps a meta that is reached twice from being costed twice.
      if (meta == aMeta)
        {
        return;
        }
      }
    mMetas.add(aMeta);
    }

  public int size()
    {
    return mMetas.size();
    }

  public IInternalResponseMeta[] getAsArray()
    {
    return mMetas.toArray(new IInternalResponseMeta[mMetas.size()]);
    }

  /**
   * Only local costs are summed; members' own determinants are not added. For example, local costs
   * 3 and 5 give 8, and an empty set gives 0.
   */
  public int getTotalCost()
    {
    int total = 0;
    for (IInternalResponseMeta meta : mMetas)
      {
      total += meta.getLocalCost();
      }
    return total;
    }
  }
