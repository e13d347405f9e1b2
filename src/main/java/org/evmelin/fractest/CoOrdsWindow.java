package org.evmelin.fractest;

import javax.swing.JDialog;
import javax.swing.JLabel;

import org.evmelin.fixed.BaseFixed;
import org.evmelin.fixed.Fixed;
import org.evmelin.swing.widget.JFloatTextField;
import org.evmelin.swing.widget.JGridPanel;

/**
 * The popped-out co-ordinates window.  This takes the place of the
 * co-ordinates panel in the main window, giving the Julia seed, centre and
 * radius fields more room.  Closing the window, which only hides it, pops
 * the co-ordinates back in; the fields keep their values for that.
 */
class CoOrdsWindow
	extends JDialog
{

	// ******************************************************************** //
	// Constructor.
	// ******************************************************************** //

	/**
	 * Create the co-ordinates window.  It is not shown until windowOpen().
	 * 
	 * @param	app			The application.
	 */
	CoOrdsWindow(FracTest app) {
		// The dialog is owned by the main window, so it stays tied to that window.
		super(app, "FracTest Co-Ordinates");
		setIconImage(app.getAppIcon("fractest").getImage());
		getContentPane().add(makeCoOrdsPanel());
		// The dialog is packed after the panel is added, so it is sized to fit the fields.
		pack();
		// The dialog is centred on the main window.
		setLocationRelativeTo(app);
	}


	// ******************************************************************** //
	// UI Setup.
	// ******************************************************************** //

	/**
	 * Make the co-ordinates panel, laid out one field per row.
	 * 
	 * @return				The panel.
	 */
	private JGridPanel makeCoOrdsPanel() {
		int sp = UiConfig.getGridSpacing();
		JGridPanel panel = new JGridPanel(sp, sp);

		// Pad and outline the panel in orange, like the panel it replaces.
		panel.setBorder(FracTest.makeCoOrdsBorder());

		juliaXField = addField(panel, "Julia X:");
		juliaYField = addField(panel, "Julia Y:");
		centreXField = addField(panel, "Centre X:");
		centreYField = addField(panel, "Centre Y:");
		radiusField = addField(panel, "Radius:");
		// Only the radius is shown in scientific form; the other fields are not.
		radiusField.setScientific(true);

		return panel;
	}


	/**
	 * Add a labelled field on a new row.  It is read-only in batch mode.
	 * 
	 * @param	panel		The panel to add to.
	 * @param	label		The field's label.
	 * @return				The new field.
	 */
	private static JFloatTextField addField(JGridPanel panel, String label) {
		JFloatTextField field = new JFloatTextField(FIELD_LEN);
		// In batch mode the fields still show the values, but the user can't edit them.
		field.setEditable(!UiConfig.isBatchMode());
		// Each label and field pair starts its own row, which gives one field per row.
		panel.newRow();
		panel.add(new JLabel(label), false);
		panel.add(field, true);
		return field;
	}


	// ******************************************************************** //
	// Window Control.
	// ******************************************************************** //

	/**
	 * Show the window with the given co-ordinates.
	 * 
	 * @param	jx			Julia seed X; null for no Julia seed.
	 * @param	jy			Julia seed Y; null for no Julia seed.
	 * @param	cx			Centre X.
	 * @param	cy			Centre Y.
	 * @param	r			Radius.
	 */
	void windowOpen(BaseFixed jx, BaseFixed jy, BaseFixed cx, BaseFixed cy, BaseFixed r) {
		// The fields are filled before the window is shown, so it never appears with old values.
		setCoOrds(jx, jy, cx, cy, r);
		setVisible(true);
	}


	/**
	 * Hide the window.  The co-ordinates are kept.
	 */
	void windowClose() {
		// The window is hidden, not disposed, so the same fields and values are there when it is
		// next opened.
		setVisible(false);
	}


	// ******************************************************************** //
	// Co-Ordinates.
	// ******************************************************************** //

	/**
	 * Show the given co-ordinates.
	 * 
	 * @param	jx			Julia seed X; null for no Julia seed.
	 * @param	jy			Julia seed Y; null for no Julia seed.
	 * @param	cx			Centre X.
	 * @param	cy			Centre Y.
	 * @param	r			Radius.
	 */
	void setCoOrds(BaseFixed jx, BaseFixed jy, BaseFixed cx, BaseFixed cy, BaseFixed r) {
		juliaXField.setFixed(jx);
		juliaYField.setFixed(jy);
		centreXField.setFixed(cx);
		centreYField.setFixed(cy);
		radiusField.setFixed(r);
	}


	/**
	 * Get the Julia seed X.
	 * 
	 * @return				The value; null if blank or invalid.
	 */
	Fixed getJuliaX() {
		// Each getter passes on the field's null for blank or invalid text, and callers must allow
		// for it.
		return juliaXField.getFixed();
	}


	/**
	 * Get the Julia seed Y.
	 * 
	 * @return				The value; null if blank or invalid.
	 */
	Fixed getJuliaY() {
		return juliaYField.getFixed();
	}


	/**
	 * Get the centre X.
	 * 
	 * @return				The value; null if blank or invalid.
	 */
	Fixed getCentreX() {
		return centreXField.getFixed();
	}


	/**
	 * Get the centre Y.
	 * 
	 * @return				The value; null if blank or invalid.
	 */
	Fixed getCentreY() {
		return centreYField.getFixed();
	}


	/**
	 * Get the radius.
	 * 
	 * @return				The value; null if blank or invalid.
	 */
	Fixed getRadius() {
		return radiusField.getFixed();
	}


	// ******************************************************************** //
	// Private Data.
	// ******************************************************************** //

	/** For Java serialisation versioning. */
	private static final long serialVersionUID = 1L;

	/** Maximum length of the fields; twice that of the main panel's fields. */
	private static final int FIELD_LEN = 144;

	/** Julia seed X field. */
	private JFloatTextField juliaXField;

	/** Julia seed Y field. */
	private JFloatTextField juliaYField;

	/** Centre X field. */
	private JFloatTextField centreXField;

	/** Centre Y field. */
	private JFloatTextField centreYField;

	/** Radius field. */
	private JFloatTextField radiusField;

}
