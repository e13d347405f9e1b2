package org.evmelin.fractest;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import org.evmelin.fractest.palettes.Palette;

/**
 * A simple panel which displays the current palette.
 * 
 */
public final class PalettePanel
	extends JPanel
{

	// ******************************************************************** 
	// Constructor.
	// ******************************************************************** 

	/**
	 * Create a palette panel.
	 * 
	 * @param	app			The application context we're running in.
	 * @param	height		The required height for this panel, px.
	 */
	public PalettePanel(FracTest app, int height) {
		appContext = app;
		
		panelHeight  = height;
		// Insets and segment width scale with the height; e.g. height 48 gives an inset of 6,
		// swatches 36 high and segments 32 wide.
		palInset = panelHeight / 8;
        coloursHeight = panelHeight - palInset * 2;
        segmentWidth = panelHeight * 2 / 3;

		buildGui();
	}
	
	
	// ******************************************************************** 
	// UI Setup.
	// ******************************************************************** 

	/**
	 * Build the UI for this panel.
	 */
	private void buildGui() {
		setSize(getPreferredSize());
		setBackground(Color.black);
	}

    
	// ******************************************************************** 
	// Public Methods.
	// ******************************************************************** 

	/**
	 * Get the preferred dimensions for this panel.
	 */
    public Dimension getPreferredSize() {
    	// Before any palette is set, 100 segments are assumed.
    	int sz = (currentPalette == null) ?
    					100 : currentPalette.getSize();
    	int w = sz * segmentWidth;
		int h = panelHeight;
        return new Dimension(w, h);
    }

	
	/**
	 * Handle an update to the palette.  We use this to keep track of
	 * the current palette's colours.
	 * 
	 * @param	p			New palette value.
	 * @param	c			Colouring using the palette.
	 */
	public void paletteUpdated(Palette p, Colouring c) {
		currentPalette = p;
		currentColouring = c;
		// Must be called with non-null p and c, because both are dereferenced right away.
		paletteSegment = currentColouring.getSegment();
		paletteSize = currentPalette.getSize();
		palettePixelWidth = paletteSize * segmentWidth;
		assert(palettePixelWidth > 0);
		
    	// A new palette clears the recorded minimum, so the indicator waits for the next
    	// fractalUpdated().
    	smallestValue = Double.MAX_VALUE;
    	
		// If we don't have an image buffer of the correct size,
		// create one.
		if (imageBuffer == null ||
			imageBuffer.getWidth() != palettePixelWidth ||
			imageBuffer.getHeight() != panelHeight) {
			// We have a new panel size.  So we need a new buffer.
			imageBuffer =
    			new BufferedImage(palettePixelWidth, panelHeight,
    							  BufferedImage.TYPE_INT_RGB);
			bufferGfx = imageBuffer.createGraphics();
		}
		// The buffer is rebuilt only when its size changes; otherwise it is reused and then
		// cleared.
		setSize(new Dimension(palettePixelWidth, panelHeight));
    	
		bufferGfx.setColor(Color.BLACK);
		bufferGfx.fillRect(0, 0, palettePixelWidth, panelHeight);
		
		paintPalette();
		paintIndicator();

		repaint();
	}
	
	
	/**
	 * Update the indicator of the position of the current
	 * fractal, ie., the smallest value in the fractal computation.
	 * 
	 * @param	smallest	The smallest value in the fractal.
	 */
	public void fractalUpdated(double smallest) {
		// Only a new, smaller minimum redraws the indicator; larger values are ignored.
		if (smallest >= smallestValue)
			return;

		smallestValue = smallest;
		paintIndicator();
		repaint();
	}
	
	
	/**
	 * Paint the current palette to the image buffer.
	 */
	private void paintPalette() {
		if (currentPalette == null)
			return;
		
		// Fill the buffer with the current palette.
		int shift = currentColouring.getShift();

		float[][] cbuf = new float[1][4];
		
		for (int x = 0; x < palettePixelWidth; ++x) {
    		// Figure out the palette entry we want to display.
    		int c = Math.round(x / (float) segmentWidth *
    						   paletteSegment);
    		
    		// Now get the actual colour and turn it into a Color.
            currentPalette.colorForCount(c, cbuf[0], paletteSegment, shift);
            int col =
            	currentPalette.averageColor(cbuf, 1);
            bufferGfx.setColor(new Color(col));

            // Swatches run from palInset down to coloursHeight.
            bufferGfx.fillRect(x, palInset, 1, coloursHeight - palInset);
    	}
	}
	
	
	/**
	 * Paint an indicator to the image buffer of the position of the
	 * current fractal value (smallest value) in the image.
	 */
	private void paintIndicator() {
		// MAX_VALUE means no fractal value has arrived since the palette changed.
		if (currentPalette == null || smallestValue == Double.MAX_VALUE)
			return;
    	
    	// The value wraps around one full palette cycle of paletteSize × paletteSegment counts
    	// before being mapped to pixels.
    	double v = smallestValue % (paletteSize * paletteSegment);
        int ix = (int) Math.round(v / (float) paletteSegment *
				  				  (float) segmentWidth);

    	int sy = coloursHeight + palInset;
        int h = panelHeight - sy;
        
        bufferGfx.setColor(Color.YELLOW);
        // The bar starts at ix and is as wide as the whole buffer, so it fills from ix to the
        // right edge.
        bufferGfx.fillRect(ix, sy, palettePixelWidth, h);
	}
	
	
	/**
	 * Paint this component.
	 * 
	 * @param	g			The graphics context to use for rendering.
     */
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        
        if (currentPalette == null || imageBuffer == null)
        	return;
        
		g.drawImage(imageBuffer, 0, 0, null);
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
        return "ProgressPanel()";
    }


	// ******************************************************************** 
	// Private Data.
	// ******************************************************************** 

	private static final long serialVersionUID = -5844815997867742338L;

	// The application context we're providing a window for.
	private final FracTest appContext;
	
	// Our desired height, px.
	private final int panelHeight;
	
	// Vertical size of the inset used in rendering the palette, px.
	private final int palInset;
	
	// The height in px of the palette colour swatches.
	private final int coloursHeight;
	
	// The number of pixels assigned to a palette segment.
	private final int segmentWidth;
	
	// Current palette.
	private Palette currentPalette = null;
		
	// Current palette colouring.
	private Colouring currentColouring = null;
		
	// Number of entries in the current palette.
	private int paletteSize = 0;
		
	// Number of entries in each palette segment.
	private int paletteSegment = 0;
	
	// Number of pixels required to display the palette, px.
	private int palettePixelWidth = 0;
	
	// The smallest pixel in the displayed fractal.
	private double smallestValue = Double.MAX_VALUE;
	
	// Image buffer for rendering the colours.
	private BufferedImage imageBuffer = null;
		
	// Graphics context to render into.
	private Graphics2D bufferGfx;

}
