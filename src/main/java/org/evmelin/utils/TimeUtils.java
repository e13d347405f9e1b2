package org.evmelin.utils;

/**
 * Utilities for describing times.
 */
public final class TimeUtils
{

	/**
	 * No instances.
	 */
	private TimeUtils() { }


	/**
	 * Describe a period compactly, as a number and a unit: "850ms",
	 * "42s", "17m" or "3h".
	 * 
	 * @param	ms			The period in ms; may be negative.
	 * @return			The description.
	 */
	public static String describeElapsed(long ms) {
		long a = Math.abs(ms);
		// Each unit is used until the value reaches ten of it: 9999 gives "9999ms" and 10000 gives
		// "10s". Division truncates toward zero, so -45500 gives "-45s".
		if (a < 10_000)
			return ms + "ms";
		if (a < 600_000)
			return ms / 1000 + "s";
		if (a < 36_000_000)
			return ms / 60_000 + "m";
		return ms / 3_600_000 + "h";
	}


	/**
	 * Describe a period, compactly or in words.
	 * 
	 * @param	ms			The period in ms.
	 * @param	longForm	True for words, such as "2 minutes 30 seconds",
	 * 						giving the two largest units; false for the
	 * 						compact form.
	 * @return			The description.
	 */
	public static String describeElapsed(long ms, boolean longForm) {
		if (!longForm)
			return describeElapsed(ms);
		// The time is truncated to whole seconds: 150000 gives "2 minutes 30 seconds", 3725000
		// gives "1 hour 2 minutes", and 999 gives "0 seconds". A negative time falls through to
		// seconds.
		long s = ms / 1000;
		if (s >= 3600)
			return plural(s / 3600, "hour") + " " + plural(s / 60 % 60, "minute");
		if (s >= 60)
			return plural(s / 60, "minute") + " " + plural(s % 60, "second");
		return plural(s, "second");
	}


	/**
	 * Format a count of a unit.
	 * 
	 * @param	n			The count.
	 * @param	unit		The unit, singular.
	 * @return			As "1 hour" or "5 hours".
	 */
	private static String plural(long n, String unit) {
		return n + " " + unit + (n == 1 ? "" : "s");
	}

}
