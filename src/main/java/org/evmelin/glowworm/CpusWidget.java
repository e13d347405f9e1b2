package org.evmelin.glowworm;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * This is the class that draws CPU buttons to enable or disable simulated CPUs.
 */
class CpusWidget extends JPanel {

    /**
     * Interface used by the widget to communicate with its owner.
     */
    interface Handler {
        /**
         * Called when the user toggles one of the CPUs:
         * 
         * @param  idx    The index of the CPU that was toggled.
         * @param  state  The new state of the CPU, true for on.
         * @param  onCnt  The number of CPUs now on.
         */
        public void cpuToggled(int idx, boolean state, int onCnt);
    }

    
	CpusWidget(Handler handler, int dpi) {
        buttonHandler = handler;
        screenDpi = dpi;
        // Integer division with no lower bound; for example 96 dpi gives 9-pixel buttons and any
        // dpi below 10 gives 0.
        buttonSize = screenDpi / 10;
        
        // Set before buildGui so its setNumCpus(numCpus) call has a count. It still builds the
        // buttons, because cpuButtons is null at that point.
        numCpus = 1;

        buildGui();
	}

	
	private void buildGui() {
	    // Both are integer divisions: at 96 dpi the line is 1 px and the padding 4 px, and below
	    // 96 dpi the line width is 0.
	    int lw = screenDpi / 96;
	    int pad = screenDpi / 24;
	    Border ipad = BorderFactory.createEmptyBorder(pad, pad, pad, pad);
        Border line = BorderFactory.createLineBorder(new Color(0x000000), lw,
        											 true);
        setBorder(BorderFactory.createCompoundBorder(line, ipad));
	    setOpaque(false);
	    setNumCpus(numCpus);
	}

    
	/**
	 * Set the number of CPUs to simulate.
	 * 
	 * @param  n	The number of CPUs to use.
	 */
	void setNumCpus(int n) {
		// Skips the rebuild only when the count is unchanged and buttons already exist, so the
		// first call always builds.
		if (n == numCpus && cpuButtons != null)
		    return;
		
		// A rebuild drops the old buttons and their states, so every CPU comes back off and the
		// handler is not told.
		removeAll();
		
		numCpus = n;
        cpuButtons = new JButton[numCpus];
        cpuStates = new boolean[numCpus];

	    for (int i = 0; i < numCpus; ++i) {
	        final int index = i;
	        JButton but = new JButton("");
	        but.setPreferredSize(new Dimension(buttonSize, buttonSize));
	        but.setContentAreaFilled(false);
	        // Content fill is off but the button stays opaque, so the background colour set in
	        // setCpu is what shows the state.
	        but.setOpaque(true);
			but.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                    	// Toggle the state and set the button accordingly.
                    	boolean state = !cpuStates[index];
                	    // The state is stored before the handler is called, so the count passed to
                	    // it includes this toggle.
                	    setCpu(index, state);
                	    handleClick(index, state);
                    }
                });
	        add(but);
	        cpuButtons[index] = but;
	        setCpu(index, false);
	    }
	    
	    invalidate();
	}

	
	/**
	 * Handle the event that the user has clicked on a CPU button.
	 * 
	 * @param	i		The index of the CPU that was toggled.
	 * @param	state	The new state of the CPU, true for on.
	 */
	private void handleClick(int i, boolean state) {
		// With no handler, clicks still toggle the buttons; only the notification is skipped.
		if (buttonHandler == null)
			return;
		
	    // Count the ones that are on.
        int on = getActiveCpus();

	    buttonHandler.cpuToggled(i, state, on);
	}
	
	
    int getActiveCpus() {
        int on = 0;
        for (int i = 0; i < numCpus; ++i)
            if (cpuStates[i])
                ++on;
        return on;
    }
    
    
    /**
     * Turns on the lowest-indexed off CPUs and turns off the highest-indexed on ones; the handler
     * is not notified. For example, with 4 CPUs and 0 and 3 on, n = 1 turns off 3.
     */
    void setActiveCpus(int n) {
        if (n < 0 || n > numCpus)
            throw new IllegalArgumentException("Invalid CPU count " + n + " of " + numCpus);

        int on = getActiveCpus();

        if (on < n) {
            // Need to enable some CPUs.  Scan from the bottom up.
            for (int i = 0; i < numCpus && on < n; ++i) {
                if (!cpuStates[i]) {
                    setCpu(i, true);
                    ++on;
                }
            }
        } else if (on > n) {
            // Need to disable some CPUs.  Scan from the top down.
            for (int i = numCpus - 1; i >= 0 && on > n; --i) {
                if (cpuStates[i]) {
                    setCpu(i, false);
                    --on;
                }
            }
        }
        
        // Holds because n was range-checked, so each loop can always reach n.
        assert on == n;
    }
    
    
    boolean getCpu(int i) {
        if (i < 0 || i >= numCpus)
            throw new IllegalArgumentException("Invalid CPU index " + i + " of " + numCpus);
        return cpuStates[i];
    }
    
    
    /**
     * Changes only the colour and the stored state; the handler is not notified.
     */
    void setCpu(int i, boolean state) {
        if (i < 0 || i >= numCpus)
            throw new IllegalArgumentException("Invalid CPU index " + i + " of " + numCpus);

        JButton but = cpuButtons[i];
        but.setBackground(state ? BG_COL_ONLINE : BG_COL_OFFLINE);
        
        cpuStates[i] = state;
    }
    
    
    private static final long serialVersionUID = 4638293738434221507L;

    private static final Color BG_COL_ONLINE = new Color(0x00c000);
    private static final Color BG_COL_OFFLINE = new Color(0xc00000);

    private final Handler buttonHandler;
    private final int screenDpi;
    private final int buttonSize;
    private int numCpus;
    private JButton[] cpuButtons;
    private boolean[] cpuStates;
    
}

// END: class CpusWidget
