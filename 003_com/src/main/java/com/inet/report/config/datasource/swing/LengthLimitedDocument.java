package com.inet.report.config.datasource.swing;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

/**
 * Document that limits the number of characters stored in the text field
 * and rejects any text containing a slash.
 */
public class LengthLimitedDocument extends LimitedDocument
{

	public LengthLimitedDocument(int maxLength)
	{
		super(maxLength);
	}

	@Override
	public void insertString(int offset, String str, AttributeSet attrs)
			throws BadLocationException
	{
		// Any insert with a slash is refused whole with a beep, pasted text included. This check
		// runs before the length limit.
		if (str.indexOf('/') >= 0)
		{
			Toolkit.getDefaultToolkit().beep();
			return;
		}
		
		// the length limit is handled by the super class
		super.insertString(offset, str, attrs);
		
	}
	
}
