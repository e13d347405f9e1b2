package org.evmelin.fractest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.evmelin.fractest.history.History;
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
		// Reading AppDriver.HOME loads AppDriver before user.home changes, so its own home is
		// fixed and restoreHome can put it back.
		assertNotNull(AppDriver.HOME);
		home = Files.createTempDirectory("jobsD").toFile();
		// Sessions are found under user.home, so from here on this class's sessions live in its
		// temp folder.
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
	 * second window, which can't share the first one's session, shows its own
	 * last view, not the command line's, and renders beside the first.
	 */
	@Test
	public void sessionChooser() throws Exception {
		// Having several sessions is what makes the chooser appear at start.
		for (String s : new String[] { "A", "B", "Gone" })
			assertTrue(sessionDir(s).mkdirs());
		File lock = new File(sessionDir("Gone"), "SessionLock");
		// This lock is held by no running process; the chooser should offer to clear it.
		Files.write(lock.toPath(), "1@gone-host".getBytes());

		ExecutorService ex = Executors.newSingleThreadExecutor();
		// Start runs on another thread because it does not return until the chooser is answered.
		Future<AppDriver> start = ex.submit(() -> AppDriver.start(cat(AppDriver.QUICK, "--threads", "1")));
		SessionSelector sel = await(SessionSelector.class);
		JTable table = AppDriver.find(sel, JTable.class);

		click(AppDriver.button(sel, "New..."));
		AppDriver.answer(JOptionPane.OK_OPTION, "C");
		select(table, "C");
		click(AppDriver.button(sel, "Rename"));
		AppDriver.answer(JOptionPane.OK_OPTION, "D");
		// Rename moves the session folder, so the old name must be gone as well.
		AppDriver.waitFor(() -> sessionDir("D").isDirectory() && !sessionDir("C").exists());
		select(table, "D");
		click(AppDriver.button(sel, "Delete"));
		AppDriver.answer(JOptionPane.YES_OPTION, null);
		AppDriver.waitFor(() -> !sessionDir("D").exists());

		int row = select(table, "Gone");
		java.awt.Rectangle r = AppDriver.onEdt(() -> table.getCellRect(row, 1, true));
		// The press is queued because it opens a modal question, which the next line answers.
		SwingUtilities.invokeLater(() -> table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED,
									System.currentTimeMillis(), 0, r.x + 2, r.y + 2, 1, false)));
		AppDriver.answer(JOptionPane.YES_OPTION, null);
		AppDriver.waitFor(() -> !lock.exists());

		select(table, "A");
		click(AppDriver.button(sel, "OK"));
		// The chooser's OK lets start finish; the wait is capped at 60 seconds.
		AppDriver d = start.get(60, TimeUnit.SECONDS);
		FracTest second = null;
		try {
			d.awaitFinished();
			assertEquals("A", sessionOf(d.app).getSessionName());
			// One online thread comes from "--threads 1".
			assertEquals(1, ((Cluster) d.field("computeCluster")).getOnlineThreads());

			// 200000 iterations keep the first window busy, so the second window renders beside
			// it.
			AppDriver.onEdt(() -> { d.ui("itersField", JTextField.class).setText("200000"); return null; });
			d.menu("Update");
			d.menu("Open Session...");
			SessionSelector sel2 = await(SessionSelector.class);
			select(AppDriver.find(sel2, JTable.class), "A");
			click(AppDriver.button(sel2, "OK"));
			// Session A is already open in the first window, so the chooser stays up with a
			// message.
			AppDriver.waitFor(() -> sel2.isShowing() && AppDriver.find(sel2, javax.swing.JTextArea.class)
												.getText().contains("\"A\" is locked"));
			select(AppDriver.find(sel2, JTable.class), "B");
			click(AppDriver.button(sel2, "OK"));
			AppDriver.waitFor(() -> newWindow(d.app) != null);
			second = newWindow(d.app);
			assertEquals("B", sessionOf(second).getSessionName());
			// B's history folder shows that the second window has begun using session B.
			AppDriver.waitFor(() -> new File(sessionDir("B"), "history").list() != null);
			FracTest b = second;
			d.awaitFinished();
			AppDriver.waitFor(() -> status(d.app).startsWith("DONE") && status(b).startsWith("DONE"));
			// The second window shows B's own last view, at HD, rather than the command-line view.
			assertEquals(ViewData.ImageSize.HD, ((History) AppDriver.get(b, "historyList")).getCurrent().getImageSize());
		} finally {
			if (second != null)
				AppDriver.call(second, "shutdown");
			d.close();
			ex.shutdown();
		}
		// Closing must release A's lock.
		assertFalse(new File(sessionDir("A"), "SessionLock").exists());
	}


	// ******************************************************************** //
	// Settings and Checkpoints.
	// ******************************************************************** //

	/**
	 * File > Settings saves the checkpoint values and the Context Dirs list,
	 * as edited with Add, Up, Down and Remove, and they take effect; a long
	 * render writes checkpoints, removes them when stopped, and one of them
	 * opens and resumes.
	 */
	@Test
	public void settingsAndCheckpoints() throws Exception {
		File[] dirs = new File[3];
		for (int i = 0; i < 3; ++i)
			assertTrue((dirs[i] = new File(home, "ctx" + i)).mkdir());
		// A QHD, six-pass, AA 4 render on one thread runs long enough to write checkpoints.
		AppDriver d = AppDriver.start("-s", "Set", "-S", "qhd", "-P", "six_pass", "-A", "aa_4", "--threads", "1");
		try {
			// Until Settings are saved, the defaults that Settings shows are in force.
			Object calc = AppDriver.get(AppDriver.get(d.app, "fractalPanel"), "fractalCalc");
			// 1200000 ms is 20 minutes, read as the default interval.
			assertEquals(1200000L, AppDriver.get(calc, "checkpointInterval"));
			assertEquals(10, AppDriver.get(calc, "checkpointLimit"));
			d.menu("Settings...");
			SettingsWindow sw = await(SettingsWindow.class);
			AppDriver.onEdt(() -> {
				java.util.List<JTextField> f = AppDriver.all(sw, JTextField.class);
				// Field 0 is the checkpoint interval and field 1 the checkpoint count.
				f.get(0).setText("5");
				f.get(1).setText("3");
				return null;
			});
			JTable table = AppDriver.find(sw, JTable.class);
			for (File dir : dirs) {
				click(AppDriver.action(sw, "Add"));
				AppDriver.chooseFile(dir);
				AppDriver.waitFor(() -> table.getRowCount() > 0 && dir.equals(table.getValueAt(table.getRowCount() - 1, 0)));
			}
			// Up on row 2 gives the order ctx0, ctx2, ctx1; Down on row 0 then gives ctx2, ctx0,
			// ctx1; Remove on row 2 leaves ctx2, ctx0.
			AppDriver.onEdt(() -> { table.setRowSelectionInterval(2, 2); return null; });
			click(AppDriver.action(sw, "Up"));
			AppDriver.waitFor(() -> dirs[2].equals(table.getValueAt(1, 0)));
			AppDriver.onEdt(() -> { table.setRowSelectionInterval(0, 0); return null; });
			click(AppDriver.action(sw, "Down"));
			AppDriver.waitFor(() -> dirs[0].equals(table.getValueAt(1, 0)));
			AppDriver.onEdt(() -> { table.setRowSelectionInterval(2, 2); return null; });
			click(AppDriver.action(sw, "Remove"));
			AppDriver.waitFor(() -> table.getRowCount() == 2);
			// An empty number is refused with a message, and the window stays open.
			AppDriver.onEdt(() -> { AppDriver.all(sw, JTextField.class).get(0).setText(""); return null; });
			click(AppDriver.button(sw, "OK"));
			assertTrue(AppDriver.answer(JOptionPane.OK_OPTION, null).contains("invalid number"));
			AppDriver.onEdt(() -> { AppDriver.all(sw, JTextField.class).get(0).setText("5"); return null; });
			click(AppDriver.button(sw, "OK"));
			AppDriver.waitFor(() -> !sw.isShowing());

			String saved = new String(Files.readAllBytes(new File(sessionDir("Set"), "settings").toPath()));
			assertTrue(saved, saved.contains("checkpointInterval=5") && saved.contains("checkpointCount=3"));
			assertTrue(saved, saved.indexOf(dirs[2].getPath()) < saved.indexOf(dirs[0].getPath())
								&& !saved.contains(dirs[1].getPath()));
			// An interval of 5 in the window becomes 5 × 60000 = 300000 ms.
			assertEquals(300000L, AppDriver.get(calc, "checkpointInterval"));
			assertEquals(3, AppDriver.get(calc, "checkpointLimit"));
			assertEquals(java.util.Arrays.asList(dirs[2], dirs[0]), AppDriver.get(AppDriver.get(d.app, "contextWindow"), "contextLibs"));

			// One minute is the shortest interval the window takes; shorten it to see checkpoints.
			set(calc, "checkpointInterval", 1L);
			File cpDir = new File(sessionDir("Set"), "checkpoint");
			// More than one checkpoint is needed so that one between the newest and the oldest can
			// be copied.
			AppDriver.waitFor(() -> cpDir.list() != null && cpDir.list().length > 1);
			File keep = new File(home, "resume.png");
			File[] cps = cpDir.listFiles();
			// The sort is by file name.
			java.util.Arrays.sort(cps);
			// The newest may still be being written, and the oldest pruned; keep the one between.
			Files.copy(cps[cps.length - 2].toPath(), keep.toPath());
			// A count of 3 must prune the folder down to at most three files.
			AppDriver.waitFor(() -> cpDir.list().length <= 3);
			d.menu("Stop");
			// Stop must delete every checkpoint.
			AppDriver.waitFor(() -> cpDir.list().length == 0);

			java.util.concurrent.BlockingQueue<Object> restored = new java.util.concurrent.LinkedBlockingQueue<>();
			java.util.concurrent.BlockingQueue<Object> ended = new java.util.concurrent.LinkedBlockingQueue<>();
			// Restore progress and the end of the render are collected on queues, so the test
			// thread can wait for each with a time limit.
			d.app.addListener(new Calculator.Listener() {
				public void configured(Calculator.Config c) { }
				public void finished(ViewData v, java.awt.image.BufferedImage i, Calculator.CompState c, Throwable t) {
					ended.add(v);
				}
				public void statistics(Calculator.State s, int p, Totals t) { }
				public void progress(Calculator.CompState c, Calculator.Progress p, Totals t) {
					if (p.currentState == Calculator.State.RESTORE)
						restored.add(p);
				}
			});
			d.menu("Open File...");
			AppDriver.chooseFile(keep);
			assertNotNull("resumed from checkpoint", restored.poll(60, TimeUnit.SECONDS));
			d.menu("Stop");
			assertNotNull("stopped", ended.poll(60, TimeUnit.SECONDS));
		} finally {
			d.close();
		}
	}


	// ******************************************************************** //
	// Cluster.
	// ******************************************************************** //

	/**
	 * A client with --no-local renders through a server started by "server
	 * --port"; --threadfac sets its threads; Manage Cluster adds and removes
	 * a server and shows it; the server window's Inject Error and Disconnect
	 * reach the client, which renders on with the server it has left.
	 */
	@Test
	public void cluster() throws Exception {
		int p1 = freePort(), p2 = freePort();
		// The server started from the command line opens its own window, found next.
		CmdLine.main(new String[] { "server", "--port", "" + p1 });
		org.evmelin.glowworm.ServerApp sa = await(org.evmelin.glowworm.ServerApp.class);
		// A second server runs in this process without a window, on the other port.
		org.evmelin.glowworm.Server s2 = new org.evmelin.glowworm.Server(Version.getNameVersion(), p2);
		AppDriver d = AppDriver.start(cat(AppDriver.QUICK, "-s", "Clu", "--no-local",
										"--threadfac", "0.5", "--servers", "localhost:" + p1));
		try {
			d.awaitFinished();
			Cluster c = d.field("computeCluster");
			// The client's threads are the processors times 0.5, rounded.
			assertEquals(Math.round(Runtime.getRuntime().availableProcessors() * 0.5f), c.getOnlineThreads());

			d.menu("Manage Cluster");
			Window mon = await(org.evmelin.swing.app.SwingApp.class, "Cluster");
			// In the first pass the server is added and then removed during a report; in the
			// second pass it is added and kept, which with p1 makes two servers.
			for (int i = 0; i < 2; ++i) {
				AppDriver.onEdt(() -> { AppDriver.find(mon, JComboBox.class).setSelectedItem("localhost:" + p2); return null; });
				click(AppDriver.button(mon, "Add"));
				// The monitor shows the server once the cluster has registered it, so the count
				// is read after that, not while the registry grows.
				AppDriver.waitFor(() -> labelled(mon, "localhost : " + p2));
				AppDriver.waitFor(() -> c.getOnlineServers() == 2);
				// The client drops the server while it reports an item.
				if (i == 0)
					whileReporting(s2, () -> {
						click(removeButton(mon, "" + p2));
						AppDriver.waitFor(() -> c.getOnlineServers() == 1);
						return null;
					});
			}

			// Inject Error, on the Swing thread, must keep the same lock order.
			whileReporting((org.evmelin.glowworm.Server) AppDriver.get(sa, "server"), () -> {
				AppDriver.menu(sa, "Inject Error");
				return null;
			});
			// Inject Error shows a message, which must not be empty.
			assertTrue(AppDriver.answer(JOptionPane.OK_OPTION, null).length() > 0);
			// The error drops the p1 server, leaving p2.
			AppDriver.waitFor(() -> c.getOnlineServers() == 1);
			// The render must still finish with the one server left.
			d.menu("Home");
			d.awaitFinished();

			AppDriver.onEdt(() -> { AppDriver.find(mon, JComboBox.class).setSelectedItem("localhost:" + p1); return null; });
			click(AppDriver.button(mon, "Add"));
			AppDriver.waitFor(() -> c.getOnlineServers() == 2);
			// Disconnect in the server window asks first; YES drops p1 again.
			AppDriver.menu(sa, "Disconnect");
			AppDriver.answer(JOptionPane.YES_OPTION, null);
			AppDriver.waitFor(() -> c.getOnlineServers() == 1);
		} finally {
			d.close();
			s2.shutdown();
			sa.dispose();
		}
	}


	// ******************************************************************** //
	// About and Quit.
	// ******************************************************************** //

	/**
	 * Help > About shows the versions; File > Quit asks when work is
	 * unsaved, then closes the windows and releases the session lock.
	 */
	@Test
	public void aboutAndQuit() throws Exception {
		AppDriver d = AppDriver.start(cat(AppDriver.QUICK, "-s", "Q"));
		d.awaitFinished();
		d.menu("About...");
		AboutBox about = await(AboutBox.class);
		assertTrue(labelled(about, Version.getNameVersion()));
		assertTrue(labelled(about, "built on " + org.evmelin.glowworm.Version.getNameVersion() + " / Netty "));

		Object calc = AppDriver.get(AppDriver.get(d.app, "fractalPanel"), "fractalCalc");
		set(calc, "compStartTime", (Long) AppDriver.get(calc, "compStartTime") - 180000L);
		d.menu("Quit");
		assertTrue(AppDriver.answer(JOptionPane.NO_OPTION, null).contains("of work unsaved"));
		// The half second gives a wrong close time to happen before the check.
		Thread.sleep(500);
		assertTrue(AppDriver.onEdt(d.app::isShowing));
		d.menu("Quit");
		AppDriver.answer(JOptionPane.YES_OPTION, null);
		// Quit must close the About box as well as the main window.
		AppDriver.waitFor(() -> !d.app.isDisplayable() && !about.isDisplayable());
		assertFalse(new File(sessionDir("Q"), "SessionLock").exists());
	}


	// ******************************************************************** //
	// Helpers.
	// ******************************************************************** //

	/**
	 * Do something to a server while it holds its work lock, as it does while it reports an
	 * item; check that no thread waits for that lock while it holds the server's client lock,
	 * which the report takes next, or both stop for good.
	 * 
	 * @param	s			The server.
	 * @param	act			What to do.
	 */
	private static void whileReporting(org.evmelin.glowworm.Server s, Callable<?> act) throws Exception {
		// Both locks are private fields of the server, read by reflection.
		Object work = AppDriver.get(s, "threadLock"), link = AppDriver.get(s, "clientLock");
		// The work lock is held on the test thread, as a report holds it; the sleep gives other
		// threads time to block on it.
		synchronized (work) {
			act.call();
			Thread.sleep(1000);
			for (ThreadInfo t : ManagementFactory.getThreadMXBean().dumpAllThreads(true, false))
				if (t.getLockInfo() != null && t.getLockInfo().getIdentityHashCode() == System.identityHashCode(work))
					for (MonitorInfo m : t.getLockedMonitors())
						assertTrue(t.getThreadName(), m.getIdentityHashCode() != System.identityHashCode(link));
		}
	}

	/**
	 * Read the status bar of a window.
	 * 
	 * @param	w			The window.
	 * @return				Its text.
	 */
	private static String status(FracTest w) throws Exception {
		return ((javax.swing.JProgressBar) AppDriver.get(w, "statusLabel")).getString();
	}

	/**
	 * Get a session's folder in this class's home.
	 * 
	 * @param	name		The session name.
	 * @return				Its folder.
	 */
	private static File sessionDir(String name) {
		// Sessions sit in ".FracTest/Sessions" under this class's home.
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
		// copyOf pads the end with nulls, and arraycopy then fills those places with b.
		String[] r = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}


	/**
	 * Wait for a window of a type to show.
	 * 
	 * @param	type		The window type.
	 * @return				The window.
	 */
	private static <T extends Window> T await(Class<T> type) throws Exception {
		// The one-slot array carries the window out of the lambda; if several match, the last one
		// wins.
		Object[] res = new Object[1];
		AppDriver.waitFor(() -> {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing())
					res[0] = w;
			return res[0] != null;
		});
		return type.cast(res[0]);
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
		// This waits until the row is listed, since the table may fill after it shows.
		AppDriver.waitFor(() -> {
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
	 * Find a free port on this machine.
	 * 
	 * @return				The port number.
	 */
	private static int freePort() throws Exception {
		// Port 0 lets the system pick a free port; the socket is closed on return so the server
		// can bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * Wait for a window of a type whose title contains a text.
	 * 
	 * @param	type		The window type.
	 * @param	title		Part of the title.
	 * @return				The window.
	 */
	private static <T extends Frame> T await(Class<T> type, String title) throws Exception {
		Object[] res = new Object[1];
		AppDriver.waitFor(() -> {
			for (Frame w : Frame.getFrames())
				if (type.isInstance(w) && w.isShowing() && w.getTitle().contains(title))
					res[0] = w;
			return res[0] != null;
		});
		return type.cast(res[0]);
	}

	/**
	 * Tell whether a window shows a label containing a text.
	 * 
	 * @param	c			The window.
	 * @param	text		The text.
	 * @return				True if a label has it.
	 */
	private static boolean labelled(Container c, String text) {
		for (JLabel l : AppDriver.all(c, JLabel.class))
			if (l.getText() != null && l.getText().contains(text))
				return true;
		return false;
	}

	/**
	 * Find the Remove button of the server panel that names a port.
	 * 
	 * @param	c			The cluster window.
	 * @param	port		The port, as text.
	 * @return				The button.
	 */
	private static AbstractButton removeButton(Container c, String port) {
		for (AbstractButton b : AppDriver.all(c, AbstractButton.class))
			if ("Remove".equals(b.getText()) && labelled(b.getParent(), ": " + port))
				return b;
		return null;
	}

	/**
	 * Write a private field.
	 * 
	 * @param	o			The object.
	 * @param	name		The field name.
	 * @param	val			The value.
	 */
	private static void set(Object o, String name, Object val) throws Exception {
		AppDriver.field(o, name).set(o, val);
	}

	/**
	 * Get the session of a window.
	 * 
	 * @param	app			The window.
	 * @return				Its session.
	 */
	private static Session sessionOf(FracTest app) throws Exception {
		return (Session) AppDriver.get(app, "currentSession");
	}

}
