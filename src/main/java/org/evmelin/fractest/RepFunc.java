package org.evmelin.fractest;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * <p>A representation function: the set of types (rendering modes) of
 * per-pixel data we will calculate.  These types are:</p>
 * 
 * <ul>
 * <li> <strong>DWELL</strong> - the number of iterations for which the
 *      function was calculated.  We can render this in various ways.</li>
 * <li> <strong>TUNING</strong> - an estimate of a "tuning" which we can
 *      apply to the colouring phase to tweak colour stability.</li>
 * <li> <strong>BINDEC</strong> - a calculated value which is used to
 *      implement the Binary Decomposition rendering function.</li>
 * </ul>
 * 
 * <p>Each function is identified by a bitmask of its modes; one shared
 * instance exists for each possible combination.</p>
 */
public class RepFunc
	implements Serializable
{
	/**
	 * Types (rendering modes) of per-pixel data which can  be calculated.
	 */
	public static enum Mode {
		
		/**
		 * The number of iterations for which the function
		 * was calculated.	Renderers can use this to calculate
		 * a colour for the pixel.
		 */
		DWELL("D"),
		
		/**
		 * An estimate of a "tuning" which we can apply to the colouring
		 * phase to tweak colour stability.
		 */
		TUNING("T"),
	
		/**
		 * The field used by Binary Decomposition to calculate a colour
		 * for the pixel.
		 */
		BINDEC("BD");
		
		
		/**
		 * Ordinals act as bit positions in a function's mask, so reordering or adding modes
		 * changes every mask and index.
		 */
		public static final int O_DWELL = DWELL.ordinal();
		public static final int O_TUNING = TUNING.ordinal();
		public static final int O_BINDEC = BINDEC.ordinal();
		
		
		public static final Mode[] VALUES = values();
		public static final int NUM_VALUES = VALUES.length;
		
		
		private Mode(String n) {
			name = n;
		}
		
		
	    /**
	     * Look up the mode with the given name.
	     * 
	     * @param name			The name of the mode to look up.
	     * @return				The mode, or DWELL if no matching mode is
	     * 						known.
	     */
	    public static final Mode findMode(String name) {
	    	// Lookup uses the enum constant names such as "BINDEC", not the short names; null or
	    	// unknown input quietly becomes DWELL.
	    	name = name == null ? "" : name.toUpperCase();
			try {
				return valueOf(name);
			} catch (IllegalArgumentException e) {
				return Mode.DWELL;
			}
	    }
		
		
		/**
		 * Get the short name of this representation mode.
		 * 
		 * @return				The name of this mode.
		 */
		public String toString() { return name; }
		

		/** The short name of this mode. */
		public final String name;
		
	};
	
	
	// =================================================================
	// STATIC METHODS
	// =================================================================
	
	/**
	 * Pre-made representation functions
	 */
	private static final int NUM_FUNCTIONS = 1 << Mode.NUM_VALUES;
	/**
	 * With three modes there are 8 masks; slot 0 (no modes) stays null.
	 */
	private static final RepFunc[] FUNCTIONS = new RepFunc[NUM_FUNCTIONS];
	static {
		for (int i = 1; i < NUM_FUNCTIONS; ++i)
			FUNCTIONS[i] = new RepFunc(i);
	};
	
	/**
	 * The default (typical) representation function: just dwell.
	 */
	public static final RepFunc DWELL = findFunc(Mode.DWELL);
	
    
    /**
     * Look up a representation function with the given mode.
     * 
     * @param mode			The function mode
     * @return				The representation function for the given mode.
     */
    public static RepFunc findFunc(Mode mode) {
		// A single mode's function sits at index 2^ordinal, e.g. BINDEC (ordinal 2) is at 4.
		int index = 1 << mode.ordinal();
		return FUNCTIONS[index];
    }
	
	
	/**
	 * Look up a representation function which includes the given modes.
	 * 
	 * @param modes			A set of one or more modes.
	 * @return				The representation function for the given modes.
	 * @throws IllegalArgumentException	Thrown if the given set is empty.
	 */
	public static RepFunc findFunc(Set<Mode> modes) {
		if (modes.isEmpty())
			throw new IllegalArgumentException("there must be at least one representation mode");
		int index = 0;
		for (Mode m: modes)
			index |= 1 << m.ordinal();
		assert index > 0 && index < FUNCTIONS.length;
		return FUNCTIONS[index];
	}
	
	
    /**
     * Look up a representation function with the given string.
     * 
     * @param s				A list of function modes, e.g. "dwell,bindec".
     * @return				The representation function for the given mode.
	 * @throws IllegalArgumentException	Thrown if no modes are given.
     */
    public static RepFunc findFunc(String s) {
		// Legacy compatibility.
		if (s.equalsIgnoreCase("dtuning"))
			s = "dwell,tuning";
		
		int index = 0;
		String[] mnames = s.split(",");
		for (String mn: mnames) {
			// Unknown names map to DWELL, so every part sets a bit and index is never 0 here, even
			// for "".
			Mode m = Mode.findMode(mn);
			index |= 1 << m.ordinal();
		}
		if (index == 0)
			throw new IllegalArgumentException("there must be at least one representation mode");
		assert index > 0 && index < FUNCTIONS.length;
		return FUNCTIONS[index];
    }
	
	
	/**
	 * Get the number of modes for which we calculate data.
	 * 
	 * @return		The number of modes for which we calculate data.
	 */
	public final int getNumModes() { return repModes.size(); }
	
	
	/**
	 * Get the number of auxiliary values needed to represent fully
	 * all modes for which we calculate data.  If DWELL is one of the
	 * modes, it is not counted.
	 * 
	 * @return		The number of auxiliary values needed.
	 */
	public final int getNumAuxValues() {
		// DWELL uses the main value, so only the other modes need auxiliary slots: {DWELL, TUNING}
		// gives 1.
		return repModes.size() - (hasMode(Mode.DWELL) ? 1 : 0);
	}
	
	
	/**
	 * Get the set of modes in use in this representation function.
	 * 
	 * @return		The set of modes in use by this function.
	 */
	public final Set<Mode> getModes() { return repModes; }
	
	
	/**
	 * Check whether the given mode is present in this function's mode set.
	 * 
	 * @param mode	The value in question.
	 * @return		True if this function includes the given mode,
	 * 				false if not.
	 */
	public final boolean hasMode(Mode mode) {
		int mask = 1 << mode.ordinal();
		return (modeMask & mask) != 0;
	}
	
	
	/**
	 * Get a string representation of this object.
	 * 
	 * @return		A string representation of this object.
	 */
	public String toString() {
		// Joins the enum constant names, not the short names, so the result parses back through
		// findFunc(String). HashSet sets no order, so the order is not fixed.
		return repModes.stream()
				.map(Enum::name)
				.collect(Collectors.joining(","));
	}
	
	
	/**
	 * Create a RepFunc from the given mode bitmask.
	 * 
	 * @param bitmask	The bitmask corresponding to the modes to
	 * 					include in the function.
	 * @throws IllegalArgumentException	Thrown if the bitmask is zero
	 * 					or out of range.
	 */
	private RepFunc(int bitmask) {
		if (bitmask == 0)
			throw new IllegalArgumentException("there must be at least one representation mode");
		// The mask must lie in 1..NUM_FUNCTIONS-1 so that every bit matches a mode.
		if (bitmask < 0 || bitmask >= NUM_FUNCTIONS)
			throw new IllegalArgumentException("bitmask is out of range");
		
		modeMask = bitmask;
		repModes = new HashSet<Mode>();
		
		for (Mode m: Mode.VALUES) {
			if ((bitmask & (1 << m.ordinal())) != 0)
				repModes.add(m);
		}
		assert !repModes.isEmpty();
	}
	
	
    // ----------------------------------------------------------------
    // Instance Data
    // ----------------------------------------------------------------
    
	/**
	 * The set of modes we handle.
	 */
	private final Set<Mode> repModes;
	
	
	/**
	 * A bitmask representing the modes to include in this function.
	 */
	private final int modeMask;
    
    // ----------------------------------------------------------------
    // Boilerplate
    // ----------------------------------------------------------------
    
    /**
     * The serial version ID for this class.
     */
    private static final long serialVersionUID = 8317488184080148422L;

}
