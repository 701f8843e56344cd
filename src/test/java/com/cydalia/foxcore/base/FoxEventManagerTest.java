package com.cydalia.foxcore.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * waitForInitReady gets the "inits finished" signal also when the last init ends after the wait
 * has seen inits pending and before it polls; a node's queue goes on after an event that fails
 * and stays the node's while its event runs; tickers are told apart by the value of their load;
 * a sync request does not keep other callers of the manager waiting.
 */
public class FoxEventManagerTest {

	@Test
	public void lastInitEndingJustBeforeThePollIsNotMissed() throws Exception {
		FoxEventManager em = new FoxEventManager();
		CountDownLatch release = new CountDownLatch(1), handled = new CountDownLatch(1);
		FoxNode node = new FoxNode() {
			@Override
			public void init() {
				await(release);
			}
		};
		node.setId("n");
		node.setNodeDesc(new FoxNodeDesc("t"));
		Thread waiter = Thread.currentThread();
		// When the waiting thread sees the init pending, this lets the init end and its event be
		// handled before the wait polls.
		ConcurrentHashMap<String, FoxNode> initNodes = new ConcurrentHashMap<String, FoxNode>() {
			@Override
			public boolean isEmpty() {
				boolean empty = super.isEmpty();
				if (!empty && Thread.currentThread() == waiter) {
					// the wait has seen the init pending: the init ends now, and its event is handled
					release.countDown();
					await(handled);
				}
				return empty;
			}
		};
		set(em, "initNodes", initNodes);
		set(em, "curQEvent", new ConcurrentHashMap<String, Object>() {
			@Override
			public Object remove(Object key) {
				Object o = super.remove(key);
				handled.countDown();
				return o;
			}
		});
		// as sendSystemEvent, but with a start time that keeps out the queue time checks (they ask the core service)
		initNodes.put(node.getId(), node);
		FoxEventManager.QEventSystem init = em.new QEventSystem(FoxEventManager.EVENT_INIT, null);
		init.node = node;
		init.startTime = Long.MAX_VALUE;
		em.addToGlobalQueue(init);
		// If the signal were lost, the wait would run into its timeout and return false.
		assertTrue("the inits-finished signal was lost", em.waitForInitReady());
	}

	@Test
	public void nodeQueueGoesOnAfterAnEventThatFails() throws Exception {
		FoxEventManager em = manager();
		CountDownLatch inited = new CountDownLatch(1);
		FoxNode node = node("n", inited, null);
		// a ticker whose load is no integer (tickOneTime takes any object)
		FoxEventManager.QEventTicker tick = em.new QEventTicker("x");
		tick.node = node;
		// The ticker goes in first, so the init can only run if the node's queue goes on after the
		// ticker's failure.
		em.addToGlobalQueue(tick);
		em.addToGlobalQueue(init(em, node));
		assertTrue("the node's next event did not run", inited.await(5, TimeUnit.SECONDS));
	}

	@Test
	public void queueOfANodeWhoseEventRunsStaysItsOwn() throws Exception {
		FoxEventManager em = manager();
		// Each of the 99 nodes counts down 'held' and then stays in its init until 'hold'.
		CountDownLatch hold = new CountDownLatch(1), held = new CountDownLatch(99);
		try {
			for (int i = 0; i < 99; i++) {		// all queues but one are busy
				em.addToGlobalQueue(init(em, node("f" + i, held, hold)));
			}
			assertTrue(held.await(10, TimeUnit.SECONDS));
			CountDownLatch first = new CountDownLatch(1), second = new CountDownLatch(1);
			FoxNode a = node("a", first, null);
			em.addToGlobalQueue(init(em, a));
			Map<?, ?> active = (Map<?, ?>) get(em, "activeNodeIds");
			assertTrue(first.await(5, TimeUnit.SECONDS));
			// Waits at most 100 × 50 ms = 5 s.
			for (int i = 0; i < 100 && active.containsKey("a"); i++) {
				Thread.sleep(50);		// until a's first event has ended
			}
			// The queue node "a" used for its first event.
			Object queue = ((Map<?, ?>) get(em, "nodeIdQueues")).get("a");
			// Same id, but this init stays running until 'hold', so "a" is active while "c" asks
			// for a queue.
			a = node("a", second, hold);
			em.addToGlobalQueue(init(em, a));
			assertTrue(second.await(5, TimeUnit.SECONDS));
			// While an event of "a" runs, "c" must not be handed the queue of "a".
			assertNotSame("the queue of a node whose event runs went to another node", queue, em.getNodeQueue("c"));
		} finally {
			// Releases every held init so the manager's threads can end.
			hold.countDown();
		}
	}

	@Test
	public void tickersWithEqualLoadsAreTheSame() {
		FoxEventManager em = manager();
		FoxNode node = node("t", null, null);
		assertTrue(em.tickFrequently(node, 60000, 1000, false));
		// The same node with the same load counts as the same ticker: the second add returns
		// false.
		assertFalse("a second ticker with the same load was added", em.tickFrequently(node, 60000, 1000, false));
		em.removeTicker(node, 1000);
		assertFalse(em.isTickerActive(node, 1000));
	}

	@Test
	public void syncRequestLetsTheNodeCallTheManager() {
		FoxEventManager em = manager();
		FoxNode node = new FoxNode() {
			@Override
			public Object syncRequest(int id, Object load) {
				// Calls back into the manager during a sync request, which must not block.
				return em.isTickerActive(this, 1) ? "ticking" : "answer";
			}
		};
		node.setId("s");
		node.setNodeDesc(new FoxNodeDesc("t"));
		assertEquals("answer", em.syncRequest(node, 1, null, 3000));
	}

	/** A manager whose events keep out the queue time checks (they ask the core service). */
	private static FoxEventManager manager() {
		return new FoxEventManager() {
			@Override
			public synchronized void addToGlobalQueue(QEvent qEvent) {
				// Applies to every event added, including those the tests build themselves.
				qEvent.startTime = Long.MAX_VALUE;
				super.addToGlobalQueue(qEvent);
			}
		};
	}

	/** A node whose init counts down 'inited' and then waits for 'hold' (each if not null). */
	private static FoxNode node(String id, CountDownLatch inited, CountDownLatch hold) {
		FoxNode node = new FoxNode() {
			@Override
			public void init() {
				if (inited != null) {
					inited.countDown();
				}
				if (hold != null) {
					await(hold);
				}
			}
		};
		node.setId(id);
		node.setNodeDesc(new FoxNodeDesc("t"));
		return node;
	}

	private static FoxEventManager.QEvent init(FoxEventManager em, FoxNode node) {
		FoxEventManager.QEventSystem init = em.new QEventSystem(FoxEventManager.EVENT_INIT, null);
		init.node = node;
		return init;
	}

	private static void set(Object o, String field, Object value) throws Exception {
		Field f = FoxEventManager.class.getDeclaredField(field);
		f.setAccessible(true);
		f.set(o, value);
	}

	private static Object get(Object o, String field) throws Exception {
		Field f = FoxEventManager.class.getDeclaredField(field);
		f.setAccessible(true);
		return f.get(o);
	}

	private static void await(CountDownLatch latch) {
		try {
			latch.await();
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}
}
