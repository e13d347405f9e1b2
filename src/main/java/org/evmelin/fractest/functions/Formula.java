package org.evmelin.fractest.functions;

import java.io.Serializable;

import org.evmelin.extmath.Complex;
import org.evmelin.extmath.DdComplex;
import org.evmelin.extmath.DdMutaComplex;
import org.evmelin.extmath.MutaComplex;
import org.evmelin.fixed.FxComplex;
import org.evmelin.fixed.FxMutaComplex;
import org.evmelin.fractest.Precision;

/**
 * <p>
 * Implementations of this class represent fractal formulas that can be
 * plotted onto the view.  Each Formula takes an input, c, and produces
 * an output, z.
 * </p>
 * 
 */
public abstract class Formula
    implements Serializable
{

    /**
     * Perform a single iteration, using hardware precision.
     */
    public abstract MutaComplex calcHw(Complex c, MutaComplex z);

    /**
     * Perform a single iteration, using double+double precision.
     */
    public abstract DdMutaComplex calcDd(DdComplex c, DdMutaComplex z);

    /**
     * Perform a single iteration, using fixed point precision.
     */
    public abstract FxMutaComplex calcFx(FxComplex c, FxMutaComplex z);

    
    /**
     * Get the floating point operations that a single iteration of
     * this formula performs at the given numerical precision.
     *
     * @param   prec            The precision at which to measure
     *                          performance.
     * @return                  The number of floating point operations
     *                          this formula requires for each iteration.
     */
    public abstract int fpopsPerIt(Precision prec);
    
    
    /**
     * Formula is Serializable, so this id must stay fixed while the serialized form is unchanged;
     * altering it makes previously written formulas fail to deserialize.
     */
    private static final long serialVersionUID = -5651853857508434261L;

}

// END OF FILE
