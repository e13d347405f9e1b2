package org.evmelin.extmath;

/**
 * Immutable double-double reals.  Each operation returns a new value.
 */
public final class DdReal
	extends DdBaseReal
{

	// ******************************************************************** //
	// Constructors.
	// ******************************************************************** //

	/**
	 * Create a value from a double.
	 *
	 * @param	d		the value.
	 */
	public DdReal(double d) {
		// Any double is exact here with a zero low part.
		super(d, 0);
	}


	/**
	 * Create a value from a decimal string.
	 *
	 * @param	s		the value, in BigDecimal syntax.
	 * @throws	NumberFormatException	if s is not a valid number.
	 */
	public DdReal(String s) {
		// The parsed array goes through the private constructor, because this(...) must come first
		// and both fields need the one parsed result.
		this(parse(s, 2));
	}


	/**
	 * Create a value from its parts.
	 *
	 * @param	p		the normalised parts, high first.
	 */
	private DdReal(double[] p) {
		// p needs at least two entries, already normalised.
		super(p[0], p[1]);
	}


	/**
	 * Create a value from its parts.
	 *
	 * @param	hi		the high-order part.
	 * @param	lo		the low-order part.
	 */
	DdReal(double hi, double lo) {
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
	public static DdReal valueOf(String s) {
		return new DdReal(s);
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
	public DdReal add(DdBaseReal b) {
		// A fresh zero DdReal holds the result, so this and b stay unchanged. The cast holds
		// because each kernel returns the object it was called on.
		return (DdReal) new DdReal(0).sum(hi, lo, b.hi, b.lo);
	}


	/**
	 * Add a double to this value.
	 *
	 * @param	b		the value to add.
	 * @return			this + b.
	 */
	public DdReal add(double b) {
		return (DdReal) new DdReal(0).sum(hi, lo, b, 0);
	}


	/**
	 * Subtract a value from this one.
	 *
	 * @param	b		the value to subtract.
	 * @return			this - b.
	 */
	public DdReal subtract(DdBaseReal b) {
		return (DdReal) new DdReal(0).sum(hi, lo, -b.hi, -b.lo);
	}


	/**
	 * Subtract a double from this value.
	 *
	 * @param	b		the value to subtract.
	 * @return			this - b.
	 */
	public DdReal subtract(double b) {
		return (DdReal) new DdReal(0).sum(hi, lo, -b, 0);
	}


	/**
	 * Multiply this value by another.
	 *
	 * @param	b		the multiplier.
	 * @return			this * b.
	 */
	public DdReal multiply(DdBaseReal b) {
		return (DdReal) new DdReal(0).prod(hi, lo, b.hi, b.lo);
	}


	/**
	 * Multiply this value by a double.
	 *
	 * @param	b		the multiplier.
	 * @return			this * b.
	 */
	public DdReal multiply(double b) {
		return (DdReal) new DdReal(0).prod(hi, lo, b, 0);
	}


	/**
	 * Divide this value by another.
	 *
	 * @param	b		the divisor.
	 * @return			this / b.
	 */
	public DdReal divide(DdBaseReal b) {
		return (DdReal) new DdReal(0).quot(hi, lo, b.hi, b.lo);
	}


	/**
	 * Divide this value by a double.
	 *
	 * @param	b		the divisor.
	 * @return			this / b.
	 */
	public DdReal divide(double b) {
		return (DdReal) new DdReal(0).quot(hi, lo, b, 0);
	}


	/**
	 * Negate this value.
	 *
	 * @return			-this.
	 */
	public DdReal negate() {
		// Negating both parts is exact and keeps the value normalised.
		return new DdReal(-hi, -lo);
	}


	/**
	 * Get the reciprocal of this value.
	 *
	 * @return			1 / this.
	 */
	public DdReal invert() {
		// A zero value gives non-finite parts, not an exception.
		return (DdReal) new DdReal(0).quot(1, 0, hi, lo);
	}


	/**
	 * Round this value to the nearest integer, with ties going toward zero.
	 *
	 * @return			the rounded value.
	 */
	public DdReal rint() {
		// Ties go toward zero: 2.5 gives 2 and -2.5 gives -2.
		return (DdReal) new DdReal(0).rint(hi, lo);
	}


	/**
	 * Round this value toward minus infinity.
	 *
	 * @return			the largest integer not above this.
	 */
	public DdReal floor() {
		return (DdReal) new DdReal(0).floor(hi, lo);
	}


	/**
	 * Round this value toward plus infinity.
	 *
	 * @return			the smallest integer not below this.
	 */
	public DdReal ceil() {
		return (DdReal) new DdReal(0).ceil(hi, lo);
	}


	/**
	 * Square this value.
	 *
	 * @return			this * this.
	 */
	public DdReal sqr() {
		return (DdReal) new DdReal(0).prod(hi, lo, hi, lo);
	}


	/**
	 * Get the square root of this value, which must not be negative.
	 *
	 * @return			the square root of this.
	 */
	public DdReal sqrt() {
		// Zero gives exactly zero; a negative value gives NaN parts, not an exception.
		return (DdReal) new DdReal(0).root(hi, lo);
	}


	// ******************************************************************** //
	// Class Data.
	// ******************************************************************** //

	/**
	 * For Java serialization version compatibility.
	 */
	private static final long serialVersionUID = 6120345598712304416L;

}
