package org.evmelin.fractest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

import org.evmelin.fractest.ViewData.AaMode;
import org.evmelin.fractest.ViewData.ImageSize;
import org.evmelin.fractest.ViewData.ProgMode;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;


/**
 * The file jobs of the window (save, open, export, drop), the command-line job and
 * batch mode.
 */
public class FileJobsTest
{

	// ******************************************************************** //
	// Set-up.
	// ******************************************************************** //

	/**
	 * Start one window with a quick first render, and keep its view in a PNG for the
	 * runs of the program in its own process.
	 */
	@BeforeClass
	public static void setUp() throws Exception {
		// java.nio.file.Files is always written in full here, since the bare name Files means the
		// app's own class.
		dir = java.nio.file.Files.createTempDirectory("filejobs").toFile();
		// These are AppDriver.QUICK plus a session name.
		d = AppDriver.start("-s", "FileJobs", "-S", "qqqhd", "-P", "one_pass", "-A", "off");
		// The first render must end before its image can be saved.
		view = d.awaitFinished();
		fixture = new File(dir, "fixture.png");
		Files.saveFile(fixture, view, d.lastImage, null);
	}


	/**
	 * Close the window.
	 */
	@AfterClass
	public static void tearDown() throws Exception {
		d.close();
	}


	// ******************************************************************** //
	// Window Jobs.
	// ******************************************************************** //

	/**
	 * Save File writes the view and the state; Open File shows that view again and
	 * resumes from the state, so the saved pixels are kept, not recomputed.  A save
	 * that fails leaves the work unsaved.
	 */
	@Test
	public void saveThenOpenResumes() throws Exception {
		DisplayPanel panel = d.field("fractalPanel");
		long unsaved = panel.getUnsavedWork();
		assertTrue(unsaved > 0);
		d.menu("Save File...");
		// fixture.png is a file, so no file can be made inside it and this save must fail.
		AppDriver.chooseFile(new File(fixture, "bad.png"));
		assertTrue(AppDriver.answer(JOptionPane.OK_OPTION, null).startsWith("File save failed"));
		assertEquals(unsaved, panel.getUnsavedWork());

		// Open File must keep this pixel as saved. Recomputing pixel 0,0 would rewrite it.
		AppDriver.onEdt(() -> { d.app.getImage().setRGB(0, 0, MARK); return null; });
		File saved = new File(dir, "saved.png");
		d.menu("Save File...");
		AppDriver.chooseFile(saved);
		// The save runs after the chooser closes, so the test waits for the file.
		awaitFile(saved);
		Files.StateData st = Files.loadState(saved);
		assertNotNull("state saved", st.comp);
		assertEquals(view.toString(), st.view.toString());

		d.menu("Open File...");
		AppDriver.chooseFile(saved);
		assertEquals(view.toString(), d.awaitFinished().toString());
		// getRGB adds an alpha byte, which MARK lacks.
		assertEquals(MARK, d.lastImage.getRGB(0, 0) & 0xffffff);
	}


	/**
	 * Export Image writes the image as a JPEG.
	 */
	@Test
	public void exportJpeg() throws Exception {
		File jpg = new File(dir, "export.jpg");
		d.menu("Export Image...");
		AppDriver.chooseFile(jpg);
		awaitFile(jpg);
		int w = AppDriver.onEdt(() -> d.app.getImage().getWidth());
		assertEquals(w, ImageIO.read(jpg).getWidth());
	}


	/**
	 * A view PNG dropped on the image is opened.
	 */
	@Test
	public void dropOpens() throws Exception {
		File drop = new File(dir, "drop.png");
		// This is saved at a size that differs from the current view, so only opening the dropped
		// file can give QQQQHD.
		Files.saveFile(drop, view.reRender(null, ImageSize.QQQQHD, null, null), d.lastImage, null);
		JComponent panel = d.field("fractalPanel");
		DropTarget target = panel.getDropTarget();
		Transferable t = new Transferable() {
			@Override
			public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[] { DataFlavor.javaFileListFlavor }; }
			@Override
			public boolean isDataFlavorSupported(DataFlavor f) { return DataFlavor.javaFileListFlavor.equals(f); }
			@Override
			public Object getTransferData(DataFlavor f) { return List.of(drop); }
		};
		AppDriver.onEdt(() -> {
			// drop() is called straight on the panel's target. There is no real drag session
			// behind this event, so accepting and completing it do nothing.
			target.drop(new DropTargetDropEvent(target.getDropTargetContext(), new Point(5, 5),
					DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
				@Override
				public Transferable getTransferable() { return t; }
				@Override
				public void acceptDrop(int a) { }
				@Override
				public void dropComplete(boolean ok) { }
			});
			return null;
		});
		assertEquals(ImageSize.QQQQHD, d.awaitFinished().getImageSize());
	}


	// ******************************************************************** //
	// Command-Line and Batch Jobs.
	// ******************************************************************** //

	/**
	 * The command-line job renders the named file with -p, -S, -P and -A, saves over it
	 * and beside it as a JPEG, each larger file cut to the new image, prints the
	 * statistics and the report, then exits.
	 */
	@Test
	public void commandLineJob() throws Exception {
		File job = new File(dir, "job.png"), jpg = new File(dir, "job.jpg");
		java.nio.file.Files.copy(fixture.toPath(), job.toPath());
		// 2 MiB (1 << 21 = 2,097,152 bytes) of zeros after the PNG and in the old JPEG mean each
		// file stays over 2 MiB unless the job truncates it when it writes.
		java.nio.file.Files.write(job.toPath(), new byte[1 << 21], StandardOpenOption.APPEND);
		java.nio.file.Files.write(jpg.toPath(), new byte[1 << 21]);
		String out = runToEnd(0, "-s", "Job", "-p", "dd", "-S", "qqqqhd", "-P", "three_pass", "-A", "aa_4",
				"-O", "-J", "--report", "--stats", "-X", "job.png");
		assertTrue(out, out.contains("done 100%") && out.contains("MANDEL / DD:"));
		ViewData v = Files.loadView(job);
		assertEquals(Precision.DD, v.getPrecision());
		assertEquals(ImageSize.QQQQHD, v.getImageSize());
		assertEquals(ProgMode.THREE_PASS, v.getProgressive());
		assertEquals(AaMode.AA_4, v.getAntiAlias());
		// The test expects a QQQQHD image to be 120 pixels wide.
		assertEquals(120, ImageIO.read(jpg).getWidth());
		assertTrue(job.length() < 1 << 21 && jpg.length() < 1 << 21);
	}


	/**
	 * An unknown precision name, and a missing watch folder, give the error and exit
	 * status 1.
	 */
	@Test
	public void badNamesExit1() throws Exception {
		// Relative names resolve in dir, the process's working folder.
		assertTrue(runToEnd(1, "-s", "Bad", "-p", "bogus", "fixture.png").contains("bogus: no such precision"));
		assertTrue(runToEnd(1, "batch", "--watch", "missing").contains("must exist"));
	}


	/**
	 * Batch mode renders the view PNGs already in the watch folder and those that
	 * arrive there, with -S, -P and -A applied, into IN/Output as PNG and JPEG.
	 */
	@Test
	public void batchRendersWatchFolder() throws Exception {
		File in = new File(dir, "in"), out = new File(in, "Output");
		in.mkdir();
		java.nio.file.Files.copy(fixture.toPath(), new File(in, "a.png").toPath());
		// Batch mode keeps running until the finally block stops it.
		Process p = run("batch", "-s", "Batch", "--watch", "in", "-S", "qqqqhd", "-P", "three_pass", "-A", "aa_4");
		try {
			awaitFile(new File(out, "a.jpg"));
			File tmp = new File(dir, "b.tmp");
			// The file is written outside the watch folder and moved in atomically, so the watcher
			// never sees a half-written b.png.
			java.nio.file.Files.copy(fixture.toPath(), tmp.toPath());
			java.nio.file.Files.move(tmp.toPath(), new File(in, "b.png").toPath(), StandardCopyOption.ATOMIC_MOVE);
			awaitFile(new File(out, "b.jpg"));
			ViewData v = Files.loadView(new File(out, "b.png"));
			assertEquals(ImageSize.QQQQHD, v.getImageSize());
			assertEquals(ProgMode.THREE_PASS, v.getProgressive());
			assertEquals(AaMode.AA_4, v.getAntiAlias());
		} finally {
			p.destroy();
			p.waitFor(30, TimeUnit.SECONDS);
		}
	}


	// ******************************************************************** //
	// Helpers.
	// ******************************************************************** //

	/**
	 * Start the program in its own process, in the scratch folder with its own home; its
	 * output goes to the file "log" there.
	 * 
	 * @param	args		The command-line arguments.
	 * @return				The process.
	 */
	private static Process run(String... args) throws Exception {
		// Each process gets dir/home as its home, apart from the window's HOME.
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
				"-Duser.home=" + new File(dir, "home"), "-cp", System.getProperty("java.class.path"),
				CmdLine.class.getName()));
		cmd.addAll(List.of(args));
		// Output goes to a file, so the child never blocks on an unread pipe. Each run overwrites
		// the log.
		return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(dir, "log")).start();
	}


	/**
	 * Run the program in its own process to its end, and check its exit status.
	 * 
	 * @param	status		The expected exit status.
	 * @param	args		The command-line arguments.
	 * @return				Its output, stdout and stderr together.
	 */
	private static String runToEnd(int status, String... args) throws Exception {
		Process p = run(args);
		boolean ended = p.waitFor(120, TimeUnit.SECONDS);
		// This kills the process only if it outlived the wait.
		p.destroyForcibly();
		String out = java.nio.file.Files.readString(new File(dir, "log").toPath());
		// The log is read first, so a failure shows what the program printed.
		assertTrue("ended: " + out, ended);
		assertEquals(out, status, p.exitValue());
		return out;
	}


	/**
	 * Wait until a file has been written, and the Swing thread is idle.
	 * 
	 * @param	file		The file.
	 */
	private static void awaitFile(File file) throws Exception {
		// A missing file has length 0. 1200 tries 100 ms apart give about 120 seconds.
		for (int i = 0; i < 1200 && file.length() == 0; ++i)
			Thread.sleep(100);
		assertTrue(file + " written", file.length() > 0);
		// A nonzero length shows writing has begun, not ended. The pause and the empty Swing call
		// let the writer and any Swing events already queued finish.
		Thread.sleep(500);
		AppDriver.onEdt(() -> null);
	}


	// ******************************************************************** //
	// Data.
	// ******************************************************************** //

	/** The colour marked on the image before it is saved. */
	private static final int MARK = 0x123456;

	/** Scratch folder. */
	private static File dir;

	/** Driver of the window. */
	private static AppDriver d;

	/** The view of the first render. */
	private static ViewData view;

	/** A PNG of that view. */
	private static File fixture;

}
