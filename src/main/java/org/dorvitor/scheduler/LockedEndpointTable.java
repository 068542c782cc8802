/*
 * Serialises request states per endpoint. For each endpoint it keeps a list in arrival order: the
 * first entry holds the lock and the rest wait behind it. lock appends a state and reports whether
 * it got the lock, unlock removes a state and names the next holder, and clear drops every state
 * of one root; one ReentrantLock guards the map for all of these and dump.
 */
package org.dorvitor.scheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.dorvitor.urii.IEndpoint;
import org.dorvitor.util.MultiMap;

/**
 * Endpoint lock table manages pipeline locks.
 * 
 * This class is thread safe.
 *
 */
public class LockedEndpointTable {
	private final Map<IEndpoint,List<RequestState>> mEndpointStates;
	private ReentrantLock mSyncLock=new ReentrantLock(false);
	
	public LockedEndpointTable() {
		mEndpointStates = new HashMap<IEndpoint,List<RequestState>>();
	}

	public boolean lock(IEndpoint aEndpoint, RequestState aState) {
		boolean acquiredLock;
		mSyncLock.lock();
		
		List<RequestState> states = mEndpointStates.get(aEndpoint);
		// No list means no holder, so the first state for an endpoint takes the lock at once;
		// later states are queued and get false.
		if (states == null) {
			acquiredLock = true;
			states = new ArrayList<RequestState>(4);
			states.add(aState);
			mEndpointStates.put(aEndpoint, states);
		} else {
			acquiredLock = false;
			states.add(aState);
		}
		
		mSyncLock.unlock();
		return acquiredLock;
	}
	
	public RequestState unlock(IEndpoint aEndpoint, RequestState aState) {
		RequestState unlocked = null;
		
		mSyncLock.lock();
			List<RequestState> states = mEndpointStates.get(aEndpoint);
			if (states != null) {
				int i = states.indexOf(aState);
				if (i >= 0) {
					states.remove(i);
				}
				int size = states.size();
				if (size == 0) {
					mEndpointStates.remove(aEndpoint);
				} else {
					// A successor is returned only when the removed state was the holder at index
					// 0. For example, from [A,B,C], unlocking A leaves [B,C] and returns B, while
					// unlocking C returns null. An unknown state gives index -1 and also returns
					// null.
					if (i == 0) {
						unlocked = states.get(0);
					}
				}
			}
		mSyncLock.unlock();
		return unlocked;
	}
	
	public MultiMap dump() {
		MultiMap result = new MultiMap(16,2);
		mSyncLock.lock();
		Iterator<RequestState> iter;
		for (Map.Entry<IEndpoint,List<RequestState>> e : mEndpointStates.entrySet()) {
			IEndpoint key = e.getKey();
			List<RequestState> v = e.getValue();
			
			for (iter = v.iterator(); iter.hasNext();) {
				RequestState ref = iter.next();
				result.put(key, ref);
			}
		}
		mSyncLock.unlock();
		return result;
	}

	public List<RequestState> clear(RootState aRoot) {
		List<RequestState> states = new ArrayList<RequestState>();
		mSyncLock.lock();
		for (Iterator<Map.Entry<IEndpoint,List<RequestState>>> entries = mEndpointStates.entrySet().iterator(); entries.hasNext();) {
			Map.Entry<IEndpoint,List<RequestState>> e = entries.next();
			IEndpoint key = e.getKey();
			List<RequestState> v = e.getValue();
			
			for (Iterator<RequestState> refs = v.iterator(); refs.hasNext();) {
				RequestState rs = refs.next();
				if (rs.getRoot() == aRoot) {
					states.add(rs);
					refs.remove();
				}
			}
			// Lists emptied by the removal are dropped, so a later lock on that endpoint succeeds
			// at once.
			if (v.size() == 0) {
				entries.remove();
			}
		}
		mSyncLock.unlock();
		return states;
	}
}
