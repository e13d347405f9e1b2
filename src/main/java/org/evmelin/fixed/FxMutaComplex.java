package org.evmelin.fixed;

/**
 * Mutable fixed point complex numbers.  The operations change this number
 * and return it; each part keeps its own size.
 */
public final class FxMutaComplex extends FxBaseComplex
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
	public FxMutaComplex(BaseFixed r, BaseFixed i) {
		// Both constructors that take parts wrap them in new MutaFixed objects, so the casts in
		// re() and im() always hold.
		super(new MutaFixed(r), new MutaFixed(i));
	}

	/**
	 * Create a complex number from its parts, converted to a given size.
	 * 
	 * @param	iwords	the size in ints of the integer parts.
	 * @param	fwords	the size in ints of the fraction parts.
	 * @param	r		the real part.
	 * @param	i		the imaginary part.
	 */
	public FxMutaComplex(int iwords, int fwords, BaseFixed r, BaseFixed i) {
		super(new MutaFixed(iwords, fwords, r), new MutaFixed(iwords, fwords, i));
	}

	/**
	 * Create a complex number from doubles.
	 * 
	 * @param	iwords	the size in ints of the integer parts.
	 * @param	fwords	the size in ints of the fraction parts.
	 * @param	r		the real part.
	 * @param	i		the imaginary part.
	 */
	public FxMutaComplex(int iwords, int fwords, double r, double i) {
		super(new MutaFixed(iwords, fwords, r), new MutaFixed(iwords, fwords, i));
	}

	/**
	 * Create a copy of a complex number, with the same sizes.
	 * 
	 * @param	c		the value to copy.
	 */
	public FxMutaComplex(FxBaseComplex c) {
		// The copy takes each part's own size from c, which may differ between the real and
		// imaginary parts.
		this(c.r, c.i);
	}

	/**
	 * Create a copy of a complex number, converted to a given size.
	 * 
	 * @param	iwords	the size in ints of the integer parts.
	 * @param	fwords	the size in ints of the fraction parts.
	 * @param	c		the value to copy.
	 */
	public FxMutaComplex(int iwords, int fwords, FxBaseComplex c) {
		this(iwords, fwords, c.r, c.i);
	}


	// ******************************************************************** //
	// In-place Operations.
	// ******************************************************************** //

	/**
	 * Set this to another value, converted to the sizes of this.
	 * 
	 * @param	c		the value to set.
	 * @return	this.
	 */
	public FxMutaComplex selfSet(FxBaseComplex c) {
		re().selfSet(c.r);
		im().selfSet(c.i);
		return this;
	}

	/**
	 * Add another complex number.
	 * 
	 * @param	c		the value to add.
	 * @return	this.
	 */
	public FxMutaComplex selfAdd(FxBaseComplex c) {
		re().selfAdd(c.r);
		im().selfAdd(c.i);
		return this;
	}

	/**
	 * Add integer parts.
	 * 
	 * @param	r		the real value to add.
	 * @param	i		the imaginary value to add.
	 * @return	this.
	 */
	public FxMutaComplex selfAdd(int r, int i) {
		re().selfAdd(r);
		im().selfAdd(i);
		return this;
	}

	/**
	 * Subtract another complex number.
	 * 
	 * @param	c		the value to subtract.
	 * @return	this.
	 */
	public FxMutaComplex selfSubtract(FxBaseComplex c) {
		re().selfSubtract(c.r);
		im().selfSubtract(c.i);
		return this;
	}

	/**
	 * Multiply by another complex number.
	 * 
	 * @param	c		the multiplier.
	 * @return	this.
	 */
	public FxMutaComplex selfMultiply(FxBaseComplex c) {
		// An alias must be squared instead, since re() is overwritten before im() reads c.r, and
		// here c.r is that same real part.
		if (c == this)
			return selfSqr();
		temps();
		// (a + bi)(c + di) = (ac - bd) + (ad + bc)i.
		t1.selfSet(r).selfMultiply(c.i);
		// t1 holds a*d and t2 holds b*d, both taken from the old parts before either part is
		// overwritten. im() then multiplies by c.r, which is still unchanged because c is not
		// this.
		t2.selfSet(i).selfMultiply(c.i);
		re().selfMultiply(c.r).selfSubtract(t2);
		im().selfMultiply(c.r).selfAdd(t1);
		return this;
	}

	/**
	 * Multiply by 2.
	 * 
	 * @return	this.
	 */
	public FxMutaComplex selfTimes2() {
		re().selfTimes2();
		im().selfTimes2();
		return this;
	}

	/**
	 * Square this number.
	 * 
	 * @return	this.
	 */
	public FxMutaComplex selfSqr() {
		temps();
		// (a + bi)^2 = (a^2 - b^2) + 2abi.
		t1.selfSet(r).selfMultiply(i);
		// t1 already holds a*b from the old real part, so squaring re() in place is fine. t2 takes
		// b^2 from the imaginary part, which is not yet changed.
		re().selfSqr().selfSubtract(t2.selfSet(i).selfSqr());
		// The imaginary part becomes 2ab, taken from t1 rather than from the now-changed real
		// part.
		im().selfSet(t1).selfTimes2();
		return this;
	}

	/**
	 * Replace this number by its reciprocal.
	 * 
	 * @return	this; infinite if this was zero.
	 */
	public FxMutaComplex selfReciprocal() {
		// 1/(a + bi) = (a - bi)/(a^2 + b^2), and m is taken before either part changes. For 1 + i,
		// m = 2, which gives 0.5 - 0.5i.
		Fixed m = getMagSquared();
		re().selfDivide(m);
		im().selfNegate().selfDivide(m);
		return this;
	}


	// ******************************************************************** //
	// Private Methods.
	// ******************************************************************** //

	/**
	 * Get the mutable real part.
	 */
	private MutaFixed re() {
		return (MutaFixed) r;
	}

	/**
	 * Get the mutable imaginary part.
	 */
	private MutaFixed im() {
		return (MutaFixed) i;
	}

	/**
	 * Create the work values, with the size of the imaginary part.
	 */
	private void temps() {
		if (t1 == null) {
			// The work values take the imaginary part's sizes, so the products are held at that
			// size before they are combined. They are made once and reused; being transient, they
			// are null after deserialisation and are made again here.
			t1 = new MutaFixed(i.getAvailableIntegerWords(), i.getAvailableFractionWords());
			t2 = new MutaFixed(i.getAvailableIntegerWords(), i.getAvailableFractionWords());
		}
	}


	// ******************************************************************** //
	// Data.
	// ******************************************************************** //

	/**
	 * For Java serialization version compatibility.
	 */
	private static final long serialVersionUID = 8827190135264467201L;

	/**
	 * Work values for products.
	 */
	private transient MutaFixed t1, t2;

}
