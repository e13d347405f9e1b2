package org.evmelin.fractest.functions;

import org.evmelin.extmath.Complex;
import org.evmelin.extmath.DdComplex;
import org.evmelin.extmath.DdMutaComplex;
import org.evmelin.extmath.MutaComplex;
import org.evmelin.fixed.FxComplex;
import org.evmelin.fixed.FxMutaComplex;
import org.evmelin.fractest.Precision;

/**
 * <p>
 * A simple formula implementation: z^2 + c.
 * </p>
 * 
 */
final class Mandel
    extends Formula
{

    /**
     * Recalculate this formula, using hardware precision.
     *
     * @param   c               The reference point.
     * @param   z               The starting point.
     * @return                  The new z value.
     */
    public final MutaComplex calcHw(Complex c, MutaComplex z) {
        // z is changed in place and returned; the caller's z is replaced by z squared plus c, with
        // no new object allocated.
        return z.selfSqr().selfAdd(c);
    }
    
    /**
     * Recalculate this formula, using double+double precision.
     *
     * @param   c               The reference point.
     * @param   z               The starting point.
     * @return                  The new z value.
     */
    public final DdMutaComplex calcDd(DdComplex c, DdMutaComplex z) {
        // The same in-place update in double+double precision.
        return z.selfSqr().selfAdd(c);
    }
        
    /**
     * Recalculate this formula, using fixed-point precision.
     *
     * @param   c               The reference point.
     * @param   z               The starting point.
     * @return                  The new z value.
     */
    public final FxMutaComplex calcFx(FxComplex c, FxMutaComplex z) {
        // The same in-place update in fixed point.
        return z.selfSqr().selfAdd(c);
    }

    
    /**
     * Get the floating point operations that a single iteration of
     * this formula performs at the given numerical precision.
     *
     * @param   prec            The precision at which to measure
     *                          performance.
     * @return                  The number of floating point operations
     *                          this formula requires for each iteration.
     */
    public int fpopsPerIt(Precision prec) {
    	// This fixed cost is used for every precision, and the iterators scale it for their
    	// overhead.
    	return 7;
    }


    /**
     * The serialization id must remain stable for stored formulas.
     */
    private static final long serialVersionUID = -6220972121328005649L;

}

// END OF FILE
