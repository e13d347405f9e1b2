package org.evmelin.swing.widget;

import javax.swing.JTextArea;

// ----------------------------------------------------------------------

/**
 * Subclass of JTextArea which provides numeric input for integers only.
 * This restricts input to 0-9, plus, minus, commas and whitespace.
 */
public class JNumberTextArea
	extends JTextArea
{

	public JNumberTextArea(int rows, int cols) {
		super(rows, cols);
		setLineWrap(true);
		numberFieldFilter = new JNumberFieldFilter();
		// Replacing the document installs the filter, so typing and setText() are both restricted
		// to the valid characters.
		super.setDocument(numberFieldFilter);
		
		setValidChars("0123456789-+, \t\r\n");
	}


	/**
	 * Get the current value.
	 * 
	 * @return				The field value; 0 if no value is present.
	 */
	public int getInt() {
		String t = getText().replaceAll("^[,\\s]+|[,\\s]+$", "");
		// Leading and trailing separators and whitespace are stripped before parsing; an
		// empty field gives 0.
		return t.length() == 0 ? 0 : Integer.parseInt(t);
	}
	
	
	/**
	 * Set the value in the field.
	 * 
	 * @param				The value to set.
	 */
	public void setInt(int value) {
		setText(String.valueOf(value));
	}

	
	/**
	 * Get the current value.
	 * 
	 * @return				The field value; 0 if no value is present.
	 */
	public long getLong() {
		String t = getText().replaceAll("^[,\\s]+|[,\\s]+$", "");
		// This throws NumberFormatException for out-of-range values or any embedded separator.
		return t.length() == 0 ? 0 : Long.parseLong(t);
	}
	
	
	/**
	 * Set the value in the field.
	 * 
	 * @param				The value to set.
	 */
	public void setLong(long value) {
		setText(String.valueOf(value));
	}

	
	// ----------------------------------------------------------------------
	// Member data

	void setValidChars(String ch) {
		// The allowed characters are checked only on later insertions; text already in the field
		// is not re-checked.
		numberFieldFilter.setValidChars(ch);
	}

	private JNumberFieldFilter numberFieldFilter;

	private static final long serialVersionUID = 8700540368758356933L;
}
