package org.evmelin.fractest.palettes;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.evmelin.fractest.Colouring;

/**
 * A palette with arbitrary user-defined colours.  
 * 
 */
class User
    extends Palette
{

    private static final long serialVersionUID = -7531597911126624436L;

    /**
     * Make a user palette with specified colours.
     * 
     * @param	space		Colour space to get colours in.
     * @param	cols		The array of colours to use.
     * @return				The new palette.
     */
    static Palette
    getPalette(Space space, float cols[][]) {
	// The key hashes the colour values, so two different colour sets can collide and share one
	// cached palette.
	String key = getKey(space, cols);
	Palette pal = Palette.lookup(key);
	if (pal == null) {
	    pal = new User(space, cols);
	    Palette.register(key, pal);
	}
	return pal;
    }

    /**
     * Make a user palette, based on the colours and size of an
     * existing palette.
     * 
     * @param	exist		The palette to base the new palette on.
     * @param   col			Colouring source for zoom and rotation parameters.
     * @param	start		The start index in exist at which to start.
     * @param	size		If positive, limit the palette to this many
     * 						entries.
     * @return				The new palette.
     */
    static Palette
	getPalette(Palette exist, Colouring col, int start, int size) {
		// If we don't have a palette to work from, or we don't know
		// the rotation and zoom parameters, we'll just return
		// the standard user palette.  Also, make sure we have a
		// Randomise palette to derive from. User shares the same
		// colour space, but not the method of extracting colours.
		if (exist == null || col == null || !(exist instanceof Randomise))
		    return defaultPalette();
		
		// The shared space is only valid because the check above guarantees a Randomise source.
		Space space = ((Randomise) exist).getSpace();
		float[][] inXysq = exist.getXysqColours();
		int inSize = exist.getSize();
		assert inXysq.length == inSize;
	
		// At most 16 colours are taken, with one per pair of source entries; size counts entries,
		// so it is halved too.
		int n = Math.min(inSize / 2, 16);
		if (size > 0)
		    n = Math.min(n, size / 2);
	
		// Calculate the starting index in the source palette.  This
		// is the x offset, i.e. the start index divided by the segment
		// size, plus the rotation value.  Note that we then randomly
		// alternate palette colours; so we ought to use the odd ones
		// in this scheme.
		int seg = col.getSegment();
		int shift = col.getShift();
		// The start is converted into an index into the source palette; for example start 40,
		// shift 8 and seg 4 give 12.
		int inOff = (start + shift) / seg;
		// The offset is made even so that ix = 2i + inOff + 1 always lands on an odd, fully bright
		// entry.
		inOff -= inOff % 2;
		// Same for the output. The output buffer is designed to rotate 
		// which means that when one end falls off, the other picks up.
		int outOff = start / seg / 2;
		
		// Generate the base palette. We do this out of sequence, so we have
		// to generate it into temporary storage, then reshuffle as we
		// plug it in at the end.
		float[][] hsq = new float[n][3];
		for (int i = 0; i < n; ++i) {
		    int ix = i * 2 + inOff + 1;
		    // The modulo wraps reads past the end of the source back to its start.
		    float[] xycol = inXysq[ix % inSize];
		    
		    double hue = Math.atan2(xycol[1], xycol[0]) / (Math.PI * 2);
		    // atan2 gives -0.5..0.5, so the hue is moved into 0..1 to be stored.
		    if (hue < 0)
		    	hue += 1;
		    
		    // Java's % can be negative, so it is corrected to land in 0..n-1.
		    int ox = (i - outOff) % n;
		    if (ox < 0)
		    	ox += n;
			hsq[ox][0] = (float) hue;
			hsq[ox][1] = xycol[2];
			hsq[ox][2] = xycol[3];
		}
		
		return User.getPalette(space, hsq);
    }

    /**
     * Get the default value for this palette type.
     * 
     * @return				The default palette for this type.
     */
    static Palette
    defaultPalette() {
    	// The default colours are stored as HSV triples and are always used with the HSV space.
    	return User.getPalette(Space.HSV, DFL_COLOURS_HSV);
    }
    
    /**
     * Generate the UID key of a user palette with the given colours.
     * 
     * @param	space		Colour space in use.
     * @param	cols		Array of colours to use for this palette.
     * @return				The key for such a palette.
     */
    private static String
    getKey(Space space, float[][] cols) {
    	final int n = cols.length;
    	
		// Generate the hash code from the values of all the colour triples.
		int hash = 23;
		for (int i = 0; i < n; ++i) {
		    int eh = Arrays.hashCode(cols[i]);
		    // The multiply-and-add depends on order, so reordered colours give a different key.
		    hash = (hash * 0x25) + eh;
		}
	
		return String.format("%s,%s,%d,%d",
				Palette.Type.USER.name(),
				space.name(),
				cols.length,
				hash);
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
		int sz = mapGetInt(values, "fractal-palette-size", 16);
		String sn = values.get("fractal-palette-space");
		Space sp = Space.findSpace(sn);
	
		// Get the palette colours.
		int n = sz / 2;
		float[][] cols = new float[n][3];
		int nd = DFL_COLOURS.length;
		for (int i = 0; i < n; i++) {
		    // Missing colour keys fall back to the default colours, cycling through them when more
		    // are needed.
		    float[] d = DFL_COLOURS_HSV[i % nd];
		    mapGetFloatTriple(values, "fractal-palette-" + i, cols[i], d);
		}
			
		return User.getPalette(sp, cols);
    }

    /**
     * Add anything to a metadata file which is specific to this palette type.
     * 
     * @param   values		Map to save the meta-data into.
     */
    public void
    getMetaData(HashMap<String, String> values) {
    	super.getMetaData(values);
    	values.put("fractal-palette-space", paletteSpace.name().toLowerCase());
    	
    	int n = paletteCols.length;
		for (int i = 0; i < n; i++)
		    values.put("fractal-palette-" + i,
				       Palette.formatHsq(paletteCols[i]));
    }
    
    // ******************************************************************** //
    // Internals.
    // ******************************************************************** //

    /**
     * Get the type of this Palette.
     * 
     * @return			The palette type.
     */
    public Palette.Type getType() {
    	return Palette.Type.USER;
    }
    
    /**
     * Get the colour space used by this palette.
     * 
     * @return			The colour space.
     */
    public Space
    getSpace() { return paletteSpace; }
    
    /**
     * Get the colours used by this palette.
     * 
     * @return			The colours.
     */
    public float[][]
    getColours() { return paletteCols; }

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
		double hue = Math.atan2(hy, hx) / (Math.PI * 2);
		
		switch (paletteSpace) {
		case HSV:
	    	return Color.HSBtoRGB((float) hue, s, q) & 0xffffff;
	    	
		case HSL:
	    	return HSLtoRGB((float) hue, s, q);
	    	
		default:
			throw new IllegalStateException("unknown space: " + paletteSpace);
		}
    }

    /**
     * Make a palette initialised from our fields.
     * 
     * @param	space		Colour space to get colours in.
     * @param	cols		The colours to use, intepreted according to
     * 						the specified colour space.
     */
    private User(Space space, float[][] cols) {
    	// Each user colour becomes two palette entries.
    	super(cols.length * 2);
    	paletteSpace = space;
    	// The array is kept by reference, so changing it later would change this palette's
    	// colours.
    	paletteCols = cols;
	
    	init();
    }
    
    /**
     * Make our colour palette from the user colours.  The palette has
     * two members per colour; this is to help with palette cycling, so
     * that smooth cycling is possible.
     * 
     * @return			The new palette.
     */
    protected float[][]
    makePalette() {
    	final int ncols = paletteCols.length;
		float[][] pal = createPalette(ncols * 2);
	    
    	for (int i = 0; i < ncols; ++i) {
    	    float[] hsq = paletteCols[i];
    	    // The dark entry comes first in each pair, matching the layout the Randomise palettes
    	    // use.
    	    saveColor(hsq[0], hsq[1], 0, pal[i * 2]);
    	    saveColor(hsq[0], hsq[1], hsq[2], pal[i * 2 + 1]);
    	}
		
		return pal;
    }

    /**
     * Called after the object is restored from persistent form.
     * 
     * @param	inputStream		Where to read data from.
     */
	private void
	readObject(ObjectInputStream inputStream)
	throws IOException, ClassNotFoundException
	{
		inputStream.defaultReadObject();
	}

    /**
     * Get a printable UID for this palette.
     * 
     * @return			UID for this palette.
     */
    public String toString() {
    	return getType().name() + "/" + paletteSpace.name();
    }


    // ******************************************************************** //
    // Class Data.
    // ******************************************************************** //
    
    // The default user palette colours, as RGB.
    private static final int[] DFL_COLOURS = new int[] {
	0x8c4a39, 0x6c925e, 0x8aa4d8, 0xbe9c93,
	0xada93c, 0x45978d, 0xb42fa5, 0xe0ce92,
	0x3a8ec0, 0x9f6fb0, 0x99922d, 0xc4c34d,
	0x1ab87c, 0xfb8aff, 0x9f446c, 0x2ead3d,
	0xb85f8d, 0x76d180, 0x2c97ae, 0xe63497,
	0x99ce60, 0xa2badc
    };
    
    // Precomputed HSV version of the default colours.
    private static final float[][] DFL_COLOURS_HSV;
    
    // Pre-calculate the HSV values.
    static {
		int n = DFL_COLOURS.length;
		DFL_COLOURS_HSV = new float[n][3];
		for (int i = 0; i < n; ++i) {
		    int rgb = DFL_COLOURS[i];
		    // Each constant is a 0xRRGGBB value split into its channels for RGBtoHSB.
		    int r = (rgb >> 16) & 0xff;
		    int g = (rgb >> 8) & 0xff;
		    int b = rgb & 0xff;
		    Color.RGBtoHSB(r, g, b, DFL_COLOURS_HSV[i]);
		}
    }


    // ******************************************************************** //
    // Private Data.
    // ******************************************************************** //

    // What space we're storing the colours in.
    private Space paletteSpace;
    
    // The user colours we're using: they are HSV or HSL triples.
    private float[][] paletteCols;
	
}
