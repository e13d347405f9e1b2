package org.evmelin.fractest;

import java.util.HashMap;
import java.util.List;

import org.evmelin.glowworm.ClusterStats;
import org.evmelin.glowworm.Counter;
import org.evmelin.glowworm.ServerInfo;
import org.evmelin.glowworm.ServerStats;
import org.evmelin.utils.CodeUtils;
import org.evmelin.utils.TimeUtils;

/**
 * This class gathers statistics about the application's performance.
 */
public class Totals
	extends ClusterStats
{

    // ******************************************************************** //
    // Constructor.
    // ******************************************************************** //

    /**
     * Create a Totals object with all stats zero.
     * 
     * @param	tp		The total number of computation values which
     * 					will be done.  May be 0 if the number is not known.
     */
    public Totals(int tp) {
    	// A numValues of 0 means the total is unknown, and getPercentDone then reports 0.
    	this.numValues = tp;
    	valuesComputed.reset();
    	valuesInSet.reset();
		iterationsDone.reset();
		smallestValue = Double.MAX_VALUE;
		largestValue = -1;
    }
    

    // ******************************************************************** //
    // State.
    // ******************************************************************** //

    /**
     * Called by calculator when the calculation is starting or stopping.
     * 
     * @param	run		True to indicate we're running, false for halted.
     */
    @Override
    public void setRunning(boolean run) {
    	super.setRunning(run);
    	if (!run)
    		passNum = -1;
    }
    

    // ******************************************************************** //
    // Interaction with the Calculator.
    // ******************************************************************** //

    /**
     * This method is called by the calculator at the start of each pass.
     * 
     * @param	pass	The pass number about to start.
     */
    public void startPass(int pass) {
    	passNum = pass;
    }
    
    /**
     * This method is called by the calculator at the end of each pass.
     * 
     * @param	pass	The pass number that just finished.
     */
    public void finishPass(int pass) {
    }
    

    // ******************************************************************** //
    // Accounting.
    // ******************************************************************** //

    /**
     * Account the counts from a given ServerStats object to this
     * ClusterStats object.
     * This form allows subclasses to handle particular extensions
     * of ServerStats.
     * 
     * @param	so				A ServerStats object containing values
     * 							to be accounted.
     */
    @Override
	protected synchronized void addCounts(ServerStats so) {
    	// The base class accounts its own counts first, then the Statistics-specific counts follow
    	// under the same lock.
    	super.addCounts(so);
    	
    	Statistics o = (Statistics) so;
	
    	// Each server's latest delta is added rather than its total, so repeated reports
    	// accumulate without counting the same work twice.
    	valuesComputed.count(o.getDeltaValuesComputed());
    	valuesInSet.count(o.getDeltaValuesInSet());
    	iterationsDone.count(o.getDeltaIterationsDone());
    	
    	// Min and max are plain extremes, so taking them again from a cumulative value changes
    	// nothing.
    	double osm = o.getSmallestValue();
    	if (osm < smallestValue)
    		smallestValue = osm;
    	double olg = o.getLargestValue();
    	if (olg > largestValue)
    		largestValue = olg;
    	
    	// Just take the max. of all servers.
    	passNum = Math.max(passNum, o.getPass());
    }
    

	/**
	 * Update the status of our child servers.  This is called when
	 * the subclasses want us to update the status of our servers;
	 * we also fold this information into our accounting.
     * <p>
     * This form allows subclasses to handle particular extensions
     * of ServerInfo.
	 * 
	 * @param    servers           New server status info.
	 */
    @Override
	protected synchronized void combineStatus(List<ServerInfo> servers) {
    	// Nothing beyond the base behaviour; this is kept as the hook for subclasses.
    	super.combineStatus(servers);
    }
    

    // ******************************************************************** //
    // Accessors.
    // ******************************************************************** //

    /**
     * Return the current pass number, or -1 if we're not working.
     * 
     * @return		The pass number currently being calculated, or
     * 				-1 if no work is in progress.
     */
    public int getPass() {
    	return passNum;
    }
    
    /**
     * Get the total iterations done.
     * 
     * @return		The total number of iterations done.
     */
    public long getIterationsDone() {
		return iterationsDone.getTotal();
    }
    
    /**
     * Get the total values computed.
     * 
     * @return		The total number of values done.
     */
    public long getValuesComputed() {
		return valuesComputed.getTotal();
    }
    
    /**
     * Get the values computed which were found to be in the mandelbrot set.
     * 
     * @return		The total number of values done.
     */
    public long getValuesInSet() {
		return valuesInSet.getTotal();
    }
    
    /**
     * Get the smallest point distance computed.
     * 
     * @return		The smallest value computed.
     */
    public double getSmallestValue() {
		return smallestValue;
    }
    
    /**
     * Get the largest point distance computed.
     * 
     * @return		The largest value computed.
     */
    public double getLargestValue() {
		return largestValue;
    }
    
    
    // ******************************************************************** //
	// Status.
	// ******************************************************************** //

    /**
     * Get the percent complete (0-100).  This may be 0 if we don't
     * know enough information to do this.  The percent is based
     * on the iterations done if the mean iterations per value is
     * known, otherwise on the values computed.
     * 
     * @return		The percentage complete.
     */
    public double getPercentDone() {
		if (numValues == 0)
		    return 0;

		// If we know the mean iterations per value, give a %age based
		// on iterations done.  Otherwise give %age on values computed.
		double ipp = getItsPerValue();
		// Based on iterations when the mean is known. For example, 1000 values at 50 iterations
		// each gives 50000 expected, so 12500 done shows 25%.
		if (ipp != 0d) {
		    long itsTotal = (long) (numValues * ipp);
		    return ((double) iterationsDone.getTotal() / itsTotal) * 100;
		} else
		    return ((double) valuesComputed.getTotal() / numValues) * 100;
    }
    
    
    /**
     * Returns the current calculation rate, in values per second.
     * 
     * @return      Calculation rate, in values/sec.
     */
    public double getValsPerSec() {
		// Wallclock milliseconds are divided by the mean server count, then converted to seconds
		// for the rate.
		double wtime = getWallclockTime() / getAvgServers();
		return (valuesComputed.getTotal() / (wtime / 1000.0));
    }
    
    
    /**
     * Returns the current calculation rate, in iterations per second.
     * 
     * @return      Calculation rate, in its/sec.
     */
    public double getItsPerSec() {
		double wtime = getWallclockTime() / getAvgServers();
		return (iterationsDone.getTotal() / (wtime / 1000.0));
    }
    

    /**
     * Get the average iteration count over all points calculated
     * so far; 0 if no points have been calculated.
     * 
     * @return      Current average iteration count per point.
     */
    public double getItsPerValue() {
		long iters = iterationsDone.getTotal();
		long vals = valuesComputed.getTotal();
		
		// Guards the division while nothing has been computed yet.
		if (vals == 0)
		    return 0d;
		return (double) iters / vals;
    }
    

    /**
     * Get map of meta-data about the stats.
     * 
     * @param	values		Hashmap into which name-value pairs will be put.
     */
	public void getMetaData(HashMap<String, String> values) {
		// Every value is stored as its string form under a fixed key name.
		values.put("fractal-stats-servers", "" + getAvgServers());
		values.put("fractal-stats-cpus", "" + getAvgCpus());
		values.put("fractal-stats-threads", "" + getAvgThreads());
		values.put("fractal-stats-fpops", "" + getFpopsDone());
		values.put("fractal-stats-flops-eff", "" + getFlopsScore(true));
		values.put("fractal-stats-elapsed-time", "" + getElapsedTime());
		values.put("fractal-stats-wallclock-time", "" + getWallclockTime());
		values.put("fractal-stats-compute-time", "" + getComputeTime());
		values.put("fractal-stats-tiles-computed", "" + getItemsDone());
		values.put("fractal-stats-tile-time", "" + getAvgItemTime());
		values.put("fractal-stats-efficiency", "" + getEfficiency());
		values.put("fractal-stats-num-values", "" + getValuesComputed());
		values.put("fractal-stats-in-set", "" + getValuesInSet());
		values.put("fractal-stats-num-iters", "" + getIterationsDone());
		values.put("fractal-stats-smallest-val", "" + getSmallestValue());
		values.put("fractal-stats-average-val", "" + getItsPerValue());
	}


    // ******************************************************************** //
    // Class Methods.
    // ******************************************************************** //

    /**
     * Get a string representation of this object.
     * 
     * @return          	This object as a string.
     */
    @Override
    public String toString() {
    	// Get an eye-pleasing numeric format for the MFlops.
    	double flops = getFlopsScore(true);
    	
		// The percentage is rounded to a whole number, and counts use grouping separators.
		return String.format("%3d%%, pass %d, %,d of %,d points, %,d in set, " +
				             "%,d iterations, %,d fp-ops, %s, %s Eff",
                             Math.round(getPercentDone()), passNum,
                             valuesComputed.getTotal(), numValues, valuesInSet.getTotal(),
                             iterationsDone.getTotal(), getFpopsDone(),
                             TimeUtils.describeElapsed(getElapsedTime()),
                             Counter.getFlopsString(flops));
    }


    /**
     * Get a compact string representation of this object.
     * 
     * @return          	This object as a string.
     */
    public String toShortString() {
    	// Get an eye-pleasing numeric format for the MFlops.
    	double flops = getFlopsScore(true);
    	
		return String.format("%3d%%, %s, %s Eff",
                             Math.round(getPercentDone()),
                             TimeUtils.describeElapsed(getElapsedTime()),
                             Counter.getFlopsString(flops));
    }


	/**
     * Output a periodic report line.
     * 
     * @return		A string containing one line of status stats.
     */
    public String formatPeriodic() {
    	// With no values yet, return a fixed text instead of rates computed from zero.
    	long valsDone = getValuesComputed();
    	if (valsDone == 0) {
    		return "No data";
    	} else {
	    	// Get an eye-pleasing numeric format for the MFlops.
	    	double flops = getFlopsScore(true);
	    	
			return String.format("%,d tiles, %s per tile, %,d points/s, %,.2f Mits/s, %s Eff",
	                             getItemsDone(),
	                             TimeUtils.describeElapsed(getRollingAvgItemTime()),
	                             Math.round(getValsPerSec()),
	                             (getItsPerSec() / 1e6),
	                             Counter.getFlopsString(flops));
    	}
    }
    
    
    /**
     * Print a summary report about performance.
     */
    public void report() {
    	// Integer division, so the memory size is truncated to whole megabytes.
    	long totMemMb = Runtime.getRuntime().totalMemory() / 1024 / 1024;
    	long iters = iterationsDone.getTotal();
		// Stopped with some iterations counted means the job finished; stopped with none means it
		// never ran.
		String state = isRunning() ? "Running" :
					   iters > 0 ? "Done" : "Not running";
		
    	// Get an eye-pleasing numeric format for the MFlops.
    	double flops = getFlopsScore(true);
    	
    	System.out.printf("%s %s pass %d %5s done %3d%%: TILE: %s avg; %,8.2f points/s; %,6.2f Mits/s; %s Eff; %,7d MB\n",
    			Utils.formatTime(System.currentTimeMillis()),
    			state,
    			passNum,
			    TimeUtils.describeElapsed(getElapsedTime()),
			    Math.round(getPercentDone()),
		        TimeUtils.describeElapsed(getRollingAvgItemTime()),
		        getValsPerSec(),
		        (getItsPerSec() / 1e6),
		        Counter.getFlopsString(flops),
		        totMemMb);
    	CodeUtils.describeMem(false, "    ");
    }
    

    // ******************************************************************** //
    // Private Data.
    // ******************************************************************** //

	/**
	 * The total number of values which will be done.
	 */
	private int numValues;

	/**
	 * The current pass number, or -1 if we're not working.
	 */
	private int passNum = -1;
	
    /**
     * The 'values computed' counter.
     */
    private Counter valuesComputed = new Counter(STAT_HISTORY);
    
    /**
     * The 'values in set' counter.
     */
    private Counter valuesInSet = new Counter(STAT_HISTORY);
    
    /**
     * The 'iterations done' counter.
     */
    private Counter iterationsDone = new Counter(STAT_HISTORY);
    
    /**
     * The smallest value computed.
     */
    private double smallestValue = Double.MAX_VALUE;
    
    /**
     * The largest value computed.
     */
    private double largestValue = -1;
    

    /**
     * Serial version ID.
     */
    private static final long serialVersionUID = -9195358723181495071L;

}
