package org.evmelin.fractest.palettes;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.evmelin.fractest.Colouring;
import org.evmelin.fractest.FracTest;

/**
 * A set of colours used to compute the pixel colours in a PointImage.
 * A palette consists of a Type (essentially an implementing class for
 * this class) and a size, which is the number of steps around the colour
 * wheel to use.
 * 
 * Internally, colours are stored as the saturation and the X, Y coordinates
 * on the colour wheel.   They are converted to RGB as late as possible.
 * 
 * It is an error to modify a Palette after it has been created;
 * this fact is allowed to be more or less anal-retentive.
 *
 */
public abstract class Palette
    implements Serializable
{
    
    // ******************************************************************** //
    // Constants
    // ******************************************************************** //

    /**
     *  Version ID for serialization.
     */
    private static final long serialVersionUID = -2960544168268695820L;

    // The number of components in a coordinate in XY space: 2 rotor, 2 sat/lum.
    private static final int NUM_XYSQ_COMPS = 4;
    

    // ******************************************************************** //
    //  Palette Type Definitions.
    // ******************************************************************** //
        
    /**
     * An enumeration of fractal palette types.
     */
    public static enum Type {
        
        /**
         * A palette consisting of pseudo-random colours.
         */
    	RANDOMISE,
        
        /**
         * A palette consisting of a list of colours with interpolation
         * between them.
         */
    	USER,
        
        /**
         * A palette based on a 2-colour gradient.
         */
    	GRADIENT;
    	
    	
    	/**
    	 * Return all existing Type values.
    	 */
    	public static final Type[] VALUES = values();
    	
    	
    	/**
    	 * Find a type based on its name.
    	 * 
    	 * @param	name			The name string to check.
    	 * @return					The corresponding type.  If no match, a
    	 * 							default palette is returned.
    	 */
    	public static final Type findType(String name) {
    		// A null name becomes "", which matches no case and no enum constant, so it ends up as
    		// RANDOMISE. Matching ignores case because getMetaData stores the name in lower case.
    		name = name == null ? "" : name.toUpperCase();
    		switch (name) {
    		
    		// Compatibility with older, name-based format.
    		case "HSV": case "RANDOM": case "RANDOM_HSV": case "RANDOM_HSL": return RANDOMISE;
    		case "PLUSH":									return USER;
    		}
    		
    		try {
    			return valueOf(name);
    		} catch (IllegalArgumentException e) {
    			// Any unknown name also yields RANDOMISE, so fromMap never sees an unknown type.
    			return RANDOMISE;
    		}
    	}

    }
        
        
    // ******************************************************************** //
    //  Class Data.
    // ******************************************************************** //
        
    // Registry of palettes for reuse.
    private static HashMap<String, Palette> paletteRegistry =
    		new HashMap<String, Palette>();
    
    
    // ******************************************************************** //
    //  Instance Data.
    // ******************************************************************** //

    // The number of steps around the colour wheel for this palette.
    private final int paletteSize;
    
    // The colours in the palette, each as an array of NUM_XYSQ_COMPS
    // components: re, im, saturation, luminosity.
    private float[][] palette;
    

    // ******************************************************************** //
    //  Constructor.
    // ******************************************************************** //

    /**
     * Construct a Palette specifying its size.
     * 
     * @param   sz      Number of steps in the palette.
     */
    protected Palette(int sz) {
    	assert sz > 0 : "palette size is zero";
        paletteSize = sz;
    }
    
    
    /**
     * Initialise a palette.  Every type of palette must call this on
     * creation to set up the basic palette entry.
     */
    protected void init() {
        // Subclasses must set every field that makePalette reads before calling this method.
        palette = makePalette();
    }
    
    
    // ******************************************************************** //
    //  Meta Data.
    // ******************************************************************** //
    
    
    /**
     * Re-instantiate a palette from previously stored metadata.
     * 
     * @param	vers		The fractal version used.
     * @param   values      The metadata for this palette -- this must
     *                      already have been extracted from the map
     *                      returned from getMetaData().
     * @return              The palette, recreated from the metadata.
     */
    public static Palette fromMap(int vers, Map<String, String> values) {
        String pn = values.get("fractal-palette");
        Type pt = Type.findType(pn);
        
        switch (pt) {

        case RANDOMISE:
            return Randomise.readMap(vers, values);
        case USER:
            return User.readMap(vers, values);
        case GRADIENT:
            return Gradient.readMap(vers, values);
        }
        throw new IllegalStateException("unknown palette type " + pt.name());
    }
    
    
    /**
     * Return a map of metadata values noting the characteristics of
     * this palette, and from which it can be re-instantiated.
     * 
     * @param   values      A map into which to place the metadata.
     */
    public void getMetaData(HashMap<String, String> values) {
        values.put("fractal-palette", getType().name().toLowerCase());
        values.put("fractal-palette-size", "" + getSize());
    }
    
    
    /**
     * Extract an integer setting from metadata.
     * 
     * @param   values      The metadata in which to find the value.
     * @param   key         The key for the value sought.
     * @param   dfl         Value to return if the key is not present.
     * @return              The value found, or the default if none.
     */
    protected static int mapGetInt(Map<String, String> values, String key, int dfl) {
        if (! values.containsKey(key))
            return dfl;
        try {
            return Integer.parseInt(values.get(key));
        } catch (NumberFormatException e) {
            return dfl;
        }
    }
    
    
    /**
     * Extract a long setting from metadata.
     * 
     * @param   values      The metadata in which to find the value.
     * @param   key         The key for the value sought.
     * @param   dfl         Value to return if the key is not present.
     * @return              The value found, or the default if none.
     */
    protected static long mapGetLong(Map<String, String> values, String key, long dfl) {
        if (! values.containsKey(key))
            return dfl;
        try {
            return Long.parseLong(values.get(key));
        } catch (NumberFormatException e) {
            return dfl;
        }
    }
    
    
    /**
     * Extract a list of 3 floats from metadata.
     * 
     * @param   values      The metadata in which to find the value.
     * @param   key         The key for the value sought.
     * @param	buf			Buffer to store the value extracted.
     * @param   dfl         Value to use if the key is not present
     *                      or invalid.
     */
    protected static void mapGetFloatTriple(Map<String, String> values,
    									String key, float[] buf, float[] dfl) {
        // A missing key, the wrong number of parts, or an unparsable part all take the same
        // fallback. Because a part may already have been written before the failure, all three
        // values are overwritten with the defaults so buf never holds a mix.
        try {
        	if (! values.containsKey(key))
        		throw new NumberFormatException("missing");
        	String[] sv = values.get(key).split(",");
        	if (sv.length != 3)
        		throw new NumberFormatException("length");
        	for (int i = 0; i < 3; ++i)
        		buf[i] = Float.parseFloat(sv[i]);
        } catch (NumberFormatException e) {
            buf[0] = dfl[0];
            buf[1] = dfl[1];
            buf[2] = dfl[2];
        }
    }
    

    // ******************************************************************** //
    // Palette Management.
    // ******************************************************************** //
    
    
    /**
     * Look up a palette by its registry key.
     * 
     * @param	key			The registry key to look up.
     * @return				The palette for the key, or null.
     */
    protected static Palette lookup(String key) {
    	return paletteRegistry.get(key);
    }
    
    
    /**
     * Register a palette.
     * 
     * @param  key			The registry key for this palette.
     * @param  pal			The palette to register.
     */
    protected static void register(String key, Palette pal) {
    	paletteRegistry.put(key, pal);
    }
    

    /**
     * Get the default palette.  A randomised palette is returned.
     * 
     * @return               A palette.
     */
    public static Palette getPalette() {
        return getPalette(Type.RANDOMISE, null, null, 0);
    }


    /**
     * Get a palette.  The palette is of the type specified;
     * any other characteristics of the palette are undefined.
     * In some cases, an existing palette will be modified --
     * however, a different palette of the same type may be
     * returned in any case, the caller must use the returned
     * palette.
     * 
     * @param   pt              The required palette type.
	 * @param	exist			A palette which is in use by a current
	 * 							colouring.   If possible, a palette will be
	 * 							returned which is similar to this, but
	 * 							there is no requirement that it be the same.
     * @param   col             An existing colouring with the required
     *                          type of palette.
     * @param   start           The start point on the exist palette.
     * @return                  A palette.
     */
    public static Palette getPalette(Type pt, Palette exist,
    		Colouring col, int start) {
        switch (pt) {
        
        case RANDOMISE:            	
        	return Randomise.getPalette(exist, start);
            
        case USER:
        	return User.getPalette(exist, col, start, 0);
        	
        case GRADIENT:
            return Gradient.getPalette(exist, start);            
            
        }    
        throw new IllegalStateException("unknown palette type " + pt.name());
    }


    /**
     * Capture an existing palette, or create a new one.
     * <p>
     * If the current palette is a user list, we modify it
     * in-place.  Otherwise, a new palette is created and used to
     * replace the current one in the colouring.  The new palette
     * will as far as possible look like the old one.
     * 
     * @param   exist           The current palette.
     * @param   col             An existing colouring with the required
     *                          type of palette.
     * @param   start           The start point on the exist palette for
     *                          the capture.
     * @param   size            The required palette size; or zero for some
     *                          default value.
     * @return                  A palette, which may be the existing one
     *                          modified.
     */
    public static Palette capturePalette(Palette exist, Colouring col,
                                          int start, int size) {
        return User.getPalette(exist, col, start, size);
    }


    /**
     * Create and return a UI for a given palette.   The main purpose
     * of this method is to identify the appropriate implementation type
     * for the palette in order to return the correct PaletteUi type.
     * In addition, the UI is initialised with editUi().
     * 
     * @param   app             The FracTest application.
     * @param   pal             The current palette.  The UI will be
     *                          initialised for this palette.
     * @param   spc             Size of the space between widgets.
     * @return                  A suitable palette UI.
     */
    public static PaletteUi createUi(FracTest app, Palette pal, int spc) {
    	Type pt = pal.getType();
    	PaletteUi ui = null;
        
        switch (pt) {
        
        case RANDOMISE:
        	ui = new RandomiseUi(app, spc);
        	break;
        	
        case USER:
        	ui = new UserUi(app, spc);
        	break;
        	
        case GRADIENT:
        	ui = new GradientUi(app, spc);
        	break;
            
        }    
        if (ui == null)
            throw new IllegalStateException("unknown palette type " + pt.name());

        ui.editUi(pal);
        return ui;
    }

    
    // ******************************************************************** //
    // Palette Access.
    // ******************************************************************** //
    
    
    /**
     * Construct the colour palette.
     */
    protected abstract float[][] makePalette();
    
    
    /**
     * Create a palette to hold the given number of colours.
     * 
     * @param	size				The number of colours required.
     * @return						A newly-allocated, empty palette.
     */
    final float[][] createPalette(int size) {
    	return new float[size][NUM_XYSQ_COMPS];
    }
    
    
    /**
     * Store a colour into a palette array.
     * 
     * @param	hue					The hue of this colour.
     * @param	sat					The saturation of this colour.
     * @param	val					The value/luminosity of this colour.
     * @param	rawBuf				The palette entry buffer to put it into.
     */
    protected void saveColor(float hue, float sat, float val, float[] rawBuf) {
    	// The hue, in turns from 0 to 1, is stored as a unit vector: 0.25 gives (0, 1). This lets
    	// colours be interpolated across the 0/1 boundary without a jump.
    	double hueRad = hue * Math.PI * 2;
    	rawBuf[0] = (float) Math.cos(hueRad);
    	rawBuf[1] = (float) Math.sin(hueRad);
    	rawBuf[2] = sat;
    	rawBuf[3] = val;
    }
    

    /**
     * Get the XYSQ representation of this palette.  One entry in the
     * array for each step, each entry being an XYSQ palette entry.
     * This method must return non-null.
     * 
     * @return                  The XYSQ palette.
     */
    protected float[][] getXysqColours() {
        return palette;
    }
    
    
    /**
     * Return the type of this Palette.  This defines the main
     * implementation family of this palette; palettes with the
     * same type may vary greatly in the same way that hue
     * rotation varies the colour in an HSV palette.
     * 
     * @return The palette type.
     */
    public abstract Type getType();


    // ******************************************************************** //
    // Accessors.
    // ******************************************************************** //

    /**
     * Return the size of this palette.  This is a count of the
     * number of steps around the colour wheel.
     * 
     * @return The palette size.
     */
    public int getSize() {
        return paletteSize;
    }


    // ******************************************************************** //
    // Color Selection.
    // ******************************************************************** //

    /**
     * Select a colour based on the number of iteration reached.
     * This implements "continuous" colouring.
     * 
     * @param   count double        Iteration count to map to a colour.
     * @param   rawBuf              The buffer to place the colour in,
     *      
     * @param   sg    Segment size: the number of iterations to spend on
     * 		  each colour table entry.
     * @param   sh    Shift: the number of iterations to shift the colour
     * 		  table by when starting.
     */
	public void colorForCount(double count, float[] rawBuf, int sg, int sh) {
		// tSize is one full trip round the palette. Adding it repeatedly lifts a negative count
		// into range without changing which entry it maps to.
		int tSize = paletteSize * sg;

		// Make count non-negative.
		count += sh;
		while (count < 0)
			 count += tSize;

		double realSeg = count / sg;
		int segIndex = (int) Math.floor(realSeg);
		double f = realSeg - segIndex;
		// ix2 wraps to 0 after the last entry, so colours cycle. With paletteSize 2, sg 10 and
		// count 25: realSeg = 2.5, ix1 = 0, ix2 = 1 and f = 0.5.
		int ix1 = segIndex % paletteSize;
		int ix2 = (segIndex + 1) % paletteSize;
		
		generateColor(palette[ix1], palette[ix2], (float) f, rawBuf);
	}
    
    
    /**
     * Interpolate two colours from the palette to get a particular colour.
     * 
     * @param key1	The first colour to interpolate.
     * @param key2	The second colour to interpolate.
     * @param f		The fraction from key1 to key2 for the target colour.
     * @param rawBuf	Buffer to place the resulting interpolant into.
     */
    protected void generateColor(float[] key1, float[] key2, float f, float[] rawBuf) {
		// Here the hue vectors are summed, each weighted by its key's value component, and f is
		// ignored for the hue. Only the saturation and value are interpolated by f.
		rawBuf[0] = key1[0] * key1[3] + key2[0] * key2[3];
		rawBuf[1] = key1[1] * key1[3] + key2[1] * key2[3];
		rawBuf[2] = (key2[2] - key1[2]) * f + key1[2];
		rawBuf[3] = (key2[3] - key1[3]) * f + key1[3];
    }

    
    /**
     * Select a colour from the palette by index.
     * 
     * @param   value 		Number of steps to move down the palette
     * 						from the start.
     * @param   rawBuf      The buffer in which to place the colour.
     * @param   sg    		Segment size: the number of iterations to spend on
     * 						each colour table entry.
     * @param   sh    		Shift: the number of iterations to shift the colour
     * 						table by when starting.
     */
	public void colorForValue(int value, float[] rawBuf, int sg, int sh) {
		// Here sh shifts by whole palette entries (sh / sg, using integer division), not by
		// iterations.
		value += sh / sg;
        // Mapping to 2*value + 1 picks every other entry. With paletteSize 4, value 0 gives 1,
        // value 1 gives 3 and value 2 gives 5 % 4 = 1.
        value = value * 2 + 1;
        while (value < 0)
            value += paletteSize;
		value %= paletteSize;
		
		rawBuf[0] = palette[value][0];
		rawBuf[1] = palette[value][1];
		rawBuf[2] = palette[value][2];
		rawBuf[3] = palette[value][3];
	}

    
    /**
     * Encode "black" for this palette.
     * 
     * @param rawBuf        The buffer in which to place the colour.
     */
	public final void getBlack(float[] rawBuf) {
		rawBuf[0] = 0;
		rawBuf[1] = 0;
		rawBuf[2] = 0;
		rawBuf[3] = 0;
	}


    /**
     * Get the average colour of a set of palette colours, and return
     * it as an RGB integer value.
     * 
     * @param   rawValues   Array of pixel values.  Each entry must be
     *                      the value returned by colorForCount().
     * @param   len         The number of palette entries in rawValues
     *                      to average.
     * @return              An RGB value for the average colour.
     */
    public int averageColor(float[][] rawValues, int len) {
    	assert len >= 1 && len <= rawValues.length;
    	// The hue vectors are summed and not divided by len, because only their direction matters
    	// once atan2 is applied. Saturation and value are averaged.
    	float hx = 0, hy = 0, s = 0, q = 0;
    	for (int i = 0; i < len; ++i) {
    		hx += rawValues[i][0];
    		hy += rawValues[i][1];
    		s += rawValues[i][2];
    		q += rawValues[i][3];
    	}
    	return xysqToRgb(hx, hy, s / len, q / len);
    }
    
    
    /**
     * Convert a palette colour into our internal RGB form.
     * 
     * @param	hx					Hue x coordinate.
     * @param	hy					Hue y coordinate.
     * @param	s					Saturation.
     * @param	q					value/Luminosity.
     * @return						The corresponding RGB value.
     */
    protected abstract int xysqToRgb(float hx, float hy, float s, float q);
    
    
    /**
     * Convert a 0..255 byte value to a 0..1 float.
     * 
     * @param		b			The byte value to convert.
     * @return					The float value.
     */
    static final float bToF(int b) {
    	return b / 255f;
    }
    
    
    /**
     * Convert a 0..1 float value to a 0..255 byte.
     * 
     * @param		f			The float value to convert.
     * @return					The byte value.
     */
    static final int fToB(float f) {
    	// An input of 1 or more gives 255, so 255 is reachable. A negative input gives a negative
    	// result, which HSLtoRGB clamps to 0.
    	return f >= 1 ? 255 : (int) Math.floor(f * 255);
    }
    
    
    /**
     * Convert a colour from java.awt.Color's RGB form to HsL form.
     * 
     * @param	rgb					RGB value.
     * @return						The corresponding HsL value.
     */
    static float[] RGBtoHSL(int rgb)
    {
    	float r = bToF((rgb >> 16) & 0xff);
    	float g = bToF((rgb >> 8) & 0xff);
    	float b = bToF((rgb >> 0) & 0xff);
    	float min = Math.min(r, Math.min(g, b)), max = Math.max(r, Math.max(g, b));
    	float h = 0, s, l;
    	
    	// If max == min, the colour is grey and its hue is undefined, so it is set to 0. The red
    	// branch adds 360 and takes the result modulo 360 because g - b can be negative.
    	if (max == min)
    		h = 0;
    	else if (max == r)
    	    h = (60 * (g - b) / (max - min) + 360) % 360;
        else if (max == g)
            h = 60 * (b - r) / (max - min) + 120;
        else if (max == b)
            h = 60 * (r - g) / (max - min) + 240;
    	// The hue is scaled from degrees to the 0..1 turns used elsewhere. For pure red, (255, 0,
    	// 0), this gives h = 0, s = 1 and l = 0.5.
    	h /= 360;

    	l = (max + min) / 2;    	
    	
    	if (max == min)
    		s = 0;
    	else if (l <= .5f)
    		s = (max - min) / (max + min);
    	else
    		s = (max - min) / (2 - max - min);
    	
    	return new float[] { h, s, l };
    }
    

    /**
     * Convert a colour from HsL form to java.awt.Color's RGB form.
     * 
     * @param	hue					Hue.
     * @param	sat					Saturation.
     * @param	lgt					Lightness.
     * @return						The corresponding RGB value.
     */
    static final int HSLtoRGB(float hue, float sat, float lgt)
    {
    	float q;
    	// q and p are the upper and lower bounds of the channel. For lgt 0.5 and sat 1, q = 1 and
    	// p = 0, which gives fully saturated colours.
    	if (lgt < 0.5)
    		q = lgt * (1 + sat);
    	else
    		q = lgt + sat - sat * lgt;
    	
    	float p = 2 * lgt - q;
    	int r = Math.max(0, fToB(HueToRGB(p, q, hue + 1f/3)));
    	int g = Math.max(0, fToB(HueToRGB(p, q, hue)));
    	int b = Math.max(0, fToB(HueToRGB(p, q, hue - 1f/3)));
    	
    	return (r << 16) | (g << 8) | b;
    }
    
    
    /**
     * Map hue to RGB.
     * 
     * @param	p					p value in HSL.
     * @param	q					q value in HSL.
     * @param	h					Hue in HSL.
     * @return						The corresponding RGB component.
     */
    private static float HueToRGB(float p, float q, float h) {
        // Only one wrap is applied. This is enough for hue ± 1/3 when hue lies in -0.5..1, which
        // includes the atan2 range used by Gradient.
        if (h < 0)
            h += 1;
        else if (h > 1)
            h -= 1;
        if (6 * h < 1)
            return p + (q - p) * 6 * h;
        if (2 * h < 1)
            return q;
        if (3 * h < 2)
            return p + (q - p) * 6 * (2f/3 - h);
        return p;
    }
    
    
    /**
     * Format an hsq value for printing.
     * 
     * @param	hsq					The hsq value to format.
     */
    static String formatHsq(float[] hsq) {
        // This writes only three components and uses the same comma-separated format that
        // mapGetFloatTriple reads back.
        return String.format("%.3f,%.3f,%.3f", hsq[0], hsq[1], hsq[2]);
    }
    
    
    /**
     * Format an XY-sat/lum value for printing.
     * 
     * @param	xysq					The xysq value to format.
     */
    static String formatXysq(float[] xysq) {
        return String.format("%.3f/%.3f,%.3f,%.3f", xysq[0], xysq[1], xysq[2], xysq[3]);
    }
    
    
}
