/*
 * Checks scheduler control: external requests and the monitor, holding external requests while the
 * kernel is in state 3, waiting for or forcing out live root requests when the state changes,
 * killing one root state, and profile thread states taking threads. start() registers hi, hold
 * (not thread-safe, passes requests to held without answering) and block, then starts the kernel
 * with a given thread count. Handlers hand requests to the test through held, call() reports
 * exceptions of synchronous calls through sync, and the monitor records each external request's
 * tag in seen. stop() opens gate and brings the kernel down from whatever state the test left.
 */
package org.dorvitor;

import static org.junit.Assert.*;

import java.util.*;
import java.util.concurrent.*;

import org.dorvitor.TestKit.*;
import org.dorvitor.container.impl.*;
import org.dorvitor.request.IRequest;
import org.dorvitor.scheduler.*;
import org.dorvitor.urii.ISpace;
import org.dorvitor.urii.impl.DorviTorException;
import org.junit.*;

public class SchedulerControlTest {
	final Space space = new Space("s", 1);
	final Config config = new Config();
	final Logger logger = new Logger();
	final BlockingQueue<IRequest> held = new LinkedBlockingQueue<>();
	final BlockingQueue<Object> sync = new LinkedBlockingQueue<>();
	/**
	 * Receives the answers to the "hi" subrequests that block issues.
	 */
	final Capture subs = new Capture();
	final CountDownLatch gate = new CountDownLatch(1);
	/**
	 * Copy-on-write, since the monitor adds to it on kernel threads.
	 */
	final List<Object> seen = new CopyOnWriteArrayList<>();
	final Endpoint hold = new Endpoint(false, held::add);
	Kernel k;
	Scheduler s;

	void start(int aThreads) throws Exception {
		space.endpoints.put("hi", new Endpoint(true, r -> TestKit.answer(r, "hi")));
		space.endpoints.put("hold", hold);
		// Not thread-safe: issues an async "hi" subrequest, passes itself to held, then blocks up
		// to five seconds on gate without answering.
		space.endpoints.put("block", new Endpoint(false, r -> {
			k.onAsyncRequest(TestKit.request(1, "hi", String.class, subs, r, space));
			held.add(r);
			try { gate.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { }
		}));
		// putIfAbsent, so a test can set its own timeout before calling start.
		config.values.putIfAbsent("dorvitor.scheduler.thread.timeout", "300");
		config.values.put("dorvitor.scheduler.threads", "" + aThreads);
		k = TestKit.start(config, logger, space);
		s = k.getScheduler();
		k.setMonitor(new NullKernelListener() {
			public void externalRequest(IRequest r, Object t, ISpace sp) { seen.add(t); }
		});
	}

	@After
	public void stop() {
		gate.countDown();
		// Only the steps 2 to 3 and 3 to 0 are taken, so a kernel the test already stopped is left
		// as it is.
		if (k.getState() == 2) k.setState(3);
		if (k.getState() == 3) k.setState(0);
	}

	IRequest req(String aId, Capture c) { return TestKit.request(1, aId, String.class, c, null, space); }

	static String id(Object e) {
		// Errors may arrive wrapped in RequestFrameException; the cause then carries the id.
		return ((DorviTorException)(e instanceof RequestFrameException ? ((Exception)e).getCause() : e)).getId();
	}

	static <T> T next(BlockingQueue<T> q) throws Exception { return q.poll(5, TimeUnit.SECONDS); }

	static Object rep(Capture c) throws Exception { return c.take().getRepresentation(); }

	static Thread run(Runnable r) { Thread t = new Thread(r); t.start(); return t; }

	Thread external(Object t, Capture c) { return run(() -> k.onAsyncExternalRequest(req("hi", c), t, space)); }

	Thread call(Callable<?> r) {
		return run(() -> { try { r.call(); } catch (Exception e) { sync.add(e); } });
	}

	static void await(Callable<Boolean> c) throws Exception {
		// Fails the assertion after 500 checks 10 ms apart, about five seconds.
		for (int i = 0; !c.call(); i++) {
			assertTrue(i < 500);
			Thread.sleep(10);
		}
	}

	static void await(Thread t, Thread.State aState) throws Exception { await(() -> t.getState() == aState); }

	@Test
	public void externalRequestsTellTheMonitorAndRun() throws Exception {
		start(4);
		Capture c = new Capture();
		k.onAsyncExternalRequest(req("hi", c), "a", space);
		assertEquals("hi", rep(c));
		assertEquals("hi", k.synchronousExternalRequest(req("hi", null), "s", space).getRepresentation());
		// The monitor sees the tag passed with each external request, in call order.
		assertEquals(List.of("a", "s"), seen);
	}

	@Test
	public void pausedKernelHoldsExternalRequestsUntilResumedOrInterrupted() throws Exception {
		start(4);
		k.setState(3);
		// Internal requests are still served in state 3.
		assertEquals("hi", k.synchronousRequest(req("hi", null)).getRepresentation());
		Capture a = new Capture(), b = new Capture();
		// Each external caller blocks (WAITING) instead of being answered.
		for (Thread t : new Thread[] { external("A", a), external("B", b),
				call(() -> k.synchronousExternalRequest(req("hi", null), "A", space)) })
			await(t, Thread.State.WAITING);
		// Interrupting tag A fails both A calls with EX_NOT_ACCEPTING_REQUESTS, while B keeps
		// waiting.
		k.interruptExternalRequests("A");
		assertEquals("EX_NOT_ACCEPTING_REQUESTS", id(rep(a)));
		assertEquals("EX_NOT_ACCEPTING_REQUESTS", id(next(sync)));
		// A new A request made after the interrupt waits again.
		await(external("A", a), Thread.State.WAITING);
		// No held request has reached the monitor or been answered yet.
		assertTrue(seen.isEmpty() && b.responses.isEmpty());
		k.setState(0);
		k.setState(1);
		k.setState(2);
		assertEquals("hi", rep(b));
		assertEquals("hi", rep(a));
		// Compared as a set, since the two waiting requests may run in either order.
		assertEquals(Set.of("A", "B"), new HashSet<>(seen));
	}

	@Test
	public void pauseAndStopWaitForLiveRootRequests() throws Exception {
		// A long thread timeout, so the state change waits instead of forcing.
		config.values.put("dorvitor.scheduler.thread.timeout", "5000");
		start(4);
		Thread main = Thread.currentThread();
		for (int state : new int[] { 3, 0 }) {
			Capture c = new Capture();
			k.onAsyncRequest(req("hold", c));
			IRequest r = next(held);
			assertTrue(s.hasPendingRequests());
			// Answers the held request only once the main thread is timed-waiting, which here
			// means inside setState.
			run(() -> {
				try { await(main, Thread.State.TIMED_WAITING); } catch (Exception e) { }
				TestKit.answer(r, "late");
			});
			k.setState(state);
			assertFalse(s.hasPendingRequests());
			assertEquals("late", rep(c));
		}
		// Neither state change had to force the stop.
		assertFalse(logger.keys.contains("KERNEL_STOPPED_FORCE"));
	}

	@Test
	public void forcedStopClearsTheTablesAndKillsEveryLiveRoot() throws Exception {
		// One thread: the first block occupies it, so its hi subrequest and the second block
		// cannot run.
		start(1);
		Capture a = new Capture();
		k.onAsyncRequest(req("block", a));
		next(held);
		call(() -> k.synchronousRequest(req("block", null)));
		await(() -> s.getLockedEndpoints().dump().size() == 2);
		ProfileThreadState p = new ProfileThreadState();
		p.release();
		// Adds a released profile state so the request table holds two entries.
		s.getRequestTable().put(p);
		assertEquals(2, s.getRequestTable().dump().length);
		// With gate still closed the live roots cannot finish, and the test expects a forced stop.
		k.setState(3);
		assertTrue(logger.keys.contains("KERNEL_STOPPED_FORCE"));
		assertEquals("EX_KILLED", id(rep(a)));
		assertEquals("EX_KILLED", id(next(sync)));
		assertEquals(0, s.getLockedEndpoints().dump().size());
		assertFalse(s.hasPendingRequests());
		// The kernel still serves new requests afterwards, while the killed block's hi subrequest
		// was never answered.
		k.onAsyncRequest(req("hi", a));
		assertEquals("hi", rep(a));
		assertTrue(subs.responses.isEmpty());
	}

	@Test
	public void callerListsDumpsAndKillsOneLiveRequest() throws Exception {
		start(4);
		Capture a = new Capture(), b = new Capture();
		k.onAsyncRequest(req("hold", a));
		next(held);
		k.onAsyncRequest(req("hold", b));
		await(() -> s.getLockedEndpoints().dump().size() == 2);
		// Both hold requests count as roots, one in the handler and one waiting on the lock.
		assertEquals(2, s.getGroundState().getRoots().size());
		// The first locked state for hold belongs to request a.
		RootState ra = (RootState)s.getLockedEndpoints().dump().get(hold).get(0);
		assertSame(a, ra.getRequestIn().getRequestor());
		// Killing a's root state answers a with the given id and lets b's request into hold.
		ra.kill("EX_GONE");
		assertEquals("EX_GONE", id(rep(a)));
		TestKit.answer(next(held), "hi");
		assertEquals("hi", rep(b));
		assertFalse(s.hasPendingRequests());
		assertEquals(0, s.getLockedEndpoints().dump().size());
	}

	@Test
	public void profileStateRunsOnePassPerWorkThenFreesItsThread() throws Exception {
		// One thread, which the profile state takes over.
		start(1);
		ProfileThreadState p = new ProfileThreadState();
		s.getRequestTable().put(p);
		p.work();
		p.waitForWork();
		// The long result of 40000 × 39999 × 39998 / 6 is narrowed to int, so the expected value
		// is its low 32 bits.
		assertEquals((int)(40000L * 39999 * 39998 / 6), p.mK);
		Capture c = new Capture();
		k.onAsyncRequest(req("hi", c));
		// The only thread is held by p, so hi gets no answer within 200 ms.
		assertNull(c.responses.poll(200, TimeUnit.MILLISECONDS));
		ProfileThreadState q = new ProfileThreadState();
		q.release();
		s.getRequestTable().put(q);
		assertEquals(2, s.getRequestTable().dump().length);
		// Releasing p frees the thread and hi is answered.
		p.release();
		assertEquals("hi", rep(c));
	}
}
