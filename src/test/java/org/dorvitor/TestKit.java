/*
 * Provides the test doubles the kernel is driven with: a logger that records message keys, a
 * map-backed configuration, simple identifiers and versions, endpoints that run a handler, and a
 * space that resolves requests from its endpoint map. Tests fill a Space, call start() to get a
 * running Kernel, build requests with request() and answer them from handlers with answer(), which
 * hands a ResponseImpl to the request's requestor. Capture is the requestor tests wait on.
 */
package org.dorvitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.dorvitor.container.ILogger;
import org.dorvitor.container.config.IConfiguration;
import org.dorvitor.container.impl.Kernel;
import org.dorvitor.request.IExpiry;
import org.dorvitor.request.IRequest;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.request.IRequestor;
import org.dorvitor.request.IResponse;
import org.dorvitor.request.impl.ExpiryFactory;
import org.dorvitor.request.impl.MetaImpl;
import org.dorvitor.request.impl.RequestImpl;
import org.dorvitor.request.impl.RequestResponseFieldsImpl;
import org.dorvitor.request.impl.RequestScopeLevelImpl;
import org.dorvitor.request.impl.ResponseImpl;
import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.IIdentifier;
import org.dorvitor.urii.IResolution;
import org.dorvitor.urii.ISpace;
import org.dorvitor.urii.ISpaceWithIdentity;
import org.dorvitor.urii.IVersion;

/** The tests' caller part: logger, configuration, identifiers, a space and endpoints. */
public class TestKit {
	public static class Logger implements ILogger {
		/**
		 * Only keys are kept and arguments dropped; synchronized because kernel threads log
		 * concurrently.
		 */
		public final List<String> keys = Collections.synchronizedList(new ArrayList<>());
		public String format(String aKey, Object... aArgs) {
			// Example: key "K" with arguments 1 and 2 gives "K [1, 2]"; with no arguments just
			// "K".
			return aArgs.length == 0 ? aKey : aKey + " " + Arrays.toString(aArgs);
		}
		public void log(int aLevel, Object aSource, String aKey, Object[] aArgs) {
			keys.add(aKey);
		}
		public void logRaw(int aLevel, Object aSource, String aText) {
			keys.add(aText);
		}
	}

	public static class Config implements IConfiguration {
		/**
		 * A plain HashMap, filled by tests before the kernel starts.
		 */
		public final Map<String, String> values = new HashMap<>();
		public String getString(String aKey, String aDefault) {
			return values.getOrDefault(aKey, aDefault);
		}
		public boolean getBoolean(String aKey, boolean aDefault) {
			// Typed getters turn the default into text and parse the result; getBoolean yields
			// false for anything but "true" in any case, while getInt and getLong throw
			// NumberFormatException on text that is not a number.
			return Boolean.parseBoolean(getString(aKey, "" + aDefault));
		}
		public int getInt(String aKey, int aDefault) {
			return Integer.parseInt(getString(aKey, "" + aDefault));
		}
		public long getLong(String aKey, long aDefault) {
			return Long.parseLong(getString(aKey, "" + aDefault));
		}
	}

	public record Id(String name) implements IIdentifier {
		public String toString() {
			// The name is what Space and the caches look up by.
			return name;
		}
	}

	public record Ver(int n) implements IVersion {
		public boolean isLessThan(IVersion aOther) {
			// Compares by n; the other version must also be a Ver or the cast throws
			// ClassCastException.
			return n < ((Ver)aOther).n;
		}
		public boolean isLessOrEqualThan(IVersion aOther) {
			return n <= ((Ver)aOther).n;
		}
		public boolean isGreaterOrEqualThan(IVersion aOther) {
			return n >= ((Ver)aOther).n;
		}
	}

	/** An endpoint whose handler answers (or not) each request. */
	public static class Endpoint implements IEndpoint {
		public final boolean threadSafe;
		public final Consumer<IRequest> handler;
		public Endpoint(boolean aThreadSafe, Consumer<IRequest> aHandler) {
			threadSafe = aThreadSafe;
			handler = aHandler;
		}
		public void onAsyncRequest(IRequest aRequest) {
			// Runs the handler on the calling thread; the handler alone decides whether and when
			// to answer.
			handler.accept(aRequest);
		}
		public boolean isThreadSafe() {
			return threadSafe;
		}
	}

	/** Resolves by identifier to its endpoints, and verb 32 to its transreptor. */
	public static class Space implements ISpaceWithIdentity {
		/**
		 * Keyed by identifier text; concurrent since tests add endpoints while the kernel is
		 * running.
		 */
		public final Map<String, IEndpoint> endpoints = new ConcurrentHashMap<>();
		/**
		 * Every resolve request this space received, in arrival order; tests count it to see how
		 * often resolution reached the space.
		 */
		public final List<IRequest> resolves = Collections.synchronizedList(new ArrayList<>());
		public IEndpoint transreptor;
		public boolean commissioned = true;
		public Runnable onDecommission = () -> { };
		public final String name;
		public final int version;
		public Space(String aName, int aVersion) {
			name = aName;
			version = aVersion;
		}
		public void onAsyncRequest(IRequest aResolveRequest) {
			// Argument 0 of a resolve request is the request being resolved.
			IRequest toResolve = (IRequest)aResolveRequest.getValue(0);
			resolves.add(aResolveRequest);
			IEndpoint e = toResolve.getVerb() == 32 ? transreptor : endpoints.get(toResolve.getIdentifier().toString());
			// A found endpoint is answered as a resolution named "ep:" plus the identifier, e.g.
			// "ep:x", carrying the resolved request's scope; otherwise the answer is null.
			answer(aResolveRequest, e == null ? null : resolution(e, new Id("ep:" + toResolve.getIdentifier()), toResolve.getRequestScope()));
		}
		public boolean isCommissioned() {
			return commissioned;
		}
		public ClassLoader getClassLoader() {
			return Space.class.getClassLoader();
		}
		public IIdentifier getIdentifier() {
			// A new Id on each call; as a record it equals any other Id with the same name.
			return new Id(name);
		}
		public IVersion getVersion() {
			return new Ver(version);
		}
		public void onDecommissionSpace() {
			onDecommission.run();
		}
		public String toString() {
			return name;
		}
	}

	public static IResolution resolution(IEndpoint aEndpoint, IIdentifier aId, IRequestScopeLevel aScope) {
		return new IResolution() {
			public IEndpoint getEndpoint() {
				return aEndpoint;
			}
			public IIdentifier getEndpointIdentifier() {
				return aId;
			}
			public IRequestScopeLevel getScope() {
				return aScope;
			}
		};
	}

	/** Collects responses; take() waits up to five seconds. */
	public static class Capture implements IRequestor {
		public final BlockingQueue<IResponse> responses = new LinkedBlockingQueue<>();
		public void onResponse(IResponse aResponse) {
			responses.add(aResponse);
		}
		public IResponse take() throws InterruptedException {
			return responses.poll(5, TimeUnit.SECONDS);
		}
	}

	public static void answer(IRequest aRequest, Object aRepresentation) {
		// Uses the never-expired expiry.
		answer(aRequest, aRepresentation, ExpiryFactory.getNeverExpired());
	}

	public static void answer(IRequest aRequest, Object aRepresentation, IExpiry aExpiry) {
		// The response goes straight to the request's requestor with empty fields.
		aRequest.getRequestor().onResponse(new ResponseImpl(aRequest, aRepresentation, new MetaImpl(aExpiry, new RequestResponseFieldsImpl(0))));
	}

	/** A request whose scope is aSpaces, first to last. */
	public static IRequest request(int aVerb, String aId, Class aClass, IRequestor aRequestor, IRequest aParent, ISpace... aSpaces) {
		IRequestScopeLevel scope = null;
		// Built from the last space backwards, so aSpaces[0] is the outermost level and each later
		// space is its parent; no spaces gives a null scope.
		for (int i = aSpaces.length - 1; i >= 0; i--) {
			scope = new RequestScopeLevelImpl(aSpaces[i], scope);
		}
		// aParent may be null for a root request; the request carries no arguments.
		return new RequestImpl(aVerb, new Id(aId), scope, aRequestor, aClass, aParent, new RequestResponseFieldsImpl(2), new Object[0]);
	}

	/** A configured kernel with aSpaces registered, started and running. */
	public static Kernel start(Config aConfig, Logger aLogger, ISpaceWithIdentity... aSpaces) throws Exception {
		Kernel kernel = new Kernel();
		// Configuration and logger are set before any space is registered, and states 1 then 2 are
		// set after all spaces are.
		kernel.setConfiguration(aConfig);
		kernel.setLogger(aLogger);
		for (ISpaceWithIdentity space : aSpaces) {
			kernel.register(space);
		}
		kernel.setState(1);
		kernel.setState(2);
		return kernel;
	}
}
