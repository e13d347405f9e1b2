package org.evmelin.fractest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import org.evmelin.fixed.Fixed;
import org.evmelin.fractest.context.ContextDb;
import org.evmelin.fractest.context.ContextWindow;
import org.evmelin.fractest.context.View;
import org.evmelin.swing.widget.JFloatTextArea;
import org.evmelin.swing.widget.JFloatTextField;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;


/**
 * The analysis, context, zoom map, work queue and pop-out co-ordinates jobs, driven
 * through one client window.
 */
public class AnalysisJobsTest
{

	// ******************************************************************** //
	// Set-up.
	// ******************************************************************** //

	/**
	 * Start the client on its own session, whose Context Dirs setting names an
	 * empty folder, and wait for its first render.
	 */
	@BeforeClass
	public static void startApp() throws Exception {
		File sess = new File(AppDriver.HOME, ".FracTest/Sessions/JobsC");
		ctxDir = new File(AppDriver.HOME, "jobsC-context");
		// mkdirs is false if the folder already exists, so each run needs a fresh home folder.
		assertTrue(sess.mkdirs() && ctxDir.mkdirs());
		try (FileWriter w = new FileWriter(new File(sess, "settings"))) {
			// The settings are written before the client starts, so it reads this Context Dirs
			// folder at start-up.
			w.write("contextDirs=" + ctxDir.getPath() + "\n");
		}
		d = AppDriver.start("-s", "JobsC", "-S", "qqqhd", "-P", "one_pass", "-A", "off");
		// home is the first finished view. Later tests return to it and compare against it.
		home = d.awaitFinished();
	}


	/**
	 * Close the window.
	 */
	@AfterClass
	public static void stopApp() throws Exception {
		if (d != null)
			d.close();
	}


	// ******************************************************************** //
	// Tests.
	// ******************************************************************** //

	/**
	 * Analyse Point shows a point of the period-2 bulb inside with its 2-cycle, and a
	 * point beyond the set outside.
	 */
	@Test
	public void analysePoint() throws Exception {
		PointWindow w = field("pointAnalysisWindow");
		select(-1, 0, 0.05);
		d.menu("Analyse Point");
		AppDriver.waitFor(w::isShowing);
		JTable t = AppDriver.onEdt(() -> AppDriver.find(w, JTable.class));
		assertEquals("Inside", value(t, "Disposition"));
		assertEquals("2", value(t, "Cycle"));
		int start = Integer.parseInt(value(t, "Cycle start"));
		// The run ends one full cycle after the cycle start: with period 2, the iteration count is
		// the start plus 2.
		assertEquals(start + 2, Integer.parseInt(value(t, "Iterations")));
		// The cycle's points are listed as rows whose labels are indented by four spaces.
		assertNotNull(value(t, "    " + (start + 1)));
		assertEquals(6, (int) AppDriver.onEdt(t::getRowCount));

		select(1, 0.5, 0.05);
		d.menu("Analyse Point");
		// The window is already showing, so the test waits for the new result instead of for the
		// window.
		AppDriver.waitFor(() -> "Outside".equals(rowValue(t, "Disposition")));
		assertEquals("none detected", value(t, "Cycle"));
	}


	/**
	 * Analyse Area on a box around the period-3 satellite finds its period and
	 * nucleus; Zoom Satellite and Zoom Julia render around that nucleus at 4 times
	 * its size and 4 times its size to the power 3/4.
	 */
	@Test
	public void analyseArea() throws Exception {
		AreaWindow w = field("areaAnalysisWindow");
		select(-0.12, 0.74, 0.05);
		d.menu("Analyse Area");
		AppDriver.waitFor(w::isShowing);
		AppDriver.onEdt(() -> { AppDriver.action(w, "Run").doClick(); return null; });
		JFloatTextArea radius = (JFloatTextArea) AppDriver.get(w, "nucleusRField");
		AppDriver.waitFor(() -> !radius.getText().isEmpty());
		assertEquals("3", ((JTextField) AppDriver.get(w, "periodField")).getText().trim());
		double nx = ((JFloatTextArea) AppDriver.get(w, "nucleusXField")).getFixed().doubleValue();
		double ny = ((JFloatTextArea) AppDriver.get(w, "nucleusYField")).getFixed().doubleValue();
		// These are the known co-ordinates of the period-3 nucleus, to six places.
		assertEquals(-0.122561, nx, 1e-6);
		assertEquals(0.744862, ny, 1e-6);
		double size = radius.getFixed().doubleValue();

		AppDriver.onEdt(() -> { AppDriver.action(w, "Zoom Satellite").doClick(); return null; });
		ViewData v = d.awaitFinished();
		assertEquals(nx, v.getCentreX().doubleValue(), 1e-9);
		// The size is small, so the tolerance is scaled by it rather than fixed.
		assertEquals(4 * size, v.getRadius().doubleValue(), 1e-9 * size);
		AppDriver.onEdt(() -> { AppDriver.action(w, "Zoom Julia").doClick(); return null; });
		v = d.awaitFinished();
		assertEquals(ny, v.getCentreY().doubleValue(), 1e-9);
		// With a size of 0.01, 0.01 to the power 3/4 is about 0.0316, so the radius is about
		// 0.126.
		assertEquals(4 * Math.pow(size, 0.75), v.getRadius().doubleValue(), 1e-6 * size);
		AppDriver.onEdt(() -> { w.setVisible(false); return null; });
	}


	/**
	 * Show Context, before the tree was ever shown, draws a view PNG of the Context
	 * Dirs folder on the image, also when only part of the image is repainted; Show
	 * Tree lists the current view; a view PNG of the same radius saved into the folder
	 * appears as its child beside the first; a double-click on its node opens it.
	 */
	@Test
	public void contextTree() throws Exception {
		goHome();
		// This image is saved before Show Context, so the overlay has a view in the folder to
		// draw.
		Files.saveFile(new File(ctxDir, "other.png"), home.reposition(Fixed.fromString("0.3"),
									   Fixed.fromString("-0.5"), Fixed.fromString("0.1")), d.lastImage);
		d.menu("Show Context");
		DisplayPanel panel = field("fractalPanel");
		AppDriver.waitFor(() -> AppDriver.get(panel, "contextOverlays") != null
							&& !((List<?>) AppDriver.get(panel, "contextOverlays")).isEmpty());
		// The panel is painted once plainly and once into a taller image with the origin moved
		// down 9 pixels, as in a partial repaint. The overlapping pixels must match exactly.
		int[][] rgb = AppDriver.onEdt(() -> {
			int w = panel.getWidth(), h = panel.getHeight();
			BufferedImage full = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			BufferedImage part = new BufferedImage(w, h + 9, BufferedImage.TYPE_INT_RGB);
			panel.paintComponent(full.createGraphics());
			Graphics2D g = part.createGraphics();
			g.translate(0, 9);
			panel.paintComponent(g);
			return new int[][] { full.getRGB(0, 0, w, h, null, 0, w), part.getRGB(0, 9, w, h, null, 0, w) };
		});
		assertArrayEquals(rgb[0], rgb[1]);

		ContextWindow w = field("contextWindow");
		d.menu("Show Tree");
		AppDriver.waitFor(() -> w.getCurrentTree() != null);
		View cur = AppDriver.onEdt(w::getCurrentTree);

		ViewData sub = home.reposition(Fixed.fromString("-0.5"), Fixed.fromString("0.5"),
									   Fixed.fromString("0.1"));
		File png = new File(ctxDir, "sub.png");
		Files.saveFile(png, sub, d.lastImage);
		// The new file is picked up while the tree is showing and becomes the second child, beside
		// other.png.
		AppDriver.waitFor(() -> cur.getChildCount() == 2);
		assertEquals("sub.png", cur.getChildAt(1).getPath().getName());

		JTree tree = AppDriver.onEdt(() -> AppDriver.find(w, JTree.class));
		AppDriver.onEdt(() -> {
			TreePath p = ((ContextDb) field("contextDb")).getPathTo(cur.getChildAt(1));
			// The parent is expanded first, since a node inside a collapsed parent has no bounds.
			tree.expandPath(p.getParentPath());
			Rectangle r = tree.getPathBounds(p);
			// A click count of 2 makes this press a double-click, placed just inside the node's
			// bounds.
			tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, 0, 0,
								r.x + 2, r.y + 2, 2, false, MouseEvent.BUTTON1));
			return null;
		});
		ViewData v = d.awaitFinished();
		assertEquals(-0.5, v.getCentreX().doubleValue(), 1e-9);
		d.menu("Show Context");
		d.menu("Show Tree");
	}


	/**
	 * Map to Here renders the start, middle and end frames, saves them as a mosaic
	 * PNG 4 frames wide, then renders the target.
	 */
	@Test
	public void mapToHere() throws Exception {
		goHome();
		File map = new File(AppDriver.HOME, "jobsC-map.png");
		mapTo(map);
		ViewData[] f = new ViewData[3];
		for (int i = 0; i < 3; ++i)
			assertEquals(ViewData.ImageSize.QQHD, (f[i] = d.awaitFinished()).getImageSize());
		ViewData v = d.awaitFinished();
		assertEquals(ViewData.ImageSize.QQQHD, v.getImageSize());
		assertEquals(-0.75, v.getCentreX().doubleValue(), 0.02);
		// The first frame is at the starting view's radius and the last at the target's.
		assertEquals(0, home.getRadius().compareTo(f[0].getRadius()));
		assertEquals(0, v.getRadius().compareTo(f[2].getRadius()));
		BufferedImage img = ImageIO.read(map);
		// Four frames of 480 by 270 side by side make 1920 by 270.
		assertEquals(1920, img.getWidth());
		assertEquals(270, img.getHeight());
	}


	/**
	 * The work queue lists the command-line start job, then the map frames as they
	 * are queued; removing a waiting one ends the whole map, its running frame too,
	 * so no mosaic is saved; a map queued while a render runs ends that render and
	 * is saved.
	 */
	@Test
	public void workQueue() throws Exception {
		goHome();
		QueueWindow w = field("queueWindow");
		Container q = (Container) AppDriver.get(w, "queuePanel");
		// These entries were there before the test, starting with the command-line start job.
		int n = AppDriver.onEdt(q::getComponentCount);
		JLabel cli = (JLabel) AppDriver.get(q.getComponent(0), "statsLabel");
		assertTrue(AppDriver.onEdt(cli::getText).startsWith("DONE"));
		File[] maps = { new File(AppDriver.HOME, "jobsC-map2.png"),
						new File(AppDriver.HOME, "jobsC-map3.png") };
		JTextField iters = field("itersField");
		String it = AppDriver.onEdt(iters::getText);
		// A high iteration count keeps frames slow, so some are still waiting when one is removed.
		AppDriver.onEdt(() -> { iters.setText("1000000"); return null; });
		mapTo(maps[0]);
		d.menu("Work Queue");
		AppDriver.waitFor(w::isShowing);
		// The three frames of the map have been queued.
		AppDriver.waitFor(() -> q.getComponentCount() == n + 3);
		// The last entry is still waiting, not running.
		AbstractButton rem = AppDriver.onEdt(() -> AppDriver.find((Container) q.getComponent(n + 2),
																   JButton.class));
		AppDriver.onEdt(() -> { rem.doClick(); return null; });
		// Removing one frame removes the whole map.
		AppDriver.waitFor(() -> q.getComponentCount() == n);
		d.awaitFinished();
		d.menu("Update");
		// The iteration count is restored before the second map, so it finishes in time.
		AppDriver.onEdt(() -> { iters.setText(it); return null; });
		mapTo(maps[1]);
		// Five renders finish: the Update render that the map ends, three frames and the target.
		for (int i = 0; i < 5; ++i)
			d.awaitFinished();
		assertTrue(maps[1].exists());
		assertFalse(maps[0].exists());
		AppDriver.onEdt(() -> { w.setVisible(false); return null; });
	}


	/**
	 * Pop Out moves the co-ordinates to their own window, where an edit and Update
	 * move the view; closing the window puts them back in the main window.
	 */
	@Test
	public void popOutCoOrds() throws Exception {
		goHome();
		AppDriver.onEdt(() -> { AppDriver.button(d.app, "Pop Out").doClick(); return null; });
		CoOrdsWindow w = field("coOrdsWindow");
		AppDriver.waitFor(w::isShowing);
		// While popped out, the main window hides its own co-ordinates panel.
		assertFalse(AppDriver.onEdt(() -> ((Container) field("coOrdsPanel")).isVisible()));
		AppDriver.onEdt(() -> {
			((JFloatTextField) AppDriver.get(w, "centreXField")).setText("-1.25");
			((JFloatTextField) AppDriver.get(w, "radiusField")).setText("0.25");
			return null;
		});
		d.menu("Update");
		ViewData v = d.awaitFinished();
		assertEquals(-1.25, v.getCentreX().doubleValue(), 1e-9);
		assertEquals(0.25, v.getRadius().doubleValue(), 1e-9);

		AppDriver.onEdt(() -> {
			// This sends the same event as the window's close button.
			w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
			return null;
		});
		assertTrue(AppDriver.onEdt(() -> ((Container) field("coOrdsPanel")).isVisible()));
		JFloatTextField cx = field("centreXField");
		assertEquals(-1.25, AppDriver.onEdt(cx::getFixed).doubleValue(), 1e-9);
		assertFalse(AppDriver.onEdt(w::isShowing));
	}


	// ******************************************************************** //
	// Helpers.
	// ******************************************************************** //

	/**
	 * Go back to the starting view with Fractal > Home and wait for its render.
	 */
	private static void goHome() throws Exception {
		d.menu("Home");
		d.awaitFinished();
	}


	/**
	 * Start a map to a small square near the neck of the Mandelbrot set.
	 */
	private static void mapTo(File map) throws Exception {
		select(-0.75, 0.1, 0.1);
		d.menu("Map to Here");
		AppDriver.chooseFile(map);
	}


	/**
	 * Select a square on the image by typing in the Select X/Y/R fields.
	 */
	private static void select(double x, double y, double r) throws Exception {
		AppDriver.onEdt(() -> {
			((JFloatTextField) field("selectXField")).setDouble(x);
			((JFloatTextField) field("selectYField")).setDouble(y);
			((JFloatTextField) field("selectRField")).setDouble(r);
			return null;
		});
	}


	/**
	 * Read a private field of the app window.
	 */
	private static <T> T field(String name) throws Exception {
		// The type is inferred at the call, so a field of another type fails there with
		// ClassCastException.
		return d.field(name);
	}


	/**
	 * Read the value of a labelled row in a two-column table.
	 */
	private static String value(JTable t, String label) throws Exception {
		// JTable is read on the Swing thread.
		return AppDriver.onEdt(() -> rowValue(t, label));
	}


	/**
	 * Read the value of a labelled row in a two-column table, on the Swing thread.
	 */
	private static String rowValue(JTable t, String label) {
		// Returns null when no row has the label. Must run on the Swing thread.
		for (int i = 0; i < t.getRowCount(); ++i)
			if (label.equals(t.getValueAt(i, 0)))
				return (String) t.getValueAt(i, 1);
		return null;
	}



	// ******************************************************************** //
	// Data.
	// ******************************************************************** //

	/** The app window's driver. */
	private static AppDriver d;

	/** The view the window started with. */
	private static ViewData home;

	/** The Context Dirs folder. */
	private static File ctxDir;

}
