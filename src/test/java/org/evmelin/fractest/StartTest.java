package org.evmelin.fractest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;

import io.netty.handler.codec.serialization.ObjectEncoderOutputStream;

import org.evmelin.fractest.functions.Fractal;
import org.junit.Test;


/**
 * Each program starts as a user starts it: the client, server mode and FractalTree (batch mode's
 * start is in FileJobsTest).
 */
public class StartTest
{
	/**
	 * The client with a session connects its local compute server and renders the default
	 * Mandelbrot view to the end.
	 */
	@Test
	public void clientRendersDefaultView() throws Exception {
		AppDriver d = AppDriver.start("-s", "Start");
		try {
			ViewData v = d.awaitFinished();
			assertEquals("-0.75", v.getCentreX().toString());
			assertEquals(1920, d.lastImage.getWidth());
		} finally {
			d.close();
		}
	}


	/**
	 * Server mode listens on the port it is given, and closes a connection whose stream holds a
	 * class that no message carries, instead of creating the object.
	 */
	@Test
	public void serverListensOnPort() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Process p = new ProcessBuilder("java", "-Duser.home=" + AppDriver.HOME,
									   "-cp", System.getProperty("java.class.path"),
									   "org.evmelin.fractest.CmdLine", "server",
									   "--port", String.valueOf(port)).inheritIO().start();
		try {
			Socket c = null;
			for (int i = 0; i < 300 && c == null && p.isAlive(); ++i) {
				try {
					c = new Socket("localhost", port);
				} catch (Exception e) {
					Thread.sleep(100);
				}
			}
			assertTrue("server listening", c != null);
			try (Socket s = c) {
				s.setSoTimeout(20000);
				ObjectEncoderOutputStream out = new ObjectEncoderOutputStream(s.getOutputStream());
				out.writeObject(new File("x"));
				out.flush();
				while (s.getInputStream().read() >= 0)
					;
			}
		} finally {
			p.destroy();
		}
	}


	/**
	 * FractalTree prints a saved view nested inside the view that contains it.
	 */
	@Test
	public void fractalTreeReportsNesting() throws Exception {
		File dir = new File(AppDriver.HOME, "tree");
		dir.mkdirs();
		ViewData outer = Fractal.MANDEL.getDefaultView(false);
		BufferedImage img = new BufferedImage(16, 9, BufferedImage.TYPE_INT_RGB);
		Files.saveFile(new File(dir, "outer.png"), outer, img);
		Files.saveFile(new File(dir, "inner.png"), outer.scale(0.1), img);
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			java.lang.reflect.Method main = Class.forName("org.evmelin.fractest.context.CmdLine")
												 .getMethod("main", String[].class);
			main.setAccessible(true);
			main.invoke(null, (Object) new String[] { dir.getPath() });
		} finally {
			System.setOut(old);
		}
		String report = buf.toString();
		assertTrue(report, report.matches("(?s).*Report:\\n.*\\n( *)outer\\.png\\n\\1  inner\\.png\\n.*"));
	}
}
