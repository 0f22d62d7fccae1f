package com.inet.report.config.datasource.swing;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Document that accepts no more than a fixed number of characters and beeps
 * when input is cut off.
 */
public class LengthLimitedDocument extends PlainDocument {
    
    private final int maxLength;
    
    public LengthLimitedDocument( int maxLength ) {
        this.maxLength = maxLength;
    }
    
    /**
     * Text past the limit is cut off, not rejected: with 8 of 10 characters present, inserting
     * "abcd" keeps "ab" and beeps.
     */
    public void insertString( int offset, String  str, AttributeSet a ) throws BadLocationException {
        int length = getLength();
        if( (length+str.length()) <= maxLength ) {
            super.insertString(offset, str, a);
        } else {
            // When the document is already full nothing is inserted, but the beep still sounds.
            if( length < maxLength ) {
                super.insertString(offset, str.substring(0, maxLength-length), a);
            }
            Toolkit.getDefaultToolkit().beep();
        }
    }
}
