package org.evmelin.fractest;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.io.File;
import java.util.LinkedList;

/**
 * This class implements an overlay object for the fractal display.  An overlay
 * is a shape which is drawn over the fractal display, typically to identify
 * interesting features.
 * 
 */
abstract class Overlay {

    // ******************************************************************** 
	// Public Classes.
    // ******************************************************************** 

    /**
     * Instances of this class implement rectangular overlays.
     */
    static class Rect
    	extends Overlay
    {
    	/**
    	 * Create a rect overlay.  The coordinates are in the current
    	 * screen (not fractal) coordinate space.
    	 */
    	Rect(File f, Color c, Stroke s, Rectangle r, String n) {
    		// The radius is half the shorter side, so the inherited square test lies inside the
    		// rectangle.
    		super(f, c, s, r.getCenterX(), r.getCenterY(),
    			  Math.min(r.width, r.height) / 2, n);
    		rect = r;
    	}

    	/**
    	 * Create a rect overlay.  The coordinates are in the current
    	 * screen (not fractal) coordinate space.
    	 */
    	Rect(File f, Color c, Stroke s, Rectangle r, String n, LinkedList<String> l) {
    		super(f, c, s, r.getCenterX(), r.getCenterY(),
    			  Math.min(r.width, r.height) / 2, n, l);
    		rect = r;
    	}

		/**
		 * Create a merged rect overlay from this one and a given list.  The
		 * new overlay has this one's rectangle, and carries the labels of
		 * this one and the names and labels of all overlays in the list.
		 */
    	Overlay.Rect merge(LinkedList<Overlay> list) {
    		// Only this rectangle and its name are kept; names and labels from the list are added
    		// as labels, in list order.
    		assert(list != null && list.size() > 0);
    		LinkedList<String> labs = new LinkedList<String>();
    		
    		LinkedList<String> ls = getLabels();
    		if (ls != null)
    			labs.addAll(ls);
    		
    		for (Overlay o : list) {
        		String n = o.getName();
        		if (n != null)
        			labs.add(n);
        		LinkedList<String> cls = o.getLabels();
        		if (cls != null)
        			labs.addAll(cls);
    		}
    		
    		// The new label list holds this overlay's labels first, then the name and labels of
    		// each listed overlay.
    		return new Rect(getPath(), getColor(), getStroke(), rect, getName(), labs);
    	}
    	
    	/**
    	 * Get the rectangle for this rect overlay.
    	 */
    	Rectangle getRect() {
    		return rect;
    	}
    	
    	/**
    	 * Check whether this rect overlay contains the given centre point.
    	 * 
    	 * @param	x	X coordinate to check.
    	 * @param	y	Y coordinate to check.
    	 * @return		true if rect contains (x, y); false otherwise
    	 */
    	@Override
    	boolean contains(double x, double y) {
    		return rect.contains(x, y);
    	}
    	
    	/**
    	 * Check whether this rect overlay contains the given rect.
    	 * 
    	 * @param	r			The rectangle to check.
    	 * @return				true if contains(), otherwise false.
    	 */
    	boolean contains(Rect r) {
    		return rect.contains(r.rect);
    	}
    	
    	/**
    	 * Paint the colour, stroke, and shape elements of this overlay.
    	 * 
    	 * @param	g			The graphics context to draw into.
		 */
    	@Override
    	void paintBody(Graphics2D g) {
    		// Subtracting 1 keeps the outline inside the rectangle, because drawRect draws width+1
    		// by height+1 pixels.
    		g.drawRect(rect.x, rect.y, rect.width - 1, rect.height - 1);
    	}
    	
        /**
         * Get the position to use for the overlay's label(s).
         * 
         * @return				The overlay label position.
         */
        @Override
        Point getLabelPos() {
        	// Labels are anchored at the rectangle's x, y corner; paintLabels stacks them from
        	// there.
        	return new Point(rect.x, rect.y);
        }
    	
    	private final Rectangle rect;
    }

    /**
     * Instances of this class implement 'target' overlays -- a rectangle
     * with a cross-hair at its centre.
     */
    static final class Target
    	extends Rect
    {
    	/**
    	 * Create a target overlay.  The coordinates are in the current
    	 * screen (not fractal) coordinate space.
    	 */
    	Target(Color c, Stroke s, Rectangle r, int ch) {
    		// A target has no backing path and no name, so only its shape is drawn, with no text.
    		super(null, c, s, r, null);
    		cross = ch;
    	}

    	/**
    	 * Paint the colour, stroke, and shape elements of this overlay.
    	 * 
    	 * @param	g			The graphics context to draw into.
		 */
    	@Override
    	void paintBody(Graphics2D g) {
    		super.paintBody(g);
    		// The centre comes from the rectangle centre, which can be a half pixel, so it is
    		// rounded to the nearest pixel.
    		int cx = (int) Math.round(getCentreX());
    		int cy = (int) Math.round(getCentreY());
    		g.drawLine(cx - cross, cy, cx + cross, cy);
    		g.drawLine(cx, cy - cross, cx, cy + cross);
    	}
    	
    	private final int cross;
    }

    /**
     * Instances of this class implement cross overlays.
     */
    static final class Cross
    	extends Overlay
    {
    	/**
    	 * Create a cross overlay.  The coordinates are in the current
    	 * screen (not fractal) coordinate space.
    	 */
    	Cross(File f, Color c, Stroke s, double cx, double cy, int x, String n, LinkedList<String> l) {
    		super(f, c, s, cx, cy, x, n, l);
    	}
    	
    	/**
    	 * Paint the colour, stroke, and shape elements of this overlay.
    	 * 
    	 * @param	g			The graphics context to draw into.
		 */
    	@Override
    	void paintBody(Graphics2D g) {
    		int cx = (int) Math.round(getCentreX());
    		int cy = (int) Math.round(getCentreY());
    		int r = (int) Math.round(getRadius());
    		// The two diagonals span 2r each way, making an X whose bounding square matches the
    		// inherited containment square.
    		g.drawLine(cx - r, cy - r, cx + r, cy + r);
    		g.drawLine(cx - r, cy + r, cx + r, cy - r);
    	}
    	
        /**
         * Get the position to use for the overlay's label(s).
         * 
         * @return				The overlay label position.
         */
        @Override
        Point getLabelPos() {
    		int cx = (int) Math.round(getCentreX());
    		int cy = (int) Math.round(getCentreY());
    		int r = (int) Math.round(getRadius());
        	return new Point(cx - r, cy - r);
        }
    }

    /**
     * Instances of this class implement merge overlays -- a circle
     * with crossbars, representing a merge of multiple other
     * overlays.
     */
    static final class Merge
    	extends Overlay
    {
    	/**
    	 * Create a merge overlay.  The coordinates are in the current
    	 * screen (not fractal) coordinate space.
    	 */
    	private Merge(Color c, Stroke s, double cx, double cy, int x, LinkedList<String> l) {
    		super(null, c, s, cx, cy, x, null, l);
    	}
    	
		/**
		 * Create a merged overlay from the given overlay list.
		 */
    	static Merge merge(LinkedList<Overlay> list, int x) {
    		assert(list != null && list.size() > 0);
    		// Seeded so that the first overlay sets both the minimum and the maximum.
    		double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
    		double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
    		
    		LinkedList<String> labs = new LinkedList<String>();
    		int l = 0;
    		for (Overlay o : list) {
    			double ocx = o.getCentreX();
    			if (ocx < minX)
    				minX = ocx;
    			if (ocx > maxX)
    				maxX = ocx;
    			double ocy = o.getCentreY();
    			if (ocy < minY)
    				minY = ocy;
    			if (ocy > maxY)
    				maxY = ocy;

    			// Accumulate labels for the source overlays.
    			String oname = o.getName();
    			// An overlay with no name is listed under its first label, so unnamed items still
    			// show.
    			LinkedList<String> olabs = o.getLabels();
    			// If we don't have a name, get one from the labels.
				if (oname == null && olabs != null && olabs.size() > 0)
    				oname = olabs.getFirst();
    			if (oname != null) {
    				// At most MERGE_MAX_CHILD_NAMES names are listed, but l counts all of them so
    				// any overflow can be marked.
    				if (l < MERGE_MAX_CHILD_NAMES)
    					labs.add(oname);
    				++l;
    			}
    		}
    		
    		Overlay o = list.getFirst();
    		// The merge is centred on the middle of the bounding box of the child centres, not on
    		// their average; e.g. centres at x = 0, 1, 10 give 5.
    		double cx = (minX + maxX) / 2;
			double cy = (minY + maxY) / 2;
			// With exactly four named children, the ellipsis is added even though none are left
			// out.
			if (l >= MERGE_MAX_CHILD_NAMES)
				labs.add(". . .");
    		// Colour and stroke come from the first overlay in the list. The given size x is used
    		// as the radius.
    		return new Merge(o.getColor(), o.getStroke(), cx, cy, x, labs);
    	}
    	
    	/**
    	 * Paint the colour, stroke, and shape elements of this overlay.
    	 * 
    	 * @param	g			The graphics context to draw into.
		 */
    	@Override
    	void paintBody(Graphics2D g) {
    		int cx = (int) Math.round(getCentreX());
    		int cy = (int) Math.round(getCentreY());
    		int r = (int) Math.round(getRadius());
    		g.drawLine(cx - r, cy, cx + r, cy);
    		g.drawLine(cx, cy + r, cx, cy - r);
    		g.drawOval(cx - r, cy - r, r * 2, r * 2);
    	}
    	
        /**
         * Get the position to use for the overlay's label(s).
         * 
         * @return				The overlay label position.
         */
        @Override
        Point getLabelPos() {
    		int cx = (int) Math.round(getCentreX());
    		int cy = (int) Math.round(getCentreY());
    		int r = (int) Math.round(getRadius());
        	return new Point(cx - r, cy - r);
        }
    	
    	// Maximum number of child names to generate individual labels
    	// for in the merge.
    	private static final int MERGE_MAX_CHILD_NAMES = 4;
    }
    
	// ******************************************************************** 
	// Constructor.
    // ******************************************************************** 

    /**
     * Create an overlay.  The coordinates are in the current screen
     * (not fractal) coordinate space.
     * 
     * @param	f		The path backing this overlay.
     * @param	c		The desired overlay colour.  If null, the colour
     * 					will be decided by the renderer.
     * @param	s		Stroke to use to paint the outline of the object.
     * @param	cx		Centre X-position of the point.
     * @param	cy		Centre Y-position of the point.
     * @param	x		Overlay size.
     * @param	n		Name of this overlay.
     */
    protected Overlay(File f, Color c, Stroke s, double cx, double cy, int x, String n) {
    	this(f, c, s, cx, cy, x, n, null);
	}

	/**
     * Create an overlay.  The coordinates are in the current screen
     * (not fractal) coordinate space.
     * 
     * @param	f		The path backing this overlay.
     * @param	c		The desired overlay colour.  If null, the colour
     * 					will be decided by the renderer.
     * @param	s		Stroke to use to paint the outline of the object.
     * @param	cx		Centre X-position of the point.
     * @param	cy		Centre Y-position of the point.
     * @param	x		Overlay size.
     * @param	n		Name of this overlay.
     * @param	l		Overlay text labels.
     */
    protected Overlay(File f, Color c, Stroke s, double cx, double cy, int x, String n, LinkedList<String> l) {
    	path = f;
    	col = c;
    	stroke = s;
    	centreX = cx;
    	centreY = cy;
    	radius = x;
    	name = n;
    	labels = l;
	}


	// ******************************************************************** 
	// Access Methods.
    // ******************************************************************** 

    /**
     * Get the colour for this overlay.
     * 
     * @return				The colour.
     */
    Color getColor() {
    	return col;
    }
    	
    /**
     * Get the stroke to use to paint the outline of this object.
     * 
     * @return				The stroke.
     */
    Stroke getStroke() {
    	return stroke;
    }
    	
    /**
     * Get the centre X-position for this overlay.
     * 
     * @return				The X-position.
     */
    double getCentreX() {
    	return centreX;
    }

    /**
     * Get the centre Y-position for this overlay.
     * 
     * @return				The Y-position.
     */
    double getCentreY() {
    	return centreY;
    }

    /**
     * Get the overlay size for this overlay.
     * 
     * @return				The overlay size.
     */
    double getRadius() {
    	return radius;
    }

    /**
     * Get the name of this overlay.
     * 
     * @return				The name.
     */
    String getName() {
    	return name;
    }
    	
    /**
     * Get the path backing this overlay.
     * 
     * @return				The path, or null if there isn't yet one.
     */
    File getPath() {
    	return path;
    }
    	
    /**
     * Get the labels for this overlay.
     * 
     * @return				The labels, or null.
     */
    LinkedList<String> getLabels() {
    	return labels;
    }
    	
    /**
     * Calculate our Cartesian distance from the given overlay centre.
     * 
     * @param	o			The overlay to calculate distance from.
     * @return				Our distance from o.
     */
    double distance(Overlay o) {
    	double dx = centreX - o.centreX;
    	double dy = centreY - o.centreY;
    	return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Check whether this overlay contains the given overlay.  The
     * bounding box of this one is taken to be the distance from its
     * centre point to its outer edge across the shortest axis.
     * 
     * @param	c			The overlay to check.
     * @return				true if contains(), otherwise false.
     */
    boolean contains(Overlay c) {
    	return contains(c.getCentreX(), c.getCentreY());
    }
    	
    /**
     * Check whether this overlay contains the given centre point.  The
     * bounding box of this one is taken to be the distance from its
     * centre point to its outer edge across the shortest axis.
     * 
     * @param	x			X position to check.
     * @param	y			Y position to check.
     * @return				true if contains(), otherwise false.
     */
    boolean contains(double x, double y) {
    	// Half-open square: the left and top edges are inside, the right and bottom edges are not.
    	if (x >= centreX - radius && x < centreX + radius &&
    		y >= centreY - radius && y < centreY + radius)
    		return true;
    	else
    		return false;
    }

    /**
     * Set the colour for this overlay.
     * 
     * @param	c			New colour.
     */
    void setColor(Color c) {
    	col = c;
    }
    	

    // ******************************************************************** 
	// Public Methods.
    // ******************************************************************** 

    /**
     * Paint this overlay.  The graphics context will be set up such
     * that the overlay can be rendered in fractal coordinates.
     * 
     * @param	g			The graphics context to draw into.
     */
    final void paint(Graphics2D g) {
    	g.setColor(col);
    	g.setStroke(stroke);
    	paintBody(g);
    	paintLabels(g, getLabelPos());
    }
    
    /**
     * Paint the colour, stroke, and shape elements of this overlay.
     * The graphics context will be set up such that the overlay can be
     * rendered in fractal coordinates.
     * 
     * @param	g			The graphics context to draw into.
     */
    abstract void paintBody(Graphics2D g);
    
    /**
     * Get the position to use for the overlay's label(s).
     * 
     * @return				The overlay label position.
     */
    abstract Point getLabelPos();
    	

    // ******************************************************************** 
	// Miscellaneous.
    // ******************************************************************** 

    /**
     * Paint labels for this overlay.  The graphics context is transformed
     * such that the overlay can be rendered in graphic coordinates.
     * 
     * @param	g			The graphics context to draw into.
     * @param	lp			The anchor position for the label, upper left.
     */
    private void paintLabels(Graphics2D g, Point lp) {
    	AffineTransform t = g.getTransform();
    	// Text is drawn with an identity transform so that labels stay upright and the same size
    	// at any zoom.
    	g.setTransform(new AffineTransform());
    	// Only the Y translation is kept, and y is subtracted from it. This suits a transform that
    	// flips Y with unit scale; any other scale or X translation is not applied to label
    	// positions.
    	int yoff = (int) Math.round(t.getTranslateY());
    	g.setFont(LABEL_FONT);
    	
    	int x = lp.x;
    	int y = lp.y;

		if (name != null) {
			// Each label moves LABEL_SIZE further along y, which is the next line up after the
			// flip.
			y -= LABEL_SIZE;
			g.drawString(name, x, yoff - y);
			// Labels after the name are indented by one font size.
			x += LABEL_SIZE;
		}
		
		if (labels != null)
			for (String l : labels) {
				y -= LABEL_SIZE;
				// A label starting with '.' switches to bold, and bold then stays on for any later
				// labels. A label that is an empty string would throw here.
				if (l.charAt(0) == '.')
					g.setFont(LABEL_FONT_BOLD);
				g.drawString(l, x, yoff - y);
			}

    	// The saved transform is put back so that later overlays still draw in fractal
    	// coordinates.
    	g.setTransform(t);
    }
    	
    /**
     * Return a String representation of this overlay.
     * 
     * @return				String representation of the overlay.
     */
    public String toString() {
    	return new StringBuilder().append(getClass().getSimpleName()).
    			   append("<").append(centreX).append(", ").
    			   append(centreY).append(">").toString();
    }


    // ******************************************************************** 
	// Private Data.
    // ******************************************************************** 

    // Size of the label font, px.
    private static final int LABEL_SIZE = 24;
    
	// Label font for overlay text labels.
	private static final Font LABEL_FONT =
						new Font("Helvetica", Font.PLAIN, LABEL_SIZE);

	// Label font for summary overlay labels.
	private static final Font LABEL_FONT_BOLD =
						new Font("Helvetica", Font.BOLD, LABEL_SIZE);
	
	// Path backing this overlay, or null for no backing.
	private final File path;
	
	// Overlay colour.
	private Color col;
	
	// Stroke to use to paint the outline of this object.
	private final Stroke stroke;
	
	// Our parameters: bounding box centre.
	private final double centreX, centreY;
	
	// Our bounding box size.
	private final double radius;
	
	// Our name, if any.
	private final String name;

	// Text labels to display above the overlay.
	private final LinkedList<String> labels;
	
}
