/*
 * Cross-checks the double-double and quad-double real types against BigDecimal reference
 * arithmetic. Two enums bundle each operation as overloads for BigDecimal, DdReal and QdReal, so
 * one run method can push the same decimal-string inputs from a shared case table through all
 * three types. checkExt then rounds reference and actual to the extended type's digit count, less
 * a tolerance, and asserts they match. Formatting tests only print; math tests assert; a
 * Mandelbrot run iterates z = z^2 + c in immutable and mutable forms to expose accumulated error.
 * Numeric prefixes on test names, with name-ascending order, run formatting, then unary, binary
 * and Mandelbrot tests.
 */
package org.evmelin.test.extmath;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

import org.evmelin.extmath.DdMutaReal;
import org.evmelin.extmath.DdReal;
import org.evmelin.extmath.ExtReal;
import org.evmelin.extmath.QdMutaReal;
import org.evmelin.extmath.QdReal;
import org.junit.Assert;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Run sanity tests on extended precision libraries.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExtRealTests {

	// ******************************************************************** //
	// Operation Types.
	// ******************************************************************** //
	
	/**
	 * Test operations encapsulated as an abstract type.
	 */
	private static enum BinaryOp {
		/**
		 * Each constant overrides all six abstract overloads, so the run methods can call op on
		 * any of the three types with either a same-type or a double second operand without
		 * branching on the operation.
		 */
		ADD("+") {
			BigDecimal op(BigDecimal v1, double v2) {
				// new BigDecimal(double) takes the exact binary value of the double, so the
				// reference sees the same operand the DdReal and QdReal overloads receive.
				// Addition and subtraction need no MathContext because BigDecimal add and subtract
				// are exact.
				return v1.add(new BigDecimal(v2));
			}
			DdReal op(DdReal v1, double v2) {
				return v1.add(v2);
			}
			QdReal op(QdReal v1, double v2) {
				return v1.add(v2);
			}
			BigDecimal op(BigDecimal v1, BigDecimal v2) {
				return v1.add(v2);
			}
			DdReal op(DdReal v1, DdReal v2) {
				return v1.add(v2);
			}
			QdReal op(QdReal v1, QdReal v2) {
				return v1.add(v2);
			}
		},
		SUB("-") {
			BigDecimal op(BigDecimal v1, double v2) {
				return v1.subtract(new BigDecimal(v2));
			}
			DdReal op(DdReal v1, double v2) {
				return v1.subtract(v2);
			}
			QdReal op(QdReal v1, double v2) {
				return v1.subtract(v2);
			}
			BigDecimal op(BigDecimal v1, BigDecimal v2) {
				return v1.subtract(v2);
			}
			DdReal op(DdReal v1, DdReal v2) {
				return v1.subtract(v2);
			}
			QdReal op(QdReal v1, QdReal v2) {
				return v1.subtract(v2);
			}
		},
		/**
		 * Multiplication is rounded to 62 significant digits, HALF_EVEN. That is at least as many
		 * digits as checkExt ever compares (at most 60), so reference rounding stays below the
		 * compared precision.
		 */
		MUL("*") {
			BigDecimal op(BigDecimal v1, double v2) {
				final int digits = 62;
				MathContext mc = new MathContext(digits,
											 RoundingMode.HALF_EVEN);
				return v1.multiply(new BigDecimal(v2), mc);
			}
			DdReal op(DdReal v1, double v2) {
				return v1.multiply(v2);
			}
			QdReal op(QdReal v1, double v2) {
				return v1.multiply(v2);
			}
			BigDecimal op(BigDecimal v1, BigDecimal v2) {
				final int digits = 62;
				MathContext mc = new MathContext(digits,
											 RoundingMode.HALF_EVEN);
				return v1.multiply(v2, mc);
			}
			DdReal op(DdReal v1, DdReal v2) {
				return v1.multiply(v2);
			}
			QdReal op(QdReal v1, QdReal v2) {
				return v1.multiply(v2);
			}
		},

		/**
		 * Division must pass a MathContext: a quotient such as 1/3 has no finite decimal
		 * expansion, and an unbounded divide would throw. Division by zero is filtered out by the
		 * run methods before this is reached.
		 */
		DIV("/") {
			BigDecimal op(BigDecimal v1, double v2) {
				final int digits = 62;
				MathContext mc = new MathContext(digits,
											 RoundingMode.HALF_EVEN);
				return v1.divide(new BigDecimal(v2), mc);
			}
			DdReal op(DdReal v1, double v2) {
				return v1.divide(v2);
			}
			QdReal op(QdReal v1, double v2) {
				return v1.divide(v2);
			}
			BigDecimal op(BigDecimal v1, BigDecimal v2) {
				final int digits = 62;
				MathContext mc = new MathContext(digits,
											 RoundingMode.HALF_EVEN);
				return v1.divide(v2, mc);
			}
			DdReal op(DdReal v1, DdReal v2) {
				return v1.divide(v2);
			}
			QdReal op(QdReal v1, QdReal v2) {
				return v1.divide(v2);
			}
		};

		/**
		 * The symbol is used only to print the expression being tested, e.g. "42 / 1.25".
		 */
		BinaryOp(String sym) {
			this.symbol = sym;
		}

		abstract BigDecimal op(BigDecimal v1, double v2);
		abstract DdReal op(DdReal v1, double v2);
		abstract QdReal op(QdReal v1, double v2);
		abstract BigDecimal op(BigDecimal v1, BigDecimal v2);
		abstract DdReal op(DdReal v1, DdReal v2);
		abstract QdReal op(QdReal v1, QdReal v2);
		/**
		 * Set once per constant by the constructor; read by the run methods when printing.
		 */
		private final String symbol;
	}


	/**
	 * Test operations encapsulated as an abstract type.
	 */
	private static enum UnaryOp {
		/**
		 * Each constant supplies one overload per number type, so runOpTest can apply the same
		 * operation to the reference value and to both extended values.
		 */
		NEGATE("negate") {
			BigDecimal op(BigDecimal v1) {
				return v1.negate();
			}
			DdReal op(DdReal v1) {
				return v1.negate();
			}
			QdReal op(QdReal v1) {
				return v1.negate();
			}
		},

		/**
		 * The reference reciprocal is 1 divided by the value, rounded to 62 digits. A zero input
		 * is skipped by runOpTest before this point.
		 */
		INVERT("invert") {
			BigDecimal op(BigDecimal v1) {
				final int digits = 62;
				MathContext mc = new MathContext(digits,
											 RoundingMode.HALF_EVEN);
				return BigDecimal.ONE.divide(v1, mc);
			}
			DdReal op(DdReal v1) {
				return v1.invert();
			}
			QdReal op(QdReal v1) {
				return v1.invert();
			}
		},

		/**
		 * setScale(0, HALF_DOWN) rounds to an integer and sends exact halves toward zero, e.g.
		 * 42.64567 gives 43, 42.5 gives 42 and -43.5 gives -43.
		 */
		RINT("rint") {
			BigDecimal op(BigDecimal v1) {
				return v1.setScale(0, RoundingMode.HALF_DOWN);
			}
			DdReal op(DdReal v1) {
				return v1.rint();
			}
			QdReal op(QdReal v1) {
				return v1.rint();
			}
		},

		/**
		 * RoundingMode.FLOOR rounds toward negative infinity, so -42.34567 becomes -43 while
		 * 42.34567 becomes 42.
		 */
		FLOOR("floor") {
			BigDecimal op(BigDecimal v1) {
				return v1.setScale(0, RoundingMode.FLOOR);
			}
			DdReal op(DdReal v1) {
				return v1.floor();
			}
			QdReal op(QdReal v1) {
				return v1.floor();
			}
		},

		/**
		 * RoundingMode.CEILING rounds toward positive infinity, so -42.34567 becomes -42 while
		 * 42.34567 becomes 43.
		 */
		CEIL("ceil") {
			BigDecimal op(BigDecimal v1) {
				return v1.setScale(0, RoundingMode.CEILING);
			}
			DdReal op(DdReal v1) {
				return v1.ceil();
			}
			QdReal op(QdReal v1) {
				return v1.ceil();
			}
		},

		/**
		 * Squaring is a rounded multiply of the value by itself, so it matches the MUL reference
		 * at the same 62 digits.
		 */
		SQR("sqr") {
			BigDecimal op(BigDecimal v1) {
				final int digits = 62;
				MathContext mc = new MathContext(digits,
											 RoundingMode.HALF_EVEN);
				return v1.multiply(v1, mc);
			}
			DdReal op(DdReal v1) {
				return v1.sqr();
			}
			QdReal op(QdReal v1) {
				return v1.sqr();
			}
		},

		/**
		 * BigDecimal has no square root here, so the class's Newton-iteration sqrt is used.
		 * Negative inputs are skipped by runOpTest before this point.
		 */
		SQRT("sqrt") {
			BigDecimal op(BigDecimal v1) {
				final int digits = 62;
				MathContext mc = new MathContext(digits,
											 RoundingMode.HALF_EVEN);
				return ExtRealTests.sqrt(v1, mc);
			}
			DdReal op(DdReal v1) {
				return v1.sqrt();
			}
			QdReal op(QdReal v1) {
				return v1.sqrt();
			}
		};

		UnaryOp(String sym) {
			this.symbol = sym;
		}

		abstract BigDecimal op(BigDecimal v1);
		abstract DdReal op(DdReal v1);
		abstract QdReal op(QdReal v1);
		private final String symbol;
	}


	/**
	 * Formatting test cases.
	 */
	private static final class FmtTest {
		/**
		 * Holds a label and the decimal string to parse; runFmtTest prints the label and the
		 * formatted outputs.
		 */
		FmtTest(String name, String val, String exp) {
			this.testName = name;
			this.value = val;
			this.expect = exp;
		}

		final String testName;
		final String value;
		final String expect;
	}

	
	/**
	 * Formatting test cases.
	 */
	private static final FmtTest[] FORMAT_TESTS = {
		new FmtTest("Zero",          "0",                  "0"),
		new FmtTest("Int",          "42",                 "42"),
		new FmtTest("SFrac",     "1.25",               "1.25"),
		new FmtTest("Frac",     "42.34567",           "42.34567"),
		new FmtTest("Hlf F1",   "42.5",               "42.5"),
		new FmtTest("Hlf F2",   "43.5",               "43.5"),
		new FmtTest("Hi F",     "42.64567",           "42.64567"),
		new FmtTest("Big Frac", "42.345678657324",    "42.345678657324"),
		new FmtTest("BBF",      "4564578.1231436",    "4564578.1231436"),

		new FmtTest("Int-",         "-42",                "-42"),
		new FmtTest("SFrac-",    "-1.25",              "-1.25"),
		new FmtTest("Frac-",    "-42.34567",          "-42.34567"),
		new FmtTest("Hlf F1-",  "-42.5",              "-42.5"),
		new FmtTest("Hlf F2-",  "-43.5",              "-43.5"),
		new FmtTest("Hi F-",    "-42.64567",          "-42.64567"),
		new FmtTest("Big Frac-", "-42.345678657324",   "-42.345678657324"),
		new FmtTest("BBF-",      "-4564578.1231436",   "-4564578.1231436"),
	};
		

	/**
	 * Math operation test cases.
	 */
	private static final class MathTest {
		/**
		 * A label and two decimal-string operands. Unary tests use only value1; binary tests use
		 * both, and runOpDoubleTest parses value2 as a double.
		 */
		MathTest(String name, String val1, String val2) {
			this.testName = name;
			this.value1 = val1;
			this.value2 = val2;
		}
		final String testName;
		final String value1;
		final String value2;
	}

	
	/**
	 * Math operation test cases.
	 */
	private static final MathTest[] TEST_CASES = {
		new MathTest("Zero",      "0",                  "0"),

		new MathTest("Int x 0",      "42",                 "0"),
		new MathTest("SFrac x 0",    "1.25",               "0"),
		new MathTest("Frac x 0",     "42.34567",           "0"),
		new MathTest("Hlf F1 x 0",   "42.5",               "0"),
		new MathTest("Hlf F2 x 0",   "43.5",               "0"),
		new MathTest("Hi F x 0",     "42.64567",           "0"),
		new MathTest("Big Frac",    "42.345678657324",    "0"),

		new MathTest("BF Int",       "42.345678657324",    "42"),
		new MathTest("F x BF",      "42.345678657324",    "4564578.1231436"),
		new MathTest("BF x F",      "4564578.1231436",    "42.345678657324"),

		new MathTest("0 x Frac",    "0",                  "42.345678657324"),


		new MathTest("Int- x 0",         "-42",                "0"),
		new MathTest("SFrac- x 0",    "-1.25",              "0"),
		new MathTest("Frac- x 0",    "-42.34567",          "0"),
		new MathTest("Hlf F1- x 0",  "-42.5",              "0"),
		new MathTest("Hlf F2- x 0",  "-43.5",              "0"),
		new MathTest("Hi F- x 0",    "-42.64567",          "0"),
		new MathTest("Big Frac-", "-42.345678657324",   "0"),

		new MathTest("BF- Int",      "-42.345678657324",   "42"),
		new MathTest("F- x BF",     "-42.345678657324",   "4564578.1231436"),
		new MathTest("BF- x F",      "-4564578.1231436",   "42.345678657324"),

		new MathTest("BF Int-",       "42.345678657324",    "-42"),
		new MathTest("F x BF-",      "42.345678657324",    "-4564578.1231436"),
		new MathTest("BF x F-",      "4564578.1231436",    "-42.345678657324"),

		new MathTest("0 x Frac-",    "0",                  "-42.345678657324"),
	};
		

	// ******************************************************************** //
	// Formatting Test Run Engine.
	// ******************************************************************** //

	/**
	 * Run a formatting test.
	 * 
	 * @param	t			The test to run.
	 * @param	sci			Whether to use scientific format.
	 */
	private void runFmtTest(FmtTest t, boolean sci) {
		// Formatting runs only print their output and assert nothing, so they fail only if parsing
		// or formatting throws.
		String msg = "Fmt " + t.testName + " " + (sci ? "sci" : "fxd");
		System.out.printf("%s:\n", msg);
		System.out.println("    " + t.value);

		// Run the tests.
		DdReal dd1 = DdReal.valueOf(t.value);
		// DdReal is formatted to 31 digits and QdReal to 62.
		String dds = sci ? dd1.toSciString(32 - 1)
						  : dd1.toString(32 - 1);
		System.out.printf(".. DD: %s -> %s\n", t.value, dds);

		QdReal qd1 = QdReal.valueOf(t.value);
		String qds = sci ? qd1.toSciString(64 - 2)
						  : qd1.toString(64 - 2);
		System.out.printf(".. QD: %s -> %s\n", t.value, qds);
		
		System.out.printf("\n");
	}

	
	// ******************************************************************** //
	// Math Test Run Engine.
	// ******************************************************************** //

	/**
	 * Run a test for a unary operator.
	 * 
	 * @param	t			The test to run.
	 * @param	op			The operator to test.
	 */
	private void runOpTest(MathTest t, UnaryOp op) {
		// The message prefixes every assertion, e.g. "SQRT Frac- x 0: QD res", so a failure names
		// the operation, the case and the checked value.
		String msg = op.name() + " " + t.testName;

		// Run the tests.
		System.out.printf("%s:\n", msg);
		System.out.println("    " + op.symbol + " " + t.value1);

		// The skip tests the literal string "0", and that is the only zero spelling in TEST_CASES.
		// Inverting zero would throw in the BigDecimal divide.
		if (op == UnaryOp.INVERT && t.value1.equals("0")) {
			System.out.printf("Div by 0 skipped\n\n");
			return;
		}
		BigDecimal bd1 = new BigDecimal(t.value1);
		// The sign test uses the parsed BigDecimal, so every negative case is skipped for SQRT,
		// e.g. -42.34567.
		if (op == UnaryOp.SQRT && bd1.signum() < 0) {
			System.out.printf("Sqrt of negative skipped\n\n");
			return;
		}
		BigDecimal bdr = op.op(bd1);
		System.out.printf(".. BD: %s %s = %s\n", op.symbol, bd1, bdr);

		DdReal dd1 = DdReal.valueOf(t.value1);
		DdReal ddr = op.op(dd1);
		System.out.printf(".. DD: %s %s = %s\n", op.symbol, dd1, ddr);

		QdReal qd1 = QdReal.valueOf(t.value1);
		QdReal qdr = op.op(qd1);
		System.out.printf(".. QD: %s %s = %s\n", op.symbol, qd1, qdr);

		// Sanity check: we can compare against BigDecimal.
		checkExt(msg + ": DD v1", bd1, dd1, 2);
		checkExt(msg + ": DD res", bdr, ddr, 2);
		// A second, coarser check through doubleValue with an absolute delta of 2^-50 (about
		// 8.9e-16). It tests the double conversion of each type rather than its extra digits.
		Assert.assertEquals(msg + ": DD v1", bd1.doubleValue(), dd1.doubleValue(),
												Math.pow(2, -50));
		Assert.assertEquals(msg + ": DD res", bdr.doubleValue(), ddr.doubleValue(),
												Math.pow(2, -50));

		checkExt(msg + ": QD v1", bd1, qd1, 2);
		checkExt(msg + ": QD res", bdr, qdr, 2);
		Assert.assertEquals(msg + ": QD v1", bd1.doubleValue(), qd1.doubleValue(),
												Math.pow(2, -50));
		Assert.assertEquals(msg + ": QD res", bdr.doubleValue(), qdr.doubleValue(),
												Math.pow(2, -50));
		
		System.out.printf("\n");
	}

	
	/**
	 * Run a test for a binary operator.
	 * 
	 * @param	t			The test to run.
	 * @param	op			The operator to test.
	 */
	private void runOpTest(MathTest t, BinaryOp op) {
		String msg = op.name() + " " + t.testName;

		// Run the tests.
		System.out.printf("%s:\n", msg);
		System.out.println("    " + t.value1 + " " + op.symbol + " " + t.value2);

		// Only the divisor is tested, and only as the literal "0"; "0 x Frac" divides 0 by a
		// nonzero value and is still run.
		if (op == BinaryOp.DIV && t.value2.equals("0")) {
			System.out.printf("Div by 0 skipped\n\n");
			return;
		}
		BigDecimal bd1 = new BigDecimal(t.value1);
		BigDecimal bd2 = new BigDecimal(t.value2);
		// The reference result uses the same op overload family, so MUL and DIV are rounded to 62
		// digits and ADD and SUB are exact.
		BigDecimal bdr = op.op(bd1, bd2);
		System.out.printf(".. BD: %s %s %s = %s\n", bd1, op.symbol, bd2, bdr);

		DdReal dd1 = DdReal.valueOf(t.value1);
		DdReal dd2 = DdReal.valueOf(t.value2);
		DdReal ddr = op.op(dd1, dd2);
		System.out.printf(".. DD: %s %s %s = %s\n", dd1, op.symbol, dd2, ddr);

		QdReal qd1 = QdReal.valueOf(t.value1);
		QdReal qd2 = QdReal.valueOf(t.value2);
		QdReal qdr = op.op(qd1, qd2);
		System.out.printf(".. QD: %s %s %s = %s\n", qd1, op.symbol, qd2, qdr);

		// Sanity check: we can compare against BigDecimal.
		checkExt(msg + ": DD v1", bd1, dd1, 2);
		checkExt(msg + ": DD v2", bd2, dd2, 2);
		checkExt(msg + ": DD res", bdr, ddr, 2);
		Assert.assertEquals(msg + ": DD v1", bd1.doubleValue(), dd1.doubleValue(),
												Math.pow(2, -50));
		Assert.assertEquals(msg + ": DD v2", bd2.doubleValue(), dd2.doubleValue(),
												Math.pow(2, -50));
		Assert.assertEquals(msg + ": DD res", bdr.doubleValue(), ddr.doubleValue(),
												Math.pow(2, -50));

		checkExt(msg + ": QD v1", bd1, qd1, 2);
		checkExt(msg + ": QD v2", bd2, qd2, 2);
		checkExt(msg + ": QD res", bdr, qdr, 2);
		Assert.assertEquals(msg + ": QD v1", bd1.doubleValue(), qd1.doubleValue(),
												Math.pow(2, -50));
		Assert.assertEquals(msg + ": QD v2", bd2.doubleValue(), qd2.doubleValue(),
												Math.pow(2, -50));
		Assert.assertEquals(msg + ": QD res", bdr.doubleValue(), qdr.doubleValue(),
												Math.pow(2, -50));
		
		System.out.printf("\n");
	}

	
	/**
	 * Run a test for a binary operator with a double arg.
	 * 
	 * @param	t			The test to run.
	 * @param	op			The operator to test.
	 */
	private void runOpDoubleTest(MathTest t, BinaryOp op) {
		String msg = op.name() + " " + t.testName;

		// Run the tests.
		System.out.printf("%s:\n", msg);
		System.out.println("    " + t.value1 + " " + op.symbol + " " + t.value2);

		if (op == BinaryOp.DIV && t.value2.equals("0")) {
			System.out.printf("Div by 0 skipped\n\n");
			return;
		}
		// The second operand is parsed once to the nearest double, and that single double is
		// passed to all three overloads. All three types therefore operate on the same binary
		// value rather than on the decimal string.
		double d2 = Double.valueOf(t.value2);
		BigDecimal bd1 = new BigDecimal(t.value1);
		// Here bdr is the exact binary value of d2 combined with bd1, so the reference carries the
		// double's own representation error, as DdReal and QdReal do.
		BigDecimal bdr = op.op(bd1, d2);
		System.out.printf(".. BD: %s %s %s = %s\n", bd1, op.symbol, d2, bdr);

		DdReal dd1 = DdReal.valueOf(t.value1);
		DdReal ddr = op.op(dd1, d2);
		System.out.printf(".. DD: %s %s %s = %s\n", dd1, op.symbol, d2, ddr);

		QdReal qd1 = QdReal.valueOf(t.value1);
		QdReal qdr = op.op(qd1, d2);
		System.out.printf(".. QD: %s %s %s = %s\n", qd1, op.symbol, d2, qdr);

		// Sanity check: we can compare against BigDecimal.
		checkExt(msg + ": DD v1", bd1, dd1, 2);
		checkExt(msg + ": DD res", bdr, ddr, 2);
		Assert.assertEquals(msg + ": DD v1", bd1.doubleValue(), dd1.doubleValue(),
												Math.pow(2, -50));
		Assert.assertEquals(msg + ": DD res", bdr.doubleValue(), ddr.doubleValue(),
												Math.pow(2, -50));

		checkExt(msg + ": QD v1", bd1, qd1, 2);
		checkExt(msg + ": QD res", bdr, qdr, 2);
		Assert.assertEquals(msg + ": QD v1", bd1.doubleValue(), qd1.doubleValue(),
												Math.pow(2, -50));
		Assert.assertEquals(msg + ": QD res", bdr.doubleValue(), qdr.doubleValue(),
												Math.pow(2, -50));
		
		System.out.printf("\n");
	}

	
	// ******************************************************************** //
	// Sqrt for BigDecimal.
	// ******************************************************************** //

	/**
	 * Calculate the square root of the given BigDecimal to full precision,
	 * by Newton iteration.
	 * 
	 * @param	a		The number to find the root of.
	 * @param	mc		The precision to calculate to.
	 * @return			The square root.
	 */
	private static BigDecimal sqrt(BigDecimal a, MathContext mc) {
	   // x0 starts at ZERO so the loop runs at least once unless the double estimate is itself
	   // zero. For a = 0, Math.sqrt gives 0.0, new BigDecimal(0.0) equals ZERO, and the loop is
	   // skipped, which avoids dividing by zero.
	   BigDecimal x0 = BigDecimal.ZERO;
	   // A double estimate is already correct to about 16 digits, so Newton's method, which
	   // roughly doubles the correct digits on each step, reaches 62 digits in a few passes.
	   BigDecimal x1 = new BigDecimal( Math.sqrt(a.doubleValue()) );

	   // BigDecimal.equals compares scale as well as value, so the loop stops only when an iterate
	   // is reproduced exactly at the context's rounding. Both iterates are rounded to mc each
	   // pass, so for a = 2 they settle on the same 62-digit value.
	   while ( !x0.equals(x1) ) {
		  x0 = x1;
		  // Each step computes x1 = (a / x0 + x0) / 2, the Newton update for x^2 = a, with both
		  // divisions rounded to mc.
		  x1 = a.divide( x0, mc );
		  x1 = x1.add(x0);
		  x1 = x1.divide(BD_TWO, mc );
	   }

	   return x1;
	}


	// ******************************************************************** //
	// Mandelbrot Test Engine.
	// ******************************************************************** //

	private static final BigDecimal BD_TWO = new BigDecimal(2);

	/**
	 * Immutable constants used as the left factor in 2*zx*zy, so no new 2 is built on each
	 * iteration.
	 */
	private static final DdReal DD_TWO = new DdReal(2);

	private static final QdReal QD_TWO = new QdReal(2);


	/**
	 * Run a Mandelbrot test.  This method iterates z = z^2 + c for the
	 * given number of loops, using four different extended number
	 * representations. The results are checked against the BigDecimal value.
	 * 
	 * @param	xstr		X coord to start at.
	 * @param	ystr		Y coord to start at.
	 * @param	loops		Number of loops to do.
	 */
	private void runMandelTest(String xstr, String ystr, int loops) {
		// Each number type runs the same recurrence from the same decimal start point; after the
		// loop every extended result is compared with the BigDecimal one.
		System.out.printf("Mandel test: %d loops:\n", loops);
		String msg = "Mandel " + loops;

		// Work out the math context we'll run with.
		final int digits = 70;
		// The reference runs at 70 digits, above the 57 digits compared for QD, so its own
		// rounding over the iterations does not decide the comparison.
		MathContext mc = new MathContext(digits, RoundingMode.HALF_EVEN);

		// Convert them to the various types.
		BigDecimal bdCx = new BigDecimal(xstr, mc);
		// Parsing with mc rounds the start strings to 70 digits; they have fewer digits, so the
		// reference starts from the exact decimal values.
		BigDecimal bdCy = new BigDecimal(ystr, mc);
		
		DdReal ddCx = DdReal.valueOf(xstr);
		DdReal ddCy = DdReal.valueOf(ystr);
		DdMutaReal ddMCx = DdMutaReal.valueOf(xstr);
		DdMutaReal ddMCy = DdMutaReal.valueOf(ystr);
		
		QdReal qdCx = QdReal.valueOf(xstr);
		QdReal qdCy = QdReal.valueOf(ystr);
		QdMutaReal qdMCx = QdMutaReal.valueOf(xstr);
		QdMutaReal qdMCy = QdMutaReal.valueOf(ystr);

		// Initialise the iteration values.
		BigDecimal bdZx = bdCx;
		BigDecimal bdZy = bdCy;

		DdReal ddZx = ddCx;
		DdReal ddZy = ddCy;
		// The mutable values are copied from the constants, so the in-place updates in the loop
		// leave the c values unchanged for reuse on every iteration.
		DdMutaReal ddMZx = new DdMutaReal(ddMCx);
		DdMutaReal ddMZy = new DdMutaReal(ddMCy);
		// Scratch holders for zx^2 and zy^2, created once and overwritten on each pass instead of
		// being allocated per iteration.
		DdMutaReal ddMZx2 = new DdMutaReal();
		DdMutaReal ddMZy2 = new DdMutaReal();

		QdReal qdZx = qdCx;
		QdReal qdZy = qdCy;
		QdMutaReal qdMZx = new QdMutaReal(qdMCx);
		QdMutaReal qdMZy = new QdMutaReal(qdMCy);
		QdMutaReal qdMZx2 = new QdMutaReal();
		QdMutaReal qdMZy2 = new QdMutaReal();

		// Evaluate the Mandelbrot.
		for (int i = 0; i < loops; ++i) {
			// Iterate z = z^2 + c in each number system.
			BigDecimal bdZx2 = bdZx.multiply(bdZx, mc);
			BigDecimal bdZy2 = bdZy.multiply(bdZy, mc);
			// zy must be updated before zx, because it needs the old zx. The new zx then uses the
			// squares saved beforehand, so it does not depend on the updated zy. On the first pass
			// z = c, so zy becomes 2*cx*cy + cy.
			bdZy = BD_TWO.multiply(bdZx, mc).multiply(bdZy, mc).add(bdCy, mc);
			bdZx = bdZx2.subtract(bdZy2, mc).add(bdCx, mc);
			
			DdReal ddZx2 = ddZx.sqr();
			DdReal ddZy2 = ddZy.sqr();
			// Same order as the BigDecimal step: zy first from the old zx, then zx from the
			// squares computed before either update.
			ddZy = DD_TWO.multiply(ddZx).multiply(ddZy).add(ddCy);
			ddZx = ddZx2.subtract(ddZy2).add(ddCx);

			// selfSet copies the current value into the scratch holder, then squares it in place,
			// so ddMZx itself is not yet altered.
			ddMZx2.selfSet(ddMZx).selfSqr();
			ddMZy2.selfSet(ddMZy).selfSqr();
			// ddMZy becomes zy*zx*2 + cy in place while ddMZx still holds the old x. Then ddMZx is
			// overwritten from the saved squares, matching the immutable order.
			ddMZy.selfMultiply(ddMZx).selfMultiply(2.0).selfAdd(ddMCy);
			ddMZx.selfSet(ddMZx2).selfSubtract(ddMZy2).selfAdd(ddMCx);
			
			QdReal qdZx2 = qdZx.sqr();
			QdReal qdZy2 = qdZy.sqr();
			qdZy = QD_TWO.multiply(qdZx).multiply(qdZy).add(qdCy);
			qdZx = qdZx2.subtract(qdZy2).add(qdCx);

			// Same in-place sequence as the DdMutaReal lines, so a mismatch between QD and QDM
			// points at the mutable operations rather than at the recurrence.
			qdMZx2.selfSet(qdMZx).selfSqr();
			qdMZy2.selfSet(qdMZy).selfSqr();
			qdMZy.selfMultiply(qdMZx).selfMultiply(2.0).selfAdd(qdMCy);
			qdMZx.selfSet(qdMZx2).selfSubtract(qdMZy2).selfAdd(qdMCx);
		}

		// See how close we are.
		checkExt(msg + ": DD  X", bdZx, ddZx, 5);
		checkExt(msg + ": DD  Y", bdZy, ddZy, 5);
		checkExt(msg + ": DDM X", bdZx, ddMZx, 5);
		checkExt(msg + ": DDM Y", bdZy, ddMZy, 5);
		checkExt(msg + ": QD  X", bdZx, qdZx, 5);
		checkExt(msg + ": QD  Y", bdZy, qdZy, 5);
		checkExt(msg + ": QDM X", bdZx, qdMZx, 5);
		checkExt(msg + ": QDM Y", bdZy, qdMZy, 5);
		
		System.out.printf("Done!\n");
	}


	// ******************************************************************** //
	// Assertions.
	// ******************************************************************** //

	/**
	 * Verify that a calculation value is correct.
	 * 
	 * @param	msg			Message to describe this test.
	 * @param	expected	The expected result.
	 * @param	actual		The actual result.
	 * @param	digTol		Base tolerance.
	 */
	private void checkExt(String msg, BigDecimal expected,
							ExtReal actual, int digTol) {
		// Compare to the precision of the DD or QD type, less the
		// tolerance in digits.
		int digits = actual instanceof QdReal ? 62 : 31;
		// With digTol 2 the comparison is at 60 digits for QdReal and 29 for the others.
		digits -= digTol;
		
		MathContext mc = new MathContext(digits, RoundingMode.HALF_EVEN);
		expected = expected.round(mc);
		String ev = expected.toPlainString();

		// actual.toString is asked for 10 more digits than are compared, so rounding happens once
		// here with mc and not only inside toString.
		BigDecimal abd = new BigDecimal(actual.toString(digits + 10));
		abd = abd.round(mc);
		String av = abd.toPlainString();

		// Both sides are rounded to the same digit count, so the 1e-80 threshold, far below any
		// compared digit for these magnitudes, in effect requires the rounded values to be
		// numerically equal. Differing scales, such as 42 and 42.0, still compare equal.
		boolean eq =
			abd.subtract(expected).abs().compareTo(new BigDecimal("1e-80")) < 0;
		
		// The expected and actual strings are printed only on a mismatch, just before the
		// assertion fails.
		if (!eq) {
			System.out.printf("%s: comp(%d) Exp %s\n", msg, digits, ev);
			System.out.printf("%s:       != Act %s\n", msg, av);
		}

		Assert.assertTrue(msg, eq);
	}


	// ******************************************************************** //
	// Test Cases.
	// ******************************************************************** //

    /**
     * Run formatting tests.
     */
    @Test
	public void test01FormatFixed() {
		System.out.println();

		System.out.println("Fixed-Point Format");
		System.out.println("==================");

		// All 17 format cases are printed in fixed-point form; nothing here is asserted.
		for (FmtTest t : FORMAT_TESTS)
			runFmtTest(t, false);

		System.out.println();
	}

    
    /**
     * Run formatting tests.
     */
    @Test
	public void test02FormatSci() {
		System.out.println();

		System.out.println("Scientific Format");
		System.out.println("=================");

		// The same 17 cases are printed through toSciString instead of toString.
		for (FmtTest t : FORMAT_TESTS)
			runFmtTest(t, true);

		System.out.println();
	}

    
    /**
     * Run unary math tests.
     */
    @Test
	public void test11Unary() {
		System.out.println();

		System.out.println("Unary Ops");
		System.out.println("=========");

		// Every operation is run against every case: 7 operations times 26 cases gives 182 runs.
		// INVERT of zero and SQRT of negatives are skipped inside runOpTest.
		for (UnaryOp op : UnaryOp.values())
			for (MathTest t : TEST_CASES)
				runOpTest(t, op);
		
		System.out.println();
	}

    
    /**
     * Run binary math tests.
     */
    @Test
	public void test12Binary() {
		System.out.println();

		System.out.println("Binary Ops");
		System.out.println("==========");

		// Each of the 4 operations runs against all 26 cases, with DIV by "0" skipped.
		for (BinaryOp op : BinaryOp.values())
			for (MathTest t : TEST_CASES)
				runOpTest(t, op);
		
		System.out.println();
	}

    
    /**
     * Run binary math tests.
     */
    @Test
	public void test13BinaryDouble() {
		System.out.println();

		System.out.println("Binary Ops with Double Arg");
		System.out.println("==========================");

		// Same pairs as test12Binary, but the second operand goes through the double overloads.
		for (BinaryOp op : BinaryOp.values())
			for (MathTest t : TEST_CASES)
				runOpDoubleTest(t, op);
		
		System.out.println();
	}

    
    /**
	 * Mandelbrot test values. Define the current test.
	 */
	private static final String CX = "-0.25183082967378971309100573897175";
	/**
	 * The start point c is given as decimal strings, so each number type parses it at its own
	 * precision rather than from a double.
	 */
	private static final String CY = "-0.65435682559209952388801492209211";

	// Number of loops to test.
	private static final int MANDEL_LOOPS =           1000;

    /**
     * Run a Mandelbrot iteration test.
     */
    @Test
	public void test21Mandel() {
		System.out.println();

		System.out.println("Mandelbrot");
		System.out.println("==========");

		// The single Mandelbrot run uses the fixed start point and MANDEL_LOOPS, 1000 iterations.
		runMandelTest(CX, CY, MANDEL_LOOPS);
		
		System.out.println();
	}

}
