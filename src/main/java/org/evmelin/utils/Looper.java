package org.evmelin.utils;

import java.util.PriorityQueue;
import java.util.concurrent.TimeUnit;

/**
 * A job loop on a single dedicated thread.  Jobs are queued from any
 * thread and run one at a time, in order of due time and, for equal
 * times, in the order they were queued.
 */
public class Looper
{

	// ******************************************************************** //
	// Public Classes.
	// ******************************************************************** //

	/**
	 * A unit of work to run on a Looper.  One instance may be queued
	 * many times.
	 */
	public static abstract class Job
	{
		/**
		 * Create a job.
		 * 
		 * @param	name		The job's name, for diagnostics only.
		 */
		public Job(String name) {
			jobName = name;
		}

		/**
		 * Do the job's work.  This runs on the looper thread.
		 */
		public abstract void run();

		/**
		 * Return the job's name.
		 * 
		 * @return			The name given at construction.
		 */
		@Override
		public String toString() {
			return jobName;
		}

		/**
		 * The job's name.
		 */
		private final String jobName;
	}


	// ******************************************************************** //
	// Constructor.
	// ******************************************************************** //

	/**
	 * Create a looper and start its thread.
	 * 
	 * @param	name		The name of the looper thread.
	 */
	public Looper(String name) {
		// Field initialisers run before this body, so the queue exists before the thread can touch
		// it.
		loopThread = new Thread(this::loop, name);
		loopThread.start();
	}


	// ******************************************************************** //
	// Scheduling.
	// ******************************************************************** //

	/**
	 * Queue a job to run as soon as possible.  This never runs the job
	 * directly, even when called on the looper thread.
	 * 
	 * @param	job			The job to run.
	 */
	public void invoke(Job job) {
		schedule(job, 0);
	}


	/**
	 * Queue a job to run once, no earlier than the given delay from now.
	 * 
	 * @param	job			The job to run.
	 * @param	delayMs		The delay in ms.
	 */
	public void invokeAfter(Job job, long delayMs) {
		schedule(job, delayMs);
	}


	/**
	 * Cancel any pending runs of a job, then queue it to run after the
	 * given delay.  It is queued whether or not anything was pending.
	 * 
	 * @param	job			The job to run.
	 * @param	delayMs		The delay in ms.
	 */
	public synchronized void rescheduleAfter(Job job, long delayMs) {
		// Both steps run under one lock, so the loop cannot take the job between the kill and the
		// new schedule.
		kill(job);
		schedule(job, delayMs);
	}


	/**
	 * Remove all pending runs of a job, matched by identity.  A run
	 * already in progress is not affected.
	 * 
	 * @param	job			The job to remove.
	 */
	public synchronized void kill(Job job) {
		// Every queued copy of this job goes, not only the next one.
		pending.removeIf(p -> p.job == job);
	}


	/**
	 * Say whether the caller is running on this looper's thread.
	 * 
	 * @return			True iff the current thread is the looper thread.
	 */
	public boolean onThread() {
		return Thread.currentThread() == loopThread;
	}


	/**
	 * Stop the looper.  Pending jobs are discarded and later ones ignored;
	 * a job in progress finishes, then the thread exits.  This does not
	 * wait, so it may be called from a job on the looper itself.
	 */
	public synchronized void shutdown() {
		stopped = true;
		pending.clear();
		// This wakes the loop thread so it sees stopped, rather than sleeping until its next due
		// time.
		notifyAll();
	}


	// ******************************************************************** //
	// Private Methods.
	// ******************************************************************** //

	/**
	 * Queue a job at the given delay from now; ignored once stopped.
	 * 
	 * @param	job			The job to run.
	 * @param	delayMs		The delay in ms.
	 */
	private synchronized void schedule(Job job, long delayMs) {
		if (stopped)
			return;
		// nanoTime is unaffected by changes to the wall clock. A negative delay makes the job due
		// at once, after any jobs already overdue. seqNum keeps equal times first-in, first-out.
		pending.add(new Pending(job, System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(delayMs), seqNum++));
		// A new job may be due before the one the loop is waiting for, so the loop must re-check.
		notifyAll();
	}


	/**
	 * The looper thread's main loop.  A job's exception is logged and
	 * the loop carries on.
	 */
	private void loop() {
		for (;;) {
			Job job;
			synchronized (this) {
				for (;;) {
					// Checked before each take, so no job starts after shutdown.
					if (stopped)
						return;
					Pending next = pending.peek();
					// The 0 is unused when the queue is empty, which waits with no time limit.
					long wait = next == null ? 0 : next.due - System.nanoTime();
					if (next != null && wait <= 0) {
						// The lock has been held since peek, so poll removes that same head.
						job = pending.poll().job;
						break;
					}
					// Waiting releases the lock so other threads can queue. Any wake-up, spurious
					// or not, re-checks from the top.
					try {
						if (next == null)
							wait();
						else
							TimeUnit.NANOSECONDS.timedWait(this, wait);
					} catch (InterruptedException e) {
						// Just check the queue again.
					}
				}
			}
			// The job runs outside the lock, so it and other threads can queue or kill jobs while
			// it runs.
			try {
				job.run();
			} catch (Throwable e) {
				System.err.println(loopThread.getName() + ": job " + job + " failed:");
				e.printStackTrace();
			}
		}
	}


	// ******************************************************************** //
	// Private Classes and Data.
	// ******************************************************************** //

	/**
	 * A queued run of a job.
	 * 
	 * @param	job			The job.
	 * @param	due			When it is due, in System.nanoTime() terms.
	 * @param	seq			Queueing order, to keep equal times FIFO.
	 */
	private record Pending(Job job, long due, long seq) { }

	/**
	 * The looper thread.
	 */
	private final Thread loopThread;

	/**
	 * Pending runs, earliest due (then earliest queued) first.
	 */
	private final PriorityQueue<Pending> pending = new PriorityQueue<>((a, b) ->
			a.due != b.due ? Long.compare(a.due - b.due, 0) : Long.compare(a.seq, b.seq));

	/**
	 * Counter giving each queued run its sequence number.
	 */
	private long seqNum = 0;

	/**
	 * True once shut down.
	 */
	private boolean stopped = false;

}
