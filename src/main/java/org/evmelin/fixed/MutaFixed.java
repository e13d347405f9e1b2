package org.evmelin.fixed;

/**
 * Mutable Fixed point numbers.  The arithmetic operations which may alter
 * the value return <code>this</code>.
 *
 */

public class MutaFixed extends BaseFixed
{
    /**
     * For Java serialization version compatibility.
     */
    private static final long serialVersionUID = 7506948628255847430L;

    /**
     * Create a new value, initially zero.
     * 
     * @param	iwords	the size in ints of the integer part of this value;
     * 			must be >= 1 or bad things will happen.
     * @param	fwords	the size in ints of the fraction part of this value;
     * 			must be >= 1 or bad things will happen.
     */
    public MutaFixed(int iwords, int fwords) {
    	// The sizes are passed on unchecked. Values below 1 are the caller's responsibility.
    	super(iwords, fwords);
    }
    
    /**
     * Create a new value, initially zero.
     * 
     * @param	fwords	the size in ints of the fraction part of this value.
     */
    public MutaFixed(int fwords) {
    	// The integer part is fixed at one int word. Only the fraction length is chosen.
    	super(1, fwords);
    }

    /**
     * Create a value with a specified set of fraction words.
     * 
     * @param	iwords	the size in ints of the integer part of this value.
     * @param   fwords  the size in ints of the fraction part of this value.
     * @param	lw		the long value to set.
     */
    public MutaFixed(int iwords, int fwords, long lw) {
    	super(iwords, fwords, lw);
    }
    
    /**
     * Instantiate a new number with a double value.
     * 
     * @param	iwords	the size in ints of the integer part of this value.
     * @param   fwords  the size in ints of the fraction part of this value.
     * @param	v		the value to set.
     * @throws	ArithmeticException	if the numeric part of v is too large to fit
     * 			in this.
     */
    public MutaFixed(int iwords, int fwords, double v) {
    	super(iwords, fwords, v);
    }
    
    /**
     * Instantiate a Fixed from another fixed.
     * 
     * @param n		the number to construct from.
     */
    public MutaFixed(BaseFixed n) {
    	super(n);
    }
    
    /**
     * Instantiate a Fixed from another fixed, with a specified
     * set of fraction words.
     * 
     * @param	iwords	the size in ints of the integer part of this value.
     * @param   fwords  the size in ints of the fraction part of this value.
     * @param	n		the number to construct from.
     */
    public MutaFixed(int iwords, int fwords, BaseFixed n) {
    	super(iwords, fwords, n);
    }  

    /**
     * Instantiate a number from the value encoded in a String
     * data structure.  Note that we make this package-private
     * so that StringData is not exposed outside the package.
     * 
     * @param	iwords	the size in ints of the integer part of this value.
     * @param   fwords  the size in ints of the fraction part of this value.
     * @param	sdat	the string value to set.
     * @throws	NumberFormatException	if string is not in a recognised or legal format.
     * @throws ArithmeticException  if the magnitude of n is too large to fit
     * 			in this.
     */
    MutaFixed(int iwords, int fwords, StringData sdat) throws NumberFormatException {
    	super(iwords, fwords, sdat);
    }
    
    /**
     * Instantiate a number from the value encoded in a String.
     * 
     * @param	n	the string value to set.
     * @return 		a MutaFixed.
     * @throws	NumberFormatException	if string is not in a recognised or legal format.
     * @throws ArithmeticException  if the magnitude of n is too large to fit.
     */
    public static MutaFixed fromString(String n) throws NumberFormatException {
    	StringData sdat = new StringData(n);
    	// The size comes from the digits in the string, so every given digit has room. The
    	// one-argument form never uses a default size.
    	return new MutaFixed(sdat.getIWords(), sdat.getFWords(), sdat);
    }
    
    /**
     * Instantiate a number from the value encoded in a String.
     * 
     * @param	iwords	the size in ints of the integer part of this value.
     * @param   fwords  the size in ints of the fraction part of this value.
     * @param	n	the string value to set.
     * @return 		a MutaFixed.
     * @throws	NumberFormatException	if string is not in a recognised or legal format.
     */
    public static MutaFixed fromString(int iwords, int fwords, String n) throws NumberFormatException {
    	StringData sdat = new StringData(n);
    	// The caller-chosen size is not checked against the string, so a value too large for
    	// iwords fails in the superclass.
    	return new MutaFixed(iwords, fwords, sdat);
    }
    
    /**
     * Set this number to zero.
     * 
     * @return this.
     */
    @Override
    public final MutaFixed selfZero() {
    	super.selfZero();
    	// These overrides only narrow the return type to MutaFixed, so in-place operations can be
    	// chained on this instance.
    	return this;
    }

    /**
     * Self set this to another value.
     * 
     * @param	v	the value to set.
     * @return this.
     * @throws ArithmeticException  if the numeric part of v is too large to fit
     * 			in this.
     */
    @Override
    public final MutaFixed selfSet(BaseFixed v) {
    	super.selfSet(v);
    	return this;
    }
    
    /**
     * Self set this to another value, from a double.
     * 
     * @param	v		the value to set.
     * @return this.
     * @throws	ArithmeticException	if the numeric part of v is too large to fit
     * 			in this.
     */
    @Override
    public final MutaFixed selfSet(double v) {
    	super.selfSet(v);
    	return this;
    }  
    
    /**
     * Negate this number.
     * 
     * @return this.
     */
    @Override
    public final MutaFixed selfNegate() {
    	super.selfNegate();
    	return this;
    }    
        
    /**
     * Add a value to this one.
     * 
     * @param	v	the integer operand of the sum.
     * @return this.
     */
    @Override
    public final MutaFixed selfAdd(int v) {
    	super.selfAdd(v);
    	return this;
    }
    
    /**
     * Add a value to this one.
     * 
     * @param	v	the second operand of the sum.
     * @return this.
     */
    @Override
    public final MutaFixed selfAdd(BaseFixed v) {
    	super.selfAdd(v);
    	return this;
    }    
    
    /**
     * Subtract a value from this one.
     * 
     * @param		v	the integer value to subtract.
     * @return this.
     */
    @Override
    public final MutaFixed selfSubtract(int v) {
    	super.selfSubtract(v);
    	return this;
    }

    /**
     * Subtract a number from this one.
     * 
     * @param	v	the value to subtract.
     * @return this.
     */
    @Override
    public final MutaFixed selfSubtract(BaseFixed v) {
    	super.selfSubtract(v);
    	return this;
    }
    
    /**
     * Multiply this number by an int, in place.
     * 
     * @param	mult	the multiplicand.
     * @return this.
     */
    @Override
    public final MutaFixed selfMultiply(int mult) {
    	super.selfMultiply(mult);
    	return this;
    }
    
    /**
     * Multiply this number by 2, in place.
     * 
     * @return this.
     */
    @Override
    public final MutaFixed selfTimes2() {
    	super.selfTimes2();
    	return this;
    }
    
    /**
     * Multiply this number by another, in place.
     * 
     * @param	mult	the multiplicand.
     * @return this.
     */
    @Override
    public final MutaFixed selfMultiply(BaseFixed mult)  {
    	super.selfMultiply(mult);
    	return this;
    }
    
    /**
     * Multiply this number by another, in place.
     * 
     * @param	mult	the multiplicand.
     * @return this.
     */
    @Override
    public final BaseFixed selfMultiplyK(BaseFixed mult) {
    	// Unlike the other overrides, this one is declared to return BaseFixed, so a call chained
    	// after it sees only BaseFixed methods.
    	super.selfMultiplyK(mult);
    	return this;
    }
    


    /**
     * Divide this value by a scalar.
     * 
     * @param		v	the integer denominator.
     * @return this.
     */
    @Override
    public final MutaFixed selfDivide(int v) {
    	super.selfDivide(v);
    	return this;
    }

    /**
     * Divide this value by another value.
     * 
     * @param		v	the denominator, must have the same number of iwords and fwords as this.
     * @return this.
     */
    @Override
    public final MutaFixed selfDivide(BaseFixed v) {
    	super.selfDivide(v);
    	return this;
    }
    
    /**
     * Set this number to the remainder after dividing it by a scalar integer value.
     * 
     * @param		divisor	the integer divisor.
     * @return this.
     */
    @Override
    public final MutaFixed selfMod(int divisor) {
    	super.selfMod(divisor);
    	return this;
    }
    
    /**
     * Square this number, in place.
     * @return this.
     */
    @Override
    public final MutaFixed selfSqr() {
    	super.selfSqr();
    	return this;
    }

 
    /**
     * Return whichever of two values is smaller.  If both values are equal,
     * the one with more available fraction words is returned, or the first
     * one if they have the same precision.
     * 
     * @param		val1	first value to compare.
     * @param		val2	second value to compare.
     * @return		val1 or val2.
     */
    public static final MutaFixed min(MutaFixed val1, MutaFixed val2) {
        // Ties go by available fraction words, and the ">=" gives val1 the win when precision is
        // also equal. For example, equal values with 2 and 3 fraction words return the one with 3.
        // Either argument is returned itself, not a copy, so mutating the result mutates that
        // argument. A null val1 throws NullPointerException here.
        int compare = val1.compareTo(val2);
        if (compare < 0)
            return val1;
        if (compare > 0)
            return val2;
        return (val1.getAvailableFractionWords() >= val2.getAvailableFractionWords()) ? val1 : val2;
    }

    /**
     * Return whichever of two values is greater.  If both values are equal,
     * the one with more available fraction words is returned, or the first
     * one if they have the same precision.
      * 
     * @param		val1	first value to compare.
     * @param		val2	second value to compare.
     * @return		val1 or val2.
     */    
    public static final MutaFixed max(MutaFixed val1, MutaFixed val2) {
        int compare = val1.compareTo(val2);
        if (compare > 0)
            return val1;
        if (compare < 0)
            return val2;
        // Same tie rule as min: the operand with more available fraction words wins, and val1 wins
        // when precision is equal.
        return (val1.getAvailableFractionWords() >= val2.getAvailableFractionWords()) ? val1 : val2;
    }

}
