package org.evmelin.swing.widget;

import javax.swing.JTextField;

// ----------------------------------------------------------------------

/**
 * Subclass of JTextField which provides numeric input for integers only.
 * This restricts input to 0-9, plus and minus.
 */
public class JNumberTextField
	extends JTextField
{

	public JNumberTextField(int maxLen) {
		// Visible columns are three quarters of maxLen. For example, maxLen 8 gives 6.
		super((int) (maxLen * 3.0f / 4.0f));
		setMaxLength(maxLen);
		numberFieldFilter = new JNumberFieldFilter();
		// The filter checks characters only; maxLength is stored but not enforced here.
		super.setDocument(numberFieldFilter);
	}


	/**
	 * Set the maximum length.  The length of text in the field should be 
	 * at most this number.  The default is 0, which means no maximum.
	 * 
	 * @param				The maximum length of text.  <= 0 means no
	 * 						maximum.
	 */
	public void setMaxLength(int maxLen) {
		// Any non-positive value is stored as 0, meaning no limit.
		if (maxLen > 0)
			maxLength = maxLen;
		else
			maxLength = 0;
	}


	/**
	 * Get the maximum length.
	 * 
	 * @return				The maximum length of text.  <= 0 means no
	 * 						maximum.
	 */
	public int getMaxLength() {
		return maxLength;
	}

	
	/**
	 * Get the current value.
	 * 
	 * @return				The field value; 0 if no value is present.
	 */
	public int getInt() {
		String t = getText();
		// An empty field gives 0. Overflow or a lone "-" throws NumberFormatException.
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
		String t = getText();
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
		numberFieldFilter.setValidChars(ch);
	}

	private int maxLength = 0;

	private JNumberFieldFilter numberFieldFilter;

	private static final long serialVersionUID = 8700540368758356933L;
}
