package org.evmelin.fractest;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.HashMap;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import org.evmelin.swing.widget.JGridPanel;

/**
 * A window for managing the work queue.
 */
public class QueueWindow
        extends JDialog
{
	/**
	 * Create a Fractal-Test Queue Management window.
	 */
	public QueueWindow(FracTest app, WorkQueue queue) {
        super (app, "FracTest Queue Management");
		parentApp = app;
		workQueue = queue;
		
        makeActions();
        setIconImage(app.getAppIcon("fractest").getImage());
        
        // Build the UI.
		Container pane = getContentPane();
        pane.add(makeTopPanel(), BorderLayout.NORTH);
		pane.add(makeQueuePanel(), BorderLayout.CENTER);
		
		// The handler is registered only after the queue panel exists, since jobAdded adds widgets
		// to it straight away.
		workQueue.addManager(updateHandler);
		
		pack();
		// With null the dialog is centred on the screen, not on the parent window.
		setLocationRelativeTo(null);
    }
	
	
	/**
	 * Define the actions known by this application.
	 */
	private void makeActions() {
		fileClose = parentApp.new UiAction("Close", "Close this window", KeyEvent.VK_C, "fileclose", this::windowClose);
	}
	
	
	/**
	 * Build the top panel, containing the tool bar and stuff.
	 * 
	 * @return	JPanel containing our stuff.
	 */
	private JPanel makeTopPanel() {
		JGridPanel panel = new JGridPanel();
		
		panel.newRow();
		panel.add(makeToolBar(), 6, true, true);
		
		return panel;
	}
	
    
    /**
     * Build the main tool bar.
     * 
     * @return	The tool bar.
     */
    private JToolBar makeToolBar() {
        JToolBar toolBar = new JToolBar();
    	toolBar.setFloatable(false); 	// Stop drag.
        
        toolBar.add(fileClose);

        return toolBar;
    }
    
    
    /**
     * Build the queue panel, showing queue contents.
     * 
     * @return	The queue pane.
     */
    private JPanel makeQueuePanel() {
    	JPanel panel = new JPanel();
    	panel.setLayout(new BorderLayout());
    
    	// Put the queue in a fat border to emphasise it.
    	int pad = UiConfig.getPanelPad();
    	Border opad = BorderFactory.createEmptyBorder(pad, pad, pad, pad);
		Border ipad = BorderFactory.createEmptyBorder(pad, pad, pad, pad);
// Compound borders nest: empty padding outside, then a rounded blue line as thick as the padding,
// then padding inside again.
Border line = BorderFactory.createLineBorder(Color.BLUE, pad, true);
Border out = BorderFactory.createCompoundBorder(opad, line);
panel.setBorder(BorderFactory.createCompoundBorder(out, ipad));
    	
    	queuePanel = new JPanel(new GridBagLayout());
    	
    	JScrollPane scrollpane = new JScrollPane(queuePanel);
    	scrollpane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
    	
    	panel.add(scrollpane, BorderLayout.CENTER);
    	
        int dpi = UiConfig.getDpi();
        // The size is given in inches (2 x 3), scaled by the screen DPI.
        panel.setPreferredSize(new Dimension(dpi * 2, dpi * 3));

        return panel;
    }
	
	
	/**
	 * Pop up the window.
	 */
	public void windowOpen() {
        setVisible(true);
	}
	
	
	/**
	 * Hide the window.
	 */
	private void windowClose() {
		setVisible(false);
	}

	
	/**
	 * Handle changes to the queue.
	 */
	private WorkQueue.Manager updateHandler = new WorkQueue.Manager() {
		
		/**
		 * A new job has been added to the queue.
		 * 
		 * @param   job			The job which has been added.
		 */
		public void jobAdded(WorkQueue.Job job) {
			// A new widget's grid row is taken from the map size before it is added, so rows
			// follow the order jobs were added.
			int index = jobWidgets.size();
	        JobWidget jw = new JobWidget(job);
	        // Widgets are keyed by job ID; a duplicate ID would replace the map entry but leave
	        // the older widget on the panel.
	        jobWidgets.put(job.getId(), jw);

	        GridBagConstraints lc = new GridBagConstraints();
			lc.gridx = 0;
			lc.gridy = index;
			lc.fill = GridBagConstraints.HORIZONTAL;
			lc.weightx = 1.0;
			queuePanel.add(jw, lc);
			
			revalidate();
			repaint();
		}
		
		
		/**
		 * The execution state of the given job has changed to running.
		 * 
		 * @param   job			The job which is running.
		 */
		public void jobRunning(WorkQueue.Job job) {
	        JobWidget jw = jobWidgets.get(job.getId());
	        // Updates for jobs added before this window registered have no widget and are ignored.
	        if (jw != null)
	        	jw.setState(Calculator.State.RUNNING, null);
		}
		
		
		/**
		 * The execution state of the given job has changed to something other
		 * than running.
		 * 
		 * @param   job			The job whose state has changed.
		 * @param   state		The new state of this job.
		 * @param   stats		Final statistics, or null if none.
		 */
		public void jobDone(WorkQueue.Job job, Calculator.State state, Totals stats) {
	        JobWidget jw = jobWidgets.get(job.getId());
	        if (jw != null)
	        	jw.setState(state, stats);
		}
		
		
		/**
		 * A job has been deleted from the queue.  This may have been
		 * because the job was done, or it may have been removed while
		 * pending.
		 * 
		 * @param   job			The job which is gone.
		 */
		public void jobRemoved(WorkQueue.Job job) {
	        // The widget leaves the panel but stays in the map, so the map size keeps growing and
	        // later rows are placed after the gaps.
	        JobWidget jw = jobWidgets.get(job.getId());
	        if (jw != null)
	        	queuePanel.remove(jw);
			
			revalidate();
			repaint();
		}
		
	};
		
	
	/**
	 * A widget representing a job in the queue.
	 */
	private final class JobWidget extends JPanel {
		
		/**
		 * Create a JobWidget for a given render job.
		 * 
		 * @param queueJob	The job this widget represents.
		 */
		private JobWidget(WorkQueue.Job queueJob) {
			setLayout(new GridBagLayout());
			
			GridBagConstraints lc = new GridBagConstraints();
			// Widgets get three times the standard padding, leaving room for the rounded state
			// outline drawn in paintComponent.
			int pad = UiConfig.getPanelPad() * 3;
			setBorder(new EmptyBorder(pad, pad, pad, pad));
			
			job = queueJob;
			jobName = queueJob.getView().getTitle();
			
			// The ID label.
			idLabel = new JLabel(String.valueOf(queueJob.getId()));
			idLabel.setHorizontalAlignment(JLabel.LEFT);
			lc.gridx = 0;
			lc.gridy = 0;
			lc.fill = GridBagConstraints.NONE;
			// The column weights share out spare width: most to the stats, some to the title, none
			// to the button.
			lc.weightx = 0.1;
			add(idLabel, lc);
			
			// The name label.
			titleLabel = new JLabel(jobName == null ? " " : jobName);
			titleLabel.setHorizontalAlignment(JLabel.LEFT);
			lc.gridx = 1;
			lc.gridy = 0;
			lc.fill = GridBagConstraints.NONE;
			lc.weightx = 0.5;
			add(titleLabel, lc);
			
			// The stats label.
			statsLabel = new JLabel("");
			statsLabel.setHorizontalAlignment(JLabel.LEFT);
			lc.gridx = 2;
			lc.gridy = 0;
			lc.fill = GridBagConstraints.NONE;
			lc.weightx = 0.9;
			add(statsLabel, lc);
			
			// The remove button.
	    	ImageIcon exitIcon = parentApp.getToolbarIcon("exit");
	    	remBut = new JButton();
	    	remBut.setIcon(exitIcon);
			lc.gridx = 3;
			lc.gridy = 0;
			lc.fill = GridBagConstraints.NONE;
			lc.weightx = 0.0;
			add(remBut, lc);
	        
	    	// Add a handler for it...
	    	remBut.addActionListener(new ActionListener() {
	            public void actionPerformed(ActionEvent event) {
	            	removePendingJob(job);
	            }
	        });
	    	
			// A new widget starts as IDLE; the queue reports running or done states later.
			setState(Calculator.State.IDLE, null);
	    }
		
		private void setState(Calculator.State state, Totals stats) {
			currentState = state;
			if (stats != null)
				statsLabel.setText(state.name() + ": " + stats.toShortString());
			else
				statsLabel.setText(state.name());
			// The remove button is hidden once the job reaches a terminal state, so only pending
			// or running jobs can be removed.
			remBut.setVisible(!state.isTerminal());
			repaint();
		}
	    
		/**
		 * This method is called by Swing to paint the component.
		 */
		protected void paintComponent(Graphics g) {
	        super.paintComponent(g);
	        
	        int pad = UiConfig.getPanelPad();
	        // The state rectangle sits one panel padding inside the widget's edges on all sides.
	        int width = getWidth() - pad * 2;
	        int height = getHeight() - pad * 2;
        	
	        Graphics2D graphics = (Graphics2D) g;
    		graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
    									RenderingHints.VALUE_ANTIALIAS_ON);
    		
            graphics.setColor(currentState.stateColour);
            // Both shapes are drawn one pixel smaller so the outline stroke stays inside the
            // rectangle.
            graphics.fillRoundRect(pad, pad, width - 1, height - 1, pad, pad);
    		
            graphics.setColor(getForeground());
    		graphics.setStroke(new BasicStroke(pad));
    		graphics.drawRoundRect(pad, pad, width - 1, height - 1, pad, pad);
		}
		
		private static final long serialVersionUID = 4638293715434221507L;
		
	    // =================================================================
	    // MODEL
	    // =================================================================
		
		/** The job this widget represents. */
		private final WorkQueue.Job job;

		/** The job's name. */
		private final String jobName;
		
		/** Display widget for the ID. */
		private final JLabel idLabel;
		
		/** Display widget for the name. */
		private final JLabel titleLabel;
		
		/** Display widget for the stats. */
		private final JLabel statsLabel;
		
		/** The remove button. */
		private final JButton remBut;
		
		/** The state this widget is currently showing. */
		private Calculator.State currentState;
    }
    
	
	/**
	 * Remove a pending job from the queue.
	 * 
	 * @param job	The job to remove from the queue.
	 */
	private void removePendingJob(WorkQueue.Job job) {
		workQueue.remove(job);
	}

    
    /**
     * Reference to the main application.
     */
    private FracTest parentApp;
    
    /**
     * The work queue.
     */
    private final WorkQueue workQueue;
    
    // ----------------------------------------------------------------
    // Window Actions
    // ----------------------------------------------------------------
    
    /** Close the window (file menu). */
    private Action fileClose = null;
    
    // ----------------------------------------------------------------
    // Work Queue
    // ----------------------------------------------------------------
    
	/** The queue panel. */
	private JPanel queuePanel;
	
	/** The job widgets, by ID. */
	private HashMap<Long, JobWidget> jobWidgets = new HashMap<Long, JobWidget>();
    
    // ----------------------------------------------------------------
    // Boilerplate
    // ----------------------------------------------------------------
    
    /**
     * The serial version ID for this class.
     */
    private static final long serialVersionUID = -8860138748441090152L;
    
}
