package org.evmelin.glowworm;

import java.io.Serializable;

/**
 * This is the base interface for objects representing work items to be
 * processed by a Glowworm server.  Client applications must implement this
 * to allow Glowworm to run them.
 */
public interface WorkItem
	extends Serializable
{

	/**
	 * Get the id if this item.
	 * 
	 * @return				The item id.
	 */
	long getId();
	
	
	/**
	 * Perform computation on this work item.
	 * 
	 * @param	params		Job parameters.
	 * @param	stats		Interface to report statistics.
	 * @return				The results of the processing.
	 */
	Result compute(Parameters params, ServerStats stats);
	
	
	/**
	 * Given the given result, update the state of this work item.
	 * 
	 * @param	result		The result to put.
	 */
	void update(Result result);
	
	
	/**
	 * This interface represents a result of work-item processing.
	 * 
	 * <p>A result refers back to its origin work-item by the
	 * work item's id.
	 */
	public interface Result
		extends Serializable
	{
		
		/**
		 * Get the id of the work item which this wraps.
		 * 
		 * @return				The work item id.
		 */
		long getId();
		
	}
	
}
