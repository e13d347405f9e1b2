package org.evmelin.fractest.palettes;

/**
 * The colour spaces we support.
 * 
 */
enum Space {
	HSV, HSL;
	
	/** All supported colour spaces. */
	public static final Space[] VALUES = values();

	/** The number of supported colour spaces. */
	public static final int NUM_VALUES = VALUES.length;

	/** The names of supported Spaces. */
	public static final String[] NAMES = new String[NUM_VALUES];
	
	// Initialise the names array from the enum.
	static {
		// The names are lower case to match what is saved in metadata files.
		for (int i = 0; i < NUM_VALUES; ++i)
		    NAMES[i] = VALUES[i].name().toLowerCase();
	}

	// ******************************************************************** //
	// Utilities.
	// ******************************************************************** //
	
	/**
	 * Get the colour space corresponding to a given name.
	 * 
	 * @param    name       Space name to look up; case is not significant.
	 * @return              The Space, or HSV if not recognised.
	 */
	public static final Space
	findSpace(String name) {
		// A null name becomes an empty string, so valueOf throws and the result is HSV.
		name = (name == null) ? "" : name.toUpperCase();
		try {
		    return Space.valueOf(name);
		} catch (IllegalArgumentException e) {
		    // Any unknown name quietly maps to HSV instead of failing.
		    return HSV;
		}
    }
	
}
