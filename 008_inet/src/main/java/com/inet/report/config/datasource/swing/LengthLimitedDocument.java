/*
 * Plain-text document that never lets its length exceed maxLength, cutting off inserts that are
 * too long and beeping.
 */
package com.inet.report.config.datasource.swing;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class LengthLimitedDocument extends PlainDocument 
{

	private final int maxLength;

	/**
	 * Creates a document accepting at most the given number of characters.
	 */
	public LengthLimitedDocument( int maxLength )
	{
		super();
		this.maxLength = maxLength;
	}

	public void insertString( int offs, String str, AttributeSet a ) throws BadLocationException {
		int length = getLength();
		if( length + str.length() <= maxLength )
		{
			super.insertString( offs, str, a );
		}
		else
		{
			// When the document is already full nothing is inserted, but the beep still sounds.
			if( length < maxLength )
			{
				// With maxLength 10 and length 8, inserting "abcd" keeps only "ab".
				super.insertString( offs, str.substring( 0, maxLength - length ), a );
			}
			Toolkit.getDefaultToolkit().beep();
		}
	}
}
