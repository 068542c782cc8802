/*
 * Builds and inspects expiries tagged with a type code, sharing one always-expired and one
 * never-expired instance. Dependent types combine an own rule (a time or a function) with an array
 * of determinant expiries, and isExpired dispatches on the type. getType, tracksDependencies,
 * getTime and getFunction let callers read these parts back; the last two need an instance made
 * here of the matching type.
 */
package org.dorvitor.request.impl;

import org.dorvitor.request.IExpiry;

/**
 * The kernel's expiries and their types: 0 always expired, 2 never expired, 3 dependent, 4
 * min-constant-dependent, 5 max-constant-dependent, 7 min-function-dependent; any other IExpiry is
 * a function (6). Times are absolute milliseconds.
 */
public class ExpiryFactory
  {
  /**
   * Shared empty array for the singletons, whose expiry never depends on others.
   */
  private static final IExpiry[] NO_DETERMINANTS = new IExpiry[0];
  private static final Expiry ALWAYS_EXPIRED = new Expiry(0, 0L, null, NO_DETERMINANTS);
  private static final Expiry NEVER_EXPIRED = new Expiry(2, 0L, null, NO_DETERMINANTS);

  private static class Expiry implements IExpiry
    {
    private final int mType;
    private final long mTime;
    private final IExpiry mFunction;
    private final IExpiry[] mDeterminants;

    /**
     * The determinant array is stored as given, not copied.
     */
    Expiry(int aType, long aTime, IExpiry aFunction, IExpiry[] aDeterminants)
      {
      mType = aType;
      mTime = aTime;
      mFunction = aFunction;
      mDeterminants = aDeterminants;
      }

    /**
     * Type 2 and any unlisted type fall to the default and never expire.
     */
    public boolean isExpired(long aNow)
      {
      switch (mType)
        {
        case 0:
          return true;
        case 3:
          return isDeterminantExpired(aNow);
        case 4:
          // Expires at mTime or earlier if a determinant expires: with mTime 1000 and aNow 1500
          // this is true even with no determinants.
          return aNow >= mTime || isDeterminantExpired(aNow);
        case 5:
          // Both must hold: with mTime 1000, aNow 1500 and no determinants this is false, since an
          // empty array never expires.
          return aNow >= mTime && isDeterminantExpired(aNow);
        case 7:
          return mFunction.isExpired(aNow) || isDeterminantExpired(aNow);
        default:
          return false;
        }
      }

    private boolean isDeterminantExpired(long aNow)
      {
      // Any single expired determinant is enough; an empty array yields false.
      for (IExpiry determinant : mDeterminants)
        {
        if (determinant.isExpired(aNow))
          {
          return true;
          }
        }
      return false;
      }
    }

  public static IExpiry getAlwaysExpired()
    {
    return ALWAYS_EXPIRED;
    }

  public static IExpiry getNeverExpired()
    {
    return NEVER_EXPIRED;
    }

  public static IExpiry getDependentExpiry(IExpiry[] aDeterminants)
    {
    return new Expiry(3, 0L, null, aDeterminants);
    }

  public static IExpiry getMinConstantDependentExpiry(long aTime, IExpiry[] aDeterminants)
    {
    return new Expiry(4, aTime, null, aDeterminants);
    }

  public static IExpiry getMaxConstantDependentExpiry(long aTime, IExpiry[] aDeterminants)
    {
    return new Expiry(5, aTime, null, aDeterminants);
    }

  public static IExpiry getMinFunctionDependentExpiry(IExpiry aFunction, IExpiry[] aDeterminants)
    {
    return new Expiry(7, 0L, aFunction, aDeterminants);
    }

  public static int getType(IExpiry aExpiry)
    {
    // Expiries not built here report type 6.
    return aExpiry instanceof Expiry ? ((Expiry)aExpiry).mType : 6;
    }

  public static boolean tracksDependencies(IExpiry aExpiry)
    {
    int type = getType(aExpiry);
    return type == 3 || type == 4 || type == 5 || type == 7;
    }

  /**
   * The time of a min- or max-constant-dependent expiry.
   */
  public static long getTime(IExpiry aExpiry)
    {
    // Throws ClassCastException for an expiry not built here; for other factory types the stored
    // time is 0.
    return ((Expiry)aExpiry).mTime;
    }

  /**
   * The function of a min-function-dependent expiry.
   */
  public static IExpiry getFunction(IExpiry aExpiry)
    {
    return ((Expiry)aExpiry).mFunction;
    }
  }
