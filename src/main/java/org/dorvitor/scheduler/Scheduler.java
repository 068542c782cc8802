package org.dorvitor.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.dorvitor.container.impl.Kernel;
import org.dorvitor.request.IRequest;
import org.dorvitor.request.IRequestor;
import org.dorvitor.request.IResponse;
import org.dorvitor.request.impl.RequestFactory;
import org.dorvitor.urii.IDorviTorException;
import org.dorvitor.util.SynchronousRequestee;
import org.dorvitor.util.Utils;

/**
 * Runs request states on worker threads taken from the request table.
 *
 * This class is thread safe.
 */
public class Scheduler {
	/**
	 * Requests deeper than this are answered with StackOverflowException.
	 */
	public static final int MAX_DEPTH = 64;

	private final Kernel mKernel;
	private final GroundState mGroundState = new GroundState();
	private final PriorityRequestTable mRequestTable = new PriorityRequestTable();
	private final LockedEndpointTable mLockedEndpoints = new LockedEndpointTable();
	private final List<Thread> mWorkers = new ArrayList<Thread>();
	/**
	 * Counts starts and stops; a worker runs while it holds the current value.
	 */
	private volatile int mRun;

	public Scheduler(Kernel aKernel) {
		mKernel = aKernel;
	}

	public Kernel getKernel() {
		return mKernel;
	}

	/**
	 * Starts "dorvitor.scheduler.threads" worker threads (4 by default) in aGroup.
	 */
	public void start(ThreadGroup aGroup) {
		int count = mKernel.getConfiguration().getInt("dorvitor.scheduler.threads", 4);
		synchronized (mWorkers) {
			// Both the increment and the spawning happen under the mWorkers lock. A second start
			// therefore retires the workers of the first, which leave once they next check mRun.
			final int run = ++mRun;
			for (int i = 0; i < count; i++) {
				Thread thread = new Thread(aGroup, new Runnable() {
					public void run() {
						work(run);
					}
				}, "DorviTor scheduler " + run + "." + i);
				// Daemon workers do not keep the JVM running once other threads end.
				thread.setDaemon(true);
				mWorkers.add(thread);
				thread.start();
			}
		}
	}

	private void work(int aRun) {
		try {
			// A worker blocked in take only sees that mRun has moved on when take returns or
			// throws.
			while (aRun == mRun) {
				IRequestState state;
				try {
					state = mRequestTable.take();
				} catch (InterruptedException e) {
					break;
				}
				// An exception thrown from here also ends this worker. The finally block still
				// removes it from mWorkers.
				state.processRequest();
			}
		} finally {
			// This runs on every exit, so isStopped turns true once the last worker has left.
			synchronized (mWorkers) {
				mWorkers.remove(Thread.currentThread());
			}
		}
	}

	/**
	 * A graceful stop lets each worker finish its state and leave. A forced one also ends every
	 * live root request: its states leave both tables and it is killed, so its requestor is
	 * answered; the workers are then given up.
	 */
	public void stop(boolean aForce) {
		// The count is bumped first, so each worker leaves at its next loop check.
		mRun++;
		mRequestTable.interrupt();
		if (aForce) {
			for (RootState root : mGroundState.getRoots()) {
				// Both tables are cleared before the kill, so the root's queued states are gone by
				// the time its requestor is answered.
				mRequestTable.clear(root);
				mLockedEndpoints.clear(root);
				root.kill("EX_KILLED");
			}
			synchronized (mWorkers) {
				// Clearing the list makes isStopped true at once, even while threads still run.
				// Their own removal then finds nothing.
				mWorkers.clear();
			}
		}
	}

	public boolean isStopped() {
		synchronized (mWorkers) {
			return mWorkers.isEmpty();
		}
	}

	/**
	 * True while a root request is live.
	 */
	public boolean hasPendingRequests() {
		return mGroundState.countRootRequests() > 0;
	}

	public void onAsyncRequest(IRequest aRequest) {
		RequestState state = createState(aRequest);
		if (state != null) {
			mRequestTable.put(state);
		}
	}

	/**
	 * Runs the request on the calling thread as far as it goes, then waits for its response. An
	 * exception representation is thrown.
	 */
	public IResponse synchronousRequest(IRequest aRequest) throws IDorviTorException {
		SynchronousRequestee requestee = new SynchronousRequestee();
		// The clone keeps the scope and endpoint but swaps in the requestee, so the response comes
		// back to this thread.
		IRequest request = RequestFactory.cloneWithScopeAndRequestor(aRequest, aRequest.getRequestScope(), requestee, aRequest.getEndpointIdentifier());
		RequestState state = createState(request);
		// When the state is null, the depth limit has already answered the requestee.
		if (state != null) {
			state.processRequest();
		}
		IResponse response;
		try {
			response = requestee.getResponse();
		} catch (InterruptedException e) {
			// The interrupt flag is restored before the failure is reported.
			Thread.currentThread().interrupt();
			throw Utils.generateException(mKernel, "EX_NOT_ACCEPTING_REQUESTS", e);
		}
		// createState paused the parent's timer when it declared this substate, so it is resumed
		// once the answer is in.
		RequestState parent = getParentState(request);
		if (parent != null) {
			parent.resumeTimer();
		}
		Object rep = response.getRepresentation();
		if (rep instanceof IDorviTorException) {
			throw (IDorviTorException)rep;
		}
		if (rep instanceof Error) {
			throw (Error)rep;
		}
		return response;
	}

	/**
	 * A request without a parent state becomes a root declared to the ground state, else a
	 * substate declared to its parent. A request deeper than MAX_DEPTH is answered at once and
	 * null is returned.
	 */
	private RequestState createState(IRequest aRequest) {
		RequestState parent = getParentState(aRequest);
		if (parent == null) {
			RootState root = new RootState(this, aRequest, aRequest);
			mGroundState.declareSubrequestIssue(root);
			return root;
		}
		RequestState state = new RequestState(parent, aRequest);
		// The depth is 1 for the new state plus one per state on the parent's chain. With a parent
		// whose getParent is null, the depth is 2.
		int depth = 1;
		for (IRequestState rs = parent; rs != null; rs = rs.getParent()) {
			depth++;
		}
		// An over-deep state is never declared, and its parent's timer is not paused.
		if (depth > MAX_DEPTH) {
			StackOverflowException soe = new StackOverflowException(mKernel.getLogger(), MAX_DEPTH, state);
			aRequest.getRequestor().onResponse(Utils.generateExceptionResponse(aRequest, soe));
			return null;
		}
		parent.declareSubrequestIssue(state);
		parent.pauseTimer();
		return state;
	}

	/**
	 * The state whose endpoint issued aRequest: the requestor of its parent request, or null.
	 */
	public RequestState getParentState(IRequest aRequest) {
		IRequest parent = aRequest.getParent();
		if (parent != null) {
			IRequestor requestor = parent.getRequestor();
			// Any other requestor, such as a SynchronousRequestee, means the request has no parent
			// state and becomes a root.
			if (requestor instanceof RequestState) {
				return (RequestState)requestor;
			}
		}
		return null;
	}

	public GroundState getGroundState() {
		return mGroundState;
	}

	public PriorityRequestTable getRequestTable() {
		return mRequestTable;
	}

	public LockedEndpointTable getLockedEndpoints() {
		return mLockedEndpoints;
	}

	/**
	 * The kernel timer's relative time.
	 */
	public long getRelativeTime() {
		return mKernel.getTimer().getRelativeTime();
	}

	/**
	 * Absolute time in milliseconds.
	 */
	public long getAbsoluteTime() {
		return System.currentTimeMillis();
	}

	/**
	 * Absolute time in milliseconds, as expiries are checked against.
	 */
	public long getApproximateTime() {
		return System.currentTimeMillis();
	}
}
