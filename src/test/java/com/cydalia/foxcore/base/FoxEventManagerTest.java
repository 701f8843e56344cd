package com.cydalia.foxcore.base;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

/**
 * waitForInitReady gets the "inits finished" signal also when the last init ends after the wait
 * has seen inits pending and before it polls.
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
		assertTrue("the inits-finished signal was lost", em.waitForInitReady());
	}

	private static void set(Object o, String field, Object value) throws Exception {
		Field f = o.getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.set(o, value);
	}

	private static void await(CountDownLatch latch) {
		try {
			latch.await();
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}
}
