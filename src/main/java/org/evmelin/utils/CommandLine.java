package org.evmelin.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A command-line parser.  The command line takes one of several modes:
 * a mode is chosen by its word as the first argument, or is the default
 * mode (with a null name) when no mode word is given.  Each mode has its
 * own options and number of plain arguments.
 * <p>
 * Options are written "-x value", "--name value" or "--name=value"; flags
 * take no value, and several short flags may share one "-".  "--" ends
 * the options.
 */
public class CommandLine
{

	// ******************************************************************** //
	// Public Classes.
	// ******************************************************************** //

	/**
	 * The types of option value.
	 */
	public enum OType {
		/** A flag, with no value. */
		BOOL,
		/** An integer. */
		INT,
		/** A floating-point number. */
		FLOAT,
		/** A string. */
		STRING,
		/** A comma-separated list of strings; repeats accumulate. */
		STRING_M,
		/** A directory to be read. */
		DIR_R,
		/** An output directory, which need not exist yet. */
		DIR_OR,
	}


	/**
	 * The definition of one option.
	 */
	public static class Option
	{
		/**
		 * Define an option.
		 * 
		 * @param	type		The type of its value.
		 * @param	shortName	Its letter, or '\0' for none.
		 * @param	longName	Its long name, or null for none.
		 * @param	argName		Name of its value in the usage; null for BOOL.
		 * @param	help		One-line description.
		 */
		public Option(OType type, char shortName, String longName, String argName, String help) {
			this.type = type;
			this.shortName = shortName;
			this.longName = longName;
			this.argName = argName;
			this.help = help;
		}

		/**
		 * Say whether a key names this option.
		 * 
		 * @param	key			A long name, or a letter as a String.
		 * @return			True iff it names this option.
		 */
		private boolean matches(String key) {
			return key.equals(longName) || (shortName != '\0' && key.equals(String.valueOf(shortName)));
		}

		/**
		 * Return the option's name as written on the command line.
		 * 
		 * @return			"--long", or "-x" if there is no long name.
		 */
		@Override
		public String toString() {
			return longName != null ? "--" + longName : "-" + shortName;
		}

		/** The type of its value. */
		private final OType type;
		/** Its letter, or '\0'. */
		private final char shortName;
		/** Its long name, or null. */
		private final String longName;
		/** Name of its value in the usage, or null. */
		private final String argName;
		/** One-line description. */
		private final String help;
	}


	/**
	 * The definition of one mode: one form of the command line.
	 */
	public static class Mode
	{
		/**
		 * Define a mode.
		 * 
		 * @param	name		The mode word, or null for the default mode.
		 * @param	options		The options allowed in this mode.
		 * @param	minPlain	The minimum number of plain arguments.
		 * @param	maxPlain	The maximum number, or -1 for no limit.
		 * @param	argNames	Names of the plain arguments for the usage;
		 * 						the last is repeated.  May be null if
		 * 						maxPlain is 0.
		 * @param	help		Lines of text to print after the options.
		 */
		public Mode(String name, Option[] options, int minPlain, int maxPlain,
					String[] argNames, String[] help)
		{
			this.name = name;
			this.options = options;
			this.minPlain = minPlain;
			this.maxPlain = maxPlain;
			this.argNames = argNames;
			this.help = help;
		}

		/** The mode word, or null. */
		private final String name;
		/** The options allowed. */
		private final Option[] options;
		/** Minimum number of plain arguments. */
		private final int minPlain;
		/** Maximum number of plain arguments, or -1. */
		private final int maxPlain;
		/** Names of the plain arguments. */
		private final String[] argNames;
		/** Help text lines. */
		private final String[] help;
	}


	/**
	 * Exception thrown when the command line is invalid.
	 */
	public static class CmdLineError extends Exception
	{
		/**
		 * Create an error.
		 * 
		 * @param	msg			Description of the problem.
		 */
		public CmdLineError(String msg) {
			super(msg);
		}

		/**
		 * Serial version UID for this class.
		 */
		private static final long serialVersionUID = 1L;
	}


	// ******************************************************************** //
	// Constructor.
	// ******************************************************************** //

	/**
	 * Create a command-line parser.
	 * 
	 * @param	appName		The application's name, for messages.
	 * @param	modes		The modes the command line may take.
	 */
	public CommandLine(String appName, Mode... modes) {
		this.appName = appName;
		this.modes = modes;
	}


	// ******************************************************************** //
	// Parsing.
	// ******************************************************************** //

	/**
	 * Parse a command line.  On an error, print the problem and the
	 * usage of every mode to System.err, then throw.
	 * 
	 * @param	args		The arguments.
	 * @throws	CmdLineError	The command line is invalid.
	 */
	public void parseAndReport(String[] args) throws CmdLineError {
		// On an error, every mode's usage is printed, since the wrong mode word may be the
		// mistake.
		try {
			parse(args);
		} catch (CmdLineError e) {
			error(e.getMessage());
			for (Mode m : modes)
				printUsage(m);
			throw e;
		}
	}


	/**
	 * Parse a command line.
	 * 
	 * @param	args		The arguments.
	 * @throws	CmdLineError	The command line is invalid.
	 */
	private void parse(String[] args) throws CmdLineError {
		// Clearing here lets one parser be reused without keeping values from an earlier call.
		values.clear();
		plainArgs.clear();
		mode = null;
		int i = 0;
		// A mode word counts only as the first argument. If names repeat, the last matching mode
		// wins.
		for (Mode m : modes)
			if (m.name != null && args.length > 0 && m.name.equals(args[0]))
				mode = m;
		// Skip the mode word. Otherwise fall back to the default mode, and the first argument is
		// read like any other.
		if (mode != null)
			++i;
		else
			for (Mode m : modes)
				if (m.name == null)
					mode = m;
		// This also covers an empty command line when no default mode exists.
		if (mode == null)
			throw new CmdLineError("no mode given");

		boolean optsDone = false;
		for (; i < args.length; ++i) {
			String arg = args[i];
			// A lone "-" is a plain argument. After "--" everything is plain, even text starting
			// with "-".
			if (optsDone || !arg.startsWith("-") || arg.equals("-")) {
				plainArgs.add(arg);
			} else if (arg.equals("--")) {
				optsDone = true;
			} else if (arg.startsWith("--")) {
				int eq = arg.indexOf('=');
				// The key stops at the first '='. The value is the rest, which may hold more '='
				// or be empty ("--name=" gives "").
				String key = arg.substring(2, eq < 0 ? arg.length() : eq);
				Option opt = findOption(key);
				// findOption also matches letters, so without this check "--x" would reach the
				// option whose letter is x.
				if (opt == null || !key.equals(opt.longName))
					throw new CmdLineError("unknown option --" + key);
				if (opt.type == OType.BOOL && eq >= 0)
					throw new CmdLineError("option " + opt + " takes no value");
				if (opt.type == OType.BOOL)
					setValue(opt, null);
				else if (eq >= 0)
					setValue(opt, arg.substring(eq + 1));
				else if (++i < args.length)
					setValue(opt, args[i]);
				else
					throw new CmdLineError("option " + opt + " needs a value");
			} else {
				// One or more letters; a value-taking letter takes the rest
				// of this argument or else the next one.
				for (int c = 1; c < arg.length(); ++c) {
					Option opt = findOption(arg.substring(c, c + 1));
					// findOption also matches long names, so a one-letter long name must not pass
					// for a letter.
					if (opt == null || opt.shortName != arg.charAt(c))
						throw new CmdLineError("unknown option -" + arg.charAt(c));
					if (opt.type == OType.BOOL)
						setValue(opt, null);
					else {
						// "-n5" gives n the value "5"; "-vn 5" sets flag v, then gives n the next
						// argument.
						if (c + 1 < arg.length())
							setValue(opt, arg.substring(c + 1));
						else if (++i < args.length)
							setValue(opt, args[i]);
						else
							throw new CmdLineError("option -" + opt.shortName + " needs a value");
						// The rest of this argument was either the value or unused, so no more
						// letters are read from it.
						break;
					}
				}
			}
		}

		// Options and plain arguments may be mixed in any order. Only the plain total is checked.
		int n = plainArgs.size();
		if (n < mode.minPlain)
			throw new CmdLineError("too few arguments");
		if (mode.maxPlain >= 0 && n > mode.maxPlain)
			throw new CmdLineError("too many arguments");
	}


	/**
	 * Convert and store an option's value.
	 * 
	 * @param	opt			The option.
	 * @param	val			Its value as given; null for BOOL.
	 * @throws	CmdLineError	The value is not valid for the type.
	 */
	@SuppressWarnings("unchecked")
	private void setValue(Option opt, String val) throws CmdLineError {
		try {
			// Repeating a single-valued option keeps the last value.
			switch (opt.type) {
			case BOOL -> values.put(opt, Boolean.TRUE);
			// Text outside the int range also fails, as a bad number.
			case INT -> values.put(opt, Integer.valueOf(val));
			// Double.valueOf also accepts forms such as "NaN" and "Infinity".
			case FLOAT -> values.put(opt, Double.valueOf(val));
			case STRING -> values.put(opt, val);
			// Repeats add to one list. "a,b" then "c" gives [a, b, c]. split drops trailing empty
			// pieces, so "a,b," gives [a, b].
			case STRING_M -> ((List<String>) values.computeIfAbsent(opt, k -> new ArrayList<String>()))
										.addAll(Arrays.asList(val.split(",")));
			// Stored as given. Whether the directory exists is not checked here.
			case DIR_R, DIR_OR -> values.put(opt, new File(val));
			}
		} catch (NumberFormatException e) {
			throw new CmdLineError("option " + opt + ": bad number \"" + val + "\"");
		}
	}


	/**
	 * Print the usage of a mode to System.err.
	 * 
	 * @param	m			The mode.
	 */
	private void printUsage(Mode m) {
		StringBuilder sb = new StringBuilder("Usage: " + appName);
		if (m.name != null)
			sb.append(' ').append(m.name);
		if (m.options.length > 0)
			sb.append(" [options]");
		// With minPlain 1, maxPlain 3 and argNames {"in", "out"}, this prints " in [out] [out]".
		// When maxPlain is -1, only the required names come from this loop.
		for (int i = 0; i < Math.max(m.minPlain, m.maxPlain); ++i) {
			String a = m.argNames[Math.min(i, m.argNames.length - 1)];
			sb.append(i < m.minPlain ? " " + a : " [" + a + "]");
		}
		if (m.maxPlain < 0)
			sb.append(" [").append(m.argNames[m.argNames.length - 1]).append(" ...]");
		System.err.println(sb);
		for (Option o : m.options) {
			// The four spaces match the width of "-x, ", so long names line up whether or not
			// there is a letter.
			String s = o.shortName == '\0' ? "    " : "-" + o.shortName + (o.longName != null ? ", " : "");
			if (o.longName != null)
				s += "--" + o.longName;
			if (o.argName != null)
				s += " <" + o.argName + ">";
			System.err.printf("    %-36s %s%n", s, o.help);
		}
		for (String h : m.help)
			System.err.println("  " + h);
	}


	// ******************************************************************** //
	// Results.
	// ******************************************************************** //

	/**
	 * Get the chosen mode.
	 * 
	 * @return			The mode's word, or null for the default mode.
	 */
	public String getMode() {
		// Valid only after parse has chosen a mode, since mode is null before that.
		return mode.name;
	}


	/**
	 * Get a string option.
	 * 
	 * @param	key			The option's long name or its letter.
	 * @return			The value, or null if not given.
	 */
	public String getStringOption(String key) {
		// Each getter casts, so using the wrong getter for an option's type throws
		// ClassCastException.
		return (String) getValue(key);
	}


	/**
	 * Get a multi-string option.
	 * 
	 * @param	key			The option's long name or its letter.
	 * @return			All the values given, or null if none.
	 */
	@SuppressWarnings("unchecked")
	public String[] getMultiStringOption(String key) {
		List<String> list = (List<String>) getValue(key);
		// This is a new array, so changing it does not change the stored list.
		return list == null ? null : list.toArray(new String[0]);
	}


	/**
	 * Get an integer option.
	 * 
	 * @param	key			The option's long name or its letter.
	 * @return			The value, or null if not given.
	 */
	public Integer getIntOption(String key) {
		return (Integer) getValue(key);
	}


	/**
	 * Get a floating-point option.
	 * 
	 * @param	key			The option's long name or its letter.
	 * @return			The value, or null if not given.
	 */
	public Double getFloatOption(String key) {
		return (Double) getValue(key);
	}


	/**
	 * Get a flag option.
	 * 
	 * @param	key			The option's long name or its letter.
	 * @return			True iff the flag was given.
	 */
	public boolean getBoolOption(String key) {
		// Any stored value counts, so for a non-flag option this says whether it was given.
		return getValue(key) != null;
	}


	/**
	 * Get a directory option.
	 * 
	 * @param	key			The option's long name or its letter.
	 * @return			The value, or null if not given.
	 */
	public File getFileOption(String key) {
		return (File) getValue(key);
	}


	/**
	 * Get the number of plain (non-option) arguments.
	 * 
	 * @return			The number of plain arguments.
	 */
	public int numPlainArgs() {
		return plainArgs.size();
	}


	/**
	 * Get a plain argument.
	 * 
	 * @param	index		Its index, from 0.
	 * @return			The argument.
	 */
	public String getPlainArg(int index) {
		return plainArgs.get(index);
	}


	/**
	 * Get all the plain arguments.
	 * 
	 * @return			The plain arguments, in order.
	 */
	public String[] getPlainArgs() {
		return plainArgs.toArray(new String[0]);
	}


	// ******************************************************************** //
	// Error Reporting.
	// ******************************************************************** //

	/**
	 * Print an error message to System.err, as "app: message".
	 * 
	 * @param	msg			The message.
	 */
	public void error(String msg) {
		System.err.println(appName + ": " + msg);
	}


	/**
	 * Print an exception's message to System.err, as "app: message".
	 * 
	 * @param	e			The exception.
	 */
	public void error(Throwable e) {
		error(e.getMessage());
	}


	// ******************************************************************** //
	// Private Methods and Data.
	// ******************************************************************** //

	/**
	 * Find an option of the chosen mode.
	 * 
	 * @param	key			The option's long name or its letter.
	 * @return			The option, or null if there is none.
	 */
	private Option findOption(String key) {
		// Only the chosen mode's options are searched, so a key from another mode finds nothing.
		for (Option o : mode.options)
			if (o.matches(key))
				return o;
		return null;
	}


	/**
	 * Get the stored value of an option.
	 * 
	 * @param	key			The option's long name or its letter.
	 * @return			The value, or null if not given or unknown.
	 */
	private Object getValue(String key) {
		Option o = findOption(key);
		return o == null ? null : values.get(o);
	}

	/**
	 * The application's name.
	 */
	private final String appName;

	/**
	 * The modes allowed.
	 */
	private final Mode[] modes;

	/**
	 * The chosen mode; null until parsed.
	 */
	private Mode mode = null;

	/**
	 * The values of the options given.
	 */
	private final Map<Option, Object> values = new HashMap<>();

	/**
	 * The plain arguments given.
	 */
	private final List<String> plainArgs = new ArrayList<>();

}
