package org.evmelin.fractest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.Callable;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.evmelin.fractest.palettes.Palette;
import org.evmelin.swing.widget.JNumberTextField;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;


/**
 * Palettes and the palette controls, driven through the FracTest window.
 */
public class PaletteJobsTest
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
	 * The Palette combo switches type and recolours; Randomise settings apply on
	 * Update, the Randomise button picks a new seed; Segment, Shift and the shift
	 * buttons move the colours.
	 */
	@Test
	public void paletteControls() throws Exception {
		int[] before = pixels();
		for (Palette.Type t : new Palette.Type[] { Palette.Type.GRADIENT, Palette.Type.USER, Palette.Type.RANDOMISE }) {
			AppDriver.onEdt(() -> { ui("paletteSpin", JComboBox.class).setSelectedItem(t); return null; });
			assertEquals(t, d.awaitFinished().getPalette().getType());
		}
		ViewData v = update(() -> { palField("palSeedField").setInt(1234); palField("palSizeField").setInt(40); return null; });
		assertEquals("1234", seed(v));
		assertEquals(40, v.getPalette().getSize());
		assertFalse(Arrays.equals(before, pixels()));
		AppDriver.onEdt(() -> { SwingUtilities.invokeLater(AppDriver.button(d.app, "Randomise")::doClick); return null; });
		assertNotEquals("1234", seed(d.awaitFinished()));

		int[] base = pixels();
		v = update(() -> { ui("palShiftField", JNumberTextField.class).setInt(3); ui("palSegField", JNumberTextField.class).setInt(10); return null; });
		assertEquals(3, v.getColouring().getShift());
		assertFalse(Arrays.equals(base, pixels()));
		AppDriver.onEdt(() -> { SwingUtilities.invokeLater(AppDriver.button(d.app, "+2")::doClick); return null; });
		assertEquals(23, d.awaitFinished().getColouring().getShift());
		AppDriver.onEdt(() -> { SwingUtilities.invokeLater(AppDriver.button(d.app, "-5")::doClick); return null; });
		assertEquals(18, d.awaitFinished().getColouring().getShift());
	}


	/**
	 * Palette > Load Palette takes the palette of a saved view, and Palette >
	 * Capture Palette makes a User palette from part of the current one.
	 */
	@Test
	public void loadAndCapture() throws Exception {
		ViewData v = update(() -> { palField("palSeedField").setInt(777); return null; });
		File f = new File(AppDriver.HOME, "pal.png");
		Files.saveFile(f, v, d.lastImage, null);
		update(() -> { palField("palSeedField").setInt(5); return null; });
		d.menu("Load Palette");
		AppDriver.chooseFile(f);
		assertEquals("777", seed(d.awaitFinished()));

		d.menu("Capture Palette");
		JOptionPane p = null;
		for (int i = 0; i < 50 && p == null; ++i) {
			Thread.sleep(100);
			p = AppDriver.onEdt(() -> {
				for (Window w : Window.getWindows())
					if (w.isShowing() && AppDriver.find(w, JOptionPane.class) != null)
						return AppDriver.find(w, JOptionPane.class);
				return null;
			});
		}
		JOptionPane pane = p;
		AppDriver.onEdt(() -> {
			JTextField off = AppDriver.find(pane, JTextField.class);
			off.setText("1");
			Container c = off.getParent();
			for (Component k : c.getComponents())
				if (k instanceof JTextField && k != off)
					((JTextField) k).setText("2");
			pane.setValue(JOptionPane.OK_OPTION);
			return null;
		});
		assertEquals(Palette.Type.USER, d.awaitFinished().getPalette().getType());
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
	 * Get a field of the current palette's settings panel.
	 * 
	 * @param	name		Its field name.
	 * @return				The field.
	 */
	private static JNumberTextField palField(String name) throws Exception {
		Object ui = d.field("paletteSettings");
		Field f = ui.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (JNumberTextField) f.get(ui);
	}


	/**
	 * Get the seed of a view's Randomise palette, as saved in its file.
	 * 
	 * @param	v			The view.
	 * @return				The seed.
	 */
	private static String seed(ViewData v) {
		HashMap<String, String> m = new HashMap<>();
		v.getPalette().getMetaData(m);
		return m.get("fractal-palette-seed");
	}


	/**
	 * Get a widget of the window.
	 * 
	 * @param	name		Its field name.
	 * @param	type		Its type.
	 * @return				The widget.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T ui(String name, Class<? super T> type) throws Exception {
		return (T) type.cast(d.field(name));
	}


	/**
	 * Get the pixels of the last image rendered.
	 * 
	 * @return				Its pixels.
	 */
	private static int[] pixels() {
		BufferedImage i = d.lastImage;
		return i.getRGB(0, 0, i.getWidth(), i.getHeight(), null, 0, i.getWidth());
	}

}
