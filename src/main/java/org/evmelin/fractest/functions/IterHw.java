package org.evmelin.fractest.functions;

import org.evmelin.extmath.Complex;
import org.evmelin.extmath.MutaComplex;
import org.evmelin.fixed.BaseFixed;
import org.evmelin.fractest.Precision;
import org.evmelin.fractest.RepFunc;

/**
 * <p>
 * This class holds a fractal formula, and performs iteration using
 * hardware precision.
 * </p>
 * 
 */
final class IterHw
    extends Iterator
{

    /**
     * Create a fractal formula.
     * 
     * @param   form            The formula type to use.
     * @param   rf              The repulsion function to use.
     * @param   rx              The real component of the {@code Complex}
     *                          for a Julia set.
     * @param   ry              The imaginary component of the 
     *                          {@code Complex} for a Julia set.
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
    public IterHw(Formula form, RepFunc rf, BaseFixed rx, BaseFixed ry,
                       int maxIter, double bailout,
                       boolean cycleDetect, boolean smoothing) {
        // The formula is owned by this iterator.
        formula = form;
        // Mode flags are read once at construction time.
        tuning = rf.hasMode(RepFunc.Mode.TUNING);
        bindec = rf.hasMode(RepFunc.Mode.BINDEC);
        // Both components are required for Julia mode.
        isJulia = rx != null && ry != null;
        // The Julia constant is reduced to hardware doubles.
        reference = isJulia ? new Complex(rx, ry) : null;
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
    public final boolean iterate(BaseFixed qcx,
                                 BaseFixed qcy, double[] res) {
        // For a Julia set every point shares reference; otherwise c is the point.
        Complex c = isJulia ? reference : new Complex(qcx, qcy);
        // z starts at the point itself.
        MutaComplex z = new MutaComplex(qcx, qcy);
        
        // Squared bailout, compared with the squared magnitude.
        double b2 = bailout * bailout;

        // Loop using the power-of-two cycle detection algorithm.
        MutaComplex t = cycleDetect ? new MutaComplex(0.0, 0.0) : null;
        // Brent's power-of-two cycle detection state; t is allocated only when detection is on.
        long power = 1, λ = 1;
        
        // The minimum magnitude starts from the initial z.
        double tuningMag = z.getMagSquared();
        int tuningPeriod = 1;
        
        boolean cycling = false;
        int iteration;
        // Unlike the other iterators, the magnitude is computed once per pass and reused for both
        // the bailout test and tuning.
        for (iteration = 0; true; ++iteration) {
            double zm2 = z.getMagSquared();
            // A point starting beyond bailout leaves with iteration 0.
            if (zm2 > b2 || iteration >= maxIter || cycling)
                break;
            
            if (cycleDetect) {
                // Exact double equality, so only a precise repeat counts as a cycle.
                if (t.equals(z)) {
                    cycling = true;
                    break;
                } else if (λ == power) {
                    // Saves the current z; the next save comes after twice as many steps.
                    t.selfSet(z);
                    power *= 2;
                    λ = 0;
                }
                ++λ;
            }

            if (tuning) {
                // Only a strictly smaller magnitude updates the period.
                if (zm2 < tuningMag) {
                    tuningMag = zm2;
                    tuningPeriod = iteration + 1;
                }
            }
            
            // z is advanced last, so the magnitude tested at the top of the next pass belongs to
            // the new z.
            z = formula.calcHw(c, z);
        }

        // If the limit is reached or we entered a cycle, the point is in
        // the set.
        boolean inside = iteration >= maxIter || cycling;
        
        // The raw count is kept for inside points and for escapes at iteration 0.
        double dwell;
        // Smoothing applies only to escaped points with at least one step.
        if (smoothing && iteration > 0 && !inside) {
            // Normalised iteration count: subtract log2(ln|z|) from the
            // dwell to smooth it.
            double delta = Math.log(Math.log(z.getMagSquared()) / 2)
                                / LOG_POWER;
            // Negative smoothed dwells are clamped to 0.
            dwell = (delta > iteration) ? 0 : (iteration - delta);
        }
        else
            dwell = iteration;

        // Only the enabled outputs are written.
        res[RepFunc.Mode.O_DWELL] = dwell;
        if (tuning)
            res[RepFunc.Mode.O_TUNING] = tuningPeriod;
        if (bindec)
            res[RepFunc.Mode.O_BINDEC] = z.getI() > 0 ? 1 : 0;

        // True for points that reached maxIter or were cycling.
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
    	// A zero base is passed through without overhead.
    	if (base == 0)
    		return 0;
    	
    	// Add the flops for the iterator part.  We reckon that cycle
    	// detection adds 50% to the workload so far.
    	int ohead = 3;
    	// For example, a base of 18 with cycle detection gives round(27 + 3), which is 30.
    	return Math.round(base * (cycleDetect ? 1.5f : 1f) + ohead);
    }


    // Pre-calculated log(2), used in the smoothing calculation.
    private static final double LOG_POWER = Math.log(2);
    
    /**
     * Settings are fixed once the iterator is constructed.
     */
    private final Formula formula;
    private final boolean tuning;
    private final boolean bindec;
    private final boolean isJulia;
    private final Complex reference;
    private final int maxIter;
    private final double bailout;
    private final boolean cycleDetect;
    private final boolean smoothing;

}

// END OF FILE
