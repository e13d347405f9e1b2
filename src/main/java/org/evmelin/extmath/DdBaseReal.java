package org.evmelin.extmath;

import java.math.BigDecimal;

/**
 * Base class of the double-double reals, whose value is the unevaluated
 * sum hi + lo, with |lo| at most half an ulp of hi.  This class holds the
 * read-only operations and the arithmetic kernels; the kernels take their
 * operands by value, so the result may replace an operand.
 */
public abstract class DdBaseReal
	extends ExtReal
	implements Comparable<DdBaseReal>
{

	// ******************************************************************** //
	// Constructor.
	// ******************************************************************** //

	/**
	 * Create a value from its parts, which must be normalised.
	 *
	 * @param	hi		the high-order part.
	 * @param	lo		the low-order part.
	 */
	DdBaseReal(double hi, double lo) {
		// No normalisation happens here; compareTo, equals and doubleValue rely on callers passing
		// |lo| at most half an ulp of hi.
		this.hi = hi;
		this.lo = lo;
	}


	// ******************************************************************** //
	// Accessors.
	// ******************************************************************** //

	/**
	 * Get the nominal precision of this type.
	 *
	 * @return			32 decimal digits.
	 */
	@Override
	public int getNumDigits() {
		// Two doubles give about 106 bits of significand, roughly 32 decimal digits.
		return 32;
	}


	/**
	 * Get the nearest double to this value.
	 *
	 * @return			the high-order part.
	 */
	@Override
	public double doubleValue() {
		return hi;
	}


	/**
	 * Get the exact value of this number.
	 *
	 * @return			hi + lo.
	 */
	@Override
	BigDecimal toBigDecimal() {
		return sum(hi, lo);
	}


	/**
	 * Determine whether this value is zero.
	 *
	 * @return			true if this value is zero.
	 */
	public boolean isZero() {
		// Testing hi alone is enough, because a normalised value with a zero hi has a zero lo.
		return hi == 0;
	}


	/**
	 * Determine whether this value is strictly positive.
	 *
	 * @return			true if this value is greater than zero.
	 */
	public boolean isPositive() {
		return hi > 0;
	}


	// ******************************************************************** //
	// Comparison.
	// ******************************************************************** //

	/**
	 * Compare this value with another numerically.
	 *
	 * @param	b		the value to compare with.
	 * @return			negative, zero or positive as this is less than,
	 * 					equal to or greater than b.
	 */
	@Override
	public int compareTo(DdBaseReal b) {
		// Ordering by hi, then lo, is valid only for normalised values; 0.0 and -0.0 compare
		// equal.
		if (hi != b.hi)
			return hi < b.hi ? -1 : 1;
		return lo < b.lo ? -1 : lo > b.lo ? 1 : 0;
	}


	/**
	 * Determine whether this has the same value as another DD value.
	 *
	 * @param	o		the object to compare with.
	 * @return			true if o is a DD value with equal parts.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof DdBaseReal && ((DdBaseReal) o).hi == hi && ((DdBaseReal) o).lo == lo;
	}


	/**
	 * Get a hash code consistent with equals.
	 *
	 * @return			the hash code.
	 */
	@Override
	public int hashCode() {
		// Adding 0.0 turns -0.0 into 0.0, which equals treats alike.
		return 31 * Double.hashCode(hi + 0.0) + Double.hashCode(lo + 0.0);
	}


	// ******************************************************************** //
	// Arithmetic Kernels.
	// ******************************************************************** //

	/**
	 * Set this to h + l, normalised with a quick two-sum.
	 *
	 * @param	h		the high-order part; |h| >= |l| unless h is 0.
	 * @param	l		the low-order part.
	 * @return			this.
	 */
	final DdBaseReal set(double h, double l) {
		// Exact only when |h| >= |l|. For h = 1 and l = 1e-17, hi becomes 1 and lo keeps 1e-17.
		hi = h + l;
		lo = l - (hi - h);
		return this;
	}


	/**
	 * Set this to a + b, using the accurate (IEEE) addition.
	 *
	 * @param	ah		a, high part.
	 * @param	al		a, low part.
	 * @param	bh		b, high part.
	 * @param	bl		b, low part.
	 * @return			this.
	 */
	final DdBaseReal sum(double ah, double al, double bh, double bl) {
		// Two-sum of the high parts: s is the rounded sum and e its exact error.
		double s = ah + bh, v = s - ah, e = (ah - (s - v)) + (bh - v);
		double t = al + bl;
		v = t - al;
		// f is the exact error of the low-part sum t.
		double f = (al - (t - v)) + (bl - v);
		e += t;
		// Folds both errors into s, then renormalises so the result meets the |lo| rule.
		double h = s + e;
		return set(h, e - (h - s) + f);
	}


	/**
	 * Set this to a * b.
	 *
	 * @param	ah		a, high part.
	 * @param	al		a, low part.
	 * @param	bh		b, high part.
	 * @param	bl		b, low part.
	 * @return			this.
	 */
	final DdBaseReal prod(double ah, double al, double bh, double bl) {
		// fma yields the exact rounding error of ah * bh. The term al * bl lies below the result's
		// precision and is dropped.
		double p = ah * bh;
		return set(p, Math.fma(ah, bh, -p) + (ah * bl + al * bh));
	}


	/**
	 * Set this to a / b, by long division with a correction step.
	 *
	 * @param	ah		a, high part.
	 * @param	al		a, low part.
	 * @param	bh		b, high part.
	 * @param	bl		b, low part.
	 * @return			this.
	 */
	final DdBaseReal quot(double ah, double al, double bh, double bl) {
		// The operands arrive by value, so this serves as scratch for the residuals and the result
		// may replace an operand. Each step divides the remaining residual by bh, giving three
		// quotient terms. A zero divisor gives non-finite parts.
		double q1 = ah / bh;
		prod(q1, 0, bh, bl);
		sum(ah, al, -hi, -lo);
		double q2 = hi / bh, rh = hi, rl = lo;
		prod(q2, 0, bh, bl);
		sum(rh, rl, -hi, -lo);
		// q3 corrects the rounding left by q1 and q2.
		double q3 = hi / bh;
		set(q1, q2);
		return sum(hi, lo, q3, 0);
	}


	/**
	 * Set this to the square root of a, which must not be negative.
	 *
	 * @param	ah		a, high part.
	 * @param	al		a, low part.
	 * @return			this.
	 */
	final DdBaseReal root(double ah, double al) {
		// Zero is returned directly, because the correction below would divide by 2 * s = 0. A
		// negative a gives NaN from Math.sqrt.
		if (ah == 0)
			return set(0, 0);
		// One Newton step from the double root; ah - p is exact, as p is within an ulp of ah.
		double s = Math.sqrt(ah), p = s * s;
		return set(s, ((ah - p) - Math.fma(s, s, -p) + al) / (2 * s));
	}


	/**
	 * Set this to the largest integer not above a.
	 *
	 * @param	ah		a, high part.
	 * @param	al		a, low part.
	 * @return			this.
	 */
	final DdBaseReal floor(double ah, double al) {
		// When ah is an integer, the low part decides: 3 + (-1e-20) gives 3 + floor(-1e-20) = 2.
		double h = Math.floor(ah);
		// If ah is not an integer, lo is too small to move the result.
		return h == ah ? set(h, Math.floor(al)) : set(h, 0);
	}


	/**
	 * Set this to the smallest integer not below a.
	 *
	 * @param	ah		a, high part.
	 * @param	al		a, low part.
	 * @return			this.
	 */
	final DdBaseReal ceil(double ah, double al) {
		// ceil(a) = -floor(-a); negating both parts keeps the value normalised.
		floor(-ah, -al);
		return set(-hi, -lo);
	}


	/**
	 * Set this to the nearest integer to a, with ties going toward zero.
	 *
	 * @param	ah		a, high part.
	 * @param	al		a, low part.
	 * @return			this.
	 */
	final DdBaseReal rint(double ah, double al) {
		// Ties go toward zero: -2.5 becomes floor(-2.0) = -2, and 2.5 becomes ceil(2.0) = 2.
		if (ah < 0) {
			sum(ah, al, 0.5, 0);
			return floor(hi, lo);
		}
		sum(ah, al, -0.5, 0);
		return ceil(hi, lo);
	}


	// ******************************************************************** //
	// Class Data.
	// ******************************************************************** //

	/**
	 * For Java serialization version compatibility.
	 */
	private static final long serialVersionUID = -3071620438817954187L;


	// ******************************************************************** //
	// Private Data.
	// ******************************************************************** //

	/**
	 * The high-order part: the nearest double to the value.
	 */
	double hi;

	/**
	 * The low-order part: the remainder.
	 */
	double lo;

}
