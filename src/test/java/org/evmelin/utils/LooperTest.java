package org.evmelin.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

/**
 * Tests of Looper.
 */
public class LooperTest
{

	/**
	 * The looper under test.
	 */
	private final Looper looper = new Looper("LooperTest");


	/**
	 * Stop the looper.
	 */
	@After
	public void tearDown() {
		looper.shutdown();
	}


	/**
	 * Make a job which records its name and counts down a latch.
	 * 
	 * @param	name		The job's name.
	 * @param	log			Where to record it.
	 * @param	done		Latch to count down.
	 * @return			The job.
	 */
	private static Looper.Job job(String name, List<String> log, CountDownLatch done) {
		return new Looper.Job(name) {
			public void run() {
				log.add(name);
				done.countDown();
			}
		};
	}


	/**
	 * Jobs run FIFO on the looper thread, and a job that throws does not
	 * stop the loop.
	 */
	@Test
	public void invokeRunsInOrderOnThread() throws Exception {
		// Written on the looper thread and read here, so it needs a thread-safe list.
		List<String> log = new CopyOnWriteArrayList<String>();
		// Only the four named jobs count down; the throwing job does not.
		CountDownLatch done = new CountDownLatch(4);
		looper.invoke(new Looper.Job("bad") {
			public void run() {
				log.add(looper.onThread() ? "on" : "off");
				throw new IllegalStateException("expected by the test");
			}
		});
		for (String n : new String[] { "a", "b", "c", "d" })
			looper.invoke(job(n, log, done));
		assertTrue(done.await(2, TimeUnit.SECONDS));
		// "on" first shows the throwing job ran on the looper and the loop carried on.
		assertEquals(List.of("on", "a", "b", "c", "d"), log);
		assertFalse(looper.onThread());
	}


	/**
	 * invokeAfter waits at least the delay; later immediate jobs run first.
	 */
	@Test
	public void invokeAfterDelays() throws Exception {
		List<String> log = new CopyOnWriteArrayList<String>();
		CountDownLatch done = new CountDownLatch(2);
		long start = System.nanoTime();
		looper.invokeAfter(job("late", log, done), 200);
		looper.invoke(job("now", log, done));
		assertTrue(done.await(2, TimeUnit.SECONDS));
		// Measured from before invokeAfter, so this bounds the delay from below.
		assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(200));
		assertEquals(List.of("now", "late"), log);
	}


	/**
	 * kill drops pending runs; rescheduleAfter replaces a pending run, and
	 * schedules one when none was pending.
	 */
	@Test
	public void killAndReschedule() throws Exception {
		AtomicInteger killed = new AtomicInteger(), resched = new AtomicInteger();
		Looper.Job k = new Looper.Job("k") { public void run() { killed.incrementAndGet(); } };
		Looper.Job r = new Looper.Job("r") { public void run() { resched.incrementAndGet(); } };
		// Hold the looper so that nothing runs while the queue is set up.
		CountDownLatch gate = new CountDownLatch(1);
		looper.invoke(new Looper.Job("gate") {
			public void run() {
				try { gate.await(); } catch (InterruptedException e) { }
			}
		});
		looper.invokeAfter(k, 100);
		looper.invoke(k);
		// Drops both the delayed and the immediate run of k.
		looper.kill(k);
		looper.invokeAfter(r, 300);
		looper.rescheduleAfter(r, 0);
		gate.countDown();
		// 500 ms outlasts the 300 ms delay, so a second run would have shown by now had
		// rescheduleAfter not replaced the pending one.
		Thread.sleep(500);
		assertEquals(0, killed.get());
		assertEquals(1, resched.get());
		// Nothing of r is pending now, so this must schedule a fresh run.
		looper.rescheduleAfter(r, 0);
		Thread.sleep(100);
		assertEquals(2, resched.get());
	}


	/**
	 * shutdown from a job on the looper ends the thread, dropping a pending
	 * delayed job, and later jobs are ignored.
	 */
	@Test
	public void shutdownFromOwnThread() throws Exception {
		// An array because the anonymous job cannot assign a local.
		Thread[] thread = new Thread[1];
		CountDownLatch stopped = new CountDownLatch(1);
		AtomicInteger runs = new AtomicInteger();
		Looper.Job count = new Looper.Job("count") { public void run() { runs.incrementAndGet(); } };
		looper.invokeAfter(count, 60_000);
		looper.invoke(new Looper.Job("stop") {
			public void run() {
				thread[0] = Thread.currentThread();
				looper.shutdown();
				stopped.countDown();
			}
		});
		assertTrue(stopped.await(2, TimeUnit.SECONDS));
		// The latch's countdown happens-before its await returning, so the thread stored by the
		// job is visible here; the timed join keeps a stuck looper from hanging the test.
		thread[0].join(2000);
		assertFalse(thread[0].isAlive());
		looper.invoke(count);
		assertEquals(0, runs.get());
	}

}
