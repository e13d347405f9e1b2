package org.evmelin.fractest.functions;

import org.evmelin.extmath.DdBaseReal;
import org.evmelin.extmath.DdComplex;
import org.evmelin.extmath.DdMutaComplex;
import org.evmelin.extmath.DdMutaReal;
import org.evmelin.fixed.BaseFixed;
import org.evmelin.fractest.Precision;
import org.evmelin.fractest.RepFunc;

/**
 * <p>
 * This class holds a fractal formula, and performs iteration using
 * double+double precision.
 * </p>
 * 
 */
final class IterDd
    extends Iterator
{

    /**
     * Create a fractal formula.
     * 
     * @param   form            The formula type to use.
     * @param   rf              The repulsion function to use.
     * @param   rx              The real component of the {@code DdComplex}
     *                          for a Julia set.
     * @param   ry              The imaginary component of the 
     *                          {@code DdComplex} for a Julia set.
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
    public IterDd(Formula form, RepFunc rf, BaseFixed rx, BaseFixed ry,
                  int maxIter, double bailout,
                  boolean cycleDetect, boolean smoothing) {
        // The formula is held for the iterator's lifetime, so any working state it keeps is used
        // by this iterator alone.
        formula = form;
        // Tuning and binary-decomposition flags are read once here, so each point does not query
        // the repulsion function again.
        tuning = rf.hasMode(RepFunc.Mode.TUNING);
        bindec = rf.hasMode(RepFunc.Mode.BINDEC);
        // A Julia set needs both components; if only one is given, the iterator falls back to
        // Mandelbrot mode.
        isJulia = rx != null && ry != null;
        // The fixed-point constant is converted through its string form so double+double keeps
        // more digits than a double would.
        reference = isJulia ? new DdComplex(rx.toString(), ry.toString())
                            : null;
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
        // z starts at the point itself, so for a Mandelbrot set the first step gives z squared
        // plus c with z equal to c.
        DdMutaComplex z = new DdMutaComplex(qcx.toString(), qcy.toString());
        // For a Julia set every point shares the constant reference; otherwise c is a copy of the
        // starting z.
        DdComplex c = isJulia ? reference : new DdComplex(z);
        
        // Compares squared magnitude with the squared bailout to avoid a square root; a bailout of
        // 2.0 gives b2 of 4.0.
        double b2 = bailout * bailout;

        // Loop using the power-of-two cycle detection algorithm.
        DdMutaComplex t = new DdMutaComplex(0.0, 0.0);
        // Brent's cycle detection: t is resaved whenever λ reaches power, with power doubling each
        // time, so cycles of any length are caught while saving only one value.
        long power = 1, λ = 1;
        
        // The tuning period records the iteration at which |z| was smallest, starting from the
        // initial magnitude.
        DdMutaReal tuningMag = new DdMutaReal(z.getMagSquared());
        int tuningPeriod = 1;
        
        // The loop test is made on z before each step, so a start point already outside b2
        // finishes with iteration 0.
        boolean cycling = false;
        int iteration;
        for (iteration = 0; z.getMagSquaredDouble() <= b2 &&
                    iteration < maxIter && !cycling;
                    z = formula.calcDd(c, z), ++iteration) {
            // t starts at zero, so a point whose orbit reaches zero exactly would be flagged as
            // cycling.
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
                // Only a strictly smaller magnitude updates the period, so ties keep the earlier
                // iteration.
                DdBaseReal zm = z.getMagSquared();
                if (zm.compareTo(tuningMag) < 0) {
                    tuningMag.selfSet(zm);
                    tuningPeriod = iteration + 1;
                }
            }
        }

        // If the limit is reached or we entered a cycle, the point is in
        // the set.
        boolean inside = iteration >= maxIter || cycling;
        
        // Inside points and points that escape at iteration 0 keep the raw integer count.
        double dwell;
        // The outer ln of ln|z| would be undefined or negative near |z| of 1, hence the guard on
        // iteration above 0.
        if (smoothing && iteration > 0 && !inside) {
            // Normalised iteration count: subtract log2(ln|z|) from the
            // dwell to smooth it.
            double delta = Math.log(Math.log(z.getMagSquaredDouble()) / 2)
                                / LOG_POWER;
            // The result is clamped at zero; for example, if delta is 1.3 at iteration 1, dwell
            // becomes 0 rather than -0.3.
            dwell = (delta > iteration) ? 0 : (iteration - delta);
        }
        else
            dwell = iteration;

        // Only the enabled outputs are written; any other slots in res keep their old values.
        res[RepFunc.Mode.O_DWELL] = dwell;
        if (tuning)
            res[RepFunc.Mode.O_TUNING] = tuningPeriod;
        if (bindec)
            res[RepFunc.Mode.O_BINDEC] = z.getI().isPositive() ? 1 : 0;

        // True for points that reached maxIter or were found to be cycling.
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
    	// A formula that reports zero cost is passed through as zero, without adding the overhead.
    	if (base == 0)
    		return 0;
    	
    	// Add the flops for the iterator part.  We reckon that cycle
    	// detection adds 50% to the workload so far.
    	int ohead = 3;
    	// For example, a base of 7 with cycle detection gives round(10.5 + 3), which is 14.
    	return Math.round(base * (cycleDetect ? 1.5f : 1f) + ohead);
    }


    // Pre-calculated log(2), used in the smoothing calculation.
    private static final double LOG_POWER = Math.log(2);
    
    /**
     * The iterator's settings are all final, so one instance gives the same result for the same
     * point each time.
     */
    private final Formula formula;
    private final boolean tuning;
    private final boolean bindec;
    private final boolean isJulia;
    private final DdComplex reference;
    private final int maxIter;
    private final double bailout;
    private final boolean cycleDetect;
    private final boolean smoothing;

}

// END OF FILE
