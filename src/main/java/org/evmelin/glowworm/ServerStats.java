package org.evmelin.glowworm;

import java.io.Serializable;

import org.evmelin.utils.TimeUtils;

/**
 * Class to represent statistics about a running computation.
 */
public class ServerStats
	implements Cloneable, Serializable
{

	// ******************************************************************** //
	// Class Constants.
	// ******************************************************************** //
	
	/**
	 * The default depth of the rolling history for statistics.
	 */
	public final static int STAT_HISTORY = 100;
	
	
	// ******************************************************************** //
	// Class Data.
	// ******************************************************************** //
	
	// Serial version for serialization.
	private static final long serialVersionUID = -9148358723181495071L;

	
	// ******************************************************************** //
	// Constructor.
	// ******************************************************************** //
	
	/**
	 * Create a new, empty set of statistics.
	 */
	public ServerStats() {
		// Field initialisers have already built the counters, so they can be reset here.
		numCpus = 0;
		numThreads.reset();
		numQueued.reset();
		numActive.reset();
		numRequested.reset();
		itemsDone.reset();
		fpopsDone.reset();
		computeTime.reset();
		wallclockTime.reset();
		runTime.reset();
		startTime = 0;
	}

	
	// ******************************************************************** //
	// Data Updates.
	// ******************************************************************** //
	
	/**
	 * Set the number of CPUs in the server.
	 * 
	 * @param   cpus			Actual number of CPUs in the server.
	 */
	void setNumCpus(int cpus) {
		numCpus = cpus;
	}

	
	/**
	 * Start the wall clock.
	 * 
	 * @param	running			True to start the running clock; false
	 * 							does nothing.
	 */
	public synchronized void setRunning(boolean running) {
		// Passing false leaves startTime as it is, so the wall clock is never stopped here.
		if (running)
			startTime = System.currentTimeMillis();
	}
	
	
	/**
	 * Set the statistics count.
	 * 
	 * @param	fps				Count of floating-point operations.
	 * @param	tim				Compute time count.
	 */
	public synchronized void count(long fps, long tim) {
		// setRunning(true) must come first, since a startTime of 0 means the clock was never
		// started. The assert is checked only when assertions are enabled.
		assert (startTime > 0L);
		fpopsDone.count(fps);
		computeTime.count(tim);
		// This passes the elapsed milliseconds since setRunning. For example, started at 10,000 ms
		// and now at 12,500 ms gives 2,500.
		wallclockTime.countTo(System.currentTimeMillis() - startTime);
	}
	
	
	/**
	 * Notify the stats that we completed an item in the given time.
	 * 
	 * @param	time			Amount of stopwatch time taken for
	 * 							this item.
	 */
	synchronized void itemCompleted(long time) {
		itemsDone.count(1);
		runTime.count(time);
	}
	
	
	/**
	 * Update the queue statistics for this server.
	 * 
	 * @param	t				Number of compute threads in the host.
	 * @param	q				Number of work items queued.
	 * @param	a				Number of work items being processed.
	 * @param	rq				Number of work items requested.
	 */
	synchronized void queueStats(int t, int q, int a, int rq) {
		numThreads.count(t);
		numQueued.count(q);
		numActive.count(a);
		numRequested.count(rq);
	}


	/**
	 * Perform end-of-frame updates on telemetry data.
	 */
	protected synchronized void createDelta() {
		// Only these four counters get frame deltas. The queue counters and runTime are not
		// touched here.
		itemsDone.createDelta();
		fpopsDone.createDelta();
		computeTime.createDelta();
		wallclockTime.createDelta();
 	}


	// ******************************************************************** //
	// Class Methods.
	// ******************************************************************** //

	/**
	 * Make a deep copy of this set of statistics.
	 * 
	 * @return				A deep copy.
	 */
	public ServerStats deepCopy() {
		try {
			// super.clone copies fields by reference, so each Counter is replaced with its own
			// copy and the clone shares no counters with this object. numCpus and startTime are
			// primitives and are copied by clone.
			final ServerStats n = (ServerStats) super.clone();
			n.itemsDone = itemsDone.deepCopy();
			n.fpopsDone = fpopsDone.deepCopy();
			n.computeTime = computeTime.deepCopy();
			n.wallclockTime = wallclockTime.deepCopy();
			n.numThreads = numThreads.deepCopy();
			n.numQueued = numQueued.deepCopy();
			n.numActive = numActive.deepCopy();
			n.numRequested = numRequested.deepCopy();
			n.runTime = runTime.deepCopy();
			return n;
		} catch (CloneNotSupportedException e) {
			// Shouldn't happen.
			throw new IllegalStateException(e);
		}
	}
	
	
	// ******************************************************************** //
	// Stats Retrieval.
	// ******************************************************************** //
	
	/**
	 * Get the number of CPUs in the server.
	 * 
	 * @return				Number of CPUs in the server.
	 */
	public long getNumCpus() {
		// The CPU count is stored as a long, although the setter takes an int.
		return numCpus;
	}
	
	
	/**
	 * Get the total number of compute threads in this server.
	 * 
	 * @return				Count of the number of threads.
	 */
	public long getNumThreads() {
		return numThreads.getLastCount(); 
	}
	
	
	/**
	 * Get the average number of compute threads in this server.
	 * 
	 * @return				Average number of threads.
	 */
	public double getAvgThreads() {
		return numThreads.getAvg(); 
	}
	
	
	/**
	 * Get the rolling average number of compute threads in this server.
	 * 
	 * @return				Rolling average of the number of threads.
	 */
	public double getRollingAvgThreads() {
		return numThreads.getRollingAvg(); 
	}
	
	
	/**
	 * Get the total compute time for this computation, summed over all
	 * compute threads (ms).
	 * 
	 * @return				Count of compute time, in milliseconds.
	 */
	public long getComputeTime() {
		return computeTime.getTotal(); 
	}
	
	
	/**
	 * Get the compute time delta for this computation, summed over all
	 * compute threads, over the last frame (ms).
	 * 
	 * @return				Count of compute time, in milliseconds.
	 */
	public long getDeltaComputeTime() {
		return computeTime.getLastDelta(); 
	}
	
	
	/**
	 * Get the total wallclock time for this computation.
	 * 
	 * @return				Count of wallclock time, in milliseconds.
	 */
	public long getWallclockTime() {
		return wallclockTime.getTotal();
	}
	
	
	/**
	 * Get the wallclock time delta for this computation,
	 * over the last frame (ms).
	 * 
	 * @return				Count of wallclock time, in milliseconds.
	 */
	public long getDeltaWallclockTime() {
		return wallclockTime.getLastDelta(); 
	}
	
	
	/**
	 * Get the number of compute items processed by this server.
	 * 
	 * @return				Count of work items processed.
	 */
	public long getItemsDone() {
		return itemsDone.getTotal(); 
	}
	
	
	/**
	 * Get the number of compute items processed by this server,
	 * over the last frame.
	 * 
	 * @return				Delta count of work items processed.
	 */
	public long getDeltaItemsDone() {
		return itemsDone.getLastDelta(); 
	}
	
	
	/**
	 * Get the number of compute items processed by this server
	 * over the rolling averaging window.
	 * 
	 * @return				Rolling count of work items processed.
	 */
	public long getRollingItemsDone() {
		return itemsDone.getRollingTotal(); 
	}
	
	
	/**
	 * Get the average time to process a work item in this server.
	 * 
	 * @return				Average time to process a work item.
	 */
	public long getAvgItemTime() {
		// The cast truncates the fractional part of the average.
		return (long) runTime.getAvg();
	}
	
	
	/**
	 * Get the rolling average time to process a work item in this server.
	 * 
	 * @return				Rolling average time to process a work item.
	 */
	public long getRollingAvgItemTime() {
		return (long) runTime.getRollingAvg();
	}
	
	
	/**
	 * Get the total floating-point operations for this computation.
	 * 
	 * @return				Count of fpops.
	 */
	public long getFpopsDone() {
		return fpopsDone.getTotal(); 
	}
	
	
    /**
     * Get the floating-point operations for this computation,
     * over the last frame.
     * 
     * @return				Delta count of fpops.
     */
    public long getDeltaFpopsDone() {
        return fpopsDone.getLastDelta(); 
    }
    
    
    /**
     * Get a performance number for this computation.  If the wallclock
     * argument is false, this is the sum of the Flops/s of all compute
     * cores; if it is true, it is the total raw Flops/s of the
     * computation.  If the performance is not known, this will be zero.
     * 
	 * @param	wallclock		False to get overall effort; true to get
	 * 							throughput.
     * @return					The peformance score.
     */
    public double getFlopsScore(boolean wallclock) {
    	// Compute time is divided by the average thread count to give per-thread time. For
    	// example, 8,000 ms over 4 threads is 2,000 ms, or 2 s, and 1e9 fpops in that time scores
    	// 5e8 flops.
    	double seconds = wallclock ?
    					wallclockTime.getTotal() : computeTime.getTotal() / getAvgThreads();
    	// Convert from ms to s.
    	seconds /= 1e3;
    	final long fpops = fpopsDone.getTotal();
    	// Zero elapsed time reports 0 instead of dividing by it.
    	return seconds == 0 ? 0 : fpops / seconds;
    }
    
    
    /**
     * Get a rolling-averaged performance number for this computation.
     * If the wallclock argument is false, this is the sum of the Flops/s
     * of all compute cores; if it is true, it is the total raw Flops/s
     * of the computation.  If the performance is not known, this will
     * be zero.
     * 
	 * @param	wallclock		False to get overall effort; true to get
	 * 							throughput.
     * @return					The peformance score.
     */
    public double getRollingAvgFlopsScore(boolean wallclock) {
    	// This is the same calculation over the rolling window, using the rolling average thread
    	// count.
    	double seconds = wallclock ?
    					wallclockTime.getRollingTotal() : computeTime.getRollingTotal() / getRollingAvgThreads();
    	// Convert from ms to s.
    	seconds /= 1e3;
    	final long fpops = fpopsDone.getRollingTotal();
    	return seconds == 0 ? 0 : fpops / seconds;
    }
    
    
    /**
     * Get the efficiency of this computation -- the total compute time
     * spent by all threads (on average) divided by wall clock time.
     * 
     * @return					The efficiency 
     */
    public double getEfficiency() {
    	// For example, 8,000 ms of compute over 4 threads is 2,000 ms. Against 4,000 ms of wall
    	// time, that gives 0.5.
    	final double ctime = computeTime.getTotal() / getAvgThreads();
    	final double wtime = wallclockTime.getTotal();
    	// With no wall time yet, the efficiency is 0.
    	return wtime == 0 ? 0 : ctime / wtime;
    }
    
    
    /**
     * Get the rolling-average efficiency of this computation -- the total
     * compute time spent by all threads (on average) divided by wall
     * clock time.
     * 
     * @return					The efficiency 
     */
    public double getRollingAvgEfficiency() {
    	final double ctime = computeTime.getRollingTotal() / getAvgThreads();
    	final double wtime = wallclockTime.getRollingTotal();
    	return wtime == 0 ? 0 : ctime / wtime;
    }
    
    
	/**
	 * Get the total number of work items queued for compute threads
	 * in the host.
	 * 
	 * @return				Count of the number of work items.
	 */
	public long getNumQueued() {
		return numQueued.getLastCount(); 
	}
	
	
	/**
	 * Get the average number of work items queued for compute threads
	 * in the host.
	 * 
	 * @return				Average number of work items.
	 */
	public double getAvgQueued() {
		return numQueued.getAvg(); 
	}
	
	
	/**
	 * Get the rolling average number of work items queued for compute
	 * threads in the host.
	 * 
	 * @return				Rolling average of the number of work items.
	 */
	public double getRollingAvgQueued() {
		return numQueued.getRollingAvg(); 
	}
	
	
	/**
	 * Get the total number of work items being processed actively by
	 * compute threads in the host.
	 * 
	 * @return				Count of the number of work items.
	 */
	public long getNumActive() {
		return numActive.getLastCount(); 
	}
	
	
	/**
	 * Get the average number of work items being processed actively by
	 * compute threads in the host.
	 * 
	 * @return				Average number of work items.
	 */
	public double getAvgActive() {
		return numActive.getAvg(); 
	}
	
	
	/**
	 * Get the rolling average number of work items being processed actively
	 * by compute threads in the host.
	 * 
	 * @return				Rolling average of the number of work items.
	 */
	public double getRollingAvgActive() {
		return numActive.getRollingAvg(); 
	}
	
	
	/**
	 * Get the total number of work items of work items requested from this
	 * compute host.
	 * 
	 * @return				Count of the number of work items.
	 */
	public long getNumRequested() {
		return numRequested.getLastCount(); 
	}
	
	
	/**
	 * Get the average number of work items of work items requested from
	 * this compute host.
	 * 
	 * @return				Average number of work items.
	 */
	public double getAvgRequested() {
		return numRequested.getAvg(); 
	}
	
	
	/**
	 * Get the total number of work items of work items requested from
	 * this compute host over the rolling averaging window.
	 * 
	 * @return				Rolling average of the number of work items.
	 */
	public double getRollingAvgRequested() {
		return numRequested.getRollingAvg(); 
	}

	
    // ******************************************************************** //
    // Debugging.
    // ******************************************************************** //

    /**
     * Print the client stats to standard output.
     */
	private void dumpStats() {
		final String name = "ServerStats";
		final long elap = System.currentTimeMillis() - startTime;
		// The cast truncates, and the figures below are divided by 1e9 to print in billions.
		final long ctot = (long) (computeTime.getTotal() / numThreads.getAvg());
		final long wtot = wallclockTime.getTotal();
		// Fpops and both Flops scores are printed in units of 1e9.
		final double fpops = (double) fpopsDone.getTotal() / 1e9;
		final double cflops = getFlopsScore(false) / 1e9;
		final double wflops = getFlopsScore(true) / 1e9;
       	System.out.printf("%s: elapsed %s, " +
       					   "comp %s wall %s fpops %.2f cFlops %.2f wFlops %.2f\n", 
       					  name,
       					  TimeUtils.describeElapsed(elap),
       					  TimeUtils.describeElapsed(ctot), TimeUtils.describeElapsed(wtot),
       					  fpops, cflops, wflops);
	}
    
    
	// ******************************************************************** //
	// Private Data.
	// ******************************************************************** //
	
	// Number of CPUs in this server.
	private long numCpus = 0;

	// Number of compute threads across all cores.
	private Counter numThreads = new Counter(STAT_HISTORY);

	// Wall clock base time.
	private long startTime = 0;
	
	// Sum of compute time over all threads and cores.
	private Counter computeTime = new Counter(STAT_HISTORY);
	
	// Wall clock time elapsed since the start time.
	private Counter wallclockTime = new Counter(STAT_HISTORY);
	
	// Count of completed work items.
	private Counter itemsDone = new Counter(STAT_HISTORY);
	
	// Count of completed FP operations.
	private Counter fpopsDone = new Counter(STAT_HISTORY);

	// Number of work items queued for compute threads in this host.
	private Counter numQueued = new Counter(STAT_HISTORY); 
	
	// Number of work items being processed actively by compute threads.
	private Counter numActive = new Counter(STAT_HISTORY); 
	
	// Number of work items being requested from this host.
	private Counter numRequested = new Counter(STAT_HISTORY);
	
	// Run times of completed work items.
	private Counter runTime = new Counter(STAT_HISTORY);
	
}
