package org.evmelin.extmath;

import java.io.Serializable;

/**
 * Base class of the double-double complex numbers.  This class holds the
 * read-only operations and the arithmetic kernels, which work in place and
 * follow the same sequence of DD operations as DdReal arithmetic on the
 * parts, so the results are identical.
 */
public abstract class DdBaseComplex
	implements Serializable
{

	// ******************************************************************** //
	// Constructor.
	// ******************************************************************** //

	/**
	 * Create a value from its parts, which are kept, not copied.
	 *
	 * @param	re		the real part.
	 * @param	im		the imaginary part.
	 */
	DdBaseComplex(DdMutaReal re, DdMutaReal im) {
		// Every public subclass constructor passes fresh DdMutaReal objects, so no two complex
		// values share a part and the in-place kernels touch only their own value.
		this.re = re;
		this.im = im;
	}


	// ******************************************************************** //
	// Accessors.
	// ******************************************************************** //

	/**
	 * Get the real part.
	 *
	 * @return			a copy of the real part.
	 */
	public DdBaseReal getR() {
		// A copy, so callers cannot change this value through the returned part.
		return new DdReal(re.hi, re.lo);
	}


	/**
	 * Get the imaginary part.
	 *
	 * @return			a copy of the imaginary part.
	 */
	public DdBaseReal getI() {
		return new DdReal(im.hi, im.lo);
	}


	/**
	 * Get the square of the magnitude.
	 *
	 * @return			a new value, r^2 + i^2.
	 */
	public DdBaseReal getMagSquared() {
		DdReal m = new DdReal(0);
		// m is reused for both squares, so the first is saved in h and l before the second
		// overwrites it.
		m.prod(re.hi, re.lo, re.hi, re.lo);
		double h = m.hi, l = m.lo;
		m.prod(im.hi, im.lo, im.hi, im.lo);
		m.sum(h, l, m.hi, m.lo);
		return m;
	}


	/**
	 * Get the square of the magnitude, in double precision.
	 *
	 * @return			r^2 + i^2.
	 */
	public double getMagSquaredDouble() {
		// Only the high parts are used, which makes this a cheap double-precision estimate.
		return re.hi * re.hi + im.hi * im.hi;
	}


	/**
	 * Format this value.
	 *
	 * @param	digits	the number of significant digits to show.
	 * @return			the value, as "(r, i)".
	 */
	public String toString(int digits) {
		return "(" + re.toString(digits) + ", " + im.toString(digits) + ")";
	}


	/**
	 * Determine whether this has the same value as another.
	 *
	 * @param	o		the object to compare with.
	 * @return			true if o is a DD complex number with equal parts.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof DdBaseComplex && re.equals(((DdBaseComplex) o).re)
												&& im.equals(((DdBaseComplex) o).im);
	}


	/**
	 * Get a hash code consistent with equals.
	 *
	 * @return			the hash code.
	 */
	@Override
	public int hashCode() {
		return 31 * re.hashCode() + im.hashCode();
	}


	// ******************************************************************** //
	// Arithmetic Kernels.
	// ******************************************************************** //

	/**
	 * Set this to this + sign * b.
	 *
	 * @param	b		the value to add; may be this.
	 * @param	sign	1 to add, -1 to subtract.
	 */
	final void add(DdBaseComplex b, double sign) {
		// Each part reads its operands before writing, and re and im are updated separately, so b
		// may be this.
		re.sum(re.hi, re.lo, sign * b.re.hi, sign * b.re.lo);
		im.sum(im.hi, im.lo, sign * b.im.hi, sign * b.im.lo);
	}


	/**
	 * Set this to this * (c + di).
	 *
	 * @param	ch		c, high part.
	 * @param	cl		c, low part.
	 * @param	dh		d, high part.
	 * @param	dl		d, low part.
	 */
	final void mul(double ch, double cl, double dh, double dl) {
		// The parts are saved first because re is overwritten before its old value is needed for
		// the imaginary part. The result is (ac - bd) + (ad + bc)i, with im used as scratch along
		// the way.
		double ah = re.hi, al = re.lo, bh = im.hi, bl = im.lo;
		re.prod(ah, al, ch, cl);
		im.prod(bh, bl, dh, dl);
		re.sum(re.hi, re.lo, -im.hi, -im.lo);
		im.prod(ah, al, dh, dl);
		double th = im.hi, tl = im.lo;
		im.prod(bh, bl, ch, cl);
		im.sum(th, tl, im.hi, im.lo);
	}


	/**
	 * Set this to this / b, as this times the reciprocal of b.
	 *
	 * @param	b		the divisor; may be this.
	 */
	final void div(DdBaseComplex b) {
		// Multiplies by conj(b) / |b|^2: for b = 3 + 4i, |b|^2 = 25 and the factor is 0.12 -
		// 0.16i. All of b is read before mul writes this, so b may be this. A zero divisor gives
		// non-finite parts rather than an exception. The cast holds because getMagSquared always
		// returns a DdReal.
		DdReal s = (DdReal) b.getMagSquared();
		double sh = s.hi, sl = s.lo;
		s.quot(b.re.hi, b.re.lo, sh, sl);
		double ch = s.hi, cl = s.lo;
		s.quot(-b.im.hi, -b.im.lo, sh, sl);
		mul(ch, cl, s.hi, s.lo);
	}


	/**
	 * Set this to its square.
	 */
	final void square() {
		// (a + bi)^2 = (a^2 - b^2) + 2abi; the parts are saved because re is overwritten first.
		double ah = re.hi, al = re.lo, bh = im.hi, bl = im.lo;
		re.prod(ah, al, ah, al);
		im.prod(bh, bl, bh, bl);
		re.sum(re.hi, re.lo, -im.hi, -im.lo);
		im.prod(ah, al, bh, bl);
		// Doubling by a product with 2.0 is exact.
		im.prod(im.hi, im.lo, 2.0, 0);
	}


	// ******************************************************************** //
	// Class Data.
	// ******************************************************************** //

	/**
	 * For Java serialization version compatibility.
	 */
	private static final long serialVersionUID = -6794517102848635227L;


	// ******************************************************************** //
	// Private Data.
	// ******************************************************************** //

	/**
	 * The real part.
	 */
	final DdMutaReal re;

	/**
	 * The imaginary part.
	 */
	final DdMutaReal im;

}
