package org.evmelin.glowworm;

import java.io.Serializable;
import java.util.List;

import org.evmelin.utils.TimeUtils;

/**
 * Stats counters for the whole cluster.
 */
public class ClusterStats
	implements Serializable
{
	// ******************************************************************** //
	// Constructor.
	// ******************************************************************** //
	
    /**
     * Create a new set of scheduler stats.
     */
    public ClusterStats() {
    	// Every counter is reset here even though each field initialiser has just built it empty,
    	// so a new block always starts from zero counts and no recorded start or stop time.
    	numServers.reset();
    	numCpus.reset();
    	numThreads.reset();
    	startTime = 0;
    	stopTime = 0;
    	computeTime.reset();
    	wallclockTime.reset();
    	itemsDone.reset();
    	fpopsDone.reset();
    	numQueued.reset();
    	numActive.reset();
    	numRequested.reset();
    }
    
    
	// ******************************************************************** //
	// External I/O.
	// ******************************************************************** //
	
    /**
     * Mark the cluster as running or not.  Setting it running records the
     * start time and clears the stop time; setting it not running records
     * the stop time.
     * 
     * @param	state			If true, set state running.
     */
    public synchronized void setRunning(boolean state) {
    	// Starting clears stopTime, so a block that was done can be set running again; stopping
    	// leaves startTime as it is, so the elapsed time stays measurable.
    	if (state) {
        	startTime = System.currentTimeMillis();
        	stopTime = 0;
    	} else
    		stopTime = System.currentTimeMillis();
    }
    
    
    /**
     * Add counts from a per-server stats block to our total counts.
     * 
     * @param	st				Stats block covering a single server.
     */
    protected synchronized void addCounts(ServerStats st) {
    	// Only the per-server deltas are added, so calling this twice with the same stats block
    	// counts that work twice.
    	computeTime.count(st.getDeltaComputeTime());
    	itemsDone.count(st.getDeltaItemsDone());
    	fpopsDone.count(st.getDeltaFpopsDone());
    }

    
    /**
     * Get the server and status data from a set of servers, and combine
     * them into statistics for the cluster as a whole.
     * 
     * @param	servers			Array of server info objects.
     */
    protected synchronized void combineStatus(List<ServerInfo> servers) {
    	// Once stopped, the snapshot counters and wallclock time are frozen, so the averages are
    	// not pulled down by idle polls after the job ends.
    	if (isDone())
    		return;

    	// Count the online servers which have stats, and the CPUs, threads
    	// and requests on them.
    	long ns = 0, nc = 0, nt = 0, nq = 0, na = 0, nr = 0;
    	for (ServerInfo server: servers) {
    		// Offline servers and servers with no stats yet add nothing to any count, including
    		// the server count.
    		if (!server.isOnline() || !server.hasStats())
    			continue;
    		ServerStats o = server.getCurrentStats();
    		ns++;
    		nc += o.getNumCpus();
    		nt += o.getNumThreads();
    		nq += o.getNumQueued();
    		na += o.getNumActive();
    		nr += o.getNumRequested();
    	}

    	// Enter the counts we just processed.
    	numServers.count(ns);
    	// Each counter gets one sample per call to this method, so averages are per poll and not
    	// per server.
    	numCpus.count(nc);
    	numThreads.count(nt);
    	numQueued.count(nq);
    	numActive.count(na);
    	numRequested.count(nr);
    	
    	// While we're at it, use the elapsed time as wallclock time.
    	wallclockTime.countTo(System.currentTimeMillis() - startTime);
    }

    
	// ******************************************************************** //
	// Statistics Access.
	// ******************************************************************** //

    /**
     * Get the number of servers connected in the cluster.
     * 
     * @return					Number of servers.
     */
    public long getNumServers() {
    	return numServers.getLastCount();
    }

    
    /**
     * Get the average number of servers connected in the cluster.
     * 
     * @return					Average servers.
     */
    public double getAvgServers() {
    	return numServers.getAvg();
    }
    
    
    /**
     * Get a rolling average of the number of servers connected in the cluster.
     * 
     * @return					Rolling average servers.
     */
    public double getRollingAvgServers() {
    	return numServers.getRollingAvg();
    }
    
    
    /**
     * Get the number of CPU cores available in the cluster right now.
     * 
     * @return					Number of CPU cores.
     */
    public long getNumCpus() {
    	return numCpus.getLastCount();
    }

    
    /**
     * Get the average number of CPU cores available in the cluster.
     * 
     * @return					Average CPU cores.
     */
    public double getAvgCpus() {
    	return numCpus.getAvg();
    }
    
    
    /**
     * Get a rolling average of the number of CPU cores available in the cluster.
     * 
     * @return					Rolling average CPU cores.
     */
    public double getRollingAvgCpus() {
    	return numCpus.getRollingAvg();
    }
    
    
    /**
     * Get the number of threads available in the cluster right now.
     * 
     * @return					Number of threads.
     */
    public long getNumThreads() {
    	return numThreads.getLastCount();
    }

    
    /**
     * Get the average number of threads available in the cluster.
     * 
     * @return					Average threads.
     */
    public double getAvgThreads() {
    	return numThreads.getAvg();
    }
    
    
    /**
     * Get a rolling average of the number of threads available in the cluster.
     * 
     * @return					Rolling average threads.
     */
    public double getRollingAvgThreads() {
    	return numThreads.getRollingAvg();
    }
    
    
    /**
     * Determine whether the job represented by the scheduler is running
     * on the remote servers.  This will be true when the job has been
     * scheduled, and has not completed.
     * 
     * @return					True if the scheduler is currently running.
     */
    public synchronized boolean isRunning() {
    	if (startTime > 0 && stopTime == 0)
    		return true;
    	else
    		return false;
    }

    
    /**
     * Determine whether the job represented by the scheduler has been
     * run and has completed.  This will be true if the job has been
     * scheduled and has been stopped.
     * 
     * @return					True if the scheduler has completed and
     * 							stopped.
     */
    public synchronized boolean isDone() {
    	// Both times must be set; a stop with no start never counts as done.
    	if (startTime > 0 && stopTime > 0)
    		return true;
    	else
    		return false;
    }

    
    /**
     * Get the time elapsed since the start of execution.  If the job has
     * started but not completed, the value returned is the elapsed time
     * since startup; if the job has completed, this is the total
     * execution time.  If the job has not started running, return 0.
     * 
     * @return					Elapsed time in milliseconds.
     */
    public long getElapsedTime() {
    	if (startTime == 0)
    		return 0;
    	
    	// A stopped job reports a fixed duration; a running one reads the clock on every call.
    	long end = stopTime != 0 ? stopTime : System.currentTimeMillis();
    	return end - startTime;
    }
    
    
    /**
     * Get the total of the elapsed compute time since the last reset.
     * This is the total elapsed compute time, as summed over all threads
     * on all servers.  Time is in milliseconds.
     * 
     * @return					Total compute time since the start of
     * 							execution, in milliseconds.
     */
    public long getComputeTime() {
    	return computeTime.getTotal();
    }

    
    /**
     * Get the elapsed real runtime of the job.  This is taken from the
     * time elapsed since the job was started.  Time is in milliseconds.
     * 
     * @return					Total real time so far.
     */
    public long getWallclockTime() {
    	return wallclockTime.getTotal();
    }
    
    
    /**
     * Get the total number of items completed since the last reset.
     * 
     * @return					The number of processed items.
     */
    public long getItemsDone() {
    	return itemsDone.getTotal();
    }
    
    
    /**
     * Get the rolling total of items completed.
     * 
     * @return					The number of processed items.
     */
    public long getRollingItemsDone() {
    	return itemsDone.getRollingTotal();
    }
    

    /**
     * Get the average time for each data item.  This is calculated by
     * summing the computed times on the returned items, and dividing
     * by the item count.  The time returned is in milliseconds.
     * 
     * @return					Average time in milliseconds for each
     * 							item processed.
     */
    public long getAvgItemTime() {
        long ctime = computeTime.getTotal();
        long items = itemsDone.getTotal();
        // With no items done, this divides a double by zero, giving Infinity or NaN, and the cast
        // turns that into Long.MAX_VALUE or 0. Example: 9000 ms over 4 items gives 2250.
        return (long) ((double) ctime / items);
    }
    
    
    /**
     * Get the rolling average time for each data item.  This is calculated
     * by summing the computed times on the returned items, and dividing
     * by the item count.  The time returned is in milliseconds.
     * 
     * @return					Average time in milliseconds for each
     * 							item processed.
     */
    public long getRollingAvgItemTime() {
        long ctime = computeTime.getRollingTotal();
        long items = itemsDone.getRollingTotal();
        // Rolling totals are -1 when no history exists yet, so before the first count both totals
        // are -1 and the result is 1.
        return (long) ((double) ctime / items);
    }
    
    
    /**
     * Get the total number of fpops completed since the last reset.
     * 
     * @return					The number of processed fpops.
     */
    public long getFpopsDone() {
    	return fpopsDone.getTotal();
    }

    
    /**
     * Get the measured overall efficiency of the job.  This is calculated by
     * dividing the per-thread compute time by the real runtime.
     * 
     * @return					Efficiency as a fraction, or 0 if no
     * 							wallclock time has been counted.
     */
    public double getEfficiency() {
        // Compute time summed over all threads is divided by the average thread count to get the
        // time per thread. Example: 80000 ms over 4 threads against 25000 ms of wallclock time
        // gives 0.8. Before any poll, getAvgThreads returns -1, so the result has the wrong sign.
        double ctime = computeTime.getTotal() / getAvgThreads();
        double wtime = wallclockTime.getTotal();
        if (wtime == 0)
        	return 0;
        
        return ctime / wtime;
    }
    

    /**
     * Get the measured overall efficiency of the job over a rolling window.
     * This is calculated by dividing the per-thread compute time by the
     * real runtime.
     * 
     * @return					Efficiency as a fraction, or 0 if no
     * 							wallclock time has been counted.
     */
    public double getRollingAvgEfficiency() {
        // This uses the all-time average thread count, while getRollingAvgFlopsScore uses the
        // rolling average.
        double ctime = computeTime.getRollingTotal() / getAvgThreads();
        double wtime = wallclockTime.getRollingTotal();
        if (wtime == 0)
        	return 0;
        
        return ctime / wtime;
    }
    
    
    /**
     * Get the measured average FLOPS of the job.  This is
     * calculated by summing the number of FP operations per second.
     * 
     * @param	wallclock		If true, return the score based on
     * 							wallclock time; otherwise base it on
     * 							the actual processing time.
     * @return					Average FLOPS, or 0 if no time has
     * 							been counted.
     */
    public double getFlopsScore(boolean wallclock) {
        // Time is in milliseconds and is turned into seconds below. Example: 2e9 fpops over 4000
        // ms gives 5e8 FLOPS.
        double seconds = wallclock ? wallclockTime.getTotal() :
        							 computeTime.getTotal() / getAvgThreads();
        seconds /= 1000.0;
        long fpops = fpopsDone.getTotal();
        
        // A zero time gives 0 instead of an infinite score.
        return seconds == 0 ? 0 : ((double) fpops / seconds);
    }
    
    
    /**
     * Get the measured rolling average FLOPS of the job.  This is
     * calculated by summing the number of FP operations per second.
     * 
     * @param	wallclock		If true, return the score based on
     * 							wallclock time; otherwise base it on
     * 							the actual processing time.
     * @return					Average FLOPS, or 0 if no time has
     * 							been counted.
     */
    public double getRollingAvgFlopsScore(boolean wallclock) {
        double seconds = wallclock ? wallclockTime.getRollingTotal() :
			 						 computeTime.getRollingTotal() / getRollingAvgThreads();
        seconds /= 1000.0;
        long fpops = fpopsDone.getRollingTotal();

        return seconds == 0 ? 0 : ((double) fpops / seconds);
    }
    

    /**
     * Get the number of requests queued on all nodes right now.
     * 
     * @return					Number of requests.
     */
    public long getNumQueued() {
    	return numQueued.getLastCount();
    }

    
    /**
     * Get the average number of requests queued on all nodes.
     * 
     * @return					Average waiting requests.
     */
    public double getAvgQueued() {
    	return numQueued.getAvg();
    }
    
    
    /**
     * Get the rolling average number of requests queued on all nodes.
     * 
     * @return					Rolling average waiting requests.
     */
    public double getRollingAvgQueued() {
    	return numQueued.getRollingAvg();
    }
    
    
    /**
     * Get the number of requests active on all nodes right now.
     * 
     * @return					Number of requests.
     */
    public long getNumActive() {
    	return numActive.getLastCount();
    }

    
    /**
     * Get the average number of requests active on all nodes.
     * 
     * @return					Average active requests.
     */
    public double getAvgActive() {
    	return numActive.getAvg();
    }
    
    
    /**
     * Get the rolling average number of requests active on all nodes.
     * 
     * @return					Rolling average active requests.
     */
    public double getRollingAvgActive() {
    	return numActive.getRollingAvg();
    }
    
    
    /**
     * Get the number of requests requested by all nodes right now.
     * 
     * @return					Number of requests.
     */
    public long getNumRequested() {
    	return numRequested.getLastCount();
    }

    
    /**
     * Get the average number of requests requested by all nodes.
     * 
     * @return					Average requested requests.
     */
    public double getAvgRequested() {
    	return numRequested.getAvg();
    }
    
    
    /**
     * Get the rolling average number of requests requested by all nodes.
     * 
     * @return					Rolling average requested requests.
     */
    public double getRollingAvgRequested() {
    	return numRequested.getRollingAvg();
    }
    
    
    /**
     * Describe this set of stats as a string.
     */
    @Override
	public String toString() {
        // Called outside the lock; the values read may come from different updates.
        long avgTime = getAvgItemTime();
        double flops = getFlopsScore(false);
		return String.format("%d items, avg %s each; %,d fpops, %s",
    						 itemsDone.getTotal(),
							 TimeUtils.describeElapsed(avgTime),
    						 fpopsDone.getTotal(),
							 Counter.getFlopsString(flops)); 
	}

    
	// ******************************************************************** //
	// Private Methods.
	// ******************************************************************** //

    /**
     * Emit statistics.
     */
    private void dumpStats() {
    	String name = "ClusterStats";
    	
	    long elap = System.currentTimeMillis() - startTime;
		// The compute time is per thread, as in getEfficiency.
		long ctot = (long) (computeTime.getTotal() / numThreads.getAvg());
		long wtot = wallclockTime.getTotal();
	    double fpops = (double) fpopsDone.getTotal() / 1e9;
	    double cflops = getFlopsScore(false) / 1e9;
	    double wflops = getFlopsScore(true) / 1e9;
	    
	    System.out.printf("%s: elapsed %s, comp %s wall %s fpops %.2f cFlops %.2f wFlops %.2f\n",
	    			  	  name, TimeUtils.describeElapsed(elap), TimeUtils.describeElapsed(ctot),
	    			  	  TimeUtils.describeElapsed(wtot), fpops, cflops, wflops);
    }
    

	// ******************************************************************** //
	// Class Data.
	// ******************************************************************** //
	
	// Size of history to keep for rolling averages.
	public static final int STAT_HISTORY = 100;
	
	// Used for serialisation.
	private static final long serialVersionUID = -9148358723181495071L;


	// ******************************************************************** //
	// Private Data.
	// ******************************************************************** //
	
	// Currently connected servers.
    private Counter numServers = new Counter(STAT_HISTORY);
	
	// Number of CPU cores and threads available right now.
    private Counter numCpus = new Counter(STAT_HISTORY);
    private Counter numThreads = new Counter(STAT_HISTORY);
	
	// The time at which the cluster was last set running.
    private long startTime = 0;
	
	// The time at which the cluster was set not running, or 0 if it hasn't been.
    private long stopTime = 0;
	
	// The total of the elapsed compute time since the last reset.
    private Counter computeTime = new Counter(STAT_HISTORY);
	
	// Total elapsed wallclock time of the job.  This is measured as the
	// difference between startTime and now.
    private Counter wallclockTime = new Counter(STAT_HISTORY);
    
    // The total number of items completed since the last reset.
    private Counter itemsDone = new Counter(STAT_HISTORY);
    
    // The total number of fpops completed since the last reset.
    private Counter fpopsDone = new Counter(STAT_HISTORY);
    
    // Number of requests queued, active and requested on all nodes.
    private Counter numQueued = new Counter(STAT_HISTORY);
    private Counter numActive = new Counter(STAT_HISTORY);
    private Counter numRequested = new Counter(STAT_HISTORY);
    
}
