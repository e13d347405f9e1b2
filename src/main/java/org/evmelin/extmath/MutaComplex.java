package org.evmelin.extmath;

import org.evmelin.fixed.BaseFixed;

/**
 * Mutable complex numbers held as plain doubles.  The operations which
 * alter the value return <code>this</code>, so that calls can be chained.
 */
public final class MutaComplex
	extends BaseComplex
{

	// ******************************************************************** //
	// Constructors.
	// ******************************************************************** //

	/**
	 * Create a value.
	 *
	 * @param	r		the real part.
	 * @param	i		the imaginary part.
	 */
	public MutaComplex(double r, double i) {
		super(r, i);
	}


	/**
	 * Create a value from fixed-point parts, rounded to doubles.
	 *
	 * @param	r		the real part.
	 * @param	i		the imaginary part.
	 */
	public MutaComplex(BaseFixed r, BaseFixed i) {
		// Each fixed part is rounded to the nearest double on its own, so digits beyond double
		// precision are lost and an infinite part gives an infinite double.
		super(r.doubleValue(), i.doubleValue());
	}


	// ******************************************************************** //
	// Arithmetic.
	// ******************************************************************** //

	/**
	 * Set this to a copy of another value.
	 *
	 * @param	v		the value to copy.
	 * @return			this.
	 */
	public MutaComplex selfSet(BaseComplex v) {
		r = v.r;
		i = v.i;
		return this;
	}


	/**
	 * Add a value to this one.
	 *
	 * @param	v		the value to add.
	 * @return			this.
	 */
	public MutaComplex selfAdd(BaseComplex v) {
		r += v.r;
		i += v.i;
		return this;
	}


	/**
	 * Multiply this value by another.
	 *
	 * @param	v		the multiplier; may be this.
	 * @return			this.
	 */
	public MutaComplex selfMultiply(BaseComplex v) {
		// The multiplier's parts are read first and the new real part is held in nr until the old
		// i has been used, so v may be this.
		double vr = v.r, vi = v.i, nr = r * vr - i * vi;
		i = r * vi + i * vr;
		r = nr;
		return this;
	}


	/**
	 * Square this value.
	 *
	 * @return			this.
	 */
	public MutaComplex selfSqr() {
		// The new real part waits in nr because the new imaginary part still needs the old r.
		double nr = r * r - i * i;
		i = 2 * r * i;
		r = nr;
		return this;
	}


	// ******************************************************************** //
	// Class Data.
	// ******************************************************************** //

	/**
	 * For Java serialization version compatibility.
	 */
	private static final long serialVersionUID = 4459328801732570139L;

}
