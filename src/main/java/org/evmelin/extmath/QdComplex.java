package org.evmelin.extmath;

/**
 * Immutable quad-double complex numbers.
 */
public final class QdComplex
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
	public QdComplex(QdBaseReal r, QdBaseReal i) {
		// The base constructor copies both parts, so this value never changes when r or i does.
		super(r, i);
	}


	// ******************************************************************** //
	// Class Data.
	// ******************************************************************** //

	/**
	 * For Java serialization version compatibility.
	 */
	private static final long serialVersionUID = -7110948830254906653L;

}
