package org.evmelin.fractest.palettes;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Random;

import javax.swing.JButton;
import javax.swing.JLabel;

import org.evmelin.fractest.FracTest;
import org.evmelin.random.MT19937ar;
import org.evmelin.swing.widget.JNumberTextField;
import org.evmelin.swing.widget.JRadioSet;

/**
 * Panel to edit a randomised palette.
 * 
 */
class RandomiseUi
	extends PaletteUi
{

	private static final long serialVersionUID = 767982704965092072L;

	// ******************************************************************** //
	// Construction.
	// ******************************************************************** //
	
	/**
	 * Create and initialise a RandomiseUi editor.
     * 
     * @param   app     The application we belong to.
     * @param   spc     Passed on to the PaletteUi constructor.
	 */
	protected
	RandomiseUi(FracTest app, int spc) {
		super(app, spc);
		
	    // The label column gets no spare width; the three field columns share it equally.
	    colWeights(new int[] { 0, 1, 1, 1 });
	    
        newRow("Space:");
    	spaceSpin = new JRadioSet<Space>(Space.VALUES);
    	add(spaceSpin, 3, true, true);
	    
        newRow("Size:");
		palSizeField = new JNumberTextField(16);
		add(palSizeField, 3, true, true);
	    
        newRow("Seed:");
		palSeedField = new JNumberTextField(16);
		add(palSeedField, 3, true, true);
		
        // An empty label keeps the button aligned under the fields in the grid.
        newRow("");
		randomiseSeed = new JButton("Randomise");
		randomiseSeed.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
				palRandomSeed();
		    }
		});
		add(randomiseSeed, 3, true, true);
		
		newRow();
    	// The label is kept in a field so setHsqLabel can change it when the space changes.
    	hsqLabel = new JLabel("HS / S / B:");
		add(hsqLabel, 1, 1, true, false);
		palStepField = new JNumberTextField(4);
		add(palStepField, 1, true, true);
		palSatField  = new JNumberTextField(4);
		add(palSatField,  1, true, true);
		palBrtField  = new JNumberTextField(4);
		add(palBrtField,  1, true, true);
		
        newRow("Randomize:");
		palRndHField = new JNumberTextField(4);
		add(palRndHField, 1, true, true);
		palRndSField = new JNumberTextField(4);
		add(palRndSField, 1, true, true);
		palRndBField = new JNumberTextField(4);
		add(palRndBField, 1, true, true);
		
		spaceSpin.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setHsqLabel(spaceSpin.getSelectedItem());
			}
		});
	}
	
	// ******************************************************************** //
	// Main Panel Handling.
	// ******************************************************************** //

	/**
	 * Handle Palette Seed->Randomise events.
	 */
	private void
	palRandomSeed() {
		// Clear the sign bit so the seed is a non-negative number.
		palSeedField.setLong(rnd.nextLong() & Long.MAX_VALUE);
		// Changing the field from code does not signal an edit, so the change is reported here.
		dataEdited();
	}

	/**
	 * Set the UI enabled / disabled.
	 * 
	 * @param	enabled		True to enable the UI, false to disable it.
	 */
	public void
	setEditable(boolean enabled) {
		spaceSpin.setEnabled(enabled);
		palSizeField.setEditable(enabled);
		palSeedField.setEditable(enabled);
		randomiseSeed.setEnabled(enabled);
		palStepField.setEditable(enabled);
		palSatField.setEditable(enabled);
		palBrtField.setEditable(enabled);
		palRndHField.setEditable(enabled);
		palRndSField.setEditable(enabled);
		palRndBField.setEditable(enabled);
	}
	
	/**
	 * Set up the user interface from the data in the given palette.
     * 
     * @param   p       The palette to edit.
	 */
	public void
	editUi(Palette p) {
		// The cast relies on the caller passing a Randomise palette for this editor.
		assert (p instanceof Randomise);
		Randomise palette = (Randomise) p;
    	
    	spaceSpin.setSelectedItem(palette.getSpace());
    	// The label is set here as well because setting the selection from code might not fire the
    	// listener.
    	setHsqLabel(palette.getSpace());
		palSizeField.setInt(palette.getSize());
		palSeedField.setLong(palette.getSeed());
		palStepField.setInt(palette.getHueStep());
		palSatField.setInt(palette.getSaturation());
		palBrtField.setInt(palette.getBrightness());
		palRndHField.setInt(palette.getRandomizeHue());
		palRndSField.setInt(palette.getRandomizeSat());
		palRndBField.setInt(palette.getRandomizeBrt());
	}
	
	/**
	 * Read the user interface and create a palette based on the new data.
     * 
     * @param	pt			The type of Palette we want to create.
     * @return				The new palette.
	 */
	public Palette
	readUi(Palette.Type pt) {
		assert (pt == Palette.Type.RANDOMISE);
    	Space sp = spaceSpin.getSelectedItem();
    	int sz = palSizeField.getInt();
    	long sd = palSeedField.getLong();
    	int hs = palStepField.getInt();
    	int s = palSatField.getInt();
    	int b = palBrtField.getInt();
    	int rh = palRndHField.getInt();
    	int rs = palRndSField.getInt();
    	int rb = palRndBField.getInt();

		// Values are passed through without range checks, and equal settings return the cached
		// palette.
		return Randomise.getPalette(sp, sz, sd, hs, s, b, rh, rs, rb);
	}

    /**
     * Set our HSQ setting labels according to the given colour space.
     * 
     * @param   sp      The colour space in use.
     */
    private void
    setHsqLabel(Space sp) {
    	switch (sp) {
    	case HSV: hsqLabel.setText("HS / S / V:"); break;
    	case HSL: hsqLabel.setText("HS / S / L:"); break;
    	default:  hsqLabel.setText("HS / S / B:"); break;
    	}
    	
    }
	
	// ******************************************************************** //
	// Cleanup.
	// ******************************************************************** //

	/**
     * Free any used resources; there are none here.
	 */
	public void
	dispose() {
	}

    // ******************************************************************** //
    // Private Data.
    // ******************************************************************** //

	// Radio set to select the colour space.
	private JRadioSet<Space> spaceSpin = null;

	/** Field to specify the palette size. */
    private JNumberTextField palSizeField = null;

    /** Field to specify the palette seed */
    private JNumberTextField palSeedField = null;
    
    /** Button to randomise the palette seed. */
    private JButton randomiseSeed = null;
    
	// The label for the HSV / HSL fields.  We modify this according
    // to the user's choice of colour space.
    private JLabel hsqLabel = null;

    /** Field to specify the palette hue step setting */
    private JNumberTextField palStepField = null;

    /** Field to specify the palette saturation setting */
    private JNumberTextField palSatField = null;

    /** Field to specify the palette brightness setting */
    private JNumberTextField palBrtField = null;
    
    /** Field to specify the palette hue random setting */
    private JNumberTextField palRndHField = null;

    /** Field to specify the palette saturation random setting */
    private JNumberTextField palRndSField = null;

    /** Field to specify the palette brightness random setting */
    private JNumberTextField palRndBField = null;
    
    // A random number generator for initialising palette fields.
    private final Random rnd = new MT19937ar();

}
