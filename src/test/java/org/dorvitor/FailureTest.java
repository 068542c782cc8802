/*
 * Drives a kernel through failing requests and checks what it reports: an unresolved walk,
 * endpoints that throw or answer with throwables, uncommissioned spaces, recursion past the depth
 * limit, and the XML rendering. Each test issues requests through ask, one at a time on the shared
 * capture c, and ends with stop, which expects no response left over.
 */
package org.dorvitor;

import static org.junit.Assert.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.dorvitor.TestKit.*;
import org.dorvitor.container.impl.Kernel;
import org.dorvitor.container.impl.NullKernelListener;
import org.dorvitor.request.IRequest;
import org.dorvitor.request.IResponse;
import org.dorvitor.scheduler.*;
import org.dorvitor.urii.impl.DorviTorException;
import org.dorvitor.util.Utils;
import org.junit.Test;

public class FailureTest {
	/**
	 * Shared by each test's asynchronous requests; stop expects it to be empty, so a second
	 * response to any request fails the test.
	 */
	private final Capture c = new Capture();

	/** Asks asynchronously; each request is answered before the next is issued. */
	private Object ask(Kernel k, String aId, Space s) throws Exception {
		k.onAsyncRequest(TestKit.request(1, aId, String.class, c, null, s));
		IResponse r = c.take();
		assertNotNull(aId, r);
		return r.getRepresentation();
	}

	/** Stops the kernel; no request was answered twice. */
	private void stop(Kernel k) {
		// Running only moves to 3 and 3 only to 0, as KernelTest checks, so this order is needed
		// to stop.
		k.setState(3);
		k.setState(0);
		assertTrue(c.responses.isEmpty());
	}

	@Test
	public void unresolvedRequestRepeatsTheWalkWithATraceAndTellsTheMonitor() throws Exception {
		Space a = new Space("a", 1), b = new Space("b", 1);
		Kernel k = TestKit.start(new Config(), new Logger(), a, b);
		List<IResponse> told = new CopyOnWriteArrayList<>();
		k.setMonitor(new NullKernelListener() {
			public void resolutionFailure(IRequest aRoot, IRequest aParentIn, IRequest aIn, IResponse aResponse) {
				told.add(aResponse);
			}
		});
		k.onAsyncRequest(TestKit.request(1, "x", String.class, c, null, a, b));
		// The resolution failure arrives as the cause of a request-frame exception, and its
		// message is the trace: the request, then one line per step from the starting space a to
		// its parent b.
		RequestFrameException rfe = (RequestFrameException)c.take().getRepresentation();
		assertEquals("1 x\nRESOLVE_STARTING [a]\nRESOLVE_PARENT [b]\nRESOLVE_NONE\n",
			((ResolutionFailureException)rfe.getCause()).getMessage());
		assertSame(rfe, told.get(0).getRepresentation());
		// b resolves twice, and only a's second resolve has a value at index 2, so the walk is
		// repeated once it finds nothing.
		assertEquals(2, b.resolves.size());
		assertNull(a.resolves.get(0).getValue(2));
		assertNotNull(a.resolves.get(1).getValue(2));
		try {
			k.synchronousRequest(TestKit.request(1, "x", String.class, null, null, a));
			fail();
		} catch (RequestFrameException e) {
			assertTrue(e.getCause() instanceof ResolutionFailureException);
		}
		// The synchronous failure reaches the monitor too, for two reports in all.
		assertEquals(2, told.size());
		stop(k);
	}

	@Test
	public void endpointFailuresNameTheEndpointAndReleaseItsLock() throws Exception {
		Space s = new Space("s", 1);
		// false marks the endpoint not thread safe, so requests to it run one at a time; the ok
		// request after each failure checks that the failure freed it.
		Endpoint e = new Endpoint(false, r -> {
			switch (r.getIdentifier().toString()) {
				case "ex": throw new IllegalStateException("ex");
				case "err": throw new AssertionError("err");
				case "rex": TestKit.answer(r, new Exception("rex")); break;
				case "rerr": TestKit.answer(r, new AssertionError("rerr")); break;
				case "thr": TestKit.answer(r, new Throwable("thr")); break;
				default: TestKit.answer(r, "ok");
			}
		});
		for (String id : new String[] { "ex", "err", "rex", "rerr", "thr", "ok" }) {
			s.endpoints.put(id, e);
		}
		Kernel k = TestKit.start(new Config(), new Logger(), s);
		for (String id : new String[] { "ex", "err", "rex", "rerr" }) {
			Throwable t = (Throwable)ask(k, id, s);
			// Ids ending in err raise or answer with Errors and come back as error wrappers; the
			// others come back as exceptions.
			boolean error = id.endsWith("err");
			assertEquals(id, error ? RequestFrameError.class : RequestFrameException.class, t.getClass());
			assertEquals(id, error ? SubrequestError.class : SubrequestException.class, t.getCause().getClass());
			assertEquals(id, t.getCause().getCause().getMessage());
			assertTrue(id, Utils.throwableToString(t).contains("<endpoint>ep:" + id + "</endpoint>"));
			assertEquals("ok", ask(k, "ok", s));
		}
		// A bare Throwable answer is wrapped twice as well, and its message stays on the root
		// cause.
		assertEquals("thr", ((Throwable)ask(k, "thr", s)).getCause().getCause().getMessage());
		try {
			k.synchronousRequest(TestKit.request(1, "err", String.class, null, null, s));
			fail();
		} catch (RequestFrameError err) {
			assertTrue(err.getCause() instanceof SubrequestError);
		}
		stop(k);
	}

	@Test
	public void requestToAnUncommissionedSpaceFails() throws Exception {
		Space off = new Space("off", 1);
		off.commissioned = false;
		// After its first resolve this space reports itself uncommissioned, and that request is
		// expected to fail; from the second resolve on it stays commissioned.
		Space on = new Space("on", 1) {
			public void onAsyncRequest(IRequest r) { super.onAsyncRequest(r); commissioned = resolves.size() > 1; }
		};
		on.endpoints.put("x", new Endpoint(false, r -> TestKit.answer(r, "ok")));
		Kernel k = TestKit.start(new Config(), new Logger(), off, on);
		try {
			k.synchronousRequest(TestKit.request(1, "x", String.class, null, null, off));
			fail();
		} catch (RequestFrameException ex) {
			assertEquals("EX_UNCOMMISSIONED_SPACE", ((DorviTorException)ex.getCause()).getId());
		}
		// The request to off failed before off was asked to resolve.
		assertTrue(off.resolves.isEmpty());
		assertEquals("EX_UNCOMMISSIONED_SPACE", SchedulerControlTest.id(ask(k, "x", on)));
		on.commissioned = true;
		assertEquals("ok", ask(k, "x", on));
		stop(k);
	}

	@Test
	public void selfRequestingEndpointGetsAStackOverflowListingTheChain() throws Exception {
		Space s = new Space("s", 1);
		Kernel k = TestKit.start(new Config(), new Logger(), s);
		// Each self request issues another with itself as parent and answers with the subrequest's
		// result, so the chain only ends when the depth limit fails it.
		s.endpoints.put("self", new Endpoint(true, r -> k.onAsyncRequest(TestKit.request(1, "self", String.class,
			sub -> TestKit.answer(r, sub.getRepresentation()), r, s))));
		Throwable t = (Throwable)ask(k, "self", s);
		while (!(t instanceof StackOverflowException)) {
			t = t.getCause();
		}
		// The message is a header line, then one tab-indented line per request in the chain,
		// MAX_DEPTH + 1 of them, with the root request last.
		String[] lines = t.getMessage().split("\n\t");
		assertEquals("MSG_STACK_DEPTH [64]", lines[0]);
		assertEquals(Scheduler.MAX_DEPTH + 2, lines.length);
		assertEquals("1 self", lines[Scheduler.MAX_DEPTH + 1]);
		stop(k);
	}

	@Test
	public void throwableToStringRendersIdsMessagesFieldsCausesAndTheConfiguredStack() throws Exception {
		Space s = new Space("s", 1);
		s.endpoints.put("boom", new Endpoint(true, r -> {
			throw new IllegalStateException("a<b");
		}));
		Config config = new Config();
		// Limits each rendered link to one Java stack line, which the pattern below turns into S.
		config.values.put("dorvitor.exception.javastack", "1");
		Kernel k = TestKit.start(config, new Logger(), s);
		String text = Utils.throwableToString((Throwable)ask(k, "boom", s));
		// Three links: the frame exception and the subrequest exception, both with empty messages
		// and the request, then the endpoint's exception with its message escaped.
		assertEquals("<ex>\n  <id>RequestFrameException</id>\n  <message></message>\n  <request>1 boom</request>\n  S</ex>\n"
			+ "<ex>\n  <id>SubrequestException</id>\n  <message></message>\n  <request>1 boom</request>\n"
			+ "  <endpoint>ep:boom</endpoint>\n  S</ex>\n"
			+ "<ex>\n  <id>java.lang.IllegalStateException</id>\n  <message>a&lt;b</message>\n  S</ex>\n",
			text.replaceAll("<stack>[^\n]*</stack>\n", "S"));
		stop(k);
	}
}
