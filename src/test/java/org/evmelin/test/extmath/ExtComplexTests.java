package org.evmelin.test.extmath;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

import org.evmelin.extmath.DdBaseComplex;
import org.evmelin.extmath.DdComplex;
import org.evmelin.extmath.DdMutaComplex;
import org.evmelin.extmath.DdReal;
import org.evmelin.extmath.ExtReal;
import org.junit.Assert;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * JUnit tests for the double-double complex classes.
 * 
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExtComplexTests {


    
    /**
     * The binary operations we test.
     */
    private enum BinaryOp {
        /**
         * Each operation comes in three forms. Componentwise DdReal arithmetic gives the expected
         * result, the DdComplex method returns a result, and the DdMutaComplex method changes its
         * left operand in place.
         */
        ADD("+") {
            @Override
			DdReal[] op(DdReal aR, DdReal aI, DdReal bR, DdReal bI) {
                return new DdReal[] { aR.add(bR), aI.add(bI) };
            }
            @Override
            DdComplex op(DdComplex a, DdBaseComplex b) {
                return a.add(b);
            }
            @Override
            void op(DdMutaComplex a, DdBaseComplex b) {
                a.selfAdd(b);
            }
        },
        SUB("-") {
            @Override
			DdReal[] op(DdReal aR, DdReal aI, DdReal bR, DdReal bI) {
                return new DdReal[] { aR.subtract(bR), aI.subtract(bI) };
            }
            @Override
            DdComplex op(DdComplex a, DdBaseComplex b) {
                return a.subtract(b);
            }
            @Override
            void op(DdMutaComplex a, DdBaseComplex b) {
                a.selfSubtract(b);
            }
        },
        MUL("*") {
            @Override
			DdReal[] op(DdReal aR, DdReal aI, DdReal bR, DdReal bI) {
                // (aR + aI i)(bR + bI i) = (aR bR - aI bI) + (aR bI + aI bR) i.
                return new DdReal[] {
                        aR.multiply(bR).subtract(aI.multiply(bI)),
                        aR.multiply(bI).add(aI.multiply(bR)) };
            }
            @Override
            DdComplex op(DdComplex a, DdBaseComplex b) {
                return a.multiply(b);
            }
            @Override
            void op(DdMutaComplex a, DdBaseComplex b) {
                a.selfMultiply(b);
            }
        },
        DIV("/") {
            @Override
			DdReal[] op(DdReal aR, DdReal aI, DdReal bR, DdReal bI) {
                // Reference division multiplies by the reciprocal of b, which is conj(b) / |b|^2.
                // For b = -3.1 + 4.7i, scale is 9.61 + 22.09 = 31.70, so the reciprocal is (-3.1 -
                // 4.7i) / 31.70.
                DdReal scale = bR.sqr().add(bI.sqr());
                DdReal recR = bR.divide(scale);
                DdReal recI = bI.negate().divide(scale);
                return MUL.op(aR, aI, recR, recI);
            }
            @Override
            DdComplex op(DdComplex a, DdBaseComplex b) {
                return a.divide(b);
            }
            @Override
            void op(DdMutaComplex a, DdBaseComplex b) {
                a.selfDivide(b);
            }
        };

        
        /**
         * Called to perform the operation on the given arguments.
         * 
         * @param   a0          A, real part.
         * @param   b0          A, imaginary part.
         * @param   a1          B, real part.
         * @param   b1          B, imaginary part.
         * @return              The result of the operation (real, imag).
         */
        abstract DdReal[] op(DdReal a0, DdReal b0, DdReal a1, DdReal b1);
        /**
         * Declared as DdBaseComplex, while each constant returns a DdComplex.
         */
        abstract DdBaseComplex op(DdComplex a, DdBaseComplex b);
        abstract void op(DdMutaComplex a, DdBaseComplex b);

        
        /**
         * Create an entry, with a symbol.
         * 
         * @param   sym         The operation symbol.
         */
        private BinaryOp(String sym) {
        	// The symbol is used only in the printed output.
        	symbol = sym;
        }
        
        
        private final String symbol;
    }
    
    
    /**
     * The unary operations we test.
     */
    private enum UnaryOp {
        SQR("^2") {
            @Override
			DdReal[] op(DdReal a, DdReal b) {
                // (a + bi)^2 = (a^2 - b^2) + 2ab i; for 0.3 - 1.2i this gives -1.35 - 0.72i.
                return new DdReal[] { a.sqr().subtract(b.sqr()),
                                          a.multiply(b).multiply(2.0) };
            }
            @Override
            DdComplex op(DdComplex a) {
                return a.sqr();
            }
            @Override
            void op(DdMutaComplex a) {
                a.selfSqr();
            }
        },
        
        /**
         * This semicolon ends the constant list; new constants go before it.
         */
        ;
        
        /**
         * Called to perform the operation on the given arguments.
         * 
         * @param   a           A, real part.
         * @param   b           A, imaginary part.
         * @return              The result of the operation (real, imag).
         */
        abstract DdReal[] op(DdReal a, DdReal b);
        abstract DdComplex op(DdComplex a);
        abstract void op(DdMutaComplex a);
        
        /**
         * Create an entry, with a symbol.
         * 
         * @param   sym         The operation symbol.
         */
        private UnaryOp(String sym) {
        	symbol = sym;
        }
        
        private final String symbol;
    }

    
    /**
     * Run a unary operation test.
     * 
     * @param   name        Name for the test.
     * @param   op          The operation to perform.
     * @param   a0          A0, real part.
     * @param   b0          A0, imaginary part.
     */
    private void runUnaryTest(String name, UnaryOp op,
            double a0, double b0) {
        
        String msg = op.name() + " " + name;
        
        System.out.printf("%s:\n", msg);
        System.out.printf("\n");
        
        System.out.printf("DdComplex:\n");
        DdReal aRDd = new DdReal(a0);
        DdReal aIDd = new DdReal(b0);
        // The expected value comes from DdReal arithmetic on the parts alone, so the complex
        // classes are checked against code that does not use them.
        DdReal[] expect = op.op(aRDd, aIDd);
        DdReal expectRDd = expect[0];
        DdReal expectIDd = expect[1];
        DdComplex inADd = new DdComplex(aRDd, aIDd);
        DdComplex resComp2 = op.op(inADd);
        System.out.printf("    %s %s = %s\n",
                inADd.toString(3), op.symbol, resComp2.toString(3));
        checkDd(msg, expectRDd, expectIDd, resComp2, 2);
        System.out.printf("\n");
        
        System.out.printf("DdMutaComplex:\n");
        // Built from the same DdReal parts as inADd. op then overwrites it with the result, so the
        // print below shows inADd as the input.
        DdMutaComplex inADdM = new DdMutaComplex(aRDd, aIDd);
        op.op(inADdM);
        System.out.printf("    %s %s = %s\n",
                inADd.toString(3), op.symbol, inADdM.toString(3));
        checkDd(msg, expectRDd, expectIDd, inADdM, 2);
        System.out.printf("\n");
    }

    
    /**
     * Run a binary operation test.
     * 
     * @param   name        Name for the test.
     * @param   op          The operation to perform.
     * @param   a0          A0, real part.
     * @param   b0          A0, imaginary part.
     * @param   a1          A1, real part.
     * @param   b1          A1, imaginary part.
     */
    private void runBinaryTest(String name, BinaryOp op,
            double a0, double b0, double a1, double b1) {
        
        String msg = op.name() + " " + name;
        
        System.out.printf("%s:\n", msg);
        System.out.printf("\n");
        
        System.out.printf("DdComplex:\n");
        DdReal aRDd = new DdReal(a0);
        DdReal aIDd = new DdReal(b0);
        DdReal bRDd = new DdReal(a1);
        DdReal bIDd = new DdReal(b1);
        DdReal[] expect = op.op(aRDd, aIDd, bRDd, bIDd);
        DdReal expectRDd = expect[0];
        DdReal expectIDd = expect[1];
        DdComplex inADd = new DdComplex(aRDd, aIDd);
        DdComplex inBDd = new DdComplex(bRDd, bIDd);
        DdBaseComplex resComp2 = op.op(inADd, inBDd);
        System.out.printf("    %s %s %s = %s\n",
                inADd.toString(3), op.symbol, inBDd.toString(3), resComp2.toString(3));
        checkDd(msg, expectRDd, expectIDd, resComp2, 2);
        System.out.printf("\n");
        
        System.out.printf("DdMutaComplex:\n");
        DdMutaComplex inADdM = new DdMutaComplex(aRDd, aIDd);
        op.op(inADdM, inBDd);
        System.out.printf("    %s %s %s = %s\n",
                inADd.toString(3), op.symbol, inBDd.toString(3), inADdM.toString(3));
        checkDd(msg, expectRDd, expectIDd, inADdM, 2);
        System.out.printf("\n");
    }

    
    /**
     * Check a set of results.
     * 
     * @param   msg             Message for errors.
     * @param   exR             The expected value, real part.
     * @param   exI             The expected value, imaginary part.
     * @param   act             The actual value.
     * @param   digTol          The tolerance we allow for errors, in
     *                          decimal digits.
     */
    private void checkDd(String msg, DdReal exR, DdReal exI,
                         DdBaseComplex act, int digTol) {
        // Real and imaginary parts are checked separately, tagged " R" and " I" in the failure
        // message.
        checkExt(msg + " R", exR, act.getR(), digTol);
        checkExt(msg + " I", exI, act.getI(), digTol);
    }

    
    /**
     * Check a set of results.
     * 
     * @param   msg             Message for errors.
     * @param   exp             The expected value.
     * @param   act             The actual value.
     * @param   digTol          The tolerance we allow for errors, in
     *                          decimal digits.
     */
    private void checkExt(String msg, ExtReal exp, ExtReal act, int digTol) {
        // The comparison keeps digTol fewer digits than the expected value's precision. For
        // example, with 32 digits and a tolerance of 2, both values are printed to 40 digits and
        // rounded to 30.
        int digits = exp.getNumDigits() - digTol;
        MathContext mc = new MathContext(digits, RoundingMode.HALF_EVEN);
        // Ten extra digits are printed so that the rounding to mc below decides the last kept
        // digit, not toString.
        BigDecimal expBd = new BigDecimal(exp.toString(digits + 10));
        expBd = expBd.round(mc);
        String ev = expBd.toPlainString();
        BigDecimal actBd = new BigDecimal(act.toString(digits + 10));
        actBd = actBd.round(mc);
        String av = actBd.toPlainString();
        
        // Subtracting and using compareTo, rather than equals, ignores differing BigDecimal
        // scales. For values of this size, 1e-80 lies far below the last kept digit, so in effect
        // the rounded values must match.
        boolean eq = actBd.subtract(expBd).abs().compareTo(new BigDecimal("1e-80")) < 0;
        if (!eq) {
            System.out.printf("%s: comp(%d) Exp %s\n", msg, digits, ev);
            System.out.printf("%s:       != Act %s\n", msg, av);
        }
        Assert.assertTrue(msg, eq);
    }
    
    
    /**
     * With NAME_ASCENDING ordering, the numeric prefix makes this test run before test02Binary.
     */
    @Test
    public void test01Unary() {
        System.out.println();
        System.out.println("Unary Ops");
        System.out.println("=========");
    
        for (UnaryOp op: UnaryOp.values()) {
            // The input is 0.3 - 1.2i. Expected and actual start from the same DdReal parts, so
            // the binary rounding of 0.3 and -1.2 affects both alike.
            runUnaryTest("Basic", op,
                         0.3, -1.2);
        }
        
        System.out.println();
    }

    
    @Test
    public void test02Binary() {
        System.out.println();
        System.out.println("Binary Ops");
        System.out.println("==========");
    
        for (BinaryOp op: BinaryOp.values()) {
            // The divisor -3.1 + 4.7i is nonzero, so the scale in DIV is nonzero.
            runBinaryTest("Basic", op,
                          0.3, -1.2, -3.1, 4.7);
        }
        
        System.out.println();
    }

    
}
