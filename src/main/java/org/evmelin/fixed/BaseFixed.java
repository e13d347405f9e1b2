package org.evmelin.fixed;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Arrays;

import org.evmelin.extmath.DdReal;
import org.evmelin.extmath.QdReal;

/**
 * Base class of the fixed point numbers.  A value is held in sign and
 * magnitude form: the magnitude is an array of unsigned 32-bit words, most
 * significant first, with <code>iwords</code> integer words followed by
 * <code>fwords</code> fraction words.  Overflow gives a signed infinity, and
 * zero is never negative.
 * 
 * <p>The value operations return a new {@link Fixed} with the size of the
 * first operand; the protected <code>self*</code> operations change this
 * value in place and are made public by {@link MutaFixed}.
 */
public abstract class BaseFixed implements Serializable, Comparable<BaseFixed>
{

	// ******************************************************************** //
	// Constructors.
	// ******************************************************************** //

	/**
	 * Create a zero value.
	 * 
	 * @param	iwords	the size in ints of the integer part.
	 * @param	fwords	the size in ints of the fraction part.
	 */
	protected BaseFixed(int iwords, int fwords) {
		iw = iwords;
		fw = fwords;
		// The words start at zero and neg and inf start false, so the value is a positive zero.
		w = new int[iwords + fwords];
	}

	/**
	 * Create an integer value.
	 * 
	 * @param	iwords	the size in ints of the integer part.
	 * @param	fwords	the size in ints of the fraction part.
	 * @param	lw		the value; too large a value gives infinity.
	 */
	protected BaseFixed(int iwords, int fwords, long lw) {
		this(iwords, fwords);
		// The magnitude of Long.MIN_VALUE is read as an unsigned long.
		setMag(lw < 0 ? -lw : lw, 32 * fw, lw < 0);
	}

	/**
	 * Create a value holding the exact binary value of a double, truncated
	 * to the fraction size.
	 * 
	 * @param	iwords	the size in ints of the integer part.
	 * @param	fwords	the size in ints of the fraction part.
	 * @param	v		the value; an infinite or too large value gives infinity.
	 * @throws	NumberFormatException	if v is NaN.
	 */
	protected BaseFixed(int iwords, int fwords, double v) {
		this(iwords, fwords);
		selfSet(v);
	}

	/**
	 * Create a copy of a value, with the same size.
	 * 
	 * @param	n		the value to copy.
	 */
	protected BaseFixed(BaseFixed n) {
		this(n.iw, n.fw);
		selfSet(n);
	}

	/**
	 * Create a copy of a value with a given size; surplus fraction bits
	 * are truncated.
	 * 
	 * @param	iwords	the size in ints of the integer part.
	 * @param	fwords	the size in ints of the fraction part.
	 * @param	n		the value to copy; too large a value gives infinity.
	 */
	protected BaseFixed(int iwords, int fwords, BaseFixed n) {
		this(iwords, fwords);
		selfSet(n);
	}

	/**
	 * Create a value from raw magnitude words.
	 * 
	 * @param	iwords	the size in ints of the integer part.
	 * @param	fwords	the size in ints of the fraction part.
	 * @param	data	the iwords+fwords unsigned magnitude words, most
	 * 					significant first; copied.
	 * @param	negative	true if the value is negative.
	 */
	protected BaseFixed(int iwords, int fwords, int[] data, boolean negative) {
		this(iwords, fwords);
		System.arraycopy(data, 0, w, 0, w.length);
		// A negative flag on an all-zero magnitude is dropped, so zero stays positive.
		neg = negative && !isZero();
	}

	/**
	 * Create a value from a parsed string.  Fraction digits beyond the
	 * fraction size are truncated.
	 * 
	 * @param	iwords	the size in ints of the integer part.
	 * @param	fwords	the size in ints of the fraction part.
	 * @param	sdat	the parsed string; too large a value gives infinity.
	 * @throws	NumberFormatException	if the string holds anything but digits.
	 */
	BaseFixed(int iwords, int fwords, StringData sdat) throws NumberFormatException {
		this(iwords, fwords);
		String ip = sdat.getIPart(), fp = sdat.getFPart();
		// The sign has been split off already; either part may be empty, but not both.
		if (!(ip + fp).matches("[0-9]+"))
			throw new NumberFormatException("invalid number " + sdat);
		int s = 32 * fw;
		// Fraction digits are scaled by 2^s and divided by 10^length, truncating: with fw = 1, a
		// fraction part of "5" gives 5 * 2^32 / 10 = 2^31.
		BigInteger m = ip.isEmpty() ? BigInteger.ZERO : new BigInteger(ip).shiftLeft(s);
		if (!fp.isEmpty())
			m = m.add(new BigInteger(fp).shiftLeft(s).divide(BigInteger.TEN.pow(fp.length())));
		setMag(m, sdat.isNegative());
	}


	// ******************************************************************** //
	// In-place Operations.
	// ******************************************************************** //

	/**
	 * Set this value to zero.
	 * 
	 * @return	this.
	 */
	protected BaseFixed selfZero() {
		Arrays.fill(w, 0);
		neg = inf = false;
		return this;
	}

	/**
	 * Set this value to another, converted to this size.
	 * 
	 * @param	v		the value to set; too large a value gives infinity.
	 * @return	this.
	 */
	protected BaseFixed selfSet(BaseFixed v) {
		// An infinite source stays infinite with its sign, whatever the sizes.
		if (v.inf)
			return setInf(v.neg);
		// Equal sizes copy the words directly; otherwise align shifts by the difference in integer
		// words and drops surplus fraction words.
		if (v.iw == iw && v.fw == fw)
			System.arraycopy(v.w, 0, w, 0, w.length);
		else if (!align(v, w))
			return setInf(v.neg);
		neg = v.neg;
		inf = false;
		return this;
	}

	/**
	 * Set this value to the exact binary value of a double, truncated.
	 * 
	 * @param	v		the value to set; an infinite or too large value gives
	 * 					infinity.
	 * @return	this.
	 * @throws	NumberFormatException	if v is NaN.
	 */
	protected BaseFixed selfSet(double v) {
		if (Double.isNaN(v))
			throw new NumberFormatException("NaN");
		if (Double.isInfinite(v))
			return setInf(v < 0);
		long bits = Double.doubleToRawLongBits(v);
		int e = (int) (bits >>> 52) & 0x7ff;
		long m = bits & 0xfffffffffffffL;
		// Normal values have a hidden bit; subnormals have the exponent of 1.
		if (e != 0)
			m |= 1L << 52;
		else
			e = 1;
		// The double is m * 2^(e - 1075) and the scale is 2^(32 * fw), so s is the shift into the
		// words.  For 1.0, e = 1023 and m = 2^52, so with fw = 1, s = -20 and m >>> 20 = 2^32, the
		// units word.
		int s = e - 1075 + 32 * fw;
		if (s < 0) {
			// Bits below the fraction are truncated; a shift of 64 or more would wrap in Java, so
			// it gives zero instead.
			m = (s <= -64) ? 0 : m >>> -s;
			s = 0;
		}
		return setMag(m, s, v < 0);
	}

	/**
	 * Negate this value; zero stays positive.
	 * 
	 * @return	this.
	 */
	protected BaseFixed selfNegate() {
		neg = !neg && !isZero();
		return this;
	}

	/**
	 * Add an integer to this value.
	 * 
	 * @param	v		the value to add.
	 * @return	this.
	 */
	protected BaseFixed selfAdd(int v) {
		return addLong(v);
	}

	/**
	 * Add a value of any size to this one.
	 * 
	 * @param	v		the value to add.
	 * @return	this.
	 */
	protected BaseFixed selfAdd(BaseFixed v) {
		return addSigned(v, v.neg);
	}

	/**
	 * Subtract an integer from this value.
	 * 
	 * @param	v		the value to subtract.
	 * @return	this.
	 */
	protected BaseFixed selfSubtract(int v) {
		// Widening to long first means negating Integer.MIN_VALUE does not overflow.
		return addLong(-(long) v);
	}

	/**
	 * Subtract a value of any size from this one.
	 * 
	 * @param	v		the value to subtract.
	 * @return	this.
	 */
	protected BaseFixed selfSubtract(BaseFixed v) {
		return addSigned(v, !v.neg);
	}

	/**
	 * Multiply this value by an integer.
	 * 
	 * @param	v		the multiplier.
	 * @return	this.
	 */
	protected BaseFixed selfMultiply(int v) {
		boolean rneg = neg ^ (v < 0);
		if (inf)
			return setInf(rneg);
		// Each word times d plus the carry stays below 2^64, so the unsigned shift gives the exact
		// carry.
		long d = Math.abs((long) v), c = 0;
		for (int i = w.length - 1; i >= 0; --i) {
			long t = (w[i] & M) * d + c;
			w[i] = (int) t;
			c = t >>> 32;
		}
		// A carry out of the top word is overflow.
		if (c != 0)
			return setInf(rneg);
		neg = rneg && !isZero();
		return this;
	}

	/**
	 * Multiply this value by 2.
	 * 
	 * @return	this.
	 */
	protected BaseFixed selfTimes2() {
		if (inf)
			return this;
		// A set top bit would be shifted out, so it overflows.
		if (w[0] < 0)
			return setInf(neg);
		for (int i = 0; i < w.length - 1; ++i)
			w[i] = (w[i] << 1) | (w[i + 1] >>> 31);
		w[w.length - 1] <<= 1;
		return this;
	}

	/**
	 * Multiply this value by another of any size; the product is truncated
	 * to this size.
	 * 
	 * @param	v		the multiplier.
	 * @return	this.
	 */
	protected BaseFixed selfMultiply(BaseFixed v) {
		boolean rneg = neg ^ v.neg;
		if (inf || v.inf)
			return setInf(rneg);
		// The full product has n + vn words.  scratch is kept between calls and may be longer than
		// pn; only its first pn words are used.
		int n = w.length, vn = v.w.length, pn = n + vn;
		if (scratch == null || scratch.length < pn)
			scratch = new int[pn];
		// The product goes to scratch, not w, so v may be this, as in selfSqr.
		int[] p = scratch, b = v.w;
		Arrays.fill(p, 0, pn, 0);
		for (int i = n - 1; i >= 0; --i) {
			long a = w[i] & M, c = 0;
			if (a == 0)
				continue;
			for (int j = vn - 1; j >= 0; --j) {
				// a * b + p + c is at most (2^32 - 1)^2 + 2 * (2^32 - 1) = 2^64 - 1, so it never
				// overflows the unsigned long.
				long t = a * (b[j] & M) + (p[i + j + 1] & M) + c;
				p[i + j + 1] = (int) t;
				c = t >>> 32;
			}
			p[i] = (int) c;
		}
		return setProduct(p, v.iw, rneg);
	}

	/**
	 * Multiply this value by another, as {@link #selfMultiply(BaseFixed)},
	 * using Karatsuba-style multiplication for long values.
	 * 
	 * @param	v		the multiplier.
	 * @return	this.
	 */
	protected BaseFixed selfMultiplyK(BaseFixed v) {
		// Short operands and infinities take the word loop; the BigInteger path gives the same
		// truncated result and overflow rule.
		if (inf || v.inf || w.length + v.w.length < KARATSUBA_WORDS)
			return selfMultiply(v);
		// BigInteger multiplies long values by Karatsuba and Toom-Cook.
		return setMag(mag().multiply(v.mag()).shiftRight(32 * v.fw), neg ^ v.neg);
	}

	/**
	 * Divide this value by an integer; the quotient is truncated.
	 * 
	 * @param	v		the divisor; zero gives infinity.
	 * @return	this.
	 */
	protected BaseFixed selfDivide(int v) {
		boolean rneg = neg ^ (v < 0);
		// Division by zero and an infinite dividend both give infinity with the sign of the
		// quotient.
		if (inf || v == 0)
			return setInf(rneg);
		long d = Math.abs((long) v), r = 0;
		for (int i = 0; i < w.length; ++i) {
			// r < d <= 2^31, so (r << 32) | word stays below 2^63 and the signed divide is exact.
			long t = (r << 32) | (w[i] & M);
			w[i] = (int) (t / d);
			r = t % d;
		}
		neg = rneg && !isZero();
		return this;
	}

	/**
	 * Divide this value by another of any size; the quotient is truncated.
	 * 
	 * @param	v		the divisor; zero gives infinity.
	 * @return	this.
	 */
	protected BaseFixed selfDivide(BaseFixed v) {
		boolean rneg = neg ^ v.neg;
		if (inf || v.isZero())
			return setInf(rneg);
		// A finite value over infinity is zero.
		if (v.inf)
			return selfZero();
		// Shifting by the divisor's fraction bits keeps this scale: (A * 2^f1 * 2^f2) / (B * 2^f2)
		// = (A / B) * 2^f1, truncated.
		return setMag(mag().shiftLeft(32 * v.fw).divide(v.mag()), rneg);
	}

	/**
	 * Set this value to its remainder after division by an integer, with
	 * the sign of this value.
	 * 
	 * @param	v		the divisor.
	 * @return	this.
	 * @throws	ArithmeticException	if v is zero or this is infinite.
	 */
	protected BaseFixed selfMod(int v) {
		// intRem throws before any word changes.  The fraction words are kept, so the result is
		// the integer remainder plus the fraction.
		long r = intRem(v);
		Arrays.fill(w, 0, iw, 0);
		w[iw - 1] = (int) r;
		neg = neg && !isZero();
		return this;
	}

	/**
	 * Square this value.
	 * 
	 * @return	this.
	 */
	protected BaseFixed selfSqr() {
		// selfMultiply builds the product in scratch, so squaring in place reads the original
		// words.
		return selfMultiply(this);
	}


	// ******************************************************************** //
	// Value Operations.
	// ******************************************************************** //

	/**
	 * Add a value.
	 * 
	 * @param	v		the value to add.
	 * @return	this + v, with the size of this.
	 */
	public Fixed add(BaseFixed v) {
		// copy() makes a Fixed of this size, so the result keeps the first operand's size and this
		// is left unchanged.
		return (Fixed) copy().selfAdd(v);
	}

	/**
	 * Add an integer.
	 * 
	 * @param	v		the value to add.
	 * @return	this + v, with the size of this.
	 */
	public Fixed add(int v) {
		return (Fixed) copy().selfAdd(v);
	}

	/**
	 * Add the exact value of a double.
	 * 
	 * @param	v		the value to add.
	 * @return	this + v, with the size of this.
	 */
	public Fixed add(double v) {
		// exact builds a Fixed just large enough to hold v, so only the final step truncates.
		return add(exact(v));
	}

	/**
	 * Subtract a value.
	 * 
	 * @param	v		the value to subtract.
	 * @return	this - v, with the size of this.
	 */
	public Fixed subtract(BaseFixed v) {
		return (Fixed) copy().selfSubtract(v);
	}

	/**
	 * Subtract an integer.
	 * 
	 * @param	v		the value to subtract.
	 * @return	this - v, with the size of this.
	 */
	public Fixed subtract(int v) {
		return (Fixed) copy().selfSubtract(v);
	}

	/**
	 * Subtract the exact value of a double.
	 * 
	 * @param	v		the value to subtract.
	 * @return	this - v, with the size of this.
	 */
	public Fixed subtract(double v) {
		return subtract(exact(v));
	}

	/**
	 * Multiply by a value.
	 * 
	 * @param	v		the multiplier.
	 * @return	this * v, truncated to the size of this.
	 */
	public Fixed multiply(BaseFixed v) {
		return (Fixed) copy().selfMultiply(v);
	}

	/**
	 * Multiply by an integer.
	 * 
	 * @param	v		the multiplier.
	 * @return	this * v, with the size of this.
	 */
	public Fixed multiply(int v) {
		return (Fixed) copy().selfMultiply(v);
	}

	/**
	 * Multiply by the exact value of a double.
	 * 
	 * @param	v		the multiplier.
	 * @return	this * v, truncated to the size of this.
	 */
	public Fixed multiply(double v) {
		return multiply(exact(v));
	}

	/**
	 * Multiply by a value, using Karatsuba-style multiplication for long
	 * values.
	 * 
	 * @param	v		the multiplier.
	 * @return	this * v, truncated to the size of this.
	 */
	public Fixed multiplyK(BaseFixed v) {
		return (Fixed) copy().selfMultiplyK(v);
	}

	/**
	 * Divide by a value.
	 * 
	 * @param	v		the divisor; zero gives infinity.
	 * @return	this / v, truncated to the size of this.
	 */
	public Fixed divide(BaseFixed v) {
		return (Fixed) copy().selfDivide(v);
	}

	/**
	 * Divide by an integer.
	 * 
	 * @param	v		the divisor; zero gives infinity.
	 * @return	this / v, truncated to the size of this.
	 */
	public Fixed divide(int v) {
		return (Fixed) copy().selfDivide(v);
	}

	/**
	 * Divide by the exact value of a double.
	 * 
	 * @param	v		the divisor; zero gives infinity.
	 * @return	this / v, truncated to the size of this.
	 */
	public Fixed divide(double v) {
		return divide(exact(v));
	}

	/**
	 * Get the remainder after division by an integer.
	 * 
	 * @param	n		the divisor.
	 * @return	this - n * trunc(this / n), which has the sign of this.
	 * @throws	ArithmeticException	if n is zero or this is infinite.
	 */
	public Fixed mod(int n) {
		return (Fixed) copy().selfMod(n);
	}

	/**
	 * Get the integer remainder after division by an integer.
	 * 
	 * @param	n		the divisor.
	 * @return	trunc(this) % n, which has the sign of this.
	 * @throws	ArithmeticException	if n is zero or this is infinite.
	 */
	public int iMod(int n) {
		// The remainder is of the magnitude, below |n|, so it fits an int and takes the sign of
		// this afterwards.
		int r = (int) intRem(n);
		return neg ? -r : r;
	}

	/**
	 * Negate this value.
	 * 
	 * @return	-this.
	 */
	public Fixed negate() {
		return (Fixed) copy().selfNegate();
	}

	/**
	 * Get the absolute value.
	 * 
	 * @return	|this|.
	 */
	public Fixed abs() {
		BaseFixed r = copy();
		// Clearing neg suffices; an infinity stays infinite, now positive.
		r.neg = false;
		return (Fixed) r;
	}

	/**
	 * Round to the nearest integer, ties to even.
	 * 
	 * @return	the rounded value.
	 */
	public Fixed rint() {
		// c compares the fraction with one half: the first fraction word against 0x80000000, then
		// any lower non-zero word breaks a tie upward.  With no fraction c is -1 and the value is
		// kept.  So 2.5 gives 2 and 3.5 gives 4.
		int c = fw == 0 ? -1 : Integer.compareUnsigned(w[iw], 0x80000000);
		for (int i = iw + 1; c == 0 && i < w.length; ++i)
			c = w[i] != 0 ? 1 : 0;
		return round(c > 0 || (c == 0 && (w[iw - 1] & 1) != 0));
	}

	/**
	 * Round toward minus infinity.
	 * 
	 * @return	the largest integer not above this.
	 */
	public Fixed floor() {
		// The rounding works on the magnitude, so a negative with a fraction moves away from zero:
		// -2.5 truncates to 2, adds 1 and gives -3.
		return round(neg && hasFraction());
	}

	/**
	 * Round toward plus infinity.
	 * 
	 * @return	the smallest integer not below this.
	 */
	public Fixed ceil() {
		// 2.5 gives 3, while -2.5 only truncates to -2.
		return round(!neg && hasFraction());
	}

	/**
	 * Multiply by 2.
	 * 
	 * @return	this * 2.
	 */
	public Fixed times2() {
		return (Fixed) copy().selfTimes2();
	}

	/**
	 * Square this value.
	 * 
	 * @return	this * this, truncated.
	 */
	public Fixed sqr() {
		return (Fixed) copy().selfSqr();
	}

	/**
	 * Get the square root, truncated.
	 * 
	 * @return	the square root of this.
	 * @throws	ArithmeticException	if this is negative.
	 */
	public Fixed sqrt() {
		if (neg)
			throw new ArithmeticException("square root of negative value");
		BaseFixed r = copy();
		// Shifting by the fraction bits once more keeps the scale: sqrt(A * 2^f * 2^f) = sqrt(A) *
		// 2^f, truncated.  An infinity is returned as it is.
		return (Fixed) (inf ? r : r.setMag(mag().shiftLeft(32 * fw).sqrt(), false));
	}


	// ******************************************************************** //
	// Queries and Comparison.
	// ******************************************************************** //

	/**
	 * Compare numerically with a value of any size.
	 * 
	 * @param	o		the value to compare to.
	 * @return	-1, 0 or 1 as this is less than, equal to or greater than o.
	 */
	@Override
	public int compareTo(BaseFixed o) {
		// Signs decide first; infinities of one sign compare equal, and an infinity lies beyond
		// every finite value of its sign.
		int s = signum(), os = o.signum();
		if (s != os)
			return s < os ? -1 : 1;
		if (inf || o.inf)
			return inf == o.inf ? 0 : (inf ? s : -s);
		// Words are compared by weight, from the highest integer word of either value to the
		// lowest fraction word of either; missing words read as zero, so sizes may differ.
		int top = Math.max(iw, o.iw), bot = -Math.max(fw, o.fw);
		for (int pos = top - 1; pos >= bot; --pos) {
			int c = Integer.compareUnsigned(word(pos), o.word(pos));
			// For negatives a larger magnitude is the smaller value.
			if (c != 0)
				return c < 0 ? -s : s;
		}
		return 0;
	}

	/**
	 * Test for equality of value and size.
	 * 
	 * @param	o		the object to compare to.
	 * @return	true if o is a fixed value of the same size and value.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof BaseFixed))
			return false;
		BaseFixed f = (BaseFixed) o;
		// Equal iw and word arrays imply equal fw, so equal values of different sizes are not
		// equal here, though compareTo gives 0.
		return iw == f.iw && neg == f.neg && inf == f.inf && Arrays.equals(w, f.w);
	}

	/**
	 * Get a hash code consistent with equals.
	 * 
	 * @return	the hash code.
	 */
	@Override
	public int hashCode() {
		return Arrays.hashCode(w) * 31 + iw * 4 + (neg ? 2 : 0) + (inf ? 1 : 0);
	}

	/**
	 * Get the number of integer words.
	 * 
	 * @return	the size in ints of the integer part.
	 */
	public int getAvailableIntegerWords() {
		return iw;
	}

	/**
	 * Get the number of fraction words.
	 * 
	 * @return	the size in ints of the fraction part.
	 */
	public int getAvailableFractionWords() {
		return fw;
	}

	/**
	 * Test whether this value has overflowed.
	 * 
	 * @return	true if this is infinite.
	 */
	public boolean isInfinite() {
		return inf;
	}

	/**
	 * Test whether this value is zero.
	 * 
	 * @return	true if this is zero; an infinite value is not.
	 */
	public boolean isZero() {
		if (inf)
			return false;
		for (int x : w)
			if (x != 0)
				return false;
		return true;
	}

	/**
	 * Test whether this value is negative.
	 * 
	 * @return	true if this is below zero.
	 */
	public boolean isNegative() {
		return neg;
	}

	/**
	 * Test whether this value is positive.
	 * 
	 * @return	true if this is above zero.
	 */
	public boolean isPositive() {
		return !neg && !isZero();
	}

	/**
	 * Count the zero bits after the binary point before the first one bit.
	 * 
	 * @return	the count; 0 if |this| &gt;= 1, 32 * fwords if this is zero.
	 */
	public int countLeadingZeroBits() {
		if (inf)
			return 0;
		for (int i = 0; i < w.length; ++i)
			if (w[i] != 0)
				return i < iw ? 0 : 32 * (i - iw) + Integer.numberOfLeadingZeros(w[i]);
		return 32 * fw;
	}

	/**
	 * Count the bits used by the integer part of the magnitude.
	 * 
	 * @return	the bit length of the integer part; 32 * iwords if infinite.
	 */
	public int countUsedIntegerBits() {
		if (inf)
			return 32 * iw;
		for (int i = 0; i < iw; ++i)
			if (w[i] != 0)
				return 32 * (iw - i) - Integer.numberOfLeadingZeros(w[i]);
		return 0;
	}


	// ******************************************************************** //
	// Conversions.
	// ******************************************************************** //

	/**
	 * Convert to the nearest double, ties to even.
	 * 
	 * @return	the value as a double; infinite if out of range.
	 */
	public double doubleValue() {
		if (inf)
			return neg ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
		int i0 = 0, n = w.length;
		while (i0 < n && w[i0] == 0)
			++i0;
		if (i0 == n)
			return 0.0;
		// Gather the top 64 bits of the magnitude, and whether any bits are below them.
		int lz = Integer.numberOfLeadingZeros(w[i0]);
		long mid = i0 + 1 < n ? w[i0 + 1] & M : 0, lo = i0 + 2 < n ? w[i0 + 2] & M : 0;
		// top holds the 64 bits from the leading one downward, left-justified; sticky records any
		// non-zero bit below them.
		long top = ((w[i0] & M) << (32 + lz)) | (mid << lz) | (lo >>> (32 - lz));
		boolean sticky = (lo & ((1L << (32 - lz)) - 1)) != 0;
		for (int i = i0 + 3; !sticky && i < n; ++i)
			sticky = w[i] != 0;
		// p is the binary exponent of the leading bit: 1.0 with iw = 1 has i0 = 0 and lz = 31, so
		// p = 0.
		int p = 32 * (iw - 1 - i0) + 31 - lz;
		// Keep 53 bits, or fewer for subnormal results.
		int k = p >= -1022 ? 53 : 53 + 1022 + p;
		if (k < 0)
			return neg ? -0.0 : 0.0;
		long m = k == 0 ? 0 : top >>> (64 - k);
		// half is the first dropped bit and rest any bit below it; an exact half rounds to even.
		boolean half = ((top >>> (63 - k)) & 1) != 0;
		boolean rest = (top << (k + 1)) != 0 || sticky;
		if (half && (rest || (m & 1) != 0))
			++m;
		// A carry that gives m k + 1 bits is still exact here, and scalb gives infinity beyond the
		// double range.
		double d = Math.scalb((double) m, p - k + 1);
		return neg ? -d : d;
	}

	/**
	 * Convert to a long, truncating toward zero.
	 * 
	 * @return	the value as a long; saturated if out of range.
	 */
	public long longValue() {
		// Magnitudes of 2^63 and above saturate, which for a negative is exactly Long.MIN_VALUE at
		// -2^63.
		BigInteger t = mag().shiftRight(32 * fw);
		if (inf || t.bitLength() > 63)
			return neg ? Long.MIN_VALUE : Long.MAX_VALUE;
		return neg ? -t.longValue() : t.longValue();
	}

	/**
	 * Convert to a double-double value.
	 * 
	 * @return	the value as a DdReal.
	 */
	public DdReal ddRealValue() {
		// The conversion goes through toString, so it keeps only the decimals that the fraction
		// size holds.
		return new DdReal(toString());
	}

	/**
	 * Convert to a quad-double value.
	 * 
	 * @return	the value as a QdReal.
	 */
	public QdReal qdRealValue() {
		return new QdReal(toString());
	}

	/**
	 * Format as a plain decimal, truncated to the decimals that the fraction
	 * size holds, without trailing zeros.
	 * 
	 * @return	the value as a string.
	 */
	@Override
	public String toString() {
		if (inf)
			return infString();
		// d counts the whole decimal digits the fraction bits carry: fw = 1 gives floor(32 *
		// 0.30103) = 9.
		int d = (int) (fw * 32 * LOG10_2);
		return point(decimal(mag(), d, false), d, true);
	}

	/**
	 * Format as a plain decimal, rounded half up.
	 * 
	 * @param	digits	the number of decimals.
	 * @return	the value as a string.
	 */
	public String toString(int digits) {
		return toString(false, digits, false);
	}

	/**
	 * Format as a plain or scientific decimal, rounded half up.  In
	 * scientific format the mantissa has at least as many decimals as the
	 * exponent, so no integer digit is lost.
	 * 
	 * @param	sci		true for scientific format.
	 * @param	digits	the number of decimals.
	 * @param	drop	true to drop trailing zeros.
	 * @return	the value as a string.
	 */
	public String toString(boolean sci, int digits, boolean drop) {
		if (inf)
			return infString();
		BigInteger m = mag();
		if (!sci)
			return point(decimal(m, digits, true), digits, drop);
		int e = exponent(m);
		// At least e decimals, so no integer digit of the value is lost, and at least one.
		int n = Math.max(digits, Math.max(e, 1));
		BigInteger t = decimal(m, n - e, true);
		// Rounding can carry to one digit more: 9.99 with one decimal rounds to 100, which becomes
		// 10 with e raised to 1, printed 1.0E+01.
		if (t.compareTo(BigInteger.TEN.pow(n + 1)) >= 0) {
			t = t.divide(BigInteger.TEN);
			++e;
		}
		String s = point(t, n, false);
		// Trailing zeros go but one decimal stays: 1.500 becomes 1.5, and 2.000 becomes 2.0.
		if (drop)
			s = s.replaceFirst("(\\.\\d*?)0+$", "$1").replaceFirst("\\.$", ".0");
		// The exponent has a sign and at least two digits, as in E+05 or E-12.
		return s + String.format("E%+03d", e);
	}

	/**
	 * Format in scientific notation with all available digits.
	 * 
	 * @return	the value as a string.
	 */
	public String toSciString() {
		// The mantissa keeps the decimals that toString() keeps after the point.
		return toString(true, (int) (fw * 32 * LOG10_2) + exponent(mag()), true);
	}

	/**
	 * Format in scientific notation.
	 * 
	 * @param	digits	the number of decimals in the mantissa.
	 * @return	the value as a string.
	 */
	public String toSciString(int digits) {
		return toString(true, digits, false);
	}

	/**
	 * Format as {@link #toString()}, abbreviated if long.
	 * 
	 * @return	the value as a string.
	 */
	public String toCondensedString() {
		String s = toString();
		int len = s.length();
		// Strings over 400 characters keep the first and last six characters with the full length
		// in brackets.
		return len <= 400 ? s : s.substring(0, 6) + "[" + len + "]" + s.substring(len - 6);
	}

	/**
	 * Format the sign, infinite flag and words, for debugging.
	 * 
	 * @return	the value as a string.
	 */
	public String toDebugString() {
		StringBuilder sb = new StringBuilder(neg ? "-" : "+");
		if (inf)
			sb.append("inf");
		sb.append('[');
		for (int i = 0; i < w.length; ++i)
			sb.append(i == 0 ? "" : i == iw ? "." : " ").append(String.format("%08x", w[i]));
		return sb.append(']').toString();
	}


	// ******************************************************************** //
	// Private Methods.
	// ******************************************************************** //

	/**
	 * Make a Fixed copy of this value.
	 */
	private Fixed copy() {
		return new Fixed(this);
	}

	/**
	 * Make a Fixed holding the exact value of a double.
	 */
	private static Fixed exact(double v) {
		int e = Math.getExponent(v);
		int low = Math.max(e - 52, -1074);
		// iw covers the bit of weight 2^e and fw covers the lowest mantissa bit: 0.1 has e = -4
		// and low = -56, so iw = 1 and fw = 87 / 32 = 2 words, 64 bits.  NaN and infinities pass
		// to the constructor, which throws or gives infinity.
		return new Fixed(e < 0 ? 1 : e / 32 + 1, low >= 0 ? 1 : (31 - low) / 32, v);
	}

	/**
	 * Set this value to infinity.
	 */
	private BaseFixed setInf(boolean negative) {
		// An infinity's words are cleared, which is why isZero tests inf first.
		Arrays.fill(w, 0);
		inf = true;
		neg = negative;
		return this;
	}

	/**
	 * Set this value to an unsigned long magnitude shifted left by s
	 * bits (s being counted from the bottom of the fraction).
	 */
	private BaseFixed setMag(long m, int s, boolean negative) {
		Arrays.fill(w, 0);
		inf = false;
		// m shifted by off spans up to three words, placed s >> 5 words up from the bottom; a
		// non-zero word falling above the top is overflow.  For m = 2^32 and s = 0 the parts are
		// 0, 1 and 0.
		int off = s & 31, i = w.length - 1 - (s >> 5);
		long rest = off == 0 ? m >>> 32 : m >>> (32 - off);
		int[] part = { (int) (m << off), (int) rest, (int) (rest >>> 32) };
		for (int j = 0; j < 3; ++j, --i) {
			if (i >= 0)
				w[i] = part[j];
			else if (part[j] != 0)
				return setInf(negative);
		}
		neg = negative && !isZero();
		return this;
	}

	/**
	 * Set this value to a magnitude scaled by 2^(32 * fwords).
	 */
	private BaseFixed setMag(BigInteger m, boolean negative) {
		// The bit length is checked first, so every non-zero byte falls inside the words.
		if (m.bitLength() > 32 * w.length)
			return setInf(negative);
		Arrays.fill(w, 0);
		inf = false;
		byte[] b = m.toByteArray();
		for (int k = 0, j = b.length - 1; j >= 0 && k < 4 * w.length; ++k, --j)
			w[w.length - 1 - k / 4] |= (b[j] & 0xff) << (8 * (k % 4));
		// A zero magnitude clears the sign.
		neg = negative && m.signum() != 0;
		return this;
	}

	/**
	 * Get the decimal exponent of a magnitude scaled by 2^(32 * fwords):
	 * the e for which 10^e <= m < 10^(e+1), or 0 for zero.
	 */
	private int exponent(BigInteger m) {
		if (m.signum() == 0)
			return 0;
		// The estimate from the bit length can be off by one, and the loops settle it: 1000 has
		// bit length 10, so the estimate is floor(9 * 0.30103) = 2, and the second loop raises it
		// to 3.
		int e = (int) Math.floor((m.bitLength() - 1 - 32 * fw) * LOG10_2);
		while (!atLeast(m, e))
			--e;
		while (atLeast(m, e + 1))
			++e;
		return e;
	}

	/**
	 * Get the magnitude scaled by 2^(32 * fwords).
	 */
	private BigInteger mag() {
		byte[] b = new byte[4 * w.length];
		for (int i = 0; i < w.length; ++i) {
			b[4 * i] = (byte) (w[i] >>> 24);
			b[4 * i + 1] = (byte) (w[i] >>> 16);
			b[4 * i + 2] = (byte) (w[i] >>> 8);
			b[4 * i + 3] = (byte) w[i];
		}
		// Signum 1 reads the bytes as unsigned, so a set top bit is not taken as a sign.
		return new BigInteger(1, b);
	}

	/**
	 * Get the word of weight 2^(32 * pos), or 0 outside this value.
	 */
	private int word(int pos) {
		// pos 0 is the units word, at index iw - 1; a negative pos reaches into the fraction.
		int i = iw - 1 - pos;
		return i >= 0 && i < w.length ? w[i] : 0;
	}

	/**
	 * Copy v's magnitude into dst, laid out to this size; return false if
	 * it does not fit.
	 */
	private boolean align(BaseFixed v, int[] dst) {
		// If v has more integer words, its surplus top words must be zero.  Fraction words of v
		// beyond dst are dropped, which truncates.
		int d = iw - v.iw;
		for (int k = 0; k < -d; ++k)
			if (v.w[k] != 0)
				return false;
		for (int j = 0; j < dst.length; ++j) {
			int k = j - d;
			dst[j] = k >= 0 && k < v.w.length ? v.w[k] : 0;
		}
		return true;
	}

	/**
	 * Add v with the given sign to this.
	 */
	private BaseFixed addSigned(BaseFixed v, boolean vneg) {
		// An infinite value stays as it is, whatever is added.
		if (inf)
			return this;
		if (v.inf)
			return setInf(vneg);
		int[] b = v.w;
		// Only a value of a different size needs a copy laid out to this size.
		if (v.iw != iw || v.fw != fw) {
			b = new int[w.length];
			if (!align(v, b))
				return setInf(vneg);
		}
		return addWords(b, vneg);
	}

	/**
	 * Add a signed long to this.
	 */
	private BaseFixed addLong(long v) {
		if (inf)
			return this;
		// The long is first made a Fixed of this size; if it does not fit, the result is an
		// infinity of its sign.
		BaseFixed t = new Fixed(iw, fw, v);
		return t.inf ? setInf(v < 0) : addWords(t.w, v < 0);
	}

	/**
	 * Add the magnitude b, laid out to this size, with sign bneg.
	 */
	private BaseFixed addWords(int[] b, boolean bneg) {
		int n = w.length;
		if (neg == bneg) {
			long c = 0;
			for (int i = n - 1; i >= 0; --i) {
				long t = (w[i] & M) + (b[i] & M) + c;
				w[i] = (int) t;
				c = t >>> 32;
			}
			return c != 0 ? setInf(neg) : this;
		}
		int cmp = 0;
		for (int i = 0; cmp == 0 && i < n; ++i)
			cmp = Integer.compareUnsigned(w[i], b[i]);
		// Subtract the smaller magnitude from the larger; the sign is the larger's.
		long borrow = 0;
		for (int i = n - 1; i >= 0; --i) {
			// The subtraction is taken in a long, so a negative t marks a borrow and (int) t keeps
			// the right low word.
			long t = cmp >= 0 ? (w[i] & M) - (b[i] & M) - borrow : (b[i] & M) - (w[i] & M) - borrow;
			w[i] = (int) t;
			borrow = t < 0 ? 1 : 0;
		}
		// Equal magnitudes give a positive zero; otherwise the larger operand's sign wins.
		neg = cmp > 0 ? neg : cmp < 0 && bneg;
		return this;
	}

	/**
	 * Store a full product p of this and a value with viw integer words.
	 */
	private BaseFixed setProduct(int[] p, int viw, boolean rneg) {
		// p has iw + viw integer words and fw + v.fw fraction words: the top viw words must be
		// zero to fit, and the low v.fw words fall past the copy, truncating.
		for (int i = 0; i < viw; ++i)
			if (p[i] != 0)
				return setInf(rneg);
		System.arraycopy(p, viw, w, 0, w.length);
		neg = rneg && !isZero();
		return this;
	}

	/**
	 * Get the remainder of the integer part of the magnitude divided by |v|.
	 */
	private long intRem(int v) {
		if (v == 0 || inf)
			throw new ArithmeticException("remainder of infinity or by zero");
		long d = Math.abs((long) v), r = 0;
		// Only the integer words are divided, so the fraction never affects the remainder; r < d
		// <= 2^31 keeps the shifted value below 2^63.
		for (int i = 0; i < iw; ++i)
			r = ((r << 32) | (w[i] & M)) % d;
		return r;
	}

	/**
	 * Test whether the fraction part is non-zero.
	 */
	private boolean hasFraction() {
		for (int i = iw; i < w.length; ++i)
			if (w[i] != 0)
				return true;
		return false;
	}

	/**
	 * Truncate to an integer, then add 1 to the magnitude if up is true.
	 */
	private Fixed round(boolean up) {
		BaseFixed r = copy();
		if (inf)
			return (Fixed) r;
		// Clearing the fraction truncates the magnitude toward zero; the carry then adds one to
		// the integer part.
		Arrays.fill(r.w, iw, r.w.length, 0);
		long c = up ? 1 : 0;
		for (int i = iw - 1; c != 0 && i >= 0; --i) {
			long t = (r.w[i] & M) + c;
			r.w[i] = (int) t;
			c = t >>> 32;
		}
		// A carry out of the top word is overflow.
		if (c != 0)
			r.setInf(neg);
		// A value that rounds to zero loses its sign: the ceiling of -0.3 is a positive zero.
		r.neg = neg && !r.isZero();
		return (Fixed) r;
	}

	/**
	 * Get the signum: -1, 0 or 1.
	 */
	private int signum() {
		return neg ? -1 : isZero() ? 0 : 1;
	}

	/**
	 * Get |x| * 10^d for the magnitude m, truncated or rounded half up.
	 */
	private BigInteger decimal(BigInteger m, int d, boolean round) {
		// With fw = 1 and m for 0.25, d = 1 gives 2.5 plus 0.5, so 3.  With fw = 0, shiftLeft(-1)
		// shifts right and adds 0, as there is no fraction to round.
		int s = 32 * fw;
		m = m.multiply(BigInteger.TEN.pow(d));
		if (round)
			m = m.add(BigInteger.ONE.shiftLeft(s - 1));
		return m.shiftRight(s);
	}

	/**
	 * Test whether the magnitude m is at least 10^e.
	 */
	private boolean atLeast(BigInteger m, int e) {
		// Both sides stay integers: for a negative e, m * 10^-e is compared with one instead of
		// dividing.
		BigInteger one = BigInteger.ONE.shiftLeft(32 * fw);
		if (e >= 0)
			return m.compareTo(BigInteger.TEN.pow(e).multiply(one)) >= 0;
		return m.multiply(BigInteger.TEN.pow(-e)).compareTo(one) >= 0;
	}

	/**
	 * Format a decimal t * 10^-d with this value's sign.
	 */
	private String point(BigInteger t, int d, boolean drop) {
		StringBuilder s = new StringBuilder(t.toString());
		// Leading zeros give at least one digit before the point: t = 5 with d = 3 gives 0.005.
		while (s.length() <= d)
			s.insert(0, '0');
		if (d > 0) {
			s.insert(s.length() - d, '.');
			if (drop) {
				int e = s.length();
				while (s.charAt(e - 1) == '0')
					--e;
				// A point with nothing left after it is removed as well.
				s.setLength(s.charAt(e - 1) == '.' ? e - 1 : e);
			}
		}
		// A value that formats as zero gets no minus sign.
		return (neg && t.signum() != 0 ? "-" : "") + s;
	}

	/**
	 * Format an infinite value.
	 */
	private String infString() {
		return neg ? "-Infinity" : "Infinity";
	}


	// ******************************************************************** //
	// Class Data.
	// ******************************************************************** //

	/**
	 * For Java serialization version compatibility.
	 */
	private static final long serialVersionUID = -2862461208513350218L;

	/**
	 * Mask of the unsigned value of an int.
	 */
	private static final long M = 0xffffffffL;

	/**
	 * Log10 of 2.
	 */
	private static final double LOG10_2 = Math.log10(2);

	/**
	 * Total words of the operands from which selfMultiplyK uses the
	 * sub-quadratic multiply.
	 */
	private static final int KARATSUBA_WORDS = 160;


	// ******************************************************************** //
	// Private Data.
	// ******************************************************************** //

	/**
	 * The sizes in ints of the integer and fraction parts.
	 */
	private final int iw, fw;

	/**
	 * The magnitude words, most significant first.
	 */
	private final int[] w;

	/**
	 * The sign, and the overflow flag; an infinite value has zero words.
	 */
	private boolean neg, inf;

	/**
	 * Work space for products, reused by in-place multiplies.
	 */
	private transient int[] scratch;

}
