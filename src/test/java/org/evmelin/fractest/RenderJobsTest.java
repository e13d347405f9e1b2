package org.evmelin.fractest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.swing.JProgressBar;
import javax.swing.JSpinner;

import org.evmelin.swing.widget.JFloatTextField;
import org.evmelin.swing.widget.JNumberTextField;
import org.evmelin.swing.widget.JRadioSet;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;


/**
 * Rendering and moving around the view, driven through the FracTest window.
 */
public class RenderJobsTest
{

	// ******************************************************************** //
	// Set-up.
	// ******************************************************************** //

	/** The app, shared by the tests. */
	private static AppDriver d;


	/**
	 * Start the client and wait for its first render.
	 */
	@BeforeClass
	public static void open() throws Exception {
		d = AppDriver.start(AppDriver.QUICK);
		d.awaitFinished();
	}


	/**
	 * Close the client.
	 */
	@AfterClass
	public static void shut() throws Exception {
		d.close();
	}


	// ******************************************************************** //
	// Tests.
	// ******************************************************************** //

	/**
	 * Each maths mode renders through its own iterator and names itself on the
	 * precision bar; AUTO picks HW, then DD and FX as the view zooms past them.
	 */
	@Test
	public void precisionModes() throws Exception {
		Object[][] cases = {
			{ Precision.Mode.AUTO, "1.25", "IterHw", "HW" },
			{ Precision.Mode.HW, "1.25", "IterHw", "HW" },
			{ Precision.Mode.DD, "1.25", "IterDd", "DD" },
			{ Precision.Mode.FX, "1.25", "IterFix", "FX-4" },
			{ Precision.Mode.AUTO, "1E-20", "IterDd", "DD" },
			{ Precision.Mode.AUTO, "1E-40", "IterFix", "FX-" },
		};
		for (Object[] c : cases) {
			update(() -> {
				this.<JRadioSet<Precision.Mode>>ui("mathModeSpin").setSelectedItem((Precision.Mode) c[0]);
				this.<JSpinner>ui("mathSizeSpin").setValue(4);
				this.<JNumberTextField>ui("itersField").setInt(100);
				this.<JFloatTextField>ui("centreXField").setText("-1.5");
				this.<JFloatTextField>ui("radiusField").setText((String) c[1]);
				return null;
			});
			Object tiles = get(get(d.field("fractalPanel"), "fractalCalc"), "tileSet");
			assertEquals(c[2], get(((Object[]) tiles)[0], "compFunc").getClass().getSimpleName());
			String bar = AppDriver.onEdt(() -> d.<JProgressBar>field("precisionBar").getString());
			assertTrue(bar, bar.startsWith((String) c[3]));
		}
	}


	// ******************************************************************** //
	// Helpers.
	// ******************************************************************** //

	/**
	 * Edit the window on the Swing thread, choose Fractal > Update and wait for
	 * the render.
	 * 
	 * @param	edit		The edits to make.
	 * @return				The view rendered.
	 */
	private static ViewData update(Callable<?> edit) throws Exception {
		AppDriver.onEdt(edit);
		d.menu("Update");
		return d.awaitFinished();
	}


	/**
	 * Get a widget of the window.
	 * 
	 * @param	name		Its field name.
	 * @return				The widget.
	 */
	private <T> T ui(String name) {
		try {
			return d.field(name);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}


	/**
	 * Read a private field of an object.
	 * 
	 * @param	o			The object.
	 * @param	name		The field name.
	 * @return				Its value.
	 */
	private static Object get(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

}
