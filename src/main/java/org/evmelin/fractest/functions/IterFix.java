package org.evmelin.fractest.functions;

import org.evmelin.fixed.BaseFixed;
import org.evmelin.fixed.Fixed;
import org.evmelin.fixed.FxComplex;
import org.evmelin.fixed.FxMutaComplex;
import org.evmelin.fixed.MutaFixed;
import org.evmelin.fractest.Precision;
import org.evmelin.fractest.RepFunc;

/**
 * <p>
 * This class holds a fractal formula, and performs iteration using
 * fixed-point precision.
 * </p>
 * 
 */
final class IterFix
    extends Iterator
{

    /**
     * Create a fractal formula.
     * 
     * @param   form            The formula type to use.
     * @param   rf              The repulsion function to use.
     * @param   rx              The real component of the {@code FxComplex}
     *                          for a Julia set.
     * @param   ry              The imaginary component of the 
     *                          {@code FxComplex} for a Julia set.
     * @param   maxIter         The maximum number of iterations.
     * @param   cycleDetect     If true, perform cycle detection: if
     *                          the iteration enters a cycle, that is
     *                          assumed to be the end point.  If
     *                          the iteration reaches maxIter dwell,
     *                          but a periodicity check shows that
     *                          the point is currently in a cycle,
     *                          this will generally return a smaller dwell.
     * @param   bailout         Magnitude value at which we bail out.
     * @param   smoothing       If true, perform smoothing on iterations
     *                          outside the set.
     */
    public IterFix(Formula form, RepFunc rf, BaseFixed rx, BaseFixed ry,
                   int maxIter, double bailout,
                   boolean cycleDetect, boolean smoothing) {
        // The formula instance belongs to this iterator alone.
        formula = form;
        // Mode flags are cached once at construction time.
        tuning = rf.hasMode(RepFunc.Mode.TUNING);
        bindec = rf.hasMode(RepFunc.Mode.BINDEC);
        // Both components are required for Julia mode.
        isJulia = rx != null && ry != null;
        // The fixed-point constant is used directly, with no string conversion as the
        // double+double iterator needs.
        reference = isJulia ? new FxComplex(rx, ry) : null;
        this.maxIter = maxIter;
        this.bailout = bailout;
        this.cycleDetect = cycleDetect;
        this.smoothing = smoothing;
    }
    
        
    /**
     * Execute the fractal iteration.  The output value (the dwell and
     * other parameters) will be put in the {@code res} array.
     * 
     * @param   qcx             The actual point in the real axis
     *                          for which to evaluate the formula.
     * @param   qcy             The actual point in the imaginary axis
     *                          for which to evaluate the formula.
     * @param   res             An array of {@code RepFunc.NUM_OUTPUTS}
     *                          DP values.  This array will be
     *                          filled with the value of each of the
     *                          repulsion function(s). 
     * @return                  True if, when iteration stopped,
     *                          the point was still in the set.
     */
    public final boolean iterate(BaseFixed qcx, BaseFixed qcy, double[] res) {
        // For a Julia set the shared constant is used; otherwise c takes the fixed-point
        // coordinates.
        FxComplex c = isJulia ? reference : new FxComplex(qcx, qcy);
        // z starts at the point, with the point's own fixed-point layout.
        FxMutaComplex z = new FxMutaComplex(qcx, qcy);
        
        // The bailout test is made on the double-converted magnitude, not in fixed point.
        double b2 = bailout * bailout;

        // Loop using the power-of-two cycle detection algorithm.
        int iw = qcx.getAvailableIntegerWords();
        // t is given the same word layout as the point, so that equals compares like with like.
        int fw = qcx.getAvailableFractionWords();
        // t starts at zero; an orbit that hits zero exactly counts as cycling.
        FxMutaComplex t = new FxMutaComplex(iw, fw, 0.0, 0.0);
        // Brent's power-of-two cycle detection, as in the double+double iterator.
        long power = 1, λ = 1;
        
        // The running minimum starts from the initial squared magnitude.
        MutaFixed tuningMag = new MutaFixed(z.getMagSquared());
        int tuningPeriod = 1;
        
        // A point already beyond bailout ends at iteration 0.
        boolean cycling = false;
        int iteration;
        for (iteration = 0; z.getMagSquaredDouble() <= b2 &&
                    iteration < maxIter && !cycling;
                    z = formula.calcFx(c, z), ++iteration) {
            // Equality is exact in fixed point, so a cycle is detected only on a bit-for-bit
            // repeat.
            if (cycleDetect) {
                if (t.equals(z)) {
                    cycling = true;
                    break;
                } else if (λ == power) {
                    t.selfSet(z);
                    power *= 2;
                    λ = 0;
                }
                ++λ;
            }

            if (tuning) {
                // Only a strictly smaller magnitude moves the period.
                Fixed zm2 = z.getMagSquared();
                if (zm2.compareTo(tuningMag) < 0) {
                    tuningMag.selfSet(zm2);
                    tuningPeriod = iteration + 1;
                }
            }
        }

        // If the limit is reached or we entered a cycle, the point is in
        // the set.
        boolean inside = iteration >= maxIter || cycling;
        
        // Smoothing is applied only to escaped points with at least one step.
        double dwell;
        // Requiring iteration above 0 keeps the double log from being taken while |z| may still be
        // below 1.
        if (smoothing && iteration > 0 && !inside) {
            // Normalised iteration count: subtract log2(ln|z|) from the
            // dwell to smooth it.
            double delta = Math.log(Math.log(z.getMagSquaredDouble()) / 2)
                                / LOG_POWER;
            // A correction larger than the count clamps dwell to 0.
            dwell = (delta > iteration) ? 0 : (iteration - delta);
        }
        else
            dwell = iteration;

        // Only the enabled outputs are written into res.
        res[RepFunc.Mode.O_DWELL] = dwell;
        if (tuning)
            res[RepFunc.Mode.O_TUNING] = tuningPeriod;
        if (bindec)
            res[RepFunc.Mode.O_BINDEC] = z.getI().isPositive() ? 1 : 0;

        // True means the point reached maxIter or was cycling.
        return inside;
    }

    
    /**
     * Get the floating point operations that, on average, a single
     * iteration of this Iterator performs at the given numerical
     * precision.
     *
     * @param   prec            The precision at which to measure
     *                          performance.
     * @return                  The number of floating point operations
     *                          this formula requires for each iteration.
     */
    public final int fpopsPerIt(Precision prec) {
    	// Get the flops for the formula itself.
    	int base = formula.fpopsPerIt(prec);
    	// A zero-cost formula yields zero here, with no overhead added.
    	if (base == 0)
    		return 0;
    	
    	// Add the flops for the iterator part.  We reckon that cycle
    	// detection adds 50% to the workload so far.
    	int ohead = 3;
    	// For example, a base of 12 without cycle detection gives 12 plus 3, which is 15.
    	return Math.round(base * (cycleDetect ? 1.5f : 1f) + ohead);
    }


    // Pre-calculated log(2), used in the smoothing calculation.
    private static final double LOG_POWER = Math.log(2);
    
    /**
     * Settings are fixed for the life of the iterator.
     */
    private final Formula formula;
    private final boolean tuning;
    private final boolean bindec;
    private final boolean isJulia;
    private final FxComplex reference;
    private final int maxIter;
    private final double bailout;
    private final boolean cycleDetect;
    private final boolean smoothing;

}

// END OF FILE
