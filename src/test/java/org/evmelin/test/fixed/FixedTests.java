package org.evmelin.test.fixed;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

import org.evmelin.extmath.DdReal;
import org.evmelin.extmath.QdReal;
import org.evmelin.fixed.BaseFixed;
import org.evmelin.fixed.Fixed;
import org.evmelin.fixed.MutaFixed;
import org.junit.Assert;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Test cases for hermit.fixed.Fixed.
 * 
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FixedTests {
    
    // ******************************************************************** //
    // Test Utilities.
    // ******************************************************************** //
    
    /**
     * Find a given fractional precision for a floating point quantity.
     * The calculations are done in BigDecimal; the precision is calculated
     * from the digits to the right of the decimal point.
     * 
     * @param   val         The value being investigated.
     * @param	digTol		How many digits of precision to strip out.
     * @return				Precision for the value.
     */
    private static final BigDecimal findPrecision(String val, int digTol) {
        // Find the number of decimals in the number.  These will tell us the
        // fractional precision.
        val = new BigDecimal(val).toPlainString();
        // Works on the plain string so exponent input such as "1.5E-3" is counted by its real
        // decimal places; with no point the value has no fractional digits.
        int point = val.indexOf('.');
        int digs = (point < 0 ? 0 : val.length() - point - 1);
        
        // Calculate the precision.
        BigDecimal prec = new BigDecimal(0.1);
        // Each pass past digTol takes one more decimal off the tolerance, starting from 0.1. For
        // "42.34567" with digTol 2: digs is 5, the loop runs for d = 4 and 3, giving 0.001.
        for (int d = digs - 1; d > digTol; --d)
        	prec = prec.divide(BigDecimal.TEN, digs, BigDecimal.ROUND_HALF_EVEN);
        
        // With digs at or below digTol + 1 the loop never runs and the tolerance stays 0.1, so
        // integers and short fractions are checked only to within 0.1.
        return prec;
    }

    
    /**
     * Find a precision for a floating point quantity, based on the
     * magnitude of its integer part.
     * 
     * @param   val			The value being investigated.
     * @return				Precision for the value.
     */
    private static final double findPrecision(double val) {
        // Find the position of the most significant 1 bit.
        int bits = -20 - Integer.numberOfLeadingZeros((int) val);
        // The tolerance grows with the integer magnitude: for 42 the int has 26 leading zeros,
        // bits is -46, giving 2^-46. The cast truncates toward zero, so any value below 1 in
        // magnitude gives 32 leading zeros and 2^-52.
        return Math.pow(2, bits);
    }

    
    /**
     * Find a context to represent numbers with the given number
     * of words.
     * 
	 * @param		words		The number of words.
	 * @return					A context with enough digits for 
	 * 							(words * 32) bits.
     */
    private static final MathContext findContext(int words) {
    	// Decimal digits needed for words 32-bit words: about 9.63 per word, so 2 words give
    	// ceil(19.27) = 20.
    	final int digits = (int) Math.ceil(words * LOG10_32_BIT);
       	// Two guard digits are added so the BigDecimal reference rounds no sooner than the
       	// fixed-point result it is compared against.
       	return new MathContext(digits + 2, RoundingMode.HALF_EVEN);
    }
    
    
    /**
     * Check one or two particular values.
     * 
     * @param		exp		The expected value.
     * @param		act		The actual value.
     * @param		val		The value whose magnitude determines how many
     * 						digits of precision we want; ignored if
     * 						an overflow is expected.
     */
    private static final void checkFix(String msg, 
    								   BigDecimal exp, BaseFixed act, String val,
    								   int digTol) {
    	// Overload for results that must be finite; the overflow flag is always false here.
    	checkFix(msg, exp, act, false, val, digTol);
    }

    
    /**
     * Check one or two particular values.
     * 
     * @param		exp		The expected value.
     * @param		act		The actual value.
     * @param		ovf		If true, the operation is expected to overflow
     * 						to Infinity, and we expect the actual result
     * 						to be infinite of the same sign as the expected.
     * @param		val		The value whose magnitude determines how many
     * 						digits of precision we want; ignored if
     * 						an overflow is expected.
     */
    private static final void checkFix(String msg, 
			   					  	   BigDecimal exp, BaseFixed act,
    								   boolean ovf, String val,
    								   int digTol) {
        // Evaluate the test.
        BigDecimal prec = null;
        boolean eq;
        if (ovf) {
        	// We expect infinity.  The actual result must be infinite,
        	// of the same sign as the expected result.  Don't check
        	// prec -- we don't know what it'll be.
        	boolean expNeg = exp.signum() < 0;
        	// Only the sign and infinity are compared when overflow is expected, since an infinite
        	// result has no magnitude to measure against exp.
        	boolean actNeg = act.isNegative();
        	// The sign is taken from exp, so an expected value of exactly zero counts as positive.
        	eq = act.isInfinite() && actNeg == expNeg;
        }
        else if (act.isInfinite())
        	eq = false;
        else {
	        // Conversion goes through the decimal string so the comparison sees every fractional
	        // digit, not a rounded double.
	        BigDecimal actBd = new BigDecimal(act.toString());
	        prec = findPrecision(val, digTol);
	        // Strict less-than: a difference exactly equal to the tolerance is a failure.
	        eq = actBd.subtract(exp).abs().compareTo(prec) < 0;
        }
            
        if (!eq) {
        	// Tell the user what's up.
            System.out.printf("%s:    Exp %s\n", msg, 
            				  (ovf ? "Infinity" : condenseString(exp)));
            // Prints before the assertion so the mismatched values are visible when it fails.
            System.out.printf("%s: != Act %s\n", msg, condenseString(act));
            // prec stays null on the overflow path, so no tolerance line is printed there.
            if (prec != null)
            	System.out.printf("%s:   Prec %s\n", msg, condenseString(prec));
        }
        
        // Failure here bails out of the test.
        Assert.assertTrue(msg, eq);

        // Also check the results using doubles.  Assuming they were
        // equal above, this should work...
        if (!ovf) {
	        // The double check is skipped on overflow, where prec is null and the next line would
	        // throw.
	        double dexp = findPrecision(exp.doubleValue());
	        // The double tolerance is never tighter than the decimal one, so a value that passed
	        // the BigDecimal check is not failed by double rounding alone.
	        dexp = Math.max(dexp, prec.doubleValue());
	        Assert.assertEquals(msg + ": FX v1", 
	        	exp.doubleValue(), act.doubleValue(), dexp);
        }
    }
    
    /** Log10 of the range of a 32-bit word. */
    private static final double LOG10_32_BIT = Math.log10(4294967296.0);

    
    // ******************************************************************** //
    // Representation Test.
    // ******************************************************************** //
    
    /**
     * Run a fixed representation test.  This tests creating a fixed point
     * representation of a certain value.
     * 
     * @param	fval	Floating point value to be tested.
     */
    private void runRepTest(String fval) {
    	// Overload for values that must not overflow.
    	runRepTest(fval, false);
    }
    
    
    /**
     * Run a fixed representation test.  This tests creating a fixed point
     * representation of a certain value.
     * 
     * @param	fval	Floating point value to be tested.
     * @param	exov	If true, this test is expected to overflow.
     */
    private void runRepTest(String fval, boolean exov) {
    	// For an expected overflow the value is forced to an infinity of the same sign, giving the
    	// double path the same infinite target as the string path; a zero input would give NaN
    	// here.
    	double v = Double.valueOf(fval);
    	if (exov)
			v *= Double.POSITIVE_INFINITY;
        // condenseString keeps huge random values from flooding the log.
        String msg = "Represent " + condenseString(fval);
        System.out.printf("%s\n", msg);

    	// Fixed from double...
        Fixed fx1 = new Fixed(1, 2, v);
        // One integer word and two fraction words, so values of 2^32 and above cannot be held.
        double fx1v = fx1.doubleValue();
        System.out.printf(".. FX:  %s  -> %s = %s\n", 
        	String.valueOf(v), fx1.toDebugString(), String.valueOf(fx1v));

        // Check it's the same as what we started with.  We can't always
        // expect exactly the same, so allow a certain precision...
        double prec = findPrecision(v);
        // The tolerance comes from the integer part of v, so larger values are allowed a larger
        // error.
        Assert.assertEquals(msg + " dbl", v, fx1v, prec);

    	// Fixed from string...
        Fixed fx2 = Fixed.fromString(1, 2, fval);
        double fx2v = fx2.doubleValue();
        System.out.printf(".. FX: \"%s\" -> %s = %s\n", 
        	condenseString(fval), fx2.toDebugString(), String.valueOf(fx2v));

        // Check it's the same as what we started with.
        Assert.assertEquals(msg + " str", v, fx2v, prec);

    	// Fixed from string, better fractional precision...
        int point = fval.lastIndexOf('.');
        // The string must round-trip exactly at the input's own number of decimal places, so no
        // tolerance applies here.
        int digs = (point < 0 ? 0 : fval.length() - point - 1);
        Fixed fx3 = Fixed.fromString(fval);
        String fx3s = fx3.toString(digs);
        System.out.printf(".. FX: \"%s\" -> %s = \"%s\"\n", 
        	condenseString(fval), fx3.toDebugString(), 
        	condenseString(fx3s));
        // An exact string compare also means an expected-overflow input must print back as its
        // original text.
        Assert.assertEquals(msg + " str2", fval, fx3s);

        // DD and QD conversions are skipped for expected overflows, since the input does not fit
        // the one integer word used.
        if (!exov) {
	        // Try converting to and from DD and QDs.  DD should be the same
	        // except for rounding effects...
	        String ddv = (fval.length() < 25 ? fval : fval.substring(0, 25));
	        DdReal ddr1 = new DdReal(ddv);
	        // Same 1-integer, 2-fraction layout as fx1, so both sides of this check share the same
	        // fraction width.
	        Fixed fxDdr1 = Fixed.fromString(1, 2, fval);
	        DdReal ddr2 = fxDdr1.ddRealValue();
	        System.out.printf("FX %s -> DD %s\n", fxDdr1, ddr2);
	        prec = findPrecision(ddr1.doubleValue());
	        Assert.assertEquals(msg + " FX->DD", 
	        	ddr1.doubleValue(), ddr2.doubleValue(), prec);
	
	        // ...and QD.  This needs 4 words.
	        String qdv = (fval.length() < 50 ? fval : fval.substring(0, 50));
	        QdReal qdr1 = new QdReal(qdv);
	        // Four fraction words give the Fixed roughly the precision of a QD value.
	        Fixed fxQdr1 = Fixed.fromString(1, 4, fval);
	        QdReal qdr2 = fxQdr1.qdRealValue();
	        System.out.printf("FX %s -> QD %s\n", fxQdr1, qdr2);
	        prec = findPrecision(qdr1.doubleValue());
	        Assert.assertEquals(msg + " FX->QD", 
	        	qdr1.doubleValue(), qdr2.doubleValue(), prec);
        }
        
        // The long conversion must truncate the same way as a Java (long) cast of the double, that
        // is toward zero; for an infinite v the cast clamps to Long.MIN_VALUE or MAX_VALUE.
        long fxi = fx1.longValue();
        System.out.printf(".. FX: (long) %s = %s\n", 
          	String.valueOf((long) v), String.valueOf(fxi));
        Assert.assertEquals(msg + " int", (long) v, fxi);
    
        
        System.out.printf("\n");
    }

    
    /**
     * Condense a string to print without wasting too much space.
     * 
     * @param	bd	String to test.
     */
    private static String condenseString(BigDecimal bd) {
    	// Plain form keeps exponent notation out of the log.
    	return condenseString(bd.toPlainString());
    }
    
    
    /**
     * Condense a string to print without wasting too much space.
     * 
     * @param	fx	Value to test.
     */
    private static String condenseString(BaseFixed fx) {
    	return condenseString(fx.toString());
    }
    
    
    /**
     * Condense a string to print without wasting too much space.
     * 
     * @param	s	String to test.
     */
    private static String condenseString(String s) {
    	final int len = s.length();
    	// Strings of up to 400 characters are printed whole.
    	if (len <= 400)
    		return s;
    	
    	// Only 14 characters plus the length are appended, so the 1.1 sizing is more than ever
    	// needed; inputs here are always over 400 long, so the substrings are in range.
    	StringBuffer sb = new StringBuffer((int) (len * 1.1f));
    	sb.append(s.substring(0, 6));
    	sb.append('[');
    	sb.append(len);
    	sb.append(']');
    	// Last six characters, so both ends of a condensed value can be checked by eye.
    	sb.append(s.substring(len - 6, len));
    	return sb.toString();
    }

    
    // ******************************************************************** //
    // Simple Power-of-2 Test.
    // ******************************************************************** //
    
    /**
     * Run a test of creation of a powers of 2, and confirm the string 
     * representation of the result.
     * 
     * @param	pow		The power of 2.
     * @param	exp		The expected result.
     */
    private void runPow2Test(int pow, String exp) {
        // Only the exact decimal text is compared; the debug form is printed for inspection.
        String msg = "Create 2^" + pow;
        System.out.printf("%s\n", msg);

    	// Fixed power of 2...
        Fixed fx1 = Fixed.powerOfTwo(pow);
        System.out.printf(".. FX: 2^%d -> %s\n", pow, fx1.toString());
        System.out.printf(".. FX: 2^%d -> %s\n", pow, fx1.toDebugString());

        // Check the output string...
    	Assert.assertEquals(msg, exp, fx1.toString());
    
        System.out.printf("\n");
    }


    // ******************************************************************** //
    // Formatting Test.
    // ******************************************************************** //

    /**
     * Represents a test case for formatting.
     */
    private static final class FmtTest {
    	/**
    	 * Uses digits = -1, so the digit count is worked out from the value string.
    	 */
    	FmtTest(String n, String val, String fix, String sci) {
    		this(n, val, -1, fix, sci);
    	}
    	/**
    	 * dig of 0 or more forces that many digits after the point in both formats and turns the
    	 * sci round-trip check off.
    	 */
    	FmtTest(String n, String val, int dig, String fix, String sci) {
    		name = n;
    		value = val;
    		digits = dig;
    		expectFix = fix;
    		expectSci = sci;
    	}
    	final String name;
    	final String value;
    	// Number of digits after the point; or -1 for 
    	// automatic digits, determined by the value.  For automatic,
    	// the sci string is also parsed and compared with the value.
    	final int digits;
    	final String expectFix;
    	final String expectSci;
    }
    
    
    /**
     * The test values for the formatting tests.
     */
    private static final FmtTest FORMAT_TESTS[] = {
    	new FmtTest("Zero", "0", "0", "0.0E+00"),
    	new FmtTest("One", "1", "1", "1.0E+00"),
    	new FmtTest("Int", "42", "42", "4.2E+01"),
    	new FmtTest("SFrac", "1.25", "1.25", "1.25E+00"),
    	new FmtTest("Frac", "42.34567", "42.34567", "4.234567E+01"),
    	new FmtTest("Hlf F1", "42.5", "42.5", "4.25E+01"),
    	new FmtTest("Hlf F2", "43.5", "43.5", "4.35E+01"),
    	new FmtTest("Hi F", "42.64567", "42.64567", "4.264567E+01"),
    	new FmtTest("Big Frac", "42.345678657324", 
    		"42.345678657324", "4.2345678657324E+01"),
    	new FmtTest("BBF", "4564578.1231436", 
    		"4564578.1231436", "4.5645781231436E+06"),

    	new FmtTest("Int-", "-1", "-1", "-1.0E+00"),
    	new FmtTest("Int-", "-42", "-42", "-4.2E+01"),
    	new FmtTest("SFrac-", "-1.25", "-1.25", "-1.25E+00"),
    	new FmtTest("Frac-", "-42.34567", "-42.34567", "-4.234567E+01"),
    	new FmtTest("Hlf F1-", "-42.5", "-42.5", "-4.25E+01"),
    	new FmtTest("Hlf F2-", "-43.5", "-43.5", "-4.35E+01"),
    	new FmtTest("Hi F-", "-42.64567", "-42.64567", "-4.264567E+01"),
    	new FmtTest("Big Frac-", "-42.345678657324", 
    		"-42.345678657324", "-4.2345678657324E+01"),
    	new FmtTest("BBF-", "-4564578.1231436", 
    		"-4564578.1231436", "-4.5645781231436E+06"),
    	
    	// Extra tests for scientific notation.
    	new FmtTest("Exp0", "4.2345678657324", 
    		"4.2345678657324", "4.2345678657324E+00"),
    	new FmtTest("Exp1", "0.42345678657324", 
    		"0.42345678657324", "4.2345678657324E-01"),
    	new FmtTest("Exp2", "0.042345678657324", 
    		"0.042345678657324", "4.2345678657324E-02"),
    	new FmtTest("Exp5", "0.000042345678657324", 
    		"0.000042345678657324", "4.2345678657324E-05"),
    	new FmtTest("Exp1000", "10004.2345678657324", 
    		"10004.2345678657324", "1.00042345678657324E+04"),
    	new FmtTest("Exp100", "100.42345678657324", 
    		"100.42345678657324", "1.0042345678657324E+02"),
    	new FmtTest("Exp1.00", "1.0042345678657324", 
    		"1.0042345678657324", "1.0042345678657324E+00"),
    	new FmtTest("Exp0.100", "0.100042345678657324", 
    		"0.100042345678657324", "1.00042345678657324E-01"),
    	new FmtTest("Exp0.000100", "0.000100042345678657", 
    		"0.000100042345678657", "1.00042345678657E-04"),
    	new FmtTest("Exp-0", "-4.2345678657324", 
    		"-4.2345678657324", "-4.2345678657324E+00"),
    	new FmtTest("Exp-1", "-0.42345678657324", 
    		"-0.42345678657324", "-4.2345678657324E-01"),
    	new FmtTest("Exp-2", "-0.042345678657324", 
    		"-0.042345678657324", "-4.2345678657324E-02"),
    	new FmtTest("Exp-5", "-0.000042345678657324", 
    		"-0.000042345678657324", "-4.2345678657324E-05"),
    	new FmtTest("Exp-1000", "-10004.2345678657324", 
    		"-10004.2345678657324", "-1.00042345678657324E+04"),
    	new FmtTest("Exp-100", "-100.42345678657324", 
    		"-100.42345678657324", "-1.0042345678657324E+02"),
    	new FmtTest("Exp-1.00", "-1.0042345678657324", 
    		"-1.0042345678657324", "-1.0042345678657324E+00"),
    	new FmtTest("Exp-0.100", "-0.100042345678657324", 
    		"-0.100042345678657324", "-1.00042345678657324E-01"),
    	new FmtTest("Exp-0.000100", "-0.000100042345678657", 
    		"-0.000100042345678657", "-1.00042345678657E-04"),
    	
    	// BigInts.
    	new FmtTest("Bigint1", "4294967295", 
    		"4294967295", "4.294967295E+09"),
    	new FmtTest("Bigint2", "4294967296", 
    		"4294967296", "4.294967296E+09"),

    	// Small pieces.
    	new FmtTest("Weeint1", "0.000000000232830644", 
        	"0.000000000232830644", "2.32830644E-10"),
    	new FmtTest("Weeint2", "0.00000000000000232830643", 
        	"0.00000000000000232830643", "2.32830643E-15"),

    	// Explicit digit counts.
    	new FmtTest("Weeint1.3", "0.000000000999999999", 3, 
    		"0.000", "1.000E-09"),
    	new FmtTest("Weeint1.3", "0.000000000232830644", 3, 
    		"0.000", "2.328E-10"),
    	new FmtTest("Weeint2.2", "0.00000000000000232830643", 2, 
    		"0.00", "2.33E-15"),
    };
    
    
    /**
     * Run a test of fixed-string conversion.
     */
    private void runFmtTest(FmtTest t) {
        // The name is quoted so duplicate or similar test names stay distinguishable in the log.
        String msg = "Fmt \"" + t.name + "\"";
        System.out.printf("%s: %s:\n", msg, t.value);

    	Fixed fromFix = Fixed.fromString(t.value);
    	System.out.printf(".. FX: \"%s\" -> %s %s\n", 
    		t.value, fromFix.toString(), fromFix.toDebugString());

    	// Only automatic cases do the sci round trip; for explicit counts the expected sci string
    	// is rounded and would not parse back to the same bits.
    	if (t.digits < 0) {
	    	// Parsing the expected scientific text must give exactly the same internal words as
	    	// parsing the plain text.
	    	Fixed fromSci = Fixed.fromString(t.expectSci);
	    	System.out.printf(".. FX: \"%s\" -> %s %s\n", 
	    		t.expectSci, fromSci.toString(), fromSci.toDebugString());
	
	        // Check it's the same.
	    	Assert.assertEquals(msg + ": F-S", 
	    		fromFix.toDebugString(), fromSci.toDebugString());
    	}
    	    	
    	// Use the given digit count, or work it out from the value.
    	int fdigits, sdigits;
    	// drop is true only for automatic counts; the test data shows it trims trailing zeros,
    	// e.g. "0" formats as "0" while "1.0E+00" keeps one digit.
    	boolean drop;
    	if (t.digits >= 0) {
    		// Explicit counts apply the same number to both formats, e.g. 3 gives "0.000" and
    		// "2.328E-10".
    		fdigits = sdigits = t.digits;
    		drop = false;
    	}
    	else {
        	// An integer value gets 0 digits in both formats.
        	int point = t.value.lastIndexOf('.');
        	if (point < 0)
        		fdigits = sdigits = 0;
        	else {
        		// For fixed format we want to retain all significant
        		// digits.
        		fdigits = t.value.length() - point - 1;

        		// For sci format, strip leading zeros.
        		String strip = t.value.replaceFirst("^[0\\.]+", "");
            	// Recomputes the point in the stripped string, since the earlier position no
            	// longer applies.
            	point = strip.lastIndexOf('.');
            	// Digits after the point in sci form are the significant digits minus one, less
            	// one more if a point remains: "42.34567" has 8 characters and gives 6.
            	sdigits = strip.length() - (point >= 0 ? 2 : 1);
        	}
        	drop = true;
    	}
    	
    	// Check the fixed-digit version...
    	String fixFixVal = fromFix.toString(false, fdigits, drop);
        System.out.printf(".. FX: %s fix @ %d -> \"%s\"\n", 
        	t.value, fdigits, fixFixVal);
    	Assert.assertEquals(msg + ": fix", t.expectFix, fixFixVal);
        
        // ...then the sci version.
    	String fixSciVal = fromFix.toString(true, sdigits, drop);
        System.out.printf(".. FX: %s sci @ %d -> \"%s\"\n", 
        	t.value, sdigits, fixSciVal);
    	// The sci check runs after the fix check, so a fixed-format failure is reported first.
    	Assert.assertEquals(msg + ": sci", t.expectSci, fixSciVal);
        
    	System.out.printf("\n");
    }


    // ******************************************************************** //
    // Parsing Test.
    // ******************************************************************** //

    /**
     * The test values for the parsing tests.
     */
    private static final String PARSE_TESTS[] = {
    	"1004.2345678657324",
    	"100.42345678657324",
    	"1.0042345678657324",
    	"0.100042345678657324",
    	"0.000100042345678657",
    	"0.000000000100042345678657",
    };
    
    
    /**
     * Run a test of string parsing.  This tests creating a fixed point
     * representation of a certain value.
     * 
     * @param	t		Floating point value to be tested.
     */
    private void runParseTest(String t) {
        String msg = "Parse \"" + t + "\"";
        System.out.printf("%s:\n", msg);

    	// BigDecimal parses the same text as the reference.
    	BigDecimal bd1 = new BigDecimal(t);
    	// The default-size Fixed is used, so its size comes from the string.
    	Fixed fx1 = Fixed.fromString(t);
    
    	System.out.printf(".. BD: %s\n", bd1.toPlainString());
    	System.out.printf(".. FX: %s %s\n", fx1.toString(), fx1.toDebugString());

        // Check it's the same as what we intended to test.
        checkFix(msg, bd1, fx1, t, 1);
        
    	System.out.printf("\n");
    }

    
    // ******************************************************************** //
    // Operator Tests.
    // ******************************************************************** //

    /**
     * The test values for the operator tests.
     */
    private static final String TEST_VALUES[] = {
    	"0", "0.125", "0.5", "0.165", "0.000165",
    	"-0.000144509",
    	"0.000000501", "0.000000000000165",
    	"-0.125", "-0.5", "-0.165", "-0.000165",
    	"-0.000000000000165",
    	"1", "-1",
    	"1.125", "1.5", "1.165", "-1.125", "-1.5", "-1.165", 
    	"2.125", "2.5", "2.165", "-2.125", "-2.5", "-2.165", 
    	"5", "27", "42", 
    	"1.25",
    	"42.34567", 
    	"42.5", "43.5", "42.64567", "42.345678657324", "465823143.1231436",
    	"-5", "-27", "-42", 
    	"-1.25",
    	"-42.34567", "-42.5", "-43.5", "-42.64567", 
    	"-42.345678657324", "-465231438.1231436"
    };
    
    
    /**
     * Enum to describe the binary test operations.
     */
    private static enum BinaryOp {
    	/**
    	 * CMP expresses the comparison result as -1, 0 or 1 so it can be checked like any other
    	 * result.
    	 */
    	CMP("<=>") {
    		@Override
			BigDecimal op(BigDecimal v1, BigDecimal v2, int words) {
    			// compareTo ignores scale, so 2.0 and 2.00 compare equal here.
    			return new BigDecimal(v1.compareTo(v2));
    		}

    		@Override
			Fixed op(Fixed v1, Fixed v2) {
    			// Compare at the smaller of the two fraction sizes.
    			int v1w = v1.getAvailableFractionWords();
    			int v2w = v2.getAvailableFractionWords();
    			int res;
    			if (v1w < v2w)
    				res = v1.compareTo(new Fixed(1, v1w, v2));
    			else
    				res = new Fixed(1, v2w, v1).compareTo(v2);
    			// The result takes the first operand's fraction size, which runOpTest requires for
    			// every op but MULK.
    			return new Fixed(1, v1w, res);
    		}

			@Override
			Fixed op(Fixed v1, int v2) {
				// CMP has no int form; runOpTest skips CMP before this is reached.
				return null;		// N/A
			}

			@Override
			Fixed op(Fixed v1, double v2) {
				// CMP has no double form; runOpTest skips CMP before this is reached.
				return null;		// N/A
			}
    	},
    	ADD("+") {
    		@Override
			BigDecimal op(BigDecimal v1, BigDecimal v2, int words) {
    			// The reference is rounded to the first operand's total word count, matching the
    			// size of the Fixed result.
    			return v1.add(v2, findContext(words));
    		}

    		@Override
			Fixed op(Fixed v1, Fixed v2) {
    			return v1.add(v2);
    		}

			@Override
			Fixed op(Fixed v1, int v2) {
				return v1.add(v2);
			}

			@Override
			Fixed op(Fixed v1, double v2) {
				return v1.add(v2);
			}
    	},
    	SUB("-") {
    		@Override
			BigDecimal op(BigDecimal v1, BigDecimal v2, int words) {
    			return v1.subtract(v2, findContext(words));
    		}

    		@Override
			Fixed op(Fixed v1, Fixed v2) {
    			return v1.subtract(v2);
    		}

			@Override
			Fixed op(Fixed v1, int v2) {
				return v1.subtract(v2);
			}

			@Override
			Fixed op(Fixed v1, double v2) {
				return v1.subtract(v2);
			}
    	},
    	MUL("*") {
    		@Override
			BigDecimal op(BigDecimal v1, BigDecimal v2, int words) {
    			return v1.multiply(v2, findContext(words));
    		}

    		@Override
			Fixed op(Fixed v1, Fixed v2) {
    			return v1.multiply(v2);
    		}

			@Override
			Fixed op(Fixed v1, int v2) {
				return v1.multiply(v2);
			}

			@Override
			Fixed op(Fixed v1, double v2) {
				return v1.multiply(v2);
			}
    	},
    	/**
    	 * The reference is the same product as MUL; only the Fixed-by-Fixed path uses multiplyK,
    	 * and the int and double forms fall back to multiply.
    	 */
    	MULK("*K") {
    		@Override
			BigDecimal op(BigDecimal v1, BigDecimal v2, int words) {
    			return v1.multiply(v2, findContext(words));
    		}

    		@Override
			Fixed op(Fixed v1, Fixed v2) {
    			// MULK results are exempt from the first-operand fraction-size check in runOpTest.
    			return v1.multiplyK(v2);
    		}

			@Override
			Fixed op(Fixed v1, int v2) {
				return v1.multiply(v2);
			}

			@Override
			Fixed op(Fixed v1, double v2) {
				return v1.multiply(v2);
			}
    	},
    	DIV("/") {
    		@Override
			BigDecimal op(BigDecimal v1, BigDecimal v2, int words) {
    			// A zero divisor would throw here; the callers skip division by zero before
    			// calling this.
    			return v1.divide(v2, findContext(words));
    		}

    		@Override
			Fixed op(Fixed v1, Fixed v2) {
    			return v1.divide(v2);
    		}

			@Override
			Fixed op(Fixed v1, int v2) {
				return v1.divide(v2);
			}

			@Override
			Fixed op(Fixed v1, double v2) {
				return v1.divide(v2);
			}
    	},
    	/**
    	 * MOD only has an int form; the Fixed and double forms return null and their runOpTest
    	 * overloads skip MOD.
    	 */
    	MOD("%") {
    		@Override
			BigDecimal op(BigDecimal v1, BigDecimal v2, int words) {
    			// The native Fixed % maps to BigDecimal remainder.
    			return v1.remainder(v2, findContext(words));
    		}

			@Override
			Fixed op(Fixed v1, Fixed v2) {
				// Never reached: the Fixed runOpTest returns early for MOD.
				return null;		// N/A
			}

			@Override
			Fixed op(Fixed v1, int v2) {
    			// The int runOpTest skips a zero divisor first.
    			return v1.mod(v2);
    		}

			@Override
			Fixed op(Fixed v1, double v2) {
				return null;		// N/A
			}
    	},
    	IMOD("i%") {
    		@Override
			BigDecimal op(BigDecimal v1, BigDecimal v2, int words) {
    			// Precision 0 means unlimited, so the remainder is exact before being truncated to
    			// an integer; -7.5 rem 2 gives -1.5 and then -1.
    			MathContext mc = new MathContext(0, RoundingMode.DOWN);
    			return v1.remainder(v2, mc).setScale(0, RoundingMode.DOWN);
    		}

			@Override
			Fixed op(Fixed v1, Fixed v2) {
				return null;		// N/A
			}

			@Override
			Fixed op(Fixed v1, int v2) {
    			// The iMod result is rebuilt at the operand's own size so the result sizes match.
    			int iw = v1.getAvailableIntegerWords();
    			int fw = v1.getAvailableFractionWords();
				// A zero divisor is skipped by the int runOpTest before this is reached.
				return new Fixed(iw, fw, v1.iMod(v2));
    		}

			@Override
			Fixed op(Fixed v1, double v2) {
				return null;		// N/A
			}
    	};

    	
    	/**
    	 * Create a binary op.
    	 * 
    	 * @param	sym		The symbol for the operation.
    	 */
    	BinaryOp(String sym) {
    		// The symbol is used only in log messages.
    		symbol = sym;
    	}
    
    	
    	/** The symbol for the operation. */
    	private final String symbol;

    	
    	/**
    	 * Run an operation on the given operands, using BigDecimal.
    	 * 
    	 * @param	v1		First operand.
    	 * @param	v2		Second operand.
    	 * @param   words	Number of available words in the result array.
    	 */
    	abstract BigDecimal op(BigDecimal v1, BigDecimal v2, int words);
    	
    	
    	/**
    	 * Run an operation on the given operands, using Fixed.
    	 * 
    	 * @param	v1		First operand.
    	 * @param	v2		Second operand.
    	 */
    	abstract Fixed op(Fixed v1, Fixed v2);
    	
    	
    	/**
    	 * Run an operation on the given operands, using Fixed.
    	 * 
    	 * @param	v1		First operand.
    	 * @param	v2		Second operand integer.
    	 */
    	abstract Fixed op(Fixed v1, int v2);
    	
    	
    	/**
    	 * Run an operation on the given operands, using Fixed.
    	 * 
    	 * @param	v1		First operand.
    	 * @param	v2		Second operand double.
    	 */
    	abstract Fixed op(Fixed v1, double v2);
    }

    
    /**
     * Enum to describe the unary test operations.
     */
    private static enum UnaryOp {
    	NEGATE("negate") {
    		@Override
			BigDecimal op(BigDecimal v1, int words) {
    			// Negation is exact, so no context is needed.
    			return v1.negate();
    		}

    		@Override
			Fixed op(Fixed v1) {
    			return v1.negate();
    		}
    	},
    	ABS("abs") {
    		@Override
			BigDecimal op(BigDecimal v1, int words) {
    			return v1.abs();
    		}

    		@Override
			Fixed op(Fixed v1) {
    			return v1.abs();
    		}
    	},
    	RINT("rint") {
    		@Override
			BigDecimal op(BigDecimal v1, int words) {
    			// HALF_EVEN sets the rule rint must follow: 2.5 gives 2 and 1.5 gives 2.
    			return v1.setScale(0, RoundingMode.HALF_EVEN);
    		}

    		@Override
			Fixed op(Fixed v1) {
    			return v1.rint();
    		}
    	},
    	FLOOR("floor") {
    		@Override
			BigDecimal op(BigDecimal v1, int words) {
    			// FLOOR rounds toward negative infinity: -1.125 gives -2.
    			return v1.setScale(0, RoundingMode.FLOOR);
    		}

    		@Override
			Fixed op(Fixed v1) {
    			return v1.floor();
    		}
    	},
    	CEIL("ceil") {
    		@Override
			BigDecimal op(BigDecimal v1, int words) {
    			// CEILING rounds toward positive infinity: -1.125 gives -1.
    			return v1.setScale(0, RoundingMode.CEILING);
    		}

    		@Override
			Fixed op(Fixed v1) {
    			return v1.ceil();
    		}
    	},
    	DBL("*2") {
    		@Override
			BigDecimal op(BigDecimal v1, int words) {
    			// Doubling is rounded to the same context as the other arithmetic ops.
    			return v1.multiply(BD_TWO, findContext(words));
    		}

    		@Override
			Fixed op(Fixed v1) {
    			return v1.times2();
    		}
    	},
    	SQR("sqr") {
    		@Override
			BigDecimal op(BigDecimal v1, int words) {
    			// The reference square is rounded to the operand's word count, so values near the
    			// top of the range are compared at that precision.
    			return v1.multiply(v1, findContext(words));
    		}

    		@Override
			Fixed op(Fixed v1) {
    			return v1.sqr();
    		}
    	},
    	SQRT("sqrt") {
    		@Override
			BigDecimal op(BigDecimal v1, int words) {
    			// 62 decimal places, well past the fraction precision of the sizes tested;
    			// negative arguments never get here.
    			return bigSqrt(v1, 62);
    		}

    		@Override
			Fixed op(Fixed v1) {
    			return v1.sqrt();
    		}
    	};

    	
    	/**
    	 * Create a unary op.
    	 * 
    	 * @param	sym		The symbol for the operation.
    	 */
    	UnaryOp(String sym) {
    		symbol = sym;
    	}
    
    	
    	/** The symbol for the operation. */
    	private final String symbol;

    	
    	/**
    	 * Run an operation on the given operand, using BigDecimal.
    	 * 
    	 * @param	v1		Operand.
    	 * @param   words	Number of available words in the result array.
    	 */
    	abstract BigDecimal op(BigDecimal v1, int words);
    	
    	
    	/**
    	 * Run an operation on the given operand, using Fixed.
    	 * 
    	 * @param	v1		Operand.
    	 */
    	abstract Fixed op(Fixed v1);
    	
    }
    
    
    /**
     * Take the square root of a number, using BigDecimal.
     * Newton's method.
     * 
     * @param	A		Number to take the square root of.
     * @param	digs	Number of digits we want the result to be
     * 					accurate to.
     */
    private static BigDecimal bigSqrt(BigDecimal A, int digs) { 
        // Starting x0 at zero makes the loop run at least once.
        BigDecimal x0 = new BigDecimal("0"); 
        // The double square root is a close first guess, so only a few Newton steps are needed; a
        // value beyond double range would give Infinity here.
        BigDecimal x1 = new BigDecimal(Math.sqrt(A.doubleValue()));
        // The loop ends when an iteration gives back exactly the same value at this scale; HALF_UP
        // rounding of (A/x + x)/2 is expected to settle there.
        while (!x0.equals(x1)) { 
            x0 = x1; 
            // A zero argument would divide by zero here, since the first guess is 0; no shown test
            // passes a zero to sqrt.
            x1 = A.divide(x0, digs, BigDecimal.ROUND_HALF_UP); 
            x1 = x1.add(x0); 
            x1 = x1.divide(BD_TWO, digs, BigDecimal.ROUND_HALF_UP); 
        } 
        return x1; 
    }
    
    
    /**
     * Run a test of unary arithmetic.
     * 
     * @param	val		Argument value.
     * @param	iw		Number of words available for the integer part of 
     * 					the operand.
     * @param	fw		Number of words available for the fraction part of 
     * 					the operand.
     * @param	op		Operation to test.
     */
    private void runOpTest(String val, int iw, int fw, UnaryOp op) {
    	// Overload for results that must not overflow.
    	runOpTest(val, iw, fw, op, false);
    }
    
    
    /**
     * Run a test of unary arithmetic.
     * 
     * @param	val		Argument value.
     * @param	iw		Number of words available for the integer part of 
     * 					the operand.
     * @param	fw		Number of words available for the fraction part of 
     * 					the operand.
     * @param	op		Operation to test.
     * @param	exov	If true, this test is expected to overflow.
     */
    private void runOpTest(String val, int iw, int fw, 
    					   UnaryOp op, boolean exov) {
    	// For sqrt, we don't support negative args.
    	if (op == UnaryOp.SQRT && val.startsWith("-"))
    		return;
    	
        String msg = op.name() + " " + val + "[" + iw + ',' + fw + "]";
        System.out.printf("%s\n", msg);

    	// The BigDecimal reference is computed at the operand's total word count, iw + fw.
    	BigDecimal bd1 = new BigDecimal(val);
    	BigDecimal bdr = op.op(bd1, iw + fw);
        
        System.out.printf(".. BD: %s %s = %s\n", 
        	op.symbol, bd1, bdr);

    	// The operand is built at the stated sizes, so the result precision matches the reference
    	// context.
    	Fixed fx1 = Fixed.fromString(iw, fw, val);
        Fixed fxr = op.op(fx1);

        System.out.printf(".. FX: %s %s[%d,%d] = %s %s\n", 
        	op.symbol, fx1, iw, fw, fxr.toString(), fxr.toDebugString());

        // Check it's the same as what was expected.
        checkFix(msg + ": FX v1", bd1, fx1, val, 2);
        // The result tolerance is based on the operand string's decimal places, not on the
        // result's.
        checkFix(msg + ": FX res", bdr, fxr, exov, val, 2);

        // Insist that any zero result is positive.  Also can't have
        // 0 and infinite.
        Assert.assertFalse(msg + ": zneg", fxr.isZero() && fxr.isNegative());
        // A zero that is also infinite would make the earlier overflow check pass on a zero
        // result.
        Assert.assertFalse(msg + ": zinf", fxr.isZero() && fxr.isInfinite());
        
        // For negate, negating again must give back the original.
        if (op == UnaryOp.NEGATE) {
        	// The second negate must give back the operand bit for bit, checked through equals,
        	// not within a tolerance.
        	Fixed fxr2 = op.op(fxr);
            System.out.printf("Fixed re-neg = %s\n", fxr2.toDebugString());
        	// This also shows negating zero gives back a non-negative zero.
        	Assert.assertTrue(msg + ": re-negate", fxr2.equals(fx1));
        }
    
        System.out.printf("\n");
    }
    
    
    /**
     * Run a test of binary arithmetic.
     * 
     * @param	val1	First operand value.
     * @param	iw1		Number of words available for the integer part of 
     * 					the first operand.
     * @param	fw1		Number of words available for the fraction part of 
     * 					the first operand.
     * @param	op		Operation to test.
     * @param	val2	Second operand value.
     * @param	iw2		Number of words available for the integer part of 
     * 					the second operand.
     * @param	fw2		Number of words available for the fraction part of 
     * 					the second operand.
     */
    private void runOpTest(String val1, int iw1, int fw1, 
    					   BinaryOp op, 
    					   String val2, int iw2, int fw2) {
    	// Overload for results that must not overflow.
    	runOpTest(val1, iw1, fw1, op, val2, iw2, fw2, false);
    }
    
    
    /**
     * Run a test of binary arithmetic.
     * 
     * @param	val1	First operand value.
     * @param	iw1		Number of words available for the integer part of 
     * 					the first operand.
     * @param	fw1		Number of words available for the fraction part of 
     * 					the first operand.
     * @param	op		Operation to test.
     * @param	val2	Second operand value.
     * @param	iw2		Number of words available for the integer part of 
     * 					the second operand.
     * @param	fw2		Number of words available for the fraction part of 
     * 					the second operand.
     * @param	exov	If true, this test is expected to overflow.
     */
    private void runOpTest(String val1, int iw1, int fw1, 
    					   BinaryOp op, 
    					   String val2, int iw2, int fw2,
    					   boolean exov) {
    	// We need to skip certain cases. 
    	if (op == BinaryOp.MOD || op == BinaryOp.IMOD)
    		return;
    	// String compare only matches the literal "0"; huge random divisors are never zero in
    	// practice.
    	if (op == BinaryOp.DIV && val2.equals("0"))
    		return;

        // Operands are condensed because huge tests pass thousands of digits.
        String msg = op.name() + " " + condenseString(val1) + 
        			 "[" + iw1 + ',' + fw1 + "] " + op.symbol + " " + 
        			 condenseString(val2) +
        			 "[" + iw2 + ',' + fw2 + "]";
        System.out.printf("%s\n", msg);

    	BigDecimal bd1 = new BigDecimal(val1);
    	BigDecimal bd2 = new BigDecimal(val2);
    	// The reference precision follows only the first operand's size, matching the Fixed rule
    	// that the result takes the first operand's fraction size.
    	BigDecimal bdr = op.op(bd1, bd2, iw1 + fw1);
        
        System.out.printf(".. BD: %s %s %s = %s\n", 
        	condenseString(bd1.toString()), op.symbol, 
        	condenseString(bd2.toString()), condenseString(bdr.toString()));

        // With no fraction words the default parse is used, letting the string pick the size.
        final Fixed fx1 = 
        	(fw1 > 0 ? Fixed.fromString(iw1, fw1, val1) :
        			   Fixed.fromString(val1));
        final Fixed fx2 = 
    		(fw2 > 0 ? Fixed.fromString(iw2, fw2, val2) : 
    				   Fixed.fromString(val2));
        // Operand order matters: the result takes fx1's size.
        Fixed fxr = op.op(fx1, fx2);

        System.out.printf(".. FX: %s[%d,%d] %s %s[%d,%d] = %s\n", 
            fx1.toCondensedString(), iw1, fw1, 
            op.symbol,  
            fx2.toCondensedString(), iw2, fw2, 
            fxr.toCondensedString());

        // Divide gets a looser digit tolerance.
        int p = (op == BinaryOp.DIV ? 6 : 2);
        
        // Check it's the same as what was expected.
        checkFix(msg + ": FX v1", bd1, fx1, val1, 2);
        checkFix(msg + ": FX v2", bd2, fx2, val2, 2);
        // Division results are allowed 4 more digits of error than other ops.
        checkFix(msg + ": FX res", bdr, fxr, exov, val1, p);
        
        // Except for MULK, the result must have the first
        // operand's fraction size.
        if (op != BinaryOp.MULK)
	        Assert.assertEquals(msg + ": FX res size", 
	        	fx1.getAvailableFractionWords(), fxr.getAvailableFractionWords());

        // Insist that any zero result is positive.  Also can't have
        // 0 and infinite.
        Assert.assertFalse(msg + ": zneg", fxr.isZero() && fxr.isNegative());
        // An infinite zero would pass the overflow check while the value is wrong.
        Assert.assertFalse(msg + ": zinf", fxr.isZero() && fxr.isInfinite());
        
        System.out.printf("\n");
    }

    
    /**
     * Run a test of binary arithmetic.
     * 
     * @param	val1	First operand value.
     * @param	iw		Number of words available for the integer part of 
     * 					the first operand.
     * @param	fw		Number of words available for the fraction part of 
     * 					the first operand.
     * @param	op		Operation to test.
     * @param	val2	Second operand value.
     */
    private void runOpTest(String val1, int iw, int fw, BinaryOp op, int val2) {
    	// We need to skip certain cases. 
    	if (op == BinaryOp.CMP)
    		return;
    	// Division, mod and integer mod by zero have no reference value to compare against.
    	if (op == BinaryOp.DIV || op == BinaryOp.MOD || 
    			op == BinaryOp.IMOD) {
    		if (val2 == 0)
    			return;
    	}
    	
        // Integer divisors come from truncated test values, so many are 0 and are skipped above.
        String msg = op.name() + " " + val1 + "[" + iw + ',' + fw + "] " + 
			 op.symbol + " (int) " + val2;
        System.out.printf("%s\n", msg);

    	BigDecimal bd1 = new BigDecimal(val1);
    	BigDecimal bd2 = new BigDecimal(val2);
    	// The int is converted exactly to BigDecimal for the reference.
    	BigDecimal bdr = op.op(bd1, bd2, iw + fw);
        
        System.out.printf(".. BD: %s %s %s = %s\n", 
        	bd1, op.symbol, val2, bdr);

        final Fixed fx1 = Fixed.fromString(iw, fw, val1);
        // Dispatches to the int overload of the op, which MOD and IMOD support.
        Fixed fxr = op.op(fx1, val2);

        System.out.printf(".. FX: %s[%d,%d] %s (int) %s = %s\n", 
            fx1, iw, fw, op.symbol, String.valueOf(val2), fxr);

        // Check it's the same as what was expected.
        checkFix(msg + ": FX v1", bd1, fx1, val1, 2);
        // The tolerance is based on the first operand's decimal places.
        checkFix(msg + ": FX res", bdr, fxr, val1, 2);

        // Insist that any zero result is positive.
        Assert.assertFalse(msg + ": zneg", fxr.isZero() && fxr.isNegative());
        
        System.out.printf("\n");
    }

    
    /**
     * Run a test of binary arithmetic.
     * 
     * @param	val1	First operand value.
     * @param	iw		Number of words available for the integer part of 
     * 					the first operand.
     * @param	fw		Number of words available for the fraction part of 
     * 					the first operand.
     * @param	op		Operation to test.
     * @param	val2	Second operand value.
     */
    private void runOpTest(String val1, int iw, int fw, 
    					   BinaryOp op, double val2) {
    	// We need to skip certain cases. 
    	if (op == BinaryOp.CMP)
    		return;
    	// MOD and IMOD have no double form and would return null.
    	if (op == BinaryOp.MOD || op == BinaryOp.IMOD)
    		return;
    	// Positive and negative zero both compare equal to 0, so both are skipped.
    	if (op == BinaryOp.DIV && val2 == 0)
    		return;
    	
        String msg = op.name() + " " + val1 + "[" + iw + ',' + fw + "] " + 
			 op.symbol + " (double) " + val2;
        System.out.printf("%s\n", msg);

    	BigDecimal bd1 = new BigDecimal(val1);
    	// The BigDecimal(double) constructor takes the double's exact binary value, so 0.165 is
    	// not exactly 0.165 in the reference.
    	BigDecimal bd2 = new BigDecimal(val2);
    	BigDecimal bdr = op.op(bd1, bd2, iw + fw);
        
        System.out.printf(".. BD: %s %s %s = %s\n", 
        	bd1, op.symbol, val2, bdr);

        final Fixed fx1 = Fixed.fromString(iw, fw, val1);
        // Dispatches to the double overload.
        Fixed fxr = op.op(fx1, val2);

        System.out.printf(".. FX: %s[%d,%d] %s (int) %s = %s\n", 
            fx1, iw, fw, op.symbol, String.valueOf(val2), fxr);

        // Check it's the same as what was expected.
        checkFix(msg + ": FX v1", bd1, fx1, val1, 2);
        // The tolerance is based on the first operand's decimal places.
        checkFix(msg + ": FX res", bdr, fxr, val1, 2);

        // Insist that any zero result is positive.
        Assert.assertFalse(msg + ": zneg", fxr.isZero() && fxr.isNegative());
        
        System.out.printf("\n");
    }

    
    /**
     * Run tests of ops around values right at fixed-point limits.
     */
    private void runLimitTest() {
    	// Representation tests at the top of the 32-bit integer range;
    	// 2^32 is expected to overflow.
    	runRepTest("4294967295");
    	// One integer word holds magnitudes below 2^32, so these are the largest integers that
    	// fit.
    	runRepTest("-4294967295");
    	runRepTest("4294967295.123456");
    	runRepTest("-4294967295.123456");
    	runRepTest("4294967295.987654");
    	runRepTest("-4294967295.987654");
    	// 2^32 needs a second integer word and must overflow to Infinity.
    	runRepTest("4294967296", true);
    	runRepTest("-4294967296", true);
    	
    	// Adding tests.  Sizes are int part and fraction part (in words) for
    	// each operand.  These approach the edge of the range. 
    	runOpTest("1444826998.3744", 1, 2, BinaryOp.ADD, "702656649.6256", 1, 2);
    	runOpTest("1444826998.3744", 1, 2, BinaryOp.ADD, "702656650.6256", 1, 2);
    	
    	// Sum 4294967295, the largest integer that fits.
    	runOpTest("1444826998.3744", 1, 2, BinaryOp.ADD, "2850140296.6256", 1, 2);
    	// Sum 4294967296.0 exactly, at 2^32; this test does not expect overflow.
    	runOpTest("1444826998.3744", 1, 2, BinaryOp.ADD, "2850140297.6256", 1, 2);
    	
    	runOpTest("-1444826998.3744", 1, 2, BinaryOp.ADD, "-702656649.6256", 1, 2);
    	runOpTest("-1444826998.3744", 1, 2, BinaryOp.ADD, "-702656650.6256", 1, 2);
    	
    	runOpTest("-1444826998.3744", 1, 2, BinaryOp.ADD, "-2850140296.6256", 1, 2);
    	runOpTest("-1444826998.3744", 1, 2, BinaryOp.ADD, "-2850140297.6256", 1, 2);
    	
    	// Add overflows.
    	runOpTest("1444826998.3744", 1, 2, BinaryOp.ADD, "2850140298.6256", 1, 2, true);
    	runOpTest("1444826998.3744", 1, 2, BinaryOp.ADD, "2850141298.6256", 1, 2, true);
    	
    	// Multiplying tests, with products approaching the top of the range.
    	runOpTest("13107", 1, 2, BinaryOp.MUL, "163842.49996", 1, 2);
    	// 13107 x 163842.51 is about 2147483678.6, just past 2^31.
    	runOpTest("13107", 1, 2, BinaryOp.MUL, "163842.51", 1, 2);
    	
    	// Product exactly at the top of the range.
    	runOpTest("13107", 1, 2, BinaryOp.MUL, "327685", 1, 2);
    	
    	runOpTest("13107", 1, 2, BinaryOp.MUL, "-163842.49996", 1, 2);
    	runOpTest("-13107", 1, 2, BinaryOp.MUL, "163842.51", 1, 2);
    	
    	runOpTest("13107", 1, 2, BinaryOp.MUL, "-327685", 1, 2);
    	
    	// Multiply overflows.
    	runOpTest("13107", 1, 2, BinaryOp.MUL, "327685.1", 1, 2, true);
    	runOpTest("-13107", 1, 2, BinaryOp.MUL, "327685.1", 1, 2, true);
    	runOpTest("13107", 1, 2, BinaryOp.MUL, "-327685.1", 1, 2, true);
    	runOpTest("-13107", 1, 2, BinaryOp.MUL, "-327685.1", 1, 2, true);
    	
    	// Squaring tests.  This overflows if the square reaches 1<<32.
    	runOpTest("46340.950001", 1, 2, UnaryOp.SQR);
    	runOpTest("46340.950011", 1, 2, UnaryOp.SQR);
    	// 65535.99999237 squared is just below 2^32.
    	runOpTest("65535.99999237", 1, 2, UnaryOp.SQR);
    	
    	runOpTest("-46340.950001", 1, 2, UnaryOp.SQR);
    	runOpTest("-46340.950011", 1, 2, UnaryOp.SQR);
    	runOpTest("-65535.99999237", 1, 2, UnaryOp.SQR);
    	
    	// 65536 squared is exactly 2^32, which must overflow.
    	runOpTest("65536", 1, 2, UnaryOp.SQR, true);
    	runOpTest("-65536", 1, 2, UnaryOp.SQR, true);
    }

    
    // ******************************************************************** //
    // Mandelbrot Test.
    // ******************************************************************** //
    
    /** X and Y parameters for Mandelbrot tests. */
    private static final String MANDEL_CX = "-0.25183082967378971309100573897175";
    private static final String MANDEL_CY = "-0.65435682559209952388801492209211";

    /** Number of loops for Mandelbrot tests. */
    private static final int MANDEL_LOOPS = 100000;

    /** BigDecimal constant of 2. */
    private static final BigDecimal BD_TWO = new BigDecimal(2);
    
    
    /**
     * Run a Mandelbrot test.  The Fixed and MutaFixed iterations are
     * checked against a BigDecimal reference on every loop.
     */
    private void runMandelTest() {
        System.out.printf("Mandel test: %d loops:\n", MANDEL_LOOPS);
        String msg = "Mandel " + MANDEL_LOOPS;
        
    	// All three implementations start from the same strings and step in lockstep.
    	BigDecimal bdCx, bdCy, bdZx, bdZy;
    	Fixed fxCx, fxCy, fxZx, fxZy, fxZx2, fxZy2;
    	MutaFixed fxMCx, fxMCy, fxMZx, fxMZy, fxMZx2, fxMZy2; 
		
    	String xstr = MANDEL_CX;
    	String ystr = MANDEL_CY;
		
		// Context with 70 digits of precision.
		MathContext mc = 
			new MathContext(70, RoundingMode.HALF_EVEN);
		
		// The reference uses 70 decimal digits, more than 8 fraction words give (about 77 digits),
		// so its rounding adds little to the difference.
		bdCx = new BigDecimal(xstr, mc);
		bdCy = new BigDecimal(ystr, mc);
		// One integer word is enough only while the orbit stays small; every step is checked, so
		// growth past one word would fail.
		fxCx = Fixed.fromString(1, 8, xstr);
		fxCy = Fixed.fromString(1, 8, ystr);
		fxMCx = MutaFixed.fromString(1, 8, xstr);
		fxMCy = MutaFixed.fromString(1, 8, ystr);

        bdZx = bdCx;
        bdZy = bdCy;
        fxZx = fxCx;
        fxZy = fxCy;
        // Copies are taken so self-mutation of the Z values never changes the C values.
        fxMZx = new MutaFixed(fxMCx);
        fxMZy = new MutaFixed(fxMCy);

		// Scratch values reused each step, so the loop allocates no mutable objects.
		fxMZx2 = new MutaFixed(8);
		fxMZy2 = new MutaFixed(8);

		for (int i = 0; i < MANDEL_LOOPS; ++i) {
    		// Standard BigDecimal calculation.
    		BigDecimal bdZx2 = bdZx.multiply(bdZx, mc);
    		BigDecimal bdZy2 = bdZy.multiply(bdZy, mc);
    		// zy' = 2 zx zy + cy, using the old zx.
    		bdZy = BD_TWO.multiply(bdZx, mc).multiply(bdZy, mc).add(bdCy, mc);
    		// zx' = zx^2 - zy^2 + cx.
    		bdZx = bdZx2.subtract(bdZy2, mc).add(bdCx, mc);
    		
    		// New Fixed calculation.
    		fxZx2 = fxZx.sqr();
    		fxZy2 = fxZy.sqr();
    		fxZy = fxZx.multiply(fxZy).multiply(2).add(fxCy);
    		fxZx = fxZx2.subtract(fxZy2).add(fxCx);
    		
    		// Mutable Fixed calculation.
    		fxMZx2.selfSet(fxMZx).selfSqr();
    		fxMZy2.selfSet(fxMZy).selfSqr();
    		// Zy is updated first while fxMZx still holds the old Zx.
    		fxMZy.selfMultiply(fxMZx).selfTimes2().selfAdd(fxMCy);
    		// Zx is rebuilt from the saved square, since the old Zx value is no longer needed
    		// after Zy.
    		fxMZx.selfSet(fxMZx2).selfSubtract(fxMZy2).selfAdd(fxMCx);
    		
    		// Check the results are still right.
    		checkFix(msg + " " + i + ": FX  X", bdZx, fxZx, xstr, 5);
    		checkFix(msg + " " + i + ": FX  Y", bdZy, fxZy, ystr, 5);
    		checkFix(msg + " " + i + ": FXM X", bdZx, fxMZx, xstr, 5);
    		checkFix(msg + " " + i + ": FXM Y", bdZy, fxMZy, ystr, 5);
        }
        
        // Check it's the same as what was expected; standard and mutable.
        checkFix(msg + ": FX  X", bdZx, fxZx, xstr, 5);
        checkFix(msg + ": FX  Y", bdZy, fxZy, ystr, 5);
        checkFix(msg + ": FXM X", bdZx, fxMZx, xstr, 5);
        checkFix(msg + ": FXM Y", bdZy, fxMZy, ystr, 5);
        
        System.out.printf("Done!\n");
    }
    
    
    // ********************************************************************
    // Tests.
    // ********************************************************************

    /**
     * Test fixed formatting.
     */
    @Test
    public void test01Format() {
        System.out.println();
        System.out.println("Formatting Tests");
        System.out.println("================");
    	// FmtTest entries run in array order; the first failure stops the loop.
    	for (FmtTest t : FORMAT_TESTS)
    		runFmtTest(t);
        System.out.println();
    }


    /**
     * Test string parsing.
     */
    @Test
    public void test02Parse() {
        System.out.println();
        System.out.println("Parsing Tests");
        System.out.println("=============");
    	for (String t : PARSE_TESTS) {
    		runParseTest(t);
    		// Each mantissa is also parsed with exponents -5 to 5, moving the point across word
    		// boundaries.
    		for (int j = -5; j <= 5; ++j)
    			runParseTest(String.format("%sE%d", t, j));
    		// Negative forms are tested the same way.
    		runParseTest("-" + t);
    		for (int j = -5; j <= 5; ++j)
    			runParseTest(String.format("-%sE%d", t, j));
    	}
        System.out.println();
    }


    /**
     * Test fixed representation.
     */
    @Test
    public void test05Rep() {
        System.out.println();
        System.out.println("Fixed Representation");
        System.out.println("====================");
    	for (String v : TEST_VALUES)
    		runRepTest(v);
        System.out.println();
    }


    /**
     * Test ginormous fixed points.
     */
    @Test
    public void test06RepHuge() {
        System.out.println();
        System.out.println("Huge Representation");
        System.out.println("===================");
       	// A fresh random value each run; the failure log holds the condensed value.
       	Fixed p = Fixed.random(3240);
        // Goes through the string path, so the DD and QD checks use the truncated prefixes.
        runRepTest(p.toString());
        System.out.println();
    }


    /**
     * Test representation of powers of 2.  All this tests
     * is that the string representation is right.
     */
    @Test
    public void test07Pow2() {
        System.out.println();
        System.out.println("Powers of 2");
        System.out.println("===========");

        // There should be an exact representation. 
        runPow2Test(0, "1");
        runPow2Test(1, "2");
        runPow2Test(-1, "0.5");
        runPow2Test(2, "4");
        runPow2Test(-2, "0.25");
        
        // Now the tricky bits, using as many bits as needed.
        runPow2Test(31, "2147483648");
        // The expected digits are cut short of the exact binary fraction, so this checks the
        // formatter's rounding, not the exact value.
        runPow2Test(-31, "0.0000000004656612873");

        // One more digit on the low side...
        runPow2Test(-32, "0.0000000002328306436");
        
        // ...and then we need two words instead of one.
        runPow2Test(32, "4294967296");
        // 2^-33 needs a second fraction word, giving more output digits.
        runPow2Test(-33, "0.0000000001164153218269348144");
        
        System.out.println();
    }
    

    /**
     * Test all unary operators.
     */
    @Test
    public void test11Unary() {
        System.out.println();
        System.out.println("Unary Ops");
        System.out.println("=========");
        
        for (UnaryOp op : UnaryOp.values()) {
	    	for (String v : TEST_VALUES) {
	    		// Various int & fract size combos.
	    		runOpTest(v, 2, 3, op);
	    		runOpTest(v, 3, 5, op);
	    		runOpTest(v, 5, 2, op);
	    	}
        }

        System.out.println();
    }
    

    /**
     * Test all binary operators.
     */
    @Test
    public void test12Binary() {
        System.out.println();
        System.out.println("Binary Ops");
        System.out.println("==========");
        
        for (BinaryOp op : BinaryOp.values()) {
        	// Skip MULK here.
        	if (op == BinaryOp.MULK)
        		continue;
        	
	        for (String v1 : TEST_VALUES) {
	        	for (String v2 : TEST_VALUES) {
	        		// Various int & fract size combos.
	        		runOpTest(v1, 4, 5, op, v2, 4, 5);
	        		runOpTest(v1, 7, 4, op, v2, 7, 4);
	        		runOpTest(v1, 3, 7, op, v2, 5, 4);
	        		runOpTest(v1, 7, 3, op, v2, 4, 5);
	        		runOpTest(v1, 3, 5, op, v2, 2, 4);
	        		runOpTest(v1, 6, 3, op, v2, 2, 5);
	        		runOpTest(v1, 5, 4, op, v2, 6, 4);
	        	}
	        }
	    }
        
        System.out.println();
    }


    /**
     * Test all binary operators with integer arg.
     */
    @Test
    public void test14BinaryInt() {
        System.out.println();
        System.out.println("Binary Ops with Int Arg");
        System.out.println("=======================");
        
        for (BinaryOp op : BinaryOp.values()) {
	        for (String v1 : TEST_VALUES) {
	        	for (String v2 : TEST_VALUES) {
	        		// Various int & fract size combos.
	        		runOpTest(v1, 2, 3, op, Double.valueOf(v2).intValue());
	        		runOpTest(v1, 4, 3, op, Double.valueOf(v2).intValue());
	        		runOpTest(v1, 3, 5, op, Double.valueOf(v2).intValue());
	        	}
	        }
	    }
        
        System.out.println();
    }


    /**
     * Test all binary operators with double arg.
     */
    @Test
    public void test15BinaryDouble() {
        System.out.println();
        System.out.println("Binary Ops with Double Arg");
        System.out.println("==========================");
        
        for (BinaryOp op : BinaryOp.values()) {
	        for (String v1 : TEST_VALUES) {
	        	for (String v2 : TEST_VALUES) {
	        		// Various int & fract size combos.
	        		runOpTest(v1, 4, 6, op, Double.valueOf(v2).doubleValue());
	        		runOpTest(v1, 5, 3, op, Double.valueOf(v2).doubleValue());
	        		runOpTest(v1, 3, 5, op, Double.valueOf(v2).doubleValue());
	        	}
	        }
	    }
        
        System.out.println();
    }


    /**
     * Test binary operators on ginormous fixed points.
     */
    @Test
    public void test16BinaryHuge() {
        System.out.println();
        System.out.println("Binary Ops on Huge");
        System.out.println("==================");
        
        for (BinaryOp op : BinaryOp.values()) {
        	// Skip MULK here.
        	if (op == BinaryOp.MULK)
        		continue;

	        // New random operands for each op, so the ops see different data.
	        final Fixed p1 = Fixed.random(3240);
	        final Fixed p2 = Fixed.random(3240);
	        // Sizes are taken from the random values so the reparsed strings hold them fully.
	        runOpTest(p1.toString(), 
	        	p1.getAvailableIntegerWords(), p1.getAvailableFractionWords(), 
	        	op, 
	        	p2.toString(),
	        	p2.getAvailableIntegerWords(), p2.getAvailableFractionWords());
	    }
        
        System.out.println();
    }


    /**
     * Test values at the limit of the range.
     */
    @Test
    public void test17Limits() {
        System.out.println();
        System.out.println("Limit Tests");
        System.out.println("===========");
        
        runLimitTest();
        
        System.out.println();
    }
    

    // ******************************************************************** //
    // Benchmark Tests.
    // ******************************************************************** //
    
    /**
     * Test calculation of Mandelbrot values.
     */
    @Test
    public void test21Mandel() {
        System.out.println();
        System.out.println("Mandelbrot");
        System.out.println("==========");
        runMandelTest();
        System.out.println();
    }


    // ******************************************************************** //
    // Regression Tests.
    // ******************************************************************** //

    /**
     * Regression test for a signed low word.
     */
    private void regressSlw() {
        System.out.printf("\nSigned Low Word\n");
        // The test data holds a low word with its top bit set, as a negative int.
        int[] rdata = new int[] {
            0, 0,
            0, 0,
            0, 0,
            0, -544705510,
            278637826, 253486211,
            -496613300, 1695406294,
            273999815, -1366966271,
            454075581, 264762708
        };
        
    	// The data is given as int words, with the true flag set as the data shows.
    	final Fixed r = new Fixed(8, 8, rdata, true);
        System.out.printf("    r  = %s:\n", r.toDebugString());

        final Fixed s = r.add(1);
        System.out.printf("    +1 = %s:\n", s.toDebugString());

        // Adding 1 must change the value by exactly 1 within 1e-9, whatever the sign of the low
        // word.
        Assert.assertEquals("SLW", r.doubleValue() + 1, s.doubleValue(), 1.0e-9);
        
        System.out.println();
    }


    /**
     * Regression test for tiny division.
     */
    private void regressTinyDiv() {
        System.out.printf("\nTiny Div\n");
        int[] aData = new int[] {
            0, 0,
            0, 0,
            0, 0,
            0, 0,
            0, 0,
            0, 0,
            0, 0,
            0, 0,
            0, 0,
            0, 0,
            0, 0,
            0, 0,
            0, 0,
            0, 0,
            0, 0,
            0, 0,
            22045, -122542182
        };
        
    	// The value is only in the last words; the true flag applies to aData.
    	final Fixed a = new Fixed(16, 18, aData, true);

        int[] bData = new int[] {
            0, 0,
            0, 0,
            0, 0,
            0, 0,
            0, 0,
            0, 0,
            0, 0,
            0, 0,
            0, 0,
            0, 0,
            0, 0,
            0, 0,
            33554432, 0,
            0, 0,
            0, 0,
            0, 0,
            0, 0
        };
        
    	// A single non-zero word in the middle of the array.
    	final Fixed b = new Fixed(16, 18, bData, false);
        
    	final Fixed r = a.divide(b);
    	
    	// For the test, use BigDecimal for safety.
    	final MathContext mc = new MathContext(12, RoundingMode.HALF_EVEN);
    	BigDecimal bdA = new BigDecimal(a.toString());
    	BigDecimal bdB = new BigDecimal(b.toString());
    	BigDecimal bdAB = bdA.divide(bdB, mc);

        Assert.assertEquals("TinyDiv", bdAB.doubleValue(), r.doubleValue(), 1.0e-9);
        
        System.out.println();
    }


    /**
     * Regression test for short division.
     */
    private void regressShortDiv() {
        // One integer word and one fraction word.
        System.out.printf("\nShort Div\n");
        // Two words, as the comment above shows: one integer and one fraction word.
        int[] a1Data = new int[] {
            0, 534766
        };
        
    	final Fixed a1 = new Fixed(1, 1, a1Data, false);
        System.out.printf("    a1 = %s = %s\n", 
        	a1.toString(), a1.toDebugString());

        int[] b1Data = new int[] {
            0, 2153
        };
        
    	final Fixed b1 = new Fixed(1, 1, b1Data, false);
        System.out.printf("  / b1 = %s = %s\n", 
        	b1.toString(), b1.toDebugString());
        
    	// The divisor has a small fraction part, so the quotient is large relative to both
    	// operands.
    	final Fixed r1 = a1.divide(b1);
    	System.out.printf("  = r1 = %s = %s\n", 
        	r1.toString(), r1.toDebugString());

    	// For the test, use BigDecimal for safety.
    	BigDecimal bdAB1 = new BigDecimal("248.381792847189967487227124941941");
        Assert.assertEquals("ShortDiv1", bdAB1.doubleValue(), r1.doubleValue(), 1.0e-9);

        // ...and the same with two integer and two fraction words.
        int[] a2Data = new int[] {
            0, 0,
            0, 534766
        };
        
    	// The same value at two integer and two fraction words must give the same quotient.
    	final Fixed a2 = new Fixed(2, 2, a2Data, false);
        System.out.printf("    a2 = %s = %s\n", 
        	a2.toString(), a2.toDebugString());

        int[] b2Data = new int[] {
            0, 0,
            0, 2153
        };
        
    	final Fixed b2 = new Fixed(2, 2, b2Data, false);
        System.out.printf("  / b2 = %s = %s\n", 
        	b2.toString(), b2.toDebugString());
        
    	final Fixed r2 = a2.divide(b2);
    	System.out.printf("  = r2 = %s = %s\n", 
        	r2.toString(), r2.toDebugString());

    	// For the test, use BigDecimal for safety.
    	BigDecimal bdAB2 = new BigDecimal("248.381792847189967487227124941941");
        // The same expected value as at one word each.
        Assert.assertEquals("ShortDiv2", bdAB2.doubleValue(), r2.doubleValue(), 1.0e-9);

        System.out.println();
    }


    /**
     * Run the regression tests.
     */
    @Test
    public void testRegressions() {
        System.out.println();
        System.out.println("Regressions");
        System.out.println("===========");

        // All three regressions run as one test, so the first failure skips the rest.
        regressSlw();
        regressTinyDiv();
        regressShortDiv();
    }
    
}
