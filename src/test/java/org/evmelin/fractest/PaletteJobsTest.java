package org.evmelin.fractest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import org.evmelin.fractest.palettes.Palette;
import org.evmelin.fractest.palettes.PaletteEditor;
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
		// Starting on Randomise makes each of the three picks below a real change, so every pick
		// has a render of its own to wait for.
		type(Palette.Type.RANDOMISE);
		int[] before = d.pixels();
		// The loop ends back on Randomise, so palField then reaches the Randomise settings panel,
		// whose fields are the seed and size.
		for (Palette.Type t : new Palette.Type[] { Palette.Type.GRADIENT, Palette.Type.USER, Palette.Type.RANDOMISE }) {
			AppDriver.onEdt(() -> { d.ui("paletteSpin", JComboBox.class).setSelectedItem(t); return null; });
			assertEquals(t, d.awaitFinished().getPalette().getType());
		}
		// Both fields change inside one Update, so a single render carries seed 1234 and size 40.
		ViewData v = d.update(() -> { palField("palSeedField").setInt(1234); palField("palSizeField").setInt(40); return null; });
		assertEquals("1234", meta(v, "seed"));
		assertEquals(40, v.getPalette().getSize());
		assertFalse(Arrays.equals(before, d.pixels()));
		// The click is queued, so onEdt returns at once and the render it starts is waited for on
		// the test thread.
		AppDriver.onEdt(() -> { SwingUtilities.invokeLater(AppDriver.button(d.app, "Randomise")::doClick); return null; });
		assertNotEquals("1234", meta(d.awaitFinished(), "seed"));

		int[] base = d.pixels();
		// The worked values below start from shift 3 with segment 10.
		v = d.update(() -> { d.ui("palShiftField", JNumberTextField.class).setInt(3); d.ui("palSegField", JNumberTextField.class).setInt(10); return null; });
		assertEquals(3, v.getColouring().getShift());
		assertFalse(Arrays.equals(base, d.pixels()));
		AppDriver.onEdt(() -> { SwingUtilities.invokeLater(AppDriver.button(d.app, "+2")::doClick); return null; });
		// From shift 3 with segment 10, the +2 button gives 23.
		assertEquals(23, d.awaitFinished().getColouring().getShift());
		AppDriver.onEdt(() -> { SwingUtilities.invokeLater(AppDriver.button(d.app, "-5")::doClick); return null; });
		// From 23, the -5 button gives 18.
		assertEquals(18, d.awaitFinished().getColouring().getShift());
	}


	/**
	 * Palette > Load Palette takes the palette of a saved view, and Palette >
	 * Capture Palette makes a User palette from part of the current one.
	 */
	@Test
	public void loadAndCapture() throws Exception {
		ViewData v = d.update(() -> { palField("palSeedField").setInt(777); return null; });
		File f = new File(AppDriver.HOME, "pal.png");
		// The file is written straight from the view and the last image, not through the Save
		// menu.
		Files.saveFile(f, v, d.lastImage, null);
		// The seed moves to 5, so seed 777 can only come back from the loaded file.
		d.update(() -> { palField("palSeedField").setInt(5); return null; });
		d.menu("Load Palette");
		AppDriver.chooseFile(f);
		assertEquals("777", meta(d.awaitFinished(), "seed"));

		d.menu("Capture Palette");
		// Waits for whichever showing window holds the Capture question.
		JOptionPane pane = AppDriver.find(await(w -> AppDriver.find(w, JOptionPane.class) != null), JOptionPane.class);
		AppDriver.onEdt(() -> {
			// The first text field is set to 1 and every other text field beside it to 2.
			JTextField off = AppDriver.find(pane, JTextField.class);
			off.setText("1");
			Container c = off.getParent();
			for (Component k : c.getComponents())
				if (k instanceof JTextField && k != off)
					((JTextField) k).setText("2");
			// Setting the pane's value closes the question as if OK was pressed.
			pane.setValue(JOptionPane.OK_OPTION);
			return null;
		});
		assertEquals(Palette.Type.USER, d.awaitFinished().getPalette().getType());
	}


	/**
	 * Randomise settings apply on Update, and the same seed gives the same
	 * colours after the view is saved and opened again.
	 */
	@Test
	public void randomiseSaveOpen() throws Exception {
		type(Palette.Type.RANDOMISE);
		// There are eight keys but seven values: "space" comes from the HSL button, and the other
		// keys line up with the fields in order.
		String[] keys = { "space", "seed", "huestep", "sat", "val", "rnd-hue", "rnd-sat", "rnd-val" };
		int[] vals = { 99, 50, 200, 180, 10, 20, 30 };
		ViewData v = d.update(() -> {
			// The HSL click happens inside the Update, so the space and the numbers apply
			// together.
			AppDriver.button(d.field("paletteSettings"), "HSL").doClick();
			String[] f = { "palSeedField", "palStepField", "palSatField", "palBrtField", "palRndHField", "palRndSField", "palRndBField" };
			for (int i = 0; i < f.length; ++i)
				palField(f[i]).setInt(vals[i]);
			return null;
		});
		assertEquals("hsl 99 50 200 180 10 20 30", meta(v, keys));
		int[] before = d.pixels();
		File f = new File(AppDriver.HOME, "rnd.png");
		d.menu("Save File...");
		AppDriver.chooseFile(f);
		// The seed moves to 5, so the seed 99 and the pixels checked below must come from the
		// opened file.
		d.update(() -> { palField("palSeedField").setInt(5); return null; });
		d.menu("Open File...");
		AppDriver.chooseFile(f);
		d.awaitFinished();
		// The settings are read back through an Update with no edits, so the values must be
		// present after Open for it to produce them.
		assertEquals("hsl 99 50 200 180 10 20 30", meta(d.update(() -> null), keys));
		assertArrayEquals(before, d.pixels());
	}


	/**
	 * The User palette's Edit opens the editor, whose Add, Remove, Up, Down, Pick
	 * and colour space apply on Update, and the palette is saved in the PNG.
	 */
	@Test
	public void userEditor() throws Exception {
		type(Palette.Type.USER);
		JDialog ed = editor();
		JTable t = AppDriver.find(ed, JTable.class);
		int n = AppDriver.onEdt(t::getRowCount);
		// float[] equality here is identity, so the Up and Down checks follow this same array
		// object as it moves.
		float[] c1 = AppDriver.onEdt(() -> (float[]) t.getValueAt(1, 1));
		// With no row selected, Add gives one more row; the Remove of row n shows that the new row
		// went last.
		act(ed, t, -1, "Add");
		assertEquals(n + 1, (int) AppDriver.onEdt(t::getRowCount));
		act(ed, t, n, "Remove");
		act(ed, t, 1, "Up");
		assertEquals(c1, AppDriver.onEdt(() -> t.getValueAt(0, 1)));
		act(ed, t, 0, "Down");
		assertEquals(c1, AppDriver.onEdt(() -> t.getValueAt(1, 1)));

		// The centre of this 40 by 40 red window is 620,620, the point sampled and clicked below.
		JWindow red = AppDriver.onEdt(() -> {
			JWindow w = new JWindow();
			w.setBackground(Color.RED);
			w.getContentPane().setBackground(Color.RED);
			w.setBounds(600, 600, 40, 40);
			w.setVisible(true);
			return w;
		});
		Robot r = new Robot();
		// The Robot must see red on screen before Pick, or the dropper could read whatever was
		// drawn there before.
		AppDriver.waitFor(() -> Color.RED.equals(r.getPixelColor(620, 620)));
		act(ed, t, 0, "Pick");
		r.mouseMove(620, 620);
		// The dropper must be showing under the pointer before the click, or the press lands
		// elsewhere.
		Window drop = await(w -> w.getName() != null && w.getName().endsWith("-dropper") && w.getBounds().contains(620, 620));
		r.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		r.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		AppDriver.waitFor(() -> !drop.isDisplayable());
		AppDriver.onEdt(() -> { red.dispose(); AppDriver.find(ed, JComboBox.class).setSelectedIndex(1); return null; });
		ViewData v = d.update(() -> null);
		// Red reads as 0,1,1, and the palette size is twice the n rows left after Add and Remove.
		assertEquals("hsl 0.000,1.000,1.000 " + n * 2, meta(v, "space", "0", "size"));
		File f = new File(AppDriver.HOME, "user.png");
		Files.saveFile(f, v, d.lastImage, null);
		// Colours 0 to 2 must survive the round trip through the PNG.
		assertEquals(meta(v, "0", "1", "2"), meta(Files.loadView(f), "0", "1", "2"));
	}


	/**
	 * The Gradient palette's Edit opens the editor with its two colours, and
	 * the start and end colours apply on Update.
	 */
	@Test
	public void gradientEditor() throws Exception {
		type(Palette.Type.GRADIENT);
		JTable t = AppDriver.find(editor(), JTable.class);
		assertEquals(2, (int) AppDriver.onEdt(t::getRowCount));
		// The click is queued because it opens a modal colour dialog, and showing that would hold
		// up this EDT task until the dialog closed.
		AppDriver.onEdt(() -> { t.editCellAt(1, 1); SwingUtilities.invokeLater(((JButton) t.getEditorComponent())::doClick); return null; });
		Window cd = await(w -> "col-dialog".equals(w.getName()));
		// Blue's hue is 240/360 = 0.667, so the end colour reads 0.667,1.000,1.000.
		AppDriver.onEdt(() -> { AppDriver.find(cd, JColorChooser.class).setColor(Color.BLUE); AppDriver.button(cd, "OK").doClick(); return null; });
		// The start colour is written into the table directly, within the Update that applies it.
		ViewData v = d.update(() -> { t.setValueAt(new float[] { 0.25f, 0.5f, 1 }, 0, 1); return null; });
		assertEquals("0.250,0.500,1.000 0.667,1.000,1.000", meta(v, "start", "end"));
	}


	// ******************************************************************** //
	// Helpers.
	// ******************************************************************** //


	/**
	 * Get a field of the current palette's settings panel.
	 * 
	 * @param	name		Its field name.
	 * @return				The field.
	 */
	private static JNumberTextField palField(String name) throws Exception {
		// The panel changes with the palette type, so the field names must belong to the type now
		// chosen.
		return (JNumberTextField) AppDriver.get(d.field("paletteSettings"), name);
	}


	/**
	 * Choose a palette type in the Palette combo, waiting for the render if it
	 * changed.
	 * 
	 * @param	t			The type.
	 */
	private static void type(Palette.Type t) throws Exception {
		// The method waits only when the type changed, since only then is a new render looked for.
		if (AppDriver.onEdt(() -> {
			JComboBox<?> c = d.ui("paletteSpin", JComboBox.class);
			boolean ch = c.getSelectedItem() != t;
			c.setSelectedItem(t);
			return ch;
		}))
			d.awaitFinished();
	}


	/**
	 * Click the palette's Edit button and wait for the editor to show.
	 * 
	 * @return				The editor.
	 */
	private static JDialog editor() throws Exception {
		// The click is queued so that onEdt returns even if the editor is modal.
		AppDriver.onEdt(() -> { SwingUtilities.invokeLater(AppDriver.button(d.field("paletteSettings"), "Edit")::doClick); return null; });
		return (JDialog) await(w -> w instanceof PaletteEditor);
	}


	/**
	 * Wait for a window to show.
	 * 
	 * @param	p			Test for the window wanted.
	 * @return				The window.
	 */
	private static Window await(Predicate<Window> p) throws Exception {
		// This tries 50 times at 100 ms, about five seconds, before failing.
		for (int i = 0; i < 50; ++i) {
			Thread.sleep(100);
			Window w = AppDriver.onEdt(() -> {
				for (Window k : Window.getWindows())
					if (k.isShowing() && p.test(k))
						return k;
				return null;
			});
			if (w != null)
				return w;
		}
		throw new AssertionError("no window");
	}


	/**
	 * Select a row of the editor's table and click a tool of the editor.
	 * 
	 * @param	ed			The editor.
	 * @param	t			Its table.
	 * @param	row			The row to select, or -1 for none.
	 * @param	name		The tool's name.
	 */
	private static void act(JDialog ed, JTable t, int row, String name) throws Exception {
		AppDriver.onEdt(() -> {
			// Passing -1 leaves no row selected for the tool.
			if (row < 0)
				t.clearSelection();
			else
				t.setRowSelectionInterval(row, row);
			AppDriver.action(AppDriver.find(ed, JToolBar.class), name).doClick();
			return null;
		});
	}


	/**
	 * Get palette settings of a view, as saved in its file.
	 * 
	 * @param	v			The view.
	 * @param	keys		The keys, after "fractal-palette-".
	 * @return				Their values, separated by spaces.
	 */
	private static String meta(ViewData v, String... keys) {
		HashMap<String, String> m = new HashMap<>();
		v.getPalette().getMetaData(m);
		StringBuilder b = new StringBuilder();
		for (String k : keys)
			b.append(b.length() > 0 ? " " : "").append(m.get("fractal-palette-" + k));
		return b.toString();
	}



}
