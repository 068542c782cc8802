/*
 * Checks the meta the kernel builds for responses: how expiries combine over subrequests, the "ad"
 * field and transreptor answers, how cost is totalled, and how the representation and resolution
 * caches are used and cleared. The static FLIP expiry reads the volatile flag gone, so one
 * assignment makes every response depending on it expire. Endpoints are registered by start() and
 * dep(), which answers through reply() with a chosen expiry and "ad" list. meta() and expiry()
 * make a synchronous root request and read its internal meta, and caches() installs two map-backed
 * Cache instances.
 */
package org.dorvitor;

import static org.dorvitor.request.impl.ExpiryFactory.*;
import static org.junit.Assert.*;

import java.util.*;
import java.util.concurrent.*;

import org.dorvitor.TestKit.*;
import org.dorvitor.container.*;
import org.dorvitor.container.impl.*;
import org.dorvitor.request.*;
import org.dorvitor.request.impl.*;
import org.dorvitor.scheduler.IInternalResponseMeta;
import org.dorvitor.urii.IResolution;
import org.junit.*;

public class ResponseMetaTest {
	/**
	 * Written by the test thread and read by FLIP on kernel threads, hence volatile.
	 */
	static volatile boolean gone;
	static final IExpiry FLIP = n -> gone, D = getDependentExpiry(new IExpiry[0]);
	static final IExpiry A = getAlwaysExpired(), N = getNeverExpired();
	/**
	 * A response with no request whose expiry is FLIP; put in "ad" lists, it makes the answer
	 * depend on FLIP.
	 */
	static final IResponse AD = new ResponseImpl(null, "x", new MetaImpl(FLIP, new RequestResponseFieldsImpl(0)));
	Space s = new Space("s", 1);
	Kernel k;

	static class Cache implements IRepresentationCache, IResolutionCache {
		final Map<String, Object> map = new Hashtable<>();
		/**
		 * The key joins identifier and verb, e.g. "c 1", so one identifier under different verbs
		 * gets separate entries.
		 */
		static String key(IRequest r) {
			return r.getIdentifier() + " " + r.getVerb();
		}
		public void clear() {
			map.clear();
		}
		public IResponse get(IRequest r) {
			return (IResponse)map.get(key(r));
		}
		public void put(IResponse p, IRequest r) {
			map.put(key(r), p);
		}
		public void putAdditionalUnresolvedScope(IRequestScopeLevel l, int u, IRequest r) {
		}
		public Object[] getResolution(IRequest r) {
			return (Object[])map.get(key(r));
		}
		public void putResolution(IRequest r, int u, IResolution p) {
			// A resolution is kept as a pair of the resolution and the int passed with it.
			map.put(key(r), new Object[] { p, u });
		}
	}

	@Before
	public void start() throws Exception {
		// Reset before each test, since gone is static and tests set it to true.
		gone = false;
		s.endpoints.put("flip", new Endpoint(true, r -> TestKit.answer(r, "f", FLIP)));
		s.endpoints.put("gone", new Endpoint(true, r -> TestKit.answer(r, "g", A)));
		s.endpoints.put("slow", new Endpoint(true, r -> {
			sync(req(1, "flip", r));
			// Busy-waits at least 5,000,000 ns so that slow has a measurable local cost.
			for (long t = System.nanoTime(); System.nanoTime() - t < 5000000; );
			TestKit.answer(r, "s");
		}));
		// The transreptor answers 1 with a dependent expiry and AD in "ad", so any response
		// converted through it also depends on FLIP.
		s.transreptor = new Endpoint(true, r -> reply(r, 1, D, List.of(AD)));
		k = TestKit.start(new Config(), new Logger(), s);
	}

	@After
	public void stop() {
		k.setState(3);
		k.setState(0);
	}

	static void reply(IRequest r, Object rep, IExpiry e, List<IResponse> ad) {
		RequestResponseFieldsImpl f = new RequestResponseFieldsImpl(1);
		// Stored as a new list under "ad".
		f.put("ad", new ArrayList<>(ad));
		r.getRequestor().onResponse(new ResponseImpl(r, rep, new MetaImpl(e, f)));
	}

	/** Requests kids, then answers with e and "ad". */
	void dep(String id, IExpiry e, List<IResponse> ad, String... kids) {
		s.endpoints.put(id, new Endpoint(true, r -> {
			for (String c : kids) {
				sync(req(1, c, r));
			}
			reply(r, "d", e, ad);
		}));
	}

	IRequest req(int verb, String id, IRequest parent) {
		return TestKit.request(verb, id, Object.class, null, parent, s);
	}

	/**
	 * Wraps checked failures so it can be called from endpoint handlers, which are Consumers.
	 */
	IResponse sync(IRequest q) {
		try {
			return k.synchronousRequest(q);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Sets header h to "1" on a root request for id expecting class c, and returns the internal
	 * meta of the answer.
	 */
	IInternalResponseMeta meta(String id, Class c, String h) {
		IRequest q = TestKit.request(1, id, c, null, null, s);
		((RequestResponseFieldsImpl)q.getHeaders()).put(h, "1");
		return (IInternalResponseMeta)sync(q).getMeta();
	}

	IExpiry expiry(String id) {
		return meta(id, Object.class, null).getExpiry();
	}

	Cache[] caches() {
		Cache[] c = { new Cache(), new Cache() };
		k.setRepresentationCache(c[0]);
		k.setResolutionCache(c[1]);
		return c;
	}

	@Test
	public void expiryFactoryRules() {
		// One hour ahead, so the constant bounds are far from now.
		long t = System.currentTimeMillis() + 3600000;
		// fn expires only after t + 5.
		IExpiry fn = n -> n > t + 5;
		IExpiry[] no = {};
		dep("m4", getMinConstantDependentExpiry(t, no), List.of(), "flip");
		dep("m5", getMaxConstantDependentExpiry(t, no), List.of(), "flip");
		dep("m7", getMinFunctionDependentExpiry(fn, no), List.of(), "flip");
		dep("f7", getMinFunctionDependentExpiry(fn, no), List.of());
		dep("f6", fn, List.of(), "flip");
		IExpiry e4 = expiry("m4"), e5 = expiry("m5"), e7 = expiry("m7");
		// With no subrequests, or when fn is given directly, the expiry comes back as fn itself,
		// even though f6 made a subrequest.
		assertSame(fn, expiry("f7"));
		assertSame(fn, expiry("f6"));
		IExpiry[] all = { A, N, D, e4, e5, e7, fn };
		// The expected getType of each entry of all, in the same order; only D, e4, e5 and e7
		// track dependencies.
		int[] types = { 0, 2, 3, 4, 5, 7, 6 };
		for (int i = 0; i < 7; i++) {
			assertEquals(types[i], getType(all[i]));
			assertEquals(i > 1 && i < 6, tracksDependencies(all[i]));
		}
		assertEquals(t, getTime(e4));
		assertEquals(t, getTime(e5));
		assertSame(fn, getFunction(e7));
		// While flip is live, the min bound e4 expires at t but not at t - 1, and the max bound e5
		// is not yet expired at t.
		assertTrue(!e4.isExpired(t - 1) && e4.isExpired(t) && !e5.isExpired(t));
		assertTrue(!e7.isExpired(t) && e7.isExpired(t + 6));
		// Once flip expires, e4 and e7 count as expired at any time, while e5 expires only from t
		// on.
		gone = true;
		assertTrue(e4.isExpired(0) && !e5.isExpired(t - 1) && e5.isExpired(t) && e7.isExpired(0));
	}

	@Test
	public void expiryFollowsSubstatesAndAd() throws Exception {
		dep("none", D, List.of());
		dep("d", D, List.of(), "flip");
		dep("ad", D, List.of(AD));
		dep("g1", D, List.of(), "gone", "flip");
		dep("g2", D, List.of(), "flip", "gone");
		// No subrequest and no "ad": the dependent expiry becomes never-expired.
		assertSame(N, expiry("none"));
		// An always-expired subrequest makes the result always expired, whichever order it is
		// requested in.
		assertSame(A, expiry("g1"));
		assertSame(A, expiry("g2"));
		assertSame(A, meta("d", Object.class, "forget-dependencies").getExpiry());
		// "none" as Integer: the transreptor's "ad" counts
		IExpiry[] e = { expiry("d"), expiry("ad"), meta("none", Integer.class, null).getExpiry() };
		// All three depend on FLIP only, through flip, through AD in "ad", and through the
		// transreptor's AD.
		for (IExpiry x : e) {
			assertFalse(x.isExpired(0));
		}
		gone = true;
		for (IExpiry x : e) {
			assertTrue(x.isExpired(0));
		}
		// the primary's unanswered subrequest is left out, and the transreptor's counted
		BlockingQueue<IRequest> held = new LinkedBlockingQueue<>();
		s.endpoints.put("hold", new Endpoint(true, held::add));
		s.endpoints.put("half", new Endpoint(true, r -> {
			k.onAsyncRequest(TestKit.request(1, "hold", Object.class, new Capture(), r, s));
			reply(r, "d", D, List.of());
		}));
		s.transreptor = new Endpoint(true, r -> {
			sync(req(1, "flip", r));
			reply(r, 1, D, List.of());
		});
		// gone is still true here, so flip, which the new transreptor calls, is already expired.
		IResponse p = sync(TestKit.request(1, "half", Integer.class, null, null, s));
		// Answered only after p is returned, so the "hold" subrequest was still open while half's
		// response was built.
		TestKit.answer(held.poll(5, TimeUnit.SECONDS), "h");
		assertEquals(1, p.getRepresentation());
		assertTrue(p.getMeta().getExpiry().isExpired(0));
	}

	@Test
	public void costCountsDeterminantsOnce() {
		caches();
		// 2nd "slow": a cache hit, same meta; "flip" is cheap
		dep("p", D, List.of(), "slow", "slow", "flip");
		// Worked check: p's only cost determinant is slow's meta, counted once; p's total is its
		// own local cost plus slow's.
		IInternalResponseMeta m = meta("p", Object.class, null), l = m.getCostDeterminants()[0];
		assertEquals(1, m.getCostDeterminants().length);
		// slow's busy wait makes its local cost exceed p's own.
		assertTrue(l.getLocalCost() > 1000 && m.getLocalCost() < l.getLocalCost());
		assertEquals(m.getLocalCost() + l.getLocalCost(), m.getTotalCost());
	}

	@Test
	public void cachesAnswerRepeatsUntilStart() {
		Cache[] c = caches();
		List<IRequest> hits = new Vector<>();
		// Records the incoming request of each cache hit.
		k.setMonitor(new NullKernelListener() {
			public void cacheHit(IRequest a, IRequest b, IRequest in, IResponse p) {
				hits.add(in);
			}
		});
		int[] calls = { 0 };
		s.endpoints.put("c", new Endpoint(true, r -> TestKit.answer(r, ++calls[0])));
		// Two identical requests per verb: calls grow by one for verbs 1, 4 and 256 but by two for
		// verb 2, and the space is asked to resolve once per pair in every case.
		for (int verb : new int[] { 1, 4, 256, 2 }) {
			int walks = s.resolves.size(), n = calls[0];
			sync(req(verb, "c", null));
			sync(req(verb, "c", null));
			assertEquals(verb == 2 ? n + 2 : n + 1, calls[0]);
			assertEquals(walks + 1, s.resolves.size());
		}
		meta("c", Object.class, "no-cache");
		// Totals: 1 + 1 + 1 + 2 from the loop, plus one for the "no-cache" request.
		assertEquals(6, calls[0]);
		// One hit each for verbs 1, 4 and 256.
		assertEquals(3, hits.size());
		// Restarting through states 1 and 2 after stop empties both caches.
		stop();
		k.setState(1);
		k.setState(2);
		assertTrue(c[0].map.isEmpty() && c[1].map.isEmpty());
	}
}
