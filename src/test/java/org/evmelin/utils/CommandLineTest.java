package org.evmelin.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.evmelin.utils.CommandLine.CmdLineError;
import org.evmelin.utils.CommandLine.Mode;
import org.evmelin.utils.CommandLine.OType;
import org.evmelin.utils.CommandLine.Option;
import org.junit.Test;

/**
 * Tests of CommandLine, with modes shaped like those of FracTest's and
 * FractalTree's command lines.
 */
public class CommandLineTest
{

	/**
	 * Options shared by the client and batch modes.
	 */
	private static final Option SESSION = new Option(OType.STRING, 's', "session", "session-name", "Session.");

	/**
	 * The size option, which has only a letter.
	 */
	private static final Option SIZE = new Option(OType.STRING, 'S', null, "size-name", "Image size.");

	/**
	 * A FracTest-like command line: a default client mode, batch and server.
	 */
	private final CommandLine fracTest = new CommandLine("FracTest",
		new Mode(null, new Option[] {
			SESSION, SIZE,
			new Option(OType.FLOAT, '\0', "threadfac", "multiplier", "Thread factor."),
			new Option(OType.STRING_M, '\0', "servers", "server-names", "Servers."),
			new Option(OType.INT, 'r', "resolution", "dpi", "Resolution."),
			new Option(OType.STRING, 'p', null, "precision", "Precision."),
			new Option(OType.BOOL, 'O', "overwrite", null, "Overwrite."),
			new Option(OType.BOOL, 'X', "exit", null, "Exit."),
		}, 0, 1, new String[] { "png-file" }, new String[] { "Image sizes: hd" }),
		new Mode("batch", new Option[] {
			SESSION, SIZE,
			new Option(OType.DIR_R, '\0', "watch", "watch-folder", "Watch."),
			new Option(OType.DIR_OR, '\0', "output-folder", "folder", "Output."),
		}, 0, 0, null, new String[0]),
		new Mode("server", new Option[] {
			new Option(OType.INT, '\0', "port", "num", "Port."),
		}, 0, 0, null, new String[] { "Run as a compute server only." }));

	/**
	 * A FractalTree-like command line: one or more directories.
	 */
	private final CommandLine fractalTree = new CommandLine("FractalTree",
		new Mode(null, new Option[0], 1, -1, new String[] { "directory" }, new String[0]));


	/**
	 * A client line: options by letter and long name, with a plain argument.
	 */
	@Test
	public void clientLine() throws CmdLineError {
		fracTest.parseAndReport(new String[] { "-s", "name", "-p", "xxx-12", "-S", "hd", "-OX",
				"--threadfac=1.5", "--servers", "a,b", "--servers", "c", "file.png" });
		assertNull(fracTest.getMode());
		assertEquals("name", fracTest.getStringOption("session"));
		assertEquals("xxx-12", fracTest.getStringOption("p"));
		assertEquals("hd", fracTest.getStringOption("S"));
		assertTrue(fracTest.getBoolOption("O") && fracTest.getBoolOption("exit"));
		assertEquals(1.5, fracTest.getFloatOption("threadfac"), 0.0);
		assertArrayEquals(new String[] { "a", "b", "c" }, fracTest.getMultiStringOption("servers"));
		assertNull(fracTest.getIntOption("r"));
		assertEquals(1, fracTest.numPlainArgs());
		assertEquals("file.png", fracTest.getPlainArg(0));
	}


	/**
	 * A mode word selects its mode and is not a plain argument; a reparse
	 * forgets the previous options.
	 */
	@Test
	public void modeWords() throws CmdLineError {
		fracTest.parseAndReport(new String[] { "-O", "x.png" });
		fracTest.parseAndReport(new String[] { "batch", "--watch", "in", "--output-folder", "no/such/dir" });
		assertEquals("batch", fracTest.getMode());
		assertEquals(new File("in"), fracTest.getFileOption("watch"));
		assertEquals(new File("no/such/dir"), fracTest.getFileOption("output-folder"));
		assertEquals(0, fracTest.numPlainArgs());

		fracTest.parseAndReport(new String[] { "server", "--port", "5000" });
		assertEquals("server", fracTest.getMode());
		assertEquals(Integer.valueOf(5000), fracTest.getIntOption("port"));

		fracTest.parseAndReport(new String[] { "-r", "96" });
		assertNull(fracTest.getMode());
		assertEquals(Integer.valueOf(96), fracTest.getIntOption("resolution"));
		assertFalse(fracTest.getBoolOption("overwrite"));
		assertEquals(0, fracTest.numPlainArgs());

		fractalTree.parseAndReport(new String[] { "a", "b", "c" });
		assertArrayEquals(new String[] { "a", "b", "c" }, fractalTree.getPlainArgs());
	}


	/**
	 * Each kind of bad line prints the problem and every mode's usage,
	 * then throws.
	 */
	@Test
	public void badLinesReportUsage() {
		assertFails(fracTest, "unknown option --bogus", "--bogus");
		assertFails(fracTest, "unknown option --watch", "--watch", "dir");
		assertFails(fracTest, "needs a value", "-s");
		assertFails(fracTest, "bad number", "server", "--port", "x");
		assertFails(fracTest, "too many arguments", "a.png", "b.png");
		assertFails(fracTest, "too many arguments", "batch", "a.png");
		assertFails(fractalTree, "too few arguments");
		String usage = assertFails(fracTest, "takes no value", "--exit=1");
		assertTrue(usage.contains("Usage: FracTest [options] [png-file]"));
		assertTrue(usage.contains("Usage: FracTest batch [options]"));
		assertTrue(usage.contains("-s, --session <session-name>"));
		assertTrue(usage.contains("Run as a compute server only."));
		assertTrue(assertFails(fractalTree, "too few").contains("Usage: FractalTree directory [directory ...]"));
	}


	/**
	 * Parse a line which should fail, and check what is printed.
	 * 
	 * @param	cl			The parser.
	 * @param	problem		Text expected in the message.
	 * @param	args		The command line.
	 * @return			What was printed to System.err.
	 */
	private static String assertFails(CommandLine cl, String problem, String... args) {
		PrintStream err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setErr(new PrintStream(buf, true));
		try {
			cl.parseAndReport(args);
			fail("accepted " + String.join(" ", args));
		} catch (CmdLineError e) {
			assertTrue(e.getMessage(), e.getMessage().contains(problem));
		} finally {
			System.setErr(err);
		}
		String out = buf.toString();
		assertTrue(out, out.contains(problem) && out.contains("Usage: "));
		return out;
	}

}
