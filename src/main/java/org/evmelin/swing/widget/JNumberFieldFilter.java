/*
 * Numeric input fields use this document to accept typed or pasted text only when every character
 * is in an allowed set; JNumberTextArea and JNumberTextField install it and set that set through
 * setValidChars.
 */
package org.evmelin.swing.widget;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

class JNumberFieldFilter
	extends PlainDocument
{
	void setValidChars(String ch) {
		validChars = ch;
	}

	@Override
	public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException
	{
		String text = getText(0, offset) + str + getText(offset, getLength()-offset);

		if ((str == null) || (text == null)) return;

		final int strLength = str.length();
		// One character outside validChars drops the whole insertion silently, so pasting "12a"
		// inserts nothing.
		for (int i=0; i<strLength; i++)
			if (validChars.indexOf(str.charAt(i)) == -1) return;

		super.insertString(offset, str, attr);
	}

	private String validChars = "0123456789-+";
	private static final long serialVersionUID = -6577133884952844517L;
}
