package org.evmelin.fractest;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.evmelin.fixed.BaseFixed;
import org.evmelin.fixed.Fixed;
import org.evmelin.fractest.context.View;
import org.evmelin.glowworm.Cluster;
import org.evmelin.swing.settings.SettingValues;

/**
 * This component displays fractal images.
 * 
 */
public final class DisplayPanel
	extends JPanel
{
    // ******************************************************************** //
    // Constants.
    // ******************************************************************** //
    
    /**
     * Stroke for selection rectangles.
     */
    private static final Stroke SELECTION_STROKE = new BasicStroke(3f);
    
    /**
     * Width of marks for progress tiles.
     */
    private static final int TILE_STROKE = 3;
    
    /**
     * Length of the arms for fractal context crosses.
     */
    private static final int CTX_CROSS = 10;
    
    /**
     * Distance in pixels within which context crosses are merged.
     */
    private static final int OVL_MERGE_RAD = 10;
    
    /**
     * When clustering fractals context, draw the large target if the
     * area is greater than this in pixels.
     */
    private static final int OVL_MIN_RECT = 60;
    
    /**
     * Max number of child names to list directly on fractal markers.
     */
    private static final int OVL_MAX_CHILD_NAMES = 3;
    
    
    // ******************************************************************** //
    // Overlay Colours.
    // ******************************************************************** //
    
    /**
     * Enumeration of colours which can be assigned to overlays.
     */
    public static enum SelColour {
    	RED(Color.RED),
    	YEL(new Color((234 << 16) | (237 << 8) | 0)),
    	GRN(new Color((0 << 16) | (198 << 8) | 0)),
    	CYN(Color.CYAN),
    	BLU(new Color((54 << 16) | (54 << 8) | 255));
    	
    	/**
    	 * Create a selection colour.
    	 * 
    	 * @param	col			The colour value.
    	 */
    	SelColour(Color col) {
    		this.col = col;
    	}
    	
    	/**
    	 * Get the string representation of this selection colour.
    	 * 
    	 * @return				The display name of this colour.
    	 */
    	public String toString() {
    		return name();
    	}
    	
    	// The colour value.
    	private final Color col;
    	
        public static final SelColour[] VALUES = values();
        public static final int NUM_VALUES = VALUES.length;
    }
    
    
	// ******************************************************************** //
    // Constructor.
    // ******************************************************************** //
    
    /**
     * Build the display component.
     * 
     * @param	res		The cluster used by the calculator.
     * @param	app		The application for which we're doing the display.
     */
    public DisplayPanel(Cluster res, FracTest app) {
    	// Save the configuration.
    	parentApp = app;
    	
    	// Create the job engine.
    	progressListeners = new ArrayList<Calculator.Listener>(6);
    	fractalCalc = new Calculator(app, res, updateRunner);
    	
        // Get the size of the screen.
        Dimension screen = app.getToolkit().getScreenSize();
    	
        // Build the GUI components.
        buildGui(screen);
    	
    	// Set up mouse and keyboard listening.
    	setEditable(true);
    	
    	// We need to be able to talk to the keyboard.
        setFocusable(true);
        // Without this, Tab and other focus keys would be eaten by focus traversal instead of
        // reaching the key listener.
        setFocusTraversalKeysEnabled(false);
    }
    
    
    /**
     * Add a listener for the progress of our calculation.
     * 
     * @param	l		The listener to be added.
     */
    public void addListener(Calculator.Listener l) {
    	progressListeners.add(l);
    }
    
    
    /**
     * Remove a listener for the progress of our calculation.
     * 
     * @param	l		The listener to be removed.
     */
    public void removeListener(Calculator.Listener l) {
    	progressListeners.remove(l);
    }
    
    
    /**
     * Update with new settings.  This is called when the user modifies
     * the settings in the settings dialogue; we should also call it at
     * startup.
     * 
     * @param	delta		The changes in settings.  If settings.isChanged()
     * 						returns false, initialise to the default state.
     */
    void settingsUpdate(SettingValues delta) {
    	fractalCalc.settingsUpdate(delta);
    }
    
    
    /**
     * Enable or disable display of performance stats.
     * 
     * @param	enable		If true, display stats; if false, don't.
     */
    public void setShowStats(boolean enable) {
    	fractalCalc.setShowStats(enable);
    }
    
    
	// ******************************************************************** //
	// GUI Construction.
	// ******************************************************************** //

    /**
     * Build the GUI components.
     * 
     * @param	size		The size of the screen.
     */
    private void buildGui(Dimension size) {
        // Set the initial size of the GUI, before a resize is known.
    	// We choose an initial window size with a 16:9 aspect ratio.
        int width = size.width * 5 / 8;
        width -= width % 16;
        int height = (width / 16) * 9;
    	setPreferredSize(new Dimension(width, height));
    	setBackground(Color.black);
    	
		// Set up a listener to catch resize events.
		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) { handleResize(); }
		});
    }
    
    
    /**
     * The available space for the GUI has changed.  Rebuild the
     * component with its new size.
     */
    private void handleResize() {
    	// We now know how much space we have to play with.  Re-layout the
    	// controls, so we can have something ready for display.
        windowWidth = getWidth();
        windowHeight = getHeight();
        windowAspect = 
        	windowHeight == 0 ? 0 : (float) windowWidth / windowHeight;
        configure();
    }
    
    
    /**
     * Set or clear whether or not the display panel should be editable.
     * 
     * @param	editable	If true, make the panel editable; otherwise
     * 						make it non-editable.
     */
    void setEditable(boolean editable) {
    	// Adding the listeners again while already editable would register them twice, so each
    	// event would be handled twice.
    	if (editable) {
            addMouseListener(mouseListener);
            addMouseMotionListener(motionListener);
            addKeyListener(keyListener);
    	} else {
            removeMouseListener(mouseListener);
            removeMouseMotionListener(motionListener);
            removeKeyListener(keyListener);
    	}
    }
    
    
    /**
     * Set the size which will be used for image generation, and
     * reconfigure the display accordingly.
     * 
     * @param	size		The desired image size.
     */
    void setImageSize(ViewData.ImageSize size) {
    	requestedSize = size;
    	configure();
    }
    
    
    /**
     * Reconfigure the front panel with a new image size.  This will also
     * cause a reconfiguration of the render engine if the image size
     * has changed.
     */
    private void configure() {
    	// Nothing can be laid out until both a non-empty window size and an image size are known;
    	// whichever of resize or setImageSize arrives last completes the configuration.
    	if (windowWidth == 0 || windowHeight == 0 || requestedSize == null)
    		return;
    	
		imageWidth = requestedSize.width;
		imageHeight = requestedSize.height;
		imageAspect = requestedSize.aspect;
		// Fit the image inside the window, letterbox-style. If the window is wider than the image,
		// height fills the window; otherwise width fills it. E.g. a 1920x800 window (2.4) with a
		// 16:9 image gives 800 high by 1422 wide.
		if (windowAspect > imageAspect) {
			renderHeight = windowHeight;
	        renderWidth = Math.round(renderHeight * imageAspect);
		} else {
			renderWidth = windowWidth;
	        renderHeight = Math.round(renderWidth / imageAspect);
		}
    	
        // If the image size has changed, set up a new buffer.
    	if (imageWidth != fractalCalc.getWidth() ||
    					imageHeight != fractalCalc.getHeight()) {
    		// The engine is stopped before its buffer is replaced at the new size.
    		fractalCalc.stop(null);			// Make sure the engine is stopped.
    		fractalCalc.setBuffer(imageWidth, imageHeight);
        }
    	
    	// Overlays hold screen-space positions, so they must be rebuilt whenever the render size
    	// changes.
    	doContext();
    	repaint();
    }
    
    
    /**
     * Get the current rendered image width in screen pixels.
     * 
     * @return				The current rendered image width.
     */
    public int getRenderWidth() {
    	return renderWidth;
    }
    
    
    /**
     * Get the current rendered image height in screen pixels.
     * 
     * @return				The current rendered image height.
     */
    public int getRenderHeight() {
    	return renderHeight;
    }
    
    
	// ******************************************************************** //
	// Selection Handling.
	// ******************************************************************** //
	
    /**
     * Get the selection colour for this panel.
     * 
     * @return				The selection colour.
     */
    public SelColour getSelectColour() {
    	return selectionCol;
    }
    
    
    /**
     * Set the selection colour for this panel.
     * 
     * @param	col			The new selection colour.
     */
    public void setSelectCol(SelColour col) {
    	selectionCol = col;
    	if (selectionOverlay != null)
    		selectionOverlay.setColor(selectionCol.col);
    	repaint();
    }
    
    
    /**
     * Set the overlay colour for this panel.
     * 
     * @param	col			The new overlay colour.
     */
    public void setOverlayCol(SelColour col) {
    	overlayCol = col;
    	if (contextOverlays != null)
    		for (Overlay o : contextOverlays)
    			o.setColor(overlayCol.col);
    	repaint();
    }
    

    /**
     * Return true if we currently have a selection in play.
     * 
     * @return				True iff we have a selection.
     */
    boolean haveSelection() {
    	if (curSelectNorm != null)
    		return true;
    	else
    		return false;
    }
    
    
    /**
     * Get the normalised version of the current selection rectangle.  The
     * normalised version is the same rectangle, but with positive width
     * and height.
     * 
     * @return				The current selection, or null if none.
     */
    Rectangle getSelection() {
    	return curSelectNorm;
    }
    
    
    /**
     * Set the current selection rectangle.
     * 
     * @param	sel			The new selection; must not be null.
     */
    void setSelection(Rectangle sel) {
    	assert (sel != null);
    	curSelect = sel;
    	curSelectNorm = normalise(curSelect);
        showSelection();
        
        parentApp.selectionUpdated(curSelectNorm);
    }
    
    
    /**
     * Clear the current selection.
     */
    void clearSelection() {
    	curSelect = null;
    	curSelectNorm = null;
        showSelection();
        
        parentApp.selectionCleared();
    }
    
    
    /**
     * Display the current selection rectangle.
     */
    private void showSelection() {
        if (curSelectNorm != null)
        	selectionOverlay = new Overlay.Target(selectionCol.col, SELECTION_STROKE,
        											curSelectNorm, CROSSHAIR);
        else
        	selectionOverlay = null;
        repaint();
    }

    
    /**
     * Normalise a rectangle so the width and height are positive.
     * 
     * @param	sel			The rectangle to normalise.  Must not be null.
     * @return				The normalised version.
     */
    private static final Rectangle normalise(Rectangle sel) {
    	// Works on a copy so curSelect keeps its signed width and height, which the drag and
    	// size-adjust code rely on to know which corner is the anchor.
    	Rectangle norm = (Rectangle) sel.clone();
        if (norm.width < 0) {
        	norm.width = -norm.width;
        	// E.g. x=100, width=-40 becomes x=60, width=40: the same span with the origin at its
        	// left edge.
        	norm.x -= norm.width;
        }
        if (norm.height < 0) {
        	norm.height = -norm.height;
        	norm.y -= norm.height;
        }
        return norm;
    }
    
    
	// ******************************************************************** //
	// Context Handling.
	// ******************************************************************** //
	
    /**
     * Connect a fractal view context.
     * 
     * @param	ctx			The root of the view context tree.  If not null,
     * 						any descendants will be displayed.  Null to
     * 						unregister the context - it will be cleared
     * 						from the display.
     */
    public void setContext(View ctx) {
    	contextTree = ctx;
    	// The rebuild is deferred to the event thread, since the overlay list and render sizes are
    	// also used by painting and input there.
    	SwingUtilities.invokeLater(() -> doContext());
    }
    
    
    /**
     * Do anything we need to do when the context info changes.
     */
    private void doContext() {
    	if (contextTree != null) {
        	LinkedList<Overlay.Cross> points = new LinkedList<Overlay.Cross>();
        	LinkedList<Overlay.Rect> rects = new LinkedList<Overlay.Rect>();
        	int n = contextTree.getChildCount();
        	for (int i = 0; i < n; ++i)
        		translateViews(contextTree.getChildAt(i), points, rects);
        	
        	LinkedList<Overlay> overlays = clusterPoints(points);
        	contextOverlays = clusterRects(rects, overlays);
    	} else
    		contextOverlays = null;
    	
    	repaint();
    }
    
    
    /**
     * Take a fractal archive view and its descendants, and convert them
     * into points or rectangles in view coordinates.
     * 
     * @param	v			The view to translate.
     * @param	crosses		The list to add cross-hair marks to.
     * @param	rects		The list to add rectangle marks to.
     */
    private void translateViews(View v, List<Overlay.Cross> crosses,
    							List<Overlay.Rect> rects) {
    	Rectangle r = fractalToViewRect(v);
		// Views that are null (out of numeric range) or lie wholly outside the rendered area are
		// dropped, along with all their descendants.
		if (r != null && !(r.getMaxX() < 0 ||
							r.getMinX() >= renderWidth ||
				            r.getMaxY() < 0 ||
				            r.getMinY() >= renderHeight)) {
			String lab = v.getPath().getName();
			// A view large enough to show as a rectangle is drawn as one, and its children are
			// examined. A smaller view becomes a single cross, with up to OVL_MAX_CHILD_NAMES
			// descendant names listed beneath it.
			if (r.width > CTX_CROSS && r.height > CTX_CROSS) {
				rects.add(new Overlay.Rect(v.getPath(), overlayCol.col,
						SELECTION_STROKE, r, lab));
				int n = v.getChildCount();
				for (int i = 0; i < n; ++i)
					translateViews(v.getChildAt(i), crosses, rects);
			} else {
				LinkedList<String> names = new LinkedList<String>();
				// A trailing ellipsis shows that more descendants exist than are listed.
				if (listChildNames(v, names))
					names.add(". . .");
				crosses.add(new Overlay.Cross(v.getPath(), overlayCol.col,
						SELECTION_STROKE, r.getCenterX(), r.getCenterY(),
						CTX_CROSS, lab, names));
			}
		}
    }
    
    
    /**
     * Recurse down the tree from v, and collect the names.  Stop when
     * we hit OVL_MAX_CHILD_NAMES collected.
     * 
     * @param	v			The view to start at.  We will check the names
     * 						of all this view's children.  Then, we will
     * 						recurse into those and check their children, etc.
     * @param	names		The list we're collecting names into.
     * @return				True if we reached OVL_MAX_CHILD_NAMES; false
     * 						if not.
     */
    private boolean listChildNames(View v, LinkedList<String> names) {
    	// First check the children.
    	int n = v.getChildCount();
		// Breadth-first for one level: all direct children's names are taken before any
		// grandchildren, so closer names win the limited slots.
		for (int i = 0; i < n; ++i) {
			if (names.size() >= OVL_MAX_CHILD_NAMES)
				return true;
			View child = v.getChildAt(i);
			String lab = child.getPath().getName();
			names.add(lab);
		}
		
		// Now recurse down.
		for (int i = 0; i < n; ++i) {
			if (names.size() >= OVL_MAX_CHILD_NAMES)
				return true;
			View child = v.getChildAt(i);
			if (listChildNames(child, names))
				return true;
		}
		
		return false;
    }
    
    
    /**
     * Merge overlay points which lie close together.
     * 
     * @param	list		List of the points to cluster.
     * @return				The new overlay list.
     */
    private LinkedList<Overlay> clusterPoints(LinkedList<Overlay.Cross> list) {
    	LinkedList<Overlay> res = new LinkedList<Overlay>();
    	
    	while (!list.isEmpty()) {
    		Overlay.Cross c = list.removeFirst();
    		LinkedList<Overlay> nlist = new LinkedList<Overlay>();
    		nlist.add(c);
    		// Greedy single-pass clustering: each remaining cross joins the first cross's group if
    		// it is within OVL_MERGE_RAD of that cross only, not of any other member. The index is
    		// stepped back after a removal so no element is skipped.
    		for (int j = 0; j < list.size(); ++j) {
    			Overlay p = list.get(j);
    			if (c.distance(p) < OVL_MERGE_RAD) {
    				list.remove(j--);
    				nlist.add(p);
    			}
    		}
    		if (nlist.size() > 1)
    			res.add(Overlay.Merge.merge(nlist, OVL_MERGE_RAD));
    		else
    			res.add(c);
    	}
    	
    	return res;
    }
    
    
    /**
     * Merge small overlay rectangles with the overlays they contain.
     * 
     * @param	rects		List of the rectangles to cluster.
     * @param	points		List of the points to cluster in with them.
     * @return				The new overlay list.
     */
    private LinkedList<Overlay> clusterRects(LinkedList<Overlay.Rect> rects,
    										 LinkedList<Overlay> points) {
    	LinkedList<Overlay> res = new LinkedList<Overlay>();
    	
    	while (!rects.isEmpty()) {
    		Overlay.Rect r = rects.removeFirst();
    		Rectangle rect = r.getRect();
    		// Large rectangles are always kept as they are. Only small ones swallow the rectangles
    		// and points inside them into a merged marker.
    		if (rect.width > OVL_MIN_RECT && rect.height > OVL_MIN_RECT) {
    			res.add(r);
    			continue;
    		}
    		
    		LinkedList<Overlay> clist = new LinkedList<Overlay>();
    		for (int j = 0; j < rects.size(); ++j) {
    			Overlay.Rect p = rects.get(j);
    			// Only rectangles still later in the list can be absorbed. One already emitted to
    			// res is not reconsidered.
    			if (r.contains(p)) {
    				rects.remove(j--);
    				clist.add(p);
    			}
    		}
    		for (int j = 0; j < points.size(); ++j) {
    			Overlay c = points.get(j);
    			if (r.contains(c)) {
    				points.remove(j--);
    				clist.add(c);
    			}
    		}
    		if (clist.size() > 0)
    			res.add(r.merge(clist));
    		else
    			res.add(r);
    	}
    	
		// Points not absorbed by any small rectangle are kept as they are. The caller's list is
		// emptied as a side effect.
		res.addAll(points);
		points.clear();
    	
    	return res;
    }
    
    
	// ******************************************************************** //
	// Public Control.
	// ******************************************************************** //

    /**
     * Get the image currently in the display.
     * 
     * @return				The current image.
     */
    public BufferedImage getImage() {
        return fractalCalc.getImage();
    }


    /**
     * Get a snapshot of the state of our calculation.
     * 
     * @return				Our current state.
     */
    public Calculator.CompState getState() {
    	return fractalCalc.getState();
    }
    
    
    /**
     * Start calculating the specified fractal.
     * 
     * @param	view		The initial view of the fractal.
     * @param	state		The saved state of the fractal, or null to
     * 						start from scratch.
     * @throws	UserException	There was a problem starting the calculation.
     */
    void startCalculation(ViewData view, Files.StateData state)
    						throws UserException {
		fractalCalc.stop(null);
		// Clears the stale progress outlines from the previous job before the new one reports.
		runningTiles = null;
		repaint();
        fractalCalc.start(view, state);
		repaint();
    }
    
    
    /**
     * Stop any current calculation.
     */
    void stopCalculation() {
    	fractalCalc.stop(null);
		runningTiles = null;
		repaint();
    }
    
    
    /**
     * Complete processing of a completed or stopped job.  This should be
     * called upon receiving a finished event from a progress listener.
     */
    public void stopCompleted() {
    	fractalCalc.stopCompleted();
    }
    
    
	// ******************************************************************** //
	// Coordinate Transforms.
	// ******************************************************************** //

    /**
     * Translate a view into a rectangle in view coordinates.
     * 
     * @param	view		The view in question.
     * @return				Its screen rectangle, or null if it's way
     * 						outside the numeric range of the view
     * 						coordinate system.
     */
    Rectangle viewToScreenRect(ViewData view) {
    	return posToScreenRect(view.getCentreX(), view.getCentreY(), view.getRadius());
    }
    
    
    /**
     * Translate a fractal position and radius into a rectangle in view
     * coordinates.
     * 
     * @param	fracX		Fractal X coordinate.
     * @param	fracY		Fractal Y coordinate.
     * @param	fracR		Fractal view radius.
     * @return				Its screen rectangle, or null if it's way
     * 						outside the numeric range of the view
     * 						coordinate system.
     */
    Rectangle posToScreenRect(BaseFixed fracX, BaseFixed fracY, BaseFixed fracR) {
    	Double cx = fractalXCoordToView(fracX);
    	Double cy = fractalYCoordToView(fracY);
    	Double r = fractalSizeToView(fracR);
    	if (cx == null || cy == null || r == null)
    		return null;
    	// Half-width is the radius scaled by the image aspect; the radius itself is the
    	// half-height.
    	double hw = r * imageAspect;
    	double hh = r;
        return new Rectangle((int) Math.round(cx - hw), (int) Math.round(cy - hh),
            		(int) Math.round(hw * 2), (int) Math.round(hh * 2));
    }
    
    
    /**
     * Translate a view into a rectangle in image coordinates.
     * 
     * @param	view		The view in question.  Must be within our cluster.
     * @return				Its image rectangle, or null if it's way
     * 						outside the numeric range of the view
     * 						coordinate system.
     */
    Rectangle fractalToImageRect(ViewData view) {
    	Double cx = fractalCalc.fractalXCoordToImage(view.getCentreX());
    	Double cy = fractalCalc.fractalYCoordToImage(view.getCentreY());
    	Double r = fractalCalc.fractalSizeToImage(view.getRadius());
    	if (cx == null || cy == null || r == null)
    		return null;
    	double hw = r * imageAspect;
    	double hh = r;
        return new Rectangle((int) Math.round(cx - hw), (int) Math.round(cy - hh),
            		(int) Math.round(hw * 2), (int) Math.round(hh * 2));
    }
    
    
    /**
     * Translate a view into a rectangle in screen coordinates.  Not all of
     * it will necessarily be inside the current viewport.
     * 
     * @param	view		The view in question.
     * @return				Its screen rectangle, or null if it's way
     * 						outside the numeric range of the view 
     * 						coordinate system.
     */
    Rectangle fractalToViewRect(View view) {
    	// It's a little tricky here -- we have to swap top and bottom
    	// when we get to view space.
    	Double lx = fractalXCoordToView(view.getLeftX());
    	Double rx = fractalXCoordToView(view.getRightX());
    	Double ty = fractalYCoordToView(view.getTopY());
    	Double by = fractalYCoordToView(view.getBottomY());
    	if (lx == null || rx == null || ty == null || by == null)
    		return null;
        // In flipped view space the bottom edge has the smaller y, so the rectangle origin is the
        // bottom-left corner and the height is top minus bottom. Width or height may come out
        // negative if the view's edges are reversed.
        return new Rectangle((int) Math.round(lx), (int) Math.round(by),
            		(int) Math.round(rx - lx), (int) Math.round(ty - by));
    }
    
    
    /**
     * Convert screen coordinates into fractal ones.
     * 
     * @param	fwords		Number of fraction words to preserve.
     * @param	viewCoord	The screen X coordinate we're translating.
     * @return				The corresponding fractal X coordinate.
     */
    Fixed viewXCoordToFractal(int fwords, double viewCoord) {
    	// Screen to image scaling along X: renderWidth screen pixels span imageWidth image pixels.
    	double imageCoord = (viewCoord / renderWidth) * imageWidth;
    	return fractalCalc.imageXCoordToFractal(fwords, imageCoord);
    }
    
    
    /**
     * Convert screen coordinates into fractal ones.
     * 
     * @param	fwords		Number of fraction words to preserve.
     * @param	viewCoord	The screen Y coordinate we're translating.
     * @return				The corresponding fractal Y coordinate.
     */
    Fixed viewYCoordToFractal(int fwords, double viewCoord) {
    	double imageCoord = (viewCoord / renderHeight) * imageHeight;
    	return fractalCalc.imageYCoordToFractal(fwords, imageCoord);
    }
    
    
    /**
     * Convert a view size to a fractal one.
     * 
     * @param	fwords		Number of fraction words to preserve.
     * @param	viewSize	The view size we're translating.
     * @return				The corresponding fractal size, or null if
     * 						conversion isn't possible.
     */
    Fixed viewSizeToFractal(int fwords, double viewSize) {
    	// Sizes use the vertical scale, matching fractalSizeToView. The two axes share a scale
    	// because the render keeps the image aspect.
    	double imageSize = (viewSize / renderHeight) * imageHeight;
    	return fractalCalc.imageSizeToFractal(fwords, imageSize);
    }
    
    
    /**
     * Translate a fractal coordinate to a view one.
     * 
     * @param	fracCoord	Fractal X coordinate.
     * @return				The corresponding screen X coordinate, or
     * 						null if out of range
     */
    Double fractalXCoordToView(BaseFixed fracCoord) {
    	Double imageX = fractalCalc.fractalXCoordToImage(fracCoord);
    	if (imageX == null)
    		return null;
    	return (imageX / imageWidth) * renderWidth;
    }
    
    
    /**
     * Translate a fractal coordinate to a view one.
     * 
     * @param	fracCoord	Fractal Y coordinate.
     * @return				The corresponding screen Y coordinate, or
     * 						null if out of range
     */
    Double fractalYCoordToView(BaseFixed fracCoord) {
    	Double imageY = fractalCalc.fractalYCoordToImage(fracCoord);
    	if (imageY == null)
    		return null;
    	return (imageY / imageHeight) * renderHeight;
    }
    
    
    /**
     * Translate a fractal view radius size to a view displacement
     * along one axis.
     * 
     * @param	fracSize	Fractal view radius.
     * @return				The corresponding view displacement, or
     * 						null if out of range
     */
    Double fractalSizeToView(BaseFixed fracSize) {
    	Double imageSize = fractalCalc.fractalSizeToImage(fracSize);
    	if (imageSize == null)
    		return null;
    	return (imageSize / imageHeight) * renderHeight;
    }
    
    
    /**
     * Return true iff we're currently running a fractal calculation.
     * 
     * @return				Indicate whether a fractal is being calculated.
     */
    public boolean isRunning() {
    	return fractalCalc.isRunning();
    }
    
    
    /**
     * Get the unsaved work total from the calculator.
     * 
     * @return				The total amount of unsaved work.
     */
    public long getUnsavedWork() {
    	return fractalCalc.getUnsavedWork();
    }
    
    
    /**
     * Mark all completed work as saved.
     */
    public void workSaved() {
    	fractalCalc.workSaved();
    }
    
    
	// ******************************************************************** //
	// Mouse Input.
	// ******************************************************************** //

    /**
	 * Used to manage the selection rectangle.
	 */
	private MouseListener mouseListener = new MouseListener() {
		public void mousePressed(MouseEvent e) { 
	        // Gives the panel keyboard focus so the arrow and page keys can then nudge the
	        // selection.
	        DisplayPanel.this.requestFocusInWindow();
			int x = e.getX();
			// All selection coordinates are kept in flipped (upwards) space, so they line up with
			// the overlays painted under the flip transform.
			int y = flipY(e.getY());
			// Pressing inside the current selection starts a move; pressing anywhere else starts a
			// new zero-size selection anchored at the press point.
			if (curSelect != null && curSelectNorm.contains(x, y))
				selectAdjust = true;
			else {
				selectAdjust = false;
		        setSelection(new Rectangle(x, y, 0, 0));
			}
			selectPrevX = x;
			selectPrevY = y;
		}

        public void mouseReleased(MouseEvent e) {
        	if (curSelect == null)
        		return;
        	selectUpdate(e);
            // A release with zero width or height, such as a plain click, counts as no selection
            // at all.
            if (curSelectNorm.width == 0 || curSelectNorm.height == 0) {
            	selectAdjust = false;
        		clearSelection();
        	} else {
        		parentApp.selectionUpdated(curSelectNorm);
        		selectPrevX = e.getX();
        		selectPrevY = flipY(e.getY());
        	}
        }

        public void mouseEntered(MouseEvent e) { }
        public void mouseExited(MouseEvent e) { }
        public void mouseClicked(MouseEvent e) { 
        	if (e.getClickCount() == 2)
        		handleDoubleClick(e.getX(), flipY(e.getY()));
        }
    };
    
    
	/**
	 * Used to manage the selection rectangle.
	 */
	private MouseMotionListener motionListener = new MouseMotionListener() {
		public void mouseMoved(MouseEvent e) { }

		public void mouseDragged(MouseEvent e) {
        	if (curSelect == null)
        		return;
			selectUpdate(e);
			selectPrevX = e.getX();
			selectPrevY = flipY(e.getY());
		}
	};
	
	
	/**
	 * Update the selection in response to a mouse event.
	 * 
	 * @param	e			The mouse event.
	 */
	private void selectUpdate(MouseEvent e) {
        if (!selectAdjust) {
        	// Drawing a new selection: the anchor corner stays fixed at curSelect.x/y and
        	// width/height follow the mouse, so they may be negative until normalise() runs.
        	curSelect.width = e.getX() - curSelect.x;
        	curSelect.height = flipY(e.getY()) - curSelect.y;
        	
        	// Make sure the selection area has the same aspect ratio as the display.
            double ratio = curSelect.height != 0 ? 
            			Math.abs((double) curSelect.width / curSelect.height) : 1000000;
            // Grow the short side so |width|/|height| equals imageAspect, keeping its sign. E.g.
            // with aspect 16/9 and a drag of 160x45 (ratio 3.56), height becomes 45 * 3.56 / 1.78
            // = 90. A zero height gives ratio 1000000, which still multiplies zero, so the height
            // stays 0 and the release clears the selection.
            if (ratio > imageAspect)
            	curSelect.height *= ratio / imageAspect;
        	else if (ratio < imageAspect)
            	curSelect.width *= imageAspect / ratio;
        } else {
        	// Dragging an existing selection: move it by the mouse motion since the last event, so
        	// the rectangle keeps its size and the grab offset stays constant.
        	curSelect.x += e.getX() - selectPrevX;
        	curSelect.y += flipY(e.getY()) - selectPrevY;
        }
        setSelection(curSelect);
	}
	
	
    /**
	 * Used to manage the selection rectangle.
	 */
	private KeyListener keyListener = new KeyListener() {
		public void keyPressed(KeyEvent e) { 
			int k = e.getKeyCode();
			switch (k) {
			case KeyEvent.VK_PAGE_UP:
				selectAdjustSize(1);
				e.consume();
				break;
			case KeyEvent.VK_PAGE_DOWN:
				selectAdjustSize(-1);
				e.consume();
				break;
			case KeyEvent.VK_LEFT:
				selectAdjustPos(-1, 0);
				e.consume();
				break;
			case KeyEvent.VK_UP:
				selectAdjustPos(0, 1);
				e.consume();
				break;
			case KeyEvent.VK_RIGHT:
				selectAdjustPos(1, 0);
				e.consume();
				break;
			case KeyEvent.VK_DOWN:
				selectAdjustPos(0, -1);
				e.consume();
				break;
			}
		}
		public void keyReleased(KeyEvent e) { }
		public void keyTyped(KeyEvent e) { }
	};
	

	/**
	 * Adjust the selection rectangle's position.
	 * 
	 * @param	dx			Amount to adjust the X coordinate by.
	 * @param	dy			Amount to adjust the Y coordinate by.
	 */
	private void selectAdjustPos(int dx, int dy) {
		if (curSelect == null)
			return;
	
		curSelect.x += dx;
		curSelect.y += dy;
        setSelection(curSelect);
	}
	

	/**
	 * Adjust the selection rectangle's size.
	 * 
	 * @param	ds			Amount to adjust the size by.
	 */
	private void selectAdjustSize(int ds) {
		if (curSelect == null)
			return;
	
		// Grow or shrink symmetrically about the centre. For a negative width the anchor is on the
		// right, so the signs are reversed to keep the same visual effect. A one-step change
		// alters the size by 2 pixels.
		if (curSelect.width >= 0) {
			curSelect.x -= ds;
			curSelect.width += ds * 2;
		} else {
			curSelect.x += ds;
			curSelect.width -= ds * 2;
		}
		if (curSelect.height >= 0) {
			curSelect.y -= ds;
			curSelect.height += ds * 2;
		} else {
			curSelect.y += ds;
			curSelect.height -= ds * 2;
		}
        setSelection(curSelect);
	}
	
	
	/**
	 * Display the smallest context fractal at the given point in response
	 * to a double-click, if there is one there.
	 * 
	 * @param	x			The X coordinate of the click.
	 * @param	y			The flipped Y coordinate of the click.
	 */
	private void handleDoubleClick(int x, int y) {
		if (contextOverlays == null)
			return;
		Overlay s = null;
		// With nested overlays, the one with the smallest radius containing the click is picked,
		// i.e. the innermost.
		for (Overlay o : contextOverlays)
			if (o.contains(x, y) && (s == null || o.getRadius() < s.getRadius()))
				s = o;
		if (s == null)
			return;
		
		File file = s.getPath();
		// Some overlays may carry no file; clicking those does nothing.
		if (file == null)
			return;
		
		parentApp.displayFractal(file);
	}


	/**
	 * Convert a y coordinate from downwards increasing (Component space)
	 * to upwards increasing (Graphics space).
	 * 
	 * @param	y			The coordinate
	 * @return				The inverted coordinate
	 */
	private int flipY(int y) {
		// Screen rows run 0..renderHeight-1 downwards; this maps row 0 to renderHeight-1 and back,
		// so applying it twice gives the original y. Uses renderHeight, not the panel height, so
		// it matches the flipped paint transform only over the rendered image area.
		return renderHeight - y - 1;
	}
    
    
	// ******************************************************************** //
	// State Update.
	// ******************************************************************** //

    /**
     * Deliver update notifications to our listeners, and repaint the panel.
     */
    private Calculator.Listener updateRunner = new Calculator.Listener() {
    	public void configured(final Calculator.Config c) {
    		// The listener list can change during notification,
    		// so we notify from a snapshot.
    		Calculator.Listener[] snapshot = new Calculator.Listener[progressListeners.size()];
    		progressListeners.toArray(snapshot);
    		for (Calculator.Listener l : snapshot)
    			l.configured(c);
    	}
    	
		public void progress(final Calculator.CompState state, 
							 final Calculator.Progress p, final Totals stats) {
        	assert(SwingUtilities.isEventDispatchThread());
        	
    		// Save the running tiles to be painted.
        	runningTiles = p.runningTiles;
    		
    		// The listener list can change during notification,
    		// so we notify from a snapshot.
    		Calculator.Listener[] snapshot = new Calculator.Listener[progressListeners.size()];
    		progressListeners.toArray(snapshot);
    		for (Calculator.Listener l : snapshot)
    			l.progress(state, p, stats);
    		
            // Trigger a redisplay.
            DisplayPanel.this.repaint();
    	}
    	
    	public void statistics(final Calculator.State state,
    						   final int pass, final Totals stats) {
    		// The listener list can change during notification,
    		// so we notify from a snapshot.
    		Calculator.Listener[] snapshot = new Calculator.Listener[progressListeners.size()];
    		progressListeners.toArray(snapshot);
    		for (Calculator.Listener l : snapshot)
    			l.statistics(state, pass, stats);
    	}
    	
    	public void finished(final ViewData view, final BufferedImage image,
    						 final Calculator.CompState state, final Throwable t) {
    		// The listener list can change during notification,
    		// so we notify from a snapshot.
    		Calculator.Listener[] snapshot = new Calculator.Listener[progressListeners.size()];
    		progressListeners.toArray(snapshot);
    		for (Calculator.Listener l : snapshot)
    			l.finished(view, image, state, t);
    	}
    };
    
    private final FracTest parentApp;
    
    
	// ******************************************************************** //
	// Image Painting.
	// ******************************************************************** //

    /**
     * Crosshair size when defining the selection rectangle.
     */
    private static final int CROSSHAIR = 60;
    
    
    /**
     * Paint the component.
     */
    @Override
    public void paintComponent(Graphics gLegacy) {
    	Graphics2D g = (Graphics2D) gLegacy;

    	super.paintComponent(g);
    	BufferedImage image = fractalCalc.getImage();
    	if (image == null)
    		return;
    	
    	// Paint the main image.
    	g.drawImage(image, 0, 0, renderWidth, renderHeight, null);
    	
    	// Flip Y.
    	AffineTransform flipY = AffineTransform.getScaleInstance(1.0, -1.0);
    	// Combined with the -1 Y scale, this maps user y to renderHeight - y, so overlays and
    	// tiles are drawn with y increasing upwards from the bottom of the rendered image,
    	// matching flipY() on mouse input.
    	flipY.translate(0, -renderHeight);
    	g.transform(flipY);
    	
    	// Paint the context.
    	if (contextOverlays != null)
    		for (Overlay o : contextOverlays)
    			o.paint(g);
    	
    	// Paint the selection rectangle.
    	if (selectionOverlay != null)
    		selectionOverlay.paint(g);

    	// Paint the progress marker.
    	if (runningTiles != null) {
        	// Tiles are in image pixels; these scale them into rendered screen pixels.
        	final float xs = (float) renderWidth / imageWidth;
        	final float ys = (float) renderHeight / imageHeight;
	    	g.setStroke(new BasicStroke(TILE_STROKE));
    		for (Tile t : runningTiles) {
        		Rectangle r = t.getRect();
        		int tx = Math.round(r.x * xs);
        		int ty = Math.round(r.y * ys);
        		int tw = Math.round(r.width * xs);
        		int th = Math.round(r.height * ys);
    			g.setColor(t.getWorkingColor());
    			// Subtracting 1 keeps the outline within the tile's own pixels, so adjacent tiles
    			// don't overdraw each other's edges.
    			g.drawRect(tx, ty, tw - 1, th - 1);
    		}
    	}
    }
    
    
    /**
     * Returns a string describing this object.
     * 
     * @return				A string describing this object.
     */
    public String toString() {
    	return "DisplayPanel()";
    }
    
    
	// ******************************************************************** //
    // Class Data.
	// ******************************************************************** //

	// Snapshot the version for object serialisation.
	private static final long serialVersionUID = 1L;
	
	
	// ******************************************************************** //
	// Private Data.
	// ******************************************************************** //

    // Job and job engine.
    private final Calculator fractalCalc;

    // The progress listeners.
    private final ArrayList<Calculator.Listener> progressListeners;

    // Current configured image size, in pixels.
    private ViewData.ImageSize requestedSize = null;
    
    // Current image dimensions, in pixels.
    private int imageWidth = 0;
    private int imageHeight = 0;
    private float imageAspect = 0;
    
    // Current window dimensions, in pixels.
    private int windowWidth = 0;
    private int windowHeight = 0;
    private float windowAspect = 0;
    
    // Current rendered image size, in pixels.
    private int renderWidth = 0;
    private int renderHeight = 0;
    
    // Colour for selection marker.
    private SelColour selectionCol = SelColour.BLU;
    
    // Colour for context overlays.
    private SelColour overlayCol = SelColour.RED;
    
    // Current selection rectangle, if any (in screen coords, and normalised).
    private Rectangle curSelect;
    private Rectangle curSelectNorm;

    // The selection may be dragged rather than drawn.  In that case we
    // move it by the mouse movement since the previous mouse event,
    // whose position is kept here.
    private boolean selectAdjust = true;
    private int selectPrevX = 0, selectPrevY = 0;
    
    // The current context information, if any.
    private View contextTree = null;
    
    // The current list of overlays to show.
    private List<Overlay> contextOverlays = null;
    
    // The overlay for the selection rectangle.
    private Overlay.Rect selectionOverlay;
    
    // The tiles that are currently rendering, if any.
    private Tile[] runningTiles = null;

}
