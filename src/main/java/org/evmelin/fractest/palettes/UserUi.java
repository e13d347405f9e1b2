package org.evmelin.fractest.palettes;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

import org.evmelin.fractest.FracTest;

/**
 * Panel to edit a user palette.
 * 
 */
class UserUi
	extends PaletteUi
{

	private static final long serialVersionUID = 1L;

	// ******************************************************************** //
	// Construction.
	// ******************************************************************** //
	
	/**
	 * Create and initialise a UserUi editor.
     * 
     * @param   app     The application we belong to.
     * @param   spc     Passed on to the PaletteUi constructor.
	 */
	protected
	UserUi(FracTest app, int spc) {
		super(app, spc);
		// Each UserUi constructs its own editor.
		paletteEditor = new PaletteEditor(app, 0);
		
	    colWeights(new int[] { 0, 1, 1, 1 });
	    
        newRow("Colours:");
    	editPalette = new JButton("Edit");
		editPalette.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
		    	palEdit();
		    }
		});
		add(editPalette, 3, true, true);
	}
	
	// ******************************************************************** //
	// Main Panel Handling.
	// ******************************************************************** //

	/**
	 * Open the palette editor.
	 */
	private void
	palEdit() {
		paletteEditor.windowOpen();
	}

	/**
	 * Set the UI enabled / disabled.
	 * 
	 * @param	enabled		True to enable the UI, false to disable it.
	 */
	public void
	setEditable(boolean enabled) {
		editPalette.setEnabled(enabled);
	}
	
	/**
	 * Set up the user interface from the data in the given palette.
     * 
     * @param   p       The palette to edit.
	 */
	public void
	editUi(Palette p) {
		assert (p instanceof User);
		User user = (User) p;

		// The editor receives this palette's own colour array, not a copy.
		paletteEditor.setPalette(user.getSpace(), user.getColours());
	}
	
	/**
	 * Read the user interface and create a palette based on the new data.
     * 
     * @param	pt			The type of Palette we want to create.
     * @return				The new palette.
	 */
	public Palette
	readUi(Palette.Type pt) {
		assert (pt == Palette.Type.USER);
		// If the table is unchanged, getPalette returns the cached palette with the same key.
		float[][] cols = paletteEditor.getColourTable();
		Space space = paletteEditor.getColourSpace();
		return User.getPalette(space, cols);
	}

	// ******************************************************************** //
	// Cleanup.
	// ******************************************************************** //

	/**
     * Free any used resources, disposing of the palette editor.
	 */
	public void
	dispose() {
		// paletteEditor belongs to this UserUi alone, so disposing it here affects no
		// other instances.
		paletteEditor.dispose();
	}

    // ******************************************************************** //
    // Private Data.
    // ******************************************************************** //
    
    // Our palette editor.
    private PaletteEditor paletteEditor;

    // Button to open the palette editor.
    private JButton editPalette = null;
    
}
