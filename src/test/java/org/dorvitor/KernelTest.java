/*
 * Checks how the kernel applies a configuration and tells its listeners, which logger records the
 * start, which state moves it accepts and what they do to caches, space listeners and the
 * scheduler, and how the registry picks space versions and decommissions. Each test builds its own
 * Kernel. stackLines reads the static trace depth through throwableToString, so one test's
 * configuration shows up there.
 */
package org.dorvitor;

import static org.junit.Assert.*;

import java.util.*;

import org.dorvitor.TestKit.*;
import org.dorvitor.container.impl.Kernel;
import org.dorvitor.container.impl.NullRepresentationCache;
import org.dorvitor.container.impl.NullResolutionCache;
import org.dorvitor.container.impl.TimerImpl;
import org.dorvitor.urii.impl.DorviTorException;
import org.dorvitor.util.Utils;
import org.junit.Test;

public class KernelTest {
	/**
	 * A fresh exception has no cause, so the count of stack elements in its rendering is the trace
	 * depth, capped by its own stack length.
	 */
	private static int stackLines() {
		return Utils.throwableToString(new Exception()).split("<stack>", -1).length - 1;
	}

	@Test
	public void configurationTellsListenersThenSetsDebugTraceDepthAndTimer() {
		Kernel kernel = new Kernel();
		List<Object> told = new ArrayList<>();
		kernel.addConfigurationListener(c -> told.add(kernel.inDebug()));
		Config first = new Config();
		first.values.put("dorvitor.debug", "true");
		first.values.put("dorvitor.exception.javastack", "2");
		kernel.setConfiguration(first);
		// The listener was called before debug was applied, so it saw false; inDebug turns true
		// only afterwards.
		assertEquals(Arrays.asList(false), told);
		assertTrue(kernel.inDebug());
		assertEquals(2, stackLines());
		assertSame(TimerImpl.getInstance(), kernel.getTimer());

		Logger logger = new Logger();
		kernel.setLogger(logger);
		Config second = new Config();
		kernel.addConfigurationListener(c -> {
			if (c == second) {
				throw new IllegalStateException("listener");
			}
			told.add(c);
		});
		kernel.addConfigurationListener(told::add);
		// Adding a listener calls it at once with the current configuration, so both new listeners
		// recorded first.
		assertEquals(Arrays.asList(false, first, first), told);
		kernel.setConfiguration(second);
		// On second, the first listener still sees debug on, and the listener that throws does not
		// stop the one added after it.
		assertEquals(Arrays.asList(false, first, first, true, second), told);
		assertEquals(Arrays.asList("KERNEL_START", "MSG_CONFIGURATION_CHANGED", "MSG_NOTIFY_CONFIGURATION"), logger.keys);
		assertFalse(kernel.inDebug());
		// With no javastack value the depth goes back to 4, the default in DorviTorException.
		assertEquals(4, stackLines());
	}

	@Test
	public void onlyTheFirstLoggerLogsKernelStartWithProductAndVersion() {
		List<Object> args = new ArrayList<>();
		Logger first = new Logger() {
			public void log(int aLevel, Object aSource, String aKey, Object[] aArgs) {
				super.log(aLevel, aSource, aKey, aArgs);
				args.addAll(Arrays.asList(aArgs));
			}
		};
		Config config = new Config();
		config.values.put("dorvitor.instance.product", "Prod");
		config.values.put("dorvitor.instance.version.major", "3");
		config.values.put("dorvitor.instance.version.minor", "7");
		Kernel kernel = new Kernel();
		kernel.setConfiguration(config);
		// The configuration was set before the logger, and the start entry carries its product,
		// major and minor values.
		kernel.setLogger(first);
		assertEquals(Arrays.asList("KERNEL_START"), first.keys);
		assertEquals(Arrays.asList("Prod", "3", "7"), args);
		Logger second = new Logger();
		kernel.setLogger(second);
		// A later logger gets no start entry.
		assertTrue(second.keys.isEmpty());
	}

	private static void refused(Kernel aKernel, int... aStates) {
		for (int state : aStates) {
			// Each state must throw IllegalArgumentException, and the next setState shows the
			// current state was kept.
			assertThrows(IllegalArgumentException.class, () -> aKernel.setState(state));
		}
	}

	@Test
	public void lifecycleMovesClearCachesTellSpaceListenersOnceAndRestartTheScheduler() throws Exception {
		Config config = new Config();
		config.values.put("dorvitor.scheduler.threads", "1");
		Logger logger = new Logger();
		Kernel kernel = new Kernel();
		kernel.setConfiguration(config);
		kernel.setLogger(logger);
		int[] counts = new int[3];
		kernel.setRepresentationCache(new NullRepresentationCache() {
			public void clear() {
				counts[0]++;
			}
		});
		kernel.setResolutionCache(new NullResolutionCache() {
			public void clear() {
				counts[1]++;
			}
		});
		kernel.addSpaceListener(() -> {
			throw new IllegalStateException("listener");
		});
		kernel.addSpaceListener(() -> counts[2]++);
		Space space = new Space("space", 1);
		space.endpoints.put("hello", new Endpoint(true, r -> TestKit.answer(r, "hi")));
		kernel.register(space);
		// From the initial state, 0, 2 and 3 are refused; 1 starts the kernel.
		refused(kernel, 0, 2, 3);
		kernel.setState(1);
		// Starting clears both caches once and notifies the space listeners, and the listener that
		// throws does not stop the counting one.
		assertArrayEquals(new int[] {1, 1, 1}, counts);
		assertTrue(logger.keys.contains("MSG_NOTIFY_SPACE"));
		assertFalse(kernel.getScheduler().isStopped());
		// The states step one way: 1 only to 2, 2 only to 3, 3 only to 0, and reaching 0 stops the
		// scheduler.
		refused(kernel, 0, 1, 3, 4);
		kernel.setState(2);
		refused(kernel, 0, 1, 2, 4);
		kernel.setState(3);
		refused(kernel, 1, 2, 3, 4);
		kernel.setState(0);
		assertTrue(kernel.getScheduler().isStopped());

		kernel.setState(1);
		// A second start clears the caches again, while the space listeners stay at one call.
		assertArrayEquals(new int[] {2, 2, 1}, counts);
		kernel.setState(2);
		Capture capture = new Capture();
		kernel.onAsyncRequest(TestKit.request(1, "hello", String.class, capture, null, space));
		assertEquals("hi", capture.take().getRepresentation());
		kernel.setState(3);
		kernel.setState(0);
		// State 4 is final: setting it twice logs KERNEL_FINAL once, and every other state is then
		// refused.
		kernel.setState(4);
		kernel.setState(4);
		assertEquals(1, Collections.frequency(logger.keys, "KERNEL_FINAL"));
		refused(kernel, 0, 1, 2, 3);
	}

	@Test
	public void registryFindsVersionsRefusesDuplicatesAndDecommissionsWhileStopped() throws Exception {
		Logger logger = new Logger();
		Kernel kernel = new Kernel();
		kernel.setConfiguration(new Config());
		kernel.setLogger(logger);
		Space a1 = new Space("a", 1), a2 = new Space("a", 2), a3 = new Space("a", 3), b = new Space("b", 1);
		List<Space> decommissioned = new ArrayList<>();
		// Registered out of version order, so getSpace below cannot rely on insertion order.
		for (Space space : new Space[] {a3, a1, a2, b}) {
			kernel.register(space);
			space.onDecommission = () -> decommissioned.add(space);
		}
		DorviTorException e = assertThrows(DorviTorException.class, () -> kernel.register(new Space("a", 2)));
		assertEquals("EX_DUPLICATE_SPACE", e.getId());
		Id a = new Id("a");
		// getSpace returns the highest version within inclusive bounds, where null leaves a side
		// open: [1,2] gives a2, 2 upward gives a3, up to 1 gives a1, and 4 upward gives null.
		assertSame(a2, kernel.getSpace(a, new Ver(1), new Ver(2)));
		assertSame(a3, kernel.getSpace(a, new Ver(2), null));
		assertSame(a1, kernel.getSpace(a, null, new Ver(1)));
		assertNull(kernel.getSpace(a, new Ver(4), null));
		assertNull(kernel.getSpace(new Id("c"), null, null));

		Iterator<?> before = kernel.getSpaces();
		// A different Space object with the same id and version is not removed; only a3 itself is.
		kernel.deregister(new Space("a", 3));
		assertSame(a3, kernel.getSpace(a, null, null));
		kernel.deregister(a3);
		assertSame(a2, kernel.getSpace(a, null, null));
		List<Object> copy = new ArrayList<>();
		before.forEachRemaining(copy::add);
		// The iterator taken before the removals still yields all four spaces.
		assertEquals(4, copy.size());

		// a1 records itself and then throws; the failure is logged as ERR_DECOMMISSION, a2 and b
		// are still decommissioned, and the registry ends empty.
		a1.onDecommission = () -> {
			decommissioned.add(a1);
			throw new IllegalStateException("decommission");
		};
		kernel.decommisionAll();
		assertTrue(logger.keys.contains("ERR_DECOMMISSION"));
		assertEquals(3, decommissioned.size());
		assertTrue(decommissioned.containsAll(Arrays.asList(a1, a2, b)));
		assertFalse(kernel.getSpaces().hasNext());

		kernel.setState(4);
		// In the final state register is ignored without an error, while deregister and
		// decommisionAll throw.
		kernel.register(a1);
		assertFalse(kernel.getSpaces().hasNext());
		assertThrows(IllegalStateException.class, () -> kernel.deregister(a1));
		assertThrows(IllegalStateException.class, kernel::decommisionAll);
	}
}
