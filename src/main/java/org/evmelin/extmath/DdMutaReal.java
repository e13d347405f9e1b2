package org.evmelin.extmath;

/**
 * Mutable double-double reals.  The operations which alter the value
 * return <code>this</code>, so that calls can be chained.
 */
public final class DdMutaReal
	extends DdBaseReal
{

	// ******************************************************************** //
	// Constructors.
	// ******************************************************************** //

	/**
	 * Create a value, initially zero.
	 */
	public DdMutaReal() {
		super(0, 0);
	}


	/**
	 * Create a value as a copy of another.
	 *
	 * @param	v		the value to copy.
	 */
	public DdMutaReal(DdBaseReal v) {
		super(v.hi, v.lo);
	}


	/**
	 * Create a value by rounding a quad-double.
	 *
	 * @param	v		the value to copy.
	 */
	public DdMutaReal(QdBaseReal v) {
		// The superclass constructor needs parts first, so this starts at zero and is then
		// replaced by the rounded value.
		super(0, 0);
		selfSet(v);
	}


	/**
	 * Create a value from its parts.
	 *
	 * @param	hi		the high-order part.
	 * @param	lo		the low-order part.
	 */
	DdMutaReal(double hi, double lo) {
		// The parts must already be normalised; nothing here checks them.
		super(hi, lo);
	}


	/**
	 * Create a value from a decimal string.
	 *
	 * @param	s		the value, in BigDecimal syntax.
	 * @return			the new value.
	 * @throws	NumberFormatException	if s is not a valid number.
	 */
	public static DdMutaReal valueOf(String s) {
		// The second part is the nearest double to what the first leaves over, so the pair is
		// normalised as DdBaseReal requires.
		double[] p = parse(s, 2);
		return new DdMutaReal(p[0], p[1]);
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
	public DdMutaReal selfSet(DdBaseReal v) {
		// v may be this.
		hi = v.hi;
		lo = v.lo;
		return this;
	}


	/**
	 * Set this to a quad-double, rounded.
	 *
	 * @param	v		the value to copy.
	 * @return			this.
	 */
	public DdMutaReal selfSet(QdBaseReal v) {
		set(v.x[0], v.x[1] + v.x[2]);
		return this;
	}


	/**
	 * Add a value to this one.
	 *
	 * @param	v		the value to add.
	 * @return			this.
	 */
	public DdMutaReal selfAdd(DdBaseReal v) {
		// sum takes its operands by value, so v may be this.
		sum(hi, lo, v.hi, v.lo);
		return this;
	}


	/**
	 * Subtract a value from this one.
	 *
	 * @param	v		the value to subtract.
	 * @return			this.
	 */
	public DdMutaReal selfSubtract(DdBaseReal v) {
		// selfSubtract(this) gives zero.
		sum(hi, lo, -v.hi, -v.lo);
		return this;
	}


	/**
	 * Multiply this value by another.
	 *
	 * @param	v		the multiplier.
	 * @return			this.
	 */
	public DdMutaReal selfMultiply(DdBaseReal v) {
		prod(hi, lo, v.hi, v.lo);
		return this;
	}


	/**
	 * Multiply this value by a double.
	 *
	 * @param	v		the multiplier.
	 * @return			this.
	 */
	public DdMutaReal selfMultiply(double v) {
		// A double multiplier is exact with a zero low part.
		prod(hi, lo, v, 0);
		return this;
	}


	/**
	 * Divide this value by another.
	 *
	 * @param	v		the divisor.
	 * @return			this.
	 */
	public DdMutaReal selfDivide(DdBaseReal v) {
		// A zero divisor gives non-finite parts, not an exception.
		quot(hi, lo, v.hi, v.lo);
		return this;
	}


	/**
	 * Divide this value by a double.
	 *
	 * @param	v		the divisor.
	 * @return			this.
	 */
	public DdMutaReal selfDivide(double v) {
		quot(hi, lo, v, 0);
		return this;
	}


	/**
	 * Square this value.
	 *
	 * @return			this.
	 */
	public DdMutaReal selfSqr() {
		// Gives the same result as selfMultiply(this).
		prod(hi, lo, hi, lo);
		return this;
	}


	// ******************************************************************** //
	// Class Data.
	// ******************************************************************** //

	/**
	 * For Java serialization version compatibility.
	 */
	private static final long serialVersionUID = 1734590562187748120L;

}
