package org.evmelin.glowworm;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

import org.evmelin.swing.widget.HeartbeatWidget;
import org.evmelin.swing.widget.JGridPanel;
import org.evmelin.utils.TimeUtils;

/**
 * One of the servers widget in the display.
 */
class ServerWidget
	extends JGridPanel
{

	/**
	 * Create this server widget.
	 * 
	 * @param	handler		Handler to be invoked when add/remove is clicked.
	 * 						If null we don't draw the add/remove button.
	 * @param	scrDpi		Screen resolution.
	 */
	ServerWidget(Handler handler, int scrDpi) {
		// The handler must be stored before buildGui, which decides from it whether to create the
		// add/remove button.
		buttonHandler = handler;
		screenDpi = scrDpi;
		
		buildGui();
	}
	
	
	/**
	 * Build the GUI for the server display.
	 */
	private void buildGui() {
		// Figure out a padding size.
		int pad = screenDpi / 24 * 3;
    	// The outer padding is three times the inner panels' padding. Integer division happens
    	// first, so 96 dpi gives 4 * 3 = 12 pixels, and anything below 24 dpi gives no padding at
    	// all.
    	setBorder(new EmptyBorder(pad, pad, pad, pad));
		
    	// These placeholder texts give the labels a sensible size until setConf and setStats fill
    	// in real values.
    	nameLabel = new JLabel("<not configured>");
    	nameLabel.setHorizontalAlignment(JLabel.CENTER);
    	scaleText(nameLabel, 1.4f, true);
    	add(nameLabel, true);
    	newRow();
    	
    	cpusLabel = new JLabel("__ CPUs / __ threads");
    	cpusLabel.setHorizontalAlignment(JLabel.CENTER);
    	scaleText(cpusLabel, 1.2f, false);
    	add(cpusLabel, true);
    	newRow();
    	
    	curStatsPanel = new CurrentPanel("Now:", true);
    	add(curStatsPanel, true);
    	newRow();
    	
    	heartbeatWidget = new HeartbeatWidget(Server.STATS_INTERVAL);
    	add(heartbeatWidget, false);
    	newRow();

    	totStatsPanel = new OverallPanel("Overall:", false);
    	add(totStatsPanel, true);
    	newRow();
   	
    	messageLabel = new JLabel("<not configured>");
    	messageLabel.setHorizontalAlignment(JLabel.LEFT);
    	scaleText(messageLabel, 1.1f, true);
    	add(messageLabel, true);

    	// The button exists only when a handler was given. Every later use of addRemButton checks
    	// it for null for that reason.
    	if (buttonHandler != null) {
    		newRow();

    		addRemButton = new JButton(buttonHandler.offlineState);
    		scaleText(addRemButton, 1.3f, false);
    		add(addRemButton, true);
    		addRemButton.addActionListener(new ActionListener() {
    			public void actionPerformed(ActionEvent event) {
    	            // Clicks before setConf has supplied a server are ignored.
    	            if (serverConf == null || buttonHandler == null)
    	                return;
    	            // PENDING, ONLINE and RUNNING report clickedOnline, while OFFLINE and FAILED
    	            // report clickedOffline. START matches no case, and setState disables the
    	            // button in that state anyway.
    	            switch (serverState) {
    	            case PENDING:
    	            case ONLINE:
    	            case RUNNING:
    	                buttonHandler.clickedOnline(serverConf.getName(),
    	                							serverConf.getPort());
    	                break;
    	            case OFFLINE:
    	            case FAILED:
    	                buttonHandler.clickedOffline(serverConf.getName(),
    	                							 serverConf.getPort());
    	                break;
    	            }
    			}
    		});
    	}

    	// The preferred size follows the message label's scaled font, so it grows with the
    	// screen's font size. A 12 point base scaled by 1.1 gives 13, so the size is 234 x 390.
    	int fh = messageLabel.getFont().getSize();
    	setPreferredSize(new Dimension(fh * 18, fh * 30));
	}

	
    /**
     * Set the configuration of the server which this widget displays.
     * 
     * @param	conf		The new server configuration.  Must never be null.
     */
    void setConf(ServerInfo conf) {
    	// The configuration is stored before setState, so the click listener always finds the
    	// server that matches the state shown.
    	serverConf = conf;
    	
    	nameLabel.setText(conf.getName() + " : " + conf.getPort());
    	setState(conf.getState(), conf.getError());
    }
    
    
    /**
     * Set the server's state.
     * 
     * @param	state		The new state of the server.
     * @param	cause		If the state is FAILED, the cause of the
     * 						failure.  Otherwise this parameter is ignored.
     */
    private void setState(ServerInfo.State state, Throwable cause) {
    	// The state is kept so the button listener can choose which callback to report.
    	serverState = state;
    	
    	switch (state)
    	{
    	case START:
    		messageLabel.setText(" ");
    		if (addRemButton != null) {
    			// START uses a fixed "Offline" caption rather than the handler's text, and the
    			// button stays disabled.
    			addRemButton.setText("Offline");
    			addRemButton.setEnabled(false);
    		}
    		bgCol = BG_COL_START;
    		heartbeatWidget.stop();
			break;

    	case PENDING:
    		messageLabel.setText(" ");
    		if (addRemButton != null) {
    			addRemButton.setText(buttonHandler.offlineState);
    			addRemButton.setEnabled(true);
    		}
    		bgCol = BG_COL_PENDING;
    		heartbeatWidget.stop();
			break;
    		
    	case ONLINE:
    		messageLabel.setText(" ");
    		if (addRemButton != null) {
    			addRemButton.setText(buttonHandler.onlineState);
    			addRemButton.setEnabled(true);
    		}
    		bgCol = BG_COL_ONLINE;
    		heartbeatWidget.stop();
			break;
    		
    	case RUNNING:
    		messageLabel.setText(" ");
    		if (addRemButton != null) {
    			addRemButton.setText(buttonHandler.onlineState);
    			addRemButton.setEnabled(true);
    		}
    		bgCol = BG_COL_RUNNING;
    		heartbeatWidget.start();
			break;
    		
    	case OFFLINE:
    		messageLabel.setText("Offline");
    		if (addRemButton != null) {
    			addRemButton.setText(buttonHandler.offlineState);
    			addRemButton.setEnabled(true);
    		}
    		bgCol = BG_COL_OFFLINE;
    		heartbeatWidget.stop();
			break;
    		
    	case FAILED:
    		// The FAILED text combines the exception's simple class name with its message. A null
    		// cause shows "Unknown error" instead.
    		String msg;
    		if (cause == null)
    			msg = "Unknown error";
    		else
    			msg = cause.getClass().getSimpleName() + ": " + cause.getMessage();
    		messageLabel.setText(msg);
    		if (addRemButton != null) {
    			addRemButton.setText(buttonHandler.offlineState);
    			addRemButton.setEnabled(true);
    		}
    		bgCol = BG_COL_FAILED;
    		heartbeatWidget.stop();
			break;
    	}
    	
   		// The background colour is only read in paintComponent, so a repaint is needed for a
   		// colour change to appear.
   		repaint();
    }
    
    
    /**
     * Show a set of server stats.
     *  
     * @param	stats	The set of stats to display.  Ignored if null.
     */
    void setStats(ServerStats stats) {
		// A null set of stats leaves every label showing the previous values.
		if (stats == null)
			return;
    	
		long numCpus = stats.getNumCpus();
		long numThreads = stats.getNumThreads();
		cpusLabel.setText(numCpus + " CPUs / " + numThreads + " threads");

		curStatsPanel.showStats(stats);
		// The heartbeat is poked once for each stats update received.
		heartbeatWidget.poke();
		totStatsPanel.showStats(stats);
		
    	repaint();
    }
    
    
	/**
	 * Paint the display.
	 */
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		
		// At 96 dpi, pad is 4 and arc is 16. The rounded rectangle is inset by pad on every side,
		// inside the 3 * pad empty border set in buildGui.
		int pad = screenDpi / 24;
		int arc = screenDpi / 6;
		
		// Draw the background.
		int width = getWidth() - (pad * 2);
		int height = getHeight() - (pad * 2);
		Graphics2D graphics = (Graphics2D) g;
		graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
								  RenderingHints.VALUE_ANTIALIAS_ON);

		graphics.setColor(bgCol);
		// Subtracting 1 keeps the right and bottom edges inside the inset area.
		graphics.fillRoundRect(pad, pad, width - 1, height - 1, arc, arc);
		
		graphics.setColor(BORDER_COL);
		// The stroke width equals the inset, so half of the border line falls in the pad margin
		// and is not clipped.
		graphics.setStroke(new BasicStroke((float) pad));
		graphics.drawRoundRect(pad, pad, width - 1, height - 1, arc, arc);
	}

	
	/**
	 * Scale the text point size in the given component to the given scale.
	 * 
	 * @param	lab		The component to be scaled.
	 * @param	factor	The scale factor to apply.
	 * @param	bold	True to make the font bold.
	 */
	private void scaleText(JComponent lab, float factor, boolean bold) {
		Font f = lab.getFont();
		// The new size is truncated, so 12 * 1.1 = 13.2 becomes 13 points.
		int size = (int) (f.getSize() * factor);
		// Passing false keeps the font's existing style rather than forcing it to plain.
		int style = bold ? Font.BOLD : f.getStyle();
		f = new Font(f.getName(), style, size);
		lab.setFont(f);
	}
	
	
	/**
	 * Add a field to a panel.
	 * 
	 * @param	panel		The panel to add to.
	 * @param	defaultText	Default text for the field.
	 * @param	textSize	Size to display the text.
	 * @param	bold		True to make the text bold.
	 * @return				The text field created and added.
	 */
	private JLabel addField(JGridPanel panel, String defaultText, float textSize,
							boolean bold)
	{
		// A new row starts before each label, so every field added this way sits on its own line.
		panel.newRow();
		
		JLabel lab = new JLabel(defaultText);
		lab.setHorizontalAlignment(JLabel.RIGHT);
		scaleText(lab, textSize, bold);
    	panel.add(lab, true);
    	
    	return lab;
	}
	
	
    /**
     * Panel to display the current stats of a server.
     */
    private final class CurrentPanel extends JGridPanel {

    	/**
    	 * Create a new CurrentPanel.
    	 * 
    	 * @param	title		Title for the panel, e.g. "Now:".
    	 * @param	periodic	True if the combo panel is displaying stats
    	 * 						periodically obtained from the server, as opposed
    	 * 						to persistent totals obtained from it.
    	 */
    	private CurrentPanel(String title, boolean periodic) {
    		this.periodic = periodic;
    		
    		buildGui();
       		// The title can only be set after buildGui, because titleLabel is created there.
       		titleLabel.setText(title);
    	}
    
    	
    	/**
    	 * Build the GUI for the panel.
    	 */
    	private void buildGui() {
    		// The panel is not opaque, so the parent's state-coloured rounded background shows
    		// through.
    		setOpaque(false);
    		
    		// Figure out a padding size.
    		int pad = screenDpi / 24;
    		setBorder(new EmptyBorder(pad, pad, pad, pad));
    		
    		titleLabel = addField(this, "<>", 1.1f, true);
    		itemsLabel = addField(this, "__ done, ___ avg", 1.2f, false);
    		flopsLabel = addField(this, "__.__ GFLOPS", 1.2f, false);
    		effLabel = addField(this, "___._% efficient", 1.2f, false);
    		queueLabel = addField(this, "___ Rq, ___ Q, ___ R", 1.2f, false);
    	}

    	
        /**
         * Show a set of server stats.
         *  
         * @param	stats	The set of stats to display.
         */
        private void showStats(ServerStats stats) {
        	long num = stats.getRollingItemsDone();
        	long avg = stats.getRollingAvgItemTime();
        	// An average of zero shows a placeholder rather than a described elapsed time.
        	String it = (avg == 0) ? "____" : TimeUtils.describeElapsed(avg); 
        	itemsLabel.setText(String.format("%,d done, %s avg", num, it));
        
        	double flops = stats.getRollingAvgFlopsScore(false);
        	flopsLabel.setText(Counter.getFlopsString(flops));

        	// Efficiency comes as a fraction, so 0.875 is shown as "87.5% efficient".
        	double eff = stats.getRollingAvgEfficiency() * 100.0;
        	effLabel.setText(String.format("%,.1f%% efficient", eff));
        	
    		double q = stats.getRollingAvgQueued();
    		double a = stats.getRollingAvgActive();
    		double r = stats.getRollingAvgRequested();
    		// When both queued and active are negative, there is no queue data yet. The label
    		// order Rq, Q, R maps to requested, queued and active.
    		if (q < 0 && a < 0)
    			queueLabel.setText(String.format("___ Rq, ___ Q, ___ R"));
    		else if (periodic)
    			queueLabel.setText(String.format("%d Rq, %d Q, %d R",
				    							 (int) r, (int) q, (int) a));
    		else
    			queueLabel.setText(String.format("%.1f Rq, %.1f Q, %.1f R",
    											 r, q, a));
        }

        
    	/** The serial UID of this class. */
    	private static final long serialVersionUID = -5342639176274749061L;

    	/** True if this panel is showing periodic data, as opposed to
    	 * persistant totals. */
    	private final boolean periodic;

    	/** Label displaying the title for the panel. */
    	private JLabel titleLabel;

    	/** Label displaying the recent items done and so on. */
    	private JLabel itemsLabel;

    	/** Label displaying the recent performance in flops. */
    	private JLabel flopsLabel;

    	/** Label displaying the recent efficiency of the server. */
    	private JLabel effLabel;
    	
    	/** Label displaying the current queue lengths. */
    	private JLabel queueLabel;
    	
    }

	
    /**
     * Panel to display the performance statistics of a server.
     */
    private final class OverallPanel extends JGridPanel {

		/**
		 * Create a new OverallPanel.
		 * 
		 * @param	title		Title for the panel, e.g. "Now:".
		 * @param	periodic	True if the combo panel is displaying stats
		 * 						periodically obtained from the server, as opposed
		 * 						to persistent totals obtained from it.
		 */
		private OverallPanel(String title, boolean periodic) {
			// This widget builds this panel with periodic false, so its queue averages show one
			// decimal place.
			this.periodic = periodic;
			
			buildGui();
			titleLabel.setText(title);
		}
		
		
		/**
		 * Build the GUI for the panel.
		 */
		private void buildGui() {
			setOpaque(false);
			
			// Figure out a padding size.
			int pad = screenDpi / 24;
			setBorder(new EmptyBorder(pad, pad, pad, pad));
			
			titleLabel = addField(this, "<>", 1.1f, true);
			timeLabel = addField(this, "__ elap, ___ comp", 1.2f, false);
			itemsLabel = addField(this, "__ done, ___ avg", 1.2f, false);
			flopsLabel = addField(this, "__.__ GFLOPS", 1.2f, false);
			effLabel = addField(this, "___._% efficient", 1.2f, false);
			threadsLabel = addField(this, "___ threads avg", 1.2f, false);
			queueLabel = addField(this, "___ Rq, ___ Q, ___ R", 1.2f, false);
		}

		
		/**
		 * Show a set of server stats.
		 *  
		 * @param	stats	The set of stats to display.
		 */
		private void showStats(ServerStats stats) {
			// The overall panel shows the wall-clock time and the compute time side by side.
			String et = TimeUtils.describeElapsed(stats.getWallclockTime());
			String ct = TimeUtils.describeElapsed(stats.getComputeTime());
			timeLabel.setText(String.format("%s elap, %s comp", et, ct));
		
			long num = stats.getItemsDone();
			long avg = stats.getAvgItemTime();
			// As in the current panel, an average of zero shows the placeholder.
			String it = (avg == 0) ? "____" : TimeUtils.describeElapsed(avg); 
			itemsLabel.setText(String.format("%,d done, %s avg", num, it));
        
			double flops = stats.getFlopsScore(false);
			flopsLabel.setText(Counter.getFlopsString(flops));

			double eff = stats.getEfficiency() * 100.0;
			effLabel.setText(String.format("%,.1f%% efficient", eff));

			double avgThreads = stats.getAvgThreads();
			threadsLabel.setText(String.format("%.1f threads avg", avgThreads));
        	
			double q = stats.getAvgQueued();
			double a = stats.getAvgActive();
			double r = stats.getAvgRequested();
			// Negative queued and active averages mean no data, and the placeholder text is shown.
			if (q < 0 && a < 0)
				queueLabel.setText(String.format("___ Rq, ___ Q, ___ R"));
			else if (periodic)
				queueLabel.setText(String.format("%d Rq, %d Q, %d R",
												 (int) r, (int) q, (int) a));
			else
				queueLabel.setText(String.format("%.1f Rq, %.1f Q, %.1f R",
											 	 r, q, a));
		}
		
		
		/** The serial UID of this class. */
		private static final long serialVersionUID = -5342639176274749061L;

		/** True if this panel is showing periodic data, as opposed to
		 * persistant totals. */
		private final boolean periodic;

		/** Label displaying the title for the panel. */
		private JLabel titleLabel;

   	/** Label displaying the elapsed and compute time. */
		private JLabel timeLabel;

		/** Label displaying the recent items done and so on. */
		private JLabel itemsLabel;

		/** Label displaying the recent performance in flops. */
		private JLabel flopsLabel;

		/** Label displaying the recent efficiency of the server. */
		private JLabel effLabel;

		/** Label displaying the average number of threads. */
		private JLabel threadsLabel;

		/** Label displaying the current queue lengths. */
		private JLabel queueLabel;

	}

	
    /**
     * Handler abstract class for ServerWidget button callbacks.
     */
    static abstract class Handler {
    	/**
    	 * Create a new server panel list handler.
    	 * 
    	 * @param	offlineState	What we say when the server is offline.
    	 * @param	onlineState		What we say when the server is online.
    	 */
    	Handler(String offlineState, String onlineState) {
    		// These strings become the button caption, offline or online according to the server
    		// state.
    		this.offlineState = offlineState;
    		this.onlineState = onlineState;
    	}
    	
    	/**
    	 * Callback invoked when the user left-clicks on the online button 
    	 * of a remote worker panel.
    	 * 
    	 * @param	name			Name of the remoter worker to be logged out.
    	 * @param	port			Port of the remoter worker session to log out.
    	 */
    	abstract void clickedOnline(String name, int port);
    	
    	/**
    	 * Callback invoked when the user left-clicks on the offline button 
    	 * of a remote worker panel.
    	 * 
    	 * @param	name			Name of the remoter worker to be logged in.
    	 * @param	port			Port of the remoter worker session to log in.
    	 */
    	abstract void clickedOffline(String name, int port);
    	
    	
    	/** What we say when the worker is offline. */
    	private final String offlineState;

    	/** What we say when the worker is online. */
    	private final String onlineState;
    }
    
    
	/** The serial UID of this class. */
	private static final long serialVersionUID = 4638293715434221507L;

	/** The border colour. */
	private static final Color BORDER_COL = new Color(0x8900D8);
	
	/** Server in START state background. */
	private static final Color BG_COL_START = new Color(0xC0C0C0);
	
	/** Server in PENDING state background. */
	private static final Color BG_COL_PENDING = new Color(0xFF8000);
	
	/** Server in ONLINE state background. */
	private static final Color BG_COL_ONLINE = new Color(0xC3FF9B);
	
	/** Server in RUNNING state background. */
	private static final Color BG_COL_RUNNING = new Color(0xB5F9FF);
	
	/** Server in OFFLINE state background. */
	private static final Color BG_COL_OFFLINE = new Color(0xC0C0C0);
	
	/** Server in FAILED state background. */
	private static final Color BG_COL_FAILED = new Color(0xFF0000);

	
	/** Handler to be invoked when add/remove is clicked.  If
	 * null we don't draw the add/remove button. */
	private final Handler buttonHandler;
	
	/** Screen resolution. */
	private final int screenDpi;

	
	/** Label displaying the name and port. */
	private JLabel nameLabel;

	/** Label displaying the number of CPUs and threads. */
	private JLabel cpusLabel;
	
	/** Panel for periodic stats. */
	private CurrentPanel curStatsPanel;
	
	/** Panel for summary stats. */
	private OverallPanel totStatsPanel;
	
	/** Label displaying the last message from the server. */
	private JLabel messageLabel;

	/** Button to add or remove the server. */
	private JButton addRemButton;
	
	/** Widget to show job activity. */
	private HeartbeatWidget heartbeatWidget;
	

	/** Configuration of the server we're currently displaying. */
	private ServerInfo serverConf;
	
	/** Current state of the server we're currently displaying. */
	private ServerInfo.State serverState;
	
	/** Current background colour. */
	private Color bgCol = Color.GRAY;
	
}
