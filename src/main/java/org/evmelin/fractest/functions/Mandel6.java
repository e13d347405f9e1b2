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
 * A fractal formula implementation: z<sup>6</sup> + c.
 * </p>
 * 
 */
final class Mandel6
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
        // The original z is saved, z cubed is formed, then squared to give z to the sixth, plus c.
        return z.selfSqr().selfMultiply(zPrimeHw).selfSqr().selfAdd(c);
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
        // The same order in double+double: save, cube, square, then add c.
        return z.selfSqr().selfMultiply(zPrimeDd).selfSqr().selfAdd(c);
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
        // A fresh copy is made on each call, so the fixed-point path keeps no shared state.
        return z.selfSqr().selfMultiply(zPrimeFx).selfSqr().selfAdd(c);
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
    	// Counts the cube steps, one further square, and the add.
    	return 18;
    }

    
    /**
     * The same id as Mandel and Mandel3; it must not change for stored instances.
     */
    private static final long serialVersionUID = -6220972121328005649L;

    // Working temporary values.
    private final MutaComplex zPrimeHw = new MutaComplex(0.0, 0.0);
    /**
     * Shared per instance, so one Mandel6 must not be iterated from several threads at once.
     */
    private final DdMutaComplex zPrimeDd = new DdMutaComplex(0.0, 0.0);

}

// END OF FILE
