package org.evmelin.fractest.palettes;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.evmelin.random.MT19937ar;

/**
 * A palette built from randomly-generated colours.  It is designed to
 * be suitable for animation, so adjacent colours in the palette are
 * similar.
 * 
 */
class Randomise
    extends Palette
{

    private static final long serialVersionUID = -7531597911126624436L;

    /**
     * Make a randomised palette; it can be edited in future.
     * 
     * @param	space		Colour space to get colours in.
     * @param   sz      	Size of the palette in entries.
     * @param   sd      	Random seed for this palette's generation.
     * @param   hs      	The hue step in the palette, degrees.
     * @param   s       	The base saturation, 0-255.
     * @param   b       	The base value/brightness, 0-255.
     * @param   rh      	Hue randomisation factor, 0-255.
     * @param   rs      	Saturation randomisation factor, 0-255.
     * @param   rb      	Value/brightness randomisation factor, 0-255.
     * @return				The new palette.
     */
    static Palette
	getPalette(Space space, int sz, long sd, int hs, int s, int b, int rh, int rs, int rb) {
	// The key covers every parameter, so equal settings share one cached palette instead of
	// building a new one.
	String key = getKey(space, sz, sd, hs, s, b, rh, rs, rb);
	// A cache hit returns the registered instance, so callers may get the same object back for
	// equal settings.
	Palette pal = Palette.lookup(key);
	if (pal == null) {
	    pal = new Randomise(space, sz, sd, hs, s, b, rh, rs, rb);
	    Palette.register(key, pal);
	}
	return pal;
    }

    /**
     * Make a randomised palette from an existing palette.  This
     * currently just returns the default randomised palette.
     * 
     * @param	exist		The palette to base the new palette on.
     * @param	start		The start index in exist at which to start.
     * @return				The new palette.
     */
    static Palette
    getPalette(Palette exist, int start) {
    	// Both arguments are ignored; the result is always the default randomised palette.
    	return defaultPalette();
    }

    /**
     * Get the default value for this palette type.
     * 
     * @return				The default palette for this type.
     */
    static Palette
    defaultPalette() {
    	// HSV, 24 entries, seed 8, hue step 100 degrees, saturation 120, brightness 240, and
    	// randomisation 130/40/20 for hue, saturation and brightness.
    	return getPalette(Space.HSV, 24, 8, 100, 120, 240, 130, 40, 20);
    }
    
    /**
     * Generate the UID key of a random palette with the given parameters.
     * 
     * @param   space   Colour space to get colours in.
     * @param   sz      Size of the palette in entries.
     * @param   sd      Random seed for this palette's generation.
     * @param   hs      The hue step in the palette, degrees.
     * @param   s       The base saturation, 0-255.
     * @param   b       The base value/brightness, 0-255.
     * @param   rh      Hue randomisation factor, 0-255.
     * @param   rs      Saturation randomisation factor, 0-255.
     * @param   rb      Value/brightness randomisation factor, 0-255.
     * @return          The key for such a palette.
     */
    private static String
	getKey(Space space, int sz, long sd, int hs, int s, int b, int rh, int rs, int rb) {
	// XXX silly implementation -- let's define a real hash function!
	return String.format("%s,%s,%d,%d,%d,%d,%d,%d,%d,%d",
			     Palette.Type.RANDOMISE.name(),
			     space.name(),
			     sz, sd, hs, s, b, rh, rs, rb);
    }

    /**
     * Reconstruct a palette from saved metadata.
     * 
     * @param   vers    	File format version.
     * @param   values  	Map from strings to string values.
     * @return   			The new Palette.
     */
    static Palette
	readMap(int vers, Map<String, String> values) {
	Space space;

	// Files before version 7 have no space key, so the space is inferred from the palette name,
	// and any unknown name falls back to HSV.
	if (vers < 7) {
	    // Older files named the colour space in the palette name.
	    String paletteName = values.get("fractal-palette").toUpperCase();
	    switch (paletteName) {
	    case "RANDOM":
	    case "HSV":
		space = Space.HSV;
		break;

	    case "RANDOM_HSL":
		space = Space.HSL;
		break;

	    case "RANDOM_HSV":
		space = Space.HSV;
		break;

	    default:
		space = Space.HSV;
		break;
	    }
	} else {
	    // A missing or unrecognised space name falls back to HSV inside findSpace.
	    String sn = values.get("fractal-palette-space");
	    space = Space.findSpace(sn);
	}

	int sz;
	// Files before version 5 carry no size, so they get a fixed 2048 entries; newer files default
	// to 128 when the key is absent.
	if (vers < 5)
	    sz = PAL_DEFAULT_SIZE;
	else
	    sz = mapGetInt(values, "fractal-palette-size", 128);

	long sd = mapGetLong(values, "fractal-palette-seed", 0);
	int hs = mapGetInt(values, "fractal-palette-huestep", 120);
	int s = mapGetInt(values, "fractal-palette-sat", 150);
	int v = mapGetInt(values, "fractal-palette-val", 180);
	int rh, rs, rv;
	// Files before version 4 have a single randomisation factor, so that one value is used for
	// hue, saturation and brightness.
	if (vers < 4)
	    rs = rh = rv = mapGetInt(values, "fractal-palette-randomize", 160);
	else {
	    rh = mapGetInt(values, "fractal-palette-rnd-hue", 160);
	    rs = mapGetInt(values, "fractal-palette-rnd-sat", 60);
	    rv = mapGetInt(values, "fractal-palette-rnd-val", 40);
	}
	// Going through getPalette means a reloaded palette is shared with any cached palette that has
	// the same settings.
	return getPalette(space, sz, sd, hs, s, v, rh, rs, rv);
    }

    /**
     * Add anything to a metadata file which is specific to this palette type.
     * 
     * @param   values  	Map to save the meta-data into.
     */
    public void getMetaData(HashMap<String, String> values) {
    	super.getMetaData(values);
    	// The space is written in lower case; findSpace upper-cases it again on reload.
    	values.put("fractal-palette-space", paletteSpace.name().toLowerCase());
    	values.put("fractal-palette-seed", "" + getSeed());
    	// The hue step is stored in degrees, rounded back from its fractional form, so a reload
    	// can differ from the original by rounding.
    	values.put("fractal-palette-huestep", "" + getHueStep());
    	values.put("fractal-palette-sat", "" + getSaturation());
    	values.put("fractal-palette-val", "" + getBrightness());
    	values.put("fractal-palette-rnd-hue", "" + getRandomizeHue());
    	values.put("fractal-palette-rnd-sat", "" + getRandomizeSat());
    	values.put("fractal-palette-rnd-val", "" + getRandomizeBrt());
    }

    // ******************************************************************** //
    // Internals.
    // ******************************************************************** //

    /**
     * Make a palette initialised from our fields.
     * 
     * @param  space     Colour space to get colours in.
     * @param  sz        Size of the palette in entries.
     * @param  sd        Random seed for this palette's generation.
     * @param  hs        The hue step in the palette, degrees.
     * @param  s         The base saturation, 0-255.
     * @param  b         The base value/brightness, 0-255.
     * @param  rh        Hue randomisation factor, 0-255.
     * @param  rs        Saturation randomisation factor, 0-255.
     * @param  rb        Value/brightness randomisation factor, 0-255.
     */
    private Randomise(Space space, int sz, long sd, int hs, int s, int b, int rh, int rs, int rb) {
    	super(sz);
    	paletteSpace = space;
    	paletteSize = sz;
    	seed = sd;
    	// The hue step is kept as a fraction of a full turn, so 100 degrees becomes about 0.278.
    	hueStep = (float) hs / HUE_RANGE;
    	saturation = bToF(s);
    	brightness = bToF(b);
    	randomizeHue = rh;
    	randomizeSat = rs;
    	randomizeBrt = rb;
    	
    	// The generator is seeded from the stored seed, so the same parameters always produce the
    	// same colours.
    	rnd = new MT19937ar(seed);

    	// init must run after every field above is set, because makePalette reads them.
    	init();
    }
    
    /**
     * Do the big work of making our colour palette by randomly perturbing
     * the base colour.  The palette is symmetrical with two members per colour;
     * this is to help with palette cycling, so that smooth cycling is possible.
     * 
     * @return			The new palette.
     */
    protected float[][]
    makePalette() {
		float[][] pal= createPalette(paletteSize);

		// Start at a random hue.
		float thue = (float) rnd.nextDouble();
		// These values are set on each even entry and reused by the following odd entry.
		float step = 0, tsat = 0, tval = 0;
	
		// Even entries pick new random settings and hold zero value;
		// odd entries advance the hue and use the chosen settings.
		for (int i = 0; i < paletteSize; ++i) {
		    
		    // Each even entry gets brightness 0, so the palette alternates dark and coloured
		    // entries in pairs.
		    if (i % 2 == 0) {
		    	// The step is not clamped and may be negative, so the hue can move backwards.
		    	step = randomize(hueStep, randomizeHue);
		    	tsat = randomizeNorm(saturation, randomizeSat);
		    	tval = randomizeNorm(brightness, randomizeBrt);
		    	saveColor(thue, tsat, 0, pal[i]);
		    } else {
		    	// Adding 1 before taking the modulo keeps the hue non-negative for steps down to
		    	// -1; for example 0.1 + (-0.3) + 1 gives 0.8.
		    	thue = (thue + step + 1) % 1;
		    	saveColor(thue, tsat, tval, pal[i]);
		    }
		}
		
		return pal;
    }

    /**
     * Randomise a percentage value.
     * 
     * @param   val     Value to randomise.
     * @param   r       Randomisation level (0-255).
     * @return          The randomised val.
     */
    private float
    randomize(float val, int r) {
    	// The standard deviation is r/1020, so r = 255 gives a spread of 0.25 around val.
    	return val + (float) rnd.nextGaussian() * (r / 255.0f / 4.0f);
    }

    /**
     * Randomise a percentage value, and limit the result to 0..1.
     * 
     * @param   val     Value to randomise.
     * @param   r       Randomisation level (0-255).
     * @return          The randomised and restricted val.
     */
    private float
    randomizeNorm(float val, int r) {
    	// The result is clamped because saturation and brightness must stay within 0..1.
    	val = randomize(val, r);
		if (val < 0)
		    val = 0;
		if (val > 1)
		    val = 1;

		return val;
    }
    
    /**
     * Get the type of this Palette.
     * 
     * @return			The palette type.
     */
    public Palette.Type getType() {
    	return Palette.Type.RANDOMISE;
    }
    
    /**
     * Get the colour space used by this palette.
     * 
     * @return			The colour space.
     */
    public Space
    getSpace() { return paletteSpace; }
    
    /**
     * Get the random seed used to generate this palette.
     * 
     * @return			The random seed.
     */
    public long
    getSeed() { return seed; }
    
    /**
     * Get the hue step value used by this palette.
     * 
     * @return			The hue step value, integer degrees.
     */
    public int
    getHueStep() { return Math.round(hueStep * HUE_RANGE); }
    
    /**
     * Get the saturation setting used by this palette.
     * 
     * @return			The saturation setting, 0-255.
     */
    public int
    getSaturation() { return fToB(saturation); }
    
    /**
     * Get the brightness/value setting used by this palette.
     * 
     * @return			The brightness/value setting, 0-255.
     */
    public int
    getBrightness() { return fToB(brightness); }
    
    /**
     * Get the hue randomisation factor.
     * 
     * @return			The randomisation factor, 0-255.
     */
    public int
    getRandomizeHue() { return randomizeHue; }
    
    /**
     * Get the saturation randomisation factor.
     * 
     * @return			The randomisation factor, 0-255.
     */
    public int
    getRandomizeSat() { return randomizeSat; }
    
    /**
     * Get the brightness/value randomisation factor.
     * 
     * @return			The randomisation factor, 0-255.
     */
    public int
    getRandomizeBrt() { return randomizeBrt; }

    /**
     * Get the RGB value for a given offset in the palette.
     * 
     * @param	hx			The hue X value.
     * @param	hy			The hue Y value.
     * @param	s			The saturation, 0..1.
     * @param	q			The other saturation value, 0..1.
     * @return				The RGB value corresponding to xy/s/q in
     * 						this palette.
     */
    protected int
    xysqToRgb(float hx, float hy, float s, float q) {
		// The hue is the angle of the (hx, hy) vector as a fraction of a turn, in -0.5..0.5;
		// HSBtoRGB wraps negative hues.
		double hue = Math.atan2(hy, hx) / (Math.PI * 2);
		
		switch (paletteSpace) {
		case HSV:
	    	// The mask drops the alpha byte that HSBtoRGB sets, leaving plain 24-bit RGB.
	    	return Color.HSBtoRGB((float) hue, s, q) & 0xffffff;
	    	
		case HSL:
	    	return HSLtoRGB((float) hue, s, q);
	    	
		default:
			throw new IllegalStateException("unknown space: " + paletteSpace);
		}
    }

    // ******************************************************************** //
    // Internals.
    // ******************************************************************** //

    /**
     * Called after the object is restored from persistent form.
     * 
     * @param	inputStream		Where to read data from.
     */
	private void
	readObject(ObjectInputStream inputStream)
	throws IOException, ClassNotFoundException
	{
		// rnd is transient, so it must be re-created from the restored seed before any
		// regeneration.
		inputStream.defaultReadObject();
		
		// Create the local random number generator to fill in the
		// non-serialised data.
		rnd = new MT19937ar(seed);
	}
    
    /**
     * Get a printable UID for this palette.
     * 
     * @return			UID for this palette.
     */
    public String toString() {
    	// This string is not the registry key; distinct palettes can print the same text.
    	return getType().name() + "@" + hueStep + "," + saturation + "," + brightness;
    }

    // ******************************************************************** //
    // Class Data.
    // ******************************************************************** //

    // Palette size of files before version 5.
    private static final int PAL_DEFAULT_SIZE = 2048;

    // The range of hue settings.
    private static final int HUE_RANGE = 360;
    
    
    // ******************************************************************** //
    // Private Data.
    // ******************************************************************** //

    // What space we're randomising in.
    private Space paletteSpace;
    
    // The actual size of the palette.
    private final int paletteSize;
    
	// Random seed for this palette's generation.
	private final long seed;

    // Random hue step for the palette.
    private final float hueStep;
    
    // The saturation level for this palette, 0..1.
    private final float saturation;
    
    // The brightness/value level for this palette, 0..1.
    private final float brightness;
    
    // The randomisation factors for this palette, 0-255.
    private final int randomizeHue, randomizeSat, randomizeBrt;
    
    // A random number generator for painting the palette.
    private transient Random rnd;

}
