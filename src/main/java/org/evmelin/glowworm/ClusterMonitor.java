package org.evmelin.glowworm;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

import org.evmelin.swing.app.SwingApp;
import org.evmelin.swing.widget.JGridPanel;

// ########################################################################
// ########################################################################

/**
 * A class implementing a cluster management GUI window.
 */
class ClusterMonitor
    extends SwingApp
{

    // ********************************************************************
    // Construction and Initialisation.
    // ********************************************************************

    /**
     * Create a Cluster management application.
     * 
     * @param	manager			Our owner object.
     * @param	appVer			The version string for the app.
     */
    ClusterMonitor(Cluster manager, String appVer) {
    	super("Cluster", null);
        cluster = manager;

        // Populate the menus.
        makeActions();
        setIconImage(getAppIcon("cluster").getImage());
        setJMenuBar(makeMenuBar());

        // Add all the components to the pane.
        Container pane = getContentPane();
        // makeClusterPanel and makeStatusPanel must run before the updates below, which use
        // clusterPanel and statusLabel.
        pane.add(makeTopPanel(), BorderLayout.NORTH);
        pane.add(makeClusterPanel(), BorderLayout.CENTER);
        pane.add(makeStatusPanel(), BorderLayout.SOUTH);
        
        // Do an initial update of the cluster state.
        clusterConfigured(cluster.getState(), cluster.getCurrentStats());
        List<ServerInfo> servers = cluster.getServers();
        for (ServerInfo server : servers)
        	serverConfigured(server);

        // Set the status line message and size the window.
        String gwVer = Version.getNameVersion();
        statusLabel.setText(gwVer + " / " + appVer);
    	setTitle(appVer + " Cluster Management");
        // Pack first, so centring uses the final window size.
        pack();
        setLocationRelativeTo(null);
    }


    // ********************************************************************
    // User-Interface Construction
    // ********************************************************************

    /**
     * Make the actions that can be performed in the app.  These are
     * shared between the menu bar and toolbar.
     */
    private void makeActions() {
    	fileClose = new AbstractAction("Close") {
			public void actionPerformed(ActionEvent e) {
    			windowClose();
    		}
    	};
    	fileClose.putValue(Action.SMALL_ICON, getToolbarIcon("fileclose"));
    	fileClose.putValue(Action.MNEMONIC_KEY, new Integer('C'));
    	fileClose.putValue(Action.SHORT_DESCRIPTION, "Close this window");
    }
    
    /**
     * Make the application menu bar.
     * 
     * @return        The constructed menu bar.
     */
    private JMenuBar makeMenuBar() {
		JMenuBar menuBar = new JMenuBar();

    	// Create the File menu.
    	JMenu menu = new JMenu("File");
    	menu.setMnemonic(KeyEvent.VK_F);
    	menuBar.add(menu);
    	menu.add(new JMenuItem(fileClose));

		return menuBar;
	}
 	
    /**
     * Make the top panel, containing the toolbar.
     * 
     * @return        The constructed panel.
     */
    private JPanel makeTopPanel() {
    	JGridPanel panel = new JGridPanel();
    	panel.newRow();

    	panel.add(makeToolBar(), 6, true, true);

        return panel;
    }
    
    /**
     * Make the application toolbar.
     * 
     * @return        The constructed tool bar.
     */
    private JToolBar makeToolBar() {
		JToolBar toolBar = new JToolBar();
		// A fixed toolbar keeps the window layout stable.
		toolBar.setFloatable(false);
		
		toolBar.add(fileClose);

		// Glue pushes the server chooser and Add button to the right-hand end.
		toolBar.add(Box.createHorizontalGlue());

		serverChooser = new JComboBox<>();
		// Editable, so a host not yet in the list can be typed. The selected item is then the raw
		// text, or null when empty.
		serverChooser.setEditable(true);
		toolBar.add(serverChooser);

		JButton addButton = new JButton("Add");
		toolBar.add(addButton);
		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				try {
					addNewServer((String) serverChooser.getSelectedItem());
				} catch (ClusterException e) {
					reportException("Failed to add server", e, false);
				}
			}
		});
		
		return toolBar;
	}
    
    /**
     * Add a new server to the cluster.
     * 
     * @param	userName		The new server's host name.
     * @throws	ClusterException		If the host name is invalid.
     */
    private void addNewServer(String userName)
    		throws ClusterException {
		// Trimming before the length check means an all-blank entry is rejected like an empty one.
		if (userName != null)
			userName = userName.trim();
		if (userName == null || userName.length() == 0)
			throw new ClusterException("you must enter a valid host name");

		// If there's a port number after the host name, split it off and
		// decode it.
		String hostName = userName;
		int port = Server.SERVICE_PORT;
		// Only the first colon splits. For example, "node3:8123" gives host "node3" and port 8123,
		// while "node3" alone uses Server.SERVICE_PORT.
		int index = hostName.indexOf(':');
		if (index >= 0) {
			// If there's a port delimiter, it shouldn't
			// be at the start or end of the string.
			if (index == 0)
				throw new ClusterException("missing host name for server: "
										+ hostName);
			if (index == hostName.length() - 1)
				throw new ClusterException("missing port number for server: "
										+ hostName);
			try {
				// valueOf accepts a sign, so "-5" parses and is caught by the check below.
				port = Integer.valueOf(hostName.substring(index + 1));
			} catch (NumberFormatException e) {
				throw new ClusterException("invalid port number for server: "
										+ hostName);
			}
			if (port <= 0)
				throw new ClusterException("invalid port number: " + port);
			hostName = hostName.substring(0, index);
		}

		// Add the user's entry to the combo list, at the top.
		// Then pass the user's entry to the cluster.
		serverChooser.removeItem(userName);
		serverChooser.insertItemAt(userName, 0);
		serverChooser.setSelectedItem(null);
		cluster.addServer(hostName, port, 0);
    }

    /**
     * Make the cluster panel, which holds the cluster and server widgets
     * in a scroller.
     * 
     * @return        The constructed panel.
     */
    private JPanel makeClusterPanel() {
    	JPanel panel = new JPanel();
    	panel.setLayout(new BorderLayout());

    	// Create the cluster panel and its scroller.  Give the scroller
    	// a vertical scrollbar even if it's not required, so it is
    	// always the same width.
    	clusterPanel = new JPanel(new GridBagLayout());
    	JScrollPane scrollpane = new JScrollPane(clusterPanel);
    	scrollpane.setVerticalScrollBarPolicy(
    								JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
    	panel.add(scrollpane, BorderLayout.CENTER);
    	
		// The panel is 4 by 3 inches on screen. At 96 dpi that is 384 by 288 pixels.
		int dpi = getScreenDpi();
    	panel.setPreferredSize(new Dimension(dpi * 4, dpi * 3));

    	return panel;
    }
    
    /**
     * Make the status line panel.  In this case, it is just a simple
     * text message that the app can use.
     * 
     * @return        The constructed panel.
     */
    private JComponent makeStatusPanel() {
    	JGridPanel panel = new JGridPanel();

    	// Create the status line.
    	statusLabel = new JLabel("");
    	statusLabel.setHorizontalAlignment(SwingConstants.CENTER);
    	// 2 px of outer padding, a lowered bevel, then 2 px of inner padding.
    	Border opad = BorderFactory.createEmptyBorder(2, 2, 2, 2);
    	Border ipad = BorderFactory.createEmptyBorder(2, 2, 2, 2);
    	Border bevel = BorderFactory.createBevelBorder(BevelBorder.LOWERED);
    	Border out = BorderFactory.createCompoundBorder(opad, bevel);
    	statusLabel.setBorder(BorderFactory.createCompoundBorder(out, ipad));
    	panel.add(statusLabel, true);

    	return panel;
    }

    
    // ********************************************************************
    // Event Handling
    // ********************************************************************

    /**
     * Open this window and register for cluster events.
     */
    void windowOpen() {
    	// Registering before showing means no update is missed once the window is visible.
    	cluster.addMonitor(clusterMonitor);
        setVisible(true);
    }
    
    /**
     * Close this window.
     */
    private void windowClose() {
        // The window is only hidden. Its monitor stays registered with the cluster.
        setVisible(false);
    }
    
    /**
     * Handler for actions from the per-server widgets.
     */
    private ServerWidget.Handler serverHandler =
    									new ServerWidget.Handler("Add", "Remove") {
    	
		// This is the "Add" action for a server that is offline. It reconnects using the shown
		// host and port.
		@Override
		void clickedOffline(String host, int port) {
			cluster.addServer(host, port, 0);
		}

		@Override
		void clickedOnline(String host, int port) {
			cluster.closeServer(host, port);
		}
    	
    };

	/**
	 * Handler for asynchronous cluster state updates.
	 */
	private Cluster.Monitor clusterMonitor = new Cluster.Monitor() {

		public void clusterState(Cluster.State state) {
			handleClusterState(state);
		}

		public void clusterStats(ClusterStats stats) {
			handleClusterStats(stats);
		}

		// Only a new connection may create a widget, through the outer serverConfigured. The other
		// server events only update a widget that must already exist.
		public void serverConnected(ServerInfo conf) {
			ClusterMonitor.this.serverConfigured(conf);
		}

		public void serverConfigured(ServerInfo conf) {
			serverUpdate(conf);
		}

		public void serverStarted(ServerInfo conf) {
			serverUpdate(conf);
		}

		public void serverStats(String name, int port, ServerStats stats) {
			handleServerStats(name, port, stats);
		}

		public void serverStopped(ServerInfo conf) {
			serverUpdate(conf);
		}

		public void serverClosed(ServerInfo conf, Throwable cause) {
			serverUpdate(conf);
		}
	};


    // *************************************************************************
    // Display Update - Updating the displays with new information.
    // *************************************************************************

    /**
     * Set initial cluster configuration values.  Intended to be used
     * when the monitor is opened.
     * 
     * @param 	state			The cluster state.
     * @param 	stats			Current cluster stats.
     */
    private void clusterConfigured(Cluster.State state, ClusterStats stats) {
    	// Created once, in grid column 0. Server widgets start at column 1.
    	if (clusterWidget == null) {
    		clusterWidget = new ClusterWidget(getScreenDpi());
    		GridBagConstraints lc = new GridBagConstraints();
            lc.gridx = 0;
            lc.gridy = 0;
            lc.fill = GridBagConstraints.NONE;
            lc.weightx = 1;
            clusterPanel.add(clusterWidget, lc);
    	}
    	
    	clusterWidget.setState(state);
    	clusterWidget.setStats(stats);
    	revalidate();
    }
    
	/**
     * Set initial configuration values for a server.  Intended to be
     * used when the monitor is opened.
     * 
     * @param	conf		The new server's configuration.
     */
    private void serverConfigured(ServerInfo conf) {
    	String host = conf.getName();
    	int port = conf.getPort();
    	// The key has the form "host:port", for example "node3:8123". It must be built the same
    	// way in serverUpdate, handleServerStats and removeServer.
    	String key = host + ':' + port;
    	ServerWidget sw = serverWidgets.get(key);
    	if (sw == null) {
    		// This is computed before the put, so the first server goes in column 1, next to the
    		// cluster widget.
    		int index = serverWidgets.size() + 1;
    		sw = new ServerWidget(serverHandler, getScreenDpi());
    		serverWidgets.put(key, sw);
    		GridBagConstraints lc = new GridBagConstraints();
            lc.gridx = index;
            lc.gridy = 0;
            lc.fill = GridBagConstraints.NONE;
            lc.weightx = 1;
            clusterPanel.add(sw, lc);
    	}
    	
    	sw.setConf(conf);
    	sw.setStats(conf.getCurrentStats());
    	revalidate();
    }

    /**
     * The cluster state has changed.
     * 
     * @param 	state			The new cluster state.
     */
    private void handleClusterState(Cluster.State state) {
    	// This relies on the constructor having already called clusterConfigured.
    	assert(clusterWidget != null);
    	clusterWidget.setState(state);
    }
    
    /**
     * Cluster stats have been updated.
     * 
     * @param	stats			Updated cluster stats.
     */
    private void handleClusterStats(ClusterStats stats) {
    	assert(clusterWidget != null);
    	clusterWidget.setStats(stats);
    }

    /**
     * There's an update to a server's state.
     * 
     * @param	conf		Its updated configuration.
     */
    private void serverUpdate(ServerInfo conf) {
    	String host = conf.getName();
    	int port = conf.getPort();
    	ServerWidget sw = serverWidgets.get(host + ':' + port);
    	// This relies on serverConnected having created this server's widget first.
    	assert(sw != null);
    	sw.setConf(conf);
    }
    
    /**
     * Server stats have been updated.
     * 
     * @param	host			Server host name.
     * @param	port			Server port number.
     * @param	stats			Updated server stats.
     */
    private void handleServerStats(String host, int port, ServerStats stats) {
    	ServerWidget sw = serverWidgets.get(host + ':' + port);
    	assert(sw != null);
    	sw.setStats(stats);
    }
    
    /**
     * Remove the given server from the displays.  It should already
     * be disconnected from the server.
     * 
     * @param 	host			The server host name.
     * @param 	port			The server port number.
     */
    private void removeServer(String host, int port) {
    	String key = host + ':' + port;
    	ServerWidget sw = serverWidgets.get(key);
    	assert(sw != null);
    	// Only the widget is taken off the panel. The layout is then redone.
    	clusterPanel.remove(sw);
    	revalidate();
    }

    
    // ********************************************************************
    // Private Data
    // ********************************************************************

    // Our serial version UID; reduce compiler warnings.
    private static final long serialVersionUID = -8860138748441090152L;
    
    // Our owner object.
    private Cluster cluster;
    
    // App commands that can be executed.
    private Action fileClose = null;
    
    // Combo box for selecting or entering servers.
    private JComboBox<String> serverChooser;
    
    // The panel holding the cluster info.
    private JPanel clusterPanel;
    
    // The status line.
    private JLabel statusLabel = null;
    
    // The widget that shows the cluster info.
    private ClusterWidget clusterWidget = null;
    
    // Maps "host:port" to the widget that shows that server's info.
    private HashMap<String, ServerWidget> serverWidgets =
    									new HashMap<String, ServerWidget>();

}
