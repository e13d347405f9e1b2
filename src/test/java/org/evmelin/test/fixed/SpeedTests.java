package org.evmelin.test.fixed;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

import org.evmelin.extmath.DdComplex;
import org.evmelin.extmath.DdMutaComplex;
import org.evmelin.extmath.DdMutaReal;
import org.evmelin.extmath.DdReal;
import org.evmelin.extmath.QdComplex;
import org.evmelin.extmath.QdMutaComplex;
import org.evmelin.extmath.QdMutaReal;
import org.evmelin.extmath.QdReal;
import org.evmelin.fixed.BaseFixed;
import org.evmelin.fixed.BdComplex;
import org.evmelin.fixed.Fixed;
import org.evmelin.fixed.FxComplex;
import org.evmelin.fixed.FxMutaComplex;
import org.evmelin.fixed.MutaFixed;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

//////////////////////////////////////////////////////////////////////////////

/**
 * Speed tests for Fixed routines.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SpeedTests {

	//////////////////////////////////////////////////////////////////////////
	// Arithmetic tests
	//

    /**
     * Arithmetic operations to be tested.
     * 
     * Encapsulates various versions of operations so we can apply them
     * generically for testing.
     */
    private enum Operator {
    	/**
    	 * Each constant implements the same operation for the double-double, quad-double and
    	 * fixed-point mutable types. The timing loops can then be generic over the operator. Every
    	 * override writes its result into v1.
    	 */
    	SET("=") {
    		@Override
    		void op(DdMutaReal v1, DdMutaReal v2) {
    			v1.selfSet(v2);
    		}
    		@Override
    		void op(QdMutaReal v1, QdMutaReal v2) {
    			v1.selfSet(v2);
    		}
    		@Override
    		void op(MutaFixed v1, BaseFixed v2) {
    			v1.selfSet(v2);
    		}
    	},
    	ADD("+") {
    		@Override
    		void op(DdMutaReal v1, DdMutaReal v2) {
    			v1.selfAdd(v2);
    		}
    		@Override
    		void op(QdMutaReal v1, QdMutaReal v2) {
    			v1.selfAdd(v2);
    		}
    		@Override
    		void op(MutaFixed v1, BaseFixed v2) {
    			v1.selfAdd(v2);
    		}
    	},
    	SUB("-") {
    		@Override
    		void op(DdMutaReal v1, DdMutaReal v2) {
    			v1.selfSubtract(v2);
    		}
    		@Override
    		void op(QdMutaReal v1, QdMutaReal v2) {
    			v1.selfSubtract(v2);
    		}
    		@Override
    		void op(MutaFixed v1, BaseFixed v2) {
    			v1.selfSubtract(v2);
    		}
    	},
    	MUL("*") {
    		@Override
    		void op(DdMutaReal v1, DdMutaReal v2) {
    			v1.selfMultiply(v2);
    		}
    		@Override
    		void op(QdMutaReal v1, QdMutaReal v2) {
    			v1.selfMultiply(v2);
    		}
    		@Override
    		void op(MutaFixed v1, BaseFixed v2) {
    			v1.selfMultiply(v2);
    		}
    	},
    	/**
    	 * For the DdMutaReal and QdMutaReal types this uses the same selfMultiply as MUL. Only the
    	 * MutaFixed row differs, calling selfMultiplyK. So in this row only the fixed-point timing
    	 * measures a different multiply.
    	 */
    	MULK("*K") {
    		@Override
    		void op(DdMutaReal v1, DdMutaReal v2) {
    			v1.selfMultiply(v2);
    		}
    		@Override
    		void op(QdMutaReal v1, QdMutaReal v2) {
    			v1.selfMultiply(v2);
    		}
    		@Override
    		void op(MutaFixed v1, BaseFixed v2) {
    			v1.selfMultiplyK(v2);
    		}
    	},
    	/**
    	 * The second argument is ignored here and the multiplier is the constant 7. It is passed
    	 * as a double (7.0) to the Dd and Qd types and as an int to MutaFixed, so each type's
    	 * scalar overload is the one timed.
    	 */
    	MULINT("*i") {
    		@Override
    		void op(DdMutaReal v1, DdMutaReal v2) {
    			v1.selfMultiply(7.0);
    		}
    		@Override
    		void op(QdMutaReal v1, QdMutaReal v2) {
    			v1.selfMultiply(7.0);
    		}
    		@Override
    		void op(MutaFixed v1, BaseFixed v2) {
    			v1.selfMultiply(7);
    		}
    	},
    	DIV("/") {
    		@Override
    		void op(DdMutaReal v1, DdMutaReal v2) {
    			v1.selfDivide(v2);
    		}
    		@Override
    		void op(QdMutaReal v1, QdMutaReal v2) {
    			v1.selfDivide(v2);
    		}
    		@Override
    		void op(MutaFixed v1, BaseFixed v2) {
    			v1.selfDivide(v2);
    		}
    	},
    	/**
    	 * Like MULINT, this ignores v2 and divides by the scalar 7, timing the scalar divide path
    	 * rather than full-width division.
    	 */
    	DIVINT("/i") {
    		@Override
    		void op(DdMutaReal v1, DdMutaReal v2) {
    			v1.selfDivide(7.0);
    		}
    		@Override
    		void op(QdMutaReal v1, QdMutaReal v2) {
    			v1.selfDivide(7.0);
    		}
    		@Override
    		void op(MutaFixed v1, BaseFixed v2) {
    			v1.selfDivide(7);
    		}
    	},
    	/**
    	 * This ignores v2. Fixed-point uses its dedicated selfTimes2 while Dd and Qd multiply by
    	 * 2.0, so the rows compare different routes to the same result.
    	 */
    	DBL("*2") {
    		@Override
    		void op(DdMutaReal v1, DdMutaReal v2) {
    			v1.selfMultiply(2.0);
    		}
    		@Override
    		void op(QdMutaReal v1, QdMutaReal v2) {
    			v1.selfMultiply(2.0);
    		}
    		@Override
    		void op(MutaFixed v1, BaseFixed v2) {
    			v1.selfTimes2();
    		}
    	},
    	/**
    	 * This ignores v2, so both op calls in the timing loop square r twice in a row.
    	 */
    	SQR("^2") {
    		@Override
    		void op(DdMutaReal v1, DdMutaReal v2) {
    			v1.selfSqr();
    		}
    		@Override
    		void op(QdMutaReal v1, QdMutaReal v2) {
    			v1.selfSqr();
    		}
    		@Override
    		void op(MutaFixed v1, BaseFixed v2) {
    			v1.selfSqr();
    		}
    	};

		/**
		 * The symbol is stored for each operator, but the timing output prints op.name().
		 */
		private Operator(String sym) {
			this.symbol = sym;
		}
    	
    	/** The mathematical symbol for the operation. */
    	private final String symbol;
    	
		/**
		 * Run the operator with supplied values.
		 * @param	v1		First argument and result.
		 * @param	v2		Second argument.
		 */
		abstract void op(DdMutaReal v1, DdMutaReal v2);

		/**
		 * Run the operator with supplied values.
		 * @param	v1		First argument and result.
		 * @param	v2		Second argument.
		 */
		abstract void op(QdMutaReal v1, QdMutaReal v2);
	
		/**
		 * Run the operator with supplied values.
		 * @param	v1		First argument and result.
		 * @param	v2		Second argument.
		 */
		abstract void op(MutaFixed v1, BaseFixed v2);
    };
    
	/** Number of iterations in the outer loop of the tests. */
	private static final long ARITH_LOOPS = 3000L;

	/** Number of iterations in the inner loop of the tests. */
	private static final long ARITH_ITERS = 10000L;

	/**
	 * Test the given operation, using some DdMuta test.
	 * 
	 * @param	xstr		First argument.
	 * @param	ystr		Second argument.
	 * @param	op			The operation to run.
	 * @param	loops		Number of iterations in the outer loop.
	 * @return				The time taken by the test, in ms.
	 */
	private long runArithTestDdMuta(String xstr, String ystr, Operator op,
			                        long loops) {
        // The parsed values stay unchanged for the whole run. Only the copies made inside the loop
        // are mutated.
        final DdMutaReal v1 = DdMutaReal.valueOf(xstr);
        final DdMutaReal v2 = DdMutaReal.valueOf(ystr);

        long start = System.currentTimeMillis();
        for (long i = 0; i < loops; ++i) {
            // Fresh copies are allocated once per outer iteration, not per inner iteration. The
            // allocation cost is therefore spread over ARITH_ITERS operations.
            final DdMutaReal c1 = new DdMutaReal(v1);
            final DdMutaReal c2 = new DdMutaReal(v2);
            final DdMutaReal r = new DdMutaReal(v1);
            for (int j = 0; j < ARITH_ITERS; ++j) {
                // r is reset to the first value before every pair of operations. Without this,
                // repeated MUL, SQR or DBL would let r grow or shrink without bound, and the
                // timing would no longer reflect a fixed operand size.
                r.selfSet(v1);
                // Each inner iteration applies the operator twice, first with a copy of x and then
                // with a copy of y. The reported iteration count counts inner iterations, not
                // individual operations.
                op.op(r, c1);
                op.op(r, c2);
            }
        }
        long end = System.currentTimeMillis();

        return end - start;
	}
	
	/**
	 * Test the given operation, using some QdMuta test.
	 * 
	 * @param	xstr		First argument.
	 * @param	ystr		Second argument.
	 * @param	op			The operation to run.
	 * @param	loops		Number of iterations in the outer loop.
	 * @return				The time taken by the test, in ms.
	 */
	private long runArithTestQdMuta(String xstr, String ystr, Operator op,
			                        long loops) {
        final QdMutaReal v1 = QdMutaReal.valueOf(xstr);
        final QdMutaReal v2 = QdMutaReal.valueOf(ystr);

        long start = System.currentTimeMillis();
        for (long i = 0; i < loops; ++i) {
            final QdMutaReal c1 = new QdMutaReal(v1);
            final QdMutaReal c2 = new QdMutaReal(v2);
            final QdMutaReal r = new QdMutaReal(v1);
            for (int j = 0; j < ARITH_ITERS; ++j) {
                // This follows the same reset-then-two-ops pattern as the Dd version, so the Qd
                // and Dd timings are comparable.
                r.selfSet(v1);
                op.op(r, c1);
                op.op(r, c2);
            }
        }
        long end = System.currentTimeMillis();

        return end - start;
	}

	/**
	 * Test the given operation, using some MutaFixed test.
	 * 
	 * @param	words		Length of the Fixed values, in words.
	 * @param	xstr		First argument.
	 * @param	ystr		Second argument.
	 * @param	op			The operation to run.
	 * @param	loops		Number of iterations in the outer loop.
	 * @return				The time taken by the test, in ms.
	 */
	private long runArithTestMutaFixed(int words, String xstr, String ystr,
			                           Operator op, long loops) {
        // Both operands are built with the same word count, so the timed fixed-point operations
        // always work on equal-length values.
        final MutaFixed v1 = MutaFixed.fromString(1, words, xstr);
        final MutaFixed v2 = MutaFixed.fromString(1, words, ystr);

        long start = System.currentTimeMillis();
        for (long i = 0; i < loops; ++i) {
            final MutaFixed c1 = new MutaFixed(v1);
            final MutaFixed c2 = new MutaFixed(v2);
            final MutaFixed r = new MutaFixed(v1);
            for (int j = 0; j < ARITH_ITERS; ++j) {
                // The same reset to v1 is done here, so the fixed-point runs operate on the same
                // starting values as the Qd runs they are compared against.
                r.selfSet(v1);
                op.op(r, c1);
                op.op(r, c2);
            }
        }
        long end = System.currentTimeMillis();

        return end - start;
	}

	/**
	 * Test the given operation.
	 * 
	 * @param	op			The operation to run.
	 */
	private void runArithTest(Operator op) {
		// The two operands are close to 1 (about 0.87 and 1.15). A single multiply or divide
		// starting from a reset r therefore stays in a small range.
		final String v1 = "0.866291074591957093038526191388094118155"
				        + "909720029583172231118";
		final String v2 = "1.154346419269092514382799977182928750882"
				        + "956318317401617997718";

		// Number of outer loop iterations to use for the main runs.
        final long loops = ARITH_LOOPS;
        // This is the total number of inner iterations used for the rate. For example, 3000 x
        // 10000 = 30,000,000.
        final long iters = loops * ARITH_ITERS;
		
		System.out.printf("Speed tests for %,d x %,d iterations of %s:\n",
				          loops, ARITH_ITERS, op.name());

		// First, warm up.
		runArithTestQdMuta(v1, v2, op, 10);
		
		// The short run before this is discarded. Only this run with the full loop count is timed
		// and reported.
		long qdMTime = runArithTestQdMuta(v1, v2, op, loops); 
		showArithRes("QdMutaReal", qdMTime, 0, "", iters);

		// Now run the Fixed test with 8 words.
		// First, warm up.
        runArithTestMutaFixed(8, v1, v2, op, 100);
        // The QdMutaReal time is passed as the reference. The ratio printed for MutaFixed is
        // therefore relative to quad-double on the same inputs.
        long fx8Time = runArithTestMutaFixed(8, v1, v2, op, loops);
		showArithRes("MutaFixed-QD", fx8Time, qdMTime, "QdMuta",
				     iters);
	}
	
	/**
	 * Utility: show a result.
	 * 
	 * @param	name		Name of the speed test that was made.
	 * @param	time		The time taken in ms.
	 * @param	btime		Time taken for reference comparison.
	 * @param	base		Name of the time taken for comparison.
	 * @param	iters		Number of iterations that were done in the test.
	 */
	private void showArithRes(String name, long time, long btime,
							  String base, long iters) {
		// Dividing by the time in ms and then by 1000 gives millions of iterations per second. For
		// example, 30,000,000 iterations in 1500 ms gives 30,000,000 / 1500 / 1000 = 20.0.
		final double miters = (double) iters / time / 1000.0;
		System.out.printf("    %-14s %,9d ms %,8.1f Mits/sec", name, time,
                          miters);

		if (btime != 0) {
			// A ratio above 1.0 means this run was slower than the reference. The printed gain,
			// btime - time, is positive when this run was faster.
			final double frac = (double) time / (double) btime;
			System.out.printf(" %7.2fx %-8s gain %,9d", frac, base,
                              btime - time);
		}
		System.out.println();
	}


	//////////////////////////////////////////////////////////////////////////
	// Karatsuba
	//

	/** Number of outer loop iterations to use for the main runs. */
	private static final long KARA_LOOPS = 100;

	/** Number of inner loop iterations to use for the main runs. */
	private static final long KARA_ITERS = 100;

	/**
	 * Run a test of Karatsuba performance.
	 * 
	 * @param	op			The operation to run: MUL or MULK.
	 * @param	n			Length of the Fixed values, in words.
	 * @param	loops		Number of iterations in the outer loop.
	 * @param	iters		Number of iterations in the inner loop.
	 * @return				The time taken by the test, in ms.
	 */
	private long runKTest(Operator op, int n, long loops, long iters) {
        // Reseeding with the same value makes the MUL and MULK runs for a given size draw the same
        // sequence of random operands. Their timings are then directly comparable.
        Fixed.srandom(1L);

        long start = System.currentTimeMillis();
        for (long i = 0; i < loops; ++i) {
            final Fixed v1 = Fixed.random(n);
            final Fixed v2 = Fixed.random(n);
            final MutaFixed r = new MutaFixed(v1);
            for (int j = 0; j < iters; ++j) {
                // r is reset to v2 each inner iteration, so every multiply starts from a freshly
                // generated n-word value.
                r.selfSet(v2);
                op.op(r, v1);
                op.op(r, v2);
            }
        }
        long end = System.currentTimeMillis();

        return end - start;
	}

	/**
	 * Test Karatsuba performance.
	 */
	private void runKaratsubaTest() {
		System.out.printf("Karatsuba tests for %,d x %,d iterations:\n",
				          KARA_LOOPS, KARA_ITERS);
		
		// The test range of sizes.
		for (int n = 16; n < 1024; n += 16) {
			// Scale outer iterations down with size.
			final long loops = 20000 / n;
			
			// Warm up, then test Long.
			runKTest(Operator.MUL, n, 4, 4);
			// The outer loop count comes from 20000 / n, so larger sizes run fewer loops. For
			// example, n = 16 gives 1250 loops, and n = 1008 gives 19 (integer division). Both MUL
			// and MULK use the same count for a given n.
			long lTime = runKTest(Operator.MUL, n, loops, KARA_ITERS); 
			
			// Warm up, then test Karatsuba.
			runKTest(Operator.MULK, n, 4, 4);
			long kTime = runKTest(Operator.MULK, n, loops, KARA_ITERS); 

			// Because the loop count varies with n, the total iterations shown on each line vary
			// too. Times are comparable between L and K on one line, but not between lines.
			showKaraRes(n, loops, KARA_ITERS, lTime, kTime);
		}
	}
	
	/**
	 * Utility: show a Karatsuba result.
	 * 
	 * @param	n			Length of the Fixed values, in words.
	 * @param	loops		Number of iterations in the outer loop.
	 * @param	iters		Number of iterations in the inner loop.
	 * @param	ltime		The time taken in ms with Long arithmetic.
	 * @param	ktime		The time taken in ms with Karatsuba.
	 */
	private void showKaraRes(int n, long loops, long iters,
							 long ltime, long ktime) {
		// The final figure is the Karatsuba time divided by the long-multiply time. A value below
		// 1.0 means Karatsuba was faster at that size.
		System.out.printf("    n = %5d I = %,10d L = %,7d ms K = %,7d ms " +
                          "%.1fx\n",
                          n, loops * iters, ltime, ktime,
                          (float) ktime / (float) ltime);
	}

	
	//////////////////////////////////////////////////////////////////////////
	// Mandelbrot Speed Test
	//
	
    /** Coordinates of the Mandelbrot point to test. */
    private static final String MANDEL_CX =
    		"-0.2518279016179977182928750882956318317405532862520408881136413750" +
    		'7';
    private static final String MANDEL_CY =
    		"-0.6543464192690925143681177477345651908393542995163033969050368562" +
    		'1';

    // Number of arithmetic operations per Mandelbrot iteration.
    private static final int OPS_PER_MANDEL = 7;

    // Number of iterations in the main Mandelbrot test.
    private static final int MANDEL_LOOPS = 10000000;

    // Some useful constants.
    private static final BigDecimal BD_TWO = new BigDecimal(2);
    /**
     * These constants are built once so that the immutable-type loops do not create a fresh 2 on
     * every iteration.
     */
    private static final DdReal DD_TWO = new DdReal(2);
    private static final QdReal QD_TWO = new QdReal(2);


    /**
     * Measure the speed of Double.
     * 
     * @param	xstr		Real component.
     * @param	ystr		Imaginary component.
     * @return				The time in ms.
     */
    private long runSpeedTestDouble(String xstr, String ystr) {
    	final double cx = Double.valueOf(xstr);
    	final double cy = Double.valueOf(ystr);

    	long start = System.currentTimeMillis();
        double zx = cx, zy = cy;
        for (int i = 0; i < MANDEL_LOOPS; ++i) {
        	double zx2 = zx * zx, zy2 = zy * zy;
        	// zx must still hold its old value here. The squares are taken first, and zy is
        	// updated before zx, so each step uses only the previous z.
        	zy = 2 * zx * zy + cy;
        	zx = zx2 - zy2 + cx;
        }
        long end = System.currentTimeMillis();

        return end - start;
    }
    
    /**
     * Measure the speed of BigDecimal.
     * 
     * @param	prec		Precision in digits.
     * @param	xstr		Real component.
     * @param	ystr		Imaginary component.
     * @return				The time in ms.
     */
    private long runSpeedTestBd(String xstr, String ystr, int prec) {
    	final MathContext mc = new MathContext(prec, RoundingMode.HALF_EVEN);
    	final BigDecimal cx = new BigDecimal(xstr, mc);
    	final BigDecimal cy = new BigDecimal(ystr, mc);

    	long start = System.currentTimeMillis();
        BigDecimal zx = cx, zy = cy;
        for (int i = 0; i < MANDEL_LOOPS; ++i) {
        	BigDecimal zx2 = zx.multiply(zx, mc);
        	BigDecimal zy2 = zy.multiply(zy, mc);
        	// Every intermediate result is rounded to the MathContext precision, so cost scales
        	// with prec rather than with the digit growth of exact products.
        	zy = BD_TWO.multiply(zx, mc).multiply(zy, mc).add(cy, mc);
        	zx = zx2.subtract(zy2, mc).add(cx, mc);
        }
        long end = System.currentTimeMillis();

        return end - start;
    }
    
    /**
     * Measure the speed of BdComplex.
     * 
     * @param	prec		Precision in digits.
     * @param	xstr		Real component.
     * @param	ystr		Imaginary component.
     * @return				The time in ms.
     */
    private long runSpeedTestBdComplex(String xstr, String ystr, int prec) {
    	final MathContext mc = new MathContext(prec, RoundingMode.HALF_EVEN);
    	final BigDecimal cx = new BigDecimal(xstr, mc);
    	final BigDecimal cy = new BigDecimal(ystr, mc);
    	final BdComplex c = new BdComplex(cx, cy);

    	long start = System.currentTimeMillis();
    	// z is started at c rather than at zero, so the first iteration already computes c^2 + c.
    	BdComplex z = new BdComplex(cx, cy);
        for (int i = 0; i < MANDEL_LOOPS; ++i) {
        	z = z.sqr().add(c);
        }
        long end = System.currentTimeMillis();

        return end - start;
    }
    
    /**
     * Measure the speed of DdReal.
     * 
     * @param	xstr		Real component.
     * @param	ystr		Imaginary component.
     * @return				The time in ms.
     */
    private long runSpeedTestDd(String xstr, String ystr) {
    	final DdReal cx = DdReal.valueOf(xstr);
    	final DdReal cy = DdReal.valueOf(ystr);

    	long start = System.currentTimeMillis();
        DdReal zx = cx, zy = cy;
        for (int i = 0; i < MANDEL_LOOPS; ++i) {
        	DdReal zx2 = zx.sqr(), zy2 = zy.sqr();
        	zy = DD_TWO.multiply(zx).multiply(zy).add(cy);
        	zx = zx2.subtract(zy2).add(cx);
        }
        long end = System.currentTimeMillis();

        return end - start;
    }
    
    /**
     * Measure the speed of DdMutaReal.
     * 
     * @param	xstr		Real component.
     * @param	ystr		Imaginary component.
     * @return				The time in ms.
     */
    private long runSpeedTestDdMuta(String xstr, String ystr) {
    	final DdMutaReal cx = DdMutaReal.valueOf(xstr);
    	final DdMutaReal cy = DdMutaReal.valueOf(ystr);

    	long start = System.currentTimeMillis();
        DdMutaReal zx = new DdMutaReal(cx), zy = new DdMutaReal(cy);
        DdMutaReal zx2 = new DdMutaReal(), zy2 = new DdMutaReal();
        for (int i = 0; i < MANDEL_LOOPS; ++i) {
        	// The value is copied into scratch before squaring, so zx and zy keep their old values
        	// for the cross term below.
        	zx2.selfSet(zx).selfSqr();
        	zy2.selfSet(zy).selfSqr();
        	// zy is updated while zx still holds the previous value. zx is overwritten only on the
        	// next line, from the saved squares.
        	zy.selfMultiply(zx).selfMultiply(2.0).selfAdd(cy);
        	zx.selfSet(zx2).selfSubtract(zy2).selfAdd(cx);
        }
        long end = System.currentTimeMillis();

        return end - start;
    }
    
    /**
     * Measure the speed of DdMutaComplex.
     * 
     * @param	xstr		Real component.
     * @param	ystr		Imaginary component.
     * @return				The time in ms.
     */
    private long runSpeedTestDdMutaComplex(String xstr, String ystr) {
    	final DdReal cx = DdReal.valueOf(xstr);
    	final DdReal cy = DdReal.valueOf(ystr);
    	final DdComplex c = new DdComplex(cx, cy);

    	long start = System.currentTimeMillis();
    	DdMutaComplex z = new DdMutaComplex(cx, cy);
        for (int i = 0; i < MANDEL_LOOPS; ++i) {
            // z is squared and then has c added in place. No new complex value is created per
            // iteration.
            z.selfSqr().selfAdd(c);
        }
        long end = System.currentTimeMillis();

        return end - start;
    }
    
    /**
     * Measure the speed of QdReal.
     * 
     * @param	xstr		Real component.
     * @param	ystr		Imaginary component.
     * @return				The time in ms.
     */
    private long runSpeedTestQd(String xstr, String ystr) {
    	final QdReal cx = QdReal.valueOf(xstr);
    	final QdReal cy = QdReal.valueOf(ystr);

    	long start = System.currentTimeMillis();
        QdReal zx = cx, zy = cy;
        for (int i = 0; i < MANDEL_LOOPS; ++i) {
        	QdReal zx2 = zx.sqr(), zy2 = zy.sqr();
        	zy = QD_TWO.multiply(zx).multiply(zy).add(cy);
        	zx = zx2.subtract(zy2).add(cx);
        }
        long end = System.currentTimeMillis();

        return end - start;
    }
    
    /**
     * Measure the speed of QdMutaReal.
     * 
     * @param	xstr		Real component.
     * @param	ystr		Imaginary component.
     * @return				The time in ms.
     */
    private long runSpeedTestQdMuta(String xstr, String ystr) {
    	final QdMutaReal cx = QdMutaReal.valueOf(xstr);
    	final QdMutaReal cy = QdMutaReal.valueOf(ystr);

    	long start = System.currentTimeMillis();
        QdMutaReal zx = new QdMutaReal(cx), zy = new QdMutaReal(cy);
        QdMutaReal zx2 = new QdMutaReal(), zy2 = new QdMutaReal();
        for (int i = 0; i < MANDEL_LOOPS; ++i) {
        	zx2.selfSet(zx).selfSqr();
        	zy2.selfSet(zy).selfSqr();
        	// This uses the same update order as the Dd version: cross term first, then the real
        	// part from the saved squares.
        	zy.selfMultiply(zx).selfMultiply(2.0).selfAdd(cy);
        	zx.selfSet(zx2).selfSubtract(zy2).selfAdd(cx);
        }
        long end = System.currentTimeMillis();

        return end - start;
    }
    
    /**
     * Measure the speed of QdMutaComplex.
     * 
     * @param	xstr		Real component.
     * @param	ystr		Imaginary component.
     * @return				The time in ms.
     */
    private long runSpeedTestQdMutaComplex(String xstr, String ystr) {
    	final QdReal cx = QdReal.valueOf(xstr);
    	final QdReal cy = QdReal.valueOf(ystr);
    	final QdComplex c = new QdComplex(cx, cy);

    	long start = System.currentTimeMillis();
    	QdMutaComplex z = new QdMutaComplex(cx, cy);
        for (int i = 0; i < MANDEL_LOOPS; ++i) {
            z.selfSqr().selfAdd(c);
        }
        long end = System.currentTimeMillis();

        return end - start;
    }
    
    /**
     * Measure the speed of fixed point.
     * 
     * @param	xstr		Real component.
     * @param	ystr		Imaginary component.
     * @param	words		The size of the fixed-point arithmetic to use.
     * @return				The time in ms.
     */
    private long runSpeedTestFx(String xstr, String ystr, int words) {
    	final Fixed cx = Fixed.fromString(1, words, xstr);
    	final Fixed cy = Fixed.fromString(1, words, ystr);

    	long start = System.currentTimeMillis();
        Fixed zx = cx, zy = cy;
        for (int i = 0; i < MANDEL_LOOPS; ++i) {
        	Fixed zx2 = zx.sqr(), zy2 = zy.sqr();
        	// times2 doubles the product, giving 2*zx*zy without a separate constant multiply.
        	zy = zx.multiply(zy).times2().add(cy);
        	zx = zx2.subtract(zy2).add(cx);
        }
        long end = System.currentTimeMillis();

        return end - start;
    }
    
    /**
     * Measure the speed of fixed point with Karatsuba.
     * 
     * @param	xstr		Real component.
     * @param	ystr		Imaginary component.
     * @param	words		The size of the fixed-point arithmetic to use.
     * @return				The time in ms.
     */
    private long runSpeedTestFxK(String xstr, String ystr, int words) {
    	final Fixed cx = Fixed.fromString(1, words, xstr);
    	final Fixed cy = Fixed.fromString(1, words, ystr);

    	long start = System.currentTimeMillis();
        Fixed zx = cx, zy = cy;
        for (int i = 0; i < MANDEL_LOOPS; ++i) {
        	Fixed zx2 = zx.sqr(), zy2 = zy.sqr();
        	zy = zx.multiplyK(zy).times2().add(cy);
        	zx = zx2.subtract(zy2).add(cx);
        }
        long end = System.currentTimeMillis();

        return end - start;
    }
    
    /**
     * Measure the speed of fixed point.
     * 
     * @param	xstr		Real component.
     * @param	ystr		Imaginary component.
     * @param	words		The size of the fixed-point arithmetic to use.
     * @return				The time in ms.
     */
    private long runSpeedTestFxMuta(String xstr, String ystr, int words) {
    	final MutaFixed cx = MutaFixed.fromString(1, words, xstr);
    	final MutaFixed cy = MutaFixed.fromString(1, words, ystr);

    	long start = System.currentTimeMillis();
        MutaFixed zx = new MutaFixed(cx), zy = new MutaFixed(cy);
        // The scratch values are sized to the same word count as the inputs, so selfSet copies
        // between equal-length values.
        MutaFixed zx2 = new MutaFixed(words), zy2 = new MutaFixed(words);
        for (int i = 0; i < MANDEL_LOOPS; ++i) {
        	zx2.selfSet(zx).selfSqr();
        	zy2.selfSet(zy).selfSqr();
        	zy.selfMultiply(zx).selfTimes2().selfAdd(cy);
        	zx.selfSet(zx2).selfSubtract(zy2).selfAdd(cx);
        }
        long end = System.currentTimeMillis();

        return end - start;
    }
    
    /**
     * Measure the speed of fixed point.
     * 
     * @param	xstr		Real component.
     * @param	ystr		Imaginary component.
     * @param	words		The size of the fixed-point arithmetic to use.
     * @return				The time in ms.
     */
    private long runSpeedTestFxMutaComplex(String xstr, String ystr, int words) {
    	final Fixed cx = Fixed.fromString(1, words, xstr);
    	final Fixed cy = Fixed.fromString(1, words, ystr);
    	final FxComplex c = new FxComplex(cx, cy);

    	long start = System.currentTimeMillis();
    	FxMutaComplex z = new FxMutaComplex(cx, cy);
        for (int i = 0; i < MANDEL_LOOPS; ++i) {
            z.selfSqr().selfAdd(c);
        }
        long end = System.currentTimeMillis();

        return end - start;
    }
    
	/**
	 * Run the Mandelbrot main speed test.
	 * 
	 * @param	xstr		Real component.
	 * @param	ystr		Imaginary component.
	 */
	private void runMandelbrotTest(String xstr, String ystr) {
		System.out.printf("Speed tests for %,d iterations of Mandelbrot:\n",
				          MANDEL_LOOPS);

		// Primitive double speed test.
		long dbTime = runSpeedTestDouble(xstr, ystr);
		showRes("double", dbTime, 0, "", 0);

		// DdMutaReal speed test.
		long ddMTime = runSpeedTestDdMuta(xstr, ystr);
		showRes("DdMutaReal", ddMTime, dbTime, "double", 0);
		
		// QdReal speed test.
		long qdTime = runSpeedTestQd(xstr, ystr);
		showRes("QdReal", qdTime, dbTime, "double", 0);
		
		// Fixed-point test with 18 words, compared against QdReal.
		long fx18Time = runSpeedTestFx(xstr, ystr, 18);
		// The fixed-point run uses 18 words and is compared against QdReal rather than double.
		showRes("Fixed-18", fx18Time, qdTime, "QdReal", 0);
	}
	
	/**
	 * Run the Mandelbrot scaling speed test.
	 * 
	 * @param	xstr		Real component.
	 * @param	ystr		Imaginary component.
	 */
	@SuppressWarnings("unused")
	private void runScalingTest(String xstr, String ystr) {
		System.out.printf("Scaling tests for %,d iterations of Mandelbrot:\n",
				          MANDEL_LOOPS);
		System.out.printf("        X: %s\n", MANDEL_CX);
		System.out.printf("        Y: %s\n", MANDEL_CY);
		long prev_tps = 0;
		
		// Fixed point.
		for (int s = 8; s <= 64; s += 8) {
			final String name = "FxMutaComplex" + s;
			long time = runSpeedTestFxMutaComplex(xstr, ystr, s);
			// This is the time divided by the size in words. The +value is the change from the
			// previous size, so a steady increment shows how cost grows with size.
			long tps = time / s;
			System.out.printf("    %-16s %,9d ms %,6d ms / size " +
			                  "+%,4d\n",
                              name, time, tps, tps - prev_tps);
			prev_tps = tps;
		}
		
		// BigDecimal tests.
		prev_tps = 0;
		for (int s = 8; s <= 64; s += 8) {
			// With 32 / 3.2 = 10, this yields s * 10 digits. For example, s = 8 gives 80 digits
			// and s = 64 gives 640.
			int digs = (int) Math.ceil(s * 32.0 / 3.2);
			final String name = "BigDecimal-" + digs;
			long time = runSpeedTestBd(xstr, ystr, digs);
			long tps = time / digs;
			System.out.printf("    %-16s %,9d ms %,6d ms / size " +
			                  "+%,4d\n",
                              name, time, tps, tps - prev_tps);
			prev_tps = tps;
		}
	}
	
	/**
	 * Utility: show a result run for the Mandlebrot tests.
	 * 
	 * @param	name		Name of the speed test that was made.
	 * @param	time		The time taken in ms.
	 * @param	btime		Reference time for comparison.
	 * @param	base		Name of the time taken for comparison.
	 * @param	allocs		Number of memory allocations.
	 */
	private void showRes(String name, long time, long btime,
			             String base, long allocs) {
		// Each Mandelbrot iteration counts as 7 operations. For example, 70,000,000 operations in
		// 700 ms gives 70,000,000 / 700 / 1000 = 100.0 MFLOPS.
		final double mflops = (double) OPS_PER_MANDEL * MANDEL_LOOPS /
				              time / 1000.0;
		System.out.printf("    %-14s %,9d ms %,8.1f MFLOPS", name, time,
                          mflops);

		if (btime != 0) {
			final double frac = (double) time / (double) btime;
			System.out.printf(" %7.2fx %-8s", frac, base);
		}
		else
			System.out.printf(" %7s         ", "");
		if (allocs != 0) {
			System.out.printf(" %,11d allocs", allocs);
		}
		else
			System.out.printf(" %11s       ", "");

		System.out.println();
	}


	//////////////////////////////////////////////////////////////////////////
	// The tests, to be run in the given order.
	//

	@Test
	public void test00ArithSpeed() {
		System.out.println();
		System.out.println("Arithmetic Speed");
		System.out.println("================");

		// Run all the defined tests.
		for (Operator op : Operator.values())
			runArithTest(op);
		
		System.out.println();
	}
	
	/**
	 * Method names carry numeric prefixes, so with NAME_ASCENDING ordering the arithmetic,
	 * Karatsuba and Mandelbrot tests run in that order.
	 */
	@Test
	public void test10KaratsubaSpeed() {
		System.out.println();
		System.out.println("Karatsuba Speed");
		System.out.println("===============");
		
		runKaratsubaTest();
		
		System.out.println();
	}
	
	@Test
	public void test20MandelbrotSpeed() {
		System.out.println();
		System.out.println("Mandelbrot Speed");
		System.out.println("================");
		
		runMandelbrotTest(MANDEL_CX, MANDEL_CY);
		
		System.out.println();
	}

}
