package org.evmelin.fractest;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.swing.JPanel;

/**
 * A simple panel which displays a vertical histogram of the source image.
 * 
 */
public final class HistogramPanel
	extends JPanel
{

	// ******************************************************************** 
	// Constructor.
	// ******************************************************************** 

	/**
	 * Create a histogram panel.
	 * 
	 * @param	app			The application context we're running in.
	 * @param	pan			The display panel to observe.
	 * @param	vsize		The desired vertical size of the panel.
	 */
	public HistogramPanel(FracTest app, DisplayPanel pan, int vsize) {
		appContext = app;
		fractalPanel = pan;
		
		histogram = new int[HIST_BUCKETS];
		
		setPreferredSize(new Dimension(100, vsize));
		setBackground(Color.black);
		
		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				handleResize();
			}
		});
	}

	
	/**
	 * Handle a resize of this histogram panel.
	 */
	private void handleResize() {
		Dimension size = getSize(null);
		currentWidth = size.width;
		currentHeight = size.height;
		
		// Horizontal scale in px per bucket; e.g. a 512px panel gives 2.0, and a 100px panel gives
		// about 0.39.
		horizScale = currentWidth / (float) HIST_BUCKETS;
		// Each bar is at least 1px wide, so narrow panels still show every non-empty bucket,
		// though neighbouring bars then overlap.
		bucketWidth = Math.max(Math.round(horizScale), 1);
		
		repaint();
	}

	
	// ******************************************************************** 
	// UI Setup.
	// ******************************************************************** 

	/**
	 * Handle an update about computation.  We use this to keep track of
	 * new passes, at which point we re-analyse the image.
	 * 
	 * @param	p			New progress status on the computation.
	 */
	public void progress(Calculator.Progress p) {
		Calculator.State state = p.currentState;

		// A new pass number means the image has been refined, so the histogram is rebuilt once for
		// each pass, not on every update.
		switch (state) {
		case RUNNING:
		{
			// Keep an eye out for new passes.
			if (compState != Calculator.State.RUNNING)
				currentPass = 0;
			int pn = p.currentPass;
			// Pass numbers are compared with the last pass analysed; currentPass is reset to 0
			// whenever a run starts, so the first pass of a new run counts as new.
			if (pn > currentPass) {
				analyseImage(fractalPanel.getImage());
				currentPass = pn;
			}
			break;
		}
		
		// When the run ends, the final image is analysed once more, because the last pass never
		// shows up as a higher pass number.
		case DONE:
		case ABORTED:
		case FAILED:
			// If we're just coming out of running, that was the
			// last pass.
			if (compState == Calculator.State.RUNNING)
				analyseImage(fractalPanel.getImage());
			
		// Reached by falling through from the cases above; IDLE itself does nothing.
		case IDLE:
			break;
		}
		
		// Remembered so the next update can tell whether this is the first update of a run or the
		// end of one.
		compState = state;
		repaint();
	}
	
	
	/**
	 * Analyse the current image into a histogram.
	 */ 
	private void analyseImage(BufferedImage im) {
		Arrays.fill(histogram, 0);
		// Sentinels: after a scan of any non-empty image, lowest and highest both lie in 0..255.
		lowest = Integer.MAX_VALUE;
		highest = -1;
		tallest = 0;
		
		int w = im.getWidth();
		int h = im.getHeight();
		for (int x = 0; x < w; ++x)
			for (int y = 0; y < h; ++y) {
				int rgb = im.getRGB(x, y);
				
				// Calculate an intensity 0->255 for this pixel.
				// Take average of min/max.
				int lightness = luminance(rgb);
				
				// luminance() always returns 0..255, so the index always fits the 256 buckets.
				++histogram[lightness];
				if (lightness < lowest)
					lowest = lightness;
				if (lightness > highest)
					highest = lightness;
				if (histogram[lightness] > tallest)
					tallest = histogram[lightness];
			}
		
		repaint();
	}
	
	
	/**
	 * Determine the intensity, 0->255, for a pixel with given colour value.
	 * 
	 * @param	rgb			The pixel colour, in the usual rrrrrrrr gggggggg
	 * 					bbbbbbbb format, where red is most significant.
	 * @return				The pixel lightness, 0->255.
	 */
	public static final int luminance(int rgb) {
		int r = (rgb >> 16) & 0xff;
		int g = (rgb >>  8) & 0xff;
		int b = (rgb >>  0) & 0xff;
		
		int min = Math.min(r, Math.min(g, b));
		int max = Math.max(r, Math.max(g, b));
		// Lightness is the average of the largest and smallest channel; e.g. (200, 100, 50) gives
		// round(250 / 2.0) = 125. Alpha bits are masked off.
		return Math.round((max + min) / 2.0f);
	}

	
	/**
	 * Paint this component.
	 * 
	 * @param	g			The graphics context to use for rendering.
     */
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        
        g.setColor(BG_COLOUR);
        g.fillRect(0, 0, currentWidth, currentHeight);
        
        // Bar heights use a log scale, so very large buckets do not flatten the rest.
        float top = (float) Math.log(tallest);
        int graphHeight = currentHeight - HistogramPanel.RANGE_HEIGHT;
        // The log height is never divided by less than 24, so small counts are not stretched to
        // full height.
        float vscale = graphHeight / Math.max(top, 24f);
        
        // Paint the main histogram.
        g.setColor(Color.WHITE);
        for (int b = 0; b < HIST_BUCKETS; ++b) {
        	int x = Math.round(b * horizScale);
        	// An empty bucket gives log(0) = -infinity, which rounds to Long.MIN_VALUE and casts
        	// to 0, so it draws nothing. A count of 1 also gives height 0.
        	int h = (int) Math.round(Math.log(histogram[b]) * vscale);
        	int y = Math.round(graphHeight - h);
        	g.fillRect(x, y, bucketWidth, h);
        }
        
        // Paint the lowest/highest range.
        g.setColor(RANGE_COLOUR);
    	// Before any analysis, lowest is Integer.MAX_VALUE and highest is -1, so this range bar
    	// lies off the panel.
    	int xl = Math.round(lowest * horizScale);
    	int xh = Math.round(highest * horizScale);
    	// The width adds one bucket so the bar covers the highest bucket as well as the lowest.
    	g.fillRect(xl, graphHeight, xh - xl + bucketWidth,
    			   HistogramPanel.RANGE_HEIGHT);
    }
	

	// ******************************************************************** 
	// Miscellaneous.
	// ******************************************************************** 

	/**
	 * Return a String representation of this pane.
	 * 
	 * @return				String representation of the panel.
     */
    public String toString() {
        return "HistogramPanel()";
    }


	// ******************************************************************** 
	// Private Data.
	// ******************************************************************** 

	private static final long serialVersionUID = -5844815997867742321L;

	// Number of histogram buckets.
	private static final int HIST_BUCKETS = 256;
	
	// Height of the lowest/highest range indicator, px.
	private static final int RANGE_HEIGHT = 6;
	
	// Background colour for the panel.
	private static final Color BG_COLOUR = new Color(0xff005a6a);
	
	// Colour of the lowest/highest range indicator.
	private static final Color RANGE_COLOUR = new Color(0xffe11a78);
	

	// The application context we're providing the histogram for.
	private final FracTest appContext;
	
	// The fractal panel we're providing a histogram for.
	private final DisplayPanel fractalPanel;
	
	// The pass number for which we calculated the current histogram.
	private int currentPass = -1;

	// Our histogram: number of pixels for each intensity level.  The
	// length is the number of buckets.
	private final int[] histogram;
	
	// The lowest and highest intensity levels found the image.
	private int lowest, highest;
	
	// Height of the tallest colour bucket.
	private int tallest;
	
	// Our current panel dimensions.
	private int currentWidth = 0, currentHeight = 0;
	
	// Our horizontal bucket scale, px/bucket.
	private float horizScale;
	
	// Width of each bucket, px.
	private int bucketWidth;
	
	// Computation state at the last progress update.
	private Calculator.State compState = Calculator.State.IDLE;

}
