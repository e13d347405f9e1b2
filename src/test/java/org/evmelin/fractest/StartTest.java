package org.evmelin.fractest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.evmelin.fractest.functions.Fractal;
import org.junit.Test;


/**
 * The client starts, connects its local compute server and renders the default view.
 */
public class StartTest
{
	/**
	 * The client with a session renders the default Mandelbrot view to the end.
	 */
	@Test
	public void clientRendersDefaultView() throws Exception {
		AppDriver d = AppDriver.start(AppDriver.QUICK);
		try {
			ViewData v = d.awaitFinished();
			assertEquals(Fractal.MANDEL, v.getFractal());
			assertTrue(d.lastImage.getWidth() > 0);
		} finally {
			d.close();
		}
	}
}
