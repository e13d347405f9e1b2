package org.evmelin.extmath;

/**
 * Immutable double-double complex numbers.  Each operation returns a new
 * value.
 */
public final class DdComplex
	extends DdBaseComplex
{

	// ******************************************************************** //
	// Constructors.
	// ******************************************************************** //

	/**
	 * Create a value from its parts.
	 *
	 * @param	r		the real part.
	 * @param	i		the imaginary part.
	 */
	public DdComplex(DdBaseReal r, DdBaseReal i) {
		// The parts are copied into new mutable objects, so later changes to a DdMutaReal argument
		// do not reach this value.
		super(new DdMutaReal(r), new DdMutaReal(i));
	}


	/**
	 * Create a value from quad-double parts, rounded.
	 *
	 * @param	r		the real part.
	 * @param	i		the imaginary part.
	 */
	public DdComplex(QdBaseReal r, QdBaseReal i) {
		// Each quad-double part is rounded to two doubles.
		super(new DdMutaReal(r), new DdMutaReal(i));
	}


	/**
	 * Create a value from decimal strings.
	 *
	 * @param	r		the real part, in BigDecimal syntax.
	 * @param	i		the imaginary part, in BigDecimal syntax.
	 * @throws	NumberFormatException	if r or i is not a valid number.
	 */
	public DdComplex(String r, String i) {
		super(DdMutaReal.valueOf(r), DdMutaReal.valueOf(i));
	}


	/**
	 * Create a value as a copy of another.
	 *
	 * @param	v		the value to copy.
	 */
	public DdComplex(DdBaseComplex v) {
		// Every operation starts from this copy, because the kernels work in place.
		super(new DdMutaReal(v.re), new DdMutaReal(v.im));
	}


	// ******************************************************************** //
	// Arithmetic.
	// ******************************************************************** //

	/**
	 * Add a value to this one.
	 *
	 * @param	b		the value to add.
	 * @return			this + b.
	 */
	public DdComplex add(DdBaseComplex b) {
		// this and b are left unchanged, and b may be this.
		DdComplex r = new DdComplex(this);
		r.add(b, 1);
		return r;
	}


	/**
	 * Subtract a value from this one.
	 *
	 * @param	b		the value to subtract.
	 * @return			this - b.
	 */
	public DdComplex subtract(DdBaseComplex b) {
		DdComplex r = new DdComplex(this);
		r.add(b, -1);
		return r;
	}


	/**
	 * Multiply this value by another.
	 *
	 * @param	b		the multiplier.
	 * @return			this * b.
	 */
	public DdComplex multiply(DdBaseComplex b) {
		DdComplex r = new DdComplex(this);
		// b's parts are passed by value before r changes, and r is a fresh copy.
		r.mul(b.re.hi, b.re.lo, b.im.hi, b.im.lo);
		return r;
	}


	/**
	 * Divide this value by another.
	 *
	 * @param	b		the divisor.
	 * @return			this / b.
	 */
	public DdComplex divide(DdBaseComplex b) {
		DdComplex r = new DdComplex(this);
		r.div(b);
		return r;
	}


	/**
	 * Square this value.
	 *
	 * @return			this * this.
	 */
	public DdComplex sqr() {
		DdComplex r = new DdComplex(this);
		r.square();
		return r;
	}


	// ******************************************************************** //
	// Class Data.
	// ******************************************************************** //

	/**
	 * For Java serialization version compatibility.
	 */
	private static final long serialVersionUID = 5380263714961137456L;

}
