package org.evmelin.fractest;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.util.Arrays;
import java.util.Set;

import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * Configuration for the UI.
 */
public class UiConfig
{

    // ******************************************************************** //
    // Configuration.
    // ******************************************************************** //

    /**
     * Configure the UI.
     * 
     * @param	dpi			Our screen resolution in DPI.
     * @param	batch		If true, we're in batch mode.
     */
    static void configure(int dpi, boolean batch) {
    	// Stored statically for the accessors. Swing reads UIManager defaults when components are
    	// created, so this must run before the UI is built.
    	batchMode = batch;
    	screenDpi = dpi;

		// Set the progress bar text colours.
		UIManager.put("ProgressBar.selectionBackground", Color.BLACK);
		// Both selection colours are black, so progress text stays dark over both the filled and
		// empty parts of the bar.
		UIManager.put("ProgressBar.selectionForeground", Color.BLACK);
		
		// Modify the UI scale based on the display resolution.
		if (dpi > 180) {
			// Above 180 DPI use padding 4, above 120 use 2, otherwise 1.
			panelPad = 4;
			gridSpacing = 4;
		} else if (dpi > 120) {
			panelPad = 2;
			gridSpacing = 2;
		} else {
			panelPad = 1;
			gridSpacing = 1;
		}
		
		// Size the text area font relative to the text field font.
		Font fieldFont = UIManager.getFont("TextField.font");
		Font areaFont = UIManager.getFont("TextArea.font");
		// For example, a 12 point field font gives a 14.4 point text area font.
		areaFont = areaFont.deriveFont(fieldFont.getSize() * 1.2f);
		UIManager.put("TextArea.font", areaFont);
		
		// Adjust button insets based on DPI.
		Insets bIns = UIManager.getInsets("Button.margin");
		// Only the horizontal margins follow the padding. The vertical margins from the look and
		// feel are kept.
		bIns.left = bIns.right = panelPad;
		UIManager.put("Button.margin", bIns);
		
		Insets tIns = UIManager.getInsets("ToggleButton.margin");
		tIns.left = tIns.right = panelPad;
		UIManager.put("ToggleButton.margin", tIns);
		
		// Adjust the dialog padding.
		int db = dpi / 12;
		UIManager.put("OptionPane.border", new EmptyBorder(db, db, db, db));
		UIManager.put("OptionPane.buttonAreaBorder", new EmptyBorder(2 * db, 0, 0, 0));
    }
    

    private static void dumpUiKeys() {
		// Get a sorted list of all keys defined in the UIDefaults of the LnF.
		UIDefaults def = UIManager.getLookAndFeelDefaults();
		// Key names are collected as strings so that keys of mixed types can be sorted.
		Set<Object> keys = def.keySet();
		
		String[] keyNames = new String[keys.size()];
		int i = 0;
		for (Object k : keys) {
			keyNames[i++] = k.toString();
		}
		Arrays.sort(keyNames);
		
		System.out.printf("UI Defaults:\n");
		
		for (String name: keyNames) {
			System.out.printf("    %-15s: %s\n", name, def.get(name));
		}
    }
    

    private static void dumpUiFonts() {
		// List all fonts defined in the UIDefaults of the LnF.
		System.out.printf("UI Fonts:\n");
		
		// toArray takes a copy of the key set before looping over the defaults.
		for (Object key: UIManager.getLookAndFeelDefaults().keySet().toArray()) {
			 Object val = UIManager.get(key);
			 if (val instanceof Font) {
				 Font font = (Font) val;
				 System.out.printf("    %-15s: %s\n", key.toString(), font.toString());
			 }
		}
    }


    // ******************************************************************** //
    // Environment Info.
    // ******************************************************************** //

    /**
     * Return true iff we're operating is batch mode.
     * 
     * @return		True iff in batch mode.
     */
    public static boolean isBatchMode() {
    	return batchMode;
    }
    

    /**
     * Return the screen resolution in DPI.
     * 
     * @return		The screen resolution in DPI.
     */
    public static int getDpi() {
    	return screenDpi;
    }


    // ******************************************************************** //
    // UI Parameters.
    // ******************************************************************** //

	/**
	 * Return the spacing to be applied around components in sub-panels.
	 * 
	 * @return			The panel padding.
	 */
	public static int getPanelPad() {
		return panelPad;
	}
	

	/**
	 * Return the spacing to be applied between components in grids.
	 * 
	 * @return			The grid spacing.
	 */
	public static int getGridSpacing() {
		return gridSpacing;
	}
	

    // ******************************************************************** //
    // Constructor.
    // ******************************************************************** //

    /**
     * Private constructor to prevent instantiation.
     */
    private UiConfig() {
    }
    

    // ******************************************************************** //
    // Private Class Data.
    // ******************************************************************** //

    /**
	 * True if we're operating in batch mode.
     */
    private static boolean batchMode;
    
    /**
     * Our screen resolution, in DPI.
     */
    private static int screenDpi;

    /**
	 * Configured spacing to be applied around components in sub-panels.
     */
    private static int panelPad;
    
    /**
	 * Configured spacing to be applied between components in grids.
     */
    private static int gridSpacing;
    
}
