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
 * A fractal formula implementation: z<sup>3</sup> + c.
 * </p>
 * 
 */
final class Mandel3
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
    	// Cubing: we need to keep hold of the initial z.
        zPrimeHw.selfSet(z);
        // The original z must be saved before squaring, since selfSqr overwrites z in place; then
        // z squared times the saved z plus c gives z cubed plus c.
        return z.selfSqr().selfMultiply(zPrimeHw).selfAdd(c);
    }
    
    /**
     * Recalculate this formula, using double+double precision.
     *
     * @param   c               The reference point.
     * @param   z               The starting point.
     * @return                  The new z value.
     */
    public final DdMutaComplex calcDd(DdComplex c, DdMutaComplex z) {
    	// Cubing: we need to keep hold of the initial z.
        zPrimeDd.selfSet(z);
        // The same order applies: save, square, multiply by the saved value, then add c.
        return z.selfSqr().selfMultiply(zPrimeDd).selfAdd(c);
    }
        
    /**
     * Recalculate this formula, using fixed-point precision.
     *
     * @param   c               The reference point.
     * @param   z               The starting point.
     * @return                  The new z value.
     */
    public final FxMutaComplex calcFx(FxComplex c, FxMutaComplex z) {
    	// Cubing: we need to keep hold of the initial z.
        FxMutaComplex zPrimeFx = new FxMutaComplex(z);
        // A new copy is made on each call, so this path shares no state, unlike the reused
        // hardware and double+double temporaries.
        return z.selfSqr().selfMultiply(zPrimeFx).selfAdd(c);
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
    	// Counts the square plus the multiply plus the add.
    	return 13;
    }

    
    /**
     * This id is the same as Mandel's; each class is serialized independently.
     */
    private static final long serialVersionUID = -6220972121328005649L;

    // Working temporary values.
    private final MutaComplex zPrimeHw = new MutaComplex(0.0, 0.0);
    /**
     * These reused temporaries make calcHw and calcDd unsafe to run concurrently on one instance.
     */
    private final DdMutaComplex zPrimeDd = new DdMutaComplex(0.0, 0.0);

}

// END OF FILE
