package org.evmelin.fractest.functions;

import org.evmelin.fixed.BaseFixed;
import org.evmelin.fixed.Fixed;
import org.evmelin.fractest.Colouring;
import org.evmelin.fractest.Precision;
import org.evmelin.fractest.RepFunc;
import org.evmelin.fractest.ViewData;
import org.evmelin.fractest.palettes.Palette;

/**
 * <p>
 * The basic choices of fractal formula.  At present we offer only the
 * basic z<sup>n</sup>+c formula with various choices of <i>n</i>. 
 * </p>
 * 
 */
public enum Fractal
{

    /**
     * Each constant body creates its own default views in an instance initializer; this runs while
     * the constant is built, before the static VALUES and NAMES arrays below are filled.
     */
    MANDEL("Mandelbrot")
    {
		// A fresh Formula is returned on every call, because Mandel3 and Mandel6 hold mutable
		// working values that must not be shared between iterators.
		public final Formula getFormula() { return new Mandel(); }
		{
	        // The Mandelbrot default view passes null for both Julia constant components, which is
	        // the signal that makes the iterators treat the view as a Mandelbrot set.
	        ViewData v = new ViewData(this,
		                              RepFunc.DWELL, Precision.AUTO,
		                              null, null,
		                              new Fixed(1, 2, -0.75),
		                              new Fixed(1, 2, 0.0),
		                              new Fixed(1, 2, 1.25),
		                              10000, 4.0, Palette.getPalette(),
		                              Colouring.defaultColouring(),
		                              ViewData.ImageSize.HD,
		                              ViewData.ProgMode.THREE_PASS, ViewData.AaMode.AA_4,
		                              true, true);
	        // The Julia default fills both constant components, so an iterator built from it sees
	        // isJulia as true and uses that fixed c for every point.
	        ViewData j = new ViewData(this,
	                              RepFunc.DWELL, Precision.AUTO,
	                              new Fixed(1, 2, 0.0),
	                              new Fixed(1, 2, 0.0),
	                              new Fixed(1, 2, 0.0),
	                              new Fixed(1, 2, 0.0),
	                              new Fixed(1, 2, 1.25),
	                              10000, 4.0, Palette.getPalette(),
	                              Colouring.defaultColouring(),
	                              ViewData.ImageSize.HD,
	                              ViewData.ProgMode.THREE_PASS, ViewData.AaMode.AA_4,
	                              true, true);
			// Both views must be set here, or getDefaultView returns null for this constant.
			setDefaultView(v, j);
		}
    },

    /**
     * The displayed name uses Unicode superscript three; toString returns it, while findFractal
     * matches only the enum identifier.
     */
    MANDEL3("Z\u00B3 + C")
    {
		// Each call builds a new Mandel3, so its zPrime working values belong to a single caller.
		public final Formula getFormula() { return new Mandel3(); }
		{
	        // Unlike MANDEL, this default view turns antialiasing off.
	        ViewData v = new ViewData(this,
		                              RepFunc.DWELL, Precision.AUTO,
		                              null, null,
		                              new Fixed(1, 2, 0.0),
		                              new Fixed(1, 2, 0.0),
		                              new Fixed(1, 2, 1.5),
		                              10000, 4.0, Palette.getPalette(),
		                              Colouring.defaultColouring(),
		                              ViewData.ImageSize.HD,
		                              ViewData.ProgMode.THREE_PASS, ViewData.AaMode.OFF,
		                              true, true);
	        // The Julia default for this formula sets its constant to zero in both components.
	        ViewData j = new ViewData(this,
	                              RepFunc.DWELL, Precision.AUTO,
	                              new Fixed(1, 2, 0.0),
	                              new Fixed(1, 2, 0.0),
	                              new Fixed(1, 2, 0.0),
	                              new Fixed(1, 2, 0.0),
	                              new Fixed(1, 2, 1.25),
	                              10000, 4.0, Palette.getPalette(),
	                              Colouring.defaultColouring(),
	                              ViewData.ImageSize.HD,
	                              ViewData.ProgMode.THREE_PASS, ViewData.AaMode.OFF,
	                              true, true);
			// Registers both default views; omitting this leaves getDefaultView returning null.
			setDefaultView(v, j);
		}
    },

    /**
     * The displayed name uses Unicode superscript four; lookups go by the identifier MANDEL4.
     */
    MANDEL4("Z\u2074 + C")
    {
		// A new instance is returned on each call, matching the other constants.
		public final Formula getFormula() { return new Mandel4(); }
		{
	        // This default view has the same layout and parameters as MANDEL3.
	        ViewData v = new ViewData(this,
		                              RepFunc.DWELL, Precision.AUTO,
		                              null, null,
		                              new Fixed(1, 2, 0.0),
		                              new Fixed(1, 2, 0.0),
		                              new Fixed(1, 2, 1.5),
		                              10000, 4.0, Palette.getPalette(),
		                              Colouring.defaultColouring(),
		                              ViewData.ImageSize.HD,
		                              ViewData.ProgMode.THREE_PASS, ViewData.AaMode.OFF,
		                              true, true);
	        // The Julia default again uses a zero constant.
	        ViewData j = new ViewData(this,
	                              RepFunc.DWELL, Precision.AUTO,
	                              new Fixed(1, 2, 0.0),
	                              new Fixed(1, 2, 0.0),
	                              new Fixed(1, 2, 0.0),
	                              new Fixed(1, 2, 0.0),
	                              new Fixed(1, 2, 1.25),
	                              10000, 4.0, Palette.getPalette(),
	                              Colouring.defaultColouring(),
	                              ViewData.ImageSize.HD,
	                              ViewData.ProgMode.THREE_PASS, ViewData.AaMode.OFF,
	                              true, true);
			// Both default views must be registered here.
			setDefaultView(v, j);
		}
    },

    /**
     * The displayed name uses Unicode superscript six; lookups go by the identifier MANDEL6.
     */
    MANDEL6("Z\u2076 + C")
    {
		// Each call gives a fresh Mandel6, whose working temporaries must not be shared.
		public final Formula getFormula() { return new Mandel6(); }
		{
	        // This default view has the same layout and parameters as MANDEL3 and MANDEL4.
	        ViewData v = new ViewData(this,
		                              RepFunc.DWELL, Precision.AUTO,
		                              null, null,
		                              new Fixed(1, 2, 0.0),
		                              new Fixed(1, 2, 0.0),
		                              new Fixed(1, 2, 1.5),
		                              10000, 4.0, Palette.getPalette(),
		                              Colouring.defaultColouring(),
		                              ViewData.ImageSize.HD,
		                              ViewData.ProgMode.THREE_PASS, ViewData.AaMode.OFF,
		                              true, true);
	        // The Julia default uses a zero constant, as the other higher powers do.
	        ViewData j = new ViewData(this,
	                              RepFunc.DWELL, Precision.AUTO,
	                              new Fixed(1, 2, 0.0),
	                              new Fixed(1, 2, 0.0),
	                              new Fixed(1, 2, 0.0),
	                              new Fixed(1, 2, 0.0),
	                              new Fixed(1, 2, 1.25),
	                              10000, 4.0, Palette.getPalette(),
	                              Colouring.defaultColouring(),
	                              ViewData.ImageSize.HD,
	                              ViewData.ProgMode.THREE_PASS, ViewData.AaMode.OFF,
	                              true, true);
			// Registers both default views for MANDEL6.
			setDefaultView(v, j);
		}
    },

    /**
     * The semicolon ends the constant list; new fractal types go above it.
     */
    ;
    
    /**
     * The constants of this enumeration, in order.
     */
    public static final Fractal VALUES[] = values();
    
    /**
     * The size of this enumeration.
     */
    public static final int NUM_VALUES = VALUES.length;

    /**
     * The lower-case names of the fractal types.
     */
    public static final String NAMES[] = new String[NUM_VALUES];
    static {
        // NAMES are the lower-cased identifiers, such as "mandel3", not the displayed names
        // returned by toString.
        for (int i = 0; i < NUM_VALUES; ++i)
            NAMES[i] = VALUES[i].name().toLowerCase();
    }


    /**
     * Find a Fractal entry by name.  If the name is not found, return
     * MANDEL.
     * 
     * @param   name            The name of the fractal type.
     * @return                  The corresponding entry.
     */
    public static final Fractal findFractal(String name) {
        // A null name becomes the empty string so valueOf rejects it with IllegalArgumentException
        // rather than NullPointerException, and the lookup falls back to MANDEL.
        if (name == null)
            name = "";
        else
            name = name.toUpperCase();
        try {
            // valueOf matches the identifier such as MANDEL3, never the displayed name such as "Z³
            // + C".
            return Fractal.valueOf(name);
        } catch (IllegalArgumentException e) {
            // Any unknown name quietly falls back to MANDEL rather than signalling an error.
            return MANDEL;
        }
    }


    /**
     * Create a Fractal entry.
     * 
     * @param   n               The displayed name for this entry.
     */
    Fractal(String n) {
        // The field name shadows Enum.name() only inside this class; name() still returns the
        // identifier.
        name = n;
    }

    
    /**
     * Get the formula corresponding to this fractal type.
     * 
     * @return                  The formula to use.
     */
    public abstract Formula getFormula();

    
    /**
     * Return the string representation of this enumeration.
     *
     * @return      The string representation of this enumeration.
     */
    public String toString() {
        // Returns the displayed label, so using toString for persistence will not round-trip
        // through findFractal.
        return name;
    }

    
    /**
     * Set the default view for this fractal.
     * 
     * @param   view            The view to set.
     * @param   julia           The Julia view for this fractal.
     */
    protected final void setDefaultView(ViewData view, ViewData julia) {
        // Called from the constant bodies' initializers during enum construction.
        defaultView = view;
        defaultJulia = julia;
    }

    /**
     * Get the default view for this fractal.
     * 
     * @param   julia           True to get the Julia set default view,
     *                          false for the Mandelbrot.
     * @return                  The default view for this formula.
     */
    public final ViewData getDefaultView(boolean julia) {
        // May return null if a constant never called setDefaultView.
        return julia ? defaultJulia : defaultView;
    }
    
    
    /**
     * Get an iterator for this fractal.
     * 
     * @param   rf              The repulsion function to use.
     * @param   p               The numeric precision that this
     *                          iterator will be required to operate at.
     * @param   rx              The real component of the Julia set
     *                          constant.  Null for Mandelbrot sets.
     * @param   ry              The imaginary component of the Julia set
     *                          constant.  Null for Mandelbrot sets.
     * @param   maxIter         The maximum number of iterations.
     * @param   cycleDetect     If true, perform cycle detection: if
     *                          the iteration enters a cycle, that is
     *                          assumed to be the end point.  If
     *                          the iteration reaches maxIter dwell,
     *                          but a periodicity check shows that
     *                          the point is currently in a cycle,
     *                          this will generally return a smaller dwell.
     * @param   bailout         Magnitude value at which we bail out.
     * @param   smoothing       If true, perform smoothing on iterations
     *                          outside the set.
     * @return                  The iterator to use, or null if the
     *                          precision's maths mode is AUTO.
     */
    public final Iterator getFunction(RepFunc rf, Precision p,
                                      BaseFixed rx, BaseFixed ry,
                                      int maxIter, double bailout,
                                      boolean cycleDetect, boolean smoothing) {
    	// A new formula is created for each iterator, so iterators never share mutable working
    	// values.
    	Formula form = getFormula();
		// The choice is made on the resolved maths mode; AUTO must already have been resolved to a
		// concrete mode by the caller.
		switch (p.getMathsMode()) {
		// Hardware precision uses the double-based iterator.
		case HW:
		    return new IterHw(form, rf, rx, ry, maxIter, bailout,
		                      cycleDetect, smoothing);
		                
		// Double+double precision uses the extended-precision iterator.
		case DD:
		    return new IterDd(form, rf, rx, ry,
		                      maxIter, bailout, cycleDetect, smoothing);
		                
		// Fixed-point precision uses the fixed-point iterator.
		case FX:
		    return new IterFix(form, rf, rx, ry,
		                       maxIter, bailout, cycleDetect, smoothing);
		                
		// AUTO returns null, so a caller that passes an unresolved precision receives no iterator.
		case AUTO:
		default:
		    return null;
		}
    }
    

    /**
     * Set only by the constructor; this holds the displayed name.
     */
    private String name;
    /**
     * Assigned through setDefaultView while the constant is built.
     */
    private ViewData defaultView;
    /**
     * The Julia default, returned when getDefaultView is called with true.
     */
    private ViewData defaultJulia;

}

// END OF FILE
