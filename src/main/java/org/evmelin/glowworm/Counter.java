package org.evmelin.glowworm;

import java.io.Serializable;

/**
 * A counter which keeps a total, an average and a rolling history of
 * counted values.
 */
public class Counter
	implements Cloneable, Serializable
{
	// ******************************************************************** //
	// Constructor.
	// ******************************************************************** //
	
    /**
     * Create a new counter.
     * 
     * @param	hs		Number of historical entries to keep to calculate
     * 					rolling averages.  If 0, no history is kept and
     * 					rolling values are not available.
     */
    public Counter(int hs) {
    	historySize = hs;
    	
    	// With a size of 0 there is no buffer, and the rolling getters return -1.
    	history = historySize == 0 ? null : new long[historySize];
    }

    
	// ******************************************************************** //
	// External I/O.
	// ******************************************************************** //
	
    /**
     * Reset the counters in this stats block.
     */
    public void reset() {
    	value = 0;
    	total = 0;
    	number = 0;
    	mark = 0;
    	delta = 0;
    	historyNum = 0;
    	historyIndex = 0;
    	// Old history entries are not cleared; historyNum limits which entries get read.
    	historyTotal = 0;
    }

    
    /**
     * Add a value to the counter.
     * 
     * @param	val				Value to add.
     */
    public void count(long val) {
    	value = val;
    	total += val;
    	++number;

    	if (history != null) {
    		// Until the buffer is full, the write index equals the fill count, so nothing is
    		// subtracted yet.
    		if (historyNum < historySize) {
    			assert historyNum == historyIndex;
    			++historyNum;
    		} else
    			historyTotal -= history[historyIndex];
    		
    		history[historyIndex] = val;
    		historyTotal += val;
    		if (++historyIndex >= historySize)
    			historyIndex = 0;
    	}
    }
    
    
    /**
     * Add the difference between the current value and this value to
     * the counter.
     * 
     * @param	val				Value to add.
     */
    public void countTo(long val) {
    	// The step is counted as a new sample, so getAvg averages the increments and not the
    	// absolute values. A val below the total counts as a negative value.
    	count(val - total);
    }
    
    
    /**
     * Reset the counters, and set it to a single value.
     * 
     * @param	val				Value to add.
     */
    public void set(long val) {
    	reset();
    	count(val);
    }
    
    
    /**
     * Return the value of the last count.
     */
    public long getLastCount() {
    	return value;
    }
    

    /**
     * Return the total number of counted values.
     */
    public long getNumber() {
    	return number;
    }
    

    /**
     * Return the total of counted values.
     */
    public long getTotal() {
    	return total;
    }
    

    /**
     * Get the average of counted values.
     */
    public double getAvg() {
    	// -1 marks no data; callers test for negative values to detect this.
    	if (number == 0)
    		return -1;
    	
    	return (double) total / number;
    }
    
    
    /**
     * Get the total of counted values over the last <historySize>
     * values counted.
     */
    public long getRollingTotal() {
    	if (history == null || historyNum == 0)
    		return -1;
    	
    	return historyTotal;
    }
    

    /**
     * Get the average of counted values over the last <historySize> values
     * counted.
     */
    public double getRollingAvg() {
    	if (history == null || historyNum == 0)
    		return -1;
    	
    	return (double) historyTotal / historyNum;
    }
    
    
    /**
     * Get the change in the total value since the last call to createDelta().
     * 
     * @return					The delta of the total value since the last
     * 							call to createDelta(); or the total value
     * 							if createDelta() has never been called.
     */
    public long createDelta() {
    	// Each call consumes the change since the last call, so two consumers of the same counter
    	// would split the change between them.
    	delta = total - mark;
    	mark = total;
    	return delta;
    }
    
    
    /**
     * Find the delta of the total value computed by the last call
     * to createDelta().
     * 
     * @return					The delta of the total value handled by the
     * 							last call to createDelta().
     */
    public long getLastDelta() {
    	return delta;
    }
    

    /**
     * Make a counter which is a deep copy of this one.
     * 
     * @return					A counter with the same contents as this
     * 							one.
     */
    public Counter deepCopy() {
        try {
    		Counter n = (Counter) super.clone();
    		// super.clone copies fields shallowly, so the history array is cloned to keep the
    		// copies independent.
    		n.history = history == null ? null : history.clone();
    		return n;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);		// Can't happen
		}
    }
    

    /**
     * Get a printable string for a (throughput-like) quantity.
     * 
     * @param	flops			The number to printablise.
     * @return					A printable string for this number.
     */
    public static String getFlopsString(double flops) {
    	String name;
    	// Strict comparisons: exactly 1e9 is shown as 1,000 MFLOPS.
    	if (flops > 1.0e9) {
    		flops /= 1.0e9;
    		name = "GFLOPS";
    	} else if (flops > 1.0e6) {
    		flops /= 1.0e6;
    		name = "MFLOPS";
    	} else if (flops > 1.0e3) {
    		flops /= 1.0e3;
    		name = "kFLOPS";
    	} else {
    		name = "FLOPS";
    	}
    	
    	String fmt;
    	// Precision drops as the magnitude rises. Example: 3.456e9 gives "3.46 GFLOPS".
    	if (flops > 100)
    		fmt = "%,.0f";
    	else if (flops > 10)
    		fmt = "%,.1f";
    	else if (flops > 1)
    		fmt = "%,.2f";
    	else
    		fmt = "%,.3f";
    	return String.format((fmt + " " + name), flops);
    }

    
	// ******************************************************************** //
	// Private Data.
	// ******************************************************************** //
	
	// Size of history to keep for rolling averages.
	private final int historySize;
	
	// Used for serialisation.
	private static final long serialVersionUID = 8677330985906349331L;


	// ******************************************************************** //
	// Private Data.
	// ******************************************************************** //
	
	// Last value, running totals, delta state and the rolling history buffer.
    private long value = 0;
    private long total = 0;
    private long number = 0;
    private long mark = 0;
    private long delta = 0;
    private long[] history;
    private int historyNum = 0;
    private int historyIndex = 0;
    private long historyTotal = 0;
    
}
