package org.evmelin.fractest.context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;

import javax.swing.tree.TreeNode;

import org.evmelin.fixed.BaseFixed;
import org.evmelin.fixed.Fixed;
import org.evmelin.fractest.ViewData;

/**
 * Information about a single recorded viewpoint.  This class does not
 * manage the entire database -- that's done by ContextDb.  It does,
 * however, keep information about parent and child relationships in
 * the database.
 */
public class View implements TreeNode {

	/**
	 * How we sort our database.
	 */
	public static final Comparator<View> COMPARE_SIZE =
			(o1, o2) -> {
				// Containment overrides size: a view that contains another always sorts after it,
				// so tailSet in rescan yields only possible parents; otherwise views are ordered
				// by vertical radius, then by file path, so views of equal radius all stay.
				if (o1.contains(o2)) return 1;
				if (o2.contains(o1)) return -1;
				final int sizes = o1.radiusY.compareTo(o2.radiusY);
				return sizes != 0 ? sizes : o1.filePath.compareTo(o2.filePath);
			};

	
    /**
     * Create a view object.
     * 
     * @param  f		File path for this view.
     * @param  view		View information from the file.
     * @param  ar		Aspect ratio for this file.
     */
    View(File f, ViewData view, double ar) {
		// Make the file canonical.
		try {
			f = f.getCanonicalFile();
		} catch (IOException e) {
			// Use non-canonical if necessary.
		}
		
		filePath = f;
		isSpecial = false;
		centreX = view.getCentreX();
		centreY = view.getCentreY();
    	radiusY = view.getRadius();
    	// The horizontal radius is the vertical radius scaled by the image aspect ratio; for
    	// example radius 0.5 with aspect 1.5 gives 0.75.
    	radiusX = radiusY.multiply(ar);
		lx = centreX.subtract(radiusX);
		rx = centreX.add(radiusX);
		by = centreY.subtract(radiusY);
		ty = centreY.add(radiusY);
    }

    
    /**
     * Create a special (non-file) view object.  Used for the root and
     * for layout purposes.
     */
    View() {
    	filePath = new File("Database");
		isSpecial = true;
		centreX = centreY = new Fixed(3, 1, 0L);
		// The root spans the largest value this fixed-point type can hold around the origin, so it
		// contains every file view.
		radiusX = radiusY = new Fixed(3, 1, Long.MAX_VALUE);
		lx = radiusX.negate();
		rx = radiusX;
		by = radiusY.negate();
		ty = radiusY;
    }
    
    
	@Override
    public boolean equals(Object obj) {
		if (obj == null || ! (obj instanceof View))
			return false;
		final View v = (View) obj;
		if (! filePath.equals(v.filePath) ||
				! centreX.equals(v.centreX) ||
				! centreY.equals(v.centreY) ||
				! radiusX.equals(v.radiusX) ||
				! radiusY.equals(v.radiusY))
			return false;
		return true;
    }


    @Override
    public int hashCode() {
    	int val = 23;
    	val = 37 * val + filePath.hashCode();
    	val = 37 * val + centreX.hashCode();
    	val = 37 * val + centreY.hashCode();
    	val = 37 * val + radiusX.hashCode();
    	val = 37 * val + radiusY.hashCode();
    	return val;
    }

    
	/**
	 * Check if this View strictly contains another.
	 * 
	 * @param  o	The view to test for containment.
	 * @return		True if this contains o, else false.
	 */
	boolean containsStrict(View o) {
		if (lx.compareTo(o.lx) < 0 && rx.compareTo(o.rx) > 0 &&
			by.compareTo(o.by) < 0 && ty.compareTo(o.ty) > 0)
			return true;
		return false;
	}
	
	
	/**
	 * Check if this View contains another.
	 * 
	 * @param  o	The view to test for containment.
	 * @return		True if this contains o, else false.
	 */
	boolean contains(View o) {
		// A view can only contain one no larger than itself; only the other view's centre is
		// tested against the bounds, not its full extent.
		final int sizes = o.radiusY.compareTo(radiusY);
		if (sizes > 0)
			return false;
		
		final BaseFixed ox = o.centreX, oy = o.centreY;
		if (ox.compareTo(lx) < 0 || ox.compareTo(rx) > 0 ||
			oy.compareTo(by) < 0 || oy.compareTo(ty) > 0)
			return false;
		
		// If one view fully contains the other, it must be the parent,
		// no matter what the file path ordering. 
		if (sizes < 0)
			return true;
		
		// If the sizes and locations are identical, the one whose file path
		// compares higher in sequence is the child.  It should not "contain"
		// the parent.
		final int names = o.filePath.compareTo(filePath);
		if (names != 0) {
			if (names > 0)
				return true;
			else
				return false;
		}
		else {
			// The same path and the same size is never containment, so a view does not contain
			// itself.
			return false;
		}
	}

	
	// ==============================================================
	
	
   	/**
   	 * Get this view's file path.
   	 * 
   	 * @return		This view's file path.
   	 */
    public File getPath() {
    	return filePath;
    }

    
	/**
	 * Returns true if this node is a special layout item.
	 * 
	 * @return		True iff this is a special node.
	 */
	public boolean isSpecial() {
		return isSpecial;
	}

	
	// ==============================================================
	// Tree Structure
	
	
    /**
	 * Returns true if this node is the root of the tree.   The root (only)
	 * has a null parent.
	 * 
	 * @return		true if this node is the root of the tree.
	 */
    boolean isRoot() {
    	// Only valid after rescan, which sets a parent for every view except the root.
    	if (parent == null)
    		return true;
    	else
    		return false;
    }

    
    /**
     * Test whether this DBNode is a leaf node.
     *
     * @return	true if this DBNode is a leaf, false otherwise.
     */
    @Override
    public boolean isLeaf() {
    	return children.isEmpty();
    }

    
    /**
	 * Clear this node's relationships to others -- used during a re-parse
	 * of the tree.
	 */
    void clearRelationships() {
		parent = null;
		children.clear();
    }
	
	// ==============================================================
	// TreeNode implementation
	
    
    /**
	 * Returns the parent DBNode of this DBNode.  Only the root DBNode
	 * has a null value for the parent, meaning that it's the only
	 * DBNode that's not a member of any other node's children.
	 *
	 * @return		this Node's parent DBNode, or null 
	 *				if this Node has no parent.
	 */
    @Override
    public View getParent() {
    	return parent;
    }

    
    /**
     * Set this node's parent to the given view.
     * 
     * @param par
     */
    void setParent(View par) {
    	parent = par;
    }
	
    
    /**
     * Determine if this node can have children.
     *
     * @return	always returns true
     */
    @Override
    public boolean getAllowsChildren() {
    	return true;
    }

    
	/**
	 * Returns the number of children of this DBNode.
	 * 
	 * @return		The number of children.
	 */
    @Override
    public int getChildCount() {
    	return children.size();
    }

    
	/**
	 * Returns the child DBNode at a specified index.
	 * 
	 * @param   index	The position in the children array to check.
	 *					This value must be between 0 and getChildCount()-1.
	 * @return			The child at the given location.  If there is
	 *					no such DBNode, returns null.
	 */
    @Override
	public View getChildAt(int index) {
		// Out-of-range indices return null rather than throwing.
		if (index < 0 || index >= children.size())
			return null;
    	return children.get(index);
    }
    
	
	/**
	 * Returns an enumeration of our children.
	 * 
	 * @return		An Enumeration containing this DBNode's children.
	 */
	@Override
	public Enumeration<View> children() {
		return new IterEnumeration<View>(children.iterator());
	}

	
	/**
	 * Returns the index of the given child DBNode, which is expected
	 * to be a child of this DBNode.
	 * 
	 * @param  child	The DBNode to test.
	 * @return			The index of the given node in our children
	 * 					array, or -1 if it isn't found.
	 */
	@Override
	public int getIndex(TreeNode child) {
		return children.indexOf(child);
	}

	
    /**
     * Add the given view as a child of this node.
     * 
     * @param c
     */
    void addChild(View c) {
    	children.add(c);
    }
    
    
    // ==============================================================
    // Accessors


	public BaseFixed getCentreX() {
		return centreX;
	}


	public BaseFixed getCentreY() {
		return centreY;
	}

	
    public BaseFixed getRadiusX() {
    	return radiusX;
    }

    
	public BaseFixed getRadiusY() {
		return radiusY;
	}

	
	// ==============================================================
    
	
	public BaseFixed getLeftX() {
		return lx;
	}


	public BaseFixed getRightX() {
		return rx;
	}


	public BaseFixed getTopY() {
		return ty;
	}


	public BaseFixed getBottomY() {
		return by;
	}
	
	
	// ==============================================================
    // UI Test code

	
	void dumpTree() {
		dumpTree("");
	}
	
	void dumpTree(String pref) {
		System.out.printf("%s%s\n", pref, filePath.getName());
		children.forEach(c -> c.dumpTree(pref + "  "));
	}
	
	
	// ==============================================================
	// Object Implementation

	
	/**
	 * Format this view as a String.
	 */
	public String toString() {
		return filePath.getName();
	}


	/**
	 * Format this view as a detailed String.
	 */
	public String toDetailString() {
		return filePath.getName() + "<" + centreX.toString(8) +
				"," + centreY.toString(8) + " ^ " +
				radiusY.toString(8);
	}


	// ==============================================================
    // Implementation

	
	// Adapt an Iterator to an Enumeration.
    private static final class IterEnumeration<T> implements Enumeration<T> {
    	
    	private final Iterator<T> iterator;
    	
    	private IterEnumeration(Iterator<T> it) {
    		iterator = it;
    	}
		public boolean hasMoreElements() {
			return iterator.hasNext();
		}
		public T nextElement() {
			return iterator.next();
		}
    }

    // Our view data.
    private final File filePath;
    private final boolean isSpecial;
	private final BaseFixed centreX, centreY, radiusX, radiusY;
	private final BaseFixed lx, rx, ty, by;	// boundaries for containment
	
	// Our parent and children.
    private View parent = null;
	private ArrayList<View> children = new ArrayList<View>(10);
}
