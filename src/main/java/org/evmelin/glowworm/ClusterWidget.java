/*
 * Shows cluster statistics in a Swing grid panel and paints it as a filled, bordered box. The
 * constructor stores the screen DPI and then builds a fixed column of rows: a title, a CPU/thread
 * line, a "current" panel, a heartbeat, an "overall" panel and a message line. setState changes
 * the background colour and starts or stops the heartbeat. setStats fills the CPU line and both
 * inner panels from one ClusterStats; the "current" panel reads rolling values and the "overall"
 * panel reads whole-run values. paintComponent reads the background colour that setState last
 * chose.
 */
package org.evmelin.glowworm;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import org.evmelin.swing.widget.HeartbeatWidget;
import org.evmelin.swing.widget.JGridPanel;
import org.evmelin.utils.TimeUtils;

/**
 * Presents statistics about the cluster on a GUI, showing current
 * and overall cluster-level stats.
 */
class ClusterWidget
	extends JGridPanel
{
	// ******************************************************************** //
	// Constructor.
	// ******************************************************************** //

	/**
	 * Create a cluster status widget.
	 * 
	 * @param	dpi				Screen DPI, for tuning.
	 */
	ClusterWidget(int dpi) {
		// This must be assigned before buildGui runs, because both this widget's padding and the
		// inner panels' padding are computed from screenDpi.
		screenDpi = dpi;
		
		buildGui();
	}
	

	// ******************************************************************** //
	// GUI Construction.
	// ******************************************************************** //

	/**
	 * Build the GUI in this widget.
	 */
	private void buildGui() {
		// Create the GUI components.
		final int pad = screenDpi / 24 * 3;
		// The division happens before the multiplication, so a DPI of 96 gives 4 * 3 = 12 pixels,
		// and 100 also gives 12; any DPI below 24 gives no padding.
		setBorder(new EmptyBorder(pad, pad, pad, pad));
		
		nameLabel = new JLabel("Cluster");
		nameLabel.setHorizontalAlignment(SwingConstants.CENTER);
		scaleText(nameLabel, 1.4f, true);
		add(nameLabel, true);
		
		newRow();
		cpusLabel = new JLabel("__ CPUs / __ threads");
		cpusLabel.setHorizontalAlignment(SwingConstants.CENTER);
		scaleText(cpusLabel, 1.2f, false);
		add(cpusLabel, true);
		
		newRow();
		curStatsPanel = new CurrentPanel("Now:", true);
		add(curStatsPanel, true);

		newRow();
		heartbeatWidget = new HeartbeatWidget(4000);
		add(heartbeatWidget, false);
		
		newRow();
		totStatsPanel = new OverallPanel("Overall:", false);
		add(totStatsPanel, true);

		newRow();
		messageLabel = new JLabel("<not configured>");
		messageLabel.setHorizontalAlignment(SwingConstants.LEFT);
		scaleText(messageLabel, 1.1f, true);
		add(messageLabel, true);
		
		// The message label's font size is read after scaling, so the preferred size follows the
		// enlarged font; a 12-point base font becomes 13 (1.1 × 12 = 13.2, truncated), giving 234
		// × 390.
		final int fh = messageLabel.getFont().getSize();
		setPreferredSize(new Dimension(fh * 18, fh * 30));
	}
	

	// ******************************************************************** //
	// Public Methods.
	// ******************************************************************** //

	/**
	 * Set the status to show on this UI.
	 * 
	 * @param	state			The status to show.
	 */
	void setState(Cluster.State state) {
		// Each listed state clears the message and picks a background colour, and only RUNNING
		// starts the heartbeat. Any other state leaves the label, colour and heartbeat unchanged
		// but still repaints.
		switch (state) {
		case START:
			messageLabel.setText(" ");
			bgCol = BG_COL_START;
			heartbeatWidget.stop();
			break;

		case READY:
			messageLabel.setText(" ");
			bgCol = BG_COL_READY;
			heartbeatWidget.stop();
			break;

		case RUNNING:
			messageLabel.setText(" ");
			bgCol = BG_COL_RUNNING;
			heartbeatWidget.start();
			break;

		case STOPPING:
			messageLabel.setText(" ");
			bgCol = BG_COL_STOPPING;
			heartbeatWidget.stop();
			break;

		default:
			break;
		}
		
		// The repaint is needed because paintComponent reads bgCol; without it the new colour
		// would wait for an unrelated redraw.
		repaint();
	}
    
	
    /**
     * Set the statistics to show for this node.
     * 
     * @param	stats			Statistics to display.
     */
    void setStats(ClusterStats stats) {
    	// A null update is ignored, so the labels keep their previous values rather than being
    	// cleared.
    	if (stats == null)
    		return;
    	
		long c = stats.getNumCpus();
		long t = stats.getNumThreads();
		cpusLabel.setText(c + " CPUs / " +
						  t + " threads");
		curStatsPanel.showStats(stats);

		// The heartbeat is poked once for each stats update, so its activity follows the rate at
		// which setStats is called.
		heartbeatWidget.poke();
		
		totStatsPanel.showStats(stats);
		
		repaint();
    }

    
    /**
     * Draw our border and background.
     */
    @Override
    protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		
		// The fill is inset by pad on every side, so the width and height lose 2 × pad. With a DPI
		// of 96, pad is 4 and a 200-pixel-wide widget fills 191 pixels starting at x = 4.
		final int pad = screenDpi / 24;
		final int width = getWidth() - pad * 2;
		final int height = getHeight() - pad * 2;
		Graphics2D graphics = (Graphics2D) g;
		graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
								  RenderingHints.VALUE_ANTIALIAS_ON);
		
		graphics.setColor(bgCol);
		graphics.fillRect(pad, pad, width - 1, height - 1);
		
		// The border is drawn after the fill so it sits on top. Its stroke is pad pixels wide and
		// is centred on the edge of the filled rectangle.
		graphics.setColor(BORDER_COL);
		graphics.setStroke(new BasicStroke(pad));
		graphics.drawRect(pad, pad, width - 1, height - 1);
	}

	
    // ******************************************************************** //
    // Utility Methods.
    // ******************************************************************** //
    
    /**
     * Scale a text label for readability.
     */
    private void scaleText(JComponent lab, float fac, boolean bold) {
    	Font f = lab.getFont();
    	// The cast truncates the scaled size: a 12-point font at 1.4 becomes 16, not 17. A false
    	// bold flag keeps the font's existing style rather than forcing it to plain.
    	int size = (int) (f.getSize() * fac);
    	int style = bold ? Font.BOLD : f.getStyle();
    	f = new Font(f.getName(), style, size);
    	lab.setFont(f);
    }
    
    
    /**
     * Add a data field to a panel of this UI.
     */
    private JLabel addField(JGridPanel p, String dfl, float tsize, boolean bold) {
    	// Each field begins its own row, so the order of addField calls sets the top-to-bottom
    	// order of the labels.
    	p.newRow();
    	JLabel lab = new JLabel(dfl);
    	lab.setHorizontalAlignment(SwingConstants.LEFT);
    	scaleText(lab, tsize, bold);
    	p.add(lab, true);
    	return lab;
    }

    
	// ******************************************************************** //
	// Inner Classes.
	// ******************************************************************** //

    /**
     * A panel to hold cluster-level current stats for this UI.
     */
    private final class CurrentPanel
    	extends JGridPanel
    {
    	/**
    	 * buildGui must run before the title is set, because titleLabel is created inside
    	 * buildGui. This panel is built with periodic true, so the queue figures are shown as
    	 * integers.
    	 */
    	private CurrentPanel(String title, boolean per) {
    		periodic = per;
    		buildGui();
    		titleLabel.setText(title);
    	}
    	
    	private void buildGui() {
    		setOpaque(false);
    		final int pad = screenDpi / 24;
    		setBorder(new EmptyBorder(pad, pad, pad, pad));
    		
    		titleLabel = addField(this, "<>", 1.1f, true);
    		
    		itemsLabel = addField(this, "__ done, ___ avg", 1.2f, false);
    		
    		flopsLabel = addField(this, "__.__ GFLOPS", 1.2f, false);
    		
    		effLabel = addField(this, "___._% efficient", 1.2f, false);
    		queueLabel = addField(this, "___ Rq, ___ Q, ___ R", 1.2f, false);
    	}
    	
        /**
         * Set the statistics to show for this node.
         * 
         * @param	s			Statistics to display.
         */
        private void showStats(ClusterStats s) {
    		// These are rolling figures over the counters' history. The average item time is the
    		// rolling compute total divided by the rolling item total, and a zero average shows a
    		// placeholder instead of a time.
    		long num = s.getRollingItemsDone();
    		long avg = s.getRollingAvgItemTime();
    		String it = avg == 0 ? "____" : TimeUtils.describeElapsed(avg);
    		itemsLabel.setText(String.format("%,d done, %s avg", num, it));

    		double flops = s.getRollingAvgFlopsScore(false);
    		flopsLabel.setText(Counter.getFlopsString(flops));
    		
    		// Efficiency arrives as a fraction and is scaled to a percentage, so 0.873 shows as
    		// "87.3% efficient".
    		double eff = s.getRollingAvgEfficiency() * 100;
    		effLabel.setText(String.format("%,.1f%% efficient", eff));
    		
    		double q = s.getRollingAvgQueued();
    		double a = s.getRollingAvgActive();
    		double r = s.getRollingAvgRequested();
    		// Counter averages return -1 when nothing has been counted, so if both queued and
    		// active are negative the placeholder text is shown. Otherwise periodic chooses
    		// between truncated integers and one decimal place.
    		if (q < 0 && a < 0)
    			queueLabel.setText(String.format("___ Rq, ___ Q, ___ R"));
    		else if (periodic)
    			queueLabel.setText(String.format("%d Rq, %d Q, %d R", (int) r, (int) q, (int) a));
    		else
    			queueLabel.setText(String.format("%.1f Rq, %.1f Q, %.1f R", r, q, a));
        }
    	
    	private static final long serialVersionUID = -3426391755624749061L;
    	
    	private final boolean periodic;

    	private JLabel titleLabel;
    	
		private JLabel itemsLabel;
		private JLabel flopsLabel;
		private JLabel effLabel;

		private JLabel queueLabel;
    }
    
    
    /**
     * A panel to hold cluster-level overall stats for this UI.
     */
    private final class OverallPanel
    	extends JGridPanel
    {
    	/**
    	 * The construction order is the same as in CurrentPanel. This panel is built with periodic
    	 * false, so its queue figures keep one decimal place.
    	 */
    	private OverallPanel(String title, boolean per) {
    		periodic = per;
    		buildGui();
    		titleLabel.setText(title);
    	}
    	
    	private void buildGui() {
    		setOpaque(false);
    		final int pad = screenDpi / 24;
    		setBorder(new EmptyBorder(pad, pad, pad, pad));
    		
    		titleLabel = addField(this, "<>", 1.1f, true);
    		
    		itemsLabel = addField(this, "__ done, ___ avg", 1.2f, false);
    		
    		flopsLabel = addField(this, "__.__ GFLOPS", 1.2f, false);
    		
    		effLabel = addField(this, "___._% efficient", 1.2f, false);
    		threadsLabel = addField(this, "___ threads avg", 1.2f, false);
    		queueLabel = addField(this, "___ Rq, ___ Q, ___ R", 1.2f, false);
    	}
    	
        /**
         * Set the statistics to show for this node.
         * 
         * @param	s			Statistics to display.
         */
        private void showStats(ClusterStats s) {
    		// These are whole-run totals, not rolling ones; the average is the total compute time
    		// divided by the total items done.
    		long num = s.getItemsDone();
    		long avg = s.getAvgItemTime();
    		String it = avg == 0 ? "____" : TimeUtils.describeElapsed(avg);
    		itemsLabel.setText(String.format("%,d done, %s avg", num, it));

    		// This score is based on wallclock time, which is why " Eff" is appended to it, unlike
    		// the compute-based score in CurrentPanel.
    		double flops = s.getFlopsScore(true);
    		flopsLabel.setText(Counter.getFlopsString(flops) + " Eff");
    		
    		double eff = s.getEfficiency() * 100;
    		effLabel.setText(String.format("%,.1f%% efficient", eff));
    		
    		// This is the average thread count over all updates; it reads -1.0 before any update
    		// has been counted.
    		double t = s.getAvgThreads();
    		threadsLabel.setText(String.format("%.1f threads avg", t));
    		
    		double q = s.getAvgQueued();
    		double a = s.getAvgActive();
    		double r = s.getAvgRequested();
    		if (q < 0 && a < 0)
    			queueLabel.setText(String.format("___ Rq, ___ Q, ___ R"));
    		else if (periodic)
    			queueLabel.setText(String.format("%d Rq, %d Q, %d R", (int) r, (int) q, (int) a));
    		else
    			queueLabel.setText(String.format("%.1f Rq, %.1f Q, %.1f R", r, q, a));
        }
    	
    	private static final long serialVersionUID = -5342639176274749061L;
    	
    	private final boolean periodic;

    	private JLabel titleLabel;
    	
		private JLabel itemsLabel;
		private JLabel flopsLabel;
		private JLabel effLabel;
		private JLabel threadsLabel;

		private JLabel queueLabel;
    }
    

    // ******************************************************************** //
    // Class Data.
    // ******************************************************************** //

	// Colours used for the widget.
    private final static Color BORDER_COL = new Color(0x942300);
	/**
	 * setState chooses one of these colours, and until it is first called, bgCol stays gray.
	 */
	private final static Color BG_COL_START = new Color(0xc0c0c0);
	private final static Color BG_COL_READY = new Color(0x96ec00);
	private final static Color BG_COL_RUNNING = new Color(0x00f6f3);
	private final static Color BG_COL_STOPPING = new Color(0xff8000);
	
	
    // ******************************************************************** //
    // Class Data.
    // ******************************************************************** //

	// Used for serialisation.
	private static final long serialVersionUID = 4638293715434221507L;

	
    // ******************************************************************** //
    // Private Data.
    // ******************************************************************** //

    // System DPI, for tuning.
	private final int screenDpi;
	
	// GUI components.
    private JLabel nameLabel;
    private JLabel cpusLabel;
    private CurrentPanel curStatsPanel;
    private OverallPanel totStatsPanel;
    private JLabel messageLabel;
	private HeartbeatWidget heartbeatWidget;

    // Our background colour, depending on the state.
    private Color bgCol = Color.GRAY;
    
}
