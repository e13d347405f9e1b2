package org.evmelin.fixed;

/**
 * Immutable fixed point complex numbers.
 */
public final class FxComplex extends FxBaseComplex
{

	// ******************************************************************** //
	// Constructors.
	// ******************************************************************** //

	/**
	 * Create a complex number from copies of its parts, each keeping its size.
	 * 
	 * @param	r		the real part.
	 * @param	i		the imaginary part.
	 */
	public FxComplex(BaseFixed r, BaseFixed i) {
		// Copying into Fixed means this number holds only Fixed parts, whatever subclass of
		// BaseFixed is passed in.
		super(new Fixed(r), new Fixed(i));
	}

	/**
	 * Create a complex number from its parts, converted to a given size.
	 * 
	 * @param	iwords	the size in ints of the integer parts.
	 * @param	fwords	the size in ints of the fraction parts.
	 * @param	r		the real part.
	 * @param	i		the imaginary part.
	 */
	public FxComplex(int iwords, int fwords, BaseFixed r, BaseFixed i) {
		// Both parts are fitted to one size. Surplus fraction bits are truncated, and too large a
		// part becomes infinite.
		super(new Fixed(iwords, fwords, r), new Fixed(iwords, fwords, i));
	}

	/**
	 * Create a copy of a complex number.
	 * 
	 * @param	c		the value to copy.
	 */
	public FxComplex(FxBaseComplex c) {
		// Each part keeps its own size, and it may differ from the other part's.
		this(c.r, c.i);
	}


	// ******************************************************************** //
	// Data.
	// ******************************************************************** //

	/**
	 * For Java serialization version compatibility.
	 */
	private static final long serialVersionUID = -3624617709143805236L;

}
