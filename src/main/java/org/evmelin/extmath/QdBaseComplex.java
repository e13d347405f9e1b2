package org.evmelin.extmath;

import java.io.Serializable;

/**
 * Base class of the quad-double complex numbers.
 */
public abstract class QdBaseComplex
	implements Serializable
{

	// ******************************************************************** //
	// Constructor.
	// ******************************************************************** //

	/**
	 * Create a value as a copy of the given parts.
	 *
	 * @param	r		the real part.
	 * @param	i		the imaginary part.
	 */
	QdBaseComplex(QdBaseReal r, QdBaseReal i) {
		// Both parts are copied, so later changes to r or i never reach this value, and changes to
		// re or im never reach r or i.
		re = new QdMutaReal(r);
		im = new QdMutaReal(i);
	}


	// ******************************************************************** //
	// Class Data.
	// ******************************************************************** //

	/**
	 * For Java serialization version compatibility.
	 */
	private static final long serialVersionUID = 3036872915404561279L;


	// ******************************************************************** //
	// Private Data.
	// ******************************************************************** //

	/**
	 * The real part.
	 */
	final QdMutaReal re;

	/**
	 * The imaginary part.
	 */
	final QdMutaReal im;

}
