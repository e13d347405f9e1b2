package org.evmelin.test.extmath;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

import org.evmelin.extmath.DdComplex;
import org.evmelin.extmath.DdMutaComplex;
import org.evmelin.extmath.DdMutaReal;
import org.evmelin.extmath.DdReal;
import org.evmelin.extmath.ExtReal;
import org.evmelin.extmath.QdMutaReal;
import org.evmelin.extmath.QdReal;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Speed tests for the extended-precision number classes.
 * 
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SpeedTests  {


    ////    Speed Tests.
    ////////////////////////////////////////////////////////////////
    
    /**
     * The Mandelbrot computation constant Cx.
     */
    private static final String CX = "-0.25182790161799771829287508829563183174055328625204088811364137507";

    
    /**
     * The Mandelbrot computation constant Cy.
     */
    private static final String CY = "-0.65434641926909251436811774773456519083935429951630339690503685621";
    
    
    /**
     * The number of loops per speed test.
     */
    private static final int SPEED_LOOPS = 10000000;
    
    
    /** The number of operations in each loop. */
    private static final int OPS_PER_LOOP = 7;
    
    /**
     * The constant 2 is made once, so the loops do not build it on each pass.
     */
    private static final BigDecimal BD_TWO = new BigDecimal(2);
    private static final DdReal DD_TWO = new DdReal(2);
    private static final QdReal QD_TWO = new QdReal(2);
    
    
    /**
     * Perform a Mandelbrot speed test.
     * 
     * @param   xstr            The real part of the constant.
     * @param   ystr            The imaginary part of the constant.
     */
    private long runSpeedTestDouble(String xstr, String ystr) {
        // Double.valueOf rounds the long decimal string to the nearest double; the other types
        // parse the same string at their own precision.
        double cx = Double.valueOf(xstr);
        double cy = Double.valueOf(ystr);

        // currentTimeMillis measures wall-clock time in whole milliseconds.
        long start = System.currentTimeMillis();
        
        // z starts at c, one step past z = 0. There is no escape test, so every run does exactly
        // SPEED_LOOPS passes.
        double zx = cx;
        double zy = cy;
        for (int i = 0; i < SPEED_LOOPS; i++) {
            // The seven operations counted by OPS_PER_LOOP are the two squares, the two multiplies
            // and the three adds or subtracts in this loop.
            double zx2 = zx * zx;
            double zy2 = zy * zy;
            // zy is updated before zx because it needs the old zx. zx then needs only the saved
            // squares, so swapping these two lines would feed the new zx into zy.
            zy = 2 * zx * zy + cy;
            zx = (zx2 - zy2) + cx;
        }
        
        long end = System.currentTimeMillis();
        
        return end - start;
    }
    
    
    /**
     * Perform a Mandelbrot speed test.
     * 
     * @param   xstr            The real part of the constant.
     * @param   ystr            The imaginary part of the constant.
     */
    private long runSpeedTestBd(String xstr, String ystr, int prec) {
        MathContext mc = new MathContext(prec, RoundingMode.HALF_EVEN);
        
        BigDecimal cx = new BigDecimal(xstr, mc);
        BigDecimal cy = new BigDecimal(ystr, mc);

        long start = System.currentTimeMillis();
        
        BigDecimal zx = cx;
        BigDecimal zy = cy;
        for (int i = 0; i < SPEED_LOOPS; i++) {
            BigDecimal zx2 = zx.multiply(zx, mc);
            BigDecimal zy2 = zy.multiply(zy, mc);
            // Passing mc to every operation keeps each intermediate at prec digits. Without it,
            // exact multiplication would let the digit count grow on each pass.
            zy = BD_TWO.multiply(zx, mc).multiply(zy, mc).add(cy, mc);
            zx = zx2.subtract(zy2, mc).add(cx, mc);
        }
        
        long end = System.currentTimeMillis();
        
        return end - start;
    }
    
    
    /**
     * Perform a Mandelbrot speed test.
     * 
     * @param   xstr            The real part of the constant.
     * @param   ystr            The imaginary part of the constant.
     */
    private long runSpeedTestDd(String xstr, String ystr) {
        DdReal cx = DdReal.valueOf(xstr);
        DdReal cy = DdReal.valueOf(ystr);

        long start = System.currentTimeMillis();
        
        DdReal zx = cx;
        DdReal zy = cy;
        for (int i = 0; i < SPEED_LOOPS; i++) {
            DdReal zx2 = zx.sqr();
            DdReal zy2 = zy.sqr();
            zy = DD_TWO.multiply(zx).multiply(zy).add(cy);
            zx = zx2.subtract(zy2).add(cx);
        }
        
        long end = System.currentTimeMillis();
        
        return end - start;
    }
    
    
    /**
     * Perform a Mandelbrot speed test.
     * 
     * @param   xstr            The real part of the constant.
     * @param   ystr            The imaginary part of the constant.
     */
    private long runSpeedTestDdMuta(String xstr, String ystr) {
        DdMutaReal cx = DdMutaReal.valueOf(xstr);
        DdMutaReal cy = DdMutaReal.valueOf(ystr);

        long start = System.currentTimeMillis();
        
        // These are separate objects, so the in-place updates to zx and zy leave cx and cy
        // unchanged for the additions in each pass.
        DdMutaReal zx = new DdMutaReal(cx);
        DdMutaReal zy = new DdMutaReal(cy);
        // Scratch values are created once and reused by every pass.
        DdMutaReal zx2 = new DdMutaReal();
        DdMutaReal zy2 = new DdMutaReal();
        for (int i = 0; i < SPEED_LOOPS; i++) {
            zx2.selfSet(zx).selfSqr();
            zy2.selfSet(zy).selfSqr();
            // zy is updated in place while zx still holds the old value; zx is overwritten only on
            // the next line.
            zy.selfMultiply(zx).selfMultiply(2.0).selfAdd(cy);
            zx.selfSet(zx2).selfSubtract(zy2).selfAdd(cx);
        }
        
        long end = System.currentTimeMillis();
        
        return end - start;
    }
    
    
    /**
     * Perform a Mandelbrot speed test.
     * 
     * @param   xstr            The real part of the constant.
     * @param   ystr            The imaginary part of the constant.
     */
    private long runSpeedTestDdMutaComplex(String xstr, String ystr) {
        DdReal cx = DdReal.valueOf(xstr);
        DdReal cy = DdReal.valueOf(ystr);
        DdComplex c = new DdComplex(cx, cy);

        long start = System.currentTimeMillis();
        
        DdMutaComplex z = new DdMutaComplex(cx, cy);
        for (int i = 0; i < SPEED_LOOPS; i++) {
            // z = z^2 + c, computed in place; c is the DdComplex built once above.
            z.selfSqr().selfAdd(c);
        }
        
        long end = System.currentTimeMillis();
        
        return end - start;
    }
    
    
    /**
     * Perform a Mandelbrot speed test.
     * 
     * @param   xstr            The real part of the constant.
     * @param   ystr            The imaginary part of the constant.
     */
    private long runSpeedTestQd(String xstr, String ystr) {
        QdReal cx = QdReal.valueOf(xstr);
        QdReal cy = QdReal.valueOf(ystr);

        long start = System.currentTimeMillis();
        
        QdReal zx = cx;
        QdReal zy = cy;
        for (int i = 0; i < SPEED_LOOPS; i++) {
            QdReal zx2 = zx.sqr();
            QdReal zy2 = zy.sqr();
            zy = QD_TWO.multiply(zx).multiply(zy).add(cy);
            zx = zx2.subtract(zy2).add(cx);
        }
        
        long end = System.currentTimeMillis();
        
        return end - start;
    }
    
    
    /**
     * Perform a Mandelbrot speed test.
     * 
     * @param   xstr            The real part of the constant.
     * @param   ystr            The imaginary part of the constant.
     */
    private long runSpeedTestQdMuta(String xstr, String ystr) {
        QdMutaReal cx = QdMutaReal.valueOf(xstr);
        QdMutaReal cy = QdMutaReal.valueOf(ystr);

        long start = System.currentTimeMillis();
        
        QdMutaReal zx = new QdMutaReal(cx);
        QdMutaReal zy = new QdMutaReal(cy);
        QdMutaReal zx2 = new QdMutaReal();
        QdMutaReal zy2 = new QdMutaReal();
        for (int i = 0; i < SPEED_LOOPS; i++) {
            zx2.selfSet(zx).selfSqr();
            zy2.selfSet(zy).selfSqr();
            zy.selfMultiply(zx).selfMultiply(2.0).selfAdd(cy);
            zx.selfSet(zx2).selfSubtract(zy2).selfAdd(cx);
        }
        
        long end = System.currentTimeMillis();
        
        return end - start;
    }
    
    
    /**
     * Perform a Mandelbrot speed test.
     * 
     * @param   xstr        The real part of the constant.
     * @param   ystr        The imaginary part of the constant.
     */
    private void runSpeedTest(String xstr, String ystr) {
        System.out.printf("Speed tests for %,d iterations of Mandelbrot:\n", SPEED_LOOPS);
        System.out.printf("        X: %s\n", CX);
        System.out.printf("        Y: %s\n", CY);
        
        long dbTime = runSpeedTestDouble(xstr, ystr);
        showRes("double", dbTime, 0, "", 0);
        
        {
            long allocs = ExtReal.getAllocCount();
            long ddTime = runSpeedTestDd(xstr, ystr);
            // The change in ExtReal's allocation count over the run is shown next to the time.
            long ddAllocs = ExtReal.getAllocCount() - allocs;
            showRes("DdReal", ddTime, dbTime, "double", ddAllocs);
        }
        
        // Declared outside the block because ddMTime is the baseline for the DdMutaComplex and
        // BigDecimal-DD rows.
        long allocs, ddMTime, ddMAllocs;
        {
            allocs = ExtReal.getAllocCount();
            ddMTime = runSpeedTestDdMuta(xstr, ystr);
            ddMAllocs = ExtReal.getAllocCount() - allocs;
            showRes("DdMutaReal", ddMTime, dbTime, "double", ddMAllocs);
        }
        
        {
            allocs = ExtReal.getAllocCount();
            long ddMCTime = runSpeedTestDdMutaComplex(xstr, ystr);
            // This row's ratio is taken against DdMutaReal, not double, and the row shows no
            // allocation count.
            showRes("DdMutaComplex", ddMCTime, ddMTime, "DdMReal", 0);
        }
        
        // qdMTime is the baseline for both wider BigDecimal rows.
        long qdTime;
        long qdMTime;
        
        {
            allocs = ExtReal.getAllocCount();
            qdTime = runSpeedTestQd(xstr, ystr);
            long qdAllocs = ExtReal.getAllocCount() - allocs;
            showRes("QdReal", qdTime, dbTime, "double", qdAllocs);
        }
        
        {
            allocs = ExtReal.getAllocCount();
            qdMTime = runSpeedTestQdMuta(xstr, ystr);
            long qdMAllocs = ExtReal.getAllocCount() - allocs;
            showRes("QdMutaReal", qdMTime, dbTime, "double", qdMAllocs);
        }
        
        allocs = ExtReal.getAllocCount();
        // Precision 16 is compared with double, 31 with DdMutaReal, and both 62 and 124 with
        // QdMutaReal.
        long bdTime16 = runSpeedTestBd(xstr, ystr, 16);
        showRes("BigDecimal-16", bdTime16, dbTime, "double", 0);
        
        long bdTimeDd = runSpeedTestBd(xstr, ystr, 31);
        showRes("BigDecimal-DD", bdTimeDd, ddMTime, "DD-M", 0);
        
        long bdTimeQd = runSpeedTestBd(xstr, ystr, 62);
        showRes("BigDecimal-QD", bdTimeQd, qdMTime, "QD-M", 0);
        
        long bdTimeOd = runSpeedTestBd(xstr, ystr, 124);
        showRes("BigDecimal-OD", bdTimeOd, qdMTime, "QD-M", 0);
    }
    
    
    private void showRes(String name, long time, long btime, String base, long allocs) {
        // Operations per millisecond divided by 1000 give millions per second: 7 × 10,000,000
        // operations in 700 ms give 100 MFLOPS. A time of 0 ms yields Infinity rather than an
        // exception, because the division is done in double.
        double mflops = ((double) OPS_PER_LOOP * SPEED_LOOPS) / time / 1000;
        System.out.printf("    %-14s %,9d ms %,8.1f MFLOPS", name, time, mflops);
        
        // btime 0 means no baseline, and the double row passes 0. The columns keep the same width
        // either way.
        if (btime != 0) {
            double frac = (double) time / btime;
            System.out.printf(" %6.1fx %-8s", frac, base);
        } else
            System.out.printf(" %6s         ", "");
        
        // Rows that pass 0 allocations get blank padding instead of a count.
        if (allocs != 0) {
            System.out.printf(" %,11d allocs", allocs);
        } else
            System.out.printf(" %11s       ", "");
        
        System.out.println();
    }
    
    
    /**
     * Perform a Mandelbrot speed test.
     */
    @Test
    public void testMandelbrotSpeed() {
        runSpeedTest(CX, CY);
    }

    
}
