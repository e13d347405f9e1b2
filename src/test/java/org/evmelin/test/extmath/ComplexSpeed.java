package org.evmelin.test.extmath;

import org.evmelin.extmath.DdComplex;
import org.evmelin.extmath.DdMutaComplex;
import org.evmelin.extmath.DdMutaReal;
import org.evmelin.extmath.QdBaseReal;
import org.evmelin.extmath.QdReal;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Test methods run in ascending name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ComplexSpeed {

    // ******************************************************************** //
    // Constants.
    // ******************************************************************** //
    
    // The Mandelbrot starting point used for the speed tests.
    private static final String CX = "-0.72915590272384506655584058868318122838588823381057376551298738686";
    /**
     * These are given as strings so QdReal parses every digit, instead of rounding to a double.
     */
    private static final String CY = "0.17508957656087168978701222044565812888788714169098991762965695892";
    
    /**
     * run() calls func loops times, and func iterates loops times, so the work is loops squared:
     * 100 gives 10,000 iterations, and 10000 gives 100,000,000.
     */
    private static final int
    	PRIME_LOOPS = 100,
    	FUNC_LOOPS = 10000;
    
    // ******************************************************************** //
    // Speed Testing.
    // ******************************************************************** //
    
    /**
     * Class to run a timed test of some function.
     */
    private static abstract class
    Runner
    	extends Thread
    {
    	// General data.
    	private final QdBaseReal cx, cy;
    	private final int loops;
    	/**
    	 * Written by the worker thread; it can be read only after join, which makes the write
    	 * visible.
    	 */
    	private long runTime;
    	
		/**
		 * Create a new worker.
		 * 
		 * @param	cx			The starting point X value.
		 * @param	cy			The starting point Y value.
		 * @param	loops		The number of iterations to do.
		 */
    	private
    	Runner(QdBaseReal cx, QdBaseReal cy, int loops)
    	{
    		this.cx = cx;
    		this.cy = cy;
    		this.loops = loops;
    	}
    	
    	/**
    	 * Run the function to be tested and time its execution.
    	 */
    	@Override
    	public void
    	run()
    	{
    		// Wall-clock time across all func calls, including the setup inside each call.
    		long start = System.currentTimeMillis();
            for (int i = 0; i < loops; ++i)
            	func(cx, cy, loops);
    		runTime = System.currentTimeMillis() - start;
    	}
    	
    	/**
    	 * The function to be tested.
    	 * 
		 * @param	cx			The starting point X value.
		 * @param	cy			The starting point Y value.
		 * @param	loops		The number of iterations to do.
    	 */
		abstract void
		func(QdBaseReal cx, QdBaseReal cy, int loops);
		
		/**
		 * Get the run time for this worker.
		 * 
		 * @return				The run time in ms.
		 */
		long
		getTime()
		{
			// This stays 0 until run has finished.
			return runTime;
		}
    }
    
    /**
     * Abstract base class for a factory for Runners all based on some
     * class to be tested.
     */
    private static abstract class
    RunnerFactory
    {
        /**
         * Each thread gets its own Runner from the factory, so no runner is run twice.
         */
        abstract Runner
        create(QdBaseReal cx, QdBaseReal cy, int loops);
    }

    
    // ******************************************************************** //
    // Runners and Factories.
    // ******************************************************************** //
    
    /**
     * Do a Mandelbrot test of the unit under test.
     */
    private static final class
    DdMutaRunner
    	extends Runner
    {
    	private
    	DdMutaRunner(QdBaseReal cx, QdBaseReal cy, int loops)
    	{
    		super(cx, cy, loops);
    	}
        
        @Override
        void
        func(QdBaseReal qcx, QdBaseReal qcy, int loops)
        {
            // Conversion from the quad-double inputs happens on every func call, so it is part of
            // the timed work.
            DdMutaReal cx = new DdMutaReal(qcx);
            DdMutaReal cy = new DdMutaReal(qcy);

            // z starts at c, not 0, so the first step gives c² + c.
            DdMutaReal zx = new DdMutaReal(cx);
            DdMutaReal zy = new DdMutaReal(cy);
            
            DdMutaReal zx2 = new DdMutaReal();
            DdMutaReal zy2 = new DdMutaReal();
            
            for (int i = 0; i < loops; ++i)
            {
                // Both squares are taken from the old z before either part is overwritten.
                zx2.selfSet(zx).selfSqr();
                zy2.selfSet(zy).selfSqr();

                // zy = 2·zx·zy + cy. This must come before zx is updated, because it needs the old
                // zx.
                zy.selfMultiply(zx).selfMultiply(2.0).selfAdd(cy);
                // zx = zx² − zy² + cx, using the squares saved above.
                zx.selfSet(zx2).selfSubtract(zy2).selfAdd(cx);
            }
        }
    }
    
    /**
     * Factory for DdMutaRunner workers.
     */
    private static final class
    DdMutaRunnerFactory
    	extends RunnerFactory
    {
        @Override
        Runner
        create(QdBaseReal cx, QdBaseReal cy, int loops)
        {
        	return new DdMutaRunner(cx, cy, loops);
        }
    }

    /**
     * Do a Mandelbrot test of the unit under test.
     */
    private static final class
    DdCplxRunner
    	extends Runner
    {
    	private
    	DdCplxRunner(QdBaseReal cx, QdBaseReal cy, int loops)
    	{
    		super(cx, cy, loops);
    	}
        
        @Override
        void
        func(QdBaseReal cx, QdBaseReal cy, int loops)
        {
            DdComplex c = new DdComplex(cx, cy);
            // c stays fixed while z is updated in place each step, starting from c.
            DdMutaComplex z = new DdMutaComplex(cx, cy);
            
            for (int i = 0; i < loops; ++i)
                z.selfSqr().selfAdd(c);
        }
    }
    
    /**
     * Factory for DdCplxRunner workers.
     */
    private static final class
    DdCplxRunnerFactory
    	extends RunnerFactory
    {
        @Override
        Runner
        create(QdBaseReal cx, QdBaseReal cy, int loops)
        {
        	return new DdCplxRunner(cx, cy, loops);
        }
    }

    
    // ******************************************************************** //
    // Speed Testing.
    // ******************************************************************** //
    
    /**
     * Do a speed test of the given function.
     * 
     * @param   fac			The runner factory to get workers from.
     * @param   cx			The X coord of the starting point.
     * @param   cy			The Y coord of the starting point.
     * @param   loops		The number of repetitions to run.
     * @param	report		If true, report on timings.
     */
    private void
    testFuncSingle(RunnerFactory fac, QdBaseReal cx, QdBaseReal cy,
    			   int loops, boolean report)
    {
        // Run the test.
        Runner runner = fac.create(cx, cy, loops);
        // run() is called directly, not start(), so this test runs on the calling thread.
        runner.run();
        
        if (report)
        	System.out.printf("    %-14s %,9d ms\n",
        					  runner.getClass().getSimpleName(), runner.getTime());
    }
    
   
    /**
     * Do a speed test of the given function, using multiple threads.
     * 
     * @param   fac			The runner factory which will create the algorithm
     * 						runners.
     * @param   cx			The X coord of the starting point.
     * @param   cy			The Y coord of the starting point.
     * @param   loops		The number of repetitions to run.
     * @param	report		If true, report on timings.
     */
    private void
    testFuncThreaded(RunnerFactory fac, QdBaseReal cx, QdBaseReal cy,
    				 int loops, boolean report)
    {
    	// Half the processor count. With one processor this is 0: no worker runs, and the average
    	// below is 0/0, which prints NaN.
    	int cpus = Runtime.getRuntime().availableProcessors() / 2;
    	
    	// Create worker threads.
    	Runner[] runners = new Runner[cpus];
    	// All workers are created before any starts, so creation cost does not overlap the timed
    	// runs.
    	for (int i = 0; i < cpus; ++i)
    		runners[i] = fac.create(cx, cy, loops);
    	
    	// Get them going.
    	for (int i = 0; i < cpus; ++i)
    		runners[i].start();
        
        long tot = 0;
        for (int i = 0; i < cpus; ++i)
        {
        	try {
        		// Joining before getTime ensures the worker's time is final and visible.
        		runners[i].join();
        		tot += runners[i].getTime();
            	if (report)
            		System.out.printf("    %-14s %,9d ms\n",
            						  runners[i].getClass().getSimpleName(), runners[i].getTime());
            		
        	} catch (InterruptedException e) {
                // An interrupted worker's time is not added, yet the average still divides by all
                // cpus.
                System.out.printf("Interrupted!\n"); //$NON-NLS-1$
        		e.printStackTrace();
        	}
        }
        
        // This is the float mean per thread; for example, times of 1200 and 1300 ms print
        // 1,250.00.
        if (report)
        	System.out.printf("    %-14s %,12.2f ms\n", "Average", (float) tot / cpus);
   }

   
    /**
     * Run a single speed test.
     * 
     * @param   fac			The runner factory to run.
     * @param   xstr		The X coord of the starting point, as a String.
     * @param   ystr		The Y coord of the starting point, as a String.
     */
    private void
    runSpeedTest(RunnerFactory fac, String xstr, String ystr)
    {
        System.out.printf("Speed tests for %,d iterations of %s:\n", FUNC_LOOPS, fac.getClass().getSimpleName());
        System.out.printf("        X: %s\n", CX);
        System.out.printf("        Y: %s\n", CY);
    	
        // The strings are parsed once, so every runner in both passes starts from the same point.
        QdBaseReal cx = QdReal.valueOf(xstr);
        QdBaseReal cy = QdReal.valueOf(ystr);
        
        System.out.printf("    Single Prime\n");
        // An unreported priming pass (10,000 iterations), so the reported run below doesn't carry
        // first-use cost.
        testFuncSingle(fac, cx, cy, PRIME_LOOPS, false);
        System.out.printf("    Single Run\n");
        testFuncSingle(fac, cx, cy, FUNC_LOOPS, true);
        
        System.out.printf("    Multi Prime\n");
        testFuncThreaded(fac, cx, cy, PRIME_LOOPS, false);
        System.out.printf("    Multi Run\n");
        testFuncThreaded(fac, cx, cy, FUNC_LOOPS, true);
    }
    
    /**
     * Run the speed tests for the given target location.
     * 
     * @param   xstr		The X coord of the starting point, as a String.
     * @param   ystr		The Y coord of the starting point, as a String.
     */
    private void
    runSpeedTest(String xstr, String ystr)
    {
        // Both implementations are timed on the same point, one after the other.
        runSpeedTest(new DdMutaRunnerFactory(), xstr, ystr);
        runSpeedTest(new DdCplxRunnerFactory(), xstr, ystr);
    }
    
    /**
     * Run the speed tests.
     */
    @Test
    public void
    testMandelbrotSpeed()
    {
        runSpeedTest(CX, CY);
    }

}
