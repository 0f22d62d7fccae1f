package com.inet.report.config.datasource.swing;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

/**
 * Text document with a limited length that rejects any input containing a '/'.
 */
public final class LimitedDocument extends LengthLimitedDocument {

    public LimitedDocument( int limit ) {
        super( limit );
    }

    public final void insertString( int offs, String str, AttributeSet a ) throws BadLocationException {
        // One slash anywhere rejects the whole insert, so a pasted text with a slash inserts
        // nothing at all.
        if( str.indexOf( '/' ) >= 0 ) {
            //do not permit forward slashes
            Toolkit.getDefaultToolkit().beep();
            return;
        }
        // The length limit is enforced by the superclass.
        super.insertString( offs, str, a );
    }

}
