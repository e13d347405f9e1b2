package org.evmelin.extmath;

/**
 * Mutable double-double complex numbers.  The operations which alter the
 * value return <code>this</code>, so that calls can be chained.
 */
public final class DdMutaComplex
	extends DdBaseComplex
{

	// ******************************************************************** //
	// Constructors.
	// ******************************************************************** //

	/**
	 * Create a value from doubles.
	 *
	 * @param	r		the real part.
	 * @param	i		the imaginary part.
	 */
	public DdMutaComplex(double r, double i) {
		// Any double is exact as a double-double with a zero low part.
		super(new DdMutaReal(r, 0), new DdMutaReal(i, 0));
	}


	/**
	 * Create a value from its parts.
	 *
	 * @param	r		the real part.
	 * @param	i		the imaginary part.
	 */
	public DdMutaComplex(DdBaseReal r, DdBaseReal i) {
		super(new DdMutaReal(r), new DdMutaReal(i));
	}


	/**
	 * Create a value from quad-double parts, rounded.
	 *
	 * @param	r		the real part.
	 * @param	i		the imaginary part.
	 */
	public DdMutaComplex(QdBaseReal r, QdBaseReal i) {
		super(new DdMutaReal(r), new DdMutaReal(i));
	}


	/**
	 * Create a value from decimal strings.
	 *
	 * @param	r		the real part, in BigDecimal syntax.
	 * @param	i		the imaginary part, in BigDecimal syntax.
	 * @throws	NumberFormatException	if r or i is not a valid number.
	 */
	public DdMutaComplex(String r, String i) {
		super(DdMutaReal.valueOf(r), DdMutaReal.valueOf(i));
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
	public DdMutaComplex selfSet(DdBaseComplex v) {
		// Parts are copied, not shared, so later changes to v do not reach this; v may be this.
		re.selfSet(v.re);
		im.selfSet(v.im);
		return this;
	}


	/**
	 * Add a value to this one.
	 *
	 * @param	v		the value to add.
	 * @return			this.
	 */
	public DdMutaComplex selfAdd(DdBaseComplex v) {
		// v may be this, since each part is read before it is written; selfAdd(this) doubles the
		// value.
		add(v, 1);
		return this;
	}


	/**
	 * Subtract a value from this one.
	 *
	 * @param	v		the value to subtract.
	 * @return			this.
	 */
	public DdMutaComplex selfSubtract(DdBaseComplex v) {
		// selfSubtract(this) gives zero.
		add(v, -1);
		return this;
	}


	/**
	 * Multiply this value by another.
	 *
	 * @param	v		the multiplier; may be this.
	 * @return			this.
	 */
	public DdMutaComplex selfMultiply(DdBaseComplex v) {
		// v's parts are read into arguments before mul writes this, so selfMultiply(this) squares
		// the value.
		mul(v.re.hi, v.re.lo, v.im.hi, v.im.lo);
		return this;
	}


	/**
	 * Divide this value by another.
	 *
	 * @param	v		the divisor; may be this.
	 * @return			this.
	 */
	public DdMutaComplex selfDivide(DdBaseComplex v) {
		// All of v is read before this changes, so v may be this. A zero divisor gives non-finite
		// parts.
		div(v);
		return this;
	}


	/**
	 * Square this value.
	 *
	 * @return			this.
	 */
	public DdMutaComplex selfSqr() {
		square();
		return this;
	}


	// ******************************************************************** //
	// Class Data.
	// ******************************************************************** //

	/**
	 * For Java serialization version compatibility.
	 */
	private static final long serialVersionUID = -2875103496425119366L;

}
