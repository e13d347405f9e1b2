/*
 * Parses the command line, adds each plain argument to a ContextDb as a file, then prints that
 * database's report; a command-line error or a UserException from adding a file ends the program
 * with exit status 1 instead.
 */
package org.evmelin.fractest.context;

import java.io.File;

import org.evmelin.fractest.UserException;
import org.evmelin.utils.CommandLine;

class CmdLine {

    public static void main(String[] args) {

    	try {
    		COMMAND_LINE.parseAndReport(args);
    	} catch (CommandLine.CmdLineError e) {
    		System.exit(1);
    	}
        assert COMMAND_LINE.numPlainArgs() >= 1;
    
        ContextDb tree = new ContextDb();
    	try {
        	// Files are added in argument order, and the first one that fails stops the run before
        	// any report is printed.
        	for (String n : COMMAND_LINE.getPlainArgs())
        		tree.add(new File(n), true);
    	} catch (UserException e) {
    		COMMAND_LINE.error(e);
    		System.exit(1);
    	}
    
    	tree.report();
    }

    // Command line options & arguments.
    private static final CommandLine.Option[] CLIENT_OPTIONS = {
    };
    private static final String[] CLIENT_HELP = {
    };
    private static final CommandLine.Mode CLIENT_MODE =
    					new CommandLine.Mode(null, CLIENT_OPTIONS, 1, -1,
    					new String[] { "directory" }, CLIENT_HELP);
    private static final CommandLine COMMAND_LINE = new CommandLine("FractalTree", CLIENT_MODE);
}
