package org.evmelin.fractest.palettes;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

import org.evmelin.fractest.FracTest;
import org.evmelin.fractest.palettes.Palette.Type;

/**
 * <p>This class provides the user interface for user-specified gradient
 * palettes.
 * 
 */
class GradientUi
    extends PaletteUi
{

	private static final long serialVersionUID = 767982704525092072L;


    // ********************************************************************
    // Constructor
    // ********************************************************************

    
    /**
     * Initialise the Palette UI.
     * 
     * @param   app         The FracTest application.
     * @param   spc         Passed on to the base palette UI.
     */
    protected GradientUi(FracTest app, int spc) {
        super(app, spc);
        
        // Each GradientUi has its own editor, which is disposed along with this instance.
        paletteEditor = new PaletteEditor(app, 2);
        
        // Column weights are set before the first row is added, so that row is laid out with them.
        colWeights(0, 1, 1, 1);
        
        newRow("Colours:");
        editPalette = new JButton("Edit");
        editPalette.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) { palEdit(); }
        });
        add(editPalette, 3, true, true);
    }
    

    // ********************************************************************
    // UI construction
    // ********************************************************************
    
    
    /**
     * Open the palette editor.
     */
    private void palEdit() {
    	paletteEditor.windowOpen();
    }
    
	@Override
	public void setEditable(boolean enabled) {
		editPalette.setEnabled(enabled);
	}
	

    // ********************************************************************
    // Palette access
    // ********************************************************************
    
	
	@Override
	public void editUi(Palette p) {
		// This is only an assertion. With assertions disabled, a palette of another type fails on
		// the cast below with a ClassCastException.
		assert p instanceof Gradient;
		Gradient grad = (Gradient) p;
		paletteEditor.setPalette(grad.getSpace(), grad.getColours());
	}
	
	
    @Override
    public Palette readUi(Type pt) {
    	assert pt == Type.GRADIENT;
    	Space space = paletteEditor.getColourSpace();
        float[][] cols = paletteEditor.getColourTable();
        // The editor was built for 2 colours, so the table should hold exactly a start and an end
        // colour.
        assert cols.length == 2;
        return Gradient.getPalette(space, cols[0], cols[1]);
    }

    
    // ********************************************************************
    // Cleanup
    // ********************************************************************
    

    @Override
    public void dispose() {
       paletteEditor.dispose();
    }

    
    // ********************************************************************
    // Private Local Data
    // ********************************************************************

    // The editor for 2-colour palettes.
    private PaletteEditor paletteEditor;

    // The button to edit a custom palette.
    private JButton editPalette = null;

}
