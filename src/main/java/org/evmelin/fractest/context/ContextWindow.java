package org.evmelin.fractest.context;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import org.evmelin.fractest.FracTest;
import org.evmelin.fractest.UserException;
import org.evmelin.fractest.ViewData;
import org.evmelin.swing.settings.FileList;
import org.evmelin.swing.settings.SettingValues;
import org.evmelin.swing.widget.JGridPanel;

/**
 * The context database window for FracTest.
 *  
 */
public class ContextWindow extends JDialog {

    /** Create a context database window.
     * @param app	The application we're attached to.
     * @param db	The context database to display.
     */
    public ContextWindow(FracTest app, ContextDb db) {
        super(app, "FracTest Context Database");
        parentApp = app;
        contextDb = db;

        // Generate all supported actions.
        makeActions();

        // Set the window icon.
        setIconImage(app.getAppIcon("fractest").getImage());

        // Make the menubar
        setJMenuBar(makeMenuBar());

        // Lay out the content pane.
        Container pane = getContentPane();

        pane.add(makeTopPanel(), BorderLayout.NORTH);
        pane.add(makeDataPanel(), BorderLayout.CENTER);
        
        // Make the window size reasonable for the screen resolution.
        final int dpi = app.getScreenDpi();
        // The window is three inches wide and twice that tall at the screen's resolution; at 96
        // dpi that is 288 by 576 pixels.
        final int width = dpi * 3;
        final int height = width * 2;
        setPreferredSize(new Dimension(width, height));

        // Size the window and centre it on the screen.
        pack();
        setLocationRelativeTo(null);
    }

    
    /**
     * Create all actions supported by this window.
     */
    private void makeActions() {
		fileClose = parentApp.new UiAction("Close", "Close this window", KeyEvent.VK_C,
										   "fileclose", this::windowClose);
    }


    /**
     * Create the menu bar.
     * 
     * @return			The MenuBar component.
     */
    private JMenuBar makeMenuBar() {
        JMenuBar menuBar = new JMenuBar();

        JMenu menu = new JMenu("File");
        menu.setMnemonic(KeyEvent.VK_F);
        menuBar.add(menu);
        menu.add(new JMenuItem(fileClose));

        return menuBar;
    }

    
    /**
     * Create and lay out the top panel.
     * 
     * @return			The top panel component.
     */
    private JPanel makeTopPanel() {
        final JGridPanel panel = new JGridPanel();

        panel.newRow();
        panel.add(makeToolBar(), 6, true, true);

        return panel;
    }
    

    /**
     * Create the tool bar.
     * 
     * @return			The tool bar.
     */
    private JToolBar makeToolBar() {
        JToolBar tb = new JToolBar();
        tb.setFloatable(false);

        tb.add(fileClose);

        return tb;
    }

    
    /**
     * Create the data panel.
     * 
     * @return			The data panel component.
     */
    private JPanel makeDataPanel() {
        final JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        treeView = new JTree(contextDb);
        // The root is a placeholder for the whole database, so it is hidden and its children
        // appear as top-level nodes.
        treeView.setRootVisible(false);
        treeView.setShowsRootHandles(true);
        treeView.addMouseListener(treeClickListener);
        
        final JScrollPane scrollpane = new JScrollPane(treeView);
        scrollpane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        panel.add(scrollpane);

        return panel;
    }

    
    // ==============================================================
    // Settings management

    
    /**
     * Apply the configuration from our settings: update all UI elements to
     * reflect the new settings.
     * 
     * @param delta	The changes in settings we're being asked to apply.
     */
    public void settingsUpdate(SettingValues delta) {
    	if (delta.isSet("contextDirs")) {
    		FileList fs = delta.getXDirList("contextDirs", new File[0]);
    		// Before the tree is first set up, only the list is recorded; watches start in
    		// initialiseTree.
    		if (treeInitialised) {
    			// Remove any watches for dirs we're not interested in.
    			for (int i = 0; i < contextLibs.size(); ++i) {
    				final File cf = contextLibs.get(i);
    				if (! fs.contains(cf)) {
    					contextDb.unwatchLibrary(cf);
    					// The index is decremented after removal so the next element, shifted into
    					// this slot, is not skipped.
    					contextLibs.remove(i--);
    				}
    			}
    			
    			// Add any watches for dirs we're not watching already.
    			try {
    				final int sc = fs.size();
    				for (int i = 0; i < sc; ++i) {
    					final File cf = fs.get(i);
    					if (! contextLibs.contains(cf)) {
    						// A failing directory stops the loop; directories after it are not
    						// watched until the next settings change.
    						contextDb.watchLibrary(cf);
    						contextLibs.add(cf);
    					}
    				}
    			}
    			catch (UserException e) {
    				System.out.printf("invalid tree settings: %s\n", e.getMessage());
    			}
    		}
    		else
    			contextLibs = fs.asList();
    	}
    }

    
    // ==============================================================
    // UI Actions

    
    /**
     * Make this window visible.
     */
    public void windowOpen() {
    	setVisible(true);
    	initialiseTree();
    }

    
    /**
     * Set up the history and library watches, if they are not set up yet.
     */
    public void initialiseTree() {
    	// History and library watches are set up lazily on the first open or Show Context, so
    	// a closed window costs no scanning.
    	if (! treeInitialised) {
    		// Set up the context tree source. 
    		try {
    			contextDb.watchHistory(parentApp.getHistory());
    		}
    		catch (UserException e) {
    			System.out.printf("error adding history: %s\n", e.getMessage());
    		}
    		try {
    			for (File f : contextLibs)
    				contextDb.watchLibrary(f);
    		}
    		catch (UserException e) {
    			System.out.printf("error adding configured tree files: %s\n", e.getMessage());
    		}

    		// Initialise the context tree.
    		treeInitialised  = true;
    		
    		// Select the current view in the tree.
    		if (currentView != null)
    			setCurrent(currentView);
    	}
    }

    
    /**
     * Close this dialog.
     */
    public void windowClose() {
    	// Sending the closing event first lets window listeners run as they would for a user
    	// close.
    	processWindowEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
        setVisible(false);
    }


    /**
     * Action to be applied to the display node when it is double clicked.
     */
    private MouseListener treeClickListener = new MouseAdapter() {

    	/**
         * Listener that checks for double clicking and, if it occurs, edits the fractal
         */
        public void mousePressed(MouseEvent mouseEvent) {
            if (mouseEvent.getClickCount() == 2) {
                final int x = mouseEvent.getX();
                final int y = mouseEvent.getY();
                final TreePath selPath = treeView.getPathForLocation(x, y);
                if (selPath != null) {
                	final View view = (View) selPath.getLastPathComponent();
                	// Special nodes have no real image file, so they cannot be opened.
                	if (! view.isSpecial())
                		parentApp.displayFractal(view.getPath());
                }
            }
        }
    };

 
    // ==============================================================
    // Implementation
    

    // Serialisation version mumber.
    private static final long serialVersionUID = 1L;

    // The application we're attached to.  Used for opening editing windows.
    private final FracTest parentApp;

    
    // ==============================================================
    // Context-sensitive Panel Contents

    /**
     * Set the current view, as represented by its history.
     * 
     * @param view
     */
    public void setCurrent(ViewData view) {
    	currentView = view;
    	if (! treeInitialised)
    		return;
    	
    	// Get the tree path corresponding to the selected history object.    	
   		if (currentView != null) {
   			currentViewPath = contextDb.getPathTo(currentView.getHistoryFile());
   			// A history file not in the database, such as a non-Mandelbrot view, clears the
   			// current view and leaves no selection.
   			if (currentViewPath == null)
   				currentView = null;
   		}
   		else
   			currentViewPath = null;

   		// Set the new selection in the tree.
   		treeView.expandPath(currentViewPath);
   		treeView.scrollPathToVisible(currentViewPath);
   		treeView.setSelectionPath(currentViewPath);
    }

    
    /**
     * Get the tree node corresponding to the currently-visible fractal,
     * if any.
     * 
     * @return		The current view, or null if there isn't one.
     */
    public View getCurrentTree() {
    	if (currentViewPath == null)
    		return null;
    	
    	final Object obj = currentViewPath.getLastPathComponent();
    	if (! (obj instanceof View))
    		throw new IllegalStateException("Non-View element in path: " +
										 	obj.getClass().getName());
    	return (View) obj;
    }

    
	// ==============================================================
    // UI Actions

    private Action fileClose = null;
    
    
    // ==============================================================
    // Services

    // Current configuration.
    private List<File> contextLibs = new ArrayList<File>();
    
    // If true, the context tree has been initialised.
    private boolean treeInitialised = false;

    // The context database we display.
	private final ContextDb contextDb;

	// The TreeView object which displays the context tree.
    private JTree treeView;

    // The editor file that most recently got passed in via setCurrent.
    private ViewData currentView;
    
    // The tree-node that's currently selected in this tree.
    private TreePath currentViewPath;
}
