package org.evmelin.extmath;

import java.io.Serializable;

/**
 * Base class of the complex numbers held as plain doubles.  This class
 * holds the read-only operations.
 */
public abstract class BaseComplex
	implements Serializable
{

	// ******************************************************************** //
	// Constructor.
	// ******************************************************************** //

	/**
	 * Create a value.
	 *
	 * @param	r		the real part.
	 * @param	i		the imaginary part.
	 */
	BaseComplex(double r, double i) {
		this.r = r;
		this.i = i;
	}


	// ******************************************************************** //
	// Accessors.
	// ******************************************************************** //

	/**
	 * Get the imaginary part.
	 *
	 * @return			the imaginary part.
	 */
	public double getI() {
		return i;
	}


	/**
	 * Get the square of the magnitude.
	 *
	 * @return			r^2 + i^2.
	 */
	public double getMagSquared() {
		// Each square overflows to infinity once a part's magnitude passes about 1.34e154, even
		// when the true magnitude is representable.
		return r * r + i * i;
	}


	/**
	 * Determine whether this has exactly the same value as another.
	 *
	 * @param	o		the object to compare with.
	 * @return			true if o is a complex number with equal parts.
	 */
	@Override
	public boolean equals(Object o) {
		// Parts compare with ==, so 0.0 and -0.0 match, which is why hashCode folds the sign of
		// zero. A value of one BaseComplex subclass can equal a value of another.
		return o instanceof BaseComplex && ((BaseComplex) o).r == r && ((BaseComplex) o).i == i;
	}


	/**
	 * Get a hash code consistent with equals.
	 *
	 * @return			the hash code.
	 */
	@Override
	public int hashCode() {
		// Adding 0.0 turns -0.0 into 0.0, which equals treats alike.
		return 31 * Double.hashCode(r + 0.0) + Double.hashCode(i + 0.0);
	}


	// ******************************************************************** //
	// Class Data.
	// ******************************************************************** //

	/**
	 * For Java serialization version compatibility.
	 */
	private static final long serialVersionUID = 7329014528916453042L;


	// ******************************************************************** //
	// Private Data.
	// ******************************************************************** //

	/**
	 * The real part.
	 */
	double r;

	/**
	 * The imaginary part.
	 */
	double i;

}
