package org.evmelin.fractest;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.evmelin.fixed.BaseFixed;
import org.evmelin.fixed.Fixed;
import org.evmelin.fractest.functions.Fractal;
import org.evmelin.fractest.functions.Iterator;
import org.evmelin.fractest.palettes.Palette;

/**
 * Stores the set of parameters defining a fractal view.
 */
public class ViewData {

	public enum AaMode {
		
		/**
		 * The constructor argument is the side of the square sample block per pixel, not the
		 * sample count.
		 */
		OFF(1),
		AA_4(2),
		AA_9(3),
		AA_16(4);
		
		/**
		 * Create a mode with the given parameters.
		 * 
		 * @param	size	The block size for this mode.
		 */
		private AaMode(int size) {
			blockSize = size;
		}
		
		/**
		 * The label is the number of samples per pixel, blockSize squared. AA_9 has blockSize 3
		 * and shows "9".
		 */
		public String toString() {
			if (blockSize == 1)
				return "Off";
			else
				return String.valueOf(blockSize * blockSize);
		}
		
		/** The number of images in a block in this mode. */
		public final int blockSize;
		
		/** All the different anti-alias modes. */
		public static final AaMode[] VALUES = values();
		
		/** The number of anti-alias modes. */
		public static final int NUM_VALUES = VALUES.length;
		
		/** The names of the anti-alias modes. */;
		public static final String[] NAMES = new String[NUM_VALUES];
		static {
			for (int i = 0; i < NUM_VALUES; ++i)
				NAMES[i] = VALUES[i].name().toLowerCase();
		}
	};
    
	// ******************************************************************** //
	// Progressive Mode.
	// ******************************************************************** //
	
	public enum ProgMode {
		
		ONE_PASS(1, 1),
		THREE_PASS(3, 1),
		TWO_2_PASS(2, 2),
		FIVE_PASS(5, 1),
		SIX_PASS(6, 1),
		THREE_2_PASS(3, 2);
		
		public final int numPasses;
		public final int passIncr;
		
		private ProgMode(int passes, int incr) {
			numPasses = passes;
			passIncr = incr;
		}
		
		/**
		 * Return the smallest block dimension in this mode -- this
		 * is the maximum difference in coordinates between points
		 * in the same block.
		 * 
		 * @return	The smallest block dimension in this mode.
		 */
		public int blockDim() {
			// This is 2 raised to (passIncr * numPasses - 1). THREE_PASS gives 1<<2 = 4,
			// TWO_2_PASS gives 1<<3 = 8, THREE_2_PASS gives 1<<5 = 32, and ONE_PASS gives 1, so
			// each point is its own block.
			return (1 << (passIncr * numPasses - 1));
		}
        
        /**
         * Single-step modes show only the pass count, such as "3". Modes with passIncr > 1 append
         * it as a superscript, so TWO_2_PASS shows as "2²". passIncr must stay below 10 to index
         * SUPERSCRIPTS.
         */
        public String toString() {
            if (numPasses == 1)
                return "No";
            if (passIncr == 1)
            	return String.valueOf(numPasses);
            else 
            	return String.valueOf(numPasses) + SUPERSCRIPTS[passIncr];
        }
        
		/** All the different progressive display modes. */
		public static final ProgMode[] VALUES = values();
		
		/** How many progressive display modes we support. */
		public static final int NUM_VALUES = VALUES.length;
		
		/** The names of the progressive display modes. */;
		public static final String[] NAMES = new String[NUM_VALUES];
		static {
			for (int i = 0; i < NUM_VALUES; ++i)
				NAMES[i] = VALUES[i].name().toLowerCase();
		}

		/**
		 * Find the progressive mode with the given name, or the given
		 * default if the name does not correspond to a mode.
		 * 
		 * @param 	name	The name of the mode we're looking for.
		 * @return			The found mode -- never null.
		 */
    	public static final ProgMode findMode(String name) {
        	// Special case: legacy names.
        	if (name == null)
        		name = "";
        	else
        		name = name.toUpperCase();
        	// Older saved views used these names. They are mapped to the modes with the same total
        	// step count before the normal lookup, so old files keep their render mode.
        	switch (name) {
        	case "TWO_PASS":
        		return THREE_PASS;
        		
        	case "FOUR_PASS":
        		return TWO_2_PASS;
        		
        	default:
        		break;
        	}
        	
        	// Any name that isn't a mode, including null (turned into "" above), falls back to
        	// THREE_PASS. The method therefore never returns null.
        	try {
        		return ProgMode.valueOf(name);
        	} catch (IllegalArgumentException e) {
        		return THREE_PASS;
        	}
    	}
	};

	// ******************************************************************** //
	// Image Size.
	// ******************************************************************** //
	
	public enum ImageSize {
		
		QQQQHD("¹⁄₂₅₆ HD", 120, 68),
		QQQHD("¹⁄₆₄ HD", 240, 135),
		QQHD("¹⁄₁₆ HD", 480, 270),
		QHD("¹⁄₄ HD", 960, 540),
		HD("HD", 1920, 1080),
		UHD("UHD", 3840, 2160),
		QUAD_UHD("4xUHD", 7680, 4320),
		SEDEC_UHD("16xUHD", 15360, 8640);
		
		private ImageSize(String label, int pixelWidth, int pixelHeight) {
			name = label;
			width = pixelWidth;
			height = pixelHeight;
			// The float division gives width/height, about 1.778 for HD. QQQQHD rounds its height
			// to 68, so its ratio is about 1.765 rather than exactly 16:9.
			aspect = (float) width / (float) height;
		}
		
		/** Display name of the image type. */
		public final String name;
		
		/** Width of the view in pixels. */
		public final int width;
		
		/** Height of the view in pixels. */
		public final int height;	

		/** Aspect ratio of the view -- width/height. */
		public final float aspect;	
		
		/**
		 * Return the display name and pixel dimensions of this size.
		 * 
		 * @return 	The name and dimensions of this size.
		 */
		public String toString() {
			if (width == 0)
				return "Window";
			else
				return name + ": " + width + '\u00D7' + height;
		}
			
    	/**
    	 * Find the image size for the given name.
    	 * 
    	 * @param 	name	The name of the image type to find.
    	 * @return			The image size found.
    	 */
    	public static final ImageSize findSize(String name) {
        	if (name == null)
        		name = "";
        	else
        		name = name.toUpperCase();
        	// "WINDOW" is not a constant here, so it is mapped to HD explicitly. Unknown or null
        	// names also fall back to HD.
        	switch (name) {
        	case "WINDOW":
        		return HD;
        		
        	default:
        		break;
        	}
        	
        	try {
        		return ImageSize.valueOf(name);
        	} catch (IllegalArgumentException e) {
        		return HD;
        	}
    	}
	    

		/** All the different image types. */
		public static final ImageSize[] VALUES = values();
		
		/** The number of image types. */
		public static final int NUM_VALUES = VALUES.length;
		
		/** The names of the image types. */;
		public static final String[] NAMES = new String[NUM_VALUES];
		static {
			for (int i = 0; i < NUM_VALUES; ++i)
				NAMES[i] = VALUES[i].name().toLowerCase();
		}
	};
	
    /** Data version: Y-coordinate sign corrected. */
    public static final int DATA_VERSION_Y_CORRECTED = 3;
	
    /** Data version: independent split and random for palettes. */
    public static final int DATA_VERSION_PAL_RND_SPLIT = 4;
	
    /** Data version: palette size. */
    public static final int DATA_VERSION_PAL_SIZE = 5;
    
    /** Data version: multiple precisions. */
    public static final int DATA_VERSION_PRECISION = 6;
    
    /** Data version: randomise palettes. */
    public static final int DATA_VERSION_PAL_RANDOMISE = 7;
    
    /** Data version: computation state. */
    public static final int DATA_VERSION_COMP_STATE = 8;
    
    /** Version number for metadata attached to fractal images. */
    public static final int FRACTAL_DATA_VERSION = DATA_VERSION_COMP_STATE;



    // ******************************************************************** //
    // Constructor.
    // ******************************************************************** //

    /**
     * Create a new ViewData with the given settings.
     * 
     * @param	frac	The basic fractal function to use.
     * @param	rep		The iteration replacement function.
     * @param	prec	Precision for computations.
     * @param	rx		Iteration reference X, for Julia mode.  For
     * 					Mandelbrot mode, set both to null.
     * @param	ry		Iteration reference Y, for Julia mode.  For
     * 					Mandelbrot mode, set both to null.
     * @param	cx		Real X coord for the centre of the view.
     * @param	cy		Imaginary Y coord for the centre of the view.
     * @param	rad		Radius of the view: the distance from the 
     * 					centre to the edge.
     * @param	maxIt	Maximum number of iterations.
     * @param	bail	The bailout radius.
     * @param	pal		The view's colour palette.
     * @param	col		Colouring parameters.
     * @param	size	The image size for this view.
     * @param	prog	Progressive display mode for rendering.
     * @param	aa		Anti-aliasing mode.
     * @param	cd		True to enable cycle-detection algorithm.
     * @param	sm		True to enable smoothing algorithm.
     */
    public ViewData(Fractal frac, RepFunc rep, Precision prec,
    				BaseFixed rx, BaseFixed ry,
    				BaseFixed cx, BaseFixed cy, BaseFixed rad,
    				int maxIt, double bail, Palette pal, Colouring col,
    				ImageSize size, ProgMode prog, AaMode aa,
    				boolean cd, boolean sm) {
    	fractal = frac;
    	repFunc = rep;
    	precision = prec;
    	referenceX = rx;
    	referenceY = ry;
    	centreX = cx;
    	centreY = cy;
    	radius = rad;
    	maxIter = maxIt;
    	bailout = bail;
    	palette = pal;
    	colouring = col;
    	imageSize = size;
    	progressive = prog;
    	antiAlias = aa;
    	cycleDetect = cd;
    	smoothing = sm;
    	configuration = null;
    	statistics = null;
    	// This sets the metadata fields, so it must run after construction. fromMap and modify
    	// overwrite its values afterwards when older metadata applies.
    	created();
    }


    /**
     * Create a ViewData.
     * 
     * @param	original	The ViewData to copy.
     * @param	newView		If true, this is a new view on the original, and
     * 						needs to be date-stamped etc.
     */
    private ViewData(ViewData original, boolean newView) {
    	title = original.title;
    	author = original.author;
    	comment = original.comment;
    	created = original.created;
    	rendered = original.rendered;
    	software = original.software;

    	fractal = original.fractal;
    	repFunc = original.repFunc;
    	precision = original.precision;
    	referenceX = original.referenceX;
    	referenceY = original.referenceY;
    	centreX = original.centreX;
    	centreY = original.centreY;
    	radius = original.radius;
    	maxIter = original.maxIter;
    	bailout = original.bailout;
    	palette = original.palette;
    	colouring = original.colouring;
    	
    	imageSize = original.imageSize;
    	progressive = original.progressive;
    	antiAlias = original.antiAlias;
    	cycleDetect = original.cycleDetect;
    	smoothing = original.smoothing;
    	
    	configuration = original.configuration;
    	statistics = original.statistics;
    	
    	// When it isn't a new view, the original's creation and render times are kept, as reRender
    	// needs.
    	if (newView)
    		created();
    }
    
    
    // ******************************************************************** //
    // Creator.
    // ******************************************************************** //

    /**
     * Set all created fields which need newly initialised.
     */
    private void created() {
    	// Title becomes null here, while the field's initial value is "". Both are treated as "no
    	// title" when saving.
    	title = null;
    	// The author defaults to the login name of the running JVM's user.
    	author = System.getProperty("user.name");
    	comment = "";
    	created = System.currentTimeMillis();
    	rendered = 0L;
        software = Version.getSoftwareId();
    }
    

    // ******************************************************************** //
    // Accessors.
    // ******************************************************************** //

    /**
     * If this view is load from or saved to a file, return its history
     * file.  This also can be used to save back to the original file
     * without prompting.
     * 
     * @return		The view's history file, or null.
     */
    public File getHistoryFile() {
    	return historyFile;
    }
    
    
    /**
     * If this view is load from or saved to a file, set its history
     * file.
     * 
     * @param	file		The view's new history file.
     */
    public void setHistoryFile(File file) {
    	historyFile = file;
    }


    /**
     * Return the title of this view, if any.
     * 
     * @return		The title.
     */
    public String getTitle() {
    	return title;
    }
    
    
    /**
     * Set the title of this view.
     * 
     * @param		newTitle		The title for this view.
     */
    public void setTitle(String newTitle) {
    	title = newTitle;
    }
    
    
    /**
     * Return any comment supplied with this view.
     * 
     * @return		The comment.
     */
    public String getComment() {
    	return comment;
    }
    
    
    /**
     * Set the comment for this view.
     * 
     * @param		newComment		The comment for this view.
     */
    public void setComment(String newComment) {
    	comment = newComment;
    }
    
    
    /**
     * Get the time this view was created.
     * 
     * @return		The time this view was created, as a timestamp.
     */
    public long getTimeCreated() {
    	return created;
    }
    
    
    /**
     * Set the configuration data for this view.
     * 
     * @param	cfg			Data about the computation configuration used
     * 						to render this view.  May be null.
     */
    public void setConfig(Calculator.Config cfg) {
    	configuration = cfg;
    }


    /**
     * Record the fact that this view was rendered right now.
     */
    public void rendered() {
    	rendered = System.currentTimeMillis();
    }

    
    /**
     * Get the time this view was last rendered.  Note that it is not set
     * until the view has been rendered.
     * 
     * @return		The time this view was rendered, as a timestamp.
     */
    public long getTimeRendered() {
    	return rendered;
    }


    /**
     * Set the statistics for a rendering of this view.
     * 
     * @param		stats			Totals collected while rendering, or null.
     */
    public void setStats(Totals stats) {
    	statistics = stats;
    }

    
    public Fractal getFractal() {
    	return fractal;
    }
    
    
    public RepFunc getRepFunc() {
    	return repFunc;
    }
    
    
    /**
     * Get the specified calculation precision.  Note that this may
     * be the "AUTO" setting, so the actual precision used will depend
     * on available bits and must be recalculated per-view.
     * 
     * @return		The calculation precision.
     */
    public Precision getPrecision() {
    	return precision;
    }
    
    
    public boolean isJulia() {
    	// Both reference coordinates must be present for Julia mode. Either being null means
    	// Mandelbrot.
    	if (referenceX == null || referenceY == null)
    		return false;
    	else
    		return true;
    }
    
    
    public BaseFixed getReferenceX() {
    	return referenceX;
    }
    
    
    public BaseFixed getReferenceY() {
    	return referenceY;
    }
    
    
    public BaseFixed getCentreX() {
    	return centreX;
    }
    
    
    public BaseFixed getCentreY() {
    	return centreY;
    }
    
    
    public BaseFixed getRadius() {
    	return radius;
    }
    
 
    public int getMaxIter() {
    	return maxIter;
    }
    
 
    public double getBailout() {
    	return bailout;
    }
    
    
    public Palette getPalette() {
    	return palette;
    }
    
    
    public Colouring getColouring() {
    	return colouring;
    }
    
    
    public ImageSize getImageSize() {
    	return imageSize;
    }
    
    
    public ProgMode getProgressive() {
    	return progressive;
    }
    
    
    public AaMode getAntiAlias() {
    	return antiAlias;
    }
    
    
    public boolean getCycleDetect() {
    	return cycleDetect;
    }
    
    
    public boolean getSmoothing() {
    	return smoothing;
    }
    

    /**
     * Calculate how many bits of precision are required for this
     * view.
     * 
     * @return		The number of bits required.  This may be more than
     * 				is available, and may be negative indicating that the
     * 				pixel size is zero.
     */
    public int getBitsNeeded() {
        // Calculate the pixel size in each direction.
        Fixed imageScale = radius.divide(imageSize.height / 2);
        // The per-point step is the pixel step divided by the anti-alias block size, because each
        // pixel is sampled on a block of blockSize by blockSize points. For example, HD with
        // radius 2 and AA_4 gives a pixel step of 2/540 ≈ 0.0037 and a point step of about
        // 0.00185.
        Fixed pointScale = imageScale.divide(antiAlias.blockSize);
        
        // Now we can get the bits we need for precision.  The "+1" here
        // is to account for the sign bit, because countLeadingZeroBits()
        // deals in unsigned values and gives us the bits left of the sign.
        if (pointScale.isZero())
        	return -1;
        else
        	return pointScale.countLeadingZeroBits() + 1;
    }


    /**
     * Get the required precision for this view.  Auto modes are resolved
     * to explicit precisions.
     * 
     * @return		Required precision.
     */
    public Precision getRequiredPrecision() {
    	Precision prec = precision;
    	
    	// AUTO is resolved here from the bits the current radius, size and anti-aliasing need. The
    	// result can differ from view to view.
    	if (prec.getMathsMode() == Precision.Mode.AUTO)
    		prec = Precision.precisionFor(getBitsNeeded());
    	
    	assert prec != null;
    	return prec;
    }
    
    
    /**
     * Create an iteration function for this view, suitable for
     * use with the specified precision.
     * 
     * @param	prec	The precision we'll be computing the function in.
     * @return			The iteration function.
     */
    Iterator getFunction(Precision prec) {
        // The Julia reference values are passed as stored, so they are null in Mandelbrot mode.
        return fractal.getFunction(repFunc, prec,
        					   referenceX, referenceY, maxIter, bailout,
        					   cycleDetect, smoothing);
    }

    // ******************************************************************** //
    // Manipulation.
    // ******************************************************************** //

    /**
     * Create a new ViewData with the radius scaled by the given factor.
     * 
     * @param	scale	The factor to multiply the radius by.
     * @return			The new fractal view.
     */
    public ViewData scale(double scale) {
    	// Zooming counts as a new view, so the metadata is restamped, and the radius is scaled by
    	// the given factor.
    	ViewData res = new ViewData(this, true);
    	res.radius = radius.multiply(scale);
    	return res;
    }
    
    
    /**
     * Create a new ViewData, supplying a facility to mutate a view.  This
     * is used for scaling and panning.
     * 
     * @param	cx		The new view's real co-ordinate for the view centre.
     * @param	cy		The new view's imaginary co-ordinate for the view centre.
     * @param	rad		The new view's radius -- that is, the distance from the
     * 					vertical centre to the top and bottom of the view, in
     * 					complex units.
     * @return			The new fractal view.
     */
    public ViewData reposition(BaseFixed cx, BaseFixed cy, BaseFixed rad) {
    	// Panning or zooming to new coordinates always produces a freshly stamped view, regardless
    	// of distance.
    	ViewData res = new ViewData(this, true);
    	res.centreX = cx;
    	res.centreY = cy;
    	res.radius = rad;
    	return res;
    }
    
    
    /**
     * Create a new ViewData, supplying subsets of fields, for re-rendering
     * a current view.
     * 
     * @param	prec	If non-null, new calculation precision for this view.
     * @param	size	If non-null, new image size for this view.
     * @param	prog	If non-null, new progressive display mode.
     * @param	aa		If non-null, new anti-aliasing mode.
     * @return			The new fractal view.
     */
    public ViewData reRender(Precision prec, ImageSize size,
    						 ProgMode prog, AaMode aa) {
    	// Re-rendering keeps the same view identity, so creation metadata is preserved and only
    	// non-null render settings are replaced.
    	ViewData res = new ViewData(this, false);
    	
    	if (prec != null)
    		res.precision = prec;
    	if (size != null)
    		res.imageSize = size;
    	if (prog != null)
    		res.progressive = prog;
    	if (aa != null)
    		res.antiAlias = aa;
    	
    	return res;
    }
    
    
    /**
     * Set parameters in this view.
     * 
     * @param	frac	The basic fractal function to use.
     * @param	rep		The iteration replacement function.
     * @param	prec	Precision for computations.
     * @param	rx		Iteration reference X, for Julia mode.  For
     * 					Mandelbrot mode, set both to null.
     * @param	ry		Iteration reference Y, for Julia mode.  For
     * 					Mandelbrot mode, set both to null.
     * @param	cx		Real X coord for the centre of the view.
     * @param	cy		Imaginary Y coord for the centre of the view.
     * @param	rad		Radius of the view: the distance from the 
     * 					centre to the edge.
     * @param	maxIt	Maximum number of iterations.
     * @param	bail	The bailout radius.
     * @param	pal		The view's colour palette.
     * @param	col		Colouring parameters.
     * @param	size	The image size for this view.
     * @param	prog	Progressive display mode for rendering.
     * @param	aa		Anti-aliasing mode.
     * @param	cd		True to enable cycle-detection algorithm.
     * @param	sm		True to enable smoothing algorithm.
     * @return			The modified fractal view.
     */
    public ViewData modify(Fractal frac, RepFunc rep, Precision prec,
					BaseFixed rx, BaseFixed ry,
					BaseFixed cx, BaseFixed cy, BaseFixed rad,
					int maxIt, double bail, Palette pal, Colouring col,
					ImageSize size, ProgMode prog, AaMode aa,
					boolean cd, boolean sm) {
    	// Julia mode needs both reference coordinates. One of them alone counts as Mandelbrot,
    	// matching isJulia().
    	boolean julia = (rx != null && ry != null);
    	
    	// If the fractal type is different, we can't reuse the co-ordinates,
    	// and the auto-detect number of iterations won't work.
    	if (!frac.equals(fractal)) {
    		ViewData def = frac.getDefaultView(julia);
    		prec = def.precision;
    		cx = def.centreX;
    		cy = def.centreY;
    		rad = def.radius;
    		maxIt = def.maxIter;
    		bail = def.bailout;
    	}
    	
    	ViewData res = new ViewData(frac, rep, prec, rx, ry, cx, cy, rad,
    							    maxIt, bail, pal, col,
    							    size, prog, aa, cd, sm);
    	
    	// If there's no significant change in the sort of fractal or location,
    	// copy over the metadata so we treat it as the same fractal.  If the
    	// centre co-ordinates have moved by less that a fifth of the radius, then
    	// don't treat it as a completely new view.
    	
    	Fixed delta = rad.divide(5);
    	// Metadata carries over only when the fractal type and Julia/Mandelbrot mode match, and
    	// the centre and radius each moved by at most a fifth of the new radius. For example, with
    	// rad = 1, delta = 0.2, so moving the centre by 0.25 in either axis counts as a new view.
    	// A different fractal type always yields a new view, because the coordinates were replaced
    	// with the defaults above.
    	if (frac.equals(fractal) && julia == isJulia() &&
    			cx.subtract(centreX).abs().compareTo(delta) <= 0 &&
    			cy.subtract(centreY).abs().compareTo(delta) <= 0 &&
    			rad.subtract(radius).abs().compareTo(delta) <= 0) {
    		res.title = title;
    		res.author = author;
        	res.comment = comment;
        	res.created = created;
        	// The carried-over view still needs re-rendering, so its render time is cleared while
        	// its creation time is kept.
        	res.rendered = 0L;
        	res.software = software;
    	}
    	
    	return res;
    }
    
    // ******************************************************************** //
    // Metadata.
    // ******************************************************************** //

    /**
     * Create a ViewData object back from metadata retrieved from a saved
     * fractal image.
     * 
     * @param	values		Map from keys to values.
     * @return				The constructed ViewData object.
     */
    public static ViewData fromMap(Map<String, String> values) {
    	// When we actually load the parameters, we need to choose a
    	// precision based on what precision was used to store the
    	// data.
    	int dataVersion = getInt(values, "fractal-data-version", 1);
    	// Coordinates are parsed at the precision the data was written with, not the view's
    	// computation precision. Otherwise, deep coordinates would lose digits on load.
    	String dpStr = getString(values, "fractal-data-precision", "FX-8");
    	Precision dataPrec = Precision.findPrecision(dpStr);
    	
    	// For data before DATA_VERSION_PRECISION, the precision mode was
    	// fractal-formula.
    	String fname, pname;
    	// Data written before DATA_VERSION_PRECISION stored the precision name under
    	// "fractal-formula", and only the Mandelbrot formula existed. These versions therefore
    	// read the formula as "mandel" and take the precision from that key.
    	if (dataVersion < DATA_VERSION_PRECISION) {
    		fname = "mandel";
    		pname = getString(values, "fractal-formula", "mandel");
    	} else {
    		fname = getString(values, "fractal-formula", "mandel");
    		pname = getString(values, "fractal-precision", "auto");
    	}
    	Fractal frac = Fractal.findFractal(fname);
    	Precision prec = Precision.findPrecision(pname);
    	
    	String rfStr = getString(values, "fractal-rep-func", "dwell");
    	RepFunc rep = RepFunc.findFunc(rfStr);
    	
    	Fixed jx = getFixed(values, "fractal-julia-x", dataPrec, null);
    	Fixed jy = getFixed(values, "fractal-julia-y", dataPrec, null);
    	// Julia coordinates are used only as a pair. If either is missing or unparseable, the view
    	// loads in Mandelbrot mode.
    	if (jx == null || jy == null)
    		jx = jy = null;
        Fixed cx = getFixed(values, "fractal-centre-x", dataPrec, 0.0);
        Fixed cy = getFixed(values, "fractal-centre-y", dataPrec, 0.0);
    	Fixed rx = getFixed(values, "fractal-radius-x", dataPrec, 2.0);
    	Fixed ry = getFixed(values, "fractal-radius-y", dataPrec, 2.0);

        int mi = getInt(values, "fractal-maxiter", 100);
        double b = getDouble(values, "fractal-bailout", 2.0);
        
        // Separate X and Y radii are folded to the smaller one, because a view keeps one radius.
        // getMetaData writes the same value to both, so a round trip keeps it.
        Fixed r = Fixed.min(rx, ry);
        // Views stored before DATA_VERSION_Y_CORRECTED had the imaginary axis the other way up, so
        // their centre Y is negated.
        if (dataVersion < DATA_VERSION_Y_CORRECTED)
        	cy = cy.negate();
        
        Palette palette = Palette.fromMap(dataVersion, values);
        
        Colouring colouring = Colouring.fromMap(dataVersion, values);
        
        String sname = getString(values, "fractal-render-size", "hd");
        ImageSize iSize = ImageSize.findSize(sname);
        
        String prname = getString(values, "fractal-render-prog", "three_pass");
        ProgMode prog = ProgMode.findMode(prname);
        
        String aname = getString(values, "fractal-render-aa", "aa_4");
        // Unlike size and progressive mode, the anti-alias name has no fallback lookup, so the
        // stored value must name an AaMode constant.
        AaMode aa = AaMode.valueOf(aname.toUpperCase());
        
        boolean cd = getBool(values, "fractal-render-cycles", true);
        boolean sm = getBool(values, "fractal-render-smooth", true);

        ViewData view = new ViewData(frac, rep, prec, jx, jy, cx, cy, r, mi,
				     b, palette, colouring, iSize, prog, aa, cd, sm);
        
        // Get any other metadata: Title, Author, Comment, Software and
        // timestamps.
        String titleVal = getString(values, "Title", null);
        // Empty or absent stored text leaves the values set by created(), such as the current user
        // as author.
        if (titleVal != null && titleVal.length() > 0)
        	view.title = titleVal;
        String authorVal = getString(values, "Author", null);
        if (authorVal != null && authorVal.length() > 0)
        	view.author = authorVal;
        String commentVal = getString(values, "Comment", null);
        if (commentVal != null && commentVal.length() > 0)
        	view.comment = commentVal;
        String softwareVal = getString(values, "Software", null);
        if (softwareVal != null && softwareVal.length() > 0)
        	view.software = softwareVal;
        // These replace the timestamps set by the constructor. A file without them yields 0, which
        // getMetaData then leaves out.
        view.created = getLong(values, "fractal-view-created", 0);
        view.rendered = getLong(values, "fractal-view-rendered", 0);

        return view;
    }
    
    
    /**
     * Collect all necessary properties for this view into a map.
     * 
     * @return		The map holding the metadata, from keys to values.
     */
    public Map<String, String> getMetaData() {
    	HashMap<String, String> values = new HashMap<String, String>();
    	
		values.put("fractal-data-version", String.valueOf(FRACTAL_DATA_VERSION));
        
        // The data precision recorded is the fixed-point mode matching the radius's fraction
        // words. fromMap parses the coordinates back at that resolution.
        int fWords = radius.getAvailableFractionWords();
        Precision dataPrec = Precision.findPrecision(Precision.Mode.FX, fWords);
		values.put("fractal-data-precision", dataPrec.getName().toLowerCase());

    	values.put("fractal-formula", fractal.name().toLowerCase());
    	values.put("fractal-rep-func", repFunc.toString().toLowerCase());
    	values.put("fractal-precision", precision.getName().toLowerCase());
    	if (isJulia()) {
    		values.put("fractal-julia-x", String.valueOf(referenceX));
    		values.put("fractal-julia-y", String.valueOf(referenceY));
    	}
        values.put("fractal-centre-x", String.valueOf(centreX));
        values.put("fractal-centre-y", String.valueOf(centreY));
        // The same radius is written under both keys, for readers that expect separate X and Y
        // radii.
        values.put("fractal-radius-x", radius.toSciString());
        values.put("fractal-radius-y", radius.toSciString());
        values.put("fractal-maxiter", String.valueOf(maxIter));
        values.put("fractal-bailout", String.valueOf(bailout));
        
        palette.getMetaData(values);

        colouring.getMetaData(values);
        
        values.put("fractal-render-size", imageSize.name().toLowerCase());
        values.put("fractal-render-prog", progressive.name().toLowerCase());
        values.put("fractal-render-aa", antiAlias.name().toLowerCase());
        values.put("fractal-render-cycles", String.valueOf(cycleDetect));
        values.put("fractal-render-smooth", String.valueOf(smoothing));
        
        if (configuration != null)
        	configuration.getMetaData(values);
        if (statistics != null)
        	statistics.getMetaData(values);
        if (title != null && title.length() > 0)
        	values.put("Title", title);
        if (author != null && author.length() > 0)
        	values.put("Author", author);
        if (comment != null && comment.length() > 0)
        	values.put("Comment", comment);
        // The current software ID is always written here, not the stored software field.
        values.put("Software", Version.getSoftwareId());
        // Timestamps of 0 mean unset and are omitted. On reload they come back as 0.
        if (created > 0L)
            values.put("fractal-view-created", String.valueOf(created));
        if (rendered > 0L)
            values.put("fractal-view-rendered", String.valueOf(rendered));
        
        return values;
    }
    
    
    private static String getString(Map<String, String> values, String key, String dfl) {
    	// A key present with a null value returns null, not the default.
    	return values.containsKey(key) ? values.get(key) : dfl;
    }
    
    
    private static boolean getBool(Map<String, String> values, String key, boolean dfl) {
    	if (!values.containsKey(key))
    		return dfl;
    	// Any text other than "true" (in any case) reads as false, not as the default.
    	return Boolean.parseBoolean(values.get(key));
    }
    
    
    private static int getInt(Map<String, String> values, String key, int dfl) {
    	if (!values.containsKey(key))
    		return dfl;
    	// Malformed numbers fall back to the default instead of failing the whole load.
    	try {
    		return Integer.parseInt(values.get(key));
    	} catch (NumberFormatException e) {
    		return dfl;
    	}
    }
    
    
    private static long getLong(Map<String, String> values, String key, long dfl) {
    	if (!values.containsKey(key))
    		return dfl;
    	try {
    		return Long.parseLong(values.get(key));
    	} catch (NumberFormatException e) {
    		return dfl;
    	}
    }
    
    
    private static double getDouble(Map<String, String> values, String key, double dfl) {
    	if (!values.containsKey(key))
    		return dfl;
    	try {
    		return Double.parseDouble(values.get(key));
    	} catch (NumberFormatException e) {
    		return dfl;
    	}
    }
    
    
    /**
     * A null default returns null when the key is missing or unparseable. This lets optional
     * values such as Julia coordinates mark themselves absent.
     */
    private static Fixed getFixed(Map<String, String> values, String key,
    							  Precision prec, Double dfl) {
    	// All values are built with the word count needed for the data precision's resolution, so
    	// defaults and parsed values share one format.
    	int words = Fixed.getWordsForPrecision(prec.getResolution());
    	if (!values.containsKey(key))
    		return dfl == null ? null : new Fixed(1, words, dfl);
    	try {
    		return Fixed.fromString(1, words, values.get(key));
    	} catch (NumberFormatException e) {
    		return dfl == null ? null : new Fixed(1, words, dfl);
    	}
    }
    
    
    // ******************************************************************** //
    // Comparison and Conversion.
    // ******************************************************************** //

    /**
     * Return true if the given object is a ViewData that is
     * the same as this one.
     * 
     * @param	obj		The object to be compared to this one.
     * @return			true if the objects match, false otherwise.
     */
    public boolean equals(Object obj) {
    	if (obj == null || !(obj instanceof ViewData))
    		return false;
    	ViewData other = (ViewData) obj;
    	// Coordinates, radius, precision and palette are compared by reference, and bailout with
    	// ==. Views built from equal but separate values are therefore unequal. Colouring uses
    	// equals(), and text fields are compared null-safely.
    	if (other.fractal != fractal ||
    		other.repFunc != repFunc ||
    		other.precision != precision ||
    		other.referenceX != referenceX ||
    		other.referenceY != referenceY ||
    		other.centreX != centreX ||
    		other.centreY != centreY ||
    		other.radius != radius ||
    		other.maxIter != maxIter ||
    		other.bailout != bailout ||
    		other.palette != palette ||
    		!other.colouring.equals(colouring) ||
    		other.imageSize != imageSize ||
    		other.progressive != progressive ||
    		other.antiAlias != antiAlias ||
    		other.cycleDetect != cycleDetect ||
    		other.smoothing != smoothing ||
    		!streq(other.title, title) ||
    		!streq(other.author, author) ||
    		!streq(other.comment, comment) ||
    		other.created != created ||
    		!streq(other.software, software))
    		return false;
    	
    	return true;
    }
    
    
    /**
     * Two nulls match. A null and a non-null string never match.
     */
    private static final boolean streq(String first, String second) {
    	if ((first == null && second == null) ||
    		(first != null && second != null && first.equals(second)))
    		return true;
    	else
    		return false;
    }
    
    
    /**
     * Return a description of this ViewData, as a String.
     */
    public String toString() {
    	return fractal + "@" + centreX + "," + centreY + "/" + radius;
    }
    
    
    /**
     * Return a description of this ViewData, as a String.
     */
    public String toString(int precision) {
    	// The precision argument limits the digits printed for each coordinate and for the radius.
    	return String.format("%s@%s,%s/%s", fractal,
    						 centreX.toString(precision), centreY.toString(precision),
    						 radius.toString(precision));
    }
    
    
    /**
     * Return a one-line description of this ViewData render parameters, as a String.
     */
    public String renderString() {
    	return "Render " + imageSize.name() +
    		   ", precision " + precision.getName() +
    		   ", progressive " + progressive.name() +
    		   ", anti-alias " + antiAlias.name() +
    		   ", cycle detect " + cycleDetect +
    		   ", smoothing " + smoothing;
    }
    

    // ******************************************************************** //
    // Class Data.
    // ******************************************************************** //

    private static final char[] SUPERSCRIPTS = { '⁰', '¹', '²', '³', '⁴', '⁵', '⁶', '⁷', '⁸', '⁹' };
    
    
    // ******************************************************************** //
    // Private Data.
    // ******************************************************************** //
    
    /** If this view is loaded from or saved to a file, its history file.
     *  This also can be used to save back to the original file without
     *  prompting. */
    private File historyFile = null;
    
    /** Title for this view, if any. */
    private String title = "";
    
    /** User name of the creator of this view. */
    private String author = "";
    
    /** Comment for this view. */
    private String comment = "";
    
    /** The time this view was created or saved, as a timestamp. */
    private long created;
    
    /** The time this view was rendered, as a timestamp. */
    private long rendered;
    
    /** The software ID which created this view. */
    private String software = "";
    
    /** The basic fractal function to use for this view. */
	private Fractal fractal;
    
	/** The iteration replacement function for this view. */
	private RepFunc repFunc;

	/** The precision for computation. */
	private Precision precision;
	
    /** Iteration reference X, for Julia mode; null for Mandelbrot mode. */
	private BaseFixed referenceX;
	
    /** Iteration reference Y, for Julia mode; null for Mandelbrot mode. */
	private BaseFixed referenceY;
	
    /** REAL X coord for the centre of the view. */
    private BaseFixed centreX;
    
    /** Imaginary Y coord for the centre of the view. */
    private BaseFixed centreY;
    
    /** Radius of the view: the distance from the centre to the edge. */
    private BaseFixed radius;

    /** Maximum number of iterations. */
    private int maxIter;
    
    /** The bailout radius; iteration of a given point stops when its
     *  current value passes this distance from the origin (0+0i). */
    private double bailout;
    
    /** The colour palette for this view. */
    private Palette palette;
    
    /** Colouring parameters. */
    private Colouring colouring;
    
    /** Size of the output image. */
    private ImageSize imageSize;
    
    /** Progressive render mode. */
	private ProgMode progressive;

	/** Anti-aliasing mode. */
	private AaMode antiAlias;

	/** Cycle detection mode. */
	private boolean cycleDetect;

	/** Rendered image smoothing. */
	private boolean smoothing;
	
	/** Configuration data of calculator used to render this view,
	 * or null if this view hasn't been rendered yet. */
	private Calculator.Config configuration;
	
	/** Render statistics, or null if this view hasn't been rendered yet. */
	private Totals statistics;

}
