package org.evmelin.fixed;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * Immutable complex numbers of BigDecimal parts, rounded to the precision
 * of the parts they were made from.
 */
public final class BdComplex implements Serializable
{

	/**
	 * Create a complex number; its precision is the larger precision of the
	 * parts.
	 * 
	 * @param	r		the real part.
	 * @param	i		the imaginary part.
	 */
	public BdComplex(BigDecimal r, BigDecimal i) {
		// A zero part has precision 1, so precision is at least 1. Example: 1.5 (2 digits) and
		// 123.25 (5 digits) give 5 digits, HALF_EVEN.
		this(r, i, new MathContext(Math.max(r.precision(), i.precision()), RoundingMode.HALF_EVEN));
	}

	/**
	 * Create a complex number with a given precision.
	 * 
	 * @param	r		the real part.
	 * @param	i		the imaginary part.
	 * @param	mc		the precision of results.
	 */
	private BdComplex(BigDecimal r, BigDecimal i, MathContext mc) {
		this.r = r;
		this.i = i;
		this.mc = mc;
	}

	/**
	 * Add another complex number.
	 * 
	 * @param	c		the value to add.
	 * @return	this + c.
	 */
	public BdComplex add(BdComplex c) {
		// The result keeps this number's precision, not c's, and each part is rounded on its own.
		return new BdComplex(r.add(c.r, mc), i.add(c.i, mc), mc);
	}

	/**
	 * Square this number.
	 * 
	 * @return	this * this.
	 */
	public BdComplex sqr() {
		BigDecimal ri = r.multiply(i, mc);
		// The squares are exact and only their difference is rounded, so rounding happens once on
		// the real part.
		return new BdComplex(r.multiply(r).subtract(i.multiply(i), mc), ri.add(ri, mc), mc);
	}

	/**
	 * For Java serialization version compatibility.
	 */
	private static final long serialVersionUID = -6021458379133648845L;

	/**
	 * The real and imaginary parts.
	 */
	private final BigDecimal r, i;

	/**
	 * The precision of results.
	 */
	private final MathContext mc;

}
