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
 * A fractal formula implementation: z<sup>4</sup> + c.
 * </p>
 * 
 */
final class Mandel4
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
        // Squaring twice gives z to the fourth with no saved value, since each step uses only the
        // current z.
        return z.selfSqr().selfSqr().selfAdd(c);
    }
    
    /**
     * Recalculate this formula, using double+double precision.
     *
     * @param   c               The reference point.
     * @param   z               The starting point.
     * @return                  The new z value.
     */
    public final DdMutaComplex calcDd(DdComplex c, DdMutaComplex z) {
        // The same double squaring in double+double precision.
        return z.selfSqr().selfSqr().selfAdd(c);
    }
        
    /**
     * Recalculate this formula, using fixed-point precision.
     *
     * @param   c               The reference point.
     * @param   z               The starting point.
     * @return                  The new z value.
     */
    public final FxMutaComplex calcFx(FxComplex c, FxMutaComplex z) {
        // The same double squaring in fixed point.
        return z.selfSqr().selfSqr().selfAdd(c);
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
    	// Two squares plus an add.
    	return 12;
    }


    /**
     * Keep stable for serialized Mandel4 instances.
     */
    private static final long serialVersionUID = -6220972121598005649L;

}

// END OF FILE
