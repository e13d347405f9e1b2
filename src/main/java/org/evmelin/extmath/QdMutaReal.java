package org.evmelin.extmath;

/**
 * Mutable quad-double reals.  The operations which alter the value
 * return <code>this</code>, so that calls can be chained.
 */
public final class QdMutaReal
	extends QdBaseReal
{

	// ******************************************************************** //
	// Constructors.
	// ******************************************************************** //

	/**
	 * Create a value, initially zero.
	 */
	public QdMutaReal() {
		// An all-zero array of four parts is a normalised zero.
		super(new double[4]);
	}


	/**
	 * Create a value as a copy of another.
	 *
	 * @param	v		the value to copy.
	 */
	public QdMutaReal(QdBaseReal v) {
		// The parts are cloned, so this value never shares an array with v.
		super(v.x.clone());
	}


	/**
	 * Create a value from a decimal string.
	 *
	 * @param	s		the value, in BigDecimal syntax.
	 * @throws	NumberFormatException	if s is not a valid number.
	 */
	private QdMutaReal(String s) {
		super(parse(s, 4));
	}


	/**
	 * Create a value from a decimal string.
	 *
	 * @param	s		the value, in BigDecimal syntax.
	 * @return			the new value.
	 * @throws	NumberFormatException	if s is not a valid number.
	 */
	public static QdMutaReal valueOf(String s) {
		return new QdMutaReal(s);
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
	public QdMutaReal selfSet(QdBaseReal v) {
		set(v.x);
		return this;
	}


	/**
	 * Add a value to this one.
	 *
	 * @param	v		the value to add.
	 * @return			this.
	 */
	public QdMutaReal selfAdd(QdBaseReal v) {
		// The kernel gathers this value's parts before it writes x, so x may be both an operand
		// and the result.
		sum(x, v.x, 1);
		return this;
	}


	/**
	 * Subtract a value from this one.
	 *
	 * @param	v		the value to subtract.
	 * @return			this.
	 */
	public QdMutaReal selfSubtract(QdBaseReal v) {
		sum(x, v.x, -1);
		return this;
	}


	/**
	 * Multiply this value by another.
	 *
	 * @param	v		the multiplier.
	 * @return			this.
	 */
	public QdMutaReal selfMultiply(QdBaseReal v) {
		prod(x, v.x);
		return this;
	}


	/**
	 * Multiply this value by a double.
	 *
	 * @param	v		the multiplier.
	 * @return			this.
	 */
	public QdMutaReal selfMultiply(double v) {
		// A double goes in as a one-part operand, which the kernels take at the first level only.
		prod(x, new double[] { v });
		return this;
	}


	/**
	 * Divide this value by another.
	 *
	 * @param	v		the divisor.
	 * @return			this.
	 */
	public QdMutaReal selfDivide(QdBaseReal v) {
		quot(x, v.x);
		return this;
	}


	/**
	 * Divide this value by a double.
	 *
	 * @param	v		the divisor.
	 * @return			this.
	 */
	public QdMutaReal selfDivide(double v) {
		quot(x, new double[] { v });
		return this;
	}


	/**
	 * Square this value.
	 *
	 * @return			this.
	 */
	public QdMutaReal selfSqr() {
		// Both operands are x; prod gathers every term before norm overwrites x.
		prod(x, x);
		return this;
	}


	// ******************************************************************** //
	// Class Data.
	// ******************************************************************** //

	/**
	 * For Java serialization version compatibility.
	 */
	private static final long serialVersionUID = -5246173349068261597L;

}
