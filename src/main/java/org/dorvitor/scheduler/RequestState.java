/*
 * Runs one request through a state machine that moves it from resolution, through issue to an
 * endpoint and optional transrepresentation, to delivery of the response. processRequest loops on
 * mState and calls one state* method per pass; each sets the next state and may queue an outgoing
 * request through declareRequestOut. The loop then sends that request and either captures a
 * synchronous answer with AsynchResponseJoin or leaves, and a later answer re-enters through
 * onResponse. Endpoints that are not thread safe are locked through the scheduler, and whichever
 * state was blocked on them is requeued when they are released. Before delivery, the response gets
 * expiry, scope and cost metadata merged from the recorded sub-request states.
 */
package org.dorvitor.scheduler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dorvitor.container.IKernel;
import org.dorvitor.container.IKernelListener;
import org.dorvitor.container.ILogger;
import org.dorvitor.request.IAsyncRequestee;
import org.dorvitor.request.IExpiry;
import org.dorvitor.request.IRequest;
import org.dorvitor.request.IRequestResponseFields;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.request.IRequestor;
import org.dorvitor.request.IResponse;
import org.dorvitor.request.IResponseMeta;
import org.dorvitor.request.impl.ExpiryFactory;
import org.dorvitor.request.impl.MetaImpl;
import org.dorvitor.request.impl.RequestFactory;
import org.dorvitor.request.impl.RequestScopeLevelImpl;
import org.dorvitor.request.impl.ResponseImpl;
import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.IIdentifier;
import org.dorvitor.urii.IDorviTorException;
import org.dorvitor.urii.IResolution;
import org.dorvitor.urii.ISpace;
import org.dorvitor.urii.impl.DorviTorException;
import org.dorvitor.util.AsynchResponseJoin;
import org.dorvitor.util.ExclusionSet;
import org.dorvitor.util.ExpiryIdentitySet;
import org.dorvitor.util.MetaIdentitySet;
import org.dorvitor.util.SynchronousRequestee;
import org.dorvitor.util.Utils;

/**
 * Serves both as the tracked state of one incoming request and as the requestor that its own
 * outgoing resolve, primary and transrept requests answer to through onResponse.
 */
public class RequestState implements IRequestState, IRequestor
  {
  /**
   * The usual order is INITIAL, then a resolve state, then PRIMARY_TEST or PRIMARY_ISSUE, then
   * PRIMARY_PENDING and PRIMARY_RESPONSE, an optional TRANSREPT chain, and finally RESPONSE_READY,
   * CLEANUP and COMPLETE. A *_BUSY state waits for an endpoint lock and leaves the processing
   * loop. A *_RELEASED state means the lock was granted and the state was requeued.
   */
  private enum State {
    INITIAL,
    RESOLVE_PRIMARY,
    RESOLVE_PRIMARY_DEBUG,
    PRIMARY_ISSUE,
    PRIMARY_RESPONSE,
    PRIMARY_TEST,
    PRIMARY_BUSY,
    PRIMARY_RELEASED,
    PRIMARY_PENDING,
    TRANSREPT,
    RESOLVE_TRANSREPT,
    RESOLVE_TRANSREPT_DEBUG,
    TRANSREPT_ISSUE,
    TRANSREPT_BUSY,
    TRANSREPT_RELEASED,
    TRANSREPT_PENDING,
    RESPONSE_READY,
    CLEANUP,
    COMPLETE,
    RESOLVE_DIRECT,
    RESOLVE_DIRECT_DEBUG,
    RESOLVE_DIRECT_COMPLETE,
    ADDITIONAL_DEPENDENCY
    }
  /**
   * Shared zero-length sentinel that declareSubrequestIssue compares by identity to allocate the
   * real array lazily. It is distinct from null, which after cleanup means nothing more is
   * recorded.
   */
  private static final IRequestState[] INITIAL_SUBSTATES = new IRequestState[0];
  private static final IExpiry[] EMPTY_EXPIRY_ARRAY = new IExpiry[0];
  /**
   * A single always-expired determinant, used wherever the result is forced to be expired.
   */
  private static final IExpiry[] EXPIRED_EXPIRY_ARRAY = new IExpiry[] { ExpiryFactory.getAlwaysExpired() };
  private IRequestState        mParent;
  protected RootState          mRoot;
  protected IRequest           mRequestIn;
  private State                mState;
  /**
   * Sub-request states recorded as they are issued; only the first mSubStateIndex slots are
   * filled.
   */
  private IRequestState[]      mSubStates = INITIAL_SUBSTATES;
  private int                  mSubStateIndex = 0;
  /**
   * Count of substates recorded when the primary response was taken. generateResponseMeta uses it
   * to split primary dependencies from transrept dependencies.
   */
  private int                  mTransreptSubStateIndex = 0;
  private Thread               mExecutionThread;
  private long                 mInitTime;
  private long                 mStartTime;
  /**
   * Time accumulated since the last getElapsedTime call, which drains it into mTotalTime.
   */
  private int                  mElapsedTime;
  private int                  mTotalTime;
  /**
   * Recreated for each outgoing request, so an answer given inside onAsyncRequest is captured
   * rather than handled re-entrantly.
   */
  private AsynchResponseJoin   mResponseJoin;
  /**
   * Set during the first unhandled failure so that a second failure while handling it escapes as
   * IllegalStateException.
   */
  private boolean              mHandlingErrorAlready;
  private IResponse            mResponse;
  private IResponseMeta        mResponseMeta;
  /**
   * Held apart from mResponse so that generateResponseMeta can tell whether a transrept response
   * replaced the primary one.
   */
  private IResponse            mPrimaryResponse;
  /**
   * Smallest scope depth declared so far; it starts at Integer.MAX_VALUE, so the first
   * declareScope call always takes effect.
   */
  private int                  mScope = Integer.MAX_VALUE;
  private IRequest             mPrimaryRequest;
  /**
   * Set only once the primary endpoint has answered, so cached and failed responses are not
   * written back to the representation cache.
   */
  private boolean              mNeedsCache;
  /**
   * True when the response came from the representation cache; stateResponseReady then keeps the
   * cached meta instead of generating new meta.
   */
  private boolean              mFromCache;
  /**
   * Set by the presence of a forget-dependencies header. It stops substates from being recorded
   * and forces the result to be always expired.
   */
  private boolean              mIgnoreDependencies = false;
  private IExpiry[]            mExpiryDeterminants = EMPTY_EXPIRY_ARRAY;
  /**
   * Requestee for the pending mRequestOut: a space for resolve requests, an endpoint otherwise.
   */
  private IAsyncRequestee      mRequesteeOut;
  /**
   * Outgoing request queued by a state method; the processRequest loop clears it and dispatches
   * it.
   */
  private IRequest             mRequestOut;
  /**
   * Request currently being resolved: the incoming request, a transrept request, or the target
   * carried by a direct resolve request.
   */
  private IRequest             mRequestToResolve;
  /**
   * Resolve walk bookkeeping: the current scope level, spaces to exclude, durable spaces passed on
   * the way up, and an optional debug trace.
   */
  protected ExclusionSet       mResolveExcludedSpaces;
  protected IRequestScopeLevel mResolveScope;
  protected List<ISpace>       mResolveDurableSpaces;
  protected TraceDebugCapture  mResolveDebug;
  /**
   * Result of the last successful resolution. mResolvedRequest is the request re-scoped to the
   * resolution and pointed back at this state as requestor.
   */
  protected IEndpoint          mResolvedEndpoint;
  protected IRequest           mResolvedRequest;
  protected IIdentifier        mResolvedEndpointId;
  
  /**
   * Takes the shared root from the parent. Nothing runs until processRequest is called, which
   * starts in INITIAL.
   */
  public RequestState(IRequestState aParent, IRequest aRequestIn)
    {
    mParent = aParent;
    mRoot = aParent.getRoot();
    mRequestIn = aRequestIn;
    mState = State.INITIAL;
    }

  public RootState getRoot()
    {
    return mRoot;
    }
  
  private IRequest getRootRequest()
    {
    return mRoot.getRootRequest();
    }

  public IRequest getRequestIn()
    {
    return mRequestIn;
    }

  protected Scheduler getScheduler()
    {
    return mRoot.getScheduler();
    }

  protected IKernel getKernel()
    {
    return mRoot.getScheduler().getKernel();
    }

  /**
   * Called as a sub-request is issued. Storage grows lazily: it starts at 8 slots and doubles when
   * full, so the ninth entry copies 8 into 16. Nothing is recorded when dependencies are ignored
   * or after cleanup has nulled the array.
   */
  public void declareSubrequestIssue(IRequestState aSubState)
    {
    if (!mIgnoreDependencies && mSubStates != null)
      {
      if (mSubStates == INITIAL_SUBSTATES)
        {
        mSubStates = new IRequestState[8];
        }
      else if (mSubStateIndex == mSubStates.length)
        {
        IRequestState[] newSubStates = new IRequestState[mSubStateIndex * 2];
        System.arraycopy(mSubStates, 0, newSubStates, 0, mSubStateIndex);
        mSubStates = newSubStates;
        }

      mSubStates[mSubStateIndex++] = aSubState;
      }
    }

  public void declareSubrequestResponse(IRequestState aSubstate)
    {
    }

  public long getTimestamp()
    {
    return mInitTime;
    }

  public Thread getExecutionThread()
    {
    return mExecutionThread;
    }

  public IRequestState getParent()
    {
    return mParent;
    }

  public State getState()
    {
    return mState;
    }

  /**
   * Reads the array field once so that a concurrent cleanup does not swap it mid-copy. The count
   * is clamped to the array length and the copy stops at the first null slot.
   */
  public List<RequestState> getSubStates()
    {
    IRequestState[] substates = mSubStates;
    List<RequestState> result;
    if (substates == null)
      {
      result = Collections.EMPTY_LIST;
      }
    else
      {
      int len = mSubStateIndex;
      if (len > substates.length)
        {
        len = substates.length;
        }

      result = new ArrayList<RequestState>(len);
      for (int i = 0; i < len && substates[i] != null; )
        {
        if (substates[i] instanceof RequestState)
          {
          result.add((RequestState)substates[i++]);
          }
        }
      }
    return result;
    }

  /**
   * True only when the response join is not accepting, the state is one that waits on an outgoing
   * pending or resolve request, and every recorded substate is COMPLETE. For example,
   * PRIMARY_PENDING with all substates COMPLETE and no accepting join gives true.
   */
  public boolean isResponseless()
    {
    boolean result = mResponseJoin == null || !mResponseJoin.isAccepting();
    if (result)
      {
      switch (mState)
        {
        case PRIMARY_PENDING:
        case TRANSREPT_PENDING:
        case RESOLVE_PRIMARY:
        case RESOLVE_PRIMARY_DEBUG:
        case RESOLVE_TRANSREPT:
        case RESOLVE_TRANSREPT_DEBUG:
        case RESOLVE_DIRECT:
        case RESOLVE_DIRECT_DEBUG:
          break;

        default:
          result = false;
          }
      }
    IRequestState[] substates = mSubStates;
    if (result && substates != null)
      {
      RequestState rs;
      for (int i = 0; i < substates.length && substates[i] != null && result; i++)
        {
        rs = (RequestState)substates[i];
        if (rs.getState() != State.COMPLETE)
          {
          result = false;
          }
        }
      }
    return result;
    }

  /**
   * Adds the time since resumeTimer to mElapsedTime. An mStartTime of 0 marks the timer as paused,
   * so a second call adds nothing.
   */
  public void pauseTimer()
    {
    if (mStartTime != 0)
      {
      long d = getRelativeTime() - mStartTime;
      
      mStartTime = 0;
        
      mElapsedTime += (int)d;
      }
    }

  public void resumeTimer()
    {
    mStartTime = getRelativeTime();
    }

  /**
   * Returns the elapsed time and moves it into mTotalTime. A second call with no timed work in
   * between returns 0, while getTotalTime still counts the drained time.
   */
  public int getElapsedTime()
    {
    int result = mElapsedTime;
  
    mTotalTime += mElapsedTime;
    mElapsedTime = 0;
  
    return result;
    }

  public int getTotalTime()
    {
    return mTotalTime + mElapsedTime;
    }

  private long getRelativeTime()
    {
    return getScheduler().getRelativeTime();
    }

  private void setExceptionResponse(Throwable aThrowable)
    {
    setExceptionResponse(aThrowable, MetaImpl.EXPIRED);
    }

  /**
   * CLEANUP counts as complete because the response has already been delivered by then.
   */
  public boolean isComplete()
    {
    return mState == State.COMPLETE || mState == State.CLEANUP;
    }

  public IInternalResponseMeta getResponseMeta()
    {
    return (IInternalResponseMeta)mResponseMeta;
    }

  /**
   * Keeps the smallest depth seen: declaring 5 and then 3 leaves 3, and a later 7 is ignored.
   */
  private void declareScope(int aScope)
    {
    if (aScope < mScope)
      {
      mScope = aScope;
      }
    }

  private int getUnresolvedScope()
    {
    return mScope;
    }

  /**
   * Wraps Errors and other throwables separately and always moves to RESPONSE_READY. A failure
   * while PRIMARY_PENDING becomes the primary response, and the split index covers every substate,
   * so all substates count as primary dependencies.
   */
  void setExceptionResponse(Throwable aThrowable, IResponseMeta aMeta)
    {
    Throwable th;
    if (aThrowable instanceof Error)
       {
       th = new RequestFrameError(mRequestIn, aThrowable);
       }
    else
      {
      th = new RequestFrameException(mRequestIn, aThrowable);
      }
    mResponse = new ResponseImpl(mRequestIn, th, aMeta);
    if (mState == State.PRIMARY_PENDING)
      {
      mPrimaryResponse = mResponse;
      mTransreptSubStateIndex = mSubStateIndex;
      }

    mState = State.RESPONSE_READY;
    }

  /**
   * Restarts the resolve walk at the request's own scope. Clearing mResponse tells stateResolve to
   * send a first resolve request instead of reading a previous answer.
   */
  protected void initialiseResolve(IRequest aRequestToResolve)
    {
    mRequestToResolve = aRequestToResolve;
    mResolveScope = aRequestToResolve.getRequestScope();
    mResolveExcludedSpaces = new ExclusionSet(16);
    mResolveDurableSpaces = new ArrayList<ISpace>(16);
    mResolveDebug = null;
    mResponse = null;
    }

  private void declareRequestOut(IRequest aRequestOut, IAsyncRequestee aRequesteeOut)
    {
    mRequestOut = aRequestOut;
    mRequesteeOut = aRequesteeOut;
    }

  public String toString()
    {
    return "requestState(" + mState.name() + ", " + RequestFactory.toShortString(mRequestIn) + ")";
    }

  /**
   * Loops until COMPLETE or a BUSY state is reached, or until an outgoing request gets no
   * synchronous answer, in which case onResponse later calls back in. The current thread is
   * recorded so that getExecutionThread can report it while the loop runs.
   */
  public void processRequest()
    {
    IResponse synchResponse;

    mExecutionThread = Thread.currentThread();

    try
      {
      do
        {
        switch (mState)
          {
          case RESOLVE_PRIMARY:
            stateResolve(false, State.PRIMARY_TEST, State.RESOLVE_PRIMARY_DEBUG);
            break;

          case RESOLVE_PRIMARY_DEBUG:
            stateResolve(true, State.RESPONSE_READY, State.RESPONSE_READY);
            break;

          case RESOLVE_TRANSREPT:
            stateResolve(false, State.TRANSREPT_ISSUE, State.RESOLVE_TRANSREPT_DEBUG);
            break;

          case RESOLVE_TRANSREPT_DEBUG:
            stateResolve(true, State.RESPONSE_READY, State.RESPONSE_READY);
            break;

          case RESOLVE_DIRECT:
            stateResolveDirect();
            break;

          case INITIAL:
            stateInitial();
            break;

          case RESPONSE_READY:
            stateResponseReady();
            break;

          case PRIMARY_TEST:
            statePrimaryTest();
            break;

          case PRIMARY_ISSUE:
            statePrimaryIssue();
            break;

          case PRIMARY_RELEASED:
            statePrimaryReleased();
            break;

          case PRIMARY_RESPONSE:
            statePrimaryResponse();
            break;

          case TRANSREPT:
            stateTransrept();
            break;

          case TRANSREPT_ISSUE:
            stateTransreptIssue();
            break;

          case TRANSREPT_RELEASED:
            stateTransreptReleased();
            break;

          case RESOLVE_DIRECT_COMPLETE:
            stateResolveComplete();
            break;

          case CLEANUP:
            stateCleanup();
            break;
          }

        if (mRequestOut != null)
          {
          // The field is cleared before dispatch, so a later pass only sends what the next state
          // method declares.
          IRequest request = mRequestOut;

          mRequestOut = null;
          
          IKernel k = getKernel();
          
          if (!request.getRequestScope().getSpace().isCommissioned())
            {
            // The target space is not commissioned, so fail the request instead of dispatching it
            IDorviTorException ex = Utils.createFormattedException("EX_UNCOMMISSIONED_SPACE", "MSG_UNCOMMISSIONED_SPACE", k.getLogger(), request.getRequestScope().getSpace());
            // The lock taken when the request was issued must be released here, because the
            // endpoint will never be invoked.
            if (mRequesteeOut instanceof IEndpoint && !((IEndpoint)mRequesteeOut).isThreadSafe())
              {
              releaseEndpoint((IEndpoint)mRequesteeOut, this);
              }
            setExceptionResponse(ex);
            }
          else
            {
	          // Resolve requests are neither reported to the kernel listener nor timed
	          if(request.getVerb()!=128) 
	            {
	            k.getKernelListener().endpointInvoke(getRootRequest(), mParent.getRequestIn(), mRequestIn, request, (IEndpoint) mRequesteeOut);
	
	            resumeTimer();
	            }
	          
	          // The join is created before the invocation, so onResponse called from inside
	          // onAsyncRequest is captured instead of re-entering processRequest.
	          mResponseJoin = new AsynchResponseJoin();
	          
	          // Runs the requestee under the class loader of the target space.
	          Thread.currentThread().setContextClassLoader(request.getRequestScope().getSpace().getClassLoader());
	          
	    
	          mRequesteeOut.onAsyncRequest(request);
	    
	          synchResponse = mResponseJoin.stopCapture();
	          // A null result means the requestee will answer later through onResponse, so the
	          // loop ends and the thread is freed.
	          if (synchResponse == null)
	            {
	            break;
	            }
	    
	          handleResponse(synchResponse);
            }
          }
        }
      while (mState != State.COMPLETE && mState != State.PRIMARY_BUSY && mState != State.TRANSREPT_BUSY);
      }
    catch (Throwable th)
      {      
      IKernel k = getKernel();
      
      // On running out of memory, the representation cache is cleared and a collection is
      // requested before normal failure handling.
      if (th instanceof OutOfMemoryError)
        {
        k.getRepresentationCache().clear();
        System.gc();

        k.getLogger().log(0, this, "EX_OUT_OF_MEMORY", new Object[] { th.getMessage() });
        }

      // A failure inside the recursive processRequest started by unhandledException arrives here
      // with the flag already set. The IllegalStateException thrown here returns to the caller's
      // catch below.
      if (mHandlingErrorAlready)
        {
        throw new IllegalStateException();
        }
      
      try
        {
        mHandlingErrorAlready = true;
        unhandledException(th);
        }
      catch (IllegalStateException e)
        {
        // Last resort: the stack trace is logged, and the exception response goes straight to the
        // requestor with the state set to CLEANUP, bypassing stateResponseReady.
        StringWriter sw = new StringWriter(512);
        PrintWriter pw = new PrintWriter(sw, true);

        try
          {
          th.printStackTrace(pw);
          }
        catch (Throwable t)
          {
          }

        pw.flush();
        String trace = sw.toString();

        k.getLogger().log(0, this, "EX_UNHANDLED_KERNEL_ERROR", new Object[] { trace });
        setExceptionResponse(th);
        mState = State.CLEANUP;
        mRequestIn.getRequestor().onResponse(mResponse);
        }
      }

    mExecutionThread = null;
    }

  /**
   * Releases any held endpoint lock, then turns the failure into a response and reruns
   * processRequest from RESPONSE_READY. Failures while pending name the resolved endpoint through
   * Subrequest wrappers. For an Error, Thread.interrupted clears the thread's interrupt flag
   * before rerunning. A state already COMPLETE hands the failure to its parent state and requeues
   * that parent.
   */
  private void unhandledException(Throwable aUnhandled)
    {
    if (mRequesteeOut instanceof IEndpoint)
      {
      IEndpoint e = (IEndpoint) mRequesteeOut;

      if (!e.isThreadSafe())
        {
        releaseEndpoint(e, this);
        }
      }

    if (mState == State.PRIMARY_PENDING || mState == State.TRANSREPT_PENDING)
      {
      if (aUnhandled instanceof Exception)
        {
        SubrequestException sre = new SubrequestException(mResolvedRequest, mResolvedEndpoint, mResolvedEndpointId, aUnhandled);
        setExceptionResponse(sre);
        processRequest();
        }
      else if (aUnhandled instanceof Error)
        {
        SubrequestError sre = new SubrequestError(mResolvedRequest, mResolvedEndpoint, mResolvedEndpointId,
            aUnhandled);
        setExceptionResponse(sre);
        Thread.interrupted();
        processRequest();
        }
      }
    else if (mState != State.COMPLETE)
      {
      setExceptionResponse(aUnhandled);
      processRequest();
      }
    else
      {
      Scheduler s = getScheduler();
      RequestState parentState = s.getParentState(mRequestIn);

      if (parentState != null)
        {
        parentState.setExceptionResponse(aUnhandled);
        s.getRequestTable().put(parentState);
        }
      }
    }

  /**
   * unlock returns the next state waiting on the endpoint, if any. That state moves from BUSY to
   * RELEASED and is queued in the request table; a waiter in any other state is only logged.
   */
  private void releaseEndpoint(IEndpoint aEndpoint, RequestState aRequestState)
    {
    Scheduler s = getScheduler();
    RequestState released = s.getLockedEndpoints().unlock(aEndpoint, aRequestState);
    if (released != null)
      {
      if (released.mState == State.PRIMARY_BUSY)
        {
        released.mState = State.PRIMARY_RELEASED;
        s.getRequestTable().put(released);
        }
      else if (released.mState == State.TRANSREPT_BUSY)
        {
        released.mState = State.TRANSREPT_RELEASED;
        s.getRequestTable().put(released);
        }
      else
        {
        s.getKernel().getLogger().log(0, this, "ERR_SCHEDULER_UNSTABLE_BLOCKED", new Object[0]);
        }
      }
    }

  /**
   * Called by the requestee. For non-resolve requests, timing pauses and the endpoint lock is
   * released. If the join is still capturing, the response is handed to the running loop;
   * otherwise it is handled here and processing resumes on this thread.
   */
  public void onResponse(IResponse aResponse)
    {
    if (aResponse.getRequest().getVerb()!=128)
      {
      pauseTimer();

      IEndpoint endpoint = (IEndpoint)mRequesteeOut;
      if (!endpoint.isThreadSafe())
        {
        releaseEndpoint(endpoint, this);
        }
      }

    if (!mResponseJoin.acceptResponse(aResponse))
      {
      handleResponse(aResponse);
      processRequest();
      }
    }

  /**
   * A Throwable representation becomes an exception response that keeps the failing response's
   * meta. Other representations are stored according to the waiting state.
   */
  private void handleResponse(IResponse aResponse)
    {
    IRequest requestOut = aResponse.getRequest();
    Object rep = aResponse.getRepresentation();
    if (rep instanceof Throwable)
      {
      if (rep instanceof Exception)
        {
        SubrequestException sre = new SubrequestException(requestOut, mRequesteeOut, mResolvedEndpointId, (Exception)rep);
        setExceptionResponse(sre, aResponse.getMeta());
        }
      else
        {
        SubrequestError sre = new SubrequestError(requestOut, mRequesteeOut, mResolvedEndpointId, (Throwable)rep);
        setExceptionResponse(sre, aResponse.getMeta());
        }
      }
    else
      {
      switch (mState)
        {
        case PRIMARY_PENDING:
          mResponse = aResponse;
          mPrimaryResponse = mResponse;
          mState = State.PRIMARY_RESPONSE;
          break;

        case TRANSREPT_PENDING:
          mResponse = aResponse;
          mState = State.RESPONSE_READY;
          break;

        // Resolve states only store the answer; stateResolve reads it on the next pass.
        case RESOLVE_PRIMARY:
        case RESOLVE_PRIMARY_DEBUG:
        case RESOLVE_TRANSREPT:
        case RESOLVE_TRANSREPT_DEBUG:
        case RESOLVE_DIRECT:
        case RESOLVE_DIRECT_DEBUG:
          mResponse = aResponse;
          break;

        default:
          getKernel().getLogger().log(0, this, "MSG_UNEXPECTED_RESPONSE", new Object[] { RequestFactory.toShortString(requestOut), mState.name() });
          break;
        }
      }
    }

  /**
   * Releases any held endpoint lock, and fails the request with the given exception id unless a
   * response is already ready or delivered.
   */
  public void kill(String aKillExceptionId)
    {  
    getKernel().getLogger().log(1, this, "MSG_KILL_REQUEST", new Object[] { this });
    if (mRequesteeOut instanceof IEndpoint)
      {
      IEndpoint endpoint = (IEndpoint)mRequesteeOut;
      if (!endpoint.isThreadSafe())
        {
        releaseEndpoint(endpoint, this);
        }
      }
    if (mState != State.RESPONSE_READY && mState != State.COMPLETE)
      {
      setExceptionResponse(new DorviTorException(aKillExceptionId));
      processRequest();
      }
    }

  private void stateInitial()
    {
    mInitTime = getScheduler().getAbsoluteTime();

    IRequest request = mRequestIn;
    // Only the presence of the header matters, not its value.
    mIgnoreDependencies = request.getHeaders().getValue("forget-dependencies") != null;

    int verb = request.getVerb();
    // For verb 32, argument 0 must already be an IResponse. It becomes the response to transrept,
    // skipping resolution and the primary issue; anything else yields an exception response.
    if (verb == 32)
      {
      Object responseIn = mRequestIn.getValue(0);
      if (responseIn instanceof IResponse)
        {
        mResponse = (IResponse) responseIn;
        mState = State.TRANSREPT;
        }
      else
        {
        mResponse = Utils.generateExceptionResponse(mRequestIn, getKernel(), "EX_BAD_TRANSREPT");
        mState = State.RESPONSE_READY;
        }
      }
    else if (verb == 128)
      {
      // For verb 128, argument 0 is the request to resolve, and the result is returned instead of
      // being issued.
      IRequest toResolve = (IRequest) mRequestIn.getValue(0);

      initialiseResolve(toResolve);
      mState = State.RESOLVE_DIRECT;
      }
    else
      {
      IResponse response = null;

      boolean cache = mRequestIn.getHeaders().getValue("no-cache") == null;
      
      // Try the representation cache before resolving
      if (cache)
        {
        // Only verbs 1, 256 and 4 consult the representation cache; a hit goes straight to
        // RESPONSE_READY with its meta kept.
        if (verb == 1 || verb == 256 || verb == 4)
          {
          response = getKernel().getRepresentationCache().get(request);
          if (response != null)
            {
            mResponse = response;
            mFromCache = true;
            getKernel().getKernelListener().cacheHit(getRootRequest(), mParent.getRequestIn(), mRequestIn, mResponse);
            mState = State.RESPONSE_READY;
            }
          }
        }

      if (response == null)
        {
        // A hit is a pair: the cached IResolution and an Integer holding the unresolved scope
        // declared when it was stored.
        Object[] cachedResolutionResult = getKernel().getResolutionCache().getResolution(request);
  
        if (cachedResolutionResult != null)
          {
          IResolution cachedResolution = (IResolution)cachedResolutionResult[0];
          mResolvedEndpoint     = cachedResolution.getEndpoint();
          mResolvedEndpointId   = cachedResolution.getEndpointIdentifier();
          mResolvedRequest      = RequestFactory.cloneWithScopeAndRequestor(request, cachedResolution.getScope(), this, cachedResolution.getEndpointIdentifier());

          int unresolvedScope = ((Integer)cachedResolutionResult[1]).intValue();

          declareScope(unresolvedScope);

          // A resolution cache hit skips PRIMARY_TEST, so the representation cache is not checked
          // again for the resolved request.
          mState = State.PRIMARY_ISSUE;
          }
        else
          {
          initialiseResolve(mRequestIn);
          mState = State.RESOLVE_PRIMARY;
          }
        }
      }
    }

  /**
   * Each pass reads the answer to the previous resolve request. With no answer yet, it sends the
   * first one at the request's own scope. An answer with an endpoint succeeds. A null resolution
   * moves up to the parent scope. A resolution without an endpoint stops early. A failed walk
   * without debug restarts from the bottom with a trace and moves to aFailureState, so the debug
   * pass can build a ResolutionFailureException.
   */
  private void stateResolve(boolean aDebug, State aSuccessState, State aFailureState)
    {
    IRequest toBeResolved;

    if (mResponse != null)
      {
      Object rep = mResponse.getRepresentation();
      if (rep != null && !(rep instanceof IResolution))
        {
        // The resolve request was answered with something other than a resolution
        Exception ex = Utils.createFormattedException("EX_BAD_RESOLVE_RESPONSE", "MSG_BAD_RESOLVE_RESPONSE", getKernel().getLogger(), mResolveScope);
        mResponse = Utils.generateExceptionResponse(mRequestToResolve, ex);
        mState = State.RESPONSE_READY;
        return;
        }
      IResolution lastResolution = (IResolution)rep;
      if (lastResolution != null && lastResolution.getEndpoint() != null)
        {
        // The depth of the level that resolved bounds this request's scope and is stored with the
        // resolution cache entry.
        int unresolvedScope = mResolveScope.getDepth();
          
        declareScope(unresolvedScope);

        mResolvedEndpoint     = lastResolution.getEndpoint();
        mResolvedEndpointId   = lastResolution.getEndpointIdentifier();
        mResolvedRequest      = RequestFactory.cloneWithScopeAndRequestor(mRequestToResolve, lastResolution.getScope(), this, mResolvedEndpointId);

        // Resolutions whose response meta is already expired are not cached.
        if (!mResponse.getMeta().getExpiry().isExpired(getScheduler().getApproximateTime()))
          {
          getKernel().getResolutionCache().putResolution(mRequestToResolve, this.getUnresolvedScope(), lastResolution);
          }

        mState = aSuccessState;
        mResolveDurableSpaces = null;
        mResolveExcludedSpaces = null;
        return;
        }
      // No endpoint resolved, so move up the resolve chain
      if (mResolveScope.isDurable())
        {
        mResolveDurableSpaces.add(mResolveScope.getSpace());
        }

      IRequestScopeLevel lastResolveScope = mResolveScope;
      mResolveScope = mResolveScope.getParent();
      ILogger logger = getKernel().getLogger();

      boolean earlyTerminate = (lastResolution != null);
      if (mResolveScope == null || earlyTerminate)
        {
        if (aDebug)
          {
          if (earlyTerminate)
            {
            mResolveDebug.add(logger.format("RESOLVE_STOP", new Object[0]));
            declareScope(lastResolveScope.getDepth());
            }
          else
            {
            mResolveDebug.add(logger.format("RESOLVE_NONE", new Object[0]));
            // An early stop declares the stopping level's own depth; exhausting the chain declares
            // one less than the last level's depth.
            declareScope(lastResolveScope.getDepth() - 1);
            }

          ResolutionFailureException rfe = new ResolutionFailureException(getKernel(), mRequestToResolve, mResolveDebug);
          // The failure response gets dependent expiry meta rather than the default expired meta.
          setExceptionResponse(rfe, MetaImpl.DEPENDENT_EXPIRY);

          IKernelListener kl = getKernel().getKernelListener();
          kl.resolutionFailure(getRootRequest(), mParent.getRequestIn(), mRequestIn, mResponse);
          }
        else
          {
          mResolveExcludedSpaces.clear();
          mResolveScope = mRequestToResolve.getRequestScope();
          mResolveDurableSpaces.clear();
          mResolveDebug = new TraceDebugCapture();
          mResponse = null;

          mResolveDebug.add(logger.format("RESOLVE_STARTING", new Object[] { mResolveScope.getSpace() }));
          }

        mState = aFailureState;
        return;
        }

      // Rebuild the scope for the parent so that durable spaces passed on the way up stay in the chain
      IRequestScopeLevel resolveScope = mResolveScope;

      // Wraps the parent level in the collected durable spaces, iterating backwards. For collected
      // [A, B] over parent P, this builds B over P and then A over that, giving the chain A, B, P.
      for (int i = mResolveDurableSpaces.size() - 1; i >= 0; i--)
        {
        resolveScope = RequestScopeLevelImpl.createDurableScopeLevel(mResolveDurableSpaces.get(i), resolveScope);
        }

      // Appended only when durable levels were added on top of the parent level.
      if (mResolveScope != resolveScope)
        {
        resolveScope = RequestScopeLevelImpl.appendScopeLevel(mResolveScope, resolveScope);
        }

      toBeResolved = RequestFactory.cloneWithScope(mRequestToResolve, resolveScope);

      if (aDebug)
        {
        mResolveDebug.add(logger.format("RESOLVE_PARENT", new Object[] { mResolveScope.getSpace() }));
        }
      }
    else
      {
      toBeResolved = mRequestToResolve;
      }

    IRequest request = RequestFactory.createResolveRequest(toBeResolved, mResolveExcludedSpaces, mResolveDebug, mRequestIn, this);

    // The resolve request goes to the space at the current scope level itself.
    declareRequestOut(request, mResolveScope.getSpace());
    }

  /**
   * Looks up the cache by the resolved request. The scope used is the smaller of the cached
   * resolved scope and this state's own: cached 2 and own 4 give 2. It is registered as an
   * additional unresolved scope for the incoming request's scope, and the meta is cloned only if
   * its scope differs.
   */
  private void statePrimaryTest()
    {
    boolean cache = mRequestIn.getHeaders().getValue("no-cache") == null;
    if (cache)
      {
      IResponse response = getKernel().getRepresentationCache().get(mResolvedRequest);
      if (response != null)
        {
        int scope = ((IInternalResponseMeta)response.getMeta()).getResolvedScope();
        scope = scope < getUnresolvedScope() ? scope : getUnresolvedScope();
        getKernel().getRepresentationCache().putAdditionalUnresolvedScope(mRequestIn.getRequestScope(), scope, mResolvedRequest);
        IInternalResponseMeta meta = (IInternalResponseMeta)response.getMeta();
        if(meta.getUnresolvedScope()!=scope) meta = IInternalResponseMeta.cloneWithScope(meta, scope);
        mResponse = new ResponseImpl(mRequestIn, response.getRepresentation(), meta);
        mFromCache = true;
        getKernel().getKernelListener().cacheHit(getRootRequest(), mParent.getRequestIn(), mRequestIn, mResponse);
        mState = State.RESPONSE_READY;
        }
      else
        {
        statePrimaryIssue();
        }
      }
    else
      {
      statePrimaryIssue();
      }
    }

  private void statePrimaryIssue()
    {
    // Thread-safe endpoints and verbs 128 and 256 are issued without a lock. Otherwise a failed
    // lock parks the state in PRIMARY_BUSY until releaseEndpoint requeues it as PRIMARY_RELEASED.
    if (mResolvedEndpoint.isThreadSafe() || 
        mResolvedRequest.getVerb() == 128 || 
        mResolvedRequest.getVerb() == 256 ||
        getScheduler().getLockedEndpoints().lock(mResolvedEndpoint, this))
      {
      mState = State.PRIMARY_PENDING;
      declareRequestOut(mResolvedRequest, mResolvedEndpoint);
      }
    else
      {
      mState = State.PRIMARY_BUSY;
      }

    // Set in both branches; stateResponseReady uses it as the representation cache key.
    mPrimaryRequest = mResolvedRequest;
    }

  private void statePrimaryReleased()
    {
    mState = State.PRIMARY_PENDING;
    declareRequestOut(mResolvedRequest, mResolvedEndpoint);
    }

  /**
   * Records the substate split point and enables caching. A null representation, or one assignable
   * to the requested class, is ready as is. Otherwise the endpoint response is reported with the
   * drained elapsed time, so the report at RESPONSE_READY covers only the transrept leg.
   */
  private void statePrimaryResponse()
    {
    mNeedsCache = true;
    mTransreptSubStateIndex = mSubStateIndex;

    Object rep = mResponse.getRepresentation();
    if (rep == null || mRequestIn.getRepresentationClass().isAssignableFrom(rep.getClass()))
      {
      mState = State.RESPONSE_READY;
      }
    else
      {
      long duration = getElapsedTime();

      getKernel().getKernelListener().endpointResponse(getRootRequest(), mRequestIn, (IEndpoint)mRequesteeOut, duration, mResponse);
      mState = State.TRANSREPT;
      }
    }

  private void stateTransrept()
    {
    // The transrept request wraps the current response and is resolved like any other request.
    IRequest req = RequestFactory.createTransreptRequest(mRequestIn, mResponse, this);

    initialiseResolve(req);
    mState = State.RESOLVE_TRANSREPT;
    }

  private void stateTransreptIssue()
    {
    // Unlike the primary issue, no verb exempts a transrept from the lock.
    if (mResolvedEndpoint.isThreadSafe() || getScheduler().getLockedEndpoints().lock(mResolvedEndpoint, this))
      {
      mState = State.TRANSREPT_PENDING;
      declareRequestOut(mResolvedRequest, mResolvedEndpoint);
      }
    else
      {
      mState = State.TRANSREPT_BUSY;
      }
    }

  private void stateTransreptReleased()
    {
    mState = State.TRANSREPT_PENDING;
    declareRequestOut(mResolvedRequest, mResolvedEndpoint);
    }

  private void stateResolveDirect()
    {
    // Argument 2 being present turns on debug. The capture is created once because this state
    // repeats for each resolve pass.
    boolean debug = mRequestIn.getValue(2) != null;
    if(debug && mResolveDebug == null)
      {
      mResolveDebug = new TraceDebugCapture();
      // create a debug start up capture...
      IRequest toResolve = (IRequest)mRequestIn.getValue(0);
      mResolveDebug.add(getKernel().getLogger().format("RESOLVE_STARTING", new Object[] { toResolve.getRequestScope().getSpace() }));
      }
    stateResolve(debug, State.RESOLVE_DIRECT_COMPLETE, State.RESOLVE_DIRECT_COMPLETE);
    }


  /**
   * Copies the trace into the caller's capture. A resolution failure, or no response at all,
   * becomes a null representation with expired meta rather than an exception.
   */
  private void stateResolveComplete()
    {
    TraceDebugCapture debug = (TraceDebugCapture)mRequestIn.getValue(2);
    if(debug != null)
      {
      debug.cloneFrom(mResolveDebug);
      }
    if(mResponse == null || mResponse.getRepresentation() instanceof RequestFrameException
        && ((RequestFrameException)mResponse.getRepresentation()).getCause() instanceof ResolutionFailureException)
      {
      mResponse = new ResponseImpl(mRequestIn, null, MetaImpl.EXPIRED);
      }
    mState = State.RESPONSE_READY;
    }

  /**
   * Builds fresh meta unless the response came from the cache, then caches the response under
   * mPrimaryRequest when the primary endpoint produced it. The state becomes CLEANUP before the
   * requestor is called, so isComplete already reports true during that call. The parent's timer
   * is resumed only for asynchronous requestors. The meta is kept in mResponseMeta for parents
   * that merge it.
   */
  void stateResponseReady()
    {
    if (!mFromCache)
      {
      IInternalResponseMeta meta;
      IRequestState[] states = mSubStates;

      if (states != null)
        {
        meta = generateResponseMeta(states);
        }
      else
        {
        // Fallback for when the substates array has already been nulled: always expired, with no
        // scope, cost or determinants.
        meta = new InternalResponseMeta(ExpiryFactory.getAlwaysExpired(), mResponse.getMeta().getUserMetaData(), 0, 0, 0, 0, IInternalResponseMeta.NONE,0, EMPTY_EXPIRY_ARRAY);
        }

      mResponse = new ResponseImpl(mRequestIn, mResponse.getRepresentation(), meta);

      if (mRequestIn.getVerb() != 128 && mRequesteeOut instanceof IEndpoint)
        {
        getKernel().getKernelListener().endpointResponse(getRootRequest(), mRequestIn, (IEndpoint)mRequesteeOut, getElapsedTime(), mResponse);
        }
      }

    if (mNeedsCache)
      {
      boolean cache = mRequestIn.getHeaders().getValue("no-cache") == null;
      if (cache)
        {
        getKernel().getRepresentationCache().put(mResponse, mPrimaryRequest);
        }
      }

    mParent.declareSubrequestResponse(this);

    IRequestor requestor = mRequestIn.getRequestor();
    mState = State.CLEANUP;

    if (!(requestor instanceof SynchronousRequestee))
      {
      mParent.resumeTimer();
      
      IRequest parent = mRequestIn.getParent();
      if (parent != null)
    	 {
    	 ClassLoader cl = parent.getRequestScope().getSpace().getClassLoader();
    	 if (cl != null)
    		 Thread.currentThread().setContextClassLoader(cl);
    	 }
      }

    mResponseMeta = mResponse.getMeta();
    requestor.onResponse(mResponse);

    mResponse = null;
    }

  /**
   * Drops the working references. The null substates array also stops any further
   * declareSubrequestIssue recording.
   */
  private void stateCleanup()
    {
    mSubStates = null;
    mExpiryDeterminants = null;
    mPrimaryRequest = null;
    mPrimaryResponse = null;
    mRequestToResolve = null;
    mResolveDebug = null;
    mResolvedEndpoint = null;
    mResolvedRequest = null;
    mResolveDurableSpaces = null;
    mResolveExcludedSpaces = null;
    mResolveScope = null;
    mResponse = null;
    mState = State.COMPLETE;
    }
    
  /**
   * Orders dependencies as follows: additional dependencies from the primary response, completed
   * substates up to the split point, later substates, then additional dependencies from a
   * transrept response. Costs, scopes and expiries are then merged over that list; maxExpiries and
   * maxCosts only size the identity sets.
   */
  private IInternalResponseMeta generateResponseMeta(IRequestState[] aStates)
    {
    IExpiry expiryOut;
    int subStateCount = mSubStateIndex;
    int maxExpiries = 1;
    int maxCosts = 0;
    int transreptSubStateIndex = 0;

    List<IRequestState> substates = new ArrayList<IRequestState>(subStateCount);

    // Add injected AD dependencies as additional sub states, so that they
    // are considered via normal dependency expiry and costing mechanisms...
    if (mPrimaryResponse != null)
      {
      IRequestResponseFields usermeta = mPrimaryResponse.getMeta().getUserMetaData();
      @SuppressWarnings("unchecked")
      List<IResponse> additionalDependencies = (List<IResponse>)(usermeta.getValue("ad"));
      if (additionalDependencies != null)
        {
        for (int i = 0; i < additionalDependencies.size(); i++)
          {
          IResponse response = additionalDependencies.get(i);
          IRequestState state = new AdditionalDependencyState(response);
          substates.add(state);
          maxExpiries += state.getResponseMeta().getExpiryDeterminants().length;
          maxCosts += 1 + state.getResponseMeta().getCostDeterminants().length;
          }
        // The list in the primary response's user meta is emptied once it has been turned into
        // states.
        additionalDependencies.clear();
        }
      }

    transreptSubStateIndex = substates.size();
    
    for (int i = 0; i < subStateCount; i++)
      {
      IRequestState state = aStates[i];

      if (state.isComplete())
        {
        substates.add(state);
        IInternalResponseMeta meta = state.getResponseMeta();
        maxExpiries += meta.getExpiryDeterminants().length;
        maxCosts += 1 + meta.getCostDeterminantsLength();
        }
        
      // With mTransreptSubStateIndex 3, the split is taken after the third recorded substate, so
      // substates 0 to 2 count toward the primary expiry. An index of 0 never matches, which
      // leaves the split right after the primary additional dependencies.
      if(i+1 == mTransreptSubStateIndex)
        {
        // remember where the transrept substates start to emerge
        transreptSubStateIndex = substates.size();
        }
      }
   
    if(mResponse != mPrimaryResponse)
      {
      // If there is an independent transrept path then the response may contain AD fields we should also add these in here
      IRequestResponseFields usermeta = mResponse.getMeta().getUserMetaData();
      @SuppressWarnings("unchecked")
      List<IResponse> additionalDependencies = (List<IResponse>)(usermeta.getValue("ad"));
      if (additionalDependencies != null)
        {
        for (int i = 0; i < additionalDependencies.size(); i++)
          {
          IResponse response = additionalDependencies.get(i);
          IRequestState state = new AdditionalDependencyState(response);
          substates.add(state);
          maxExpiries += state.getResponseMeta().getExpiryDeterminants().length;
          maxCosts += 1 + state.getResponseMeta().getCostDeterminantsLength();
          }
        }
      }
   
    int localCost = getTotalTime();
    int costThreshold = (int)getKernel().getTimer().getRelativeTimeDivisor();
    
    MetaIdentitySet ourCostDeterminants = new MetaIdentitySet(maxCosts);

    int resolvedScope = Integer.MAX_VALUE;
    
    for (IRequestState state : substates)
      {
      IInternalResponseMeta meta = state.getResponseMeta();

      int cost = meta.getLocalCost();

      // Costs above the timer divisor stay as separate determinants, while smaller ones fold into
      // localCost. With a threshold of 1000, a cost of 1500 is kept and a cost of 200 is added.
      if (cost > costThreshold)
        {
        ourCostDeterminants.add(meta);
        }
      else
        {
        localCost += cost;
        }

      IInternalResponseMeta[] costDeterminants = meta.getCostDeterminants();
      int costDeterminantsLength = meta.getCostDeterminantsLength();
      for (int i = 0; i < costDeterminantsLength; i++)
        {
        ourCostDeterminants.add(costDeterminants[i]);
        }

      int scope = meta.getUnresolvedScope();

      if (scope < resolvedScope)
        {
        resolvedScope = scope;
        }
      }

    // The unresolved scope is the smaller of the substates' minimum and this state's own declared
    // scope.
    int unresolvedScope = resolvedScope < mScope ? resolvedScope : mScope;

    long now = getScheduler().getApproximateTime();

    if(mIgnoreDependencies)
      {
      expiryOut = ExpiryFactory.getAlwaysExpired();
      mExpiryDeterminants = EXPIRED_EXPIRY_ARRAY;
      }
    else
      {
      if(mPrimaryResponse != null)
        {
        IExpiry primaryExpiry = mPrimaryResponse.getMeta().getExpiry();
        
        // Only expiries that track dependencies merge the primary-side substate determinants; any
        // other expiry is its own sole determinant.
        if (ExpiryFactory.tracksDependencies(primaryExpiry))
          {
          IExpiry[] primaryDeterminants;
          
          if(transreptSubStateIndex > 0)
            {
            primaryDeterminants = mergeSubStateExpiry(0, transreptSubStateIndex, maxExpiries, substates).getAsArray();
            }
          else
            {
            primaryDeterminants = EMPTY_EXPIRY_ARRAY;
            }
          
          expiryOut = rationalizeDependencyExpiry(primaryExpiry, primaryDeterminants);
          }
        else
          {
          expiryOut = primaryExpiry;
          mExpiryDeterminants = new IExpiry[] {expiryOut};
          }
        }
      else
        {
        expiryOut = ExpiryFactory.getNeverExpired();
        mExpiryDeterminants = EMPTY_EXPIRY_ARRAY;
        }
      
      if(mResponse != mPrimaryResponse)
        {
        IExpiry transreptExpiry = mResponse.getMeta().getExpiry();
        
        // A tracking transrept expiry merges the transrept-side determinants with those already
        // gathered for the primary.
        if (ExpiryFactory.tracksDependencies(transreptExpiry))
          {
          IExpiry[] transreptDeterminants;
          
          if(transreptSubStateIndex < substates.size())
            {
            ExpiryIdentitySet transreptDeterminantsSet = mergeSubStateExpiry(transreptSubStateIndex, substates.size(), maxExpiries, substates);
            // Merge in the determinants already gathered for the primary response
            for (int i = 0; i < mExpiryDeterminants.length; i++) 
              {
              transreptDeterminantsSet.add(mExpiryDeterminants[i]);
              }
            transreptDeterminants = transreptDeterminantsSet.getAsArray();
            }
          else
            {
            transreptDeterminants = mExpiryDeterminants;
            }
          
          expiryOut = rationalizeDependencyExpiry(transreptExpiry, transreptDeterminants);
          }
        else
          {
          expiryOut = transreptExpiry;
          mExpiryDeterminants = new IExpiry[] {expiryOut};
          }
        }
      
      // A non-type-0 result that has already expired is replaced by the always-expired form.
      if (ExpiryFactory.getType(expiryOut) != 0)
        {
        // if we are in the past, put us in the past...
        if (expiryOut.isExpired(now))
          {
          expiryOut = ExpiryFactory.getAlwaysExpired();
          mExpiryDeterminants = EXPIRED_EXPIRY_ARRAY;
          }
        }
      }

    // mixin the costs...
    int totalCost = localCost + ourCostDeterminants.getTotalCost();
    // totalCost adds the summed cost of the kept determinants to the folded local cost.
    IInternalResponseMeta result = new InternalResponseMeta(expiryOut, mResponse.getMeta().getUserMetaData(), unresolvedScope, resolvedScope, localCost, totalCost, ourCostDeterminants.getAsArray(), ourCostDeterminants.size(), mExpiryDeterminants);
    return result;
    }

  /**
   * Combines an expiry with dependency determinants according to its type, and as a side effect
   * sets mExpiryDeterminants. Type 3 with no determinants becomes never expired. Type 3 with one
   * type-0 determinant becomes always expired. For types other than 3, the combined result is its
   * own sole determinant.
   */
  private IExpiry rationalizeDependencyExpiry(IExpiry aExpiryIn, IExpiry[] aDeterminants)
    {
    IExpiry result;
    IExpiry[] determinants = null;
    int typeIn = ExpiryFactory.getType(aExpiryIn);

    if (aDeterminants.length == 0 && typeIn == 3)
      {
      result = ExpiryFactory.getNeverExpired();
      determinants = EMPTY_EXPIRY_ARRAY;
      }
    else if (aDeterminants.length == 1 && typeIn == 3 && ExpiryFactory.getType(aDeterminants[0]) == 0)
      {
      result = ExpiryFactory.getAlwaysExpired();
      determinants = EXPIRED_EXPIRY_ARRAY;
      }
    else
      {
      switch (typeIn)
        {
        case 7:
          if (aDeterminants.length > 0)
            {
            result = ExpiryFactory.getMinFunctionDependentExpiry(ExpiryFactory.getFunction(aExpiryIn), aDeterminants);
            }
          else
            {
            result = ExpiryFactory.getFunction(aExpiryIn);
            }
          break;

        case 3:
          result = ExpiryFactory.getDependentExpiry(aDeterminants);
          determinants = aDeterminants;
          break;

        case 4:
          result = ExpiryFactory.getMinConstantDependentExpiry(ExpiryFactory.getTime(aExpiryIn), aDeterminants);
          break;

        case 5:
          result = ExpiryFactory.getMaxConstantDependentExpiry(ExpiryFactory.getTime(aExpiryIn), aDeterminants);
          break;

        default:
          result = ExpiryFactory.getAlwaysExpired();
        }

      if (determinants == null)
        {
        determinants = new IExpiry[] { result };
        }
      }

    mExpiryDeterminants = determinants;
    return result;
    }

  /**
   * Collects determinants from the substates in the range, scanning each list from its end. Types
   * 2 and 3 are skipped. A type 0 empties the set, keeps only itself, and stops that substate's
   * list, though later substates still add theirs.
   */
  private static ExpiryIdentitySet mergeSubStateExpiry(int startIndex, int endIndex, int maxExpiries, List<IRequestState> aStates)
    {
    ExpiryIdentitySet determinantsSet;   
    
    determinantsSet = new ExpiryIdentitySet(maxExpiries);
   
    
  for (int i = startIndex; i < endIndex; i++)
    {
    IRequestState state = aStates.get(i);
    IExpiry[] expiryDeterminants = state.getResponseMeta().getExpiryDeterminants();
    for (int j = expiryDeterminants.length - 1; j >= 0 ; j--)
      {
      IExpiry expiryDeterminant = expiryDeterminants[j];

      int type = ExpiryFactory.getType(expiryDeterminant);
      if (type == 2 || type == 3)
        {
        continue;
        }
      else if (type == 0)
        {
        determinantsSet.clear();
        determinantsSet.add(expiryDeterminant);
        break;
        }
      determinantsSet.add(expiryDeterminant);
      }
    }

    return determinantsSet;
    }
  }
