package org.evmelin.fixed;

import java.io.Serializable;

/**
 * Base class of the fixed point complex numbers.  Each part keeps its own
 * size; value operations return a new {@link FxComplex} with the sizes of
 * this number.
 */
public abstract class FxBaseComplex implements Serializable, Comparable<FxBaseComplex>
{

	// ******************************************************************** //
	// Constructor.
	// ******************************************************************** //

	/**
	 * Create a complex number from its parts, which are not copied.
	 * 
	 * @param	r		the real part.
	 * @param	i		the imaginary part.
	 */
	protected FxBaseComplex(BaseFixed r, BaseFixed i) {
		// The parts are shared, not copied. A subclass is only as immutable as the parts handed
		// in, which is why FxComplex copies them.
		this.r = r;
		this.i = i;
	}


	// ******************************************************************** //
	// Queries.
	// ******************************************************************** //

	/**
	 * Get the real part.
	 * 
	 * @return	the real part.
	 */
	public BaseFixed getR() {
		return r;
	}

	/**
	 * Get the imaginary part.
	 * 
	 * @return	the imaginary part.
	 */
	public BaseFixed getI() {
		return i;
	}

	/**
	 * Test whether this number is zero.
	 * 
	 * @return	true if both parts are zero.
	 */
	public boolean isZero() {
		return r.isZero() && i.isZero();
	}

	/**
	 * Test whether this number has overflowed.
	 * 
	 * @return	true if either part is infinite.
	 */
	public boolean isInfinite() {
		return r.isInfinite() || i.isInfinite();
	}

	/**
	 * Get the squared magnitude.
	 * 
	 * @return	r^2 + i^2, with the size of the real part.
	 */
	public Fixed getMagSquared() {
		return r.sqr().add(i.sqr());
	}

	/**
	 * Get the squared magnitude quickly, as a double.
	 * 
	 * @return	r^2 + i^2; infinite if this is.
	 */
	public double getMagSquaredDouble() {
		// Returns without converting the parts when either has overflowed. A double carries only
		// 53 bits, so this is an estimate, and x*x can overflow to infinity for large parts.
		if (isInfinite())
			return Double.POSITIVE_INFINITY;
		double x = r.doubleValue(), y = i.doubleValue();
		return x * x + y * y;
	}

	/**
	 * Count the bits used by the larger integer part.
	 * 
	 * @return	the largest bit length of the integer parts.
	 */
	public int countUsedIntegerBits() {
		return Math.max(r.countUsedIntegerBits(), i.countUsedIntegerBits());
	}


	// ******************************************************************** //
	// Arithmetic.
	// ******************************************************************** //

	/**
	 * Subtract another complex number.
	 * 
	 * @param	o		the value to subtract.
	 * @return	this - o.
	 */
	public FxComplex subtract(FxBaseComplex o) {
		return new FxComplex(r.subtract(o.r), i.subtract(o.i));
	}

	/**
	 * Divide by another complex number.
	 * 
	 * @param	o		the divisor; zero gives infinity.
	 * @return	this / o.
	 */
	public FxComplex divide(FxBaseComplex o) {
		// Computes (a+bi)/(c+di) = ((ac+bd) + (bc-ad)i) / (c^2+d^2). Example: (1+2i)/(1+1i) =
		// (3+1i)/2 = 1.5+0.5i.
		Fixed m = o.getMagSquared();
		return new FxComplex(r.multiply(o.r).add(i.multiply(o.i)).divide(m),
							 i.multiply(o.r).subtract(r.multiply(o.i)).divide(m));
	}

	/**
	 * Get the reciprocal.
	 * 
	 * @return	1 / this; infinite if this is zero.
	 */
	public FxComplex reciprocal() {
		Fixed m = getMagSquared();
		// Computes 1/(a+bi) = (a-bi)/(a^2+b^2). Example: 1/(1+1i) = 0.5-0.5i.
		return new FxComplex(r.divide(m), i.negate().divide(m));
	}

	/**
	 * Get the distance to another complex number.
	 * 
	 * @param	o		the other number.
	 * @return	|this - o|.
	 */
	public Fixed distance(FxBaseComplex o) {
		return subtract(o).getMagSquared().sqrt();
	}


	// ******************************************************************** //
	// Comparison.
	// ******************************************************************** //

	/**
	 * Compare numerically, real part first.
	 * 
	 * @param	o		the value to compare to.
	 * @return	-1, 0 or 1 as this is before, equal to or after o.
	 */
	@Override
	public int compareTo(FxBaseComplex o) {
		// This is an ordering by real part and then imaginary part, not by magnitude.
		int c = r.compareTo(o.r);
		return c != 0 ? c : i.compareTo(o.i);
	}

	/**
	 * Test for equal parts, of equal sizes.
	 * 
	 * @param	o		the object to compare to.
	 * @return	true if o is an equal complex number.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof FxBaseComplex && r.equals(((FxBaseComplex) o).r)
			&& i.equals(((FxBaseComplex) o).i);
	}

	/**
	 * Get a hash code consistent with equals.
	 * 
	 * @return	the hash code.
	 */
	@Override
	public int hashCode() {
		// Combines the same two parts that equals compares, so equal numbers hash alike.
		return r.hashCode() * 31 + i.hashCode();
	}

	/**
	 * Format as "(r, i)".
	 * 
	 * @return	the value as a string.
	 */
	@Override
	public String toString() {
		return "(" + r + ", " + i + ")";
	}


	// ******************************************************************** //
	// Data.
	// ******************************************************************** //

	/**
	 * For Java serialization version compatibility.
	 */
	private static final long serialVersionUID = 5378213549618470123L;

	/**
	 * The real and imaginary parts.
	 */
	protected final BaseFixed r, i;

}
