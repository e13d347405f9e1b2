package org.evmelin.extmath;

import java.math.BigDecimal;
import java.util.Arrays;

/**
 * Base class of the quad-double reals, whose value is the unevaluated sum
 * of four doubles, largest first.  This class holds the read-only
 * operations and the arithmetic kernels.  The kernels gather their terms
 * into five levels, exactly save for the last, and round the sum to four
 * parts; they copy their operands first, so the result may replace one.
 */
public abstract class QdBaseReal
	extends ExtReal
{

	// ******************************************************************** //
	// Constructor.
	// ******************************************************************** //

	/**
	 * Create a value from its parts.
	 *
	 * @param	x		the four normalised parts, largest first; the
	 * 					array is kept, not copied.
	 */
	QdBaseReal(double[] x) {
		this.x = x;
	}


	// ******************************************************************** //
	// Accessors.
	// ******************************************************************** //

	/**
	 * Get the nominal precision of this type.
	 *
	 * @return			64 decimal digits.
	 */
	@Override
	public int getNumDigits() {
		return 64;
	}


	/**
	 * Get the nearest double to this value.
	 *
	 * @return			this value as a double.
	 */
	@Override
	public double doubleValue() {
		return x[0] + x[1];
	}


	/**
	 * Get the exact value of this number.
	 *
	 * @return			the sum of the parts.
	 */
	@Override
	BigDecimal toBigDecimal() {
		return sum(x);
	}


	// ******************************************************************** //
	// Arithmetic Kernels.
	// ******************************************************************** //

	/**
	 * Set this to a copy of the given parts.
	 *
	 * @param	a		the four normalised parts.
	 * @return			this.
	 */
	final QdBaseReal set(double[] a) {
		System.arraycopy(a, 0, x, 0, 4);
		return this;
	}


	/**
	 * Set this to a + sign * b.  Part i of each operand goes in at level i.
	 *
	 * @param	a		the four parts of a.
	 * @param	b		the parts of b (one or four).
	 * @param	sign	1 to add, -1 to subtract.
	 * @return			this.
	 */
	final QdBaseReal sum(double[] a, double[] b, double sign) {
		// Levels 0 to 3 hold exact partial sums; only level 4 is rounded.  Since sign is 1 or -1,
		// sign * b[i] is exact.
		double[] t = new double[5];
		for (int i = 0; i < 4; ++i) {
			accum(t, i, a[i]);
			// A one-part operand, such as a double, goes in at level 0 only.
			if (i < b.length)
				accum(t, i, sign * b[i]);
		}
		return norm(t, 5);
	}


	/**
	 * Set this to a * b.  The terms of each order are summed exactly into
	 * their own level, and the errors carried to the next; the terms of
	 * order 4 are rounded and those beyond are dropped, which is below the
	 * precision kept.
	 *
	 * @param	a		the four parts of a.
	 * @param	b		the parts of b (one or four).
	 * @return			this.
	 */
	final QdBaseReal prod(double[] a, double[] b) {
		double[] t = new double[5];
		for (int i = 0; i < 4; ++i)
			for (int j = 0; j < b.length && i + j <= 4; ++j) {
				double p = a[i] * b[j];
				if (i + j < 4)
					accum(t, i + j + 1, Math.fma(a[i], b[j], -p));
				accum(t, i + j, p);
			}
		return norm(t, 5);
	}


	/**
	 * Set this to a / b, by long division.
	 *
	 * @param	a		the four parts of a.
	 * @param	b		the parts of b (one or four).
	 * @return			this.
	 */
	final QdBaseReal quot(double[] a, double[] b) {
		// b is cloned and a is copied into x before x is overwritten, so either operand may be
		// this value's own array.
		b = b.clone();
		set(a);
		double[] q = new double[5];
		for (int k = 0; k < 5; ++k) {
			// Each quotient digit is the leading part of the current remainder over b[0]; the
			// fifth digit feeds the final rounding of q.
			q[k] = x[0] / b[0];
			// The remainder x - q * b, with q * b taken exactly.
			double[] t = Arrays.copyOf(x, 12);
			int n = 4;
			for (double v : b) {
				double p = q[k] * v;
				t[n++] = -p;
				t[n++] = -Math.fma(q[k], v, -p);
			}
			// norm leaves the new remainder in x; the final norm of q overwrites it with the
			// quotient.
			norm(t, n);
		}
		return norm(q, 5);
	}


	/**
	 * Set this to the square root of a, which must not be negative, by
	 * Newton's iteration from the double root.
	 *
	 * @param	a		the four parts of a.
	 * @return			this.
	 */
	final QdBaseReal root(double[] a) {
		// a is cloned because every kernel below writes x, and a may be that same array.
		a = a.clone();
		set(new double[] { Math.sqrt(a[0]), 0, 0, 0 });
		// Each step doubles the correct bits: 53, 106, 212.
		for (int k = 0; k < 3 && x[0] != 0; ++k) {
			double[] y = x.clone();
			// The step y = (a / y + y) / 2, where each kernel writes x and the next reads it,
			// while y keeps the previous iterate.
			prod(sum(quot(a, y).x, y, 1).x, new double[] { 0.5 });
		}
		return this;
	}


	/**
	 * Set this to the largest integer not above a.
	 *
	 * @param	a		the four parts of a.
	 * @return			this.
	 */
	final QdBaseReal floor(double[] a) {
		double[] t = a.clone();
		// Parts below the first non-integer one are too small to move the result.
		for (int i = 0; i < 4; ++i) {
			double f = Math.floor(t[i]);
			if (f != t[i]) {
				t[i] = f;
				Arrays.fill(t, i + 1, 4, 0);
				break;
			}
		}
		// The floored part and the larger parts kept may now overlap, so they are summed afresh
		// into four parts.
		return norm(t, 4);
	}


	/**
	 * Set this to the smallest integer not below a.
	 *
	 * @param	a		the four parts of a.
	 * @return			this.
	 */
	final QdBaseReal ceil(double[] a) {
		// ceil(a) = -floor(-a); neg makes fresh arrays, so a is left unchanged.
		return set(neg(floor(neg(a)).x));
	}


	/**
	 * Set this to the nearest integer to a, with ties going toward zero.
	 *
	 * @param	a		the four parts of a.
	 * @return			this.
	 */
	final QdBaseReal rint(double[] a) {
		double[] h = { 0.5 };
		// Ties go toward zero: 2.5 - 0.5 = 2, whose ceiling is 2, and -2.5 + 0.5 = -2, whose floor
		// is -2.  Elsewhere 2.7 - 0.5 = 2.2 has ceiling 3.
		return a[0] < 0 ? floor(sum(a, h, 1).x) : ceil(sum(a, h, -1).x);
	}


	/**
	 * Negate a set of parts.
	 *
	 * @param	a		the four parts.
	 * @return			a new array of the negated parts.
	 */
	static double[] neg(double[] a) {
		return new double[] { -a[0], -a[1], -a[2], -a[3] };
	}


	/**
	 * Set this to the exact sum of some doubles, rounded to four parts.
	 *
	 * @param	t		the terms; overwritten.
	 * @param	n		the number of terms in t.
	 * @return			this.
	 */
	private QdBaseReal norm(double[] t, int n) {
		// Build the exact sum in place as a non-overlapping expansion, smallest part first.
		int m = 0;
		// The expansion is built in t itself: after k terms it has at most k parts, so grow never
		// overwrites a term not yet read.
		for (int k = 0; k < n; ++k)
			m = grow(t, m, t[k]);

		// Peel off the parts: each is the rounded sum of what is left.
		for (int c = 0; c < 4; ++c) {
			double s = 0;
			for (int i = 0; i < m; ++i)
				s += t[i];
			x[c] = s;
			// Taking s off exactly leaves the remainder for the next part, so no error is lost
			// between parts.
			m = grow(t, m, -s);
		}
		return this;
	}


	/**
	 * Add a double into a set of levels, carrying each error down to the
	 * next level; only the last level is rounded.
	 *
	 * @param	t		the five levels; updated.
	 * @param	k		the level to add at.
	 * @param	q		the value to add.
	 */
	private static void accum(double[] t, int k, double q) {
		// A two-sum at each level: t[k] takes the rounded sum and q its exact error, which moves
		// one level down.  A zero error stops the carry early.
		for (; k < 4 && q != 0; ++k) {
			double s = t[k] + q, v = s - t[k];
			q = (t[k] - (s - v)) + (q - v);
			t[k] = s;
		}
		// Whatever reaches level 4 is added with rounding, the one inexact step.
		t[4] += q;
	}


	/**
	 * Add a double exactly to a non-overlapping expansion, dropping zero
	 * parts (Shewchuk's Grow-Expansion).
	 *
	 * @param	e		the expansion, smallest part first; updated.
	 * @param	m		the number of parts in e.
	 * @param	q		the value to add.
	 * @return			the new number of parts in e.
	 */
	private static int grow(double[] e, int m, double q) {
		// A zero q leaves the expansion as it is.
		if (q == 0)
			return m;
		int j = 0;
		for (int i = 0; i < m; ++i) {
			// A two-sum of q and e[i]: s carries the rounded sum upward, and its exact error h is
			// kept as a part only if non-zero.
			double s = q + e[i], v = s - q, h = (q - (s - v)) + (e[i] - v);
			if (h != 0)
				e[j++] = h;
			q = s;
		}
		if (q != 0)
			e[j++] = q;
		return j;
	}


	// ******************************************************************** //
	// Class Data.
	// ******************************************************************** //

	/**
	 * For Java serialization version compatibility.
	 */
	private static final long serialVersionUID = 2268419077583306130L;


	// ******************************************************************** //
	// Private Data.
	// ******************************************************************** //

	/**
	 * The four parts of the value, largest first.
	 */
	final double[] x;

}
