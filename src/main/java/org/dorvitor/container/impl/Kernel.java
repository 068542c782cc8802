/*
 * Runs the container kernel: it holds the registered spaces, the configuration, the logger and the
 * caches, and passes requests to a Scheduler it owns. Spaces may be registered or removed only
 * while the kernel is stopped, and those changes are announced to space listeners when the kernel
 * next starts. setState moves the kernel through stopped, started, running, paused and back to
 * stopped, and uses the scheduler's pending-request count to decide between a graceful stop and a
 * forced one. External requests first pass a RequestBlocker, which shuts transports out while the
 * kernel is paused.
 */
package org.dorvitor.container.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dorvitor.container.IKernel;
import org.dorvitor.container.IKernelListener;
import org.dorvitor.container.ILogger;
import org.dorvitor.container.IRepresentationCache;
import org.dorvitor.container.IResolutionCache;
import org.dorvitor.container.ISpaceListener;
import org.dorvitor.container.ITimer;
import org.dorvitor.container.config.IConfiguration;
import org.dorvitor.container.config.IConfigurationListener;
import org.dorvitor.request.IRequest;
import org.dorvitor.request.IResponse;
import org.dorvitor.scheduler.Scheduler;
import org.dorvitor.urii.IIdentifier;
import org.dorvitor.urii.IDorviTorException;
import org.dorvitor.urii.ISpace;
import org.dorvitor.urii.ISpaceWithIdentity;
import org.dorvitor.urii.IVersion;
import org.dorvitor.urii.impl.DorviTorException;
import org.dorvitor.util.MultiMap;
import org.dorvitor.util.Utils;

public class Kernel implements IKernel
  {
  //===========================================================================
  // Data

  private final MultiMap mSpaces = new MultiMap(128, 2);
  /**
   * Space and configuration listeners are each kept under their own list's lock, and the lists are
   * copied before notification.
   */
  private final List mSpaceListeners = new ArrayList(128);
  private IConfiguration mConfiguration;
  private final List mConfigurationListeners = new ArrayList(128);
  private Scheduler mScheduler;
  private ILogger mLogger;
  /**
   * Thread group of the thread that built the kernel; the scheduler is started in it on start and
   * on each restart after a forced pause.
   */
  private ThreadGroup mRootThreadGroup;
  private boolean mInDebug;
  /**
   * Starts as a null-object listener, so the external request paths can call the monitor without a
   * null check.
   */
  private IKernelListener mMonitor = new NullKernelListener();
  private IRepresentationCache mRepresentationCache = new NullRepresentationCache();
  private IResolutionCache mResolutionCache = new NullResolutionCache();
  private RequestBlocker mRequestBlocker;
  /**
   * Set by register and deregister, and cleared by notifySpaceListeners, so space listeners hear
   * about changes only once.
   */
  private boolean mAreSpaceListenersDirty;
  private ITimer mTimer;

  //===========================================================================
  // Constructor

  public Kernel()
    {
    mRootThreadGroup = Thread.currentThread().getThreadGroup();
    mScheduler = new Scheduler(this);
    mRequestBlocker = new RequestBlocker();
    }

  //===========================================================================

  public void setLogger(ILogger aLogger)
    {
    // The start banner is logged only for the first logger. It reads the configuration, so
    // setConfiguration must come before the first setLogger.
    if (mLogger == null)
      {
      String product = getConfiguration().getString("dorvitor.instance.product", "DorviTor");
      String major = getConfiguration().getString("dorvitor.instance.version.major", "?");
      String minor = getConfiguration().getString("dorvitor.instance.version.minor", "?");
      aLogger.log(
        2,
        this,
        "KERNEL_START",
        new Object[] { product, major, minor } );
      }
    mLogger = aLogger;
    }

  public void setMonitor(IKernelListener aMonitor)
    {
    if (aMonitor != null)
      {
      // Passing null restores the do-nothing listener instead of storing null.
      mMonitor = aMonitor;
      }
    else
      {
      mMonitor = new NullKernelListener();
      }
    }

  public void setConfiguration(IConfiguration aConfiguration)
    {
    if (mConfiguration != null)
      {
      // Only a replacement is logged, and logging goes through getLogger, so a logger must already
      // be set when a second configuration arrives.
      getLogger().log(2, this, "MSG_CONFIGURATION_CHANGED", new Object[0]);
      }
    mConfiguration = aConfiguration;
    // Listeners are notified before the debug flag and trace depth are read, so a listener that
    // calls inDebug during the callback still sees the old value.
    notifyConfigurationListeners();
    mInDebug = mConfiguration.getBoolean("dorvitor.debug", false);
    DorviTorException.setTraceDepth(mConfiguration.getInt("dorvitor.exception.javastack", 4));
    // Replaces any timer given to setTimer, so a custom timer has to be set again after each
    // setConfiguration call.
    mTimer = TimerImpl.getInstance();
    }
    
  public void setTimer(ITimer aTimer)
    {
    mTimer = aTimer;
    }
  //---------------------------------------------------------------------------

  // 0 = stopped, 1 = started, 2 = running, 3 = paused, 4 = final
  private int mState = 0;

  public int getState()
    {
    return mState;
    }

  public void setState(int aState)
    {
    // Read on every transition, in milliseconds, with 1000 as the default. It bounds both the wait
    // for pending requests and the wait for the scheduler to stop.
    long timeout = getConfiguration().getLong(
      "dorvitor.scheduler.thread.timeout", 1000L);
    // Allowed moves are 0 to 1 to 2 to 3 to 0, plus 0 to 4. Setting 4 again while in 4 does
    // nothing, any other move throws, and an unknown state value is ignored.
    switch(aState)
      {
      case 4 : // final
        if (mState == 0)
          {
          getLogger().log(2, this, "KERNEL_FINAL", new Object[0]);
          mState = 4;
          }
        else if (mState != 4)
          {
          throw new IllegalArgumentException();
          }
        break;

      case 1 : // started
        if (mState != 0)
          {
          throw new IllegalArgumentException();
          }
        // Space changes made while stopped are announced before the caches are cleared and the
        // scheduler starts.
        notifySpaceListeners();
        getLogger().log(2, this, "KERNEL_READY", new Object[0]);
        mRepresentationCache.clear();
        mResolutionCache.clear();
        mScheduler.start(mRootThreadGroup);
        mState = 1;
        break;

      case 2 : // running
        if (mState != 1)
          {
          throw new IllegalArgumentException();
          }
        // Running is still entered when requests remain pending after the timeout; the only result
        // is a warning.
        if (!waitForPending(timeout))
          {
          getLogger().log(2, this, "KERNEL_WARNING_STILL_ACTIVE", new Object[0]);
          }
        getLogger().log(2, this, "KERNEL_RESUMED", new Object[0]);
        mRequestBlocker.clear();
        mState = 2;
        break;

      case 3 : // paused
        if (mState != 2)
          {
          throw new IllegalArgumentException();
          }
        getLogger().log(2, this, "KERNEL_PAUSING", new Object[0]);
        // Blocks new external requests first, so that waiting for pending ones can finish.
        mRequestBlocker.block();
        if (!waitForPending(timeout))
          {
          getLogger().log(1, this, "KERNEL_STOPPED_FORCE", new Object[0]);
          hardStop(timeout);
          // The forced stop kills the scheduler, so it is started again and the paused kernel
          // still has one to run on.
          mScheduler.start(mRootThreadGroup);
          }
        mState = 3;
        break;

      case 0 : // stopped
        if (mState != 3)
          {
          throw new IllegalArgumentException();
          }
        if (!waitForPending(timeout))
          {
          getLogger().log(1, this, "KERNEL_STOPPED_FORCE", new Object[0]);
          }
        hardStop(timeout);
        getLogger().log(2, this, "KERNEL_STOPPED", new Object[0]);
        mState = 0;
        break;

      default:
        break;
      }
    }

  /**
   * Polls every 100 ms until nothing is pending or the timeout passes. With 1000 ms that is about
   * ten checks, and the result comes from one final check, not from the loop condition.
   */
  private boolean waitForPending(long aTimeout)
    {
    long t0 = System.currentTimeMillis();

    while (
      System.currentTimeMillis() - t0 < aTimeout
        && mScheduler.hasPendingRequests())
      {
      try
        {
        Thread.sleep(100L);
        }
      catch (InterruptedException e)
        {
        // ignore
        }
      }
    return !mScheduler.hasPendingRequests();
    }

  private void hardStop(long aTimeout)
    {
    // First asks for a non-forced stop, then polls every 100 ms for up to the timeout, and forces
    // the stop only if the scheduler has still not stopped.
    mScheduler.stop(false);
    long t0 = System.currentTimeMillis();
    while (System.currentTimeMillis() - t0 < aTimeout
      && !mScheduler.isStopped())
      {
      try
        {
        Thread.sleep(100);
        }
      catch (InterruptedException e)
        {
        // do nothing
        }
      }
    if (!mScheduler.isStopped())
      {
      mScheduler.stop(true);
      }
    }

  public void interruptExternalRequests(Object aTransportInstance)
    {
    // Only a paused kernel has blocked transports to interrupt; in any other state the call does
    // nothing.
    if (mState == 3)
      {
      mRequestBlocker.interrupt(aTransportInstance);
      mRequestBlocker.releaseInterrupted();
      }
    }

  //===========================================================================

  public void register(ISpaceWithIdentity aSpace)
    throws IDorviTorException
    {
    // While the kernel is in any state other than stopped, the call returns without registering
    // and without throwing.
    if (mState == 0)
      {
      IIdentifier uri = aSpace.getIdentifier();
      IVersion v = aSpace.getVersion();
      // Passing the same version as both bounds asks for an exact match, so the same identifier
      // may be registered again under a different version.
      if (getSpace(uri, v, v) != null)
        {
        throw Utils.createFormattedException(
          "EX_DUPLICATE_SPACE", "MSG_DUPLICATE_SPACE", mLogger, uri, v);
        }
      synchronized (mSpaces)
        {
        mSpaces.put(uri, aSpace);
        mAreSpaceListenersDirty = true;
        }
      }
    }

  public void deregister(ISpaceWithIdentity aSpace)
    {
    if (mState == 0)
      {
      IIdentifier uri = aSpace.getIdentifier();
      boolean exists;
      synchronized (mSpaces)
        {
        exists = mSpaces.remove(uri, aSpace);
        }
      if (exists)
        {
        mAreSpaceListenersDirty = true;
        }
      }
    else
      {
      // Unlike register, deregister throws when the kernel is not stopped.
      throw new IllegalStateException();
      }
    }

  public void decommisionAll()
    {
    if (mState == 0)
      {
      synchronized (mSpaces)
        {
        // getSpaces takes the same monitor again; Java monitors are reentrant, so this does not
        // deadlock.
        for (Iterator<ISpaceWithIdentity> i = getSpaces(); i.hasNext();)
          {
          ISpaceWithIdentity space = i.next();
          mLogger.log(2, this, "MSG_DEREGISTER", new Object[] {space.getIdentifier(), space.getVersion()});
          // A failing space is logged and skipped, so each remaining space is still decommissioned
          // before the map is cleared.
          try
            {
            space.onDecommissionSpace();
            }
          catch (Throwable e)
            {
            mLogger.log(1, this, "ERR_DECOMMISSION", new Object[] {space.getIdentifier(), space.getVersion()});
            e.printStackTrace();
            mLogger.logRaw(1, this,Utils.throwableToString(e));
            }
          }
        mSpaces.clear();
        }
      }
    else
      {
      throw new IllegalStateException();
      }
    }

  public Iterator<ISpaceWithIdentity> getSpaces()
    {
    synchronized (mSpaces)
      {
      // Copies the values under the lock, so callers iterate over a snapshot and do not hold the
      // lock while they do.
      List spaces = new ArrayList(mSpaces.size());
      for (Iterator i = mSpaces.valueIterator(); i.hasNext();)
        {
        spaces.add(i.next());
        }
      return spaces.iterator();
      }
    }

  public ISpaceWithIdentity getSpace(
    IIdentifier aIdentifier,
    IVersion aMin,
    IVersion aMax)
    {
    ISpaceWithIdentity result = null;

    List spaces = mSpaces.get(aIdentifier);
    for (Iterator i = spaces.iterator(); i.hasNext();)
      {
      ISpaceWithIdentity space = (ISpaceWithIdentity) i.next();
      IVersion v = space.getVersion();
      // Both bounds are inclusive and a null bound means no limit. For example, with versions 1.0,
      // 1.2 and 2.0, a minimum of 1.0 and a maximum of 1.5, the method keeps the highest match,
      // 1.2.
      if ( ((aMin == null || aMin.isLessOrEqualThan(v))
        && (aMax == null || aMax.isGreaterOrEqualThan(v))))
        {
        if (result == null || result.getVersion().isLessThan(v))
          {
          result = space;
          }
        }
      }
    return result;
    }

  //===========================================================================

  public void onAsyncRequest(IRequest aRequest)
    {
    mScheduler.onAsyncRequest(aRequest);
    }

  public IResponse synchronousRequest(IRequest aRequest)
    throws IDorviTorException
    {
    return mScheduler.synchronousRequest(aRequest);
    }

  public void onAsyncExternalRequest(
    IRequest aRequest,
    Object aTransportInstance,
    ISpace aTransportSpace)
    {
    try
      {
      // May block while the kernel is paused. It throws InterruptedException once this transport
      // has been interrupted, which is turned into a refusal below.
      mRequestBlocker.check(aTransportInstance);
      mMonitor.externalRequest(aRequest, aTransportInstance, aTransportSpace);
      mScheduler.onAsyncRequest(aRequest);
      }
    catch (InterruptedException e)
      {
      // The asynchronous path cannot throw to its caller, so the refusal goes back as an exception
      // response to the requestor.
      IResponse result = Utils.generateExceptionResponse(
        aRequest, this, "EX_NOT_ACCEPTING_REQUESTS");
      aRequest.getRequestor().onResponse(result);
      }
    }

  public IResponse synchronousExternalRequest(
    IRequest aRequest,
    Object aTransportInstance,
    ISpace aTransportSpace)
    throws IDorviTorException
    {
    try
      {
      mRequestBlocker.check(aTransportInstance);
      mMonitor.externalRequest(aRequest, aTransportInstance, aTransportSpace);
      return mScheduler.synchronousRequest(aRequest);
      }
    catch (InterruptedException e)
      {
      // The synchronous path reports the same refusal as a thrown exception.
      throw Utils.generateException(this, "EX_NOT_ACCEPTING_REQUESTS", null);
      }
    }

  //===========================================================================

  public ILogger getLogger()
    {
    return mLogger;
    }

  public IConfiguration getConfiguration()
    {
    return mConfiguration;
    }

  public boolean inDebug()
    {
    return mInDebug;
    }

  public void addSpaceListener(ISpaceListener aListener)
    {
    synchronized (mSpaceListeners)
      {
      mSpaceListeners.add(aListener);
      }
    }

  public void removeSpaceListener(ISpaceListener aListener)
    {
    synchronized (mSpaceListeners)
      {
      mSpaceListeners.remove(aListener);
      }
    }

  private void notifySpaceListeners()
    {
    if (mAreSpaceListenersDirty)
      {
      mAreSpaceListenersDirty = false;
      List listeners;
      synchronized (mSpaceListeners)
        {
        // Callbacks run on a copy without the lock held, so a listener may add or remove listeners
        // while it is being notified.
        listeners = new ArrayList(mSpaceListeners);
        }
      for (Iterator i = listeners.iterator(); i.hasNext();)
        {
        ISpaceListener listener = (ISpaceListener) i.next();
        try
          {
          listener.spaceChanged();
          }
        catch (RuntimeException e)
          {
          mLogger.log(1, this, "MSG_NOTIFY_SPACE",
        		  new Object[] { listener, Utils.throwableToString(e) });
          }
        }
      }
    }

  public void addConfigurationListener(IConfigurationListener aListener)
    {
    synchronized (mConfigurationListeners)
      {
      mConfigurationListeners.add(aListener);
      }
    if (mConfiguration != null)
      {
      // A listener added after the configuration exists receives it at once, so it does not wait
      // for the next change.
      aListener.configurationChanged(mConfiguration);
      }
    }

  public void removeConfigurationListener(IConfigurationListener aListener)
    {
    synchronized (mConfigurationListeners)
      {
      mConfigurationListeners.remove(aListener);
      }
    }

  private void notifyConfigurationListeners()
    {
    List listeners;
    synchronized (mConfigurationListeners)
      {
      listeners = new ArrayList(mConfigurationListeners);
      }
    for (Iterator i = listeners.iterator(); i.hasNext();)
      {
      IConfigurationListener listener = (IConfigurationListener) i.next();
      try
        {
        // Each listener gets the configuration just stored by setConfiguration. A failing listener
        // is logged through mLogger and the rest are still notified.
        listener.configurationChanged(mConfiguration);
        }
      catch (RuntimeException e)
        {
        mLogger.log(
          1,
          this,
          "MSG_NOTIFY_CONFIGURATION",
          new Object[] { listener, Utils.throwableToString(e)});
        }
      }
    }

  public IKernelListener getKernelListener()
    {
    return mMonitor;
    }

  public void setRepresentationCache(IRepresentationCache aCache)
    {
    mRepresentationCache = aCache;
    }

  public IRepresentationCache getRepresentationCache()
    {
    return mRepresentationCache;
    }

  public void setResolutionCache(IResolutionCache aCache)
    {
    mResolutionCache = aCache;
    }

  public IResolutionCache getResolutionCache()
    {
    return mResolutionCache;
    }

  public Scheduler getScheduler()
    {
    return mScheduler;
    }

  public ITimer getTimer()
    {
    return mTimer;
    }
  }
