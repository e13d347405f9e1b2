package org.evmelin.extmath;

/**
 * Mutable quad-double complex numbers.  The operations which alter the
 * value return <code>this</code>, so that calls can be chained.
 */
public final class QdMutaComplex
	extends QdBaseComplex
{

	// ******************************************************************** //
	// Constructor.
	// ******************************************************************** //

	/**
	 * Create a value from its parts.
	 *
	 * @param	r		the real part.
	 * @param	i		the imaginary part.
	 */
	public QdMutaComplex(QdBaseReal r, QdBaseReal i) {
		super(r, i);
	}


	// ******************************************************************** //
	// Arithmetic.
	// ******************************************************************** //

	/**
	 * Add a value to this one.
	 *
	 * @param	v		the value to add.
	 * @return			this.
	 */
	public QdMutaComplex selfAdd(QdBaseComplex v) {
		// If v is this, each part is added to itself, which the sum kernel allows since it gathers
		// both operands before writing.
		re.selfAdd(v.re);
		im.selfAdd(v.im);
		return this;
	}


	/**
	 * Square this value: (r^2 - i^2) + 2ri i.
	 *
	 * @return			this.
	 */
	public QdMutaComplex selfSqr() {
		// i^2 is taken from a copy before im is overwritten with 2ri.
		QdMutaReal i2 = new QdMutaReal(im).selfSqr();
		// im is updated before re because 2ri needs the old re.
		im.selfMultiply(re).selfMultiply(2.0);
		re.selfSqr().selfSubtract(i2);
		return this;
	}


	// ******************************************************************** //
	// Class Data.
	// ******************************************************************** //

	/**
	 * For Java serialization version compatibility.
	 */
	private static final long serialVersionUID = 8154796302219867408L;

}
