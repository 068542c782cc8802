/*
 * Checks how the kernel evaluates requests: resolution through a scope, subrequests and their
 * states, locking of endpoints not marked thread-safe, priority order, conversion through a
 * space's transreptor, and direct resolve requests. Each test fills the space s with Endpoint
 * handlers, starts a fresh kernel k and drives it with TestKit requests. Answers arrive through
 * the shared Capture cap or through synchronousRequest, while handlers record the requests they
 * see in got. The After method stops k, so every test must assign it.
 */
package org.dorvitor;

import static org.junit.Assert.*;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.*;

import org.dorvitor.TestKit.*;
import org.dorvitor.container.impl.Kernel;
import org.dorvitor.request.*;
import org.dorvitor.request.impl.*;
import org.dorvitor.scheduler.*;
import org.dorvitor.urii.*;
import org.dorvitor.util.ExclusionSet;
import org.junit.*;

public class RequestEvaluationTest {
	Kernel k;
	Config c = new Config();
	Space s = new Space("s", 1);
	Capture cap = new Capture();
	/**
	 * Vector, since handlers add to it on kernel threads while the test thread reads it.
	 */
	List<IRequest> got = new Vector<>();

	/**
	 * Moves the kernel to state 3 and then to 0, the same order SchedulerControlTest.stop follows.
	 */
	@After
	public void stop() {
		k.setState(3);
		k.setState(0);
	}

	@Test
	public void resolutionWalksTheScopeKeepingDurableLevels() throws Exception {
		Space a = new Space("a", 1), b = new Space("b", 1);
		s.endpoints.put("x", new Endpoint(true, r -> { got.add(r); TestKit.answer(r, "x"); }));
		k = TestKit.start(c, new Logger(), a, b, s);
		// The scope is a (durable), then b, then s; the endpoint x exists only in s.
		IRequest in = new RequestImpl(1, new Id("x"), RequestScopeLevelImpl.createDurableScopeLevel(a, new RequestScopeLevelImpl(b, new RequestScopeLevelImpl(s, null))), cap, String.class, null, new RequestResponseFieldsImpl(1), new Object[0]);
		k.onAsyncRequest(in);
		assertEquals("x", cap.take().getRepresentation());
		// A product of 1 means a and b were each asked to resolve exactly once.
		assertEquals(1, a.resolves.size() * b.resolves.size());
		IRequest r = got.get(0);
		String seen = "";
		for (IRequestScopeLevel l = r.getRequestScope(); l != null; l = l.getParent()) seen += l.getSpace() + (l.isDurable() ? "* " : " ");
		// Worked trace: the endpoint sees s first, then the durable a marked with a star, then s
		// again; the non-durable b is gone.
		assertEquals("s a* s ", seen);
		assertEquals("ep:x", r.getEndpointIdentifier().toString());
		// The endpoint's requestor is the kernel's RequestState, which keeps the very request
		// object that was sent in.
		assertSame(in, ((RequestState)r.getRequestor()).getRequestIn());
	}

	@Test
	public void subrequestsAreSubstatesAndAnswerTheIssuer() throws Exception {
		// With one scheduler thread, the test expects the nested synchronous call in "sync" to
		// complete while its caller's handler is still running.
		c.values.put("dorvitor.scheduler.threads", "1");
		List<Boolean> sub = new Vector<>();
		s.endpoints.put("in", new Endpoint(true, r -> {
			RequestState st = (RequestState)r.getRequestor(), p = k.getScheduler().getParentState(r);
			sub.add(st.getParent() == p && p.getSubStates().contains(st));
			TestKit.answer(r, "in");
		}));
		// Passes its own requestor and itself as parent, so the answer of "in" goes straight back
		// to whoever issued "async".
		s.endpoints.put("async", new Endpoint(true, r -> k.onAsyncRequest(TestKit.request(1, "in", String.class, r.getRequestor(), r, s))));
		s.endpoints.put("sync", new Endpoint(true, r -> {
			try { TestKit.answer(r, "sync " + k.synchronousRequest(TestKit.request(1, "in", String.class, null, r, s)).getRepresentation()); }
			catch (Exception e) { TestKit.answer(r, e); }
		}));
		k = TestKit.start(c, new Logger(), s);
		k.onAsyncRequest(TestKit.request(1, "async", String.class, cap, null, s));
		assertEquals("in", cap.take().getRepresentation());
		k.onAsyncRequest(TestKit.request(1, "sync", String.class, cap, null, s));
		assertEquals("sync in", cap.take().getRepresentation());
		assertEquals(List.of(true, true), sub);
	}

	@Test
	public void aNonThreadSafeEndpointServesOneRequestAtATime() throws Exception {
		Endpoint e = new Endpoint(false, got::add);
		s.endpoints.put("x", e);
		k = TestKit.start(c, new Logger(), s);
		k.onAsyncRequest(TestKit.request(1, "x", String.class, cap, null, s));
		k.onAsyncRequest(TestKit.request(1, "x", String.class, cap, null, s));
		// Polls for up to five seconds (500 checks 10 ms apart) until a state for e shows as busy
		// in the lock table.
		for (int i = 0; i < 500 && !locks(e).contains("BUSY"); i++) Thread.sleep(10);
		// The first request is busy in the handler and the second waits as pending behind it.
		assertEquals("[requestState(PRIMARY_PENDING, 1 x), requestState(PRIMARY_BUSY, 1 x)]", locks(e));
		assertEquals(1, got.size());
		TestKit.answer(got.get(0), "1");
		assertEquals("1", cap.take().getRepresentation());
		// The second request reaches the handler only after the first is answered.
		for (int i = 0; i < 500 && got.size() < 2; i++) Thread.sleep(10);
		TestKit.answer(got.get(1), "2");
		assertEquals("2", cap.take().getRepresentation());
		assertEquals("[]", locks(e));
	}

	String locks(Endpoint e) {
		return k.getScheduler().getLockedEndpoints().dump().get(e).toString();
	}

	@Test
	public void highRunsBeforeNormalBeforeLow() throws Exception {
		c.values.put("dorvitor.scheduler.threads", "1");
		CountDownLatch in = new CountDownLatch(1), go = new CountDownLatch(1);
		s.endpoints.put("block", new Endpoint(true, r -> { in.countDown(); try { go.await(); } catch (InterruptedException x) { } TestKit.answer(r, ""); }));
		s.endpoints.put("x", new Endpoint(true, r -> { got.add(r); TestKit.answer(r, ""); }));
		k = TestKit.start(c, new Logger(), s);
		k.onAsyncRequest(TestKit.request(1, "block", String.class, cap, null, s));
		// Ensures "block" holds the single thread before the three priority requests are queued
		// behind it.
		assertTrue(in.await(5, TimeUnit.SECONDS));
		for (int p = 0; p < 3; p++) {
			IRequest r = TestKit.request(1, "x", String.class, cap, null, s);
			((RequestResponseFieldsImpl)r.getHeaders()).put("priority", p);
			k.onAsyncRequest(r);
		}
		go.countDown();
		// Four answers: block plus the three x requests.
		for (int i = 0; i < 4; i++) assertNotNull(cap.take());
		// Expected run order is priority 2, then 1, then 0, the reverse of submission order.
		assertEquals("[2, 1, 0]", got.stream().map(IRequest::getPriority).toList().toString());
	}

	@Test
	public void transreptConvertsThroughTheSpaces() throws Exception {
		s.endpoints.put("x", new Endpoint(true, r -> TestKit.answer(r, "hello")));
		// Argument 0 of the transreptor's request is the endpoint's response; answering its length
		// turns "hello" into 5.
		s.transreptor = new Endpoint(true, r -> { got.add(r); TestKit.answer(r, ((String)((IResponse)r.getValue(0)).getRepresentation()).length()); });
		k = TestKit.start(c, new Logger(), s);
		assertEquals(5, k.synchronousRequest(TestKit.request(1, "x", Integer.class, null, null, s)).getRepresentation());
		// The space resolves verb 32 to its transreptor, and the recorded request carries that
		// verb.
		assertEquals(32, got.get(0).getVerb());
		// Asking for x with verb 32 itself is expected to fail with EX_BAD_TRANSREPT.
		assertEquals("EX_BAD_TRANSREPT", assertThrows(IDorviTorException.class, () -> k.synchronousRequest(TestKit.request(32, "x", String.class, null, null, s))).getId());
	}

	@Test
	public void directResolveAnswersTheResolutionOrNull() throws Exception {
		Endpoint e = new Endpoint(true, r -> { });
		s.endpoints.put("x", e);
		k = TestKit.start(c, new Logger(), s);
		assertSame(e, ((IResolution)resolve("x", null).getRepresentation()).getEndpoint());
		assertNull(resolve("y", null).getRepresentation());
		TraceDebugCapture t = new TraceDebugCapture();
		// With a trace capture attached, the failed resolve leaves the two trace lines checked
		// below.
		assertNull(resolve("y", t).getRepresentation());
		assertEquals("RESOLVE_STARTING [s]\nRESOLVE_NONE\n", t.toString());
	}

	IResponse resolve(String aId, TraceDebugCapture aTrace) throws Exception {
		// Wraps a plain request for aId in a resolve request with a fresh exclusion set; its
		// answer carries the IResolution, or null when the space has no such identifier.
		return k.synchronousRequest(RequestFactory.createResolveRequest(TestKit.request(1, aId, String.class, null, null, s), new ExclusionSet(1), aTrace, null, null));
	}
}
