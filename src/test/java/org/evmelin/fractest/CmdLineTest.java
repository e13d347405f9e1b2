package org.evmelin.fractest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.evmelin.utils.CommandLine;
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
		Field f = CmdLine.class.getDeclaredField("COMMAND_LINE");
		f.setAccessible(true);
		return (CommandLine) f.get(null);
	}


	/**
	 * A client line gives its options and the image file.
	 */
	@Test
	public void clientLine() throws Exception {
		CommandLine cl = commandLine();
		cl.parseAndReport(new String[] { "-s", "name", "-p", "dd", "-S", "hd", "-O", "file.png" });
		assertNull(cl.getMode());
		assertEquals("name", cl.getStringOption("session"));
		assertEquals("dd", cl.getStringOption("p"));
		assertEquals("hd", cl.getStringOption("S"));
		assertTrue(cl.getBoolOption("O"));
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
	}


	/**
	 * A bad command line prints the usage and exits with status 1, in both
	 * programs.
	 */
	@Test
	public void badLineExits1() throws Exception {
		assertTrue(runFails(CmdLine.class.getName(), "--bogus").contains("Usage: FracTest batch"));
		assertTrue(runFails("org.evmelin.fractest.context.CmdLine").contains("Usage: FractalTree"));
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
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		assertEquals(out, 1, p.exitValue());
		return out;
	}

}
