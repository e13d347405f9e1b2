package org.evmelin.fractest;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.evmelin.fixed.BaseFixed;
import org.evmelin.fixed.Fixed;
import org.evmelin.fractest.functions.Iterator;
import org.evmelin.fractest.palettes.Palette;
import org.evmelin.glowworm.Cluster;
import org.evmelin.glowworm.ClusterException;
import org.evmelin.glowworm.ClusterStats;
import org.evmelin.glowworm.Parameters;
import org.evmelin.glowworm.TimeoutException;
import org.evmelin.glowworm.WorkItem;
import org.evmelin.swing.app.Session;
import org.evmelin.swing.settings.SettingValues;

/**
 * Manage the fractal calculation.  This class creates the work units,
 * hands them off to the server cluster for computation, and assembles the
 * results.
 */
public class Calculator {

    /**
     * Listener interface for progress reporting.
     */
    public interface Listener {
    
        /**
         * Report that the calculation has been (re)configured.
         * This occurs when the details of the calculation have been
         * figured out.
         * 
         * @param	config		Configuration details for the calculation.
         */
        public void configured(Config config);
        
        
        /**
         * Report that the calculation has completed or failed.
         * 
         * @param	view		The view that was being completed.
         * @param	image		The completed image (or with the restored
         * 						pixels if failed).
         * @param	comp		The checkpointed computation state.
         * @param	error		If non-null, the computation failed, and this
         * 						indicates why.
         */
        public void finished(ViewData view, BufferedImage image,
        						CompState comp, Throwable error);
        

        /**
         * Report the state of progress on the calculation.  This does NOT
         * get called to report the final completion of the calculation;
         * that is done via finished() above.
         * 
         * @param	comp		The checkpointed computation state.
         * @param	progress	The current calculation progress.
         * @param	stats		If the calculation is complete, the
         * 						computation statistics.
         */
        public void progress(CompState comp, Progress progress, Totals stats);

        
        /**
         * Report the computation's current statistics.  This will be
         * called frequently, so the client shouldn't do anything too
         * heavyweight or time-consuming.
         * 
         * @param	state		The calculator's current state.
         * @param	currPass	The current pass in progress.
         * @param	stats		The computation statistics to date.
         */
        public void statistics(State state, int currPass, 
        						Totals stats);
        
    }




    public enum State {
        IDLE	(0xc0c0c0),
        RUNNING	(0x63e2ff),
        DONE	(0x60ff60),
        ABORTED	(0xd46aee),
        FAILED	(0xff3a3a),
        RESTORE	(0xd03aff);
        
        private State(int col) {
            stateColour = new Color(col);
        }
        
        /**
         * IDLE, RUNNING and RESTORE are not terminal. progFinish asserts that it only receives
         * terminal states.
         */
        public final boolean isTerminal() {
            return this == DONE || this == ABORTED || this == FAILED;
        }
        
        public final Color		stateColour;
    }
    
    
    
    /**
     * The parameters of a computation, as passed to the compute servers.
     */
    public final static class CompParams
    	implements Parameters
    {

    	// ******************************************************************
        // PUBLIC
    	// ******************************************************************
        
    	
    	/**
    	 * Create the computation parameters.  This contains all the
    	 * information that a remote computation server needs to do pixel
    	 * computations.
         *
         * @param	passes		Number of compute passes to perform.
    	 * @param	incr		Pass increment: iterate only every passIncr'th
    	 * 						pixel in the first pass; halving it each
    	 * 						subsequent pass.  Must be a power of two.
    	 * @param	aa			The anti-alias level to render at: 1 means 
    	 * 						do a full-resolution computation; 2 means do
    	 * 						2x2 supersampling, etc.
    	 * @param	i			Maximum iteration count; used to abort long
    	 * 						pixel computations.
    	 * @param	b			Bailout value, or 0 to use a default that
    	 * 						works for most fractal types.
         * @param   pal         The colour palette for this computation.
         * @param   col         The colouring function for this computation.
         */
    	private CompParams(int passes, int incr, int aa, int i, double b,
    						 Palette pal, Colouring col) {
            numPasses = passes;
            passIncr = incr;
            antiAlias = aa;
            maxIters = i;
            bailout = b;
            palette = pal;
            colouring = col;
        }
        
    	
    	@Override
    	public void prepare() {
    		// No-op.
    	}


        /**
         * Get the number of compute passes to perform.
         * 
         * @return              The number of compute passes to perform.
         */
        int getNumPasses() {
        	return numPasses;
        }
        

        /**
         * Get the pass increment: iterate only every passIncr'th pixel in
         * the first pass; halving it each subsequent pass.  Must be a
         * power of two.
         * 
         * @return				passIncr The pass increment.
         */
        int getPassIncr() {
        	return passIncr;
        }
        

        /**
         * Get the anti-aliasing level to use for the calculation.
         * 
         * @return              The anti-alias level.
         */
        int getAntiAlias() {
        	return antiAlias;
        }
        

        /**
         * Get the colour palette for the calculation.
         * 
         * @return              The colour palette.
         */
        Palette getPalette() {
        	return palette;
        }
        

        /**
         * Get the colouring function for the calculation.
         * 
         * @return              The colouring function to use.
         */
        Colouring getColouring() {
        	return colouring;
        }
        

        /**
         * Get the maximum iteration count for the computation.
         * 
         * @return				The maximum iteration count; used to abort
    	 * 						long pixel computations.
         */
        int getMaxIters() {
        	return maxIters;
        }
    

        /**
         * Get the bailout value for the computation.
         * 
         * @return				The bailout value, or 0 to use a default
         * 						appropriate for most fractal types.
         */
        double getBailout() {
        	return bailout;
        }
    

        
        // ******************************************************************
        // IMPLEMENTATION
        // ******************************************************************

        /** Serialisation version ID.  Change this whenever any
         * serialised fields in CompParams are changed in any way. */
        private static final long serialVersionUID = 7954670803799285790L;

        /** Number of compute passes to perform. */
        private final int 			numPasses;
        
        /** Pass increment: iterate only every passIncr'th pixel in
         * the first pass; halving it each subsequent pass.  Must be a
         * power of two.  */
        private final int 			passIncr;
        
        /** Anti-alias level to render at. */
        private final int antiAlias;
        
        /** Colour palette to use for the computation. */
        private final Palette palette;
    
        /** Colouring function to use for the computation. */
        private final Colouring colouring;
   
    	/** Maximum iteration count; used to abort long pixel computations. */
        private final int maxIters;
        
        /** Bailout value, or 0 to use a default appropriate for most
         * fractal types.  */
        private final double bailout;
    }
    
    
    
    /**
     * This class reports the current configuration of the computation, 
     * from a UI perspective.
     */
    public final static class Config {
        
    	// ******************************************************************
        // PUBLIC
    	// ******************************************************************
        
    	
    	/**
    	 * Create a configuration from the given parameters.
    	 * 
         * @param	title		The view title for the computation.
         * @param	prec		The arithmetic precision being used.
         * @param	ntiles		Number of tiles for the complete image.
    	 * @param	pixels		Number of pixels in the image.
    	 * @param	ppt			Number of pixels per tile.
    	 * @param	ppp			Number of (AA) points per pixel.
         * @param	fracRad		Horizontal radius of the image in fractal
         * 						coordinates.
         * @param	pixRad		Horizontal radius of the image in pixels.
         * @param	resFrac		Resolution required, as a fraction of the
         * 						avalilable resolution.
         * @param	resBits		The screen resolution bits that the current
         * 						view requires.
    	 */
        private Config(String title, Precision prec, int ntiles,
        				int pixels, int ppt, int ppp, BaseFixed fracRad,
        				 int pixRad, double resFrac, int resBits) {
        	viewTitle = title;
        	viewPrecision = prec;
        	numTiles = ntiles;
        	pixelsTotal = pixels;
        	pixPerTile = ppt;
        	pointsPerPix = ppp;
            fractalRadius = fracRad;
            pixelRadius = pixRad;
            resolutionFrac = resFrac;
            resolutionBits = resBits;
        }
        
        
        /**
         * Get the view title for the computation.  This will be null if
         * no title has been specified.
         * 
         * @return				The view title, or null.
         */
        public String getTitle() {
        	return viewTitle;
        }
        
        
        /**
         * Get the arithmetic precision set for the computation.
         * 
         * @return				The computation's arithmetic precision.
         */
        public Precision getPrecision() {
            return viewPrecision;
        }
        
        
        /**
         * Get the number of tiles into which the computation image is
         * broken for processing.
         * 
         * @return				The number of image tiles being computed.
         */
        public int getNumTiles() {
            return numTiles;
        }
        
        
        /**
         * Get the number of pixels per tile.
         * 
         * @return				The number of pixels per tile.
         */
        public int getTilePixels() {
            return pixPerTile;
        }
        
        
        /**
         * Get the number of points per tile.
         * 
         * @return				The number of points per tile.
         */
        public int getTilePoints() {
            // This is pixels per tile times AA points per pixel. For 16x6 tiles at aa 2, it is 96
            // * 4 = 384.
            return pixPerTile * pointsPerPix;
        }
        
        
        /**
         * Get the total number of pixels in the computation image.
         * 
         * @return				The computation image pixel count.
         */
        public int getTotPixels() {
            return pixelsTotal;
        }
        
        
        /**
         * Get the total number of computation points in the computation image.
         * 
         * @return				The computation image point count.
         */
        public int getTotPoints() {
            return pixelsTotal * pointsPerPix;
        }
        
        
        /**
         * Get the horizontal radius of the image in fractal coordinates.
         * 
         * @return				The fractal radius.
         */
        public BaseFixed getFracRadius() {
            return fractalRadius;
        }
        
        
        /**
         * Get the horizontal radius of the image in pixels.
         * 
         * @return				The image radius in pixels.
         */
        public int getImageRadius() {
        	return pixelRadius;
        }


        /**
         * Get the scale factor: the fractal distance represented by a
         * pixel.  In other words, this is the distance in fractal
         * coordinates between two adjacent pixels.
         * 
         * @return				The horizontal and vertical scale factor.
         */
        public Fixed getImageScale() {
        	// This equals imageScale from configure() only when pixelRadius is the imageCY passed
        	// there.
        	return fractalRadius.divide(pixelRadius);
        }
        
        
        /**
         * Get the resolution required for the current view, as a fraction of the
         * avalilable resolution.
         * 
         * @return				The resolution fraction in use.
         */
        public double getResFrac() {
        	return resolutionFrac;
        }
        
        
        /**
         * Get the screen resolution bits that the current
         * view requires, over the minimum 10 bits.
         * 
         * @return				The number of resolution bits required.
         */
        public int getResBits() {
        	return resolutionBits;
        }
        
        
        /**
         * All values are stored as strings under fractal-config-* keys. The arrays are not
         * included.
         */
        public void getMetaData(HashMap<String, String> values) {
        	values.put("fractal-config-prec-name", viewPrecision.getName());
        	values.put("fractal-config-prec-bits", 
        					"" + viewPrecision.getResolution());
        	values.put("fractal-config-need-bits", "" + resolutionBits);
        	values.put("fractal-config-tiles", "" + numTiles);
        	values.put("fractal-config-pixels", "" + pixelsTotal);
        	values.put("fractal-config-aa", "" + pointsPerPix);
        }


        @Override
    	public String toString() {
            return String.format(
            			"%,d pixels, %,d points, %,d bits, %3d%% resolution", 
            			pixelsTotal, pixelsTotal * pointsPerPix, 
            			resolutionBits, Math.round(resolutionFrac * 100.0));
        }
        
        
        // ******************************************************************
        // IMPLEMENTATION
        // ******************************************************************
    
   
    	/** The view title for the computation.  Will be null if no title
    	 * has been specified. */
        private final String viewTitle;
        
        /** View precision for the computation. */
        private final Precision viewPrecision;
        
        /** Number of tiles into which the computation image is
         * broken for processing.  */
        private final int numTiles;
        
        /** Total number of pixels in the image. */
        private final int pixelsTotal;
        
        /** Number of pixels per tile. */
        private final int pixPerTile;
        
        /** Number of anti-alias points per pixel. */
        private final int pointsPerPix;

        /** The horizontal radius of the image in fractal coordinates. */
        private final BaseFixed fractalRadius;
        
        /** The horizontal radius of the image in pixels. */
        private final int pixelRadius;
        
        /** The resolution required for the current view, as a fraction 
         * of the avalilable resolution. */
        private final double resolutionFrac;
        
        /** The screen resolution bits that the current
         * view requires, over the minimum 10 bits. */
        private final int resolutionBits;
    }
    
    
    
    /**
     * The saved state of a computation: the tile geometry and the
     * per-tile progress, so that a computation can be restored.
     */
    public final static class CompState
    	implements Serializable
    {
    	
    	/**
    	 * Capture the computation state from the given tiles.
    	 * 
    	 * @param	tx			Number of tiles in X.
    	 * @param	ty			Number of tiles in Y.
    	 * @param	tw			Width of each tile in pixels.
    	 * @param	th			Height of each tile in pixels.
    	 * @param	tiles		The tiles to capture.
    	 */
        private CompState(int tx, int ty, int tw, int th, Tile[] tiles) {
        	tilesX = tx;
        	tilesY = ty;
        	tileWidth = tw;
        	tileHeight = th;
        	
        	// State arrays use the same row-major, top-row-first index as tileSet (ty * tilesX +
        	// tx). restore() relies on this.
        	int nt = tiles.length;
        	tilePasses = new int[nt];
        	tileSlowness = new float[nt];
        	for (int i = 0; i < nt; ++i) {
        		tilePasses[i] = tiles[i].getPassesDone();
        		tileSlowness[i] = tiles[i].getSlowness();
        	}
        }
        
        
        /**
         * Determine whether this state can be restored for the given
         * view and image.
         * 
         * @param	view		The view to check against.
         * @param	image		The image to check against.
         * @return				true iff the tile geometry and image size
         * 						match.
         */
        public boolean compatibleWith(ViewData view, BufferedImage image) {
        	ViewData.ImageSize size = view.getImageSize();
        	
        	// Work out the tile geometry the same way configure() does.
            int tileMinWidth = Math.max(view.getProgressive().blockDim(), 1);
            int tileMinHeight = Math.max(tileMinWidth / 2, 1);
            int tw = Math.max(size.width / TILE_X_FRAC, tileMinWidth);
            tw -= tw % tileMinWidth;
            int th = Math.max(size.height / TILE_Y_FRAC, tileMinHeight);
            th -= th % tileMinHeight;
            int tx = (size.width + tw - 1) / tw;
            int ty = (size.height + th - 1) / th;
            
            // Per-tile arrays are indexed by tile position, so any change in the grid would apply
            // the pass counts to the wrong tiles.
            if (tilesX != tx || tilesY != ty
            			|| tileWidth != tw || tileHeight != th)
            	return false;
            if (image.getWidth() != size.width || image.getHeight() != size.height)
            	return false;
            return true;
        }
        
        
        @Override
        public String toString() {
        	return String.format("Comp<%d\u00d7%d tiles, %d\u00d7%d pix, %d states>",
        				tilesX, tilesY, tileWidth, tileHeight,
        				tilePasses.length);
        }
        
        
        /** Number of tiles in X. */
        private final int tilesX;
        
        /** Number of tiles in Y. */
        private final int tilesY;
        
        /** Width of each tile in pixels. */
        private final int tileWidth;
        
        /** Height of each tile in pixels. */
        private final int tileHeight;
        
        /** Number of passes done for each tile. */
        private final int[] tilePasses;
        
        /** Slowness of each tile. */
        private final float[] tileSlowness;
        
        /** Serialisation version ID. */
        private static final long serialVersionUID = 6861032003066609512L;
    }
    
    
    
    /**
     * This class stores details the current execution progress of the
     * computation.  Note that instances of this class are passed around
     * between threads, so they must be kept immutable.
     */
    public final static class Progress {
    
    	/**
    	 * Construct a progress state.
    	 * 
    	 * @param	state		Current computation state.
    	 * @param	pass		Current pass within the calculation.
    	 * @param	running		Set of tiles currently running.
    	 * @param	completed	The tile from which pixels were just received.
    	 */
        private Progress(State state, int pass, Set<Tile> running,
        					Tile completed) {
        	currentState = state;
        	currentPass = pass;
    		updatedTile = completed;
    		allTiles = null;
    		// The running set is copied into a new array. The live set is changed by cluster
    		// threads after this Progress has been queued.
    		runningTiles = new Tile[running.size()];
    		running.toArray(runningTiles);
        }
        
        
    	/**
    	 * Construct a progress state which reports a full set of pixels,
    	 * for a restore operation.
    	 * 
    	 * @param	state		Current computation state.  This must be
    	 * 		RESTORE, to show that the progress is a restore.
    	 * @param	pass		Current pass within the calculation.
    	 * @param	allTiles	The tiles from which pixels can be got.
    	 */
        private Progress(State state, int pass, Tile[] allTiles) {
        	// This constructor is only for restore reports, so it always carries every tile and no
        	// updated tile.
        	assert state == State.RESTORE;
        	
        	currentState = state;
        	currentPass = pass;
    		updatedTile = null;		// because there is nothing to update.
    		runningTiles = new Tile[0];
    		// The array is copied so the snapshot passed to the event thread keeps its own list of
    		// tiles.
    		this.allTiles = Arrays.copyOf(allTiles, allTiles.length);
        }
        
        
        /** The current state of the computation. */
        public final State 			currentState;
        
        /** The current pass within the calculation. */
        public final int 			currentPass;
        
        /** Details of all currently-running tiles. */
        public final Tile[]			runningTiles;
        
        /** Details of all tiles, if this represents a restore. */
        public final Tile[]			allTiles;
        
        /** The tile whose pixels are just done, if any. */
        public final Tile			updatedTile;
    }
    
    
    
    // ==================================================================
    // CREATION
    // ==================================================================
    
    
    /**
     * Create a new Calculator instance.
     * 
     * @param	app			The parent app instance.
     * @param	res			The cluster to use for compute execution.
     * @param	listener	The progress listener.
     */
    public Calculator(FracTest app, Cluster res, Listener listener) {
    	parentApp = app;
    	currentSession = app.getCurrentSession();
    	computeCluster = res;
    	progressListener = listener;
        
		// Cluster events start flowing to this calculator as soon as it is constructed.
		computeCluster.addListener(clusterListener);

		compRunningTiles = new HashSet<Tile>();
    }
    
    
    /**
     * Enable or disable logging of reporting statistics.
     * 
     * @param	enable				True to enable log reports, false
     * 								to disable.
     */
    public void setShowStats(boolean enable) {
        showStats = enable;
    }
    
    
    
	// ==================================================================
    // IMAGE MANAGEMENT
    // ==================================================================

    
    /**
     * Get the buffer width.
     * 
     * @return				The buffer width in pixels.
     */
    public int getWidth() {
    	return imageWidth;
    }
    
    
    /**
     * Get the buffer height.
     * 
     * @return				The buffer height in pixels.
     */
    public int getHeight() {
    	return imageHeight;
    }
    
    
    /**
     * Set a new buffer size.  This should be called prior to starting
     * a calculation, to set the output resolution.  It does not start
     * a re-generation of the image.
     * 
     * @param	width		The buffer width in pixels.
     * @param	height		The buffer height in pixels.
     */
    public void setBuffer(int width, int height) {
    	// Any running computation is stopped first, because its tiles would otherwise write into a
    	// buffer of the old size.
    	stop(null);
    	
    	imageWidth = width;
    	imageHeight = height;
    	imageBuffer = new BufferedImage(imageWidth, imageHeight,
    									BufferedImage.TYPE_INT_RGB);
    	bufferGfx = imageBuffer.createGraphics();
    	imageCX = imageWidth / 2;
    	imageCY = imageHeight / 2;

        confPixelsTotal = imageWidth * imageHeight;
        configure();
    }
    
    
    /**
     * Configure the computation, based on the buffer size and view data.
     */
    private void configure() {
    	// Configuring needs both a buffer size and a view. Until both exist, setBuffer and doStart
    	// simply defer to each other.
    	if (imageWidth == 0 || imageHeight == 0 || viewData == null)
    		return;
    	
        int tileMinWidth = Math.max(viewData.getProgressive().blockDim(), 1);
        int tileMinHeight = Math.max(tileMinWidth / 2, 1);

        // Decide the size of the tiles, and the number in each direction.
        tileWidth = Math.max(imageWidth / TILE_X_FRAC, tileMinWidth);
        tileWidth -= tileWidth % tileMinWidth;
        // Tile height is about 1/80 of the image, rounded down to a multiple of half the block
        // size. For height 600 and blockDim 4, 600 / 80 = 7, which rounds down to 6, giving tilesY
        // = 100.
        tileHeight = Math.max(imageHeight / TILE_Y_FRAC, tileMinHeight);
        tileHeight -= tileHeight % tileMinHeight;
        // This is a ceiling division, so a partial last column or row still gets a tile. That tile
        // is clipped to the image below.
        tilesX = (imageWidth + tileWidth - 1) / tileWidth;
        tilesY = (imageHeight + tileHeight - 1) / tileHeight;
        
        // Create all the tiles.
        tileSet = new Tile[tilesX * tilesY];
        for (int ty = 0; ty < tilesY; ++ty) {
            int pixY = ty * tileHeight;
            
            for (int tx = 0; tx < tilesX; ++tx) {
                int pixX = tx * tileWidth;
                // Tile IDs count rows from the bottom of the image while tileSet counts them from
                // the top. With tilesX = 50 and tilesY = 100, the tile at tx = 0, ty = 0 gets id
                // 99 * 50 = 4950. This matches the image's Y axis, which runs upward.
                int id = (tilesY - ty - 1) * tilesX + tx;
                
                // Edge tiles are cut to the image bounds, so only the last row or column can be
                // smaller than tileWidth x tileHeight.
                int w = Math.min(imageWidth - pixX, tileWidth);
                int h = Math.min(imageHeight - pixY, tileHeight);
                Tile tile = new Tile(id, new Rectangle(pixX, pixY, w, h));
                tileSet[ty * tilesX + tx] = tile;
            }
        }

        // Figure the image scale and desired resolution.
        imageScale = viewRad.divide(imageCY);
        int aa = viewData.getAntiAlias().blockSize;
        confPointsPerPix = aa * aa;
        confResBits = viewData.getBitsNeeded();
    	// A negative bit count from the view means the required resolution could not be
    	// determined.
    	boolean resOk = (confResBits < 0) ? false : true;
        confPrecision = viewData.getRequiredPrecision();
        // Precision is checked at the anti-alias sample spacing, which is finer than the pixel
        // spacing by a factor of aa.
        Fixed pointScale = imageScale.divide(aa);
    	if (!confPrecision.checkResolution(viewCX, viewCY, pointScale))
    		resOk = false;
    	double bitsAvail = confPrecision.getResolution();
    	// This is the share of the usable bits above the 10-bit floor. For 30 bits needed and 50
    	// available, it is (30-10)/(50-10) = 0.5. If the resolution is not OK, it is set to
    	// Double.MAX_VALUE so that it reads as over 100%.
    	confResFrac = resOk? 
    			(confResBits - 10.0) / (bitsAvail - 10.0): Double.MAX_VALUE;
    	
    	compConfiguration = new Config(viewData.getTitle(), 
    			confPrecision, tilesX * tilesY, confPixelsTotal,
    			tileWidth * tileHeight, confPointsPerPix,
    			viewRad, imageCY, confResFrac, confResBits);
        // The config is stored on the view before the listener is told, so that anything reading
        // the view during the callback sees the new config.
        viewData.setConfig(compConfiguration);
        // Listeners are always called on the Swing event thread, because cluster callbacks arrive
        // on other threads.
        SwingUtilities.invokeLater(() -> { 
        			progressListener.configured(compConfiguration); });
            
        // Configure each tile.  We set up a fractal function instance
        // for each tile rather than each image.
    	RepFunc rf = viewData.getRepFunc();
        int passes = viewData.getProgressive().numPasses;
        for (int tx = 0; tx < tilesX; ++tx) {
            int px = tx * tileWidth;

            for (int ty = 0; ty < tilesY; ++ty) {
                int py = ty * tileHeight;

                // Each tile gets its own function instance, so tiles computed concurrently do not
                // share iterator state.
                Iterator func = viewData.getFunction(confPrecision);

                // Configure the tile.
                Tile tile = tileSet[ty * tilesX + tx];
                // Each tile's fractal origin is its bottom-left pixel offset from the buffer
                // centre, times the scale, plus the view centre.
                Fixed rx = imageScale.multiply(px - imageCX).add(viewCX);
                Fixed ry = imageScale.multiply(py - imageCY).add(viewCY);
                tile.setFractal(confPrecision, func, rf, rx, ry, imageScale,
                        		passes);
            }
        }

        // The buffer is cleared to dark grey before any results arrive. doStart calls restore()
        // after configure(), so restored pixels are drawn over this fill.
        bufferGfx.setColor(Color.DARK_GRAY);
        bufferGfx.fillRect(0, 0, imageWidth, imageHeight);
    }
    
    
    /**
     * Restore from the given image and computation state.  The computation
     * is not started by this method.
     * 
     * @param	comp		The computation state to restore.
     * @param	image		The image to restore.
     * 
     * @throws	UserException	If the state or image is not legal for the
     * 				current image size.
     */
    private void restore(CompState comp, BufferedImage image)
    	throws UserException
    {
    	// Check that the checkpoint geometry is still compatible.
    	if (comp.tilesX != tilesX || comp.tilesY != tilesY
    			 || comp.tileWidth != tileWidth || comp.tileHeight != tileHeight)
    		throw new UserException("The stored state is not compatible " +
    				"with the stored image.  Re-rendering from start.");
    	if (image.getWidth() != imageWidth || image.getHeight() != imageHeight)
    		throw new UserException("Image not compatible " +
    				"(image " + image.getWidth() + "x" + image.getHeight() +
    				" != " + imageWidth + "x" + imageHeight + ")." +
    				"  Re-rendering from start.");
    	
    	// Set the pixels from the image and state given.
        for (int y = 0; y < tilesY; ++y) {
            for (int x = 0; x < tilesX; ++x) {
            	int index = y * tilesX + x;
                Tile tile = tileSet[index];
                int pass = comp.tilePasses[index];
                float slowness = comp.tileSlowness[index];
            	Rectangle rect = tile.getRect();
                int tx = rect.x, ty = rect.y, tw = rect.width, th = rect.height;
                int[] pixels = new int[tw * th];
                
                // Get the tile pixels from the image.  Note the inverted
                // Y coordinate.
                int imgY = imageHeight - ty - th;
                // A negative scan size with offset pixels.length - tw reads the image rows
                // bottom-up into the tile array. The first image row therefore lands in the last
                // tile row. For tw = 4 and th = 3, rows are written at offsets 8, 4 and 0. This
                // must match the write in progTileDone, or restored tiles come back upside down.
                pixels = image.getRGB(tx, imgY, tw, th, pixels,
                					pixels.length - tw, -tw);
                    
                tile.restore(pass, slowness, pixels);
            }
        }

        // Put the complete image out there.
        bufferGfx.drawImage(image, 0, 0, null);
    }
    
    
    /**
     * Get the buffer to which the algorithm results are written.
     * 
     * @return				The buffer to which results are written.
     */
    public BufferedImage getImage() {
        return imageBuffer;
    }
    
    
    /**
     * Save the current computation state.  Note that this method 
     * *doesn't* lock the lock object, so it's not thread-safe.  It is
     * OK to call it when running, and the worse that will happen is
     * that we capture the state mid-update.
     * 
     * @return              The current computation state.
     */
    public CompState getState() {
        return new CompState(tilesX, tilesY, tileWidth, tileHeight, tileSet);
    }
    
    
    
    // ******************************************************************
    // COORDINATE CONVERSION
    // ******************************************************************
    
    
    /**
     * From the given image pixel X coordinate, get the corresponding fractal
     * coordinate, as a fixed-point number.
     * 
     * @param	fwords		Number of 32-bit words for the result.
     * @param	pixel		Pixel X coordinate to convert.
     * @return				The corresponding fractal coordinate.
     */
    Fixed imageXCoordToFractal(int fwords, double pixel) {
    	// Before the first configure() there is no scale, so every conversion returns null.
    	if (imageScale == null)
    		return null;
        // The scale is rebuilt with fwords words, so the result has the precision the caller asked
        // for, not the precision of imageScale.
        return new Fixed(1, fwords, imageScale).multiply(pixel - imageCX)
        			.add(viewCX);
    }
    
    
    /**
     * From the given image pixel Y coordinate, get the corresponding fractal
     * coordinate, as a fixed-point number.
     * 
     * @param	fwords		Number of 32-bit words for the result.
     * @param	pixel		Pixel Y coordinate to convert.
     * @return				The corresponding fractal coordinate.
     */
    Fixed imageYCoordToFractal(int fwords, double pixel) {
    	if (imageScale == null)
    		return null;
        return new Fixed(1, fwords, imageScale).multiply(pixel - imageCY)
    				.add(viewCY);
    }
    

    /**
     * From the given image pixel distance, get the corresponding fractal
     * distance, as a fixed-point number.
     * 
     * @param	fwords		Number of 32-bit words for the result.
     * @param	pixel		Pixel distance to convert.
     * @return				The corresponding fractal distance.
     */
    Fixed imageSizeToFractal(int fwords, double pixel) {
    	if (imageScale == null)
    		return null;
        return new Fixed(1, fwords, imageScale).multiply(pixel);
    }
    

    /**
     * From the given fractal coordinate, get the corresponding image pixel X
     * coordinate.
     * 
     * @param	f			Fractal coordinate to convert.
     * @return				The corresponding image coordinate.
     */
    Double fractalXCoordToImage(BaseFixed f) {
    	if (imageScale == null)
    		return null;
        // This is the inverse of imageXCoordToFractal: (f - centre) / scale + imageCX. Precision
        // is reduced to a double only after the division.
        return f.subtract(viewCX).divide(imageScale).doubleValue() + imageCX;
    }
    

    /**
     * From the given fractal coordinate, get the corresponding image pixel Y
     * coordinate.
     * 
     * @param	f			Fractal coordinate to convert.
     * @return				The corresponding image coordinate.
     */
    Double fractalYCoordToImage(BaseFixed f) {
    	if (imageScale == null)
    		return null;
        return f.subtract(viewCY).divide(imageScale).doubleValue() + imageCY;
    }
    

    /**
     * From the given fractal distance, get the corresponding image pixel
     * distance.
     * 
     * @param	f			Fractal distance to convert.
     * @return				The corresponding image distance.
     */
    Double fractalSizeToImage(BaseFixed f) {
    	if (imageScale == null)
    		return null;
        return f.divide(imageScale).doubleValue();
    }


    
    
    
    // ==================================================================
    // COMPUTATION CONTROL
    // ==================================================================
    
    
    /**
     * Start a fractal calculation.  If a calculation is in progress, it 
     * will be interrupted.
     * 
     * @param	view		The view info for the view to generate.
     * @param	state		Saved calculation state to restore, or null to
     * 						start from fresh.
     * @throws	UserException	There was a problem starting the calc.
     */
    public void start(ViewData view, Files.StateData state)
    	throws UserException
    {
    	// Don't start a calculation if we have no buffer to render to.
        if (imageWidth == 0 || imageHeight == 0)
            return;
        
        // Stop any running computation.
        stop(null);

        // Leave the rest of the initialisation to a later event on the
        // Swing event thread.
        SwingUtilities.invokeLater(() -> {
        		doStart(view, state);
        	});
    }
    
    
    /**
     * Actually start up a fractal calculation.  This involves setting
     * up parameters, and other startup cruft.  The actual processing is
     * done by the compute cluster.
     * 
     * @param	view		The view info for the view to generate.
     * @param	state		Saved calculation state to restore, or null to
     * 						start from fresh.
     */
    private void doStart(ViewData view, Files.StateData state) {
    	System.out.printf("%4d Calc doStart %s\n",
    					  System.currentTimeMillis() % 10000L,
    					  view.getHistoryFile().getName());
    	
        // Initialise the computation sub-state.
        viewData = view;
        viewCX = viewData.getCentreX();
        viewCY = viewData.getCentreY();
        viewRad = viewData.getRadius();
        
        // Configure for the specific buffer and view.
        configure();
        
        // If we have computation state to restore, do the business.
        // Beware of recoverable errors here.
        if (state != null && state.comp != null && state.image != null) {
        	synchronized (threadLock) {
            	try {
					restore(state.comp, state.image);
		        	reportRestore();
				} catch (UserException e) {
					// Recoverable -- restore is just aborted.
					parentApp.reportError(e);
				}
			}
        }
        
        // Initialise the computation progress.
        progReset();
        progStart();
        
    	// Set up the computation parameters.
        int passes = viewData.getProgressive().numPasses;
        int incr = viewData.getProgressive().passIncr;
        int aa = viewData.getAntiAlias().blockSize;
        Palette pal = viewData.getPalette();
        Colouring col = viewData.getColouring();
        int iters = viewData.getMaxIter();
        double bail = viewData.getBailout();
        CompParams params = new CompParams(passes, incr, aa, iters, bail,
        		   pal, col);
        
        // Start the computation cluster. If it fails, abort.
        try {
			// The cluster is started before any work is queued. If it fails to start, the run ends
			// as ABORTED and nothing is queued.
			computeCluster.start(tilesX * tilesY, params, compStats, serverStats);
		} catch (ClusterException e) {
			progFinish(State.ABORTED, null, 
					new UserException("cluster start failed", e));
			return;
		}
        
        // Queue the work.  Skip tiles that have a complete result.
        synchronized (threadLock) {
        	compTilesQueued = 0;
            for (int i = 0; i < tilesX * tilesY; ++i)
                if (!tileSet[i].isDone()) {
                	computeCluster.execute(tileSet[i]);
                	++compTilesQueued;
                }
            System.out.printf("%4d Calc executed %s\n",
					  System.currentTimeMillis() % 10000L,
					  view.getHistoryFile().getName());
            
            // If everything was already done, we're done.
    		if (compTilesQueued == 0) {
    			stopExecutor();
    			progFinish(State.DONE, null, null);
    		}
    	}
    }
    
    
    /**
     * This inner class handles events from the compute cluster.
     */
    private Cluster.Listener   clusterListener = new Cluster.Listener() {
    	
    	@Override
    	public void workStarted(WorkItem t) {
    		tileStarted((Tile) t);
    	}

    	
    	@Override
    	public void stats(ClusterStats stats) {
    		compStats = (Totals) stats;
    		reportStats(compStats);
    		// Checkpoints are driven by the cluster's statistics callbacks, so none are written
    		// while the cluster is not reporting.
    		checkCheckpoint();
    	}

    	
    	@Override
    	public boolean workDone(WorkItem t) {
    		// The return value passes tileCompleted's all-done flag back to the cluster.
    		return tileCompleted((Tile) t);
    	}

    	
    	@Override
    	public void complete(ClusterStats stats) {
    		computationCompleted((Totals) stats);
    	}

    	
    	@Override
		public void serverFailed(String host, Throwable cause) {
		}

    };
    
    
    /**
     * This is called when a tile is started.
     * 
     * @param	tile		The tile that just started.
     */
    private final void tileStarted(Tile tile) {
    	progTileStart(tile);
    }
    
    
    /**
     * This is called when a tile is completed.  It updates the
     * task list, and schedules a new task if anything is left to do.  
     * 
     * @param	tile		The tile that was just completed.
     * @return				If true, all tasks are completed.
     */
    private final boolean tileCompleted(Tile tile) {
    	
    	boolean allDone;
    	
    	synchronized (threadLock) {
    		progTileDone(tile);
    		// This tile's queued slot is released, and below it is re-queued if the tile still has
    		// passes left. The count reaches zero only when every tile is done.
    		--compTilesQueued;

    		if (!tile.isDone()) {
            	computeCluster.execute(tile);
            	++compTilesQueued;
            }
    		
    		allDone = compTilesQueued == 0;
    	}
    	// Returning true tells the cluster that all work is finished.
    	return allDone;
    }
    
    
    /**
     * This is called when all work is complete.
     * 
     * @param	stats		Computation statistics for the completed
     * 						computation, or null.
     */
    private final void computationCompleted(Totals stats) {
    	System.out.printf("%4d Calc finished\n",
			  System.currentTimeMillis() % 10000L);
    	// Completion arrives on a cluster thread. The final state change is moved to the event
    	// thread.
    	SwingUtilities.invokeLater(() -> { 
    			progFinish(State.DONE, stats, null); });
    }

    
    /**
     * Stop any running computation.
     * 
     * @param	error		If non-null, the computation failed, and this
     * 						indicates why.
     */
    public void stop(Throwable error) {
    	
    	System.out.printf("%4d Calc stop\n",
			  System.currentTimeMillis() % 10000L);
    	
    	// Interrupt all current tasks and shut down any other processing.  
        if (!stopExecutor())
        	return;
        
        // At this stage, all the tiles are gone.
		progFinish(State.ABORTED, null, error);
    }
    
    
    /**
     * Stop the computation cluster.
     * 
     * @return				The result of the cluster stop; true if it
     * 						timed out or was interrupted.
     */
    private boolean stopExecutor() {
        // Cancel current tasks and shut down the cluster.
        try {
			// Waits up to 12 seconds for the cluster to shut down.
			return computeCluster.stop(12000L);
			
        } catch (TimeoutException e) {
        	// With assertions disabled, a timeout falls through and is treated the same as an
        	// interruption.
        	assert false : "thread pool did not shut down cleanly";
        } catch (InterruptedException e) {
			;
		}
		
        // After a timeout or interruption, the result is true, so stop() still reports ABORTED.
        return true;
    }
    
    
    /**
     * Determine whether a fractal calculation is currently running.
     * 
     * @return				true iff a calculation is running.
     */
    public boolean isRunning() {
    	if (compState == State.RUNNING)
    		return true;
        else
        	return false;
    }
    
    
    /**
     * To be called when the task stop is completed.  Deletes any
     * checkpoint files.
     */
    public void stopCompleted() {
        // Checkpoint files are deleted only after the run has left the RUNNING state.
        assert !(isRunning());
        clearCheckpoints();
    }
    
    
    /**
     * Get the amount of uncommitted work in milliseconds.  This can be
     * used, when starting a re-calculation, to determine whether to
     * prompt the user to save changes.  Note that if a calculation
     * is running, the result may change at any point.  If no work has
     * been done, or the work has been committed, 0 is returned.
     * 
     * @return				The amount of uncommitted work, in ms.
     */
    public long getUnsavedWork() {
    	// We use the time when progress was last reported for this.
    	if (compStartTime == 0 || compProgressTime == 0)
    		return 0;
        // The measure of unsaved work is the time from the start of the run to the last progress
        // report. It is 0 if workSaved() has cleared the progress time.
        return compProgressTime - compStartTime;
    }
    
    
    /**
     * This should be called when edits to the current image have
     * been committed to a file.
     */
    public void workSaved() {
    	// Work that is still running is never marked as saved, because more progress can still
    	// arrive.
    	if (compState == State.RUNNING)
    		return;
        compProgressTime = 0;
    }
    
    
    // ******************************************************************
    // PROGRESS MANAGEMENT
    // ******************************************************************
    
    
    /** 
     * Reset the progress so that no work has been done.
     */
    private void progReset() {
    	synchronized (threadLock) {
	        // The total point count uses the values from the last configure(). For an 800x600
	        // image at aa 2, that is 480000 * 4 = 1920000.
	        int totPoints = confPixelsTotal * confPointsPerPix;
	    	
	        compStats = new Totals(totPoints);
	        serverStats = new Statistics();
	        compRunningTiles.clear();
	        // -1 means no tile has started yet. The first tileStarted callback raises it to that
	        // tile's pass count.
	        compPass = -1;
	        
	        // The resolution figures are zeroed here, but the Config already sent to the listener
	        // keeps the values computed in configure().
	        confResFrac = 0;
	        confResBits = 0;
	        
	        periodicPrevTime = 0;
	        compTilesQueued = 0;
	
	    	// We're idle.
	        compState = State.IDLE;
    	}
    }
    
    
    /** 
     * Indicate that a new calculation has just started.  We don't
     * strictly need the state lock for this (it goes idle -> running),
     * but we take it anyway for cleanliness.
     */
    private void progStart() {
    	synchronized (threadLock) {
    		compStartTime = System.currentTimeMillis();
    		compProgressTime = 0;
            compState = State.RUNNING;
            
    		// The view comment is marked RUNNING, and a terminal report later replaces it with the
    		// final state.
    		viewData.setComment(viewData.renderString() + "\nRUNNING");
    		
            // Starting a run counts as a fresh checkpoint, so the first checkpoint is deferred by
            // one interval.
            setCheckpointed();
            reportProgress(State.RUNNING, null, null);
    	}
    }
    
    
    /** 
     * Indicate that work has started on the given tile.
     * 
     * @param	tile		The tile that just started.
     */
    private void progTileStart(Tile tile) {
        synchronized (threadLock) {
        	// Tile callbacks are only accepted in the RUNNING state. A callback arriving after the
        	// run has finished throws here.
        	if (compState != State.RUNNING)
        		throw new IllegalStateException("Tile start in state " +
        										compState.name());
            // compPass tracks the highest pass count among the tiles that have started.
            if (tile.getPassesDone() > compPass)
            	compPass = tile.getPassesDone();
            compRunningTiles.add(tile);
            
            reportProgress(State.RUNNING, null, null);
        }
    }
    
    
    /**
     * Record progress in the calculation: a tile was just finished or
     * updated.
     * 
     * @param	tile		The tile that was completed.
     */
    private void progTileDone(Tile tile) {
        synchronized (threadLock) {
        	if (compState != State.RUNNING)
        		throw new IllegalStateException("Tile done in state " +
        										compState.name());
        	
            // Set the buffer pixels from the newly-arrived tile.
            Rectangle rect = tile.getRect();
            int tx = rect.x, ty = rect.y, tw = rect.width, th = rect.height;
            int[] pixels = tile.getPixels();
            // A tile computed for a different buffer size is dropped without touching the buffer.
            if (tx + tw > imageWidth || ty + th > imageHeight)
            	// The tile doesn't fit the current buffer.
        		return;
            // Beware the inversion of the Y coordinate for getting the
            // buffer pixels.
            int imgY = imageHeight - ty - th;
            // This is the mirror of the read in restore(). The tile's last array row, at offset
            // pixels.length - tw, goes to image row imgY, and each later image row steps back by
            // tw in the array.
            imageBuffer.setRGB(tx, imgY, tw, th,
                             pixels, pixels.length - tw, -tw);

        	compRunningTiles.remove(tile);
            reportProgress(State.RUNNING, tile, null);
        }
    }
    
    
    /**
     * Set in a terminal progress state.
     * 
     * @param	state		The terminal state to put into.
     * @param	stats		If the calculation is complete, the
     * 						computation statistics.
     * @param	error		If non-null, the computation failed, and this
     * 						indicates why.
     */
    private void progFinish(State state, Totals stats, Throwable error) {
    	assert state.isTerminal();
    	
        synchronized (threadLock) {
        	compRunningTiles.clear();
        	compState = state;
            
        	reportProgress(state, null, stats); 
         }
        
        // The finished callback is queued after the lock is released. Its getState() is taken when
        // it runs on the event thread, not at this point.
        SwingUtilities.invokeLater(() -> {
        		progressListener.finished(viewData, imageBuffer, getState(),
        								  error); });
    }
    
    
    /**
     * Report progress to the listener.
     * 
     * @param   state		The state at which the notification is delivered.
     * @param	tile		The tile that was just completed, or null if
     * 						work has just started up.
     * @param	stats		If the calculation is complete, the
     * 						computation statistics.
	 */
	private void reportProgress(State state, Tile tile, Totals stats) {
		// Callers must hold threadLock, so that compState, compPass and the running set are
		// captured together.
		assert Thread.holdsLock(threadLock);
		assert (tile == null) || ((state == State.RUNNING));

		compProgressTime = System.currentTimeMillis();
		
		// The Progress records compState rather than the state argument, and copies the running
		// set into an array. This gives the event thread a fixed snapshot while worker threads
		// keep changing the set.
		Progress p = new Progress(compState, compPass, compRunningTiles, 
									tile);
        SwingUtilities.invokeLater(() -> { 
        				progressListener.progress(getState(), p, stats); });

        // Only terminal states write statistics and the final state name into the view comment.
        // During a run, the comment keeps the RUNNING marker set in progStart.
        if (state.isTerminal()) { 
        	viewData.setStats(stats);
        	String comment = viewData.renderString() + "\n";
        	if (stats != null)
        		comment += state.name() + ": " + stats.toString();
        	else
        		comment += state.name();
        	viewData.setComment(comment);
        }
    }
	
	/**
	 * Report a restore from checkpoint files to the listener.
	 */
	private void reportRestore() {
		// Must be called under threadLock, as restore() is in doStart.
		assert Thread.holdsLock(threadLock);

		// A RESTORE progress carries every tile, so the listener can repaint the whole image, not
		// just one updated tile.
		Progress p = new Progress(State.RESTORE, compPass, tileSet);
        SwingUtilities.invokeLater(() -> { 
        				progressListener.progress(getState(), p, null); });
	}

	
	/**
	 * Report computation statistics to the listener and to the log.
	 * 
	 * @param	stats			The computation statistics to report.
	 */
	private void reportStats(Totals stats) { 
        SwingUtilities.invokeLater(() -> { 
    			// compState and compPass are read when this runs on the event thread, not when the
    			// statistics arrive.
    			progressListener.statistics(compState, compPass, stats); });
        
        // Report progress to the log.
        if (showStats) {
        	// Statistics are logged on the first report and on the final report when the run has
        	// stopped. Otherwise they are logged at most once every STATS_REPORT_INTERVAL of
        	// elapsed computation time.
        	boolean report =
        			(periodicPrevTime == 0) || (!stats.isRunning());
        	if (!report) {
        		long delta = stats.getElapsedTime() - periodicPrevTime;
        		report = (delta >= STATS_REPORT_INTERVAL);
        	}
        	if (report) {
        		stats.report();
        		periodicPrevTime = stats.getElapsedTime();
        	}
        }
	}

	
    /**
     * Update our settings.
     * 
     * @param       delta      Map of settings that have been set or updated.
     */
    void settingsUpdate(SettingValues delta) {
        if (delta.isSet("checkpointInterval")) {
            long mins = delta.getLong("checkpointInterval");
            // The interval is clamped to 0–60 minutes and stored in ms. For example, 5 minutes
            // becomes 300000. Zero disables checkpoints.
            mins = Math.max(mins, 0);
            mins = Math.min(mins, 60);
            checkpointInterval = mins * 60L * 1000L;
        }
        if (delta.isSet("checkpointCount")) {
            int cps = delta.getInt("checkpointCount");
            // At least 2 and at most 100 checkpoint files are kept in rotation.
            cps = Math.max(cps, 2);
            cps = Math.min(cps, 100);
            checkpointLimit = cps;
        }
    }
    
    
    /**
     * Check whether we need a checkpoint, and save the result if so.
     */
    private void checkCheckpoint() {
    	if (!checkpointNeeded())
    		return;
    	
        try {
        	// Note: getState(), getImage(), and viewData must all be consistent.
        	File cp = currentSession.createSequentialFile("checkpoint", "png", 
        													checkpointLimit);
        	BufferedImage image = getImage();
        	Calculator.CompState state = getState();
            Files.saveFile(cp, viewData, image, state);
        } catch (Exception e) {
            parentApp.reportError("Calculation checkpoint failed", e);
        }
        
        // The time is updated even if saving failed, so a failing save is retried only after a
        // full interval, not on every statistics callback.
        checkpointTime = System.currentTimeMillis();
    }
    
    
    /**
     * Set the state meaning that we have just created a checkpoint, or
     * that we don't want a checkpoint for a while.
     */
    private void setCheckpointed() {
        checkpointTime = System.currentTimeMillis();
    }
    
    
    /**
     * Determine whether a checkpoint is required.
     * 
     * @return				True iff a checkpoint is required
     */
    private boolean checkpointNeeded() {
    	if (!isRunning())
    		return false;
    	
        if (checkpointInterval == 0)
            // Disabled.
            return false;
        
        // Zero means no checkpoint has been taken yet. progStart() always sets this time, so
        // during a run the first checkpoint comes only after one full interval.
        if (checkpointTime == 0)
            return true;
        
        long now = System.currentTimeMillis();
        if (now - checkpointTime > checkpointInterval)
            return true;
        
        return false;
    }
    
    
    /**
     * Clear any existing checkpoint files.
     */
    private void clearCheckpoints() {
		try {
			currentSession.deleteSequentialFiles("checkpoint");
		} catch (Exception e) {
			parentApp.reportError("Checkpoint deletion failed", e);
		}
    }
    
    
    // ******************************************************************
    // IMPLEMENTATION
    // ******************************************************************


    /** We marshal a view into a grid of tiles; the image width and
     * height are divided by these to get the tile size. */
    private final static int		TILE_X_FRAC = 50;
    /**
     * Y uses a larger divisor than X, so tiles come out wider than they are tall.
     */
    private final static int		TILE_Y_FRAC = 80;

    /** Report computation statistics to the log list at this frequency
     * during a run. (ms) */
    private final static long   STATS_REPORT_INTERVAL = 60L * 1000L;

    
    // ---- Configuration Data ---------------------------------------
    
    /* The containing app. */
    private final FracTest			parentApp;
    
    /* The currently active session for this calculator. */
    private final Session			currentSession;
    
    
    /** Callback for incremental progress reporting. */
	private final Listener progressListener;
	
	
	/** The cluster to use for compute execution. */
	private final Cluster computeCluster;
	
	
    /** Width of each tile in pixels. */
    private int tileWidth = 0;
    
    /** Height of each tile in pixels. */
    private int tileHeight = 0;
    
    /** Number of tiles in X. */
    private int tilesX = 0;

    /** Number of tiles in Y. */
    private int tilesY = 0;

    /** Set of all rendering units: tiles. */
    private Tile[]					tileSet;
    
    /** The width of our rendering buffer in pixels. */
    private int imageWidth = 0;

    /** The height of our rendering buffer in pixels. */
    private int imageHeight = 0;
    
    /** The buffer centre X coordinate, in buffer pixels. */
    private int imageCX = 0;
    
    /** The buffer centre Y coordinate, in buffer pixels. */
    private int imageCY = 0;
    
    /** The horizontal or vertical size of each buffer pixel, in
     * fractal coordinates. */
    private Fixed imageScale = null;
    
    /** Buffer where the current fractal will be rendered. */
    private BufferedImage   imageBuffer = null;
    
    /** G2D context for our image buffer. */
    private Graphics2D	bufferGfx;
    
    /** The view object we're currently rendering. */
    private ViewData viewData;

    /** The centre X of the fractal we're currently rendering, in fractal
     * coordinates. */
    private BaseFixed			viewCX;
    
    /** The centre of the fractal we're currently rendering, in fractal
     * coordinates.  Y is measured up from the bottom of the picture. */
    private BaseFixed			viewCY;
    
    /** The radius of the fractal we're currently rendering, in fractal
     * coordinates.  X is both positive and negative. */
    private BaseFixed			viewRad;


    /** Current computation state. */
    private State				compState = State.IDLE;
    
    /** Current pass of computation we're in, in the 0...numPasses-1 range. */
    private int					compPass = 0;
    
    /** Arithmetic precision we're using for this computation. */
    private Precision			confPrecision = Precision.HW;
    
    /** The resolution required for the current view, as a fraction of the parent's 
     * avalilable resolution.  Calculated from confPrecision at config time. */
    private double				confResFrac = 0;
    
    /** The screen resolution bits required for the current view. 
     *  Calculated from confPrecision at config time. */
    private int					confResBits = 0;
    
    /** The tiles that are currently running.  Access to it should be
     * locked with threadLock, to make sure that it is consistent with the
     * information passed to the listener. */
    private HashSet<Tile>		compRunningTiles;
    
    /** Total number of image pixels. */
    private int					confPixelsTotal = 0;
    
    /** Number of anti-alias points per pixel.  This is the product
     * of the AA factors in X and Y. */
    private int					confPointsPerPix = 0;

    /** Compute configuration.  Use in preference to individual settings,
     * to ensure we report a consistent set. */
    private Config				compConfiguration = null;
    
    /** Clock time the last calculation was started. */
    private long				compStartTime = 0;
    
    /** Clock time the last progress was reported. */
    private long				compProgressTime = 0;

    
    /** The minimum interval between checkpoints, in ms.  Zero means
     * disabled.  This and the limit start at the defaults that
     * FracTest.APP_SETTING_DEFS gives the Settings window. */
    private long				checkpointInterval = 20 * 60L * 1000L;
    
    /** The maximum number of checkpoint files that will be saved. */
    private int					checkpointLimit = 10;
    
    /** Time we last saved a checkpoint. */
    private long				checkpointTime = 0;
    
    /** The current computed statistics. */
    private Totals				compStats = null;
    
    /** The most recently computed server statistics. */
    private Statistics			serverStats = null;
    
    /** Elapsed computation time at which we last logged statistics. */
    private long				periodicPrevTime = 0;

    /** Number of tiles that have been queued but are not yet done. */
    private int 				compTilesQueued = 0;
    
    /** Locking for the main fractal generation group. */
    private Object				threadLock = new Object();
    
    /** If true, calculation statistics are written to the log file. */
    private boolean					showStats = false;
    
    
}
