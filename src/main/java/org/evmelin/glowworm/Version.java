package org.evmelin.glowworm;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;

import org.evmelin.utils.CodeUtils;

/**
 * Glowworm software version information.
 */
public class Version {

	public static final String LIB_NAME = "Glowworm";
	
	public static final int VERSION_MAJOR = 2;
	public static final int VERSION_MINOR = 4;
	public static final int VERSION_PATCH = 1;
	
	public static final String COMMENT =
		"Dispose cluster window.";
			
	
	/** Build SVN revision number. */
	public static final String SVN_REV =
							"$Rev: 1999 $".replace('$', ' ').trim();
	
	/** First year in which this SW was published. */
    private static final int FIRST_PUB = 2016;
    
	/** This year. */
    private static final int THIS_YEAR = new GregorianCalendar().get(Calendar.YEAR);
	
    /** The Glowworm copyright message. */
    public static final String COPYRIGHT =
    					"\u00A9" + FIRST_PUB + "-" + THIS_YEAR + " Sam Porter";

    
    /**
     * There's no need to instantiate this class.  All the information
     * is retrieved by calls on its static methods.
     */
    private Version() {
    }
    
    
    /**
     * Get a location identifier for this code.
     * 
     * @return			The location, or an error message if it can't be
     * 					obtained.
     */
    public static String getSwLocation() {
		String loc = null;
	    try {
	    	// Cluster.class is the class whose code location is looked up.
	    	loc = CodeUtils.getSoftwareLocation(Cluster.class);
	    } catch (Exception e) {
	    	// On any failure, the quoted exception message is returned in place of a location, so
	    	// callers never see an exception.
	    	loc = "\"" + e.getMessage() + "\"";
	    }
	    return loc;
    }
    
    
    /**
     * Return a string with the Glowworm version.
     * 
     * @return			The library version number as a string.
     */
    public static String getNameVersion() {
    	// The result has the form name, then a space, then major.minor.patch.
    	return LIB_NAME + " " + VERSION_MAJOR + "." + VERSION_MINOR +
    					"." + VERSION_PATCH;
    }

    
    /**
     * Identify the version of Netty we're using.
     * 
     * @return			Netty library version number as a string.
     */
    public static String getNettyVersion() {
    	// Netty reports a version for each of its artifacts. Only the netty-common entry is used
    	// here.
    	Map<String, io.netty.util.Version> nettyVns = io.netty.util.Version.identify();
    	io.netty.util.Version nv = nettyVns.get("netty-common");
    	return "Netty " + nv.artifactVersion();
    }

    
    /**
     * Return a string with the Glowworm software version, SVN
     * revision number, and software location.
     * 
     * @return			Simple string with the library version number,
     * 					rev number and location.
     */
    public static String getSoftwareId() {
    	// The result combines the name and version, the revision string and the location in a
    	// single line.
    	return getNameVersion() + " " + SVN_REV + " in " + 
    						  Version.getSwLocation();
    }

    
    /**
     * Version comment.  This describes the change made in this version.
     * 
     * @return			The comment for this version, a brief description of
     * 					what's changed in it.
     */
    public static String getVersionComment() {
    	return COMMENT;
    }
    

}
