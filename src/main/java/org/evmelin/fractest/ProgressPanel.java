package org.evmelin.fractest;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * <p>A Panel which shows the progress of a calculation.</p>
 */
public final class ProgressPanel
    extends JPanel
{
    
    /**
     * Create a new ProgressPanel.
     * 
     * @param app     Application context.
     */
    public ProgressPanel(FracTest app) {
        appContext = app;
        
        buildGui();
    }
    
    
    /**
	 * Build the GUI.
	 */
	private void buildGui() {
		setPreferredSize(new Dimension(60, 40));
		setBackground(Color.black);
        
        // The off-screen buffer is rebuilt on every resize so it always matches the panel's size.
        addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent event) {
                handleResize();
            }
        });
	}
	
	
	/**
	 * Set our idea of the current fractal size.
	 * 
	 * @param	w	Fractal width.
	 * @param	h	Fractal height.
	 */
	public void setFractalSize(int w, int h) {
		fractalWidth = w;
		fractalHeight = h;
		handleResize();
	}
	
	
	/**
	 * Handle a resize of the progress panel.
	 */
	private void handleResize() {
	    // When this runs before the panel is laid out the size is 0 x 0, and creating a
	    // BufferedImage of that size throws, so no buffer is built until the panel has a size.
	    getSize(currentSize);
	    if (currentSize.width <= 0 || currentSize.height <= 0)
	    	return;
	    imageBuffer = new BufferedImage(currentSize.width, currentSize.height,
	    								BufferedImage.TYPE_INT_RGB);
	    bufferGfx = imageBuffer.createGraphics();
	    
	    // We use zero at the bottom-left, so set up a y-flip for drawing.
	    AffineTransform	  flipY = AffineTransform.getScaleInstance(1, -1);
	    // The scale of -1 flips y; the translate, applied first, moves the origin so y = 0 lands
	    // on the bottom row.
	    flipY.translate(0, -currentSize.height);
	    bufferGfx.setTransform(flipY);
	    
	    // The scales stay 0 until a fractal size is known, and progress() ignores updates until
	    // then, which avoids dividing by zero.
	    if (fractalWidth > 0 && fractalHeight > 0) {
	    	xScale = (float) currentSize.width / (float) fractalWidth;
	    	yScale = (float) currentSize.height / (float) fractalHeight;
	    }
	    
	    repaint();
	}
	

	/**
	 * A Calculator has calculated a tile.	Update the display.
	 * 
	 * @param	p		Details of the calculation progress.
	 */
	public void progress(Calculator.Progress p) {
	    // Nothing is drawn until both a buffer and a fractal size are known.
	    if (imageBuffer == null || xScale == 0 || yScale == 0)
	    	return;
	    
	    Calculator.State state = p.currentState;
	    switch (state) {
		case IDLE:
			bufferGfx.clearRect(0, 0, currentSize.width, currentSize.height);
			break;
		
		case RUNNING:
		    if (p.updatedTile != null)
		    	showTile(p.updatedTile);
	    	break;
		    
		case ABORTED:
		    bufferGfx.setColor(Color.DARK_GRAY);
		    bufferGfx.fillRect(0, 0, currentSize.width, currentSize.height);
			break;
		    
		case FAILED:
		    bufferGfx.setColor(Color.RED);
			// Only the colour changes here; nothing is filled until a later tile is drawn.
			break;
		    
		case RESTORE:
			for (Tile t : p.allTiles)
				showTile(t);
			break;
			
		default:
			break;
	    }
	    
		repaint();
	}
	
	
	/**
	 * Show the supplied tile's updated progress.
	 * 
	 * @param	tile	The tile which has been updated.
	 */
	private void showTile(Tile tile) {
    	bufferGfx.setColor(tile.getProgressColor());
	    Rectangle r = tile.getRect();
	    // Rounding up makes neighbouring tiles overlap by at most one pixel, so no gaps appear
	    // between them after scaling.
	    int x = (int) Math.ceil(r.x * xScale);
	    int y = (int) Math.ceil(r.y * yScale);
	    int w = (int) Math.ceil(r.width * xScale);
	    int h = (int) Math.ceil(r.height * yScale);
	    bufferGfx.fillRect(x, y, w, h);
	}
	
	
	/**
	 * This method is called by Swing to paint the component.
	 */
	public void paintComponent(Graphics g) {
        super.paintComponent(g);
        
    	if (imageBuffer == null)
    		return;
    	
    	g.drawImage(imageBuffer, 0, 0, null);
	}
	
	
    /**
     * Get a string representation of this object.
     * 
     * @return		A string representation of this object.
     */
    public String toString() {
        return "ProgressPanel()";
    }
    
    
    /**
     * The serial version ID for this class.
     */
    private static final long serialVersionUID = -5844815997867742338L;
    
    /**
     * Application context.
     */
	private FracTest appContext = null;
	
	/**
	 * The current size of the panel, in pixels.
	 */
	private Dimension currentSize = new Dimension(0, 0);
	
	/**
	 * The fractal dimensions, and our scale factors based on it.
	 */
	private int fractalWidth = 0, fractalHeight = 0;
	private double xScale = 0, yScale = 0;
	
	/**
	 * The image buffer used to render this fractal.
	 */
	private BufferedImage imageBuffer = null;
	private Graphics2D bufferGfx;

}
