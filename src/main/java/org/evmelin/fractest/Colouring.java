package org.evmelin.fractest;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * This class encapsulates all the details of the fractal colouring.
 */
public class Colouring implements Serializable {
    
    /**
     * Create a Colouring with the given contents.  Use this constructor
     * when loading a file.
     * 
     * @param   sg      Segment size to set.
     * @param   sh      Palette shift to set.
     */
    protected Colouring(int sg, int sh) {
        // The segment size must be positive; this is only checked when assertions are enabled.
        assert sg > 0 : "segment size is zero";
        segmentSize = sg;
        paletteShift = sh;
    }


	// ******************************************************************** //
	// Constructors.
	// ******************************************************************** //
	
    /**
     * Make a Colouring with default values.
     */
    public static Colouring defaultColouring() {
        // These defaults must stay equal to the fallbacks in fromMap, so a file without the keys
        // loads as the default colouring.
        return new Colouring(24, 0);
    }
    
    /**
     * Make a Colouring from a set of meta-data values.
     * 
     * @param   vers    FCP format version that generated this data.
     * @param   values  Meta-data key/value string pairs.
     * @return          A new Colouring.
     */
    public static Colouring fromMap(int vers, Map<String, String> values) {
        // A missing key or an unparsable value falls back to the default, so a damaged file still
        // loads; the version argument is not used here.
        int sg = mapGetInt(values, "fractal-palette-segment", 24);
        int sh = mapGetInt(values, "fractal-palette-shift", 0);
        return new Colouring(sg, sh);
    }

    /**
     * Put the Colouring settings into the given map as meta-data entries.
     * 
     * @param   values      Map to put the key/value string pairs into.
     */
    public void getMetaData(HashMap<String, String> values) {
        // The key names must match those read in fromMap for a save and reload to round-trip.
        values.put("fractal-palette-segment", "" + getSegment());
        values.put("fractal-palette-shift", "" + getShift());
    }


    /**
     * Utility: get an int by key from a map, or return a default.
     * 
     * @param   values  The map.
     * @param   key     Key of the entry to get.
     * @param   dfl     Default value to return if the given key
     *                  is not present.
     * @return          int value of the given meta-data entry,
     *                   or default.
     */
    protected static int mapGetInt(Map<String, String> values, String key, int dfl) {
        // A key present but mapped to null reaches parseInt, which throws NumberFormatException,
        // so the default is returned.
        if (!values.containsKey(key))
            return dfl;
        try {
            return Integer.parseInt(values.get(key));
        } catch (NumberFormatException e) {
            return dfl;
        }
    }
    

    /**
     * Utility: get a long by key from a map, or return a default.
     * 
     * @param   values  The map.
     * @param   key     Key of the entry to get.
     * @param   dfl     Default value to return if the given key
     *                  is not present.
     * @return          long value of the given meta-data entry,
     *      	         or default.
     */
    protected static long mapGetLong(Map<String, String> values, String key, long dfl) {
        if (!values.containsKey(key))
            return dfl;
        try {
            // Same rules as mapGetInt: a missing key or bad text gives the default.
            return Long.parseLong(values.get(key));
        } catch (NumberFormatException e) {
            return dfl;
        }
    }


	// ******************************************************************** //
	// Class Data.
	// ******************************************************************** //
	
    // Serialization ID.
	private static final long serialVersionUID = -2960545298268695820L;


	// ******************************************************************** //
	// Accessors.
	// ******************************************************************** //
	
    /**
     * Get the palette segment size.
     * 
     * @return          The palette segment size.
     */
    public int getSegment() {
        return segmentSize;
    }
    
    
    /**
     * Get the palette shift.
     * 
     * @return          The palette shift.
     */
    public int getShift() {
        return paletteShift;
    }


    /**
     * Compare this Colouring with another. 
     * 
     * @param   obj     The object to compare to.
     * @return          True iff the given object is a Colouring
     *                  with identical content.
     */
    public boolean equals(Object obj) {
        // The instanceof test is false for null, so the null check adds nothing but is harmless.
        if (obj == null || !(obj instanceof Colouring))
            return false;
        Colouring other = (Colouring) obj;
        // Equality covers both fields, the segment size and the palette shift.
        if (other.segmentSize == segmentSize &&
            other.paletteShift == paletteShift)
            return true;
        else
            return false;
    }

    
	// ******************************************************************** //
	// Colouring Data.
	// ******************************************************************** //
    
    // The number of iterations spent in the cycle of colours (the segment ramp).
    private final int segmentSize;
    
    // The palette shift.
    private final int paletteShift;

}


// End of file.
