package org.evmelin.swing.widget;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * This widget indicates if some process is still alive and running.
 * The caller must call poke() periodically, to show that the monitored
 * process is running.
 */
public class HeartbeatWidget
	extends JPanel
{

	/**
	 * Create a heartbeat widget.
	 * 
	 * @param	time		Time interval of poke() calls; the display
	 * 						is updated every time interval.
	 */
	public HeartbeatWidget(long time) {
		// The interval is in milliseconds, because it is compared with currentTimeMillis()
		// differences and passed to Timer. It is cast to int for Timer.
		pokeInterval = time;

		buildGui();
		
		boxIndex = 0;
	}


	/**
	 * Build the contents of the dialog.
	 */
	private void buildGui() {
		setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
		setOpaque(false);
	
		boxLabels = new JLabel[NUM_BOXES];
		for (int i = 0; i < NUM_BOXES; ++i) {
			if (i > 0) {
				JLabel spaceLabel = new JLabel(" ");
				spaceLabel.setOpaque(false);
				add(spaceLabel);
			}
			boxLabels[i] = new JLabel("   ");
			boxLabels[i].setOpaque(true);
			add(boxLabels[i]);
		}
	}


	// ----------------------------------------------------------------------
	// State maintenance methods
	
	
	/**
	 * Start the heartbeat.
	 */
	public void start() {
		if (running)
			// We're already running.
			return;
		
		// The timer fires at the poke interval and only sets warning or error colours. The OK
		// colour and box advance come from poke() alone.
		heartTimer = new Timer((int) pokeInterval, heartListener);
		heartTimer.setInitialDelay((int) pokeInterval);
		heartTimer.start();
		running = true;
		// This poke sets lastPoke, so the first timer tick does not see a huge lapse measured from
		// time zero.
		poke();
	}
	
	
	/**
	 * Listener for the timer events.
	 */
	private ActionListener heartListener = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			long lapse = System.currentTimeMillis() - lastPoke;
			
			// With a 1000 ms interval, a lapse over 2000 ms lights the current box amber, and a
			// lapse over 5000 ms turns all boxes red.
			if (lapse > 5L * pokeInterval)
				// We've missed five pokes.  Mark an error.
				display(true, COL_ERROR);

			else if (lapse > 2L * pokeInterval)
				// We've missed two pokes.  Mark a warning.
				display(false, COL_WARN);

			// restart() resets the countdown, so ticks stay a full interval apart even if a
			// handler ran late.
			heartTimer.restart();
		}
	};
	
	
	/**
	 * Stop the heartbeat.
	 */
	public void stop() {
		if (!running)
			// We're not running.
			return;
		
		// The flag is cleared first, so any poke() that arrives afterwards is ignored.
		running = false;
		heartTimer.stop();
		display(true, COL_BLANK);
	}
	
	
	/**
	 * Poke the heartbeat monitor.  The caller must call this method
	 * at the start of each interval.
	 */
	public void poke() {
		if (!running)
			// We're not running.
			return;

		lastPoke = System.currentTimeMillis();

		// The lit box cycles through 0, 1, 2 and then back to 0, giving the moving heartbeat
		// effect.
		++boxIndex;
		if (boxIndex >= NUM_BOXES)
			boxIndex = 0;
		
		display(false, COL_OK);
	}


	/**
	 * Update the display appropriately.
	 * 
	 * @param	all		Force all the boxes to the given colour.
	 * @param	col		The colour to show.
	 */
	private void display(boolean all, java.awt.Color col) {
		// When all is false, only the lit box shows col and the other boxes are blanked.
		java.awt.Color other = (all ? col : COL_BLANK);
		for (int i = 0; i < NUM_BOXES; ++i) {
			if (i == boxIndex)
				boxLabels[i].setBackground(col);
			else
				boxLabels[i].setBackground(other);
		}
	}
	
	
	// ----------------------------------------------------------------------
	// Member Data
	
	private static final long serialVersionUID = 4638293285434221507L;

	// The number of boxes shown to indicate the heartbeat.
	private static final int NUM_BOXES = 3;

	// Colours for the heartbeat boxes.
	private static final java.awt.Color COL_OK = new java.awt.Color(0x15d226);
	private static final java.awt.Color COL_WARN = new java.awt.Color(0xff7e00);
	private static final java.awt.Color COL_ERROR = new java.awt.Color(0xda002e);
	private static final java.awt.Color COL_BLANK = new java.awt.Color(0x000000);
	
	// Time interval of poke() calls.
	private final long pokeInterval;

	// The set of labels forming the heartbeat display.  We display a
	// repeating sequence of boxes, lit in sequence as the monitoree
	// runs.
	private JLabel[] boxLabels;

	// Index of lit heartbeat component.
	private int boxIndex;
	
	// Time of the last poke() call.
	private long lastPoke;
	
	// Timer we use to monitor pokes.
	private Timer heartTimer;
	
	// Flag: we're running.
	private boolean running;

}
