/*
 * Swing text document that rejects any insertion that would make it longer than maxLength. An
 * oversized insert is dropped whole rather than cut short, and a null string is ignored.
 */
package aten.Macro;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

class LimitedDocument extends PlainDocument
{
	private int maxLength;
	private boolean upperCase = false;
		
	LimitedDocument(int maxLength)
	{
		super();
		this.maxLength= maxLength;
	}
	
	public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException
	{
		if (str == null)
			return;
		if ((getLength() + str.length()) <= maxLength)
		{
			if (upperCase) 
				str = str.toUpperCase();
			super.insertString(offset, str, attr);
		}
	}
}
