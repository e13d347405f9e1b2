package org.evmelin.fractest;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.evmelin.fixed.BaseFixed;
import org.evmelin.fixed.Fixed;
import org.evmelin.fractest.Calculator.CompState;
import org.evmelin.fractest.Calculator.Config;
import org.evmelin.fractest.Calculator.Progress;
import org.evmelin.fractest.Calculator.State;
import org.evmelin.fractest.ViewData.AaMode;
import org.evmelin.fractest.ViewData.ImageSize;
import org.evmelin.fractest.ViewData.ProgMode;
import org.evmelin.fractest.WorkQueue.Action;
import org.evmelin.fractest.WorkQueue.Job;
import org.evmelin.fractest.context.ContextDb;
import org.evmelin.fractest.context.ContextWindow;
import org.evmelin.fractest.functions.Fractal;
import org.evmelin.fractest.history.History;
import org.evmelin.fractest.history.HistoryWindow;
import org.evmelin.fractest.palettes.Palette;
import org.evmelin.fractest.palettes.PaletteUi;
import org.evmelin.glowworm.Cluster;
import org.evmelin.glowworm.ClusterException;
import org.evmelin.glowworm.ClusterStats;
import org.evmelin.glowworm.Server;
import org.evmelin.glowworm.ServerInfo;
import org.evmelin.glowworm.ServerStats;
import org.evmelin.swing.app.FolderWatcher;
import org.evmelin.swing.app.Session;
import org.evmelin.swing.app.SwingApp;
import org.evmelin.swing.dnd.FileReceiver;
import org.evmelin.swing.settings.SettingDefs;
import org.evmelin.swing.settings.SettingValues;
import org.evmelin.swing.settings.SettingsWindow;
import org.evmelin.swing.utils.SwingUtils;
import org.evmelin.swing.widget.HeartbeatWidget;
import org.evmelin.swing.widget.JFloatTextField;
import org.evmelin.swing.widget.JGridPanel;
import org.evmelin.swing.widget.JNumberTextField;
import org.evmelin.swing.widget.JRadioSet;
import org.evmelin.swing.widget.JToggleSet;
import org.evmelin.utils.CodeUtils;
import org.evmelin.utils.Looper;
import org.evmelin.utils.TimeUtils;

/**
 * Fractal explorer.
 */
public class FracTest
    extends SwingApp
{
    /**
     * Describes the batch mode operation.
     */
    static final class BatchMode
    {
        /** The folder we watch for new files to process. */
        public final File watchFolder;
        
        /** Output folder -- where we save the images we create. */
        public final File outputFolder;
        
        /** Default image size. */
        public final ImageSize imageSize;
        
        /** Default progressive mode. */
        public final ProgMode progMode;
        
        /** Default AA mode. */
        public final AaMode aaMode;

        
        /**
         * Create a new batch mode operation.
         * 
         * @param	watch			Folder to watch for new files to
         * 							process, or null.
         * @param	output			Output folder -- where we save the
         * 							images we create.
         * @param	s				Default image size; null to use the
         * 							loaded file's size.
         * @param	p				Default progressive mode; null to use
         * 							the loaded file's mode.
         * @param	a				Default AA mode; null to use the loaded
         * 							file's mode.
         */
        BatchMode(File watch, File output, ImageSize s, ProgMode p, AaMode a) {
            watchFolder = watch;
            outputFolder = output;
            imageSize = s;
            progMode = p;
            aaMode = a;
        }
        
    }
    
    
    /**
     * This is where we store user-defined run modes -- runtime settings
     * that come to us as command-line options.
     */
    static final class RunModes
    {
        /** Session ID to use (as input to the session manager). */
        public String session;

        /** Thread over-scheduling factor to use. */
        public float threadFac;
        
        /** Number of threads on each compute server to use. */
        public int numThreads;
        
        /** Compute servers from the user. */
        public String[] computeServers;
        
        /** Whether to use this machine as a compute resource. */
        public boolean useLocal;
        
        /** Whether to show statistics in the image canvas. */
        public boolean showStats;
        
        /** The screen DPI set by the user, or null for default. */
        public Integer screenDpi;
        
        /** A work queue job to execute at startup, or null. */
        public Job startJob;
        
        /** If we're in batch mode, an object describing the operation.
         * If not, this is null. */
        public BatchMode batchConfig;
        
    }
    
    
    /**
     * Construct a new FracTest app from the given arguments.
     * 
     * @param	modes			The run modes.
     * @param	newSess			Prompt for a session.
     * 
     * @throws	UserException	A recoverable error has occurred; the user
     * 							should be informed.
     * @throws	AppException	A severe error has occurred; the application
     * 							should be terminated with minimum of fuss.
     */
    public FracTest(RunModes modes, boolean newSess)
    	throws AppException, UserException
    {
        // Initialise the Swing UI.
        super("FracTest", modes.screenDpi, APP_SETTINGS);

    	runModes = modes;
    	BatchMode batch = runModes.batchConfig;
    	
        // Set up our toolkit properties.
        Toolkit toolkit = getToolkit();
        toolkit.setDynamicLayout(false);
        
        // Set up our UI configuration.
    	screenDpi = getScreenDpi();
    	// UiConfig must know batch mode before any GUI is built, since every make* method consults
    	// it.
    	UiConfig.configure(screenDpi, batch != null);

        // Initialise the application session.
    	try {
    		// The session is opened first; the cluster, components and windows below depend on it,
    		// e.g. the settings window.
    		setupSession(newSess, modes.session, batch != null);
    		setupCluster(modes);
    		makeComponents();
    	    makeGui(modes);
    	    
    	    // Now we can get the work queue up and running.
    		workQueue.initialise();
    	} catch (AppException e) {
    		shutdown();
    		throw e;
    	} catch (UserException e) {
    		shutdown();
    		throw e;
    	} catch (Exception e) {
    		shutdown();
    		throw new AppException("Unexpected error in setup");
    	}
    	// The session label can only be set once setup has succeeded and a session exists.
    	sessionLabel.setText(currentSession.getSessionName());
    	
    	// Register any tree model listeners.
    	contextDb.addTreeModelListener(contextChangeListener);
    	
    	// For drag and drop.
    	new FileReceiver(fractalPanel, batch != null, dropListener);

        // Set up the UI for the current view.
        viewUpdateNavigate();
        // Push the initial colour choices into the panel, because the radio sets were set up
        // before listeners could pass them on.
        fractalPanel.setSelectCol(selectColSpin.getSelectedItem());
        fractalPanel.setOverlayCol(overlayColSpin.getSelectedItem());
    	setPaletteUi(true);
        selectColSpin.setSelectedItem(fractalPanel.getSelectColour());

        // Lay out the frame.
        pack();

        // Initialise some widget sizes from sizing strings.
        setLabSize(etaLabel, "TTG: 9999ms; ETA: 88:88:88", 0);
        setLabSize(statsLabel, "1,345 tiles, 8888s per tile, 1,888,888 points/s, " +
        		"88888.88 Mits/s, 888.88 GFLOPS", statusLabel.getHeight());
        // The precision bar uses the ETA label's height, so the ETA label must be sized first.
        setLabSize(precisionBar, "FX-9999 - 32345", etaLabel.getHeight());
        setLabSize(sessionLabel, "XXXXXXXXXXXXXXXXXXXX", 0);
        
        // Set the frame title, start it running and centre it on the screen.
        setTitle(Version.getNameVersion() + " - " + Version.getSwLocation());
        setLocationRelativeTo(null);
        setVisible(true);
        
        // If we're in batch mode, watch for new files to process.
        if (batch != null) {
        	// Initialise the folder watcher.
        	if (batch.watchFolder != null)
        		try {
	    			// The watcher calls processNewFiles for every new readable .png in the watch
	    			// folder.
	    			batchFolderWatcher = new FolderWatcher("Batch");
	    			batchFolderWatcher.watch(new FolderWatcher.Listener() {
	    											@Override
	    											public void created(List<File> files) {
	    												processNewFiles(files);
	    											}
	    										},
	    									 batch.watchFolder, PNG_FILTER, false);
        		} catch (IOException e) {
        			reportError("Can't start folder watcher", e);
        			shutdown();
        			throw new AppException("Can't start folder watcher");
        		}
        }
        
        // We're not in batch mode -- we need to display the initial fractal.
    	else if (runModes.startJob != null && !newSess)
    		execute(runModes.startJob);
    	else
        	displayFractal();
    }
    
    
    /**
     * Open a new app window on a session chosen by the user.
     */
    private void openSession() {

    	// Batch mode has no interactive session choice; the action is disabled there as well.
    	if (runModes.batchConfig != null)
    		throw new IllegalStateException("called openSession() in batch mode");

    	try {
    		// The new window is a separate app instance on another session; this window keeps
    		// running.
    		new FracTest(runModes, true);
    	} catch (UserException e) {
    		reportError(e);
    	} catch (AppException e) {
    		reportError(e);
    	}
    }
    

    /**
     * Open or choose the application session.
     * 
     * @param	newSess			Prompt for a new session.
     * @param	userSess		Session name.  If not null, and newSess
     * 							is true, present the user with this
     * 							session pre-filled.  If null, and newSess
     * 							is true, show or pre-fill the last-used
     * 							auto session.  If newSess is false,
     * 							use this session.
     * @param	batch			Batch mode.
     * 
     * @throws	UserException	A recoverable error has occurred; the user
     * 							should be informed.
     * @throws	AppException	A severe error has occurred; the application
     * 							should be terminated with minimum of fuss.
     */
    private void setupSession(boolean newSess, String userSess, boolean batch)
    	throws AppException, UserException
    {
    	try {
    		// Batch mode skips the dialog and uses the given session, or "Batch" if none was
    		// given.
    		if (batch)
				// If no session was given, use the default.
    			currentSession = createAndLockSession(userSess != null ? userSess : Session.BATCH_SESSION);  
    		else {
    			currentSession = chooseAndLockSession(userSess, newSess);
				// If the user cancelled the session dialog, we can't proceed.
				if (currentSession == null)
					throw new UserException("Startup cancelled.");
    		}
		} catch (IllegalArgumentException e) {
			throw new UserException("Invalid session: " + e.getMessage(), e);
		} catch (Session.LockException e) {
			throw new UserException("Can't open session: " + e.getMessage(), e);
		} catch (IOException e) {
			throw new AppException("Failed to open session: " + e.getMessage(), e);
		}
    }
    

    /**
     * Shut down the app.  
     */
    private void shutdown() {
    	// Hide the frame, to give the impression of responsiveness.
    	setVisible(false);
    	
    	// Stop any folder watchers.
    	if (batchFolderWatcher != null)
    		batchFolderWatcher.close();
    	
        // Close down our components and windows.
    	if (contextDb != null)
    		contextDb.close();
    	if (paletteSettings != null)
    		paletteSettings.dispose();
    	if (coOrdsWindow != null)
    		coOrdsWindow.dispose();
    	if (historyWindow != null)
    		historyWindow.dispose();
    	if (contextWindow != null)
    		contextWindow.dispose();
    	if (pointAnalysisWindow != null)
    		pointAnalysisWindow.dispose();
    	if (areaAnalysisWindow != null)
    		areaAnalysisWindow.dispose();
    	if (queueWindow != null)
    		queueWindow.dispose();
    	if (settingsWindow != null)
    		settingsWindow.dispose();
    	if (aboutWindow != null)
    		aboutWindow.dispose();
    	if (computeCluster != null)
    		computeCluster.shutdown();
    	
    	// Release our session.
    	if (currentSession != null)
    		try {
    			currentSession.close();
    		} catch (IOException e) {
    			reportException("Failed to close session", e, true);
    		} catch (Session.LockException e) {
    			reportException("Failed to unlock session", e, true);
    		}
    	
    	// Remove the window.
    	dispose();
    }
    
    
    /**
     * Follow a shutdown sequence with a thread dump.
     * 
     * @param	msg				Message to name the dump.
     * @param	sess			Our session, for auto ID checking.
     */
    private void scheduleDump(String msg, String sess) {
    	System.out.printf("%s %s\n", msg, sess);
    	// The dump runs on its own looper after a 1 second delay, giving shutdown time to
    	// complete, then stops that looper.
    	final Looper delay = new Looper("ThreadDump" + msg);
    	
    	delay.invokeAfter(new Looper.Job("DumpIt") {
    		public void run() {
    	    	System.out.printf("Post Shutdown %s\n", sess);
    			CodeUtils.describeThreads("");
    			SwingUtils.describeWins("", true);
    			delay.shutdown();
    		}
		}, 1000);

    }

    
    /**
     * Set up the worker threads.
     * 
     * @param  modes			The run modes.
     */
    private void setupCluster(RunModes modes) {
    	String ver = Version.getNameVersion();
    	// TILE_SORT sets the order in which the cluster hands out tiles.
    	computeCluster = new Cluster(ver, modes.threadFac, Tile.TILE_SORT);
    	computeCluster.addMonitor(clusterMonitor);

    	// A failed server is reported but does not stop startup; other servers may still work.
    	if (modes.useLocal) {
	    	try {
	    		// Start a local calculator.
	            computeCluster.addLocalServer(modes.numThreads);
	    	} catch (ClusterException e) {
	    		reportError("Can't add local machine as a compute resource", e);
	    	}
    	}
    	
    	// If the user gave specific compute server addresses, add them now.
    	if (modes.computeServers != null)
    		for (String addrs: modes.computeServers) {
    	    	try {
    	    		addNewServer(addrs);
    	    	} catch (ClusterException e) {
    	    		reportError("Can't add \"" + addrs + "\" as a compute resource", e);
    	    	}
    		}
    }
    
    
    /**
     * Add the server at the given address as a compute resource.
     * 
     * @param  userName			The IP address or server name, optionally
     * 							with a :port number.
     * @throws	ClusterException	The host name is invalid.
     */
    private void addNewServer(String userName)
    	throws ClusterException
    {
		userName = userName.trim();
		if (userName == null || userName.length() == 0)
			throw new ClusterException("you must enter a valid host name");
		String hostName = userName;

		// Check for a port number.
		int port = Server.SERVICE_PORT;
		int index = hostName.indexOf(':');
		if (index >= 0) {
			// A colon at the start or end means the host or the port is missing.
			if (index == 0)
				throw new ClusterException("missing host name for server: " + hostName);
			if (index == hostName.length() - 1)
				throw new ClusterException("missing port number for server: " + hostName);
			try {
				port = Integer.valueOf(hostName.substring(index + 1));
			} catch (NumberFormatException e) {
				throw new ClusterException("invalid port number for server: " + hostName);
			}
			// Zero and negative port numbers are rejected.
			if (port <= 0)
				throw new ClusterException("invalid port number: " + port);
			hostName = hostName.substring(0, index);
		}

		// Add a new compute server.
		computeCluster.addServer(hostName, port, 0);
    }


    /**
     * Create the aforementioned major components.
     */
	private void makeComponents() {
		fractalAnalyser = new Analyser(computeCluster);
        historyList = new History(this, HISTORY_SIZE);
        contextDb = new ContextDb();
        workQueue = new WorkQueue(this, computeCluster);
	}
    

    /**
     * Create the GUI in place.
     * 
     * @param  modes			The run modes.
     */
    private void makeGui(RunModes modes) {
		// Set up the runnable actions.
		makeActions();
		
        // Make the fractal panel first, because we need that before we can
        // really initialise most of the other stuff.
    	fractalPanel = makeFractalPanel(computeCluster);

        // Set up the frame (look and feel, icons, etc.)
        setIconImage(getAppIcon("fractest").getImage());
        setJMenuBar(makeMenuBar());
        
        // Lay out the componentry.
        Container pane = getContentPane();
        pane.add(makeTopPanel(), BorderLayout.NORTH);
        pane.add(controlPanel = makeControlPanel(), BorderLayout.WEST);
        pane.add(fractalPanel, BorderLayout.CENTER);
        fractalPanel.addListener(progressListener);
        fractalPanel.setShowStats(modes.showStats);
        
        // Create secondary windows.
        historyWindow = new HistoryWindow(this, historyList);
        historyWindow.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) { historyClosed(); }
        });
        contextWindow = new ContextWindow(this, contextDb);
        contextWindow.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) { contextTreeClosed(); }
        });
        pointAnalysisWindow = new PointWindow(this);
        areaAnalysisWindow = new AreaWindow(this, fractalAnalyser);
        queueWindow = new QueueWindow(this, workQueue);
        settingsWindow = new SettingsWindow(this, currentSession, APP_SETTINGS);
        settingsWindow.addListener(settingsListener);
    	aboutWindow = new AboutBox(this);

        pane.add(makeBottomBar(), BorderLayout.SOUTH);
        
        // Set up a listener to handle window close events.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(windowListener);
        
        // Listen for size changes to the main window, so we can fix 
        // up the image panels.
        pane.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) { sizeImagePanels(); }
        });
    }

    
    /**
     * Make the Action objects which underpin the UI.
     */
    private void makeActions() {
    	fileOpen = new UiAction("Open File...", "Load a fractal from a file", 
    						 	KeyEvent.VK_O, "fileopen", this::fileOpen);
		fileSave = new UiAction("Save File...", "Save a fractal to a file", 
				 				KeyEvent.VK_S, "filesave", this::fileSave);
		fileExport = new UiAction("Export Image...", "Export the image to a file", 
				 	 			  KeyEvent.VK_E, "export", this::fileExport);
		fileSession = new UiAction("Open Session...", "Open a different session",
				 	  			   KeyEvent.VK_W, "session", this::openSession);
		fileSettings = new UiAction("Settings...", "Edit FracTest settings", 
				 	   			KeyEvent.VK_T, "settings", this::showSettings);
		fileQuit = new UiAction("Quit", "Quit FracTest", 
								KeyEvent.VK_Q, "exit", this::fileQuit);
		
		viewHome = new UiAction("Home", "Default view for this fractal", 
				 				KeyEvent.VK_H, "home", this::viewHome);
		viewBack = new UiAction("Back", "Back to previous view", 
				 				KeyEvent.VK_B, "prev", this::viewBack);
		viewNext = new UiAction("Forward", "Forward to next view", 
				 				KeyEvent.VK_N, "next", this::viewNext);
		viewFirst = new UiAction("First", "Back to first view", 
				 				KeyEvent.VK_F, "first", this::viewFirst);
		viewLast = new UiAction("Last", "Forward to last view", 
				 				KeyEvent.VK_L, "last", this::viewLast);
		viewIn = new UiAction("In", "Zoom in", 
				 				KeyEvent.VK_I, "in", this::viewZoomIn);
		viewOut = new UiAction("Out", "Zoom out", 
				 				KeyEvent.VK_O, "out", this::viewZoomOut);
		viewPlay = new UiAction("Update", "Update", 
				 				KeyEvent.VK_U, "play", this::viewPlay);
		viewStop = new UiAction("Stop", "Stop", 
				 				KeyEvent.VK_Z, "stop", this::viewStop);
		showHistory = new UiAction("Show History", "Show the history", 
				 				   KeyEvent.VK_H,"history", this::showHistory);

		showTree = new UiAction("Show Tree", "Show the fractal tree", 
	 				   			KeyEvent.VK_T, "show_tree", this::showContextTree);
		showContext = new UiAction("Show Context", "Show fractals within the current view", 
	 				   			   KeyEvent.VK_C, "show_context", this::showContext);
		analysePoint = new UiAction("Analyse Point", "Analyse the selected point", 
   				 				    KeyEvent.VK_P, "analyse_point", this::analysePoint);

		analyseArea = new UiAction("Analyse Area", "Analyse the selected area", 
					  			   KeyEvent.VK_A, "analyse_area", this::analyseArea);
		palLoad = new UiAction("Load Palette", "Load a palette from an image file", 
    			KeyEvent.VK_L, null, this::palLoad);
		palCapture = new UiAction("Capture Palette", "Capture part of a palette as a new palette", 
		   			 	  	      KeyEvent.VK_C, null, this::palCapture);
		generateMap = new UiAction("Map to Here", "Generate a map to here", 
							  	   KeyEvent.VK_M, "maptohere", this::generateMap);
		
		queueOpen = new UiAction("Work Queue", "Manage the work queue", 
							KeyEvent.VK_Q, null, this::queueOpen);
		clusterOpen = new UiAction("Manage Cluster", "Manage the cluster", 
					   KeyEvent.VK_L, null, this::clusterOpen);
		
		manualActions = new UiAction[MANUAL.length];
		for (int i = 0; i < MANUAL.length; ++i) {
			final String[] man = MANUAL[i];
			// Each manual entry is { title, page }; the page is appended to MANUAL_BASE when
			// opened.
			final String title = "Manual: " + man[0];
			manualActions[i] = new UiAction(title, title, 
											0, null, () -> { showManual(man[1]); });
		}
		
		showAbout = new UiAction("About...", "Show information about FracTest", 
					 			 KeyEvent.VK_A, null, this::showAbout);


    	// Disable certain actions in batch mode.
    	if (UiConfig.isBatchMode()) {
        	fileOpen.setEnabled(false);
        	fileSave.setEnabled(false);
        	fileExport.setEnabled(false);
        	fileSession.setEnabled(false);
    		viewHome.setEnabled(false);
    		viewBack.setEnabled(false);
    		viewNext.setEnabled(false);
    		viewFirst.setEnabled(false);
    		viewLast.setEnabled(false);
    		viewIn.setEnabled(false);
    		viewOut.setEnabled(false);
    		viewPlay.setEnabled(false);
    		viewStop.setEnabled(false);
    		analysePoint.setEnabled(false);
    		analyseArea.setEnabled(false);
    		palLoad.setEnabled(false);
    		palCapture.setEnabled(false);
    		generateMap.setEnabled(false);
    	}
    }
    

    /**
     * Make the menu bar for the frame.
     */
    private JMenuBar makeMenuBar() {
        // Set up the "File" menu.
        JMenuBar menuBar = new JMenuBar();
        JMenu menu = new JMenu("File");
        menu.setMnemonic(KeyEvent.VK_F);
        menuBar.add(menu);
        
        menu.add(fileOpen.menuItem());
        menu.add(fileSave.menuItem());
        menu.add(fileQuit.menuItem());
        menu.add(fileExport.menuItem());
        menu.add(fileSession.menuItem());
        menu.addSeparator();
        menu.add(fileSettings.menuItem());

        // Set up the "Fractal" menu.
        menu = new JMenu("Fractal");
        menu.setMnemonic(KeyEvent.VK_L);
        menuBar.add(menu);
        
        menu.add(viewHome.menuItem());
        menu.add(viewFirst.menuItem());
        menu.add(viewBack.menuItem());
        menu.add(viewNext.menuItem());
        menu.add(viewLast.menuItem());
        menu.add(viewIn.menuItem());
        menu.add(viewOut.menuItem());
        menu.add(viewPlay.menuItem());
        menu.add(viewStop.menuItem());
        menu.add(showHistory.menuItem());
        
        // Set up the "Analyse" menu.
        menu = new JMenu("Analyse");
        menu.setMnemonic(KeyEvent.VK_A);
        menuBar.add(menu);
        
    	menu.add(showTree.menuItem());
    	menu.add(showContext.menuItem());
        menu.add(analysePoint.menuItem());
        menu.add(analyseArea.menuItem());

        // Set up the "Palette" menu.
        menu = new JMenu("Palette");
        menu.setMnemonic(KeyEvent.VK_L);
        menuBar.add(menu);
        
        menu.add(palLoad.menuItem());
        menu.add(palCapture.menuItem());
        
        // Set up the "Generate" menu.
        menu = new JMenu("Generate");
        menu.setMnemonic(KeyEvent.VK_G);
        menuBar.add(menu);
        
        menu.add(generateMap.menuItem());
        
        // Set up the "Work" menu.
        menu = new JMenu("Work");
        menu.setMnemonic(KeyEvent.VK_W);
        menuBar.add(menu);
        
        menu.add(queueOpen.menuItem());
        menu.add(clusterOpen.menuItem());
        
        // Set up the "Help" menu.
        menu = new JMenu("Help");
        menu.setMnemonic(KeyEvent.VK_H);
        menuBar.add(menu);
        
        for (UiAction ma: manualActions)
        	menu.add(ma.menuItem());
        menu.addSeparator();
        menu.add(showAbout.menuItem());

        // Done with the menu.
        return menuBar;
    }

    
    /**
     * Make the top panel of the UI, containing the tool bar, the info
     * bar, and the co-ordinates panel.
     */
    private JPanel makeTopPanel() {
    	int sp = UiConfig.getGridSpacing();
        JGridPanel panel = new JGridPanel(sp, sp);
        panel.newRow();
        panel.add(makeToolBar(), 1, true, true);
        panel.newRow();
        panel.add(makeInfoBar(), 1, true, true);
        panel.newRow();
        coOrdsPanel = makeCoOrdsPanel();
        panel.add(coOrdsPanel, 1, true, true);
		return panel;
    }
    
    
    /**
     * Make the co-ordinates panel, to fit into the top panel.
     */
    private JPanel makeCoOrdsPanel() {
    	int sp = UiConfig.getGridSpacing();
        JGridPanel panel = new JGridPanel(sp, sp);
        
	    panel.setBorder(makeCoOrdsBorder());
	    
	    // First row: pop-out button, Julia co-ordinates.
	    panel.newRow();
    	JButton popOut = new JButton("Pop Out");
	    popOut.addActionListener(e -> { popOutCoOrds(); });
        panel.add(popOut, 1, 3,true, true);
        panel.add(new JLabel("Julia X:"), false);
        panel.add(juliaXField = new JFloatTextField(72), true);
        panel.add(new JLabel("Julia Y:"), false);
        panel.add(juliaYField = new JFloatTextField(72), true);
        juliaCheck = new JCheckBox("Julia Set");
        panel.add(juliaCheck, 2, true, false);
        juliaCheck.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent arg0) {
				    	// The Julia check is disabled in batch mode; this guard also covers
				    	// programmatic clicks.
				    	if (UiConfig.isBatchMode())
				    		return;
				        Rectangle sel = fractalPanel.getSelection();
						// Checking with a selection present takes the Julia seed from the
						// selection's centre and then clears the selection.
						if (juliaCheck.isSelected() && sel != null) {
				    		double xv = sel.getCenterX();
				    		Fixed ex = fractalPanel.viewXCoordToFractal(uiPrecision, xv);
				    		juliaXField.setFixed(ex);
				    		double yv = sel.getCenterY();
				    		Fixed ey = fractalPanel.viewYCoordToFractal(uiPrecision, yv);
				    		juliaYField.setFixed(ey);

				    		fractalPanel.clearSelection();
						}
						else {
				    		juliaXField.setText("");
				    		juliaYField.setText("");
						}
					}
        });

	    // Second row: view co-ordinates.
	    panel.newRow();
        panel.add(new JLabel(""), false);
        panel.add(new JLabel("Centre X:"), false);
        panel.add(centreXField = new JFloatTextField(72), true);
        panel.add(new JLabel("Centre Y:"), false);
        panel.add(centreYField = new JFloatTextField(72), true);
        panel.add(new JLabel("Radius:"), false);
        panel.add(radiusField = new JFloatTextField(76), true);
        radiusField.setScientific(true);

	    // Third row: selection co-ordinates.
        panel.newRow();
        panel.add(new JLabel(""), false);
        panel.add(new JLabel("Select X:"), false);
        panel.add(selectXField = new JFloatTextField(72), true);
        panel.add(new JLabel("Select Y:"), false);
        panel.add(selectYField = new JFloatTextField(72), true);
        panel.add(new JLabel("Select R:"), false);
        panel.add(selectRField = new JFloatTextField(76), true);
        selectRField.setScientific(true);
        // Typing in the select fields moves the selection on the display; see selectFieldListener.
        selectXField.getDocument().addDocumentListener(selectFieldListener);
        selectYField.getDocument().addDocumentListener(selectFieldListener);
        selectRField.getDocument().addDocumentListener(selectFieldListener);
        
        if (UiConfig.isBatchMode()) {
            juliaXField.setEditable(false);
            juliaYField.setEditable(false);
            juliaCheck.setEnabled(false);
            centreXField.setEditable(false);
            centreYField.setEditable(false);
            radiusField.setEditable(false);
            selectXField.setEditable(false);
            selectYField.setEditable(false);
            selectRField.setEditable(false);
        }
        
		return panel;
    }
    
    
    /**
     * Make the border of a co-ordinates panel, which the pop-out window's panel shares.
     * 
     * @return				The border.
     */
    static Border makeCoOrdsBorder() {
        // Add padding between the panel and its content.
	    int pad = UiConfig.getPanelPad();
	    Border opad = BorderFactory.createEmptyBorder(pad, pad, pad, pad);
	    Border ipad = BorderFactory.createEmptyBorder(pad, pad, pad, pad);
	    // Orange outline; the pop-in panel uses the same colour, marking them as the same
	    // co-ordinates group.
	    Border line = BorderFactory.createLineBorder(new Color(0xcc7d20), pad, true);
	    Border out = BorderFactory.createCompoundBorder(opad, line);
	    return BorderFactory.createCompoundBorder(out, ipad);
    }
    
    
	/**
     * Make the main toolbar.
     * 
     * @return					The created toolbar
     */
    private JToolBar makeToolBar() {
    	int sp = UiConfig.getGridSpacing();
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        // Strut widths are multiples of the grid spacing, so they scale with the configured DPI.
        toolBar.add(Box.createHorizontalStrut(4 * sp));
        
        if (!UiConfig.isBatchMode()) {
        	toolBar.add(fileOpen.button());
        	toolBar.add(fileSave.button());
        	toolBar.addSeparator();
        	toolBar.add(fileExport.button());
        	toolBar.addSeparator();
        	toolBar.add(fileSession.button());
        	toolBar.addSeparator();
        	toolBar.add(fileSettings.button());

        	toolBar.addSeparator();
        	toolBar.add(viewHome.button());
        	toolBar.add(viewFirst.button());
        	toolBar.add(viewBack.button());
        	toolBar.add(viewNext.button());
        	toolBar.add(viewLast.button());
        	toolBar.add(showHistory.button());
        	
        	toolBar.addSeparator();
        	toolBar.add(viewIn.button());
        	toolBar.add(viewOut.button());

        	toolBar.addSeparator();
        	toolBar.add(viewPlay.button());
        	toolBar.add(viewStop.button());
        	toolBar.add(showTree.button());
        	toolBar.add(showContext.button());
        	toolBar.add(analysePoint.button());
        	toolBar.add(analyseArea.button());
        }
        
        toolBar.add(Box.createHorizontalGlue());
        
        // The "precision bar"... Labeled as "percent done" but we use it
        // to declare the format/precision settings we're using.
        precisionBar = new JProgressBar(0, 100);
        precisionBar.setStringPainted(true);
        toolBar.add(precisionBar);
        scaleText(precisionBar, 1.2f, true);
        
        // Add a bit of space.
        toolBar.add(Box.createHorizontalStrut(screenDpi / 5));
        
        // The ETA label.
        etaLabel = new JLabel();
        scaleText(etaLabel, 1.8f, true);
        etaLabel.setHorizontalAlignment(SwingConstants.CENTER);
        etaLabel.setOpaque(true);
        toolBar.add(etaLabel);
        
        toolBar.add(Box.createHorizontalStrut(4 * sp));
        return toolBar;
    }
    

    /**
     * Make the infobar, which displays the image name and associated
     * info.
     */
    private JPanel makeInfoBar() {
    	int sp = UiConfig.getGridSpacing();
        JGridPanel infoBar = new JGridPanel(4 * sp, sp, 4 * sp, 0);
        
        // The session name label.
        sessionLabel = new JLabel(" ");
        sessionLabel.setBorder(BorderFactory.createLineBorder(new Color(0x000090), 2, false));
        sessionLabel.setOpaque(true);
        sessionLabel.setBackground(new Color(0xd4f442));
        sessionLabel.setHorizontalAlignment(SwingConstants.LEFT);
        scaleText(sessionLabel, 1.5f, true);
        infoBar.anchor(GridBagConstraints.NORTHWEST);
        infoBar.add(sessionLabel, false);
        
        // Set up the name label.
        imageNameLabel = new JLabel(" ");
        imageNameLabel.setHorizontalAlignment(SwingConstants.LEFT);
        scaleText(imageNameLabel, 1.5f, true);
        infoBar.anchor(GridBagConstraints.NORTHWEST);
        infoBar.add(imageNameLabel, false);
        
        // Empty label to take up the spare width.
        infoBar.add(new JLabel(""), true);
        
        // Add the factoid panel, with the iterations, timing info, etc.
        infoBar.anchor(GridBagConstraints.EAST);
        infoBar.add(makeFactoidPanel(), false);
        return infoBar;
    }
    
    
    /**
     * Make the panel which lays out a set of factoids about the current
     * view in the infobar.
     * 
     * @return					Constructed panel.
     */
    private JPanel makeFactoidPanel() {
    	JGridPanel panel = new JGridPanel(screenDpi / 6, 0);
    	
    	physSizeLabel = new JLabel("");
        scaleText(physSizeLabel, 1.1f, false);
    	panel.add(physSizeLabel, false);
    	
    	numTilesLabel = new JLabel("");
        scaleText(numTilesLabel, 1.1f, false);
    	panel.add(numTilesLabel, false);
    	
    	iterationsLabel = new JLabel("");
        scaleText(iterationsLabel, 1.1f, false);
        panel.add(iterationsLabel, false);
        
        numThreadsLabel = new JLabel("");
        scaleText(numThreadsLabel, 1.1f, false);
        panel.add(numThreadsLabel, false);
        
        return panel;
    }

    
    /**
     * Scale up and optionally embolden a label.
     * 
     * @param	lab				The label to be scaled.
     * @param	fac				Scaling factor to apply.
     * @param	bold			true to make the the text bold, false
     * 							to leave it as is.
     */
    private void scaleText(JComponent lab, float fac, boolean bold) {
        Font f = lab.getFont();
        // The size is truncated to whole points. For example, 12 * 1.5 gives 18.
        int size = (int) (f.getSize() * fac);
        int style = bold? Font.BOLD : f.getStyle();
        f = new Font(f.getName(), style, size);
        lab.setFont(f);
    }
    
    
    /**
     * Make the control panel, with various widgets which control the image
     * generation parameters.
     */
	private JPanel makeControlPanel() {
		JGridPanel panel = new JGridPanel(0, 0);

		panel.newRow(0);
		coOrdsControlPanel = makePopInControls();
		panel.add(coOrdsControlPanel, true);
		// The pop-in button only shows while the co-ordinates are in the pop-out window.
		coOrdsControlPanel.setVisible(false);

		panel.newRow(0);
		panel.add(makeViewControls(), true);
		panel.newRow(0);
		panel.add(makePaletteControls(), true);
		panel.newRow(0);
		panel.add(makeColourControls(), true);
		panel.newRow(0);
		panel.add(makeSelectControls(), true);
		
		// Expand this component to suck up extra vertical space.
		panel.newRow(1);
        panel.add(new JLabel(""));
		
        panel.newRow(0);
		panel.add(makeHistPanel(), true);
		panel.newRow(0);
		panel.add(makeProgressPanel(), true);
		
		return panel;
	}
    
    
    /**
     * Make the Display Panel, the bairn in the centre of the window.
     * This must be done once we have a Cluster.
     * 
     * @param	res				The compute cluster.
     */
    private DisplayPanel makeFractalPanel(Cluster res) {
    	DisplayPanel panel = new DisplayPanel(res, this);
        if (UiConfig.isBatchMode())
        	panel.setEditable(false);
        return panel;
    }
    

    /**
     * Set the sizes of the Fractal and Progress panels.
     */
    private void sizeImagePanels() {
    	// Resize events can arrive before both panels exist or have been laid out; zero sizes are
    	// skipped.
    	if (fractalPanel == null || progressPanel == null)
    		return;
        Dimension fs = fractalPanel.getSize();
        Dimension ps = progressPanel.getSize();
        if (fs.width == 0 || fs.height == 0 || ps.width == 0 || ps.height == 0)
        	return;
        
        // Take the progress panel size to match the fractal panel one. 
    	if (imageAspect == 0)
    		progressPanel.setFractalSize(fs.width, fs.height);
        // Use the image's aspect once a size is set, otherwise the fractal panel's own shape. For
        // example, a width of 300 at 16:9 gives a height of 169.
        double fpAspect = imageAspect != 0 ? imageAspect : (double) fs.width / fs.height;
        ps.height = (int) Math.round(ps.width / fpAspect);
        
        // Set the new progress panel size.
        progressPanel.setPreferredSize(ps);
        progressPanel.setSize(ps);
        controlPanel.invalidate();
    }
    
    
    /**
     * Make the "Pop In" controls panel: a button that pops in the
     * co-ordinates and restores the control panel.
     */
    private JPanel makePopInControls() {
    	int sp = UiConfig.getGridSpacing();
		JGridPanel panel = new JGridPanel(sp, sp);
		panel.colWeights(0, 1, 1, 1, 1);
		panel.widthMult(2);

	    // Add padding between the panel and its content.
	    int pad = UiConfig.getPanelPad();
	    Border opad = BorderFactory.createEmptyBorder(0, pad, pad, pad);
	    Border ipad = BorderFactory.createEmptyBorder(pad, pad, pad, pad);
	    Border line = BorderFactory.createLineBorder(new Color(0xcc7d20), pad, true);
	    Border out = BorderFactory.createCompoundBorder(opad, line);
	    panel.setBorder(BorderFactory.createCompoundBorder(out, ipad));
	    
	    panel.newRow();
    	JButton popIn = new JButton("Pop Co-Ordinates In");
	    popIn.addActionListener(e -> { popInCoOrds(false); });
        panel.add(popIn, 4, true, true);	 
		return panel;  
    }
    
    
	/**
	 * Create the view controls panel.
	 */
	private JComponent makeViewControls() {
    	int sp = UiConfig.getGridSpacing();
        JGridPanel panel = new JGridPanel(sp, sp);
		panel.colWeights(0, 1, 1, 1, 1);
		panel.widthMult(2);
        
		// Add padding between the panel and its content.
	    int pad = UiConfig.getPanelPad();
	    Border opad = BorderFactory.createEmptyBorder(0, pad, pad, pad);
	    Border ipad = BorderFactory.createEmptyBorder(pad, pad, pad, pad);
	    Border line = BorderFactory.createLineBorder(new Color(0x377fe3), pad, true);
	    Border out = BorderFactory.createCompoundBorder(opad, line);
	    panel.setBorder(BorderFactory.createCompoundBorder(out, ipad));
	    
	    panel.newRow("Fractal:");
		fractalSpin = new JComboBox<Fractal>(Fractal.VALUES);
        panel.add(fractalSpin, 4, true, true);
		
	    panel.newRow("Rep Func:");
		repChooser = new JToggleSet<RepFunc.Mode>(RepFunc.Mode.VALUES, RepFunc.Mode.DWELL);
        panel.add(repChooser, 4, true, true);
		
		panel.newRow("Math Mode:");
		mathModeSpin = new JRadioSet<Precision.Mode>(Precision.Mode.VALUES);
        panel.add(mathModeSpin, 4, true, true);
		
		// Fixed-point precision defaults to 6, within 1 to 10000 in steps of 1.
		SpinnerModel precModel = new SpinnerNumberModel(6, 1, 10000, 1);
	    panel.newRow("Precision:");
		mathSizeSpin = new JSpinner(precModel);
        panel.add(mathSizeSpin, 4, true, true);
		
	    panel.newRow("Iterations:");
		panel.add(itersField = new JNumberTextField(16), 4, true, true);
		
	    panel.newRow("Bailout:");
		panel.add(bailoutField = new JFloatTextField(16), 4, true, true);
		
	    panel.newRow("Image:");
		sizeSpin = new JComboBox<ImageSize>(ImageSize.VALUES);
        panel.add(sizeSpin, 4, true, true);
		
	    panel.newRow("Progressive:");
		progSpin = new JRadioSet<ProgMode>(ProgMode.VALUES);
        panel.add(progSpin, 4, true, true);
		
	    panel.newRow("AA:");
		aaSpin = new JRadioSet<AaMode>(AaMode.VALUES);
        panel.add(aaSpin, 4, true, true);
		
	    panel.newRow("Cycles:");
		cycleCheck = new JCheckBox("Cycle detect");
        panel.add(cycleCheck, 4, true, true);
		
	    panel.newRow("Smoothing:");
		smoothCheck = new JCheckBox("Smoothing");
        panel.add(smoothCheck, 4, true, true);
		
        if (UiConfig.isBatchMode()) {
        	fractalSpin.setEnabled(false);
        	repChooser.setEnabled(false);
        	mathModeSpin.setEnabled(false);
        	itersField.setEditable(false);
        	bailoutField.setEditable(false);
        	sizeSpin.setEnabled(false);
        	progSpin.setEnabled(false);
        	aaSpin.setEnabled(false);
        	cycleCheck.setEnabled(false);
        	smoothCheck.setEnabled(false);
        }
		return panel;
	}


	/**
	 * Create the palette controls panel.
	 */
	private JComponent makePaletteControls() {
    	int sp = UiConfig.getGridSpacing();
        JGridPanel panel = new JGridPanel(sp, sp);
        panel.colWeights(0, 1);
        
    	// Add padding between the panel and its content.
	    int pad = UiConfig.getPanelPad();
	    Border opad = BorderFactory.createEmptyBorder(0, pad, pad, pad);
	    Border ipad = BorderFactory.createEmptyBorder(pad, pad, pad, pad);
	    Border line = BorderFactory.createLineBorder(new Color(0xcd5c5c), pad, true);
	    Border out = BorderFactory.createCompoundBorder(opad, line);
	    panel.setBorder(BorderFactory.createCompoundBorder(out, ipad));

		panel.newRow("Palette:");
		paletteSpin = new JComboBox<Palette.Type>(Palette.Type.VALUES);
		panel.add(paletteSpin, true);
	    paletteSpin.addActionListener(e -> {
	    							  		// Programmatic palette changes during editing are
	    							  		// ignored here.
	    							  		if (editingViewData) return;
	    							  		if (!checkWorkSaved("Abandon this calculation?", true))
	    							  			return;
	    							  		setPaletteUi(false);
	    							  	});
		
	    // This panel holds the settings UI for the current palette type.
		panel.newRow();
		paletteSettingsPanel = new JGridPanel(sp, sp);
		panel.add(paletteSettingsPanel, 2, true, true);

		if (UiConfig.isBatchMode()) {
			// Disable all the controls.
			paletteSpin.setEnabled(false);
		}
        return panel;
	}

	
	/**
	 * Create the palette control panel, with controls for controlling
	 * the palette cycling and shifting.
	 */
	private JComponent makeColourControls() {
    	int sp = UiConfig.getGridSpacing();
        JGridPanel panel = new JGridPanel(sp, sp);
        panel.colWeights(0, 1, 1, 1, 1);
        
    	// Add padding between the panel and its content.
	    int pad = UiConfig.getPanelPad();
	    Border opad = BorderFactory.createEmptyBorder(0, pad, pad, pad);
	    Border ipad = BorderFactory.createEmptyBorder(pad, pad, pad, pad);
	    Border line = BorderFactory.createLineBorder(new Color(0x79b326), pad, true);
	    Border out = BorderFactory.createCompoundBorder(opad, line);
	    panel.setBorder(BorderFactory.createCompoundBorder(out, ipad));

	    // Segment length.
		panel.newRow("Segment:");
		panel.add(palSegField = new JNumberTextField(4), 4, true, true);
		
		// Overall shift.
		panel.newRow("Shift:");
		panel.add(palShiftField = new JNumberTextField(4), 4, true, true);

		// Shift by segments.
		panel.newRow("Segs:");
		JButton shiftSM2 = new JButton("-2");
	    shiftSM2.addActionListener(e -> { palShiftSeg(-2); });
		panel.add(shiftSM2, 1, true, true);
		JButton shiftSM1 = new JButton("-1");
	    shiftSM1.addActionListener(e -> { palShiftSeg(-1); });
		panel.add(shiftSM1, 1, true, true);
		JButton shiftSP1 = new JButton("+1");
	    shiftSP1.addActionListener(e -> { palShiftSeg(1); });
		panel.add(shiftSP1, 1, true, true);
		JButton shiftSP2 = new JButton("+2");
	    shiftSP2.addActionListener(e -> { palShiftSeg(2); });
		panel.add(shiftSP2, 1, true, true);
		
		// Shift by palette units.
		panel.newRow("Units:");
		JButton shiftUM5 = new JButton("-5");
	    shiftUM5.addActionListener(e -> { palShiftUnit(-5); });
		panel.add(shiftUM5, 1, true, true);
		JButton shiftUM1 = new JButton("-1");
	    shiftUM1.addActionListener(e -> { palShiftUnit(-1); });
		panel.add(shiftUM1, 1, true, true);
		JButton shiftUP1 = new JButton("+1");
	    shiftUP1.addActionListener(e -> { palShiftUnit(1); });
		panel.add(shiftUP1, 1, true, true);
		JButton shiftUP5 = new JButton("+5");
	    shiftUP5.addActionListener(e -> { palShiftUnit(5); });
		panel.add(shiftUP5, 1, true, true);
		
        if (UiConfig.isBatchMode()) {
        	palSegField.setEditable(false);
        	palShiftField.setEditable(false);
			shiftSM2.setEnabled(false);
			shiftSM1.setEnabled(false);
			shiftSP1.setEnabled(false);
			shiftSP2.setEnabled(false);
			shiftUM5.setEnabled(false);
			shiftUM1.setEnabled(false);
			shiftUP1.setEnabled(false);
			shiftUP5.setEnabled(false);
        }

        return panel;
	}
	

	/**
	 * Create the selection control panel.
	 */
	private JComponent makeSelectControls() {
    	int sp = UiConfig.getGridSpacing();
        JGridPanel panel = new JGridPanel(sp, sp);
        panel.colWeights(0, 1, 1, 1, 1);
        
    	// Add padding between the panel and its content.
	    int pad = UiConfig.getPanelPad();
	    Border opad = BorderFactory.createEmptyBorder(0, pad, pad, pad);
	    Border ipad = BorderFactory.createEmptyBorder(pad, pad, pad, pad);
	    Border line = BorderFactory.createLineBorder(new Color(0xcc00ff), pad, true);
	    Border out = BorderFactory.createCompoundBorder(opad, line);
	    panel.setBorder(BorderFactory.createCompoundBorder(out, ipad));

	    // Selection colour.
		panel.newRow("Selection:");
		selectColSpin = new JRadioSet<DisplayPanel.SelColour>(DisplayPanel.SelColour.VALUES);
		selectColSpin.setSelectedItem(DisplayPanel.SelColour.RED);
        panel.add(selectColSpin, 4, true, true);
        selectColSpin.addActionListener(e -> {
        										DisplayPanel.SelColour col = selectColSpin.getSelectedItem();
        										fractalPanel.setSelectCol(col);
        									});
		
		// Overlay colour.
        panel.newRow("Overlay:");
		overlayColSpin = new JRadioSet<DisplayPanel.SelColour>(DisplayPanel.SelColour.VALUES);
		overlayColSpin.setSelectedItem(DisplayPanel.SelColour.CYN);
        panel.add(overlayColSpin, 4, true, true);
        overlayColSpin.addActionListener(e -> {
        										DisplayPanel.SelColour col = overlayColSpin.getSelectedItem();
        										fractalPanel.setOverlayCol(col);
        									});
        
        if (UiConfig.isBatchMode()) {
        	selectColSpin.setEnabled(false);
        	overlayColSpin.setEnabled(false);
        }

        return panel;
	}
	
	
	/**
	 * Create the histogram panel.
	 */
	private JComponent makeHistPanel() {
    	int sp = UiConfig.getGridSpacing();
        JGridPanel panel = new JGridPanel(sp, sp);
        panel.colWeights(1);
        
        // Add padding between the panel and its content.
	    int pad = UiConfig.getPanelPad();
	    Border opad = BorderFactory.createEmptyBorder(0, pad, pad, pad);
	    Border line = BorderFactory.createLineBorder(Color.BLACK, pad, true);
	    panel.setBorder(BorderFactory.createCompoundBorder(opad, line));
	    
	    // Create the histogram.
	    histogramPanel = new HistogramPanel(this, fractalPanel, screenDpi / 3);
	    
	    panel.newRow(0);
	    panel.add(histogramPanel, 1, true, true);

	    return panel;
	}
	
	
	/**
	 * Create the progress panel  with its various histories.
	 */
	private JComponent makeProgressPanel() {
    	int sp = UiConfig.getGridSpacing();
        JGridPanel panel = new JGridPanel(sp, sp);
        panel.colWeights(1);
        
        // Add padding between the panel and its content.
	    int pad = UiConfig.getPanelPad();
	    Border opad = BorderFactory.createEmptyBorder(0, pad, pad, pad);
	    Border line = BorderFactory.createLineBorder(Color.BLACK, pad, true);
	    panel.setBorder(BorderFactory.createCompoundBorder(opad, line));
	    
	    // Create the history panels.
	    progressPanel = new ProgressPanel(this);
	    
	    panel.newRow(0);
	    panel.add(progressPanel, 1, true, true);

	    return panel;
	}
	
	
	/**
	 * Make the little "bottom bar" which shows the current state
	 * of the fractal.
	 */
	private JComponent makeBottomBar() {
		JPanel panel = new JPanel(new GridBagLayout());
	    GridBagConstraints lc = new GridBagConstraints();

	    // The palette browser at the top.
	    palettePanel = new PalettePanel(this, (int) (screenDpi / 4.5));
	    JScrollPane palScroll = new JScrollPane(palettePanel, JScrollPane.VERTICAL_SCROLLBAR_NEVER,
	    														JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
	    // Keep the scroll pane's natural height but a small preferred width, so the layout widens
	    // it rather than the palette image.
	    int sh = palScroll.getPreferredSize().height;
	    palScroll.setPreferredSize(new Dimension(100, sh));
	    lc.gridx = lc.gridy = 0;
	    lc.gridwidth = 3;
	    lc.fill = GridBagConstraints.HORIZONTAL;
		lc.weightx = 1;
	    panel.add(palScroll, lc);
	    
	    // The hearbeat widget at the bottom left.
	    heartbeatWidget = new HeartbeatWidget(Server.STATS_INTERVAL);
	    Border opad = BorderFactory.createEmptyBorder(2, 2, 2, 2);
	    Border ipad = BorderFactory.createEmptyBorder(2, 6, 2, 6);
	    Border bevel = BorderFactory.createBevelBorder(BevelBorder.LOWERED);
	    Border out = BorderFactory.createCompoundBorder(opad, bevel);
	    heartbeatWidget.setBorder(BorderFactory.createCompoundBorder(out, ipad));
	    lc.gridx = 0;
	    lc.gridy = 1;
	    lc.gridwidth = 1;
	    lc.fill = GridBagConstraints.VERTICAL;
		lc.weightx = 0;
	    panel.add(heartbeatWidget, lc);


	    // A progress bar for the state.
	    statusLabel = new JProgressBar(0, 100);
	    statusLabel.setStringPainted(true);
	    opad = BorderFactory.createEmptyBorder(2, 2, 2, 2);
	    ipad = BorderFactory.createEmptyBorder(2, 2, 2, 2);
	    bevel = BorderFactory.createBevelBorder(BevelBorder.LOWERED);
	    out = BorderFactory.createCompoundBorder(opad, bevel);
	    statusLabel.setBorder(BorderFactory.createCompoundBorder(out, ipad));
	    lc.gridx = 1;
	    lc.gridy = 1;
	    lc.gridwidth = 1;
	    lc.fill = GridBagConstraints.HORIZONTAL;
		lc.weightx = 1;
	    panel.add(statusLabel, lc);

	    // A label for the statistics.
	    statsLabel = new JLabel("");
	    statsLabel.setHorizontalAlignment(SwingConstants.CENTER);
	    opad = BorderFactory.createEmptyBorder(2, 2, 2, 2);
	    ipad = BorderFactory.createEmptyBorder(2, 2, 2, 2);
	    bevel = BorderFactory.createBevelBorder(BevelBorder.LOWERED);
	    out = BorderFactory.createCompoundBorder(opad, bevel);
	    statsLabel.setBorder(BorderFactory.createCompoundBorder(out, ipad));
	    lc.gridx = 2;
	    lc.gridy = 1;
	    lc.gridwidth = 1;
	    lc.fill = GridBagConstraints.NONE;
		lc.weightx = 0;
	    panel.add(statsLabel, lc);
	    
	    return panel;
	}
	

	/**
	 * Set the preferred size of a label based on its sizing text.
	 * 
	 * @param	lab				The label to size.
	 * @param	txt				Template text for sizing the label.
	 * @param	height			Preset height for the label.
	 */
    private void setLabSize(JComponent lab, String txt, int height) {
        Font lf = lab.getFont();
        FontMetrics fm = lab.getGraphics().getFontMetrics(lf);
        int len = fm.stringWidth(txt);
        // A height of 0 means use the font's line height minus 2 pixels.
        int h = height == 0 ? fm.getHeight() - 2 : height;
        Dimension dim = new Dimension(len, h);
        lab.setPreferredSize(dim);
    }
    
    
    /**
     * Get the current session, if we're running.
     * 
     * @return					This app's session, or null if we're not
     * 							running within a session.
     */
    public Session getCurrentSession() { return currentSession; }

    
    // ==================================================================
    // LISTENERS
    
	/**
	 * Our handler for window events in the UI.
	 */
	private WindowListener windowListener = new WindowListener() {
		public void windowClosing(WindowEvent evt) { fileQuit(); }
		
		public void windowOpened(WindowEvent e) { }
		public void windowClosed(WindowEvent e) { }
		public void windowIconified(WindowEvent e) { }
		public void windowDeiconified(WindowEvent e) { }
		public void windowActivated(WindowEvent e) { }
		public void windowDeactivated(WindowEvent e) { }
    };


    /**
     * Called in response to file add/drop events -- new files are present,
     * which we should process as appropriate.
     * 
     * @param	files			The new files.
     */
    public void processNewFiles(List<File> files) {
    	// Batch mode processes every file; interactive mode loads only the first dropped file,
    	// since only one view can be shown.
    	for (File file: files) {
    		processNewFile(file);
    		// If we're not in batch mode, just do the first one.
    		if (runModes.batchConfig == null)
    			break;
    	}
    }
    
    
    /**
     * Called in response to a file add/drop event -- a new file is present,
     * which we should process as appropriate.
     * 
     * @param	file			The new file.
     */
    public void processNewFile(File file) {
		if (runModes.batchConfig != null)
			queueBatchFile(file);
		else
			try {
				fileDoOpen(file);
			} catch (Exception e) {
    			reportError("Can't open \"" + file.getPath() + "\"", e);
			}
    }
    
    
    /**
     * In batch mode, queue an operation to process a file.
     * 
     * @param	file			The file to process.
     */
    private void queueBatchFile(File file) {
		BatchMode batch = runModes.batchConfig;
    	assert batch != null;

		// Load the file.
		ViewData view;
		try {
			view = Files.loadView(file);
		} catch (Exception e) {
    		reportError("Can't load \"" + file.getPath() + "\"", e);
			return;
		}

    	// Re-render the job with the new config.
    	view = view.reRender(null, batch.imageSize, batch.progMode, batch.aaMode);

		// Figure out the output file name.
		File out = new File(batch.outputFolder, file.getName());
		
		// And queue the job.
   		ArrayList<Action> actions = new ArrayList<Action>();
   		// Each batch file is saved both as PNG (which marks the work saved) and as JPEG.
   		actions.add(Action.SAVE);
   		actions.add(Action.SAVEJPG);
   		Job job = new Job(view, actions, out, null);
		execute(job);
    }
    
    
    // ==================================================================
    // APP CONTROL
    
    
    /**
     * Tell the app to execute a job.
     * 
     * @param	job				The work queue job.
     */
	public void execute(WorkQueue.Job job) {
		workQueue.add(job);
	}

	
	/**
     * Let listeners know we have saved output.
     * 
     * @param   job				The job that produced the file
     * 							we've saved, or null if this was 
     * 							produced by another means.
     * @param	cstate			The calculation state for the image file.
     * @param   type			The extension of the file we've saved.
     */
	public void saveImage(Job job, CompState cstate, String type) {
		try {
			Files.saveFile(job.getSaveFile(), type, job.getView(), getImage(), cstate);
		} catch (UserException e) {
			reportError(e);
			return;
		}
		// Only the PNG output counts as saving the work; other types leave the unsaved-work timer
		// running.
		if (type.equals("png"))
			fractalPanel.workSaved();
	}
	

	public void addListener(Calculator.Listener l) { fractalPanel.addListener(l); }
	public void removeListener(Calculator.Listener l) { fractalPanel.removeListener(l); }
   
	
	/**
	 * Make the given file the live thing.
	 * 
	 * @param	file			File to load as the display.
	 */
	public void displayFractal(final File file) {
		SwingUtilities.invokeLater(() -> {
			try {
				ViewData view = Files.loadView(file);
				viewGoTo(view, file);
			} catch (UserException e) {
				reportError("Can't open \"" + file.getPath() + "\"", e);
			}
		});
	}
    
    
	/**
     * Start the given fractal calculating.
     * 
     * @param   view			Representation of the view to display.
     */
	public void displayFractal(final ViewData view) {
		SwingUtilities.invokeLater(() -> {
			// Checked inside the invoked task, so the exception is raised on the event thread
			// rather than to the caller.
			if (view == null)
				throw new IllegalArgumentException("null view");
			viewGoTo(view, null);
		});
	}
	
	
	/**
     * Start calculating fractal.
     */
	public void displayFractal() {
		SwingUtilities.invokeLater(() -> {
			// Resume at the last history entry if there is one; otherwise start at the default
			// Mandelbrot view.
			if (!historyList.isEmpty())
				viewLast();
			else
				viewGoTo(Fractal.MANDEL.getDefaultView(false), null);
		});
	}
    
    
	/**
     * Go to the given history view.
     * 
     * @param   index			The history index to go to.
     */
    public void displayHistorical(final int index) {
		SwingUtilities.invokeLater(() -> { viewGoHistory(index); });
    }
    
    
    /**
     * Get the image we're displaying.  If we're not displaying
     * an image, return null.
     * 
     * @return					The image we're displaying, or
     * 							null if none.
     */
	public BufferedImage getImage() { return fractalPanel.getImage(); }
    
	
	/**
	 * Stop the work that's going on.
	 */
	public void stopCalculation() { viewStop(); }
	
	
	// ==================================================================
	// FILE FUNCTIONS
	
	/**
	 * Open a file.
	 */
	private void fileOpen() {
		try {
			if (!checkWorkSaved("Discard current work?"))
				return;

			FileNameExtensionFilter filter = new FileNameExtensionFilter("PNG Images", "png");
			File file = getOpenFile("Load a View", filter, "Open");
			if (file != null)
				fileDoOpen(file);
		} catch (Exception e) {
			reportError("File open failed", e);
		}
	}
	

	/**
	 * Save a file which points to the current fractal.
	 */
	private void fileSave() {
		ViewData view = viewCurrentView();
        if (view == null) {
            String msg = "No view to save";
            JOptionPane.showMessageDialog(this, msg, msg, JOptionPane.ERROR_MESSAGE);
            return;
        }
        String name = view.getTitle();
        FileNameExtensionFilter filter = Files.getMasterFilter();
        File file = getSaveFile("Save View to File", filter, "Save", name, "png");
        if (file == null)
        	return;
        
        // Make the name of the view match the file name.
        String title = Files.getRoot(file);
        view.setTitle(title);
        imageNameLabel.setText(title);
        
		try {
	        BufferedImage image = fractalPanel.getImage();
	        CompState state = fractalPanel.getState();
            Files.saveFile(file, view, image, state);
            historyList.update(view, image, state);
		} catch (Exception e) {
			reportError("File save failed", e);
			return;
		}
		
		// Let other folks know, so they can save too.
		fractalPanel.workSaved();
	}
	

	/**
	 * Export the current image to a file.
	 */
	private void fileExport() {
		ViewData view = viewCurrentView();
        if (view == null) {
            String msg = "No view to save";
            JOptionPane.showMessageDialog(this, msg, msg, JOptionPane.ERROR_MESSAGE);
            return;
        }
        String name = view.getTitle();
        FileNameExtensionFilter filter = Files.getSaveFilter();
        File file = getSaveFile("Export Image to File", filter, "Export", name, "jpg");
        if (file == null)
        	return;
        
		try {
	        BufferedImage image = fractalPanel.getImage();
	        CompState state = fractalPanel.getState();
            Files.saveFile(file, view, image, state);
		} catch (Exception e) {
			reportError("File export failed", e);
		}
	}
	

	/**
	 * Quit the program.
	 */
	private void fileQuit() {
		// Check that the user is OK with quitting.
		if (!checkWorkSaved("Sure you want to quit?"))
			return;
		shutdown();
	}
	
	
	/**
	 * Handler for drop events.
	 */
	private FileReceiver.Listener dropListener = new FileReceiver.Listener() {
					public void dropFiles(List<File> files, Point p) {
						// Check that the user is OK with losing his work.
						if (runModes.batchConfig == null && !checkWorkSaved("Sure you want to load a new view?"))
							return;
						try {
							processNewFiles(files);
						} catch (Exception e) {
							reportError(e);
						}
					}
				};
	
	
	// ==================================================================
	// FILE FUNCTION SUPPORT
	
	/**
	 * Do the work associated with opening a file.
	 * 
	 * @param	file			File to open.
	 */
	private void fileDoOpen(File file)
		throws UserException
	{
		setOpenSaveFile(file);
        
		ViewData view = Files.loadView(file);
		viewGoTo(view, file);
	}


	/**
	 * Give the user a chance to cancel an operation which would
	 * lose the current image.
	 * 
	 * @param	title			The title of the question dialog
	 * 							we will use.
	 * @return					true if it's OK to lose the work.
	 * 							false if the user wants to cancel
	 * 							the operation.
	 */
	private boolean checkWorkSaved(String title) {
		return checkWorkSaved(title, false);
	}


	/**
	 * Give the user a chance to cancel an operation which would
	 * lose the current image.
	 * 
	 * @param	title			The title of the question dialog
	 * 							we will use.
	 * @param	ifRunning		If true, just return true if no
	 * 							calculation is running.
	 * @return					true if it's OK to lose the work.
	 * 							false if the user wants to cancel
	 * 							the operation.
	 */
	private boolean checkWorkSaved(String title, boolean ifRunning) {
		// With ifRunning set, an idle panel has nothing to lose, so no prompt is shown.
		if (ifRunning && !fractalPanel.isRunning())
			return true;
		
		long unsaved = fractalPanel.getUnsavedWork();
		// A couple of minutes work is acceptable.
		if (unsaved < UNSAVED_WARNING_1)
			return true;
		String time = TimeUtils.describeElapsed(unsaved, true);
		String msg;
		if (unsaved < UNSAVED_WARNING_2)
			msg = time + " of work unsaved: are you sure?";
		else if (unsaved < UNSAVED_WARNING_3)
			msg = time + " of work unsaved: are you REALLY REALLY sure?";
		else
			msg = time + " of work unsaved: are you REALLY REALLY REALLY sure????";
		int ret = JOptionPane.showConfirmDialog(this, msg, title, JOptionPane.YES_NO_OPTION,
																  JOptionPane.WARNING_MESSAGE);
		if (ret == JOptionPane.YES_OPTION)
			return true;
		return false;
	}
	

	// ==================================================================
	// SETTINGS FUNCTIONS
	
	/**
	 * Open the settings window.
	 */
	private void showSettings() {
		settingsWindow.windowOpen();
	}
	

    /**
     * Settings listener implementation.
     */
    private SettingsWindow.Listener settingsListener = new SettingsWindow.Listener() {
    			public void update(SettingValues delta) {
    		        // Set up other UI components to use update values.
    				fractalPanel.settingsUpdate(delta);

    				contextWindow.settingsUpdate(delta);
    			}
    		};
    		
	
	// ==================================================================
	// VIEW CONTROL FUNCTIONS
	
    /**
     * Handle the "play" command.
     */
    void viewPlay() {
    	viewDataEdited();
    }
    
    
    /**
     * Handle a manipulation in the palette combo box.
     * Make the palette-specific widgets match the selection.
     */
    private void setPaletteUi(boolean setOnly) {
    	Palette.Type pt = (Palette.Type) paletteSpin.getSelectedItem();
    	ViewData cur = viewCurrentView();
    	Palette curPal = cur == null? null : cur.getPalette();
    	Colouring curCol = cur == null? null : cur.getColouring();
		// Rebuild the palette only when the chosen type differs from the current palette's type,
		// so a matching palette keeps its settings.
		if (curPal == null || curPal.getType() != pt) {
			Palette palette = Palette.getPalette(pt, curPal, curCol, (int) smallestVal);
        	setPaletteUi(palette, setOnly);
		}
    }
    
    
    /**
     * Create the UI which controls the given Palette.
     * Install it in the UI.
     * 
     * @param   palette			The palette to install UI for.
     * @param	setOnly			true to make the UI match the given palette;
     * 							false to make the change take affect.
     */
    private void setPaletteUi(Palette palette, boolean setOnly) {
		// Dispose the old palette UI before replacing it, so only one is live at a time.
		if (paletteSettings != null)
			paletteSettings.dispose();
		
		int sp = UiConfig.getGridSpacing();
		paletteSettings = Palette.createUi(this, palette, sp);
		paletteSettingsPanel.removeAll();
		paletteSettingsPanel.add(paletteSettings, true);
		
    	if (UiConfig.isBatchMode())
    		paletteSettings.setEditable(false);

    	// In set-only mode the UI is synced to the view without triggering a recalculation.
    	if (setOnly)
    		return;
    	
    	// Re-lay-out the frame (a palette switch might change the pref width).
        pack();
    	viewDataEdited();
    }
    
    
    /**
     * Shift the palette by segments.
     * 
     * @param	shift			The shift to apply.
     */
    private void palShiftSeg(int shift) {
    	int sg = palSegField.getInt();
    	int sh = palShiftField.getInt();
    	// Shift by whole segments. For example, a segment of 16, a shift of 5 and a button of -2
    	// give 5 - 32 = -27.
    	palShiftField.setLong(sh + (shift * sg));
    	viewDataEdited();
    }
    
    
    /**
     * Shift the palette by units.
     * 
     * @param	shift			The shift to apply.
     */
    private void palShiftUnit(int shift) {
    	int sh = palShiftField.getInt();
    	palShiftField.setLong(sh + shift);
    	viewDataEdited();
    }
	
    
    /**
     * Called to signal that the data in the co-ordinate and options
     * text fields has changed and should be used to update the displayed
     * fractal.
     */
	public void viewDataEdited() {
		if (!checkWorkSaved("Abandon this calculation?", true))
			return;
		try {
			ViewData view = readViewData();
			viewGoTo(view, null);
		} catch (UserException e) {
			reportError(e);
		}
	}
	
	
	/**
	 * This flag is set while we're doing an editing operation.
	 * True means that change notifications should be ignored.
	 */
	private boolean editingViewData = false;
	
	
	/**
	 * Show the UI with the given view data.
	 * 
	 * @param   view			The view object.
	 */
	private void editViewData(ViewData view) {
		// While this flag is set, the listeners on palette and selection fields ignore the
		// programmatic changes made below. It must be cleared at the end.
		editingViewData = true;

		// Try to make the UI the precision we'll actually need.
		setUiPrecision(view.getRadius());
		
		fractalSpin.setSelectedItem(view.getFractal());
		repChooser.setSelectedItems(view.getRepFunc().getModes());

		Precision prec = view.getPrecision();
		mathModeSpin.setSelectedItem(prec.getMathsMode());
		// Only fixed-point precision has an adjustable size; other modes leave the spinner alone.
		if (prec.getMathsMode() == Precision.Mode.FX)
			mathSizeSpin.setValue(prec.getMathsSize());
		
    	// Co-ordinates go to whichever location is visible: the main panel or the pop-out window.
    	if (coOrdsPanel.isVisible()) {
    		// Show the co-ordinates in the main panel.
			if (view.isJulia()) {
				juliaXField.setFixed(view.getReferenceX());
				juliaYField.setFixed(view.getReferenceY());
				juliaCheck.setSelected(true);
			}
			else {
				juliaXField.setText("");
				juliaYField.setText("");
				juliaCheck.setSelected(false);
			}
    		centreXField.setFixed(view.getCentreX());
    		centreYField.setFixed(view.getCentreY());
    		radiusField.setFixed(view.getRadius());
    	}
		else if (view.isJulia()) {
    		// Show the co-ordinates in the pop-out window.
			coOrdsWindow.setCoOrds(view.getReferenceX(), view.getReferenceY(),
					   			   view.getCentreX(), view.getCentreY(), view.getRadius());
		}
		else {
    		// Show the co-ordinates in the pop-out window.
			coOrdsWindow.setCoOrds(null, null,
					   view.getCentreX(), view.getCentreY(), view.getRadius());
		}

		itersField.setLong(view.getMaxIter());
		bailoutField.setDouble(view.getBailout());

		// Set up the palette data.
		Palette palette = view.getPalette();
		editPalData(palette);
		
		// Set up the colouring data.
		Colouring colouring = view.getColouring();
		editColouringData(colouring);
		
		sizeSpin.setSelectedItem(view.getImageSize());
		progSpin.setSelectedItem(view.getProgressive());
		aaSpin.setSelectedItem(view.getAntiAlias());
		cycleCheck.setSelected(view.getCycleDetect());
		smoothCheck.setSelected(view.getSmoothing());
		
	    editingViewData = false;
	}
	
	
	/**
	 * Set the number of words of precision we use to display
	 * co-ordinates, based on the given radius.
	 * 
	 * @param	radius			The radius whose precision we want to match.
	 */
	private void setUiPrecision(BaseFixed radius) {
        // Display precision is the radius's leading zero bits plus 24 spare bits, so smaller radii
        // get more words and neighbouring pixels still show distinct co-ordinates.
        int bits = radius.countLeadingZeroBits() + 24;
        int words = Fixed.getWordsForPrecision(bits);
        // The value is unchanged, so there is nothing to update.
        if (words == uiPrecision)
        	return;
		uiPrecision = words;
	}
	
	
	/**
	 * Edit the palette data
	 * 
	 * @param   palette			The palette object.
	 */
	private void editPalData(Palette palette) {
		paletteSpin.setSelectedItem(palette.getType());
		setPaletteUi(palette, true);
	}
	

	/**
	 * Edit the colouring data
	 * 
	 * @param   colouring		The colouring object.
	 */
	private void editColouringData(Colouring colouring) {
		palSegField.setInt(colouring.getSegment());
		palShiftField.setInt(colouring.getShift());
	}
	

	/**
	 * Read the data we use to create a view from the text fields.
	 * 
	 * @return					An appropriate view.
	 */
	private ViewData readViewData()
		throws UserException
	{
		// Get the settings.
		Fractal form = (Fractal) fractalSpin.getSelectedItem();
        Set<RepFunc.Mode> repModes = repChooser.getSelectedItems();
        RepFunc rep = RepFunc.findFunc(repModes);
        Precision.Mode mMode = mathModeSpin.getSelectedItem();
        // Only resizable maths modes use the spinner value; the others pass size 0.
        int mSize = mMode.isResizable()? (Integer) mathSizeSpin.getValue() : 0;
        Precision prec = Precision.findPrecision(mMode, mSize);
		
        Fixed jx;
        Fixed jy;
    	if (coOrdsPanel.isVisible()) {
    		// Read the co-ordinates from the main panel.
			boolean isJulia = juliaCheck.isSelected();
			jx = isJulia? juliaXField.getFixed() : null;
			jy = isJulia? juliaYField.getFixed() : null;
		}
    	else {
    		// Read the co-ordinates from the pop-out window.
			jx = coOrdsWindow.getJuliaX();
			jy = coOrdsWindow.getJuliaY();
    	}
		
        // Are we using the current selection, or the co-ords boxes?
        Fixed cx, cy, r;
        Rectangle selection = fractalPanel.getSelection();
        if (selection != null) {
        	// Use the dimensions off the current selection.
        	double sx = selection.getCenterX();
        	double sy = selection.getCenterY();
        	// Use the half-size of the shorter side, at least 1 pixel, so a degenerate selection
        	// never produces the zero radius rejected below.
        	double sr = Math.max(Math.min(selection.width, selection.height) / 2, 1);
        	
	    	cx = fractalPanel.viewXCoordToFractal(uiPrecision, sx);
    		cy = fractalPanel.viewYCoordToFractal(uiPrecision, sy);
    		r = fractalPanel.viewSizeToFractal(uiPrecision, sr);
        }
        else {
        	// Use the dimensions off the co-ordinates boxes.
        	if (coOrdsPanel.isVisible()) {
        		// Read the co-ordinates from the main panel.
        		cx = centreXField.getFixed();
        		cy = centreYField.getFixed();
        		r = radiusField.getFixed();
        	}
        	else {
        		// Read the co-ordinates from the pop-out window.
        		cx = coOrdsWindow.getCentreX();
        		cy = coOrdsWindow.getCentreY();
        		r = coOrdsWindow.getRadius();
        	}
        }
		// The field reads co-ordinates of 1E9 or more as infinite, so infinity here means the
		// input was out of range.
		if ((jx != null && jx.isInfinite()) || (jy != null && jy.isInfinite()))
			throw new UserException("a co-ordinate must be less than 1E9");
		if (cx == null || cy == null || r == null)
			throw new UserException("the centre and radius must be given");
		if (cx.isInfinite() || cy.isInfinite())
			throw new UserException("a co-ordinate must be less than 1E9");
		if (r.isInfinite())
			throw new UserException("the radius must be less than 1E9");
		if (r.isZero())
			throw new UserException("the radius can not be zero");
		
		int mi = itersField.getInt();
		double b = bailoutField.getDouble();
		Palette palette = readPaletteData();
		Colouring colouring = readColouringData();
		ImageSize size = (ImageSize) sizeSpin.getSelectedItem();
		ProgMode prog = progSpin.getSelectedItem();
		AaMode aaMode = aaSpin.getSelectedItem();
		boolean cd = cycleCheck.isSelected();
		boolean sm = smoothCheck.isSelected();
		
		// If a view exists, modify it so the properties not read from the UI carry over; otherwise
		// build a fresh one.
		ViewData cur = viewCurrentView();
		if (cur != null)
			return cur.modify(
						form, rep, prec,
						jx, jy,
						cx, cy, r,
						mi, b,
						palette, colouring,
						size, prog,
						aaMode,
						cd, sm);
		
		return new ViewData(
						form, rep, prec,
						jx, jy,
						cx, cy, r,
						mi, b,
						palette, colouring,
						size, prog,
						aaMode,
						cd, sm);
	}

	
	/**
	 * Read the palette settings from the palette UI.
	 * 
	 * @return					An appropriate palette.
	 */
	private Palette readPaletteData()
	{
    	Palette.Type pt = (Palette.Type) paletteSpin.getSelectedItem();
		return paletteSettings.readUi(pt);
	}
	

	/**
	 * Read the colouring settings from the text fields.
	 * 
	 * @return					An appropriate colouring.
	 */
	private Colouring readColouringData()
	{
	    int sg = palSegField.getInt();
		int sh = palShiftField.getInt();
		return new Colouring(sg, sh);
	}
	

	/**
	 * The current selection has changed.
	 * Update our views of it.
	 * 
	 * @param	sel				The new selection.
	 */
	void selectionUpdated(Rectangle sel) {
		// Analyse actions follow whether a selection exists.
		viewUpdateAnalyse();
		// A selection typed in the Select fields is already shown there.
		if (editingViewData)
			return;
	    // The flag stops selectFieldListener from feeding these values back into the selection.
	    editingViewData = true;
		double cx = sel.getCenterX();
		double cy = sel.getCenterY();
		double r = Math.min(sel.width, sel.height) / 2;
		selectXField.setFixed(fractalPanel.viewXCoordToFractal(uiPrecision, cx));
		selectYField.setFixed(fractalPanel.viewYCoordToFractal(uiPrecision, cy));
		selectRField.setFixed(fractalPanel.viewSizeToFractal(uiPrecision, r));
	    editingViewData = false;
	}
	

	/**
	 * The current selection has been removed.
	 * Update our views of it.
	 */
	void selectionCleared() {
		viewUpdateAnalyse();
		if (editingViewData)
			return;
	    editingViewData = true;
	    selectXField.setText("");
	    selectYField.setText("");
	    selectRField.setText("");
	    editingViewData = false;
	}
	
	
    /**
     * Listener for the fields in the "Select" box.
     */
    private DocumentListener selectFieldListener = new DocumentListener() {
    	public void changedUpdate(DocumentEvent e) { update(); }
    	public void removeUpdate(DocumentEvent e) { update(); }
    	public void insertUpdate(DocumentEvent e) { update(); }

    	private void update() {
    		if (editingViewData)
    			return;
    		Fixed x = selectXField.getFixed();
    		Fixed y = selectYField.getFixed();
    		Fixed r = selectRField.getFixed();
    		// Missing, zero or out-of-range fields clear the selection instead of setting a
    		// degenerate one.
    		// The flag keeps the fields, which can't change while they notify, as typed.
    		editingViewData = true;
    		if (x == null || y == null || r == null || r.isZero() || r.isInfinite())
    			fractalPanel.clearSelection();
    		else
    			fractalPanel.setSelection(fractalPanel.posToScreenRect(x, y, r));
    		editingViewData = false;
    	}
    };
    
    
	/**
	 * Get the current view, the thing we're calculating now.
	 * 
	 * @return					The current view, or null when idle.
	 */
	private ViewData viewCurrentView() {
		return historyList.getCurrent();
	}
	

	/**
	 * Handle the "stop" command.
	 */
	private void viewStop() {
		// Check that the user is OK with losing his work.
		if (!checkWorkSaved("Sure you want to stop?", true))
			return;

		fractalPanel.stopCalculation();
	}
		
	
	/**
	 * Have the display panel show the given view, as a new
	 * item in our history.
	 * 
	 * @param   view			The view object.
	 * @param	file			If not null, this is the history
	 * 							file in which we can find the
	 * 							state; otherwise no such thing
	 * 							is available.
	 */
	private void viewGoTo(ViewData view, File file) {
		// Only add a history entry when the view actually differs from the current one, so
		// re-running the same view does not duplicate it but reuses its history file.
		if (!view.equals(viewCurrentView()))
			historyList.add(view, null, null);
		else
			view.setHistoryFile(viewCurrentView().getHistoryFile());
		try {
			viewInternalGo(view, file);
		} catch (UserException e) {
			reportError(e);
		}
	}
	
	
	/**
	 * Go to the "Home" view -- the current fractal at its default
	 * position and zoom.
	 */
	private void viewHome() {
		// With an empty history there is no current view to reset.
		if (historyList.isEmpty())
			return;
		
		ViewData cur = viewCurrentView();
		ViewData def = cur.getFractal().getDefaultView(cur.isJulia());
		// The default view supplies position, zoom, iterations, bailout, colouring and precision;
		// the fractal type, Julia seed, palette and render settings are kept.
		ViewData view = cur.modify(cur.getFractal(), cur.getRepFunc(), def.getPrecision(),
								   cur.getReferenceX(), cur.getReferenceY(),
								   def.getCentreX(), def.getCentreY(), def.getRadius(),
								   def.getMaxIter(), def.getBailout(),
								   cur.getPalette(), def.getColouring(),
								   cur.getImageSize(), cur.getProgressive(), cur.getAntiAlias(),
								   cur.getCycleDetect(), cur.getSmoothing());
		viewGoTo(view, null);
	}
	

	/**
	 * Handle the "back" command.
	 */
	private void viewBack() {
		ViewData item = historyList.goBack();
		if (item == null)
			return;
		
		try {
			viewInternalGo(item, item.getHistoryFile());
		} catch (UserException e) {
			reportError(e);
		}
	}
	

	/**
	 * Handle the "next" command.
	 */
	private void viewNext() {
		ViewData item = historyList.goNext();
		if (item == null)
			return;
		

		try {
			viewInternalGo(item, item.getHistoryFile());
		} catch (UserException e) {
			reportError(e);
		}
	}
	

	/**
	 * Handle the "first" command.
	 */
	private void viewFirst() {
		ViewData item = historyList.goFirst();
		if (item == null)
			return;
		
		try {
			viewInternalGo(item, item.getHistoryFile());
		} catch (UserException e) {
			reportError(e);
		}
	}
	

	/**
	 * Handle the "last" command.
	 */
	private void viewLast() {
		ViewData item = historyList.goLast();
		if (item == null)
			return;
		
		try {
			viewInternalGo(item, item.getHistoryFile());
		} catch (UserException e) {
			reportError(e);
		}
	}
	

	/**
	 * Handle the "jump to history" command.
	 */
	private void viewGoHistory(int index) {
		ViewData item = historyList.go(index);
		if (item == null)
			return;
		
		try {
			viewInternalGo(item, item.getHistoryFile());
		} catch (UserException e) {
			reportError(e);
		}
	}
	

	/**
	 * Handle the "zoom in" command.
	 */
	private void viewZoomIn() {
		// Check that the user is OK with losing his work.
		if (!checkWorkSaved("Sure you want to change view?", true))
			return;
		viewZoom(ZOOM_IN);
	}
	

	/**
	 * Handle the "zoom out" command.
	 */
	private void viewZoomOut() {
		// Check that the user is OK with losing his work.
		if (!checkWorkSaved("Sure you want to change view?", true))
			return;
		viewZoom(ZOOM_OUT);
		
		double frac = ZOOM_IN;
		int cx = (int) Math.round(fractalPanel.getRenderWidth() / 2.0);
		int cy = (int) Math.round(fractalPanel.getRenderHeight() / 2.0);
		int hw = (int) Math.round(cx * frac);
		int hh = (int) Math.round(cy * frac);
		Rectangle sel = new Rectangle(cx - hw, cy - hh, hw * 2, hh * 2);
		// Queued behind the new view's start, so the Select fields describe the box in that view.
		SwingUtilities.invokeLater(() -> fractalPanel.setSelection(sel));
	}
	

	/**
	 * Handle a zoom command.  Zoom the current view by the given factor.
	 */
	private void viewZoom(double scale) {
		if (historyList.isEmpty())
			return;
		
		// scale() takes a radius multiplier, so ZOOM_IN (0.2) shrinks the radius and ZOOM_OUT (5)
		// enlarges it.
		ViewData view = viewCurrentView().scale(scale);
		viewGoTo(view, null);
	}
	

	/**
	 * Shape up the navigation commands -- enable the correct ones,
	 * and disable the others.
	 */
	private void viewUpdateNavigate() {
		// Navigation actions stay disabled in batch mode.
		if (UiConfig.isBatchMode())
			return;
		
		boolean prev = historyList.hasPrev();
		boolean next = historyList.hasNext();
		viewFirst.setEnabled(prev);
		viewBack.setEnabled(prev);
		viewNext.setEnabled(next);
		viewLast.setEnabled(next);
	}
	
	
	/**
	 * Shape up the analysis command -- enable the correct ones,
	 * and disable the others.
	 */
	private void viewUpdateAnalyse() {
		boolean select = fractalPanel.haveSelection();
		if (!UiConfig.isBatchMode()) {
			analysePoint.setEnabled(select);
			analyseArea.setEnabled(select);
			juliaCheck.setEnabled(viewCurrentView().isJulia() || select);
		}
	}
	

	/**
	 * Go to the final step on the current view's calc.
	 * 
	 * @param	view			The view to display.
	 * @param	file			The history file for the state we display.
	 */
	private void viewInternalGo(ViewData view, File file)
		throws UserException
	{
		// Every view reaching here must already have a history file, which history insertion
		// provides.
		assert view.getHistoryFile() != null;
		
		// Now we read in the calculation state.
		Files.StateData state = null;
		try {
			// Without a state file the calculation starts from scratch. A state that cannot be
			// loaded is logged and also treated as a fresh start.
			if (file != null)
				state = Files.loadState(file);
		} catch (UserException e) {
			System.out.printf("internal go: can't load state: %s\n", e.getMessage());
		}
		
		// Update the view and kick off the actual work.
		editViewData(view);
		// Resize the display only when the image size changes, since this relays out the control
		// panel.
		if (view.getImageSize() != imageSize)
			imageSizeEdited(view.getImageSize());
		palettePanel.paletteUpdated(view.getPalette(), view.getColouring());
		contextWindow.setCurrent(view);
        viewUpdateNavigate();
        fractalPanel.clearSelection();

        // If there is no compute resource available, complain and don't start.
        if (computeCluster.getOnlineThreads() == 0) {
            String msg = "No computing resources available";
            JOptionPane.showMessageDialog(this, msg, "No CPUs available", JOptionPane.ERROR_MESSAGE);
            return;
        }
        
		fractalPanel.startCalculation(view, state);
		// The context overlay is reapplied because startCalculation begins a new render.
		if (showingContext)
			fractalPanel.setContext(contextWindow.getCurrentTree());
	}
	

	/**
	 * Handle the image size menu.
	 */
	private void imageSizeEdited(ImageSize size) {
    	imageSize = size;

    	// Set the image size in the display.
    	imageAspect = size.aspect;
        // The fractal and progress panels are resized together so their aspect ratios match.
        fractalPanel.setImageSize(imageSize);
        progressPanel.setFractalSize(size.width, size.height);
        
        // Set the image aspect ratio of the progress panel.
        Dimension ps = progressPanel.getSize();
        // A float division rounded to whole pixels for the new preferred height.
        ps.height = Math.round(ps.width / imageAspect);
        progressPanel.setPreferredSize(ps);
        
        // Re-lay-out the BG panel.
        controlPanel.invalidate();
		controlPanel.validate();
	}
	

	// ==================================================================
	// CO-ORDS WINDOW
	
	/**
	 * Move the co-ordinates stuff out onto its own window.
	 */
	private void popOutCoOrds() {
		coOrdsPanel.setVisible(false);
		coOrdsControlPanel.setVisible(true);
		// The pop-out window is created on first use and reused afterwards.
		if (coOrdsWindow == null) {
			coOrdsWindow = new CoOrdsWindow(this);
			coOrdsWindow.addWindowListener(coOrdsWindowListener);
		}
		
		boolean julia = juliaCheck.isSelected();
    	Fixed jx = julia? juliaXField.getFixed() : null;
    	Fixed jy = julia? juliaYField.getFixed() : null;
    	Fixed cx = centreXField.getFixed();
    	Fixed cy = centreYField.getFixed();
    	Fixed r = radiusField.getFixed();
		coOrdsWindow.windowOpen(jx, jy, cx, cy, r);
	}
		
	/**
	 * Listener for co-ord window events.
	 */
	private WindowListener coOrdsWindowListener = new WindowListener() {
		public void windowOpened(WindowEvent e) { }
		public void windowClosing(WindowEvent evt) { popInCoOrds(true); }
		public void windowClosed(WindowEvent e) { }
		public void windowIconified(WindowEvent e) { }
		public void windowDeiconified(WindowEvent e) { }
		public void windowActivated(WindowEvent e) { }
		public void windowDeactivated(WindowEvent e) { }
	};
	
	
	/**
	 * Pop-in the response from the co-ordinates window, putting the
	 * data in the running GUI.
	 * 
	 * @param	wclosed			If true, the window was closed via
	 * 							the close box, which means we don't
	 * 							have to close it.
	 */
	private void popInCoOrds(boolean wclosed) {
		// When the close box was used the window is already closing, so it is not closed again.
		if (!wclosed)
			coOrdsWindow.windowClose();
		Fixed jx = coOrdsWindow.getJuliaX();
		Fixed jy = coOrdsWindow.getJuliaY();
		// A Julia seed only counts when both co-ordinates are present.
		if (jx != null && jy != null) {
    		juliaXField.setFixed(jx);
    		juliaYField.setFixed(jy);
    		juliaCheck.setSelected(true);
		}
		else {
    		juliaXField.setText("");
    		juliaYField.setText("");
    		juliaCheck.setSelected(false);
		}
		
		centreXField.setFixed(coOrdsWindow.getCentreX());
		centreYField.setFixed(coOrdsWindow.getCentreY());
		radiusField.setFixed(coOrdsWindow.getRadius());
		
		coOrdsPanel.setVisible(true);
		coOrdsControlPanel.setVisible(false);
	}
	

	// ==================================================================
	// HISTORY WINDOW
	
	/**
	 * Show the history window.
	 */
	private void showHistory(boolean show) {
		if (show)
			historyWindow.windowOpen();
		else
			historyWindow.windowClose();
	}
	

	/**
	 * This is called when the user closes the history window ---
	 * from the close box.
	 */
	private void historyClosed() {
		showHistory.setSelected(false);
	}
	

	/**
	 * Get our history of fractal views.
	 * 
	 * @return					Our history list.
	 */
	public History getHistory() {
		return historyList;
	}
	

	// ==================================================================
	// CONTEXT WINDOW
	
	/**
	 * Show the context tree window.
	 */
	private void showContextTree(boolean show) {
		if (show)
			contextWindow.windowOpen();
		else
			contextWindow.windowClose();
	}
	

	/**
	 * This is called when the user closes the context tree window ---
	 * from the close box.
	 */
	private void contextTreeClosed() {
		showTree.setSelected(false);
	}
	

	// ==================================================================
	// CONTEXT SUPPORT
	
	/**
	 * Show or hide the context overlay on the fractal panel.
	 */
	private void showContext(boolean show) {
		showingContext = show;
		if (showingContext) {
			contextWindow.initialiseTree();
			fractalPanel.setContext(contextWindow.getCurrentTree());
		}
		else
			fractalPanel.setContext(null);
	}
	

	/**
	 * Handler for changes in the content of the context tree.
	 */
	private TreeModelListener contextChangeListener = new TreeModelListener() {
			public void treeStructureChanged(TreeModelEvent e) {
				if (showingContext)
					fractalPanel.setContext(contextWindow.getCurrentTree());
			}
			public void treeNodesRemoved(TreeModelEvent e) {
				if (showingContext)
					fractalPanel.setContext(contextWindow.getCurrentTree());
			}
			public void treeNodesInserted(TreeModelEvent e) {
				if (showingContext)
					fractalPanel.setContext(contextWindow.getCurrentTree());
			}
			public void treeNodesChanged(TreeModelEvent e) {
				if (showingContext)
					fractalPanel.setContext(contextWindow.getCurrentTree());
			}
		};
		

	// ==================================================================
	// ANALYSE COMMANDS
	
	/**
	 * Show the Analyse Point option.
	 */
	private void analysePoint() {
		if (!fractalPanel.haveSelection())
			return;
		ViewData view;
		try {
			view = readViewData();
		} catch (UserException e) {
			reportError(e);
			return;
		}
		Analyser.PointData results = fractalAnalyser.analysePoint(view);
		
		pointAnalysisWindow.windowOpen(view, results);
	}
	

	/**
	 * Show the Analyse Area option.
	 */
	private void analyseArea() {
		if (!fractalPanel.haveSelection())
			return;
		ViewData view;
		try {
			view = readViewData();
		} catch (UserException e) {
			reportError(e);
			return;
		}
		
		areaAnalysisWindow.analyseArea(view);
	}
	

	// ==================================================================
	// PALETTE COMMANDS
	
	/**
	 * Show the load palette option.
	 */
	private void palLoad() {
		try {
			if (!checkWorkSaved("Discard current work?"))
				return;

			FileNameExtensionFilter filter = new FileNameExtensionFilter("PNG Images", "png");
			File file = getOpenFile("Load a Palette", filter, "Open");
			if (file != null)
				palDoLoad(file);
		} catch (Exception e) {
			reportError("Palette load failed", e);
		}
	}
	

    /**
	 * Do the work associated with loading a palette file.
	 * 
	 * @param	file			The file to open.
	 */
	private void palDoLoad(File file)
		throws UserException
	{
        ViewData view = Files.loadView(file);
        Palette pal = view.getPalette();
        
        // Show the new palette.
        editingViewData = true;
		editPalData(pal);
		editingViewData = false;
		viewDataEdited();
	}
	

	/**
	 * Capture part of the current palette as a new palette.
	 */
	private void palCapture() {
		JTextField offField = new JTextField();
		JTextField sizeField = new JTextField();
		final Object[] message = new Object[] {
				"Select palette region",
				"Offset (segments):", offField,
				"Size (segments):", sizeField
		};
		int ret = JOptionPane.showConfirmDialog(this, message, "Select Region",
												JOptionPane.OK_CANCEL_OPTION);
		if (ret != JOptionPane.OK_OPTION)
			return;
		
		try {
			int off = getInt(offField, "offset");
			int size = getInt(sizeField, "size");
			
			// Get the current palette and colouring details.
			ViewData view = readViewData();
			Palette pal = view.getPalette();
			Colouring col = view.getColouring();
			// Convert the segment offset to a palette position relative to the smallest value. For
			// example, offset 2, segment 16 and a smallest value of 100 give a start of 132.
			int start = off * col.getSegment() + (int) smallestVal;
	
			// Now try to capture the palette.
			Palette newPal = Palette.capturePalette(pal, col, start, size);
	        editingViewData = true;
	        editPalData(newPal);
	        editingViewData = false;
	        viewDataEdited();
		} catch (UserException e) {
			reportError(e);
		}
	}
	

	/**
	 * Read and validate an integer from a field.
	 * 
	 * @param	field			The field to read.
	 * @param	name			Name of the value, for error reporting.
	 * @return					The int.  Throws an exception if the
	 * 							value can't be parsed as an int.
	 */
	private int getInt(JTextField field, String name)
		throws UserException
	{
		String str = field.getText();
		try {
			return Integer.parseInt(str);
		} catch (NumberFormatException e) {
			String err = "Invalid " + name + ": \"" + str + "\"";
			throw new UserException(err);
		}
	}
	

	// ==================================================================
	// GENERATE COMMANDS
	
	// The target view command.
	private ViewData mapTargetView;
	
	// The file to save the map image to.
	private File mapSaveFile = null;
	
	// Map image currently being created.
	private BufferedImage mapImage = null;

	// Graphics context we're drawing on.
	private Graphics2D mapGraphics = null;
	
	// Index of the next tile we're expecting.
	private int mapCurrentIndex;
	
	/**
	 * Show the generate map option.
	 */
	private void generateMap() {
		try {
			mapTargetView = readViewData();
		} catch (UserException e) {
			reportError(e);
			return;
		}
		Fractal form = mapTargetView.getFractal();
		BaseFixed targetRad = mapTargetView.getRadius();
		BaseFixed tx = mapTargetView.getCentreX();
		BaseFixed ty = mapTargetView.getCentreY();
        String name = mapTargetView.getTitle();
        if (name != null)
        	name += " Map";
		
		// Create a small render of the target view for the map endpoint.
		ViewData targetThumb = mapTargetView.reRender(Precision.AUTO, MAP_TILE_SIZE,
											    		MAP_PROG_MODE, MAP_AA_MODE);
        targetThumb.setTitle(name + " End");
		
		// Choose the file to write the map into.
        FileNameExtensionFilter filter = Files.getMasterFilter();
        mapSaveFile = getSaveFile("Save Map File", filter, "Save Map", name, "png");
        if (mapSaveFile == null)
        	return;
		
		// Create the default outer start view.
		ViewData outerView = form.getDefaultView(mapTargetView.isJulia());
		ViewData startThumb = targetThumb.reposition(outerView.getCentreX(), outerView.getCentreY(),
									       			 outerView.getRadius());
		startThumb.setTitle(name + " Start");
		
		BaseFixed startRad = startThumb.getRadius();
		// Calculate how many tiles we want on the way.
		int numSteps = 0;
		BaseFixed r = startRad;
		while (r.compareTo(targetRad) > 0) {
			r = r.divide(MAP_ZOOM_UNIT);
			++numSteps;
		}
		
		// Determine how much we want to zoom on each step.
		double totZoom = startRad.divide(targetRad).doubleValue();
		// Per-step zoom factor, chosen so numSteps equal steps land exactly on the target radius.
		// For example, a start radius of 2 and a target of 0.002 give totZoom = 1000. Dividing 2
		// by 8 repeatedly gives 0.25, 0.03125, 0.0039, 0.00049, so numSteps = 4 and zoomStep = 1 /
		// 1000^(1/4), about 0.178.
		double zoomStep = 1.0 / Math.pow(totZoom, 1.0 / numSteps);
		
		// The map holds the start thumbnail, numSteps - 1 intermediate frames and the target
		// thumbnail: numSteps + 1 tiles in rows of 4. (numSteps + 4) / 4 is that count rounded up
		// to whole rows, e.g. 4 steps give 5 tiles in 2 rows.
		mapImage = new BufferedImage(MAP_TILE_SIZE.width * 4, MAP_TILE_SIZE.height * ((numSteps + 4) / 4),
									 BufferedImage.TYPE_INT_RGB);
		mapGraphics = mapImage.createGraphics();
		// jobDone places tiles by this counter, so it must restart at 0 for each map.
		mapCurrentIndex = 0;

		// Now create the steps in the map.
		// First add a job to render the starting point thumbnail.
		UUID batchId = UUID.randomUUID();
		workQueue.add(new Job(batchId, startThumb, mapListener));
		
		// Then add a render for each step.
		ViewData prev = startThumb;
		// numSteps - 1 intermediate frames; the target thumbnail supplies the final step.
		for (int step = 0; step < numSteps - 1; ++step) {
			// Figure how big we want this tile.
			Fixed nr = prev.getRadius().multiply(zoomStep);

			// Create the view.
			ViewData curr = prev.reposition(tx, ty, nr);
			curr.setTitle(name + " Frame " + (step + 1));
			
			// Queue up the job.
			workQueue.add(new Job(batchId, curr, mapListener));
			// The next frame's radius is derived from this one, so the zoom compounds step by
			// step.
			prev = curr;
		}
		
		// Add the target-view thumbnail job.		
		workQueue.add(new Job(batchId, targetThumb, mapListener));
	}
	
	
	/**
	 * Listener for events from the work queue -- jobs done, etc.
	 */
	private WorkQueue.Listener mapListener = new WorkQueue.Listener() {
		public void jobDone(WorkQueue.Job job, State s, WorkQueue.Job nxt, BufferedImage image) {
			// On failure, quit.
			if (s != State.DONE)
				return;
			
			// If there's a next, draw its outline on this image to highlight it.
			if (nxt != null) {
				Rectangle r = fractalPanel.fractalToImageRect(nxt.getView());
				Graphics2D g = image.createGraphics();
				// XOR drawing keeps the outline visible whatever colours lie underneath it.
				g.setXORMode(Color.RED);
				// Flip the Y axis so the rectangle from fractalToImageRect, whose y runs upward
				// from the image bottom, is drawn in the right place.
				AffineTransform flipY = AffineTransform.getScaleInstance(1.0, -1.0);
				flipY.translate(0.0, -image.getHeight());
		        g.setTransform (flipY);
		        // Width and height minus one keep the outline inside the rectangle's pixel bounds.
		        g.drawRect(r.x, r.y, r.width-1, r.height-1);
			}
			
			// Copy the thumbnail into the full image.
			int x = mapCurrentIndex % 4 * MAP_TILE_SIZE.width;
			int y = mapCurrentIndex / 4 * MAP_TILE_SIZE.height;
			mapGraphics.drawImage(image, x, y, null);
			++mapCurrentIndex;
		}
		
		public void batchDone(UUID id, boolean success) {
			// On failure, quit.
			if (!success)
				return;

			// When all the jobs are complete, save the image.
			try {
				// The map is only written once every job in the batch has succeeded.
				Files.saveFile(mapSaveFile, mapTargetView, mapImage);
			} catch (UserException e) {
				reportError(e);
			}
			
			// Now queue the target itself.
			workQueue.add(new Job(mapTargetView));
		}
	};
	
	
	// ==================================================================
	// WORK QUEUE COMMANDS
	
	/**
	 * Show the little work queue management window.
	 */
	private void queueOpen() {
		queueWindow.windowOpen();
	}
	

	// ==================================================================
	// CLUSTER MANAGEMENT COMMANDS
	
	/**
	 * Show the UI associated with the Cluster.
	 */
	private void clusterOpen() {
		computeCluster.showUi();
	}
	

	// ==================================================================
	// HELP COMMANDS
	
	/**
	 * Show the about box.
	 */
	private void showAbout() {
		aboutWindow.windowOpen();
	}
	

	/** URI base for manual pages. */
	private static final String MANUAL_BASE = "http://docs.example/FracTest/";
	
	/** 
	 * List of manual sections and pages.
	 * Each entry is a ( name, page name ).
	 */
	private static final String[][] MANUAL = {
			{ "Overview", "man" },
			{ "Concepts Guide", "man/concepts" },
			{ "User Interface Guide", "man/usage" },
			{ "Application Settings", "man/settings" },
			{ "Files Guide", "man/files" },
			{ "Colour and Palettes", "man/palettes" },
			{ "History and Checkpoints", "man/history" },
			{ "Context", "man/context" },
			{ "Command Line Guide", "man/cmdline" },
			{ "Batch Mode Guide", "man/batch" },
			{ "Cluster Computing Guide", "man/cluster" },
	};


	/**
	 * Open the given manual page in the browser.
	 */
	private void showManual(String page) {
		URI uri;
		try {
			uri = new URI(MANUAL_BASE + page);
		} catch (URISyntaxException e) {
			final String msg = "Bad manual URI \"" + MANUAL_BASE + page + "\"";
			reportError(msg, e);
			return;
		}
		
		Desktop dt = Desktop.getDesktop();
		try {
			dt.browse(uri);
		} catch (IOException e) {
			final String msg = "Can't open manual URI \"" +uri + "\"";
			reportError(msg, e);
		}
	}


	// ==================================================================
	// MONITOR TRACKING
	
	private Cluster.Monitor clusterMonitor = new Cluster.Monitor() {

		@Override
		public void clusterState(Cluster.State state) { }


		@Override
		public void clusterStats(ClusterStats stats) { }

		public void serverConnected(ServerInfo conf) { showCluster(); }

		public void serverConfigured(ServerInfo conf) { showCluster(); }

		public void serverStats(String name, int port, ServerStats stats) {
			heartbeatWidget.poke();
		    showCluster();
		}

		public void serverClosed(ServerInfo conf, Throwable cause) {
			if (cause != null)
				SwingUtilities.invokeLater(() -> { reportException(cause); });
		    showCluster();
		}

		public void serverStarted(ServerInfo conf) { heartbeatWidget.start(); }

		public void serverStopped(ServerInfo conf) { heartbeatWidget.stop(); }

	};

	private void showCluster() {
		// Cluster events can arrive during setupCluster, before the GUI labels exist.
		if (numThreadsLabel == null)
			return;		// Not yet initialised.

		int ns = computeCluster.getOnlineServers();
		int nt = computeCluster.getOnlineThreads();
		numThreadsLabel.setText(nt + " threads on " + ns + (ns == 1? " server" : " servers"));
	}


	// ==================================================================
	// TRACKING CALCULATION PROGRESS
	
	private Calculator.Listener progressListener = new Calculator.Listener() {

		public void configured(Config c) { showConfig(c); }

		public void progress(CompState state, Progress p, Totals stats) {
			showProgress(p);
		}
	    
	    public void statistics(State state, int pass, Totals stats) {
	    	showStats(state, pass, stats);
	    }

		public void finished(ViewData view, BufferedImage image,
							 CompState state, Throwable t) {
			// An error is reported, but the history is still updated with whatever image and state
			// were produced.
			if (t != null)
				reportError(t);
			
	    	// Save the thumbnail image of the completed render and the
	    	// completed state.  This thumbnail is duplicated in the state
	    	// image file, so update everything.
			File hfile = view.getHistoryFile();
			assert(hfile != null);
			// rendered() is called before the history update so the stored entry reflects the
			// finished render.
			view.rendered();
			try {
				historyList.update(view, image, state);
			} catch (Exception e) {
				reportError("History file save failed", e);
			}
			// Tell the display panel that the calculation is finished once the history has been
			// updated.
			fractalPanel.stopCompleted();
		}
	};

	
	/**
     * Set up the display from the given calc config.
     * 
     * @param   c				The calculator config.
     */
	private void showConfig(Config c) {
		String title = c.getTitle();
		imageNameLabel.setText(title == null? " " : title);
		
		int resBits = c.getResBits();
		double resFrac = c.getResFrac();
		// A resolution fraction of Double.MAX_VALUE marks a precision that cannot resolve the view
		// at all.
		boolean resBlown = resFrac == Double.MAX_VALUE;
		boolean resUnder = false;
		Precision l = c.getPrecision().lower();
		// If the next lower precision would already give enough bits, this one is more than
		// needed; resUnder flags that.
		if (l != null)
			resUnder = resBits <= l.getResolution();
		
		physSizeLabel.setText(getSizeText(c));
		numTilesLabel.setText(c.getNumTiles() + " tiles of " + c.getTilePixels() + " pix");
		
		Color resCol = Color.GRAY;
		if (resUnder)
			resCol = new Color(0xd37aff);
		else if (resBlown)
			resCol = new Color(0xff3cc1);
		else if (resFrac >= 1.00)
			resCol = new Color(0xff3a3a);
		else if (resFrac >= 0.90)
			resCol = new Color(0xffa439);
		else if (resFrac >= 0.80)
			resCol = new Color(0xe8de31);
		else
			resCol = new Color(0x60ff60);

		String pName = c.getPrecision().getName();
		String resTxt;
		if (resBlown)
			resTxt = String.format("%s - %d bits - FAIL", pName, Math.round(resBits));
		else {
			int pc = (int) Math.round(resFrac * 100);
			resTxt = String.format("%s - %d bits - %3d%%", pName, Math.round(resBits), pc);
		}
		
		precisionBar.setForeground(resCol);
		// The bar is clamped to 100% even when the fraction exceeds 1; the text still shows the
		// real percentage.
		precisionBar.setValue((int) Math.round(Math.min(resFrac, 1) * 100));
		precisionBar.setString(resTxt);
		// Turn the radius field red when the precision's resolution is fully used up (fraction at
		// or above 1).
		radiusField.setBackground(resFrac < 1.0? Color.WHITE : new Color(0xff3a3a));
    }
	
	
	private String getSizeText(Config c) {
		ViewData view = viewCurrentView();
		ViewData defView = view.getFractal().getDefaultView(view.isJulia());
		// Going through the string form keeps the full fixed-point precision, which a double would
		// lose at deep zooms.
		BigDecimal defRad = new BigDecimal(defView.getRadius().toString());
		BigDecimal fracRad = new BigDecimal(c.getFracRadius().toString());
    	// Pixel radius of the whole default view at this zoom: the zoom ratio (default radius over
    	// view radius) times the image radius in pixels.
    	BigDecimal pixRad = defRad.divide(fracRad, RoundingMode.HALF_EVEN)
    								   .multiply(new BigDecimal(c.getImageRadius()));
		
		// Convert pixels to metres using the screen's dots per metre, giving a physical size on
		// screen.
		BigDecimal metresDiam = pixRad.divide(new BigDecimal(getScreenDpm() * 2), RoundingMode.HALF_EVEN);
		
		BigDecimal sizeVal = metresDiam;
		String sizeUnit = "Metres";
		// Pick the largest unit the size exceeds. The tests go from largest unit to smallest, so
		// the order matters.
		if (metresDiam.compareTo(BD_OUD) > 0) {
			sizeVal = metresDiam.divide(BD_OUD, RoundingMode.HALF_EVEN);
			sizeUnit = "OU";
		}
		else if (metresDiam.compareTo(BD_LIGHT_YEAR) > 0) {
			sizeVal = metresDiam.divide(BD_LIGHT_YEAR, RoundingMode.HALF_EVEN);
			sizeUnit = "LY";
		}
		else if (metresDiam.compareTo(BD_AU) > 0) {
			sizeVal = metresDiam.divide(BD_AU, RoundingMode.HALF_EVEN);
			sizeUnit = "AU";
		}
		else if (metresDiam.compareTo(BD_ONE) < 0) {
			sizeVal = metresDiam.scaleByPowerOfTen(3);
			sizeUnit = "mm";
		}
		
		int trillions = 0;
		// Peel off factors of 10^12 so huge sizes stay readable. For example, 3e27 units becomes
		// 3000 "Trilion² …", with 12 digits removed twice.
		while (sizeVal.compareTo(BD_TRILLION) > 0) {
			sizeVal = sizeVal.scaleByPowerOfTen(-12);
			++trillions;
		}
		if (trillions > 1)
			sizeUnit = "Trilion" + superscript(trillions) + " " + sizeUnit;
		else if (trillions == 1)
			sizeUnit = "Trilion " + sizeUnit;
		
		// The billion and million steps only apply to what is left after the trillion step, so
		// their prefixes stack outward.
		while (sizeVal.compareTo(BD_BILLION) > 0) {
			sizeVal = sizeVal.scaleByPowerOfTen(-9);
			sizeUnit = "Billion " + sizeUnit;
		}

		while (sizeVal.compareTo(BD_MILLION) > 0) {
			sizeVal = sizeVal.scaleByPowerOfTen(-6);
			sizeUnit = "Million " + sizeUnit;
		}

		return String.format("Whole size: %,.0f %s", sizeVal, sizeUnit);
    }
	
	
	/**
     * Update the progress panel with new information about the
     * current rendering.
     * 
     * @param   p				The calculator progress object.
     */
	private void showProgress(Progress p) {
		histogramPanel.progress(p);
		progressPanel.progress(p);
    }
    
    
	/**
     * Update the progress panel with some statistics.
     * 
     * @param	state			Status of the calculation
     * @param	pass			Which progressive pass we're to.
	 *							Zero indicates the full calculation has
	 *							competed. -1 means it hasn't started.
     * @param   stats			Current stats.
     */
    private void showStats(State state, int pass, Totals stats) {
    	double pcnt = stats.getPercentDone();
    	// A finished calculation shows 100% whatever its statistics report.
    	if (state == State.DONE)
    		pcnt = 100;
    	
    	statusLabel.setForeground(state.stateColour);
    	statusLabel.setValue((int) Math.round(pcnt));
    	statusLabel.setString(state.name() + ": " + stats.toString());
    	
    	if (state == State.RUNNING) {
    		long elap = stats.getElapsedTime();
    		// Below 0.01% or in the first 3 seconds the estimate is too noisy to show, and very
    		// small percentages would blow up the division.
    		if (pcnt < 0.01 || elap < 3000)
    			etaLabel.setText(state.name());
    		else {
    			// Extrapolate the total time from the fraction done, then subtract the time
    			// already spent. For example, 60000 ms elapsed at 25% gives 240000 - 60000 =
    			// 180000 ms to go.
    			long ttg = (long) (elap * 100 / pcnt) - elap;
    			long eta = System.currentTimeMillis() + ttg;
    			etaLabel.setText("TTG: " + TimeUtils.describeElapsed(ttg)
    								+ "; ETA: " + Utils.formatTime(eta));
    		}
		}
		
		else if (state == State.DONE) {
    		long elap = stats.getElapsedTime();
    		etaLabel.setText(state.name() + ": " + Utils.formatTime()
    								+ ", " + TimeUtils.describeElapsed(elap));
		}
		
		else
			etaLabel.setText(state.name());
    	etaLabel.setBackground(state.stateColour);
		
		// smallestVal is also used as the palette origin when building or capturing palettes.
		smallestVal = stats.getSmallestValue();
		largestVal = stats.getLargestValue();
		double average = stats.getItsPerValue();
    	palettePanel.fractalUpdated(smallestVal);
		
		String msg;
		// These are the initial "no data" values (smallest at MAX_VALUE, largest at -1), so show
		// nothing until real statistics arrive.
		if (smallestVal == Double.MAX_VALUE || largestVal < 0 || average == 0)
			msg = "";
		else
			msg = String.format("\u2193 %,d; \u25CA %,d; \u2191 %,d", Math.round(smallestVal),
																  Math.round(average),
																  Math.round(largestVal));
		iterationsLabel.setText(msg);
		
    	statsLabel.setText(stats.formatPeriodic());
    }
    
    
    /**
     * Smallest value encountered.
     */
    private double smallestVal = Double.MAX_VALUE;
    
    
    /**
     * Largest value encountered.
     */
    private double largestVal = -1;
    
    
	/**
	 * Render the given integer as a superscript.
	 * 
	 * @param	n				Number to render.
	 * @return					Rendering of that number as a superscript.
	 */
    private static final String superscript(int n) {
    	// Zero needs its own case because the digit loop below would produce an empty string for
    	// it.
    	if (n == 0)
    		return String.valueOf(SUPERSCRIPTS[0]);
    	StringBuilder sb  = new StringBuilder();
    	while (n > 0) {
    		// Digits are produced least significant first, so each one is inserted at the front.
    		// For example, 12 becomes "¹²".
    		sb.insert(0, SUPERSCRIPTS[n % 10]);
    		n /= 10;
    	}
    	return sb.toString();
    }
    

	// ==================================================================
    // ERROR MESSAGES
    
    /**
     * Report the given error to the user.
     * If user mode is false, include a backtrace.
     * 
     * @param	e				The exception to report.
     */
    void reportError(Throwable e) {
    	boolean error = !(e instanceof UserException);
        reportException(e, error);
    }
    
    
    /**
     * Report the given error to the user.
     * If user mode is false, include a backtrace.
     * 
     * @param	msg				Prefix text for the error message.
     * @param	e				The exception to report.
     */
    void reportError(String msg, Throwable e) {
    	boolean error = !(e instanceof UserException);
        reportException(msg, e, error);
    }
    

	/** Useful constant. */
	private static final BigDecimal BD_ONE = new BigDecimal(1);

	/** Useful constant. */
	private static final BigDecimal BD_MILLION = new BigDecimal(1000000);

	/** Useful constant. */
	private static final BigDecimal BD_BILLION = new BigDecimal(1000000000);

	/** Useful constant. */
	private static final BigDecimal BD_TRILLION = new BigDecimal(1000000000000l);

	/** Superscript digits used to render numbers as powers. */
	private static final char[] SUPERSCRIPTS = { 0x2070, 0x00B9, 0x00B2, 0x00B3, 0x2074,
												 0x2075, 0x2076, 0x2077, 0x2078, 0x2079 };


	/** Metres in a AU. */
	private static final BigDecimal BD_AU = new BigDecimal(149597870700l);

	/** Metres in a light year. */
	private static final BigDecimal BD_LIGHT_YEAR = new BigDecimal(9460730472580800l);

	/** Metres in a OU - observable universe. */
	private static final BigDecimal BD_OUD = new BigDecimal(8.8e26);
	
	
	// Render settings for the tiles of a generated map.
	private static final ImageSize MAP_TILE_SIZE = ImageSize.QQHD;
	private static final ProgMode MAP_PROG_MODE = ProgMode.THREE_PASS;
	private static final AaMode MAP_AA_MODE = AaMode.AA_4;
	
	
	private static final long serialVersionUID = 1L;
	
	  
	/**
	 * Maximum number of views kept in the history.
	 */
	private static final int HISTORY_SIZE = 50;
    
    
    /**
     * Our current configured screen resolution.  We pick one up from
     * the display, or as set by the user.
     */
    private final int screenDpi;
    
    
    /**
     * Zoom level for a "zoom in".
     */
    private static final double ZOOM_IN = 0.2;
    
    
    /**
     * Zoom level for a "zoom out".
     */
    private static final double ZOOM_OUT = 1 / ZOOM_IN;
    
    
    /**
     * Zoom scale for each tile we generate in a map.
     */
    private static final double MAP_ZOOM_UNIT = 8.0;
    
    
    /**
     * Warning time for unsaved work -- two minutes. 
     */
    private static final long UNSAVED_WARNING_1 = 2 * 60 * 1000;
    
    
    /**
     * Warning time for unsaved work -- half an hour. 
     */
    private static final long UNSAVED_WARNING_2 = 30 * 60 * 1000;
    
    
    /**
     * Warning time for unsaved work -- four hours. 
     */
    private static final long UNSAVED_WARNING_3 = 4 * 60 * 60 * 1000;
    
    
    // ==================================================================
    // SETTINGS DEFINITION
    
    /**
     * Settings definitions for the application settings.
     */
    private static final SettingDefs.Def[] APP_SETTING_DEFS = new SettingDefs.Def[] {
    				// Checkpoint Interval.
    				new SettingDefs.Def("checkpointInterval", "Checkpoint Interval",
    									SettingDefs.Type.INT,
    									"Interval in minutes to checkpoint calculations at; 0 to disable checkpointing; max 60.",
    									20L, 0L, 60L),
    				// Checkpoint Count.
    				new SettingDefs.Def("checkpointCount", "Checkpoint Count",
    									SettingDefs.Type.INT,
    									"The maximum number of checkpoints to keep; 2 - 100.",
    									10L, 2L, 100L),
                    // Context directories.
    				new SettingDefs.Def("contextDirs", "Context Dirs",
                    					SettingDefs.Type.XDIR_LIST,
                    					"A list of folders of contextual images to load into the context window.", null)
    			};
    		
    /**
     * Settings definitions for the application settings.
     */
    private static final SettingDefs APP_SETTINGS = new SettingDefs(APP_SETTING_DEFS);
    
    
	// ==================================================================
    // UI COMPONENTS
    
	// Menu and toolbar actions.
	private UiAction fileOpen = null;
	private UiAction fileSave = null;
	private UiAction fileExport = null;
	private UiAction fileSession = null;
	private UiAction fileSettings = null;
	private UiAction fileQuit = null;

	private UiAction viewHome = null;
	private UiAction viewBack = null;
	private UiAction viewNext = null;
	private UiAction viewFirst = null;
	private UiAction viewLast = null;
	private UiAction viewIn = null;
	private UiAction viewOut = null;
	private UiAction viewPlay = null;
	private UiAction viewStop = null;
	private UiAction showHistory = null;
	
	private UiAction showTree = null;
	private UiAction showContext = null;
	private UiAction analysePoint = null;
	private UiAction analyseArea = null;
	
	private UiAction palLoad = null;
	private UiAction palCapture = null;
	
	private UiAction generateMap = null;

	private UiAction queueOpen = null;

	private UiAction clusterOpen = null;

	private UiAction showAbout = null;
	private UiAction[] manualActions = null;
	
	// Components we need to be aware of.
	private JLabel etaLabel = null;
	private JPanel controlPanel;
	private JComboBox<Fractal> fractalSpin = null;
	private JToggleSet<RepFunc.Mode> repChooser = null;
	private JRadioSet<Precision.Mode> mathModeSpin = null;
	private JSpinner mathSizeSpin = null;
	private JFloatTextField juliaXField = null;
	private JFloatTextField juliaYField = null;
	private JCheckBox juliaCheck = null;
	private JFloatTextField centreXField = null;
	private JFloatTextField centreYField = null;
	private JFloatTextField radiusField = null;
	private JFloatTextField selectXField = null;
	private JFloatTextField selectYField = null;
	private JFloatTextField selectRField = null;
	private JLabel sessionLabel = null;
	private JLabel imageNameLabel = null;
	private JLabel physSizeLabel = null;
	private JLabel iterationsLabel = null;
	private JLabel numTilesLabel = null;
	private JLabel numThreadsLabel = null;
	
	// The bar showing how much of the precision's resolution is in use.
	private JProgressBar precisionBar = null;
	
	private JNumberTextField itersField = null;
	private JFloatTextField bailoutField = null;
	private JComboBox<ImageSize> sizeSpin = null;
	private JRadioSet<ProgMode> progSpin = null;
	private JRadioSet<AaMode> aaSpin = null;
	private JCheckBox cycleCheck = null;
	private JCheckBox smoothCheck = null;
	private JRadioSet<DisplayPanel.SelColour> selectColSpin = null;
	private JRadioSet<DisplayPanel.SelColour> overlayColSpin = null;
	private JLabel statsLabel = null;
	private JProgressBar statusLabel = null;
	private HeartbeatWidget heartbeatWidget = null;
	private JComboBox<Palette.Type> paletteSpin = null;
	private JNumberTextField palSegField = null;
	private JNumberTextField palShiftField = null;
	
	// The co-ordinates panel, and the version in the control panel
	// which is shown while the co-ords are in the pop-out window.
	private JPanel coOrdsPanel = null;
	private JPanel coOrdsControlPanel = null;
	
	// Co-ordinates pop-out window.
	private CoOrdsWindow coOrdsWindow = null;
	
	// Palette settings UI for the current palette type.
	private PaletteUi paletteSettings = null;
	private JGridPanel paletteSettingsPanel = null;
	
	// The fractal calculation analyser. 
	private Analyser fractalAnalyser;
	
	// The history of views.
	private History historyList;
	
    // Components we need to refer to only occasionally.
	private HistoryWindow historyWindow;
	private ContextWindow contextWindow;
	private PointWindow pointAnalysisWindow;
	private AreaWindow areaAnalysisWindow;
	private QueueWindow queueWindow;
	private SettingsWindow settingsWindow;
	private AboutBox aboutWindow;
	private ImageSize imageSize = null;
	/**
	 * 0 means no image size has been chosen yet; sizeImagePanels then falls back to the panel's
	 * own aspect.
	 */
	private float imageAspect = 0;
	
	// The window we use to display fractals.
	private DisplayPanel fractalPanel = null;
	
	// The histogram panel.
	private HistogramPanel histogramPanel = null;
	
	// The progress history panel.
	private ProgressPanel progressPanel = null;
	
	// The palette browser and editor.
	private PalettePanel palettePanel = null;

	// The work queue.
	private WorkQueue workQueue;

	// The current context database.
	private ContextDb contextDb;
	
    // The session storage area.
    private Session currentSession;

	// The compute cluster.
	private Cluster computeCluster;
    
	// If we're in batch mode, the watcher used to wait for new files.
	private FolderWatcher batchFolderWatcher = null;

	// Run modes as set by the user on the command line.
	private final RunModes runModes;
	
	// The precision with which we display co-ordinates.
	private int uiPrecision = 1;
	
	// Whether we're showing the context at present.
	private boolean showingContext = false;

	private static final FileFilter PNG_FILTER = new FileFilter() {
							public boolean accept(File f) {
								// Only readable regular files ending in ".png" are accepted, so
								// folders and other files in the watch folder are ignored.
								return f.isFile() && f.canRead() && f.getName().endsWith(".png");
							}
	};
	
}
