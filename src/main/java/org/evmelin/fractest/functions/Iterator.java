package org.evmelin.fractest.functions;

import java.io.Serializable;

import org.evmelin.fixed.BaseFixed;
import org.evmelin.fractest.Precision;

/**
 * <p>
 * This class applies a fractal formula to a given point.
 * </p>
 * 
 */
public abstract class Iterator
	implements Serializable
{

	/**
	 * Perform the fractal iteration.
	 * 
	 * @param   qcx				The actual point in the real axis
	 * 							for which to evaluate the formula.
	 * @param   qcy				The actual point in the imaginary axis
	 * 							for which to evaluate the formula.
	 * @param   res				An array of {@code RepFunc.NUM_OUTPUTS}
	 * 							DP values.  This array will be
	 * 							filled with the value of each of the
	 * 							repulsion function(s). 
	 * @return					True if, when iteration stopped,
	 * 							the point was still in the set.
	 */
	public abstract boolean iterate(BaseFixed qcx, BaseFixed qcy, double[] res);
	
    /**
     * Get the floating point operations that, on average, a single
     * iteration of this Iterator performs at the given numerical
     * precision.
     *
     * @param   prec            The precision at which to measure
     *                          performance.
     * @return                  The number of floating point operations
     *                          a single iteration requires.
     */
    public abstract int fpopsPerIt(Precision prec);

	
	/**
	 * Must stay constant for serialized iterators to remain readable.
	 */
	private static final long serialVersionUID = -5651854557508434261L;

}

// END OF FILE
