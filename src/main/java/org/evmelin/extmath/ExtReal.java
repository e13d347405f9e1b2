package org.evmelin.extmath;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * Base class of the extended precision reals.  A value is held as an
 * unevaluated sum of doubles, largest first.
 */
public abstract class ExtReal implements Serializable
{

	// ******************************************************************** //
	// Constructor.
	// ******************************************************************** //

	/**
	 * Create a value, counting the allocation.
	 */
	ExtReal() {
		// Not synchronised: the count is only ever printed.
		++allocCount;
	}


	// ******************************************************************** //
	// Accessors.
	// ******************************************************************** //

	/**
	 * Get the number of ExtReal objects created so far.
	 *
	 * @return			the allocation count.
	 */
	public static long getAllocCount() {
		return allocCount;
	}


	/**
	 * Get the nominal precision of this type.
	 *
	 * @return			the number of decimal digits this type holds.
	 */
	public abstract int getNumDigits();


	/**
	 * Get the nearest double to this value.
	 *
	 * @return			this value as a double.
	 */
	public abstract double doubleValue();


	/**
	 * Get the exact value of this number.
	 *
	 * @return			the exact sum of the parts.
	 */
	abstract BigDecimal toBigDecimal();


	// ******************************************************************** //
	// Conversions.
	// ******************************************************************** //

	/**
	 * Split a decimal string into doubles, each the nearest double to
	 * what the previous ones leave over.
	 *
	 * @param	s		the number, in BigDecimal syntax; surrounding
	 * 					whitespace is ignored.
	 * @param	n		the number of parts to make.
	 * @return			the parts, largest first.
	 * @throws	NumberFormatException	if s is not a valid number.
	 */
	static double[] parse(String s, int n) {
		// Rounding on input keeps long strings (such as BaseFixed's) cheap.
		BigDecimal v = new BigDecimal(s.trim(), new MathContext(n * 20));
		double[] parts = new double[n];
		// Each pass takes the nearest double to the exact remainder. For "0.1" with n = 2, the
		// parts are 0.1000000000000000055511151231257827 and about -5.55e-18. The context of n *
		// 20 digits gives 40 digits for two parts.
		for (int i = 0; i < n; ++i) {
			parts[i] = v.doubleValue();
			// new BigDecimal(double) is exact, so the remainder carries no new error. A value
			// beyond double range yields an infinite part, which it rejects with
			// NumberFormatException.
			v = v.subtract(new BigDecimal(parts[i]));
		}
		return parts;
	}


	/**
	 * Sum a set of doubles exactly.
	 *
	 * @param	parts	the values to sum.
	 * @return			their exact sum.
	 */
	static BigDecimal sum(double... parts) {
		// Each part must be finite: new BigDecimal(double) throws NumberFormatException on NaN or
		// infinity, so formatting such a value throws.
		BigDecimal v = BigDecimal.ZERO;
		for (double p : parts)
			v = v.add(new BigDecimal(p));
		return v;
	}


	/**
	 * Format this value in plain (fixed-point) notation.
	 *
	 * @param	digits	the number of significant digits to show.
	 * @return			the value, in BigDecimal syntax.
	 */
	public String toString(int digits) {
		// toPlainString never uses an exponent, so very large or very small values give long
		// strings.
		return toBigDecimal().round(new MathContext(digits, RoundingMode.HALF_EVEN)).toPlainString();
	}


	/**
	 * Format this value in scientific notation, using only the
	 * characters 0-9, '-', '.' and 'e'.
	 *
	 * @param	digits	the number of significant digits to show.
	 * @return			the value, in BigDecimal syntax.
	 */
	public String toSciString(int digits) {
		// Trailing zeros are stripped so the mantissa is as short as possible. 12345 at 3 digits
		// becomes unscaled 123 with scale -2, printed as "1.23e4"; zero prints as "0.0e0".
		BigDecimal v = toBigDecimal().round(new MathContext(digits, RoundingMode.HALF_EVEN))
															.stripTrailingZeros();
		String d = v.unscaledValue().abs().toString();
		return (v.signum() < 0 ? "-" : "") + d.charAt(0) + "."
				+ (d.length() > 1 ? d.substring(1) : "0") + "e" + (d.length() - 1 - v.scale());
	}


	/**
	 * Format this value in scientific notation to its full precision.
	 *
	 * @return			the value, in BigDecimal syntax.
	 */
	public String toSciString() {
		return toSciString(getNumDigits());
	}


	/**
	 * Format this value in plain notation to its full precision.
	 *
	 * @return			the value, in BigDecimal syntax.
	 */
	@Override
	public String toString() {
		return toString(getNumDigits());
	}


	// ******************************************************************** //
	// Class Data.
	// ******************************************************************** //

	/**
	 * For Java serialization version compatibility.
	 */
	private static final long serialVersionUID = 4815046925305827313L;

	/**
	 * The number of ExtReal objects created so far.
	 */
	private static long allocCount = 0;

}
