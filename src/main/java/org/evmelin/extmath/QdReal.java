package org.evmelin.extmath;

/**
 * Immutable quad-double reals.  Each operation returns a new value.
 */
public final class QdReal
	extends QdBaseReal
{

	// ******************************************************************** //
	// Constructors.
	// ******************************************************************** //

	/**
	 * Create a value from a double.
	 *
	 * @param	d		the value.
	 */
	public QdReal(double d) {
		// A double is exact as the leading part with three zero parts.
		super(new double[] { d, 0, 0, 0 });
	}


	/**
	 * Create a value from a decimal string.
	 *
	 * @param	s		the value, in BigDecimal syntax.
	 * @throws	NumberFormatException	if s is not a valid number.
	 */
	public QdReal(String s) {
		super(parse(s, 4));
	}


	/**
	 * Create a value from a decimal string.
	 *
	 * @param	s		the value, in BigDecimal syntax.
	 * @return			the new value.
	 * @throws	NumberFormatException	if s is not a valid number.
	 */
	public static QdReal valueOf(String s) {
		return new QdReal(s);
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
	public QdReal add(QdBaseReal b) {
		// Each operation has the kernel write into a fresh zero value, so this value's parts are
		// only read.  The cast holds because the kernel returns its receiver.
		return (QdReal) new QdReal(0).sum(x, b.x, 1);
	}


	/**
	 * Add a double to this value.
	 *
	 * @param	b		the value to add.
	 * @return			this + b.
	 */
	public QdReal add(double b) {
		return (QdReal) new QdReal(0).sum(x, new double[] { b }, 1);
	}


	/**
	 * Subtract a value from this one.
	 *
	 * @param	b		the value to subtract.
	 * @return			this - b.
	 */
	public QdReal subtract(QdBaseReal b) {
		return (QdReal) new QdReal(0).sum(x, b.x, -1);
	}


	/**
	 * Subtract a double from this value.
	 *
	 * @param	b		the value to subtract.
	 * @return			this - b.
	 */
	public QdReal subtract(double b) {
		return (QdReal) new QdReal(0).sum(x, new double[] { b }, -1);
	}


	/**
	 * Multiply this value by another.
	 *
	 * @param	b		the multiplier.
	 * @return			this * b.
	 */
	public QdReal multiply(QdBaseReal b) {
		return (QdReal) new QdReal(0).prod(x, b.x);
	}


	/**
	 * Multiply this value by a double.
	 *
	 * @param	b		the multiplier.
	 * @return			this * b.
	 */
	public QdReal multiply(double b) {
		return (QdReal) new QdReal(0).prod(x, new double[] { b });
	}


	/**
	 * Divide this value by another.
	 *
	 * @param	b		the divisor.
	 * @return			this / b.
	 */
	public QdReal divide(QdBaseReal b) {
		return (QdReal) new QdReal(0).quot(x, b.x);
	}


	/**
	 * Divide this value by a double.
	 *
	 * @param	b		the divisor.
	 * @return			this / b.
	 */
	public QdReal divide(double b) {
		return (QdReal) new QdReal(0).quot(x, new double[] { b });
	}


	/**
	 * Negate this value.
	 *
	 * @return			-this.
	 */
	public QdReal negate() {
		// neg builds a fresh array, which set then copies into the new value.
		return (QdReal) new QdReal(0).set(neg(x));
	}


	/**
	 * Get the reciprocal of this value.
	 *
	 * @return			1 / this.
	 */
	public QdReal invert() {
		// The dividend 1 is given as four parts, since quot reads four parts of it.
		return (QdReal) new QdReal(0).quot(new double[] { 1, 0, 0, 0 }, x);
	}


	/**
	 * Round this value to the nearest integer, with ties going toward zero.
	 *
	 * @return			the rounded value.
	 */
	public QdReal rint() {
		// Ties go toward zero: 2.5 gives 2 and -2.5 gives -2.
		return (QdReal) new QdReal(0).rint(x);
	}


	/**
	 * Round this value toward minus infinity.
	 *
	 * @return			the largest integer not above this.
	 */
	public QdReal floor() {
		return (QdReal) new QdReal(0).floor(x);
	}


	/**
	 * Round this value toward plus infinity.
	 *
	 * @return			the smallest integer not below this.
	 */
	public QdReal ceil() {
		return (QdReal) new QdReal(0).ceil(x);
	}


	/**
	 * Square this value.
	 *
	 * @return			this * this.
	 */
	public QdReal sqr() {
		return (QdReal) new QdReal(0).prod(x, x);
	}


	/**
	 * Get the square root of this value, which must not be negative.
	 *
	 * @return			the square root of this.
	 */
	public QdReal sqrt() {
		// Zero gives zero, as the Newton loop does not run from a zero start.
		return (QdReal) new QdReal(0).root(x);
	}


	// ******************************************************************** //
	// Class Data.
	// ******************************************************************** //

	/**
	 * For Java serialization version compatibility.
	 */
	private static final long serialVersionUID = -8409236140917372865L;

}
