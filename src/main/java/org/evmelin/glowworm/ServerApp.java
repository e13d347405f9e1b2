package org.evmelin.glowworm;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

import org.evmelin.swing.app.SwingApp;
import org.evmelin.swing.widget.JGridPanel;

/**
 * This class implements the client-server server application.
 */
public class ServerApp
	extends SwingApp
{

	// ******************************************************************** //
	// Constructor.
	// ******************************************************************** //
	
	/**
	 * Create an instance of the client-server server application.
	 * 
	 * @param	appVer		The application name/version.
	 * @param	port		Port # on which to accept connections.
	 */
	public ServerApp(String appVer, int port) {
		// The title given here is replaced by setTitle further down, once the application version
		// is known.
		super("Server", null);
		
		// Create the actions.
		makeActions();
		
        // Add our icon to the window.
		setIconImage(getAppIcon("server").getImage());

		// Set up the menu bar. 
		setJMenuBar(makeMenuBar());

		// Add the interactive elements.
		Container pane = getContentPane();
		// The panels are built before the server is created. The monitor callbacks write to
		// serverWidget and the version text goes into statusLabel, and both are created inside
		// these calls.
		pane.add(makeTopPanel(), BorderLayout.NORTH);
		pane.add(makeClusterPanel(), BorderLayout.CENTER);
		pane.add(makeStatusPanel(), BorderLayout.SOUTH);
		// Closing the window does nothing by itself. The window listener routes it to serverQuit,
		// so the user is asked first, and choosing No leaves the window open.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(windowListener);

		try {
			// If the server can't be created, the process exits here, so no code below ever runs
			// with a null server.
			server = new Server(appVer, port);
		} catch (ClusterException e) {
			reportException("Can't create a server on the local machine", e);
			System.exit(0);
		}
		
		// Add the monitor, to catch state changes.
		server.addMonitor(serverMonitor);

		String gwVer = Version.getNameVersion();
		statusLabel.setText(gwVer + " / " + appVer);
		setTitle(appVer + " Server");
		
        // Pack runs after all panels and the status text are in place, so the window is sized to
        // fit them. A null location centres it on the screen.
        pack();
        setLocationRelativeTo(null);
        setVisible(true);
	}

	
	// ******************************************************************** //
	// Actions.
	// ******************************************************************** //
	
	/**
	 * Create the actions.
	 */
	private void makeActions() {
	    // Each action is shared by its menu item and its tool bar button, so its name, icon,
	    // mnemonic and tooltip are set once here.
	    fileDisconnect = new AbstractAction("Disconnect") {
            public void actionPerformed(ActionEvent e) { serverDisconnect(); }
	    };
        fileDisconnect.putValue(Action.SMALL_ICON, getToolbarIcon("disconnect"));
        fileDisconnect.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_D);
        fileDisconnect.putValue(Action.SHORT_DESCRIPTION, "Disconnect from the client");
        
	    fileQuit = new AbstractAction("Quit") {
            public void actionPerformed(ActionEvent e) { serverQuit(); }
	    };
		fileQuit.putValue(Action.SMALL_ICON, getToolbarIcon("exit"));
		fileQuit.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_Q);
		fileQuit.putValue(Action.SHORT_DESCRIPTION, "Quit this application");

	    injectError = new AbstractAction("Inject Error") {
            public void actionPerformed(ActionEvent e) { injectError(); }
	    };
		injectError.putValue(Action.SMALL_ICON, getToolbarIcon("error"));
		injectError.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_E);
		injectError.putValue(Action.SHORT_DESCRIPTION, "Inject an error");
	}
	
	
	// ******************************************************************** //
	// Menus.
	// ******************************************************************** //

	/** 
	 * Create and return the application's menu bar.
	 */
	private JMenuBar makeMenuBar() {

		JMenuBar menuBar;
		JMenu menu;

		menuBar = new JMenuBar();
		
		// File menu.
		menu = new JMenu("File");
		menu.setMnemonic(KeyEvent.VK_F);
		menuBar.add(menu);
		menu.add(new JMenuItem(fileDisconnect));
		menu.add(new JMenuItem(fileQuit));
		
		// Debug menu.
		menu = new JMenu("Debug");
		menu.setMnemonic(KeyEvent.VK_D);
		menuBar.add(menu);
		menu.add(new JMenuItem(injectError));
		
		return menuBar;
	}


	// ******************************************************************** //
    // GUI Elements.
    // ******************************************************************** //

    /**
     * Create the top panel holding the tool bar.
     * 
     * @return			The panel.
     */
    private JPanel makeTopPanel() {
        final JGridPanel panel = new JGridPanel();
        
        panel.newRow();
        panel.add(makeToolBar(),
                6, true, true);
        
        return panel;
    }
    
    
    /** 
     * Create and return the application's tool bar.
     */
    private JToolBar makeToolBar() {
        JToolBar thisToolBar = new JToolBar();
        // A fixed tool bar can't be dragged out of the top panel.
        thisToolBar.setFloatable(false);
        thisToolBar.add(fileDisconnect);
        thisToolBar.add(fileQuit);
        thisToolBar.addSeparator();
        thisToolBar.add(injectError);
        return thisToolBar;
    }
    

	/**
	 * Create the panel showing the cluster server.
	 * 
	 * @return			The panel.
	 */
	private JPanel makeClusterPanel() {
		final JPanel panel = new JPanel();
		
		panel.setLayout(new BoxLayout(panel, BoxLayout.LINE_AXIS));

		// The padding scales with screen resolution. For example, at 96 dpi the padding is 96 / 16
		// = 6 pixels on each side.
		final int dpi = getScreenDpi();
        final int pad = dpi / 16;
        final Border ipad = BorderFactory.createEmptyBorder(pad, pad, pad, pad);
        panel.setBorder(ipad);
		
		serverWidget = new ServerWidget(null, dpi);
        panel.add(serverWidget);
		
		return panel;
	}
    
    
	/**
	 * Create the panel showing the status banner.
	 * 
	 * @return			The panel.
	 */
	private JComponent makeStatusPanel() {
		final JGridPanel panel = new JGridPanel();
		
		// This starts empty and gets the version text in the constructor once the server exists.
		statusLabel = new JLabel("");
		statusLabel.setHorizontalAlignment(SwingConstants.CENTER);
		
        // From the outside in: a 2-pixel gap, a lowered bevel, then a 2-pixel gap between the
        // bevel and the text.
        final Border opad = BorderFactory.createEmptyBorder(2, 2, 2, 2);
        final Border ipad = BorderFactory.createEmptyBorder(2, 2, 2, 2);
        final Border bevel = BorderFactory.createBevelBorder(BevelBorder.LOWERED);
        final Border out = BorderFactory.createCompoundBorder(opad, bevel);
		statusLabel.setBorder(BorderFactory.createCompoundBorder(out, ipad));
		
		panel.add(statusLabel, true);
		
		return panel;
	}

	
	// ******************************************************************** //
	// User Operations.
	// ******************************************************************** //

	/**
	 * Disconnect from the client.
	 */
	public void serverDisconnect() {
		// With no client connected, the check passes without asking.
		if (!checkShutdownOk("Disconnect From Client?", "disconnect"))
			return;
		
		server.disconnect();
	}
	
	
	/**
	 * Shut down our server completely.
	 */
	public void serverQuit() {
		if (!checkShutdownOk("Shut Down Server?", "close this server"))
			return;
		// The monitor is detached first, so no further callbacks reach the widget while the server
		// shuts down.
		server.removeMonitor(serverMonitor);
		server.disconnect();
		System.exit(0);
	}
	
	
    /**
     * Listener for the main window.  We use this to catch the window
     * being closed, and route it to the quit operation.
     */
    private WindowListener windowListener = new WindowListener() {
		public void windowClosing(WindowEvent evt) { serverQuit(); }
        public void windowOpened(WindowEvent e) { }
        public void windowClosed(WindowEvent e) { }
        public void windowIconified(WindowEvent e) { }
        public void windowDeiconified(WindowEvent e) { }
        public void windowActivated(WindowEvent e) { }
        public void windowDeactivated(WindowEvent e) { }
	};
	
	
	/**
	 * Check if it's OK to shut down the server.
	 */
	private boolean checkShutdownOk(String title, String action) {
		// With no client online there is nothing to lose, so no confirmation is asked.
		if (!server.isConnected())
			// Client not online.
			return true;
		
		String msg;
		if (server.isRunning())
			msg = "A computation is running: ";
		else
			msg = "A client is connected: ";
		msg += "are you sure you want to " + action + "?";
		
		final int ret = JOptionPane.showConfirmDialog(this, msg,
													  title,
													  JOptionPane.YES_NO_OPTION,
													  JOptionPane.WARNING_MESSAGE);
		// OK_OPTION has the same value as YES_OPTION, so this accepts Yes. No, or closing the
		// dialog, gives false.
		if (ret == JOptionPane.OK_OPTION)
			return true;
		else
			return false;
	}
	
	
	/**
	 * Inject an error into the server.
	 */
	private void injectError() {
		server.injectError();
	}
	
	
	// ******************************************************************** //
	// Monitor.
	// ******************************************************************** //

	/**
	 * This monitor is called to monitor the server and update this
	 * window.
	 */
	private Server.Monitor serverMonitor = new Server.Monitor() {
	
		/**
		 * We've been created for the first time.
		 * 
		 * @param  conf			Information on the server.
		 */
		public void initialised(ServerInfo conf) {
			// Every state callback hands over the whole ServerInfo, and the widget is simply given
			// the latest one. Only serverStats is different, since it updates the statistics
			// alone.
			serverWidget.setConf(conf);
		}

		/**
		 * Our client has connected.
		 * 
		 * @param  conf			Information on the server.
		 */
		public void clientConnected(ServerInfo conf) {
			serverWidget.setConf(conf);
		}
	
		/**
		 * The client is being configured.
		 * 
		 * @param  conf			Information on the server.
		 */
		public void configured(ServerInfo conf) {
			serverWidget.setConf(conf);
		}
	
		/**
		 * The server has been started.
		 * 
		 * @param  conf			Information on the server.
		 */
		public void started(ServerInfo conf) {
			serverWidget.setConf(conf);
		}
		
		/**
		 * The server's stats have been updated.
		 * 
		 * @param  stats		New stats.
		 */
		public void serverStats(ServerStats stats) {
			serverWidget.setStats(stats);
		}
	
		/**
		 * The server has been stopped.
		 * 
		 * @param  conf			Information on the server.
		 */
		public void stopped(ServerInfo conf) {
			serverWidget.setConf(conf);
		}
	
		/**
		 * Our client has disconnected.
		 * 
		 * @param  conf			Information on the server.
		 */
		public void clientDisconnected(ServerInfo conf) {
			serverWidget.setConf(conf);
		}
	
		/**
		 * The connection has been closed.
		 * 
         * @param	conf   		Information on the server.
		 */
		public void closed(ServerInfo conf) {
			serverWidget.setConf(conf);
		}
	
	};
	
	
	// ******************************************************************** //
	// Class Data.
	// ******************************************************************** //
	
	// Serial version for serialization.
	private static final long serialVersionUID = -8860138748441090152L;
	
	// The server we're wrapping.
	private Server server;

	// Actions.
	private Action fileDisconnect = null;
	private Action fileQuit = null;
    private Action injectError = null;
    
    // The connection status panel.
	private ServerWidget serverWidget;
    
	// Status banner.
	private JLabel statusLabel = null;
    
}
