package org.evmelin.swing.widget;

import org.evmelin.extmath.QdReal;
import org.evmelin.fixed.BaseFixed;
import org.evmelin.fixed.Fixed;

// ----------------------------------------------------------------------

/**
 * Subclass of JTextArea which provides numeric input for floating-point
 * numbers only.  This includes double and QdReal.
 */
public class JFloatTextArea
	extends JNumberTextArea
{
	public JFloatTextArea(int rows, int cols) {
		super(rows, cols);
		// On top of the integer characters, this allows '.', 'e' and 'E' for decimals and
		// exponents.
		setValidChars("0123456789-+.eE, \t\r\n");
	}


	/**
	 * Sets whether the display should be displayed in scientific notation
	 * or not
	 * 
	 * @param sci Display scientific notation
	 */
	public void setScientific(boolean sci) {
		scientificDisplay = sci;
	}


	public boolean isEmpty() {
		String t = getText().trim();
		if (t.length() == 0)
			return true;
		return false;
	}


	/**
	 * Get the current value.
	 * 
	 * @return				The field value; 0 if no value is present.
	 */
	public double getDouble() {
		String t = getText().trim();
		// Empty text gives 0. Text such as "1,2" passes the input filter but makes parseDouble
		// throw NumberFormatException.
		return t.length() == 0 ? 0 : Double.parseDouble(t);
	}


	/**
	 * Set the value in the field.
	 * 
	 * @param				The value to set.
	 */
	public void setDouble(double value) {
		setText(String.valueOf(value));
	}


	/**
	 * Get the current value.
	 * 
	 * @return				The field value, as a QdReal.  If no 
	 * value is present, or if the text can't be parsed into a QdReal,
	 * returns null.
	 */
	public QdReal getQdReal() {
		String t = getText().trim();
		try {
			// Empty or unparseable text both give null, so a caller cannot tell the two cases
			// apart.
			return t.length() == 0 ? null : new QdReal(t);
		}
		catch (NumberFormatException e) {
			return null;
		}
	}


	/**
	 * Set the value in the field.
	 * 
	 * @param				The value to set.
	 */
	public void setQdReal(QdReal value) {
		if (value == null)
			setText("");
		else {
			String txt;
			// The flag only affects how values are written into the field; parsing accepts either
			// form.
			if (scientificDisplay) {
				txt = value.toSciString();
			}
			else {
				txt = value.toString();
			}
			setText(txt);
		}
	}


	/**
	 * Get the current value.  If no value is present in the field, or if the
	 * text in the field can't be parsed, returns null.
	 * 
	 * @return				The field value as a Fixed; null
	 * if no value is present.
	 */
	public Fixed getFixed() {
		String t = getText().trim();
		try {
			// Only NumberFormatException becomes null; any other exception from the parser
			// propagates.
			return t.length() == 0 ? null : Fixed.fromString(t);
		}
		catch (NumberFormatException e) {
			return null;
		}
	}


	/**
	 * Get the current value as a Fixed.  If no value is present in the field, or
	 * if the text in the field can't be parsed, returns null.
	 * 
	 * @param	iwords		Number of words in integer half of the result.
	 * @param	fwords		Number of words in fractional half of the result.
	 * @return				The field value as a Fixed with the given
	 * 						iwords and fwords; null if no value is present.
	 */
	public Fixed getFixed(int iwords, int fwords) {
		String t = getText().trim();
		try {
			return t.length() == 0 ? null : Fixed.fromString(iwords, fwords, t);
		}
		catch (NumberFormatException e) {
			return null;
		}
	}


	/**
	 * Set the value in the field.
	 * 
	 * @param	The value to set
	 */
	public void setFixed(BaseFixed value) {
		if (value == null) {
			// Null clears the field, and the getters map an empty field back to null.
			setText("");
		}
		else {
			String txt;
			if (scientificDisplay) {
				txt = value.toSciString();
			}
			else {
				txt = value.toString();
			}
			setText(txt);
		}
	}

	private boolean scientificDisplay = false;
	private static final long serialVersionUID = -1732487548214341364L;
}
