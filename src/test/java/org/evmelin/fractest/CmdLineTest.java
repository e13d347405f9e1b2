package org.evmelin.fractest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.evmelin.utils.CommandLine;
import org.evmelin.utils.CommandLine.CmdLineError;
import org.junit.Test;

/**
 * Tests of the real command lines of FracTest and FractalTree, as a user
 * types them.
 */
public class CmdLineTest
{

	/**
	 * Get FracTest's command-line parser.
	 * 
	 * @return			CmdLine.COMMAND_LINE.
	 */
	private static CommandLine commandLine() throws Exception {
		return commandLine(CmdLine.class);
	}


	/**
	 * Get a program's command-line parser.
	 * 
	 * @param	main		The program's CmdLine class.
	 * @return			Its COMMAND_LINE.
	 */
	private static CommandLine commandLine(Class<?> main) throws Exception {
		// COMMAND_LINE is a static field read by reflection. The same parser object is reused by
		// every test.
		Field f = main.getDeclaredField("COMMAND_LINE");
		f.setAccessible(true);
		return (CommandLine) f.get(null);
	}


	/**
	 * A client line gives its options, by letter and by long name, and the image file.
	 */
	@Test
	public void clientLine() throws Exception {
		CommandLine cl = commandLine();
		// "-OX" gives two one-letter flags together. "--servers" given twice adds to one list, and
		// the comma also splits, so the result is a, b, c.
		cl.parseAndReport(new String[] { "-s", "name", "-p", "fx-12", "-S", "hd", "-OX",
				"--threadfac=1.5", "--servers", "a,b", "--servers", "c", "file.png" });
		assertNull(cl.getMode());
		assertEquals("name", cl.getStringOption("session"));
		assertEquals("fx-12", cl.getStringOption("p"));
		assertEquals("hd", cl.getStringOption("S"));
		assertTrue(cl.getBoolOption("O") && cl.getBoolOption("exit"));
		// 1.5 is exact in binary, so a zero tolerance is safe.
		assertEquals(1.5, cl.getFloatOption("threadfac"), 0.0);
		assertArrayEquals(new String[] { "a", "b", "c" }, cl.getMultiStringOption("servers"));
		// An option never given yields null, not 0.
		assertNull(cl.getIntOption("r"));
		assertEquals("file.png", cl.getPlainArg(0));
	}


	/**
	 * The batch and server mode words select their modes.
	 */
	@Test
	public void modeWords() throws Exception {
		CommandLine cl = commandLine();
		cl.parseAndReport(new String[] { "batch", "--watch", "in", "--output-folder", "out", "-S", "hd" });
		assertEquals("batch", cl.getMode());
		assertEquals(new File("in"), cl.getFileOption("watch"));
		assertEquals(new File("out"), cl.getFileOption("output-folder"));
		assertEquals(0, cl.numPlainArgs());
		cl.parseAndReport(new String[] { "server", "--port", "5000" });
		assertEquals("server", cl.getMode());
		assertEquals(Integer.valueOf(5000), cl.getIntOption("port"));
		// A new line forgets the options of the last one.
		cl.parseAndReport(new String[] { "-r", "96" });
		assertNull(cl.getMode());
		assertEquals(Integer.valueOf(96), cl.getIntOption("resolution"));
		assertFalse(cl.getBoolOption("overwrite"));
		assertEquals(0, cl.numPlainArgs());
		// This is looked up by name because FractalTree's CmdLine has the same simple name as
		// FracTest's.
		CommandLine tree = commandLine(Class.forName("org.evmelin.fractest.context.CmdLine"));
		tree.parseAndReport(new String[] { "a", "b", "c" });
		assertArrayEquals(new String[] { "a", "b", "c" }, tree.getPlainArgs());
	}


	/**
	 * Each kind of bad line prints the problem and every mode's usage, then throws.
	 */
	@Test
	public void badLinesReportUsage() throws Exception {
		CommandLine cl = commandLine();
		CommandLine tree = commandLine(Class.forName("org.evmelin.fractest.context.CmdLine"));
		// --watch belongs to batch mode, so without the batch word it is unknown.
		assertFails(cl, "unknown option --watch", "--watch", "dir");
		assertFails(cl, "needs a value", "-s");
		assertFails(cl, "bad number", "server", "--port", "x");
		assertFails(cl, "too many arguments", "a.png", "b.png");
		// Batch mode takes no plain arguments.
		assertFails(cl, "too many arguments", "batch", "a.png");
		String usage = assertFails(cl, "takes no value", "--exit=1");
		assertTrue(usage.contains("Usage: FracTest [options] [png-file]"));
		assertTrue(usage.contains("-s, --session <session-name>"));
		assertTrue(usage.contains("Run as a compute server only."));
		assertTrue(assertFails(tree, "too few").contains("Usage: FractalTree directory [directory ...]"));
	}


	/**
	 * A bad command line prints the usage and exits with status 1, in both
	 * programs.
	 */
	@Test
	public void badLineExits1() throws Exception {
		// These run in a new JVM, since what is checked is the process's exit status.
		assertTrue(runFails(CmdLine.class.getName(), "--bogus").contains("Usage: FracTest batch"));
		assertTrue(runFails("org.evmelin.fractest.context.CmdLine").contains("Usage: FractalTree"));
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
		// System.err is swapped so the printed usage can be captured. Anything else written to it
		// meanwhile is captured too.
		System.setErr(new PrintStream(buf, true));
		try {
			cl.parseAndReport(args);
			fail("accepted " + String.join(" ", args));
		} catch (CmdLineError e) {
			assertTrue(e.getMessage(), e.getMessage().contains(problem));
		} finally {
			// The real stream is restored even when an assertion fails.
			System.setErr(err);
		}
		String out = buf.toString();
		assertTrue(out, out.contains(problem) && out.contains("Usage: "));
		return out;
	}


	/**
	 * Run a program in a new JVM, and check it exits with status 1.
	 * 
	 * @param	main		The main class.
	 * @param	args		Its arguments.
	 * @return			Its output, stdout and stderr together.
	 */
	private static String runFails(String main, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java",
				"-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), main));
		cmd.addAll(List.of(args));
		// The output is read to its end before waiting, so a full pipe cannot stall the child.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		assertEquals(out, 1, p.exitValue());
		return out;
	}

}
