package org.evmelin.fractest;

import java.awt.Color;
import java.awt.Rectangle;
import java.util.Comparator;

import org.evmelin.fixed.Fixed;
import org.evmelin.fixed.MutaFixed;
import org.evmelin.fractest.functions.Iterator;
import org.evmelin.fractest.palettes.Palette;
import org.evmelin.glowworm.Parameters;
import org.evmelin.glowworm.ServerStats;
import org.evmelin.glowworm.WorkItem;

/**
 * A unit of work dealt out to a worker process.
  */
public final class Tile
	implements WorkItem
{

    // ******************************************************************** //
    // Class Data.
    // ******************************************************************** //

    /**
     * Sort comparator for tiles.  We sort as follows:
     * 1. Tiles with lower pass numbers are favoured.
     * 2. Slower tiles (more iterations per point) are favoured.
     * 3. Tiles with larger Y co-ordinates are favoured.
     * 4. Tiles more to the left are favoured.
     */
    public static final Comparator<WorkItem> TILE_SORT =
    							new Comparator<WorkItem>() {
    	// Both arguments are cast to Tile, so any other WorkItem type in the sorted collection
    	// throws ClassCastException.
    	@Override
    	public int compare(WorkItem w0, WorkItem w1) {
    		Tile t0 = (Tile) w0;
    		Tile t1 = (Tile) w1;
    		int res;
    		
    		// First key: tiles with fewer passes done sort first.
    		res = (int) Math.signum(t0.getPassesDone() - t1.getPassesDone());
    		if (res != 0)
    			return res;
    		
    		float s0 = t0.getSlowness();
    		float s1 = t1.getSlowness();
    		// The operands are reversed so that higher slowness sorts first. For example, s0 = 3.5
    		// and s1 = 12.0 gives +1, which puts t1, the slower tile, ahead.
    		res = (int) Math.signum(s1 - s0);
    		if (res != 0)
    			return res;

    		Rectangle r0 = t0.getRect();
    		Rectangle r1 = t1.getRect();

    		// Reversed again: the larger y sorts first.
    		res = (int) Math.signum(r1.y - r0.y);
    		if (res != 0)
    			return res;

    		// Normal order: the smaller x sorts first.
    		res = (int) Math.signum(r0.x - r1.x);
    		return res;
    	}
    	};


    // ******************************************************************** //
    // Constructor.
    // ******************************************************************** //

    /**
     * Construct a tile for the given fractal and display rect.
     * 
     * @param	id			An identifier for this work item.  Must be
     * 						unique among all work items.
     * @param	rect		Screen co-ordinates of this tile.
     */
    Tile(long id, Rectangle rect) {
    	// Set the tile's core attributes.
    	tileId = id;
    	// The rect is kept by reference. Width and height are copied once and size the pixel
    	// buffer and all clipping.
    	tileRect = rect;
    	tileWidth = rect.width;
    	tileHeight = rect.height;
    }
    

    // ******************************************************************** //
    // Miscellaneous.
    // ******************************************************************** //

    /**
     * Return the work ID for this work item.  This is a non-negative
     * long value, which must be unique across all work items.
     * 
     * @return		Our work ID.
     */
    @Override
    public long getId() {
    	return tileId;
    }
    

    /**
     * Get the rect of this tile.
     * 
     * @return		Tile rect.
     */
    public Rectangle getRect() {
    	return tileRect;
    }
    

    /**
     * Get the number of passes of fractal computation done on this tile.
     * 
     * @return		Number of passes done.
     */
    public int getPassesDone() {
    	return pass;
    }
    
    
 	/**
 	 * Get the number of passes of work remaining on this tile.
 	 * 
 	 * @return		The number of passes remaining; zero if we're done.
 	 */
 	public int getPassesRemaining() {
 		// Returns numPasses itself before any pass is done, and 0 once every pass has been done.
 		return numPasses - pass;
 	}
 	
 	
 	/**
 	 * Compute a measure of how slow this tile is to compute.  This is
 	 * mean iterations per value -- or 0 if we haven't done a pass
 	 * yet.
 	 * 
 	 * @return		Slowness; 0 if undefined.
 	 */
 	public float getSlowness() {
 		return itsPerValue;
 	}
 	
 	
 	/**
 	 * Return the color representing this tile's progress.
 	 * 
 	 * @return		This tile's progress color.
 	 */
 	public Color getProgressColor() {
 		return getColorForState(getPassesRemaining());
 	}
 	
 	
 	/**
 	 * Return a color for a "worked on" or "in transit" state, which is
 	 * one pass later than the tile's current state.
 	 * 
 	 * @return		Our work-in-progress color.
 	 */
 	public Color getWorkingColor() {
 		// Clamped so that a tile with no passes remaining still maps to the finished state 0.
 		int pr = getPassesRemaining() - 1;
 		if (pr < 0)
 			pr = 0;
 		return getColorForState(pr);
 	}
 	
 	
 	/**
 	 * Compute a colour corredponding to a given pass-count.
 	 * 
 	 * @param	pr			Number of passes remaining.
 	 * @return				Our progress color.
 	 */
 	private final Color getColorForState(int pr) {
 		// The number of passes remaining picks the colour. 0 is done (green); 5 or more all share
 		// grey.
 		switch (pr) {
 		case 0:
 			return new Color(0x00c000);
 		case 1:
 			return Color.YELLOW;
 		case 2:
 			return new Color(0xff8000);
 		case 3:
 			return Color.RED;
 		case 4:
 			return new Color(0x79443b);
 		default:
 			return new Color(0xa0a0a0);
 		}
 	}
 	
 	
	/**
	 * Get the pixel data for this tile, as computed during the most
	 * recent pass.
	 * 
	 * @return		The pixel data for this tile.
	 */
	public int[] getPixels() {
		return pixBuf;
	}
    
    
	/**
	 * Check whether all the work for this tile is done.  This may be
	 * for all the passes of the computation, or for just some of them.
	 * 
	 * @return		True iff we're ready for output.
	 */
	public boolean isDone() {
		// Also true for a new tile with numPasses still 0, before setFractal has been called.
		if (pass >= numPasses)
			return true;
		else
			return false;
	}
    
    
    /**
     * Reset and initialise this tile for a new job.
     * 
     * @param	prec		The floating-point precision to use for the
     * 						computation.
     * @param	func		The iterator function.
     * @param	rf			The representation function.
     * @param	sx			Fixed parameter value for this tile: the
     * 						(imag) starting X value for the computation.
     * @param	sy			Fixed parameter value for this tile: the
     * 						(imag) starting Y value for the computation.
     * @param	d			Distance between successive points.
     * @param	passes		Number of passes to do.
     */
    public void setFractal(Precision prec, Iterator func, RepFunc rf,
    					   Fixed sx, Fixed sy, Fixed d, int passes) {
    	compPrec = prec;
    	compFunc = func;
    	repFunc = rf;
    	fracStartX = sx;
    	fracStartY = sy;
    	fracPointScale = d;
		numPasses = passes;
		// Dropping the buffer makes the next compute allocate one matching this tile's size.
		pixBuf = null;
		
		// Reset the metering, at least.
		reset();
    }
    

    /**
     * Restore this tile to a given job state.  This assumes that the
     * parameters based on the fractal are correct, i.e. that this tile
     * or one corresponding to it has already been initialised with
     * {@link #setFractal}.  The job parameters are set according
     * to the parameters we pass in.
     * 
 	 * @param	pass	The number of passes done.
 	 * @param	ipv		The mean iterations per value.
     * @param	pix		The Pixel data to restore.
    */
    public void restore(int pass, float ipv, int[] pix) {
    	// The values are taken as given. The fractal parameters must already match, as the method
    	// comment requires.
    	this.pass = pass;
    	itsPerValue = ipv;
    	pixBuf = pix;
    }
    

    /**
     * Reset this tile to an empty state, so that any incoming Pixels
     * will be regarded as stale.  The old data will be retained,
     * until compute() creates new Pixels.
     */
    public void reset() {
    	// pixBuf is left alone, so the old image stays available until compute writes into it.
    	pass = 0;
    	itsPerValue = 0;
    }
    
    
    // ******************************************************************** //
    // Work Item Interface.
    // ******************************************************************** //

    /**
     * This method is called on the master as the results returned
     * by compute() are being collated.  This allows partial results
     * to be returned by compute(), and this method called when each
     * one arrives at the master.
     * 
     * @param	o				The results from a work item's compute()
     * 							method.
     */
    @Override
    public void update(Result o) {
    	// Overwrites the state with whatever the result carries. The result ID is not compared
    	// here.
    	PixValues results = (PixValues) o;
    	pixBuf = results.pixBuf;
    	itsPerValue = results.itsPerValue;
    	pass = results.pass;
    }
    

    /**
     * Do the computation work for this work item.
     * This is called on the worker.
     * 
     * @param	params		Parameters for the computation of this
     * 						work item.
     * @param	stats		Server statistics object.  Any work done by compute()
     * 						should be accounted to this.
     * @return				The result for this item.
     */
    @Override
    public final WorkItem.Result compute(Parameters params, ServerStats stats) {
        // Requires that setFractal has run and that pass is below the pass count. Otherwise the
        // shift below goes negative and the assert fails.
        Calculator.CompParams tparams = (Calculator.CompParams) params;
        Iterator func = compFunc;

	    double[] repValues = new double[RepFunc.Mode.NUM_VALUES];

	    // Some frequently-used values from the tileParams.
    	int passes = tparams.getNumPasses();
    	int incr = tparams.getPassIncr();
    	int aa = tparams.getAntiAlias();
	    Palette pal = tparams.getPalette();
	    Colouring col = tparams.getColouring();
	    int palSeg = col.getSegment();
	    int palShift = col.getShift();
	    
	    // Buffer for the pixel value at one point.  A set of raw colors
	    // for the recorded attributes of a coordinate -- at max., one
	    // color per RepFunc per sub-pixel sample.
	    float[][] spRawColours = new float[aa * aa * repFunc.getNumModes()][4];
	    
		int w = tileWidth;
		int h = tileHeight;
		int words = compPrec.getMathsSize();
		
		// Allocated only when absent, so pixels from earlier passes, or from restore or update,
		// are refined in place.
		if (pixBuf == null)
			pixBuf = new int[w * h];

		// The distance between pixels computed in this pass is
		// 2 ^ [ (passes - pass - 1) * incr ]; in the previous (more
		// coarse) pass it was 2 ^ [ (passes - pass) * incr ].
		int step = 1 << ((passes - pass - 1) * incr);
		// For example, with passes = 3 and incr = 2: pass 0 gives step 16 and prevStep 64, and
		// pass 2 gives step 1 and prevStep 4. On pass 0 prevStep is not used for skipping.
		int prevStep = 1 << ((passes - pass) * incr);
		
		assert step > 0 : "integer step=" + step + "; passes=" + passes + "; pass=" + pass;
		
		// Create the step between pixels as a fixed-point value.
		Fixed fps = new Fixed(1, words, fracPointScale);
		// rStep is the fractal distance between two computed pixels. aaStep is the spacing of
		// sub-samples inside one pixel, d / aa.
		Fixed rStep = fps.multiply(step);
		Fixed aaStep = fps.divide(aa);
		int fpopsPerIt = func.fpopsPerIt(compPrec);
		
		// Temp fixed-point vals used in the computation.
		MutaFixed rx0 = new MutaFixed(words);
		MutaFixed ry0 = new MutaFixed(words);
		MutaFixed sx0 = new MutaFixed(words);
		MutaFixed sy0 = new MutaFixed(words);
		
		// Get the stats object.
		Statistics tstats = (Statistics) stats;
		// stim advances after every point, so each count call is charged only the time since the
		// previous one.
		long stim = System.currentTimeMillis();
		tstats.startPass(pass);
		
		// True iff the caller wants us to record and report each
		// distinct attribute.
		boolean repDwell = repFunc.hasMode(RepFunc.Mode.DWELL);
		boolean repTuning = repFunc.hasMode(RepFunc.Mode.TUNING);
		boolean repBindec = repFunc.hasMode(RepFunc.Mode.BINDEC);

		long totalIters = 0;
		long totalVals = 0;
		
		// Compute a grid of pixel values, step pixels apart, using
		// fixed point for the fractal co-ordinates.
		
		// set rx0 to left pt of group
		rx0.selfSet(fracStartX);

		columns:
		for (int x = 0; x < w; x += step, rx0.selfAdd(rStep)) {
			// set ry0 to bottom of group
			ry0.selfSet(fracStartY);

			// Points on the coarser grid of an earlier pass already hold their value. For example,
			// with step 16 and prevStep 64, the point (64, 128) is skipped.
			for (int y = 0; y < h; y += step, ry0.selfAdd(rStep)) {
				// Skip pixels done in a previous pass.
				if (pass > 0 && x % prevStep == 0 && y % prevStep == 0)
					continue;

				// Sample an aa x aa grid of sub-pixel points for this pixel.
				int colIndex = 0;
				// colIndex grows by at most one per mode per sub-sample, which stays within aa *
				// aa * getNumModes entries of spRawColours.
				sx0.selfSet(rx0);
				for (int subx = 0; subx < aa; subx++, sx0.selfAdd(aaStep)) {
					sy0.selfSet(ry0);
					for (int suby = 0; suby < aa; suby++, sy0.selfAdd(aaStep)) {
						// Get the dwell value for this point.
						boolean inside = func.iterate(sx0, sy0, repValues);
						double dwell = repValues[RepFunc.Mode.O_DWELL];
						long count = Math.round(dwell);
						
						totalVals++;
						totalIters += count;
						
						if (repDwell) {
							if (inside)
								pal.getBlack(spRawColours[colIndex++]);
							else
								pal.colorForCount(dwell, spRawColours[colIndex++], palSeg, palShift);
						}
						
						if (repTuning) {
							int tune = (int) repValues[RepFunc.Mode.O_TUNING];
							pal.colorForValue(tune, spRawColours[colIndex++], palSeg, palShift);
						}
						
						if (repBindec) {
							if (inside)
								pal.getBlack(spRawColours[colIndex++]);
							else {
								int angle = (int) repValues[RepFunc.Mode.O_BINDEC];
								pal.colorForValue(angle, spRawColours[colIndex++], palSeg, palShift);
							}
						}
						
						// Account the work.
						long now = System.currentTimeMillis();
						// Each sample counts as one value. Inside points pass Double.MAX_VALUE and
						// -1 so they leave the min and max untouched.
						tstats.count(count * fpopsPerIt, now - stim, 1,
									 inside ? 1 : 0, count,
									 inside ? Double.MAX_VALUE : dwell,
									 inside ? -1 : dwell);
						stim = now;
					}
				}
				
				// Create a pixel for this point.
				int avg = pal.averageColor(spRawColours, colIndex);

				// Set the pixel(s).
				setRect(x, y, step, step, avg);
				
				// An interrupt stops the rest of the tile. The code below still advances the pass
				// and returns the buffer as filled so far.
				if (Thread.interrupted())
					break columns;
			}
		}
		
		tstats.finishPass(pass);

		// We've done. Update the pass number.
		pass++;
		
		// The mean dwell per sample taken in this pass, with sub-samples counted individually.
		float ipv = (float) totalIters / totalVals;
		
		// Return a result block with the computed values.
		return new PixValues(tileId, pixBuf, ipv, pass);
    }
    
    
    /**
     * Set all of the pixels in a given rectangle, clipped to the tile.
     * 
     * @param	sx			The left of the rect to set.
     * @param	sy			The top of the rect.
     * @param   rw			The width of the rect.
     * @param   rh			The height of the rect.
     * @param   col			The color to set the rect to.
     */
    private final void setRect(int sx, int sy, int rw, int rh, int col) {
    	// Clipped so that coarse blocks at the right or bottom edge stay inside the tile. For
    	// example, width 50, x = 48 and step 16 fill columns 48 and 49 only.
    	int ex = Math.min(sx + rw, tileWidth);
    	int ey = Math.min(sy + rh, tileHeight);
	    for (int y = sy; y < ey; ++y)
		    for (int x = sx; x < ex; ++x)
		    	pixBuf[y * tileWidth + x] = col;
    }
    
    
    /**
     * Get a string representation of this object.
     * 
     * @return          	This object as a string.
     */
    @Override
    public String toString() {
		return "Tile<" + tileId + ">";
    }
    

    // ******************************************************************** //
    // Private Types.
    // ******************************************************************** //

    /**
     * This object represents a Pixel-pack of data.
     */
	private static final class PixValues
		implements WorkItem.Result
	{
		
	    /**
	     * Create a PixValues with the given values.
	     * 
	     * @param	id			The work ID, for validation purposes.
	     * @param	pix			A Pixel-pack holding colour data for
	     * 						a rect.
	     * @param	ipv			The average iterations per value in
	     * 						the tile.
	     * @param	pass		The passes now done on this pixel
	     * 						data (after update).
	     */
	    private PixValues(long id, int[] pix, float ipv, int pass) {
			// Holds the tile's own buffer array, with the pass count already advanced.
			tileId = id;
	    	pixBuf = pix;
	    	itsPerValue = ipv;
	    	this.pass = pass;
	    }
	    
	    @Override
	    public long getId() {
	    	return tileId;
	    }

	    /**
	     * The work ID.  This must match the ID of the compute() item
	     * which created this object; this can be used for validation.
	     */
	    private final long tileId;
	    
	    /**
	     * The pixel-pack containing the new RGB values.
	     */
	    private final int[] pixBuf;

	    /**
	     * The mean iterations per point in this result packet.
	     */
	    private final float itsPerValue;

	    /**
	     * The number of passes done on this pixel data.
	     */
	    private final int pass;
	    

	    /**
	     * Serial version ID.
	     */
	    private static final long serialVersionUID = 7954670809299285790L;
	
	}


    // ******************************************************************** //
    // Private Data.
    // ******************************************************************** //

    /**
     * The unique numeric ID for this tile.
     */
    private final long tileId;

    /**
     * The rectangle this tile represents, in the scaled and translated
     * coord system.
     */
    private final Rectangle tileRect;

    /**
     * The width and height of this tile, in pixels.
     */
    private final int tileWidth, tileHeight;
    
	/**
	 * The target number of passes of computation required for this tile's data.
	 */
	private int numPasses = 0;

	
    /**
     * Buffer for the incoming Pixel data.
     */
    private int[] pixBuf;

    /**
     * The computation precision on tile's data.
     */
    private Precision compPrec;

    /**
     * The computation function for this tile.
     */
    private Iterator compFunc;

    /**
     * The representation function for this tile.
     */
    private RepFunc repFunc;

    /**
     * The (imag) starting X value for the computation.
     */
    private Fixed fracStartX;
    
    /**
     * The (imag) starting Y value for the computation.
     */
    private Fixed fracStartY;
    
    /**
     * Distance between successive points.
     */
    private Fixed fracPointScale;
    
    
	/**
	 * The mean iterations required to compute each point in this tile,
	 * in the most recent pass over that data.  0 if not yet defined.
	 */
	private float itsPerValue = 0;
	
	/**
	 * The number of passes done on the tile's data.
	 */
	private int pass = 0;
	
    /**
     * Serial version ID.
     */
    private static final long serialVersionUID = -1064640946054350905L;

}
