package org.evmelin.fractest.palettes;

import org.evmelin.fractest.FracTest;
import org.evmelin.swing.widget.JGridPanel;

/**
 * Abstract superclass for custom palette UI panels.
 */
public abstract class PaletteUi extends JGridPanel {

    /**
     * Create a new palette panel.
     * 
	 * @param	app			The parent app.
     * @param	spc			Size of the space between widgets.
     */
    protected PaletteUi(FracTest app, int spc) {
        // The same gap is used horizontally and vertically between widgets.
        super(spc, spc);
        parentApp = app;
    }

    public abstract void setEditable(boolean editable);

    /**
     * Set the panel contents to correspond to the given palette.
     * 
     * @param	pal			Palette to use.
     */
    public abstract void editUi(Palette pal);

    /**
     * Read the panel contents and construct a palette.
     * 
     * @param   	type	Palette type requested.
     * @return				The palette.
     */
    public abstract Palette readUi(Palette.Type type);

    /**
     * Subclasses call this whenever the user edits a field, so the application can react to the
     * changed palette data.
     */
    protected void dataEdited() {
    	parentApp.viewDataEdited();
    }
    
    /**
     * Subclasses release any windows or dialogues they own here.
     */
    public abstract void dispose();

	private static final long serialVersionUID = -212950565094430992L;

	private final FracTest parentApp;
}
