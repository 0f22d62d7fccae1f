package com.inet.report.config.datasource.swing;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Document that accepts at most a fixed number of characters and beeps when text is cut off.
 */
public class LimitDocument extends PlainDocument {
    private final int limit;


    public LimitDocument( int limit ) {
        this.limit = limit;
    }

    public void insertString( int offset, String str, AttributeSet set )
            throws BadLocationException {
        int length = getLength();
        // Text that fits is inserted whole; otherwise only the leading part that fits is kept,
        // e.g. limit 10, length 8 and "abcd" inserts "ab" and beeps.
        if( length + str.length() <= limit ) {
            super.insertString( offset, str, set );
        } else {
            if( length < limit ) {
                super.insertString( offset, str.substring( 0, limit - length ), set );
            }
            Toolkit.getDefaultToolkit().beep();
        }
    }

}
