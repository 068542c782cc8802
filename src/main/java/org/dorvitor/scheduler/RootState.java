/*
 * Request state at the bottom of a processing stack: it is its own root, reports no parent and
 * gets a sequential id shared across the process.
 */
package org.dorvitor.scheduler;

import java.util.concurrent.atomic.AtomicLong;

import org.dorvitor.request.IRequest;

/**
 * A request slate for the root of a processing stack
 *
 */
public class RootState extends RequestState {
	public RootState(Scheduler aScheduler, IRequest aRequestIn, IRequest aRootRequest) {
		// The scheduler's ground state is passed to the superclass as parent, although getParent
		// returns null.
		super(aScheduler.getGroundState(),aRequestIn);
		
		mRootRequest = aRootRequest;
		mRoot = this;
		mScheduler = aScheduler;
		mId = sId.getAndIncrement();
	}

	// a root state is its own root
	public RootState getRoot() {
		return this;
	}
	
    public IRequest getRootRequest() {
    	return mRootRequest;
    }
    
    public Scheduler getScheduler() {
    	return mScheduler;
    }
    
    public long getId() {
    	return mId;
    }
	
    public IRequestState getParent() {
    	return null;
	}
	
	private final IRequest mRootRequest;
	private final Scheduler mScheduler;
	private final long mId;
	
	/**
	 * Shared counter that starts at 0; getNextId reads the id the next root will get without using
	 * it up.
	 */
	private static AtomicLong sId = new AtomicLong();
	public static long getNextId() {
		return sId.get();
	}
}
