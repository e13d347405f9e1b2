package org.evmelin.utils;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;

/**
 * Utilities for describing the running code and the JVM.
 */
public final class CodeUtils
{

	/**
	 * No instances.
	 */
	private CodeUtils() { }


	/**
	 * Format the stack trace of an exception, without its causes.
	 * 
	 * @param	e			The exception.
	 * @param	maxFrames	The most frames to show.
	 * @return			One "at ..." line per frame, then "... n more" if
	 * 					frames were left out.
	 */
	public static String getBacktrace(Throwable e, int maxFrames) {
		// Causes and suppressed exceptions are not shown. With 40 frames and maxFrames 10, this
		// gives 10 "at" lines, then "... 30 more".
		StackTraceElement[] trace = e.getStackTrace();
		int n = Math.min(trace.length, maxFrames);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; ++i)
			sb.append("    at ").append(trace[i]).append('\n');
		if (trace.length > n)
			sb.append("    ... ").append(trace.length - n).append(" more\n");
		return sb.toString();
	}


	/**
	 * Get a name for this running JVM, unique among JVMs running at the
	 * same time and fixed for its life.
	 * 
	 * @return			The name, as "pid@host".
	 */
	public static String getInstanceName() {
		// The value is fixed for the life of the JVM, so each call returns the same name.
		return ManagementFactory.getRuntimeMXBean().getName();
	}


	/**
	 * Get the location a class was loaded from.
	 * 
	 * @param	cls			The class.
	 * @return			The path of its jar file or classes directory.
	 * @throws	Exception	The location is not available.
	 */
	public static String getSoftwareLocation(Class<?> cls) throws Exception {
		// Going through toURI and File decodes escapes such as "%20" that URL.getPath would keep.
		// A class with no code source, or a location that is not a valid URI, ends in an
		// exception. That is why this throws Exception.
		return new File(cls.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
	}


	/**
	 * Print every live thread to System.out, with its state, whether it
	 * is a daemon, and where it is running.
	 * 
	 * @param	prefix		Prefix for each line.
	 */
	public static void describeThreads(String prefix) {
		// This is a snapshot: threads may end before their line prints, and the line order is not
		// defined. A thread can have an empty trace, so its last column is blank.
		Thread.getAllStackTraces().forEach((t, trace) ->
			System.out.printf("%s%-30s %-13s %s %s%n", prefix, t.getName(), t.getState(),
							  t.isDaemon() ? "daemon" : "user", trace.length > 0 ? trace[0] : ""));
	}


	/**
	 * Print the JVM's memory use to System.out, in MB.
	 * 
	 * @param	pools		True to also show each memory pool.
	 * @param	prefix		Prefix for each line.
	 */
	public static void describeMem(boolean pools, String prefix) {
		printMem(prefix, "Heap", ManagementFactory.getMemoryMXBean().getHeapMemoryUsage());
		printMem(prefix, "Non-heap", ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage());
		// Pool lines are indented two more spaces so they sit under the heap and non-heap totals.
		if (pools)
			for (MemoryPoolMXBean p : ManagementFactory.getMemoryPoolMXBeans())
				printMem(prefix + "  ", p.getName(), p.getUsage());
	}


	/**
	 * Print one memory usage line.
	 * 
	 * @param	prefix		Prefix for the line.
	 * @param	name		What the usage is of.
	 * @param	u			The usage.
	 */
	private static void printMem(String prefix, String name, MemoryUsage u) {
		// Integer division truncates, so 1,900,000 bytes shows as 1 MB. getMax is -1 when there is
		// no defined limit, which is shown as "none".
		long mb = 1024 * 1024;
		System.out.printf("%s%-24s used %,7d MB, committed %,7d MB, max %s%n", prefix, name,
						  u.getUsed() / mb, u.getCommitted() / mb,
						  u.getMax() < 0 ? "none" : String.format("%,d MB", u.getMax() / mb));
	}

}
