package com.inet.report.config.datasource.swing;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

/**
 * A document, that limits the way text can be inserted. This is used to filter
 * illegal characters (like a path separator) inserted into name fields.
 */
public class LimitedDocument extends LengthLimitedDocument {
	public LimitedDocument(int maximumLength) {
		super(maximumLength);
	}
	@Override
	public void insertString(int offset, String s, AttributeSet attributeset) throws BadLocationException {
        // An insert containing '/' anywhere, such as a pasted path, is rejected whole with a beep;
        // otherwise the superclass applies the length limit.
        if(s.indexOf('/') >= 0) {
            Toolkit.getDefaultToolkit().beep();
            return;
        }
        super.insertString(offset, s, attributeset);	
	}
}
