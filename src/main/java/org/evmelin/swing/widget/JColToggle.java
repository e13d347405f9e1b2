package org.evmelin.swing.widget;

import javax.swing.plaf.basic.BasicToggleButtonUI;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JToggleButton;
import javax.swing.UIManager;

/**
 * A subclass of JToggleButton which allows the selected and pressed
 * colours to be redefined.
 */
public class JColToggle
	extends JToggleButton
{

	/**
	 * Create a toggle button.
	 */
	public JColToggle() {
		this(null, false);
	}


	/**
	 * Create a toggle button with the given name.
	 */
	public JColToggle(String text) {
		this(text, false);
	}


	/**
	 * Create a toggle button with the given name and state.
	 */
	public JColToggle(String text, boolean sel) {
		super(text, sel);
		init();
	}


	/**
	 * Create a toggle button.
	 */
	public JColToggle(Action a) {
		super(a);
		init();
	}


	/**
	 * Initialise a new toggle button instance.
	 */
	private void init() {
		// The custom delegate replaces the installed UI and extends the basic look-and-feel
		// delegate. A later updateUI() or look-and-feel change would replace it again.
		setUI(new ColourUI());
	}


	// ----------------------------------------------------------------------
	// Inner Classes


	/**
	 * A UI delegate which allows the selected and pressed colours to be overridden.
	 */
	private static final class ColourUI
		extends BasicToggleButtonUI
{
		/**
		 * Paint the default button pressed state.
		 * 
		 * @param	g		The graphics context to use.
		 * @param	b		The button to paint.
		 */
		protected void paintButtonPressed(Graphics g, AbstractButton b) {
			if (b.isContentAreaFilled()) {
				// The colours are read lazily on the first pressed paint and cached in this
				// delegate instance.
				if (select == null || shadow == null) {
					select = UIManager.getColor("ToggleButton.select");
					shadow = UIManager.getColor("ToggleButton.shadow");
				}

				Color oldColor = g.getColor();
				g.setColor(select);

				// The rectangle is inset by 1 pixel and shrunk by 3. For example, a 20x10 button
				// gets a 17x7 rectangle at (1,1).
				g.fillRect(1, 1, b.getWidth() - 3, b.getHeight() - 3);

				g.setColor(shadow);

				g.drawRect(1, 1, b.getWidth() - 3, b.getHeight() - 3);
				// The caller's colour is restored so later painting with g is unaffected.
				g.setColor(oldColor);
			}
		}


		private transient Color select = null, shadow = null;
	}


	// ----------------------------------------------------------------------
	// Member Data
	
	private static final long serialVersionUID = -7235837247208796657L;

}
