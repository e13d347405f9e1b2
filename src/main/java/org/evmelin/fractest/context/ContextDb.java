package org.evmelin.fractest.context;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.NavigableSet;
import java.util.TreeSet;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.evmelin.fractest.Files;
import org.evmelin.fractest.UserException;
import org.evmelin.fractest.ViewData;
import org.evmelin.fractest.functions.Fractal;
import org.evmelin.fractest.history.History;
import org.evmelin.swing.app.FolderWatcher;

/**
 * This class implements a database of viewpoints.
 */
public class ContextDb implements TreeModel {

    /**
     * Create the view db.
     */
    public ContextDb() {
    	// The root sits in the sorted set like any view; because its bounds are the widest
    	// possible it sorts last and is the parent that rescan falls back to for every top-level
    	// view.
    	viewDatabase.add(treeRoot);
    }

    
    /**
     * Watch a directory for new context files.
     * 
     * @param  lib		The directory to watch.
     */
    public void watchLibrary(File lib) throws UserException {
    	try {
			folderWatcher.watch(libraryListener, lib, PNG_FILTER, true);
		}
	
		catch (IllegalArgumentException | IOException e) {
            throw new UserException("Can't watch library: " + e.getMessage(), e);
		}
    }

    
    /**
     * Stop watching a directory for new context files.
     * 
     * @param  lib		The watched directory.
     */
    public void unwatchLibrary(File lib) {
    	folderWatcher.unwatch(lib);
    }

    
    /**
     * Listener for changes to context libraries.  The "destroyed" event
     * is ignored.
     */
    private FolderWatcher.Listener libraryListener = new FolderWatcher.Listener() {

    	/**
    	 * Files have been created.
    	 */
		public void created(List<File> paths) {
			try {
				addFiles(paths);
			}
			catch (UserException e) {
				System.err.printf("failed to add files: %s\n", e.getMessage());
			}
		}

        /**
         * Files have been deleted.
         */
		@Override
		public void deleted(List<File> paths) {
			removeFiles(paths);
		}

		/**
		 * Libraries have been destroyed.  This may mean our watches have been cancelled.
		 */
		@Override
		public void destroyed() {
		}
    };

    
    /**
     * Watch a history for new editor files.
     * 
     * @param  hist		The history to watch.
     */
    public void watchHistory(History hist) throws UserException {
    	hist.addListener(historyListener);
    }

    
    /**
     * Listener for changes to editor history.
     */
    private History.Listener historyListener = new History.Listener() {

        /**
         * Current editor file has been changed.
         * 
         * @param  curr		The current history element.  If null, there is
         * 					no current file.
         */
        public void current(ViewData curr) {
        	// Remove the current view from the context database.
        	if (historyCurrent != null) {
        		List<File> paths = new ArrayList<File>(1);
        		paths.add(historyCurrent);
        		removeFiles(paths);
        		historyCurrent = null;
        	}
        	
        	// Add the new current view to the context database.
        	if (curr != null) {
        		try {
        			// Stored before adding so that a later change can still remove it even if
        			// adding it failed.
        			historyCurrent = curr.getHistoryFile();
        			List<File> paths = new ArrayList<File>(1);
                	paths.add(historyCurrent);
                	addFiles(paths);
        		}
        		catch (UserException e) {
        			System.err.printf("failed to add hist %s: %s\n", curr.getHistoryFile(),
        							  e.getMessage());
        		}
        	}
        }
    };

    
	/**
	 * Add a file to the set of views we know about.
	 * 
	 * @param  file		The file to add.  Can be a directory.
	 * @param  recurse	If the file is a directory, and this is true, scan down
	 * 					the directory tree.
	 * @throws UserException
	 * 					The given file was invalid.
	 */
	public void add(File file, boolean recurse) throws UserException {
		if (file == null)
			throw new UserException("given file cannot be null");
		if (! file.exists())
			throw new UserException("file \"" + file.getPath() + "\" does not exist");
		
		final long fs = System.currentTimeMillis();
		int count = 0;
		if (file.isFile()) {
			addFileInt(file);
			++count;
        }
		else if (file.isDirectory())
			count += addDirInt(file, recurse);
		else
			throw new UserException("\"" + file.getPath() + "\" is not a file or directory");

		final long fe = System.currentTimeMillis();
		System.out.printf("Added %d files in %.3fs\n", count, (fe - fs) / 1000.0);

		// Now rescan the viewpoints.
		final long ss = System.currentTimeMillis();
		rescan();
		final long se = System.currentTimeMillis();
		System.out.printf("Scanned %d files in %.3fs\n", viewDatabase.size(), (se - ss) / 1000.0);
	}

	
	/**
	 * Add a list of files to the set of views we know about.
	 * 
	 * @param  files	The files to add.  Should be files, not directories.
	 * @throws UserException
	 * 					One of the files was invalid.
	 */
	private void addFiles(List<File> files) throws UserException {
		if (files == null)
			throw new IllegalArgumentException("given list cannot be null");
		
		final long fs = System.currentTimeMillis();
		for (File f : files) {
			// Unlike a directory scan, one bad file here aborts the batch with an exception; files
			// already added stay added and no rescan is run.
			if (! f.isFile())
				throw new UserException("file \"" + f.getPath() + "\" is not a file");
			if (! f.canRead())
				throw new UserException("file \"" + f.getPath() + "\" is not readable");
			
			addFileInt(f);
		}

		final long fe = System.currentTimeMillis();
		System.out.printf("Added %d files in %.3fs\n", files.size(), (fe - fs) / 1000.0);
		
		// Now rescan the viewpoints.
		final long ss = System.currentTimeMillis();
		rescan();
		final long se = System.currentTimeMillis();
		System.out.printf("Scanned %d files in %.3fs\n", viewDatabase.size(), (se - ss) / 1000.0);
	}

	
	/**
	 * Recurse through a directory to add perspective data files to the
	 * database.
	 * 
	 * @param  dir		The directory to scan.  Must be valid.
	 * @param  recurse	If true, recurse into the directory.
	 * @return			The number of files added.
	 */
	private int addDirInt(File dir, boolean recurse) throws UserException {
		if (! dir.isDirectory())
			throw new UserException("dir \"" + dir.getPath() + "\" is not a directory");
		if (! dir.canRead())
			throw new UserException("dir \"" + dir.getPath() + "\" is not readable");

		// With recursion the filter also lets directories through; without it only readable PNG
		// files are listed.
		final File[] files = dir.listFiles(recurse ? REC_PNG_FILTER : PNG_FILTER);
		int count = 0;
		for (int i = 0; i < files.length; ++i) {
			final File f = files[i];
			try {
				if (f.isFile()) {
					addFileInt(f);
					++count;
				}
				else if (recurse && f.isDirectory())
					count += addDirInt(f, recurse);
			}
			catch (UserException e) {
				// Ignore it if this is not a valid view-data file.
				System.out.printf("Skip %s : %s\n", f.getName(), e.getMessage());
			}
		}
		
		return count;
	}
	
	
	/**
	 * Scan a file to see if it's viewpoint database information.  If so,
	 * add it to the set of known viewpoints.
	 * 
	 * @param f			The file to scan.  Must be a readable image file.
	 */
	private void addFileInt(File f) throws UserException {
		if (! f.isFile())
			throw new UserException("file \"" + f.getPath() + "\" is not a file");
		if (! f.canRead())
			throw new UserException("file \"" + f.getPath() + "\" is not readable");

		// Make the file canonical.
		try {
			// Canonical paths keep one entry per file, so the same image reached through different
			// relative paths or links is not added twice; removeView and getPathTo canonicalise
			// the same way so their lookups match.
			f = f.getCanonicalFile();
		} catch (IOException e) {
			// Use non-canonical if necessary.
		}
		
		// Look for view information.
		ViewData vdata = Files.loadView(f);

		// If it's not a valid Mandelbrot view, skip it.
		if (vdata.getFractal() == Fractal.MANDEL && ! vdata.isJulia()) {
			final double aspect = Files.getAspectRatio(f);
			final View view = new View(f, vdata, aspect);
			addOrReplaceView(view);
		}
	}

	
	/**
	 * Add the given view to our record.  If there's already an entry for
	 * this file, replace it.
	 * 
	 * @param  view			The view to add.
	 */
	private void addOrReplaceView(View view) {
		File f = view.getPath();

		// If it's in our index, remove the old view.
		final View ex = viewIndex.get(f);
		if (ex != null)
			viewDatabase.remove(ex);
		
		// Add the new view.
		viewDatabase.add(view);
		viewIndex.put(f, view);
	}


	/**
	 * Update our metadata for a particular file.
	 * 
	 * @param  file			The file to update.  Must exist.
	 * @throws UserException
	 * 						The given file is invalid.
	 */
	public void update(File file) throws UserException {
		if (file == null)
			throw new UserException("given file cannot be null");
		if (! file.isFile())
			throw new UserException("file \"" + file.getPath() + "\" is not a file");
		if (! file.canRead())
			throw new UserException("file \"" + file.getPath() + "\" is not readable");

		// Create the new view object.
		ViewData vdata = Files.loadView(file);
		final double aspect = Files.getAspectRatio(file);
		final View view = new View(file, vdata, aspect);
		
		// Update the view.
		updateView(view);
		
		// Now rescan the viewpoints.
		final long ss = System.currentTimeMillis();
		rescan();
		final long se = System.currentTimeMillis();
		System.out.printf("Scanned %d files in %.3fs\n", viewDatabase.size(), (se - ss) / 1000.0);
	}
	
	
	/**
	 * Update our metadata for a particular file.
	 * 
	 * @param  view			The view to replace the old metadata.
	 */
	private void updateView(View view) throws UserException {
		File f = view.getPath();

		// Get the old view.
		final View ex = viewIndex.get(f);
		// update only replaces an existing entry; a file not yet in the database must be added
		// with add, not update.
		if (ex == null)
			throw new UserException("file \"" + f.getPath() + "\" is not in the database");
		
		// Add the new view in its place.
		viewDatabase.remove(ex);
		viewDatabase.add(view);
		viewIndex.put(f, view);
	}


	/**
	 * Remove a list of files from the set of views we know about.  If a given
	 * file is not in our database, it's ignored.
	 * 
	 * @param  files	The files to remove.
	 * @throws IllegalArgumentException
	 * 					The given list was invalid.
	 */
	public void removeFiles(List<File> files) {
		if (files == null)
			throw new IllegalArgumentException("given files cannot be null");

		final long fs = System.currentTimeMillis();
		boolean changed = false;
		for (File file : files) {
			// Remove it from our database.
			final View ex = removeView(file);
			changed |= (ex != null);
		}

		final long fe = System.currentTimeMillis();
		System.out.printf("Remove %d files %s in %.3fs\n", files.size(),
				(changed ? "OK" : "not found"), (fe - fs) / 1000.0);

		// Now re-scan the views.
		if (! changed)
			return;
		final long ss = System.currentTimeMillis();
		rescan();
		final long se = System.currentTimeMillis();
		System.out.printf("Scanned %d files in %.3fs\n", viewDatabase.size(), (se - ss) / 1000.0);
	}

	
	/**
	 * Remove a file from the view database.
	 * 
	 * @param  file		The file to remove.
	 * @return			The removed view, or null if the file wasn't in
	 * 					the database.
	 */
	private View removeView(File file) {
		try {
			file = file.getCanonicalFile();
		} catch (IOException e) {
			// if canonised fails, use the given file as-is.
		}
		View old = viewIndex.remove(file);
		if (old != null)
			viewDatabase.remove(old);
		return old;
	}
	
	
	/**
	 * Scan the viewpoint data set to compute (or re-compute) the parent/child
	 * relationships between the views.
	 */
	private void rescan() {
		// Reset each view's relations.
		viewDatabase.forEach(v -> v.clearRelationships());

		// Now find suitable parents.
		loopc:
		for (View c : viewDatabase) {
			// The set is ordered so that a containing view sorts after what it contains, so a
			// candidate parent can only lie in the tail; the first match is the smallest enclosing
			// view.
			final NavigableSet<View> tail = viewDatabase.tailSet(c, false);
			for (View p : tail) {
				// The nearest enclosing view is taken as parent, so each view gets at most one
				// parent and a nested chain A ⊂ B ⊂ C links A to B, not to C.
				if (p.contains(c)) {
					c.setParent(p);
					p.addChild(c);
					// Once a parent is found, the outer loop moves on; without the label every
					// larger container would also claim this child.
					continue loopc;
				}
			}
		}
		
		// Notify the listeners.
		final TreeModelEvent e = new TreeModelEvent(this, new View[] { treeRoot });
		// A single structure-changed event from the root makes a JTree reload the whole tree,
		// which matches rescan rebuilding every relationship.
		dbListeners.forEach(l -> l.treeStructureChanged(e));
	}

	
	/**
	 * Clean up.
	 */
	public void close() {
		folderWatcher.close();
	}


    // ==============================================================


	/**
	 * Register an object to receive notifications when the database changes.
	 * 
	 * @param l	The listener.
	 */
    public void addTreeModelListener(TreeModelListener l) {
    	dbListeners.add(l);
    }

    
    /**
     * Stop an object receving notifications when the database changes.
     * 
     * @param l	The listener.
     */
    public void removeTreeModelListener(TreeModelListener l) {
    	dbListeners.remove(l);
    }

    
    /**
     * Get the root of the tree in our context database..
     * 
     * @return	Our root item.
     */
	@Override
    public View getRoot() {
    	return treeRoot;
    }

    
    /**
     * Get a tree path leading to the given view, as represented by
     * its editor history record.
     * 
     * @param 	file		The file to retrieve.
     * @return				A tree path to the corresponding context node.
     * 						If there's no such object in our database,
     * 						returns null.
     */
    public TreePath getPathTo(File file) {		
		try {
			file = file.getCanonicalFile();
		} catch (IOException e) {
			// if canonised fails, use the given file as-is.
		}
		
    	final View view = viewIndex.get(file);
    	if (view == null)
    		return null;
    	
    	return getPathTo(view);
    }

    
    /**
     * Get a tree path leading to the given view.
     * 
     * @param 	view		The node to select.
     * @return				A tree path to that context node.
     */
    public TreePath getPathTo(View view) {
		View par = view.getParent();
		if (par == null)
			return new TreePath(view);
		else
			return getPathTo(par).pathByAddingChild(view);
    }

    
    /**
     * Returns the number of children of parent.
     * 
     * @param parent		A node in the tree identified by a DBNode
     * @return				The number of children of the node parent
     */
	@Override
    public int getChildCount(Object parent) {
    	// A null parent reaches the message and throws NullPointerException from getClass rather
    	// than the intended exception.
    	if (parent == null || ! (parent instanceof View))
    		throw new IllegalArgumentException("invalid parent object: " +
    										   parent.getClass().getName());
    	return ((View) parent).getChildCount();
    }

    
    /**
     * Returns true if node is a leaf. It is possible for this method to return
     * false even if node has no children. A directory in a filesystem, for
     * example, may contain no files; the node representing the directory is
     * not a leaf, but it also has no children.
     * 
     * @param node		A node in the tree identified by a DBNode
     * @return 			true if node is a leaf
     */
	@Override
    public boolean isLeaf(Object node) {
    	if (node == null || ! (node instanceof View))
    		throw new IllegalArgumentException("invalid node object: " +
    										   node.getClass().getName());
    	return ((View) node).isLeaf();
    }

    
    /**
     * Returns the child of parent at index index in the parent's child array.
     * index must be between 0 and getChildCount(parent), exclusive.
     * 
     * @param parent		A node in the tree identified by a DBNode
     * @param index			Index of child to retrieve.
     * @return				The child node.
     */
	@Override
    public View getChild(Object parent, int index) {
    	if (parent == null || ! (parent instanceof View))
    		throw new IllegalArgumentException("invalid parent object: " +
    										   parent.getClass().getName());

    	return ((View) parent).getChildAt(index);
    }

    
    /**
     * Returns the index of child in parent. If either parent or child is null,
     * returns -1.
     * 
     * @param parent	A node in the tree identified by a DBNode
     * @param child		Child for which to retrieve the index.
     * @return			The index of the child, or -1 if it's not found.
     */
	@Override
    public int getIndexOfChild(Object parent, Object child) {
		if (parent == null || ! (parent instanceof View))
    		return -1;
		if (child == null || ! (child instanceof View))
    		return -1;
    	
		return ((View) parent).getIndex((View) child);
    }

    
    /**
     * Not supported; you can't directly edit the tree.
     * 
     * @param path			Path to the node that the user has altered.
     * @param newValue		The new value from the TreeCellEditor.
     * @throws IllegalStateException
     * 						Always.
     */
	@Override
    public void valueForPathChanged(TreePath path, Object newValue) {
		throw new IllegalStateException("tree node value changed");
    }

	
	// ==============================================================
    // UI Test code

	
	/**
	 * Dump a context report.
	 */
	public void report() {
		System.out.printf("Report:\n");

		treeRoot.dumpTree("    ");
	}
	
	
    // ==============================================================
    // Implementation


    private static final FileFilter PNG_FILTER = f ->
    		f.isFile() && f.canRead() && f.getName().endsWith(".png");
    private static final FileFilter REC_PNG_FILTER = f ->
    		f.isDirectory() || PNG_FILTER.accept(f);

    // The thing that's watching the context files.
	private final FolderWatcher folderWatcher =	new FolderWatcher("Context");
    
	// The database of all known views.
	private final TreeSet<View> viewDatabase = new TreeSet<View>(View.COMPARE_SIZE);
	
	// The index of all known views, by file path.
	private final HashMap<File, View> viewIndex = new HashMap<File, View>();
	
	// List of listeners to notify when the database changes.
	private final ArrayList<TreeModelListener> dbListeners = new ArrayList<TreeModelListener>(10);

    // The tree root.  We always insert this node in the database, so
	// it's not null.  We never actually display it.
	private final View treeRoot = new View();
	
	// The currently active context in the editor.  This is added as
	// a "current" view to the database.
	private File historyCurrent;
}
