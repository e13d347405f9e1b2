package org.evmelin.fractest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.evmelin.fractest.ViewData.AaMode;
import org.evmelin.fractest.ViewData.ImageSize;
import org.evmelin.fractest.ViewData.ProgMode;
import org.evmelin.fractest.functions.Fractal;
import org.evmelin.fractest.history.History;
import org.evmelin.fractest.history.HistoryWindow;

import org.evmelin.swing.widget.JFloatTextField;
import org.evmelin.swing.widget.JNumberTextField;
import org.evmelin.swing.widget.JRadioSet;
import org.evmelin.swing.widget.JToggleSet;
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
		// The columns are maths mode, radius, expected iterator class and expected precision bar
		// prefix; the AUTO rows use smaller radii to force DD and then FX.
		Object[][] cases = {
			{ Precision.Mode.AUTO, "1.25", "IterHw", "HW" },
			{ Precision.Mode.HW, "1.25", "IterHw", "HW" },
			{ Precision.Mode.DD, "1.25", "IterDd", "DD" },
			{ Precision.Mode.FX, "1.25", "IterFix", "FX-4" },
			{ Precision.Mode.AUTO, "1E-20", "IterDd", "DD" },
			{ Precision.Mode.AUTO, "1E-40", "IterFix", "FX-" },
		};
		for (Object[] c : cases) {
			d.update(() -> {
				d.ui("mathModeSpin", JRadioSet.class).setSelectedItem(c[0]);
				d.ui("mathSizeSpin", JSpinner.class).setValue(4);
				d.ui("itersField", JNumberTextField.class).setInt(100);
				d.ui("centreXField", JFloatTextField.class).setText("-1.5");
				d.ui("radiusField", JFloatTextField.class).setText((String) c[1]);
				return null;
			});
			// The iterator is read from the first tile of the calculator's tile set, by
			// reflection.
			Object tiles = AppDriver.get(AppDriver.get(d.field("fractalPanel"), "fractalCalc"), "tileSet");
			assertEquals(c[2], AppDriver.get(((Object[]) tiles)[0], "compFunc").getClass().getSimpleName());
			String bar = AppDriver.onEdt(() -> d.<JProgressBar>field("precisionBar").getString());
			assertTrue(bar, bar.startsWith((String) c[3]));
		}
		// Update with nothing changed keeps the Radius text as it was.
		String rad = AppDriver.onEdt(() -> d.ui("radiusField", JFloatTextField.class).getText());
		// This Update has no edits, so the Radius text typed earlier must not be rewritten.
		go("Update");
		assertEquals(rad, AppDriver.onEdt(() -> d.ui("radiusField", JFloatTextField.class).getText()));
	}


	/**
	 * Home gives the default view; a dragged box or typed Select X/Y/R then Update
	 * renders the box; In and Out scale the radius about the centre.
	 */
	@Test
	public void zoomAndPan() throws Exception {
		ViewData v = go("Home");
		assertView(v, -0.75, 0, 1.25);
		DisplayPanel p = d.field("fractalPanel");
		// The events go straight to the panel to mimic a drag of 40 by 20 pixels from the centre.
		AppDriver.onEdt(() -> {
			int x = p.getWidth() / 2, y = p.getHeight() / 2;
			p.dispatchEvent(new MouseEvent(p, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, false));
			p.dispatchEvent(new MouseEvent(p, MouseEvent.MOUSE_DRAGGED, 0, 0, x + 40, y + 20, 1, false));
			p.dispatchEvent(new MouseEvent(p, MouseEvent.MOUSE_RELEASED, 0, 0, x + 40, y + 20, 1, false));
			return null;
		});
		double[] sel = AppDriver.onEdt(() -> new double[] {
			d.ui("selectXField", JFloatTextField.class).getDouble(),
			d.ui("selectYField", JFloatTextField.class).getDouble(),
			d.ui("selectRField", JFloatTextField.class).getDouble() });
		// The dragged box must be smaller than the 1.25 home radius.
		assertTrue(sel[2] > 0 && sel[2] < 1.25);
		assertView(go("Update"), sel[0], sel[1], sel[2]);
		v = d.update(() -> {
			d.ui("selectXField", JFloatTextField.class).setText("-0.5");
			d.ui("selectYField", JFloatTextField.class).setText("0.25");
			d.ui("selectRField", JFloatTextField.class).setText("0.125");
			return null;
		});
		assertView(v, -0.5, 0.25, 0.125);
		// In divides the radius by 5, so 0.125 becomes 0.025; Out multiplies by 5, back to 0.125.
		assertView(go("In"), -0.5, 0.25, 0.025);
		assertView(go("Out"), -0.5, 0.25, 0.125);
		// Out's 20 % box is described in the new view.
		assertEquals(0.025, AppDriver.onEdt(() -> d.ui("selectRField", JFloatTextField.class).getDouble()), 0.001);
	}


	/**
	 * First, Back, Forward and Last go back to the views rendered before, showing
	 * their stored images; the history window lists them, opens one on a double
	 * click, and saves the checked files to a folder.
	 */
	@Test
	public void history() throws Exception {
		// The stored pixels of A are kept so that Back can be checked against them.
		ViewData a = go("Home");
		int[] imgA = d.pixels();
		ViewData b = go("In");
		assertEquals(a, go("Back"));
		assertTrue(Arrays.equals(imgA, d.pixels()));
		assertEquals(b, go("Forward"));
		History h = d.field("historyList");
		// First goes to the oldest view, which is the last item of the history list.
		assertEquals(h.getItem(h.size() - 1), go("First"));
		assertEquals(b, go("Last"));

		d.menu("Show History");
		HistoryWindow w = d.field("historyWindow");
		JTable t = AppDriver.onEdt(() -> AppDriver.find(w, JTable.class));
		assertTrue(AppDriver.onEdt(() -> w.isShowing() && t.getRowCount() == h.size()));
		AppDriver.onEdt(() -> {
			Rectangle r = t.getCellRect(1, 1, true);
			// A click count of 2 makes this press a double click, which opens the row's view.
			t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_PRESSED, 0, 0, r.x + 5, r.y + 5, 2, false));
			return null;
		});
		assertEquals(a, d.awaitFinished());
		click(w, "Check all");
		assertEquals(h.size(), AppDriver.onEdt(() -> h.getSelected().size()).intValue());
		click(w, "Un-check all");
		assertEquals(0, AppDriver.onEdt(() -> h.getSelected().size()).intValue());
		// Only row 0 is checked, so exactly one file is expected in the folder.
		AppDriver.onEdt(() -> { h.setValueAt(true, 0, 0); return null; });
		File out = new File(AppDriver.HOME, "saved");
		out.mkdir();
		click(w, "Save Files...");
		AppDriver.chooseFile(out);
		File copy = new File(out, h.getItem(0).getHistoryFile().getName());
		// The copy is written in the background; this waits up to five seconds for it.
		for (int i = 0; i < 50 && !copy.exists(); ++i)
			Thread.sleep(100);
		assertEquals(1, out.list().length);
		d.menu("Show History");
	}


	/**
	 * The view settings apply on Update: each fractal, the rep-func toggles,
	 * iterations, bailout, cycles, smoothing, image size, progressive and AA modes,
	 * and Julia with its seed taken from the selection or typed in.
	 */
	@Test
	public void viewSettings() throws Exception {
		// Counting down leaves the first fractal selected when the loop ends.
		for (int i = Fractal.VALUES.length; i-- > 0; ) {
			Fractal f = Fractal.VALUES[i];
			assertEquals(f, d.update(() -> { d.ui("fractalSpin", JComboBox.class).setSelectedItem(f); return null; }).getFractal());
		}
		Set<RepFunc.Mode> rep = EnumSet.of(RepFunc.Mode.TUNING, RepFunc.Mode.BINDEC);
		ViewData v = d.update(() -> {
			d.ui("repChooser", JToggleSet.class).setSelectedItems(rep);
			d.ui("itersField", JNumberTextField.class).setInt(321);
			d.ui("bailoutField", JFloatTextField.class).setText("8");
			d.ui("cycleCheck", JCheckBox.class).setSelected(true);
			d.ui("smoothCheck", JCheckBox.class).setSelected(true);
			d.ui("sizeSpin", JComboBox.class).setSelectedItem(ImageSize.QQQQHD);
			d.ui("progSpin", JRadioSet.class).setSelectedItem(ProgMode.THREE_PASS);
			d.ui("aaSpin", JRadioSet.class).setSelectedItem(AaMode.AA_4);
			return null;
		});
		assertEquals(rep, v.getRepFunc().getModes());
		assertEquals(321, v.getMaxIter());
		assertEquals(8, v.getBailout(), 0);
		assertTrue(v.getCycleDetect() && v.getSmoothing());
		assertEquals(ImageSize.QQQQHD, v.getImageSize());
		// QQQQHD gives an image 120 pixels wide.
		assertEquals(120, d.lastImage.getWidth());
		assertEquals(ProgMode.THREE_PASS, v.getProgressive());
		assertEquals(AaMode.AA_4, v.getAntiAlias());

		AppDriver.onEdt(() -> {
			// The Julia seed is taken from this selection when Julia is switched on, and the
			// selection is then cleared.
			d.ui("fractalPanel", DisplayPanel.class).setSelection(new Rectangle(40, 20, 20, 10));
			d.ui("juliaCheck", JCheckBox.class).doClick();
			return null;
		});
		double jx = AppDriver.onEdt(() -> d.ui("juliaXField", JFloatTextField.class).getDouble());
		assertNull(AppDriver.onEdt(() -> d.ui("fractalPanel", DisplayPanel.class).getSelection()));
		v = go("Update");
		assertTrue(v.isJulia());
		assertEquals(jx, v.getReferenceX().doubleValue(), 1e-9);
		v = d.update(() -> { d.ui("juliaXField", JFloatTextField.class).setText("-0.75"); return null; });
		assertEquals(-0.75, v.getReferenceX().doubleValue(), 1e-9);
		// Julia, progressive and AA are put back so that later renders in this class stay short.
		d.update(() -> {
			d.ui("juliaCheck", JCheckBox.class).doClick();
			d.ui("progSpin", JRadioSet.class).setSelectedItem(ProgMode.ONE_PASS);
			d.ui("aaSpin", JRadioSet.class).setSelectedItem(AaMode.OFF);
			return null;
		});
	}


	/**
	 * While a render runs the labels show its progress, time to go and the
	 * cluster, the histogram and progress map fill, and Fractal > Stop ends it.
	 */
	@Test
	public void progressAndStop() throws Exception {
		// FX size 40 with a million iterations keeps the render running long enough to see
		// progress and use Stop; no Update is done here, so nothing waits for the render to
		// finish.
		AppDriver.onEdt(() -> {
			d.ui("mathModeSpin", JRadioSet.class).setSelectedItem(Precision.Mode.FX);
			d.ui("mathSizeSpin", JSpinner.class).setValue(40);
			d.ui("itersField", JNumberTextField.class).setInt(1000000);
			d.ui("centreXField", JFloatTextField.class).setText("-0.75");
			d.ui("radiusField", JFloatTextField.class).setText("1.25");
			return null;
		});
		d.menu("Update");
		// The label may take a while to show a time, so it is polled.
		String eta = poll("etaLabel", "TTG: ");
		assertTrue(eta, eta.startsWith("TTG: ") && eta.contains("; ETA: "));
		assertTrue(AppDriver.onEdt(() -> d.ui("statusLabel", JProgressBar.class).getString()).startsWith("RUNNING"));
		assertTrue(AppDriver.onEdt(() -> d.ui("numThreadsLabel", JLabel.class).getText()).matches("\\d+ threads on 1 server"));
		d.menu("Stop");
		d.awaitFinished();
		// After Stop the label changes to ABORTED.
		assertEquals("ABORTED", poll("etaLabel", "ABORTED"));
		assertTrue((Integer) AppDriver.get(d.field("histogramPanel"), "tallest") > 0);
		assertNotNull(AppDriver.get(d.field("progressPanel"), "imageBuffer"));
		// AUTO is restored so that later tests do not render in slow FX.
		AppDriver.onEdt(() -> { d.ui("mathModeSpin", JRadioSet.class).setSelectedItem(Precision.Mode.AUTO); return null; });
	}


	// ******************************************************************** //
	// Helpers.
	// ******************************************************************** //


	/**
	 * Choose a menu item and wait for the render it starts.
	 * 
	 * @param	item		The menu item's text.
	 * @return				The view rendered.
	 */
	private static ViewData go(String item) throws Exception {
		d.menu(item);
		return d.awaitFinished();
	}


	/**
	 * Check a view's centre and radius.
	 * 
	 * @param	v			The view.
	 * @param	x			The expected centre X.
	 * @param	y			The expected centre Y.
	 * @param	r			The expected radius.
	 */
	private static void assertView(ViewData v, double x, double y, double r) {
		// The tolerance is 2% of the expected radius, so it scales with the zoom.
		assertEquals(x, v.getCentreX().doubleValue(), r * 0.02);
		assertEquals(y, v.getCentreY().doubleValue(), r * 0.02);
		assertEquals(r, v.getRadius().doubleValue(), r * 0.02);
	}


	/**
	 * Wait up to ten seconds for a label's text to start with a prefix.
	 * 
	 * @param	label		The label's field name.
	 * @param	prefix		The prefix.
	 * @return				The label's last text.
	 */
	private static String poll(String label, String prefix) throws Exception {
		String t = "";
		// This tries up to 100 times at 100 ms, about ten seconds; the last text is returned even
		// without the prefix, so the caller's assert shows it.
		for (int i = 0; i < 100 && !t.startsWith(prefix); ++i) {
			Thread.sleep(100);
			t = AppDriver.onEdt(() -> d.ui(label, JLabel.class).getText());
		}
		return t;
	}


	/**
	 * Click a button, found by its action's name, without waiting.
	 * 
	 * @param	c			The window.
	 * @param	name		The action name.
	 */
	private static void click(Container c, String name) throws Exception {
		AbstractButton b = AppDriver.onEdt(() -> AppDriver.action(c, name));
		assertNotNull("no button " + name, b);
		// The click is queued because the button may open a modal chooser, and running it here
		// would wait for that chooser to close.
		SwingUtilities.invokeLater(b::doClick);
	}

}
