package org.evmelin.extmath;

import org.evmelin.fixed.BaseFixed;

/**
 * Immutable complex numbers held as plain doubles.
 */
public final class Complex
	extends BaseComplex
{

	// ******************************************************************** //
	// Constructor.
	// ******************************************************************** //

	/**
	 * Create a value from fixed-point parts, rounded to doubles.
	 *
	 * @param	r		the real part.
	 * @param	i		the imaginary part.
	 */
	public Complex(BaseFixed r, BaseFixed i) {
		// Digits past double precision are dropped here, so distinct fixed-point inputs can give
		// equal Complex values.
		super(r.doubleValue(), i.doubleValue());
	}


	// ******************************************************************** //
	// Class Data.
	// ******************************************************************** //

	/**
	 * For Java serialization version compatibility.
	 */
	private static final long serialVersionUID = -1960438372050516788L;

}
