package org.evmelin.fractest;

import org.evmelin.glowworm.Counter;
import org.evmelin.glowworm.ServerStats;

/**
 * This class gathers statistics about the application's performance.
 */
public class Statistics
	extends ServerStats
{

    // ******************************************************************** //
    // Constructor.
    // ******************************************************************** //

    /**
     * Create a Statistics object with all stats zero.
     */
    public Statistics() {
    	// Start every counter at zero, and the minimum at the largest double so that the first
    	// real value counted always replaces it.
    	valuesComputed.reset();
    	valuesInSet.reset();
		iterationsDone.reset();
		smallestValue = Double.MAX_VALUE;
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
    	// Stopping sets the pass to -1, which getPass reports as "not working". Starting leaves it
    	// unchanged until startPass sets it.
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
    // Modification Interface.
    // ******************************************************************** //

    /**
     * Account some work for a work item.
	 *
	 * @param	fpops			The number of floating-point operations.
     * @param	time			The time it took do do the work, in ms.
     * @param	valsComputed	The number of values computed.
     * @param	valsInSet		The number of values which were in the set.
     * @param	iterations		The number of iterations done.
     * @param	smallest		The smallest value seen in this work.
     * @param	largest			The largest value seen in this work.
	 */
    public synchronized void count(long fpops, long time, int valsComputed,
    							   int valsInSet, long iterations,
    							   double smallest, double largest)
    {
    	// The base counts and the three extra counters are updated under the same lock as
    	// createDelta. A delta therefore never sees one counter advanced without the others.
    	super.count(fpops, time);
    	
    	this.valuesComputed.count(valsComputed);
    	this.valuesInSet.count(valsInSet);
    	this.iterationsDone.count(iterations);

    	// Tile passes Double.MAX_VALUE and -1 for points inside the set, so those points never
    	// move the minimum or the maximum.
    	if (smallest < smallestValue)
    		smallestValue = smallest;
    	if (largest > largestValue)
    		largestValue = largest;
    }
    

    // ******************************************************************** //
    // Snapshots.
    // ******************************************************************** //

    /**
     * Force generation of the current delta values.
     */
    @Override
    protected synchronized void createDelta() {
    	// All deltas are taken together under the lock, so they cover the same period as the base
    	// class delta.
    	super.createDelta();
    	valuesComputed.createDelta();
    	valuesInSet.createDelta();
    	iterationsDone.createDelta();
    }
    

    /**
     * Return a deep copy of this stats object.
     * 
     * @return	A deep copy of this value.
     */
    @Override
    public ServerStats deepCopy() {
    	// Do the copies.
    	Statistics n = (Statistics) super.deepCopy();
    	// Give the copy its own counters, so that later counting on this object does not change
    	// the snapshot.
    	n.valuesComputed = valuesComputed.deepCopy();
    	n.valuesInSet = valuesInSet.deepCopy();
    	n.iterationsDone = iterationsDone.deepCopy();
    	
		return n;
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
     * Get the iterations done since the last metering period.
     * 
     * @return		The total number of iterations done.
     */
    public long getDeltaIterationsDone() {
		// This is the amount counted in the latest delta period. Totals adds these deltas, not the
		// totals.
		return iterationsDone.getLastDelta();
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
     * Get the values computed since the last metering period.
     * 
     * @return		The total number of values done.
     */
    public long getDeltaValuesComputed() {
		return valuesComputed.getLastDelta();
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
     * Get the values in the set since the last metering period.
     * 
     * @return		The total values in the set.
     */
    public long getDeltaValuesInSet() {
		return valuesInSet.getLastDelta();
    }
    
    /**
     * Get the smallest point distance computed.
     * 
     * @return		The smallest value computed.
     */
    public double getSmallestValue() {
		// Stays at Double.MAX_VALUE until at least one point outside the set has been counted.
		return smallestValue;
    }
    
    /**
     * Get the largest point distance computed.
     * 
     * @return		The largest value computed.
     */
    public double getLargestValue() {
		// Stays at -1 until at least one point outside the set has been counted.
		return largestValue;
    }
    

    // ******************************************************************** //
    // Private Data.
    // ******************************************************************** //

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
