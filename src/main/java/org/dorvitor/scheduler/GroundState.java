/*
 * Keeps the set of root states that are currently active, and is the parent each root is built
 * with. A root enters the set when its issue is declared and leaves when its response is declared;
 * the other request-state methods return null or false, or do nothing.
 */
package org.dorvitor.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.dorvitor.request.IRequest;

/**
 * Dummy ground state for the scheduler.
 *
 */
public class GroundState implements IRequestState {
	public GroundState () {
		// The concurrent map is used as a set, with the same root as key and value, so
		// declarations from different threads need no extra locking.
		mRootStates = new ConcurrentHashMap<RootState,RootState>();
	}
	
	public RootState getRoot() {
		return null;
	}
	
	public void processRequest() {
	}

	public boolean isComplete() {
		return false;
	}
	
	public void declareSubrequestIssue(IRequestState aSubstate) {
		// The cast throws ClassCastException for any state that is not a RootState.
		RootState rs = (RootState)aSubstate;
		mRootStates.put(rs,rs);
	}
	
	public void declareSubrequestResponse(IRequestState aSubstate) {
		RootState rs = (RootState)aSubstate;
		mRootStates.remove(rs);
	}
	
	public List<RootState> getRoots() {
		List<RootState> result = new ArrayList<RootState>(mRootStates.keySet());
		return result;
	}
	
	public int countRootRequests() {
		return mRootStates.size();
	}
	
    public IRequest getRequestIn() {
    	return null;
    }
    
    public void resumeTimer() {
    	
    }
    
    public IInternalResponseMeta getResponseMeta()
    {
    	return null;
    }
    
	private ConcurrentHashMap<RootState,RootState> mRootStates;

	public IRequestState getParent() {
		return null;
	}
}
