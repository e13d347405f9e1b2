/*
 * Times three ways of running the same double-double Mandelbrot iteration on DdMutaReal values:
 * allocating seven fresh temporaries for each point, reusing seven instance fields inline, and
 * reusing those fields through the shared localCommon helper. runSpeedTest runs each variant
 * POINT_BLOCKS times, each timed run calling its iterate method POINT_LOOPS times with ITER_LOOPS
 * iterations from the constant CX, CY, and prints every time plus the average. The two
 * field-reusing variants share state between calls, but each call reloads it from the constant
 * first, so no result carries over.
 */
package org.evmelin.test.extmath;

import org.evmelin.extmath.DdMutaReal;
import org.evmelin.extmath.QdBaseReal;
import org.evmelin.extmath.QdReal;
import org.junit.FixMethodOrder;
import org.junit.runners.MethodSorters;

/**
 * Speed tests for the double-double mutable number class.
 * 
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SpeedTests2  {


    ////    Speed Tests.
    ////////////////////////////////////////////////////////////////
    
    /**
     * The Mandelbrot computation constants Cx and Cy.
     */
    private static final QdBaseReal CX = new QdReal("-0.25182790161799771829287508829563183174055328625204088811364137507");
    private static final QdBaseReal CY = new QdReal("-0.65434641926909251436811774773456519083935429951630339690503685621");
    
    
    /**
     * The number of loops per speed test.
     */
    private static final int POINT_BLOCKS = 10;
    /**
     * Each timed run does POINT_LOOPS calls of ITER_LOOPS iterations, so 10,000 × 2,500 =
     * 25,000,000 iterations per run.
     */
    private static final int POINT_LOOPS = 10000;
    private static final int ITER_LOOPS = 2500;
    
    
    /**
     * Working storage for iterateLocal and iterateLocalSub, reused on every call so those variants
     * allocate nothing per point.
     */
    private final DdMutaReal zxFld = new DdMutaReal();
    private final DdMutaReal zyFld = new DdMutaReal();
    private final DdMutaReal cxFld = new DdMutaReal();
    private final DdMutaReal cyFld = new DdMutaReal();
    private final DdMutaReal zx2Fld = new DdMutaReal();
    private final DdMutaReal zy2Fld = new DdMutaReal();
    private final DdMutaReal zh2Fld = new DdMutaReal();

    
    /**
     * The loop runs exactly iters times; zh2 is refreshed to zx² + zy² on each pass but does not
     * stop the loop. The caller owns all seven DdMutaReal arguments, and their final state is left
     * in them.
     */
    private void localCommon(long iters, QdBaseReal qcx, QdBaseReal qcy, DdMutaReal zx, DdMutaReal zy,
            DdMutaReal cx, DdMutaReal cy, DdMutaReal zx2, DdMutaReal zy2, DdMutaReal zh2) {
        
        // z starts at c rather than zero, so the first pass computes c² + c.
        zx.selfSet(qcx);
        zy.selfSet(qcy);
        
        cx.selfSet(zx);
        cy.selfSet(zy);

        // Squares are taken before the loop so the first pass already sees the squares of the
        // starting z.
        zx2.selfSet(zx).selfSqr();
        zy2.selfSet(zy).selfSqr();
        zh2.selfSet(zx2).selfAdd(zy2);

        for (int i = 0; i < iters; i++) {
            // zy must be updated before zx: it reads the old zx, while the new zx is built only
            // from zx2 and zy2, which still hold the squares of the old z. For z = 1+2i and c = 0:
            // zy = 1·2·2 = 4, zx = 1 − 4 = −3, giving −3+4i = (1+2i)².
            zy.selfMultiply(zx).selfMultiply(2.0).selfAdd(cy);
            zx.selfSet(zx2).selfSubtract(zy2).selfAdd(cx);
            zx2.selfSet(zx).selfSqr();
            zy2.selfSet(zy).selfSqr();
            zh2.selfSet(zx2).selfAdd(zy2);
        }
    }
    

    /**
     * Perform a Mandelbrot calculation.
     */
    private void iterateNew(long iters, QdBaseReal qcx, QdBaseReal qcy) {
        
        // Seven new objects per call, 70,000 per timed run; this allocation is the only difference
        // from iterateLocalSub.
        DdMutaReal zx = new DdMutaReal();
        DdMutaReal zy = new DdMutaReal();
        DdMutaReal cx = new DdMutaReal();
        DdMutaReal cy = new DdMutaReal();
        DdMutaReal zx2 = new DdMutaReal();
        DdMutaReal zy2 = new DdMutaReal();
        DdMutaReal zh2 = new DdMutaReal();

        localCommon(iters, qcx, qcy, zx, zy, cx, cy, zx2, zy2, zh2);
    }

    
    /**
     * Perform a Mandelbrot speed test.
     * 
     * @param   qcx             The real part of the constant.
     * @param   qcy             The imaginary part of the constant.
     */
    private long runNew(QdBaseReal qcx, QdBaseReal qcy) {
        // Wall-clock milliseconds, so the result includes any garbage collection triggered during
        // the run.
        long start = System.currentTimeMillis();
        
        for (int i = 0; i < POINT_LOOPS; i++)
            iterateNew(ITER_LOOPS, qcx, qcy);

        long end = System.currentTimeMillis();
        return end - start;
    }
    
    
    /**
     * Perform a Mandelbrot calculation.
     */
    private void iterateLocal(long iters, QdBaseReal qcx, QdBaseReal qcy) {
        
        // Same fields as iterateLocalSub, with the body of localCommon inlined here; the only
        // difference between runLocal and runLocalSub is this inlining versus the ten-argument
        // call.
        DdMutaReal zx = zxFld;
        DdMutaReal zy = zyFld;
        DdMutaReal cx = cxFld;
        DdMutaReal cy = cyFld;
        DdMutaReal zx2 = zx2Fld;
        DdMutaReal zy2 = zy2Fld;
        DdMutaReal zh2 = zh2Fld;

        // The fields still hold the previous call's final z, so everything is reloaded from the
        // constant before iterating.
        zx.selfSet(qcx);
        zy.selfSet(qcy);
        
        cx.selfSet(zx);
        cy.selfSet(zy);

        zx2.selfSet(zx).selfSqr();
        zy2.selfSet(zy).selfSqr();
        zh2.selfSet(zx2).selfAdd(zy2);

        for (int i = 0; i < iters; i++) {
            zy.selfMultiply(zx).selfMultiply(2.0).selfAdd(cy);
            zx.selfSet(zx2).selfSubtract(zy2).selfAdd(cx);
            zx2.selfSet(zx).selfSqr();
            zy2.selfSet(zy).selfSqr();
            zh2.selfSet(zx2).selfAdd(zy2);
        }
    }

    
    /**
     * Perform a Mandelbrot speed test.
     * 
     * @param   qcx             The real part of the constant.
     * @param   qcy             The imaginary part of the constant.
     */
    private long runLocal(QdBaseReal qcx, QdBaseReal qcy) {
        long start = System.currentTimeMillis();
        
        for (int i = 0; i < POINT_LOOPS; i++)
            iterateLocal(ITER_LOOPS, qcx, qcy);

        long end = System.currentTimeMillis();
        return end - start;
    }
    
    
    /**
     * Perform a Mandelbrot calculation.
     */
    private void iterateLocalSub(long iters, QdBaseReal qcx, QdBaseReal qcy) {
        
        DdMutaReal zx = zxFld;
        DdMutaReal zy = zyFld;
        DdMutaReal cx = cxFld;
        DdMutaReal cy = cyFld;
        DdMutaReal zx2 = zx2Fld;
        DdMutaReal zy2 = zy2Fld;
        DdMutaReal zh2 = zh2Fld;

        localCommon(iters, qcx, qcy, zx, zy, cx, cy, zx2, zy2, zh2);
    }

    
    /**
     * Perform a Mandelbrot speed test.
     * 
     * @param   qcx             The real part of the constant.
     * @param   qcy             The imaginary part of the constant.
     */
    private long runLocalSub(QdBaseReal qcx, QdBaseReal qcy) {
        long start = System.currentTimeMillis();
        
        for (int i = 0; i < POINT_LOOPS; i++)
            iterateLocalSub(ITER_LOOPS, qcx, qcy);

        long end = System.currentTimeMillis();
        return end - start;
    }
    
    
    private void runSpeedTest() {
        System.out.printf("Speed tests for %,d x %,d iterations:\n", POINT_LOOPS, ITER_LOOPS);
        System.out.printf("        X: %s\n", CX);
        System.out.printf("        Y: %s\n", CY);
        
        // Sums POINT_BLOCKS run times; the average uses integer division and is truncated, e.g. a
        // sum of 12,345 ms shows as 1,234 ms.
        long newAvg = 0;
        for (int i = 0; i < POINT_BLOCKS; i++) {
            long newTime = runNew(CX, CY);
            newAvg += newTime;
            showRes("Dd new", newTime);
        }
        showRes("Dd new AVG", newAvg / POINT_BLOCKS);
        
        long localAvg = 0;
        for (int i = 0; i < POINT_BLOCKS; i++) {
            long localTime = runLocal(CX, CY);
            localAvg += localTime;
            showRes("Dd local", localTime);
        }
        showRes("Dd local AVG", localAvg / POINT_BLOCKS);
        
        long lsubAvg = 0;
        for (int i = 0; i < POINT_BLOCKS; i++) {
            long lsubTime = runLocalSub(CX, CY);
            lsubAvg += lsubTime;
            showRes("Dd lsub", lsubTime);
        }
        showRes("Dd lsub AVG", lsubAvg / POINT_BLOCKS);
    }
    
    
    /**
     * Prints the name left-aligned in 16 characters and the time with thousands separators.
     */
    private void showRes(String name, long time) {
        System.out.printf("    %-16s %,9d ms\n", name, time);
    }
    
    
    /**
     * Perform a Mandelbrot speed test.
     */
    public void testDdSpeed() {
        runSpeedTest();
    }

    
}
