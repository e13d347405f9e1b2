package org.evmelin.fractest;

import java.io.File;
import java.util.ArrayList;

import javax.swing.JOptionPane;

import org.evmelin.fractest.FracTest.BatchMode;
import org.evmelin.fractest.FracTest.RunModes;
import org.evmelin.fractest.ViewData.AaMode;
import org.evmelin.fractest.ViewData.ImageSize;
import org.evmelin.fractest.ViewData.ProgMode;
import org.evmelin.fractest.WorkQueue.Action;
import org.evmelin.fractest.WorkQueue.Job;
import org.evmelin.fractest.functions.Fractal;
import org.evmelin.glowworm.ServerApp;
import org.evmelin.utils.CodeUtils;
import org.evmelin.utils.CommandLine;
import org.evmelin.utils.CommandLine.CmdLineError;
import org.evmelin.utils.CommandLine.Mode;
import org.evmelin.utils.CommandLine.OType;
import org.evmelin.utils.CommandLine.Option;

/**
 * <p>Handler for the application's command line.
 */
class CmdLine {

	/**
	 * Parse the command line and set up the application.
	 * 
	 * @param	args		The command-line arguments.
	 */
	public static void main(String[] args) {
		// Parse the command line.
		try {
			// Any parse failure ends the run with status 1; the parser is expected to have
			// reported the problem already, so nothing more is printed here.
			COMMAND_LINE.parseAndReport(args);
		} catch (CmdLineError e) { 
			System.exit(1);
		}
		
		// Dispatch based on the initial mode.
		String mode = COMMAND_LINE.getMode();
		// A null mode means no mode word was given, so the interactive client is the default; an
		// unrecognised mode string falls through and nothing is started.
		if (mode == null)
			setupClient();
		else if (mode.equals("batch"))
			setupBatch();
		else if (mode.equals("server"))
			setupServer();
	}
	
	
	// ******************************************************************** //
	// Application Main.
	// ******************************************************************** //
	
	/**
	 * Initialise for a standard application run.
	 */
	private static void setupClient() {
		// Common options are parsed before the job, so a bad job option exits through uerror
		// before any window is created.
		RunModes modes = processModes();
		modes.startJob = processJob();
		try {
			new FracTest(modes, false);
		} catch (UserException e) {
			// A UserException is an understood problem, so it is shown as a warning without a
			// backtrace.
			reportException(null, e, false);
		} catch (AppException e) {
			String msg = "Unexpected error in startup: " + e.getMessage();
			// Any other AppException gets an error dialog that includes backtraces.
			reportException(msg, e, true);
		}
	}
	
	
	/**
	 * Process imaging commands from the command line.  If the command
	 * line specifies arguments for the initial view, set up a Job to
	 * calculate it.
	 * 
	 * @return		An initial Job to run, or null for none.
	 */
	private static Job processJob() {
		// Pick up the initial image file, if any.  If it isn't
		// readable, report an error and exit.
		ViewData view = Fractal.MANDEL.getDefaultView(false);
		// Stays null when no file is given; the Job then carries a null file.
		File imageFile = null;
		boolean userView = false;
		// The client mode accepts at most one plain argument, the image file.
		if (COMMAND_LINE.numPlainArgs() >= 1) {
			imageFile = new File(COMMAND_LINE.getPlainArg(0));
			// uerror exits the process, so loading only runs on a file that exists and is
			// readable.
			if (!imageFile.exists())
				uerror("file \"" + imageFile + "\" does not exist");
			else if (!imageFile.canRead())
				uerror("file \"" + imageFile + "\" is not readable");
			try {
				view = Files.loadView(imageFile);
				// Loading a file counts as a user view even if no other option is given, so a job
				// is always built for a named file.
				userView = true;
			} catch (UserException e) {
				uerror(e.getMessage());
			}
		}
		
		// Process command-line options that modify the view.
		String precName = COMMAND_LINE.getStringOption(CMD_PRECISION);
		// Each setting starts from the loaded or default view, so an option left out keeps that
		// view's value.
		Precision userPrec = view.getPrecision();
		if (precName != null) {
		    try {
		        // The mode word is checked with valueOf, since findPrecision turns an unknown name
		        // into HW; findPrecision then reads the word-count suffix, as the help text shows.
		        Precision.Mode.valueOf(precName.toUpperCase().split("-")[0]);
		        userPrec = Precision.findPrecision(precName);
		        userView = true;
		    } catch (IllegalArgumentException e) {
		        uerror(precName + ": no such precision");
		    }
		}

		String sizeName = COMMAND_LINE.getStringOption(CMD_SIZE);
		ImageSize userSize = view.getImageSize();
		if (sizeName != null) {
		    try {
				// Enum names are upper-cased before lookup, so "small" and "SMALL" both match; an
				// unknown name exits with an error.
				userSize = ImageSize.valueOf(sizeName.toUpperCase());
				userView = true;
		    } catch (IllegalArgumentException e) {
				uerror(sizeName + ": no such image size");
		    }
		}

		String progName = COMMAND_LINE.getStringOption(CMD_PROG);
		ProgMode userProg = view.getProgressive();
		if (progName != null) {
		    try {
				userProg = ProgMode.valueOf(progName.toUpperCase());
				userView = true;
		    } catch (IllegalArgumentException e) {
				uerror(progName + ": no such progressive mode");
		    }
		}

		String aaName = COMMAND_LINE.getStringOption(CMD_AA);
		AaMode userAa = view.getAntiAlias();
		if (aaName != null) {
		    try {
				userAa = AaMode.valueOf(aaName.toUpperCase());
				userView = true;
		    } catch (IllegalArgumentException e) {
				uerror(aaName + ": no such AA mode");
		    }
		}
		
		// If we got a new view, return it in a job.
		if (!userView)
			return null;
		// The view is re-rendered only when something changed, with all four settings applied
		// together.
		view = view.reRender(userPrec, userSize, userProg, userAa);
		
		// Figure out what action to do when done.
		ArrayList<Action> actions = new ArrayList<Action>();
		// Actions are added in a fixed order, SAVE, SAVEJPG, REPORT, EXIT, so any exit comes after
		// the saves and the report.
		if (COMMAND_LINE.getBoolOption(CMD_OVERWRITE))
			actions.add(Action.SAVE);
		if (COMMAND_LINE.getBoolOption(CMD_JPEG))
			actions.add(Action.SAVEJPG);
		if (COMMAND_LINE.getBoolOption(CMD_REPORT))
			actions.add(Action.REPORT);
		if (COMMAND_LINE.getBoolOption(CMD_EXIT))
			actions.add(Action.EXIT);
		
		return new Job(view, actions, imageFile, null);
	}
	
	
	// ******************************************************************** //
	// Batch Mode.
	// ******************************************************************** //
	
	/**
	 * Initialise for a batch run.
	 */
	private static void setupBatch() {
		// Batch mode shares the common options with the client but takes a BatchMode config
		// instead of a start job.
		RunModes modes = processModes();
		modes.batchConfig = processBatch();
		try {
			new FracTest(modes, false);
		} catch (UserException e) {
			reportException(null, e, false);
		} catch (AppException e) {
			String msg = "Unexpected error in startup: " + e.getMessage();
			reportException(msg, e, true);
		}
	}


	/**
	 * Translate the batch-mode options on the command line.
	 * 
	 * @return		The batch mode configuration.
	 */
	private static BatchMode processBatch() {
		// The watch folder is optional; when given, it must already exist as a directory.
		File watch = COMMAND_LINE.getFileOption(CMD_FOLDER);
		if (watch != null) {
			if (!watch.exists())
				uerror("watch folder \"" + watch + "\" must exist");
			else if (!watch.isDirectory())
				uerror("watch folder \"" + watch + "\" must be a directory");
		}
		// With no output option, the default is an "Output" folder inside the watch folder; with
		// no watch folder either, File(null, "Output") resolves against the working directory.
		File output = COMMAND_LINE.getFileOption(CMD_OUTPUT);
		if (output == null)
			output = new File(watch, "Output");
		if (output.exists()) {
			if (!output.isDirectory())
				uerror("output folder \"" + output + "\" must be a directory");
		} else {
			// A missing output folder is created, together with any missing parents; if that fails
			// the run exits.
			if (!output.mkdirs())
				uerror("cannot create output folder \"" + output + "\"");
		}
		
		String sizeName = COMMAND_LINE.getStringOption(CMD_SIZE);
		// Null here means no override, unlike the client path, which starts from the view's own
		// value.
		ImageSize userSize = null;
		if (sizeName != null) {
		    try {
				userSize = ImageSize.valueOf(sizeName.toUpperCase());
		    } catch (IllegalArgumentException e) {
				uerror(sizeName + ": no such image size");
		    }
		}

		String progName = COMMAND_LINE.getStringOption(CMD_PROG);
		ProgMode userProg = null;
		if (progName != null) {
		    try {
		    	userProg = ProgMode.valueOf(progName.toUpperCase());
		    } catch (IllegalArgumentException e) {
				uerror(progName + ": no such progressive mode");
		    }
		}

		String aaName = COMMAND_LINE.getStringOption(CMD_AA);
		AaMode userAa = null;
		if (aaName != null) {
		    try {
		    	userAa = AaMode.valueOf(aaName.toUpperCase());
		    } catch (IllegalArgumentException e) {
				uerror(aaName + ": no such AA mode");
		    }
		}

		return new BatchMode(watch, output, userSize, userProg, userAa);
	}
	
	
	// ******************************************************************** //
	// Server Mode.
	// ******************************************************************** //
	
	/**
	 * Initialise for server-only mode.
	 */
	private static void setupServer() {
		Integer port = COMMAND_LINE.getIntOption(CMD_PORT);
		String ver = Version.getNameVersion();
		// No port option passes 0 to ServerApp.
		new ServerApp(ver, (port == null) ? 0 : port.intValue());
	}
	
	
	// ******************************************************************** //
	// Common Options.
	// ******************************************************************** //

	/**
	 * Translate the "common" options on the command line, and store them.
	 * 
	 * @return		A set of parsed run modes.
	 */
	private static RunModes processModes() {
		RunModes modes = new RunModes();
		// Null when no session is named.
		modes.session = COMMAND_LINE.getStringOption(CMD_SESSION);
		Double fac = COMMAND_LINE.getFloatOption(CMD_THREADFAC);
		// An absent multiplier defaults to 1.0, and an absent thread count to 0.
		modes.threadFac = (fac == null) ? 1.0f : fac.floatValue();
		Integer thr = COMMAND_LINE.getIntOption(CMD_THREADS);
		modes.numThreads = (thr == null) ? 0 : thr.intValue();
		// The option is a negative flag, so local computing is on unless --no-local is given.
		modes.useLocal = ! COMMAND_LINE.getBoolOption(CMD_NO_LOCAL);
		modes.computeServers = COMMAND_LINE.getMultiStringOption(CMD_SERVERS);
		modes.showStats = COMMAND_LINE.getBoolOption(CMD_STATS);
		// The key "r" is passed literally, not as CMD_RESOLUTION; the value is null when the
		// option is absent.
		modes.screenDpi = COMMAND_LINE.getIntOption("r");
		return modes;
	}
	
	
	// ******************************************************************** //
	// Utilities.
	// ******************************************************************** //

	/**
	 * Raise a user error, and exit.
	 * 
	 * @param	msg			The error  message.
	 */
    private static void uerror(String msg) {
    	// The parser's error output comes first, then the process ends with status 1; callers rely
    	// on this never returning.
    	COMMAND_LINE.error(msg);
    	System.exit(1);
    }
    
    
	/**
	 * Concatenate an array of strings with a conjunction.
	 *
	 * @param   list		The list to concatenate.
	 * @param   conjunction		What to put between each two items.
	 * @return              The concatenated list.
	 */
	private static String join(String[] list, String conjunction) {
	    // The conjunction goes only between items, so ["a","b","c"] with ", " gives "a, b, c"; an
	    // empty array gives "".
	    StringBuilder sb = new StringBuilder();
	    boolean first = true;
	    for (String item : list) {
			if (first)
			    first = false;
			else
			    sb.append(conjunction);
			sb.append(item);
	    }
	    return sb.toString();
	}

	
	/**
     * Do standard reporting of an exception.
     * 
     * @param   msg         Error message to report.  May be null: in
     *                      this case, use the message from the exception.
     * @param   e           The exception.
     * @param	error		True iff this is an unexpected error;
     * 						false if it's an understood, handled one.
     */
    public static void reportException(String msg, Throwable e, boolean error) {
        // Build the error message.
        if (msg != null && msg.length() != 0)
            msg = msg + ": " + e.getMessage();
        else
            msg = e.getMessage();
        
        // The dialog type follows the error flag: ERROR_MESSAGE for unexpected errors,
        // WARNING_MESSAGE for handled ones.
        int type;
        if (error) {
        	type = JOptionPane.ERROR_MESSAGE;
            // Backtraces are limited to 16 frames so the dialog stays a readable size.
            msg += "\n\n" + CodeUtils.getBacktrace(e, 16);
        } else
        	type = JOptionPane.WARNING_MESSAGE;
        
        // Also report any nested exception.
        Throwable c = e.getCause();
        if (c != null) {
            // Only the immediate cause is shown, not the whole cause chain.
            msg += "\n\n(" + c.getClass().getName() + ": " + c.getMessage() + ")\n";
            if (error)
            	msg += "\n" + CodeUtils.getBacktrace(c, 16);
        }
        
        // Report the error.
        JOptionPane.showMessageDialog(null, msg, "FracTest Error",type);
    }
	

	// ******************************************************************** //
	// Command-Line Options.
	// ******************************************************************** //

	// The command line options.
	private static final String CMD_SESSION = "session";
	private static final String CMD_THREADFAC = "threadfac";
	private static final String CMD_THREADS = "threads";
	private static final String CMD_NO_LOCAL = "no-local";
	private static final String CMD_SERVERS= "servers";
	private static final String CMD_RESOLUTION = "resolution";
	/**
	 * The short keys must match the short letters in the Option tables, since the options with
	 * only a letter are looked up by that letter.
	 */
	private static final String CMD_PRECISION = "p";
	private static final String CMD_SIZE = "S";
	private static final String CMD_PROG = "P";
	private static final String CMD_AA = "A";
	private static final String CMD_OVERWRITE = "O";
	private static final String CMD_JPEG = "J";
	private static final String CMD_EXIT = "X";
	private static final String CMD_REPORT = "report";
	private static final String CMD_STATS = "stats";
	private static final String CMD_FOLDER = "watch";
	private static final String CMD_OUTPUT = "output-folder";
	private static final String CMD_PORT = "port";

	// Interactive mode options.
	private static final Option[] CLIENT_OPTIONS = {
		new Option(OType.STRING, 's', CMD_SESSION,
				"session-name", "Work in the named session."),
		new Option(OType.FLOAT, '\0', CMD_THREADFAC,
				"multiplier", "Threads = number of CPUs * multiplier."),
		new Option(OType.INT, '\0', CMD_THREADS,
				"nthreads", "Force number of threads to use."),
		new Option(OType.BOOL, '\0', CMD_NO_LOCAL,
				null, "Don't use the local host as a compute server."),
		new Option(OType.STRING_M, '\0', CMD_SERVERS,
				"server-names", "Use the named, comma-separated compute servers."),
		new Option(OType.BOOL, '\0', CMD_STATS,
				null, "Output performance stats while rendering."),
		new Option(OType.INT, 'r', CMD_RESOLUTION,
				"dpi", "Set the display resolution in DPI."),
		new Option(OType.STRING, 'p', null,
				"precision", "Use the named numeric precision."),
		new Option(OType.STRING, 'S', null,
				"size-name", "Use the named image size."),
		new Option(OType.STRING, 'P', null,
				"prog-name", "Use the named progressive rendering mode."),
		new Option(OType.STRING, 'A', null,
				"aa-name", "Use the named AA mode."),
		new Option(OType.BOOL, 'O', "overwrite",
				null, "Save the result over the original file."),
		new Option(OType.BOOL, 'J', "jpeg",
				null, "Save the result to a JPEG file."),
		new Option(OType.BOOL, 'X', "exit",
				null, "Exit on completion."),
		new Option(OType.BOOL, '\0', CMD_REPORT,
			null, "Print a performance report after rendering."),
	};
	
	// Help text for the Interactive mode.
	private static final String CLIENT_HELP[];
	static {
		// A resizable mode's help entry names the "-nn" word-count suffix.
		String pHelp = null;
		for (Precision.Mode m : Precision.Mode.VALUES) {
			String n = m.name().toLowerCase();
			if (m.isResizable())
				n = n + "-nn (where nn is the number of words)";
			if (pHelp == null)
				pHelp = n;
			else
				pHelp += ", " + n;
		}
		// This static block must run before CLIENT_MODE is built, which uses CLIENT_HELP; it does,
		// because fields initialise in text order.
		CLIENT_HELP = new String[] {
				"Precisions: " + pHelp,
				"Image sizes: " + join(ViewData.ImageSize.NAMES, ", "),
			    "Progressive modes: " + join(ViewData.ProgMode.NAMES, ", "),
			    "AA modes: " + join(ViewData.AaMode.NAMES, ", "),
			};
	}

	// Options for the Interactive mode.
	private static final Mode CLIENT_MODE = new Mode(null, CLIENT_OPTIONS, 0,
			1, new String[] { "png-file" }, CLIENT_HELP);

	
	// Batch mode options.
	private static final Option[] BATCH_OPTIONS = {
		new Option(OType.STRING, 's', CMD_SESSION,
				"session-name", "Work in the named session."),
		new Option(OType.FLOAT, '\0', CMD_THREADFAC,
				"multiplier", "Threads = number of CPUs * multiplier."),
		new Option(OType.INT, '\0', CMD_THREADS,
				"nthreads", "Force number of threads to use."),
		new Option(OType.BOOL, '\0', CMD_NO_LOCAL,
				null, "Don't use the local host as a compute server."),
		new Option(OType.STRING_M, '\0', CMD_SERVERS,
				"server-names", "Use the named, comma-separated compute servers."),
		new Option(OType.BOOL, '\0', CMD_STATS,
				null, "Output performance stats while rendering."),
		new Option(OType.INT, 'r', CMD_RESOLUTION,
				"dpi", "Set the display resolution in DPI."),
		new Option(OType.DIR_R, '\0', CMD_FOLDER,
				"watch-folder", "In batch mode, watch the given folder for jobs."),
		new Option(OType.DIR_OR, '\0', CMD_OUTPUT,
				"folder", "In batch mode, place rendered files here."),
		new Option(OType.STRING, 'S', null,
				"size-name", "Use the named image size."),
		new Option(OType.STRING, 'P', null,
				"prog-name", "Use the named progressive rendering mode."),
		new Option(OType.STRING, 'A', null,
				"aa-name", "Use the named AA mode."),
	};
	
	// Help text for the Batch Mode.
	private static final String BATCH_HELP[] = {
			"Image sizes: " + join(ViewData.ImageSize.NAMES, ", "),
			"Progressive modes: " + join(ViewData.ProgMode.NAMES, ", "),
			"AA modes: " + join(ViewData.AaMode.NAMES, ", "),
		};

	// Options for the Batch mode.
	private static final Mode BATCH_MODE = new Mode("batch", BATCH_OPTIONS, 0,
			0, null, BATCH_HELP);

	
	// Server mode options.
	private static final Option[] SERVER_OPTIONS = {
		new Option(OType.INT, '\0', CMD_PORT,
				"num", "Run the server on the given port."),
	};

	// Help text for the Server Mode.
	private static final String SERVER_HELP[] = {
			"Run as a compute server only.",
		};

	// Options for the Server mode.
	private static final Mode SERVER_MODE = new Mode("server", SERVER_OPTIONS, 0,
			0, null, SERVER_HELP);

	
	// The application command line.
	private static final CommandLine COMMAND_LINE = new CommandLine("FracTest",
			CLIENT_MODE, BATCH_MODE, SERVER_MODE);

}
