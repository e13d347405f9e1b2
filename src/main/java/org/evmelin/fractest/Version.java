package org.evmelin.fractest;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.evmelin.utils.CodeUtils;

/**
 * Manage version numbers, copyrights, etc.
 * 
 */
public class Version
{
	// ******************************************************************** //
	// Class Lifecycle.
	// ******************************************************************** //

	/**
	 * Defeat instantiation.
	 */
	private Version() {
		// This is a static utility class; it can't be instantiated.
	}
	

	// ******************************************************************** //
	// SW Version.
	// ******************************************************************** //

	/**
	 * This application's name.
	 */
	public static final String APP_NAME = "FracTest";
	
	/**
	 * Version number fields.
	 */
	public static final int VERSION_MAJOR = 14;
	/**
	 * Change these together with COMMENT so that getNameVersion and getVersionComment describe the
	 * same release.
	 */
	public static final int VERSION_MINOR = 2;
	public static final int VERSION_PATCH = 8;
	
	/**
	 * Comment for this version.
	 */
	public static final String COMMENT =
					"Context window title.";
	
	
	// ******************************************************************** //
	// Version Info Utilities.
	// ******************************************************************** //
    
	/**
	 * Get the location of the software.
	 * 
	 * @return			The code source location, or an error message.
	 */
	public static String getSwLocation() {
		String loc;
		try {
			// Any failure to find the location is turned into a quoted message, so this method
			// never throws and the id string is always built.
			loc = CodeUtils.getSoftwareLocation(FracTest.class);
		} catch (Exception e) {
			loc = "\"" + e.getMessage() + "\"";
		}
		return(loc);
	}
    
    
	/**
	 * Get the current build version name.
	 * 
	 * @return		The app name followed by the version number.
	 */
	public static String getNameVersion() {
		// With the constants above this gives "FracTest 14.2.8".
		return(APP_NAME + " " + VERSION_MAJOR + "." + VERSION_MINOR + "." +
									VERSION_PATCH);
	}
    
    
	/**
	 * Get the full id string for this SW build.
	 * 
	 * @return		The app name plus version plus SVN version.
	 */
	public static String getSoftwareId() {
		// The result has the form name, version, revision, then " in " and the location, e.g.
		// "FracTest 14.2.8 Rev: 2007 in " plus the path.
		return(getNameVersion() + " " + SVN_REV + " in " + getSwLocation());
	}
    
    
	/**
	 * Get this version's comment.
	 * 
	 * @return		The major changes in this version.
	 */
	public static String getVersionComment() {
		return(COMMENT);
	}
    
    
	// ******************************************************************** //
	// Copyright.
	// ******************************************************************** //

	/**
	 * The SVN revision of this build, extracted from the SVN keyword.
	 */
	public static final String SVN_REV =
								"$Rev: 2007 $".replace('$', ' ').trim();

	
	/**
	 * The first year of publication for this software.
	 */
	private static final int FIRST_PUB = 2015;

	/**
	 * The year in which we are currently running.
	 */
	private static final int THIS_YEAR = new GregorianCalendar().get(Calendar.YEAR);

	/**
	 * The copyright string.
	 */
	public static final String COPYRIGHT =
				"©" + FIRST_PUB + "-" + THIS_YEAR + " Jordan Fairweather";

}
