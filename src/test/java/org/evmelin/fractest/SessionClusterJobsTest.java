package org.evmelin.fractest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.evmelin.glowworm.Cluster;
import org.evmelin.swing.app.Session;
import org.evmelin.swing.app.SessionSelector;
import org.evmelin.swing.settings.SettingsWindow;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;


/**
 * The session, settings, checkpoint, cluster, About and Quit jobs, driven
 * through the FracTest and server windows as a user does.
 */
public class SessionClusterJobsTest
{

	// ******************************************************************** //
	// Set-up.
	// ******************************************************************** //

	/** This class's own home folder, so its sessions don't reach other tests. */
	private static File home;

	/**
	 * Give this class its own home folder.
	 */
	@BeforeClass
	public static void setUpHome() throws Exception {
		assertNotNull(AppDriver.HOME);
		home = Files.createTempDirectory("jobsD").toFile();
		System.setProperty("user.home", home.getPath());
	}

	/**
	 * Give the home folder back to the other tests.
	 */
	@AfterClass
	public static void restoreHome() {
		System.setProperty("user.home", AppDriver.HOME.getPath());
	}


	// ******************************************************************** //
	// Sessions.
	// ******************************************************************** //

	/**
	 * With several sessions the chooser appears at start; New, Rename, Delete
	 * and unlocking a dead process's lock work in it; Open Session opens a
	 * second window, which can't share the first one's session.
	 */
	@Test
	public void sessionChooser() throws Exception {
		for (String s : new String[] { "A", "B", "Gone" })
			assertTrue(sessionDir(s).mkdirs());
		File lock = new File(sessionDir("Gone"), "SessionLock");
		Files.write(lock.toPath(), "1@gone-host".getBytes());

		ExecutorService ex = Executors.newSingleThreadExecutor();
		Future<AppDriver> start = ex.submit(() -> AppDriver.start(cat(AppDriver.QUICK, "--threads", "1")));
		SessionSelector sel = await(SessionSelector.class);
		JTable table = AppDriver.find(sel, JTable.class);

		click(AppDriver.button(sel, "New..."));
		answer(JOptionPane.OK_OPTION, "C");
		select(table, "C");
		click(AppDriver.button(sel, "Rename"));
		answer(JOptionPane.OK_OPTION, "D");
		assertTrue(sessionDir("D").isDirectory());
		assertFalse(sessionDir("C").exists());
		select(table, "D");
		click(AppDriver.button(sel, "Delete"));
		answer(JOptionPane.YES_OPTION, null);
		assertFalse(sessionDir("D").exists());

		int row = select(table, "Gone");
		java.awt.Rectangle r = AppDriver.onEdt(() -> table.getCellRect(row, 1, true));
		SwingUtilities.invokeLater(() -> table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED,
									System.currentTimeMillis(), 0, r.x + 2, r.y + 2, 1, false)));
		answer(JOptionPane.YES_OPTION, null);
		assertFalse(lock.exists());

		select(table, "A");
		click(AppDriver.button(sel, "OK"));
		AppDriver d = start.get(60, TimeUnit.SECONDS);
		FracTest second = null;
		try {
			d.awaitFinished();
			assertEquals("A", sessionOf(d.app).getSessionName());
			assertEquals(1, ((Cluster) d.field("computeCluster")).getOnlineThreads());

			d.menu("Open Session...");
			SessionSelector sel2 = await(SessionSelector.class);
			select(AppDriver.find(sel2, JTable.class), "A");
			click(AppDriver.button(sel2, "OK"));
			waitFor(() -> sel2.isShowing() && AppDriver.find(sel2, javax.swing.JTextArea.class)
												.getText().contains("\"A\" is locked"));
			select(AppDriver.find(sel2, JTable.class), "B");
			click(AppDriver.button(sel2, "OK"));
			waitFor(() -> newWindow(d.app) != null);
			second = newWindow(d.app);
			assertEquals("B", sessionOf(second).getSessionName());
		} finally {
			if (second != null) {
				FracTest w = second;
				AppDriver.onEdt(() -> { invoke(w, "shutdown"); return null; });
			}
			d.close();
			ex.shutdown();
		}
		assertFalse(new File(sessionDir("A"), "SessionLock").exists());
	}


	// ******************************************************************** //
	// Helpers.
	// ******************************************************************** //

	/**
	 * Get a session's folder in this class's home.
	 * 
	 * @param	name		The session name.
	 * @return				Its folder.
	 */
	private static File sessionDir(String name) {
		return new File(home, ".FracTest/Sessions/" + name);
	}

	/**
	 * Join two lists of arguments.
	 * 
	 * @param	a			The first arguments.
	 * @param	b			The arguments that follow.
	 * @return				Both, in order.
	 */
	private static String[] cat(String[] a, String... b) {
		String[] r = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	/**
	 * Wait until a condition holds, for up to a minute.
	 * 
	 * @param	cond		The condition, tested on the Swing thread.
	 */
	private static void waitFor(Callable<Boolean> cond) throws Exception {
		for (int i = 0; i < 600; ++i) {
			if (AppDriver.onEdt(cond))
				return;
			Thread.sleep(100);
		}
		throw new AssertionError("condition not met in time");
	}

	/**
	 * Wait for a window of a type to show.
	 * 
	 * @param	type		The window type.
	 * @return				The window.
	 */
	private static <T extends Window> T await(Class<T> type) throws Exception {
		Object[] res = new Object[1];
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing())
					res[0] = w;
			return res[0] != null;
		});
		return type.cast(res[0]);
	}

	/**
	 * Wait for a message or question box, and answer it.
	 * 
	 * @param	value		The button to press, e.g. JOptionPane.YES_OPTION.
	 * @param	input		Text to type in an input box, or null.
	 * @return				The box's message.
	 */
	private static String answer(int value, String input) throws Exception {
		JOptionPane[] pane = new JOptionPane[1];
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && (pane[0] = AppDriver.find(w, JOptionPane.class)) != null)
					return true;
			return false;
		});
		return AppDriver.onEdt(() -> {
			if (input != null)
				pane[0].setInputValue(input);
			pane[0].setValue(value);
			return String.valueOf(pane[0].getMessage());
		});
	}

	/**
	 * Click a button without waiting, as it may open a modal box.
	 * 
	 * @param	b			The button.
	 */
	private static void click(AbstractButton b) {
		assertNotNull("button", b);
		SwingUtilities.invokeLater(b::doClick);
	}

	/**
	 * Select a table row by the text in its first column.
	 * 
	 * @param	table		The table.
	 * @param	text		The row's text.
	 * @return				The row index.
	 */
	private static int select(JTable table, String text) throws Exception {
		waitFor(() -> {
			for (int i = 0; i < table.getRowCount(); ++i)
				if (text.equals(String.valueOf(table.getValueAt(i, 0)))) {
					table.setRowSelectionInterval(i, i);
					return true;
				}
			return false;
		});
		return table.getSelectedRow();
	}

	/**
	 * Find a FracTest window other than the given one.
	 * 
	 * @param	app			The known window.
	 * @return				Another showing FracTest window, or null.
	 */
	private static FracTest newWindow(FracTest app) {
		for (Frame f : Frame.getFrames())
			if (f instanceof FracTest && f != app && f.isShowing())
				return (FracTest) f;
		return null;
	}

	/**
	 * Get the session of a window.
	 * 
	 * @param	app			The window.
	 * @return				Its session.
	 */
	private static Session sessionOf(FracTest app) throws Exception {
		Field f = FracTest.class.getDeclaredField("currentSession");
		f.setAccessible(true);
		return (Session) f.get(app);
	}

	/**
	 * Call a private no-argument method of a window.
	 * 
	 * @param	app			The window.
	 * @param	name		The method name.
	 */
	private static void invoke(FracTest app, String name) throws Exception {
		java.lang.reflect.Method m = FracTest.class.getDeclaredMethod(name);
		m.setAccessible(true);
		m.invoke(app);
	}

}
