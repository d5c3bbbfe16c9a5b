/*
 * Checks that a DataChecker interrupts a given thread only a set time after data enters its queue,
 * and that a Queue filled past its size drops its oldest entries.
 */
package ru.privemex.hardware.Network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ru.privemex.hardware.Network.Serial.Driver.Queue;

public class DataCheckerTest {

	@Test
	public void interruptsTheWaitingThreadATimeoutAfterDataArriveAndNotBefore() throws Exception {
		// A one-element array lets the lambda record the time, and the join before it is read
		// makes the write visible to the test thread.
		final long[] interruptedAt = { 0 };
		Thread waiting = new Thread(() -> {
			try {
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				interruptedAt[0] = System.currentTimeMillis();
			}
		});
		waiting.start();
		Queue queue = new Queue(16);
		DataChecker checker = new DataChecker(waiting, queue, 200);
		// 300 ms is longer than the 200 ms delay, so an interrupt driven by time alone would
		// already have come.
		Thread.sleep(300);
		assertTrue("not interrupted while the queue is empty", waiting.isAlive());
		long arrived = System.currentTimeMillis();
		queue.add('x');
		waiting.join(5000);
		assertFalse(waiting.isAlive());
		// The interrupt must come no earlier than 200 ms after the add.
		assertTrue(interruptedAt[0] - arrived >= 200);
		checker.join(1000);
		assertTrue(checker.isStopped());
		assertThrows(NullPointerException.class, () -> new DataChecker(null, queue));
	}

	@Test
	public void queueDropsItsOldestEntryOnOverrun() {
		Queue queue = new Queue(2);
		for (char c : "abcd".toCharArray()) {
			queue.add(c);
		}
		// Four adds to a queue made with 2 drop only the first entry, a; b, c and d then come out
		// oldest first.
		assertEquals(3, queue.getCount());
		assertEquals(Character.valueOf('b'), queue.get());
		assertEquals(Character.valueOf('c'), queue.get());
		assertEquals(Character.valueOf('d'), queue.get());
		assertFalse(queue.hasNext());
	}
}
