package org.evmelin.fractest.palettes;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>Palette based on a 2-colour gradient.
 * 
 */
class Gradient
    extends Palette
{

	private static final long serialVersionUID = -7531597911126624436L;


    // ********************************************************************
    // Private Local Data
    // ********************************************************************
    
    // The default colours at which the gradient runs.
    private static final int[] DFL_COLOURS = { 0xff0000, 0x00ffff };
    
    // The default colours at which the gradient runs in HSV.
    private static final float[] DFL_START = new float[3];
    private static final float[] DFL_END = new float[3];
    
    static {
        // DFL_COLOURS are packed 0xRRGGBB ints. The defaults are converted once, at class load,
        // into the HSV triples that defaultPalette and readMap use.
        rgbToHsv(DFL_COLOURS[0], DFL_START);
        rgbToHsv(DFL_COLOURS[1], DFL_END);
    }
    
    // The colour space of the gradient, and the reference points on the
    // colour gradient.  Each reference point is an array of 3 components.
    private Space paletteSpace;
	/**
	 * The arrays are the callers' own, stored without copying. Changing them afterwards would make
	 * the stored colours differ from the registry key and from the palette that has already been
	 * built.
	 */
	private float[][] gradientCols;

	// ********************************************************************
	// Constructor
	// ********************************************************************
	
	/**
	 * Create a gradient palette.
	 * 
	 * @param	space		The colour space in which the grad points
	 * 						will be specified.
	 * @param	s			The colour for the start of the
	 * 						palette.
	 * @param	e			The colour for the end of the
	 * 						palette.
	 */
	private Gradient(Space space, float[] s, float[] e) {
		super(2);
		
		paletteSpace = space;
		// gradientCols must be set before init(), because init() calls makePalette(), which reads
		// these two entries.
		gradientCols = new float[][] { s, e };
		
		init();
	}
	

	// ********************************************************************
	// Palette Creation
	// ********************************************************************
	
	
	/**
	 * Get a gradient palette.
	 * 
	 * @param	space		The colour space in which the grad points
	 * 						will be specified.
	 * @param	s			The colours for the start of the gradient,
	 * 						in the given space.
	 * @param	e			The colours for the end of the gradient,
	 * 						in the given space.
	 */
	static Palette getPalette(Space space, float[] s, float[] e) {
		String key = getKey(space, s, e);
		
		Palette pal = lookup(key);
		// Palettes are shared through the registry, so a returned instance must not be modified.
		if (pal == null) {
			pal = new Gradient(space, s, e);
			register(key, pal);
		}
		return pal;
	}


	/**
	 * Get a gradient palette.  This always returns the default
	 * gradient palette.
	 * 
	 * @param	exist		A palette which is in use by a current
	 * 						colouring.  Ignored.
     * @param   start       Ignored.
	 */
	static Palette getPalette(Palette exist, int start) {
		return defaultPalette();
	}


	/**
	 * Get the default palette from the gradient type.
	 * 
	 * @return				The default palette for this type.
	 */
	static Palette defaultPalette() {
		return getPalette(Space.HSV, DFL_START, DFL_END);
	}
	
	
	/**
	 * Get the registry key for a gradient palette.
	 * 
	 * @param	space		The colour space in which the grad points
	 * 						will be specified.
	 * @param	s			The colour for the start of the
	 * 						palette.
	 * @param	e			The colour for the end of the
	 * 						palette.
	 */
	private static String getKey(Space space, float[] s, float[] e) {
	    // The key combines the type, the space and a hash of the two colour arrays, not the exact
	    // values. Two different gradients in the same space whose arrays hash alike share one key,
	    // so the first one registered is returned for both.
	    int hash = 23;
        hash = 37 * hash + Arrays.hashCode(s);
        hash = 37 * hash + Arrays.hashCode(e);
        return String.format("%s,%s,%d", Type.GRADIENT.name(), space.name(), hash);
	}


	// ********************************************************************
	// Meta Data
	// ********************************************************************

	
	/**
	 * Re-instantiate a palette from previously stored metadata.
	 * 
	 * @param	vers		The fractal version used to save the palette.
	 * @param	values		The metadata for this palette -- this must
	 * 						already have been extracted from the map
     *                      returned from getMetaData().
	 */
	static Palette readMap(int vers, Map<String, String> values) {
		// If the space entry is missing, sn is null. What findSpace does with null decides the
		// space used. Each missing or malformed colour triple falls back on its own to the default
		// start or end colour.
		String sn = values.get("fractal-palette-space");
		Space sp = Space.findSpace(sn);
		
	    float[] s = new float[3];
        mapGetFloatTriple(values, "fractal-palette-start", s, DFL_START);
        float[] e = new float[3];
        mapGetFloatTriple(values, "fractal-palette-end", e, DFL_END);
		
        return getPalette(sp, s, e);
	}
	
	
	/**
	 * Return a map of metadata values noting the characteristics of
	 * this palette, and from which it can be re-instantiated.
	 * 
     * @param   values      A map into which to place the metadata.
  	 */
	@Override
	public void getMetaData(HashMap<String, String> values) {
	    super.getMetaData(values);
	    
		values.put("fractal-palette-space", paletteSpace.name().toLowerCase());
        // The triples are written as three comma-separated values with three decimal places. This
        // is the form mapGetFloatTriple parses back, so a reloaded palette can differ slightly
        // from the saved one and can get a different registry key.
        values.put("fractal-palette-start", formatHsq(gradientCols[0]));
        values.put("fractal-palette-end", formatHsq(gradientCols[1]));
	}
	

	// ********************************************************************
	// Palette Access
	// ********************************************************************
	

	/**
	 * Construct the colour palette.
	 */
	@Override
	protected float[][] makePalette() {
		float[][] pal = createPalette(2);
			
		float[] s = gradientCols[0];
		float[] e = gradientCols[1];
		saveColor(s[0], s[1], s[2], pal[0]);
		saveColor(e[0], e[1], e[2], pal[1]);
		
		return pal;
	}


	@Override
	public Type getType() {
		return Type.GRADIENT;
	}


	/**
	 * Return the colour space in which this palette is specified.
	 * 
	 * @return				The palette colour space.
	 */
	public Space getSpace() {
		return paletteSpace;
	}


	/**
	 * Return the colours for this gradient.
	 * 
	 * @return				The start and end colours.
	 */
	public float[][] getColours() {
		return gradientCols;
	}


	@Override
	public void colorForCount(double count, float[] rawBuf, int sg, int sh)
	{
	    // Iteration counts up to sh are mapped to the start colour.
	    double sc = (count > sh) ? count - sh : 0;
	    
		// The shifted count maps to a fraction f = 1 - 1/(ln(sc/sg + 1) + 1), which is 0 at sc = 0
		// and rises towards 1 without reaching it. For example, with sg = 10 and sc = 10, f = 1 -
		// 1/(ln 2 + 1), about 0.41. This gradient therefore never wraps back to the start colour
		// the way the base class's cyclic palette does.
		double f = 1 - 1 / (Math.log(sc / (double) sg + 1) + 1);
		
		float[][] pal = getXysqColours();
		generateColor(pal[0], pal[1], (float) f, rawBuf);
	}
	
	
    /**
     * This overrides the base interpolation. The hue vectors are blended linearly by f, so the
     * blended vector shrinks towards the centre of the colour wheel when the two hues are far
     * apart.
     */
    @Override
    protected void generateColor(float[] key1, float[] key2, float f, float[] rawBuf) {
        rawBuf[0] = key1[0] * (1 - f) + key2[0] * f;
        rawBuf[1] = key1[1] * (1 - f) + key2[1] * f;
        rawBuf[2] = (key2[2] - key1[2]) * f + key1[2];
        rawBuf[3] = (key2[3] - key1[3]) * f + key1[3];
        
        // Scale the saturation by the magnitude of the interpolated
        // hue vector.
        double mag = Math.sqrt(rawBuf[0] * rawBuf[0] + rawBuf[1] * rawBuf[1]);
        // Two opposite hues blended at f = 0.5 give a zero-length vector, so the saturation drops
        // to 0 and the colour turns grey. Two equal hues keep a magnitude of 1 and their full
        // saturation.
        rawBuf[2] *= mag;
    }
    

	@Override
	protected int xysqToRgb(float hx, float hy, float s, float q) {
	    // atan2 returns a value in -pi..pi, so the hue here lies in -0.5..0.5. HSBtoRGB and
	    // HueToRGB both accept a negative hue, which stands for the same point on the wheel.
	    double hue = Math.atan2(hy, hx) / (2 * Math.PI);
        switch (paletteSpace) {
        
        case HSV:
            // HSBtoRGB sets the alpha byte to 0xff. The mask clears it so both colour spaces
            // return a plain 24-bit RGB value.
            return Color.HSBtoRGB((float) hue, s, q) & 0x00ffffff;
            
        case HSL:
            return HSLtoRGB((float) hue, s, q);
            
        }
        // This is reached only if a Space value is added without a case in the switch above.
        throw new IllegalStateException("unknown space: " + paletteSpace);
	}


    // ********************************************************************
	// De-Serialization
	// ********************************************************************
	
    
    /**
     * Read an object from the supplied input stream.
     * 
     * @param       s           The stream to read.
     * @throws  IOException     Error reading from stream.
     * @throws  ClassNotFoundException      Error interpreting stream bytes.
     */
    private void readObject(ObjectInputStream s)
    	throws IOException, ClassNotFoundException
    {
    	s.defaultReadObject();
    }

	
    // ********************************************************************
    // Object overrides
    // ********************************************************************
    
    
    /**
     * Return a string representation of this palette.
     * 
     * @return      A string representation.
     */
    @Override
    public String toString() {
        return getType().name() + "/" + paletteSpace.name();
    }
    

    // ********************************************************************
    // Helper methods
    // ********************************************************************

    
    /**
     * Convert a colour from java.awt.Color's RGB form to our HsV form.
     * 
     * @param	rgb					RGB value.
     * @param	hsq					The buffer to place the HsV result into.
     */
    private static final void rgbToHsv(int rgb, float[] hsq) {
        int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
        Color.RGBtoHSB(r, g, b, hsq);
    }
    
}
