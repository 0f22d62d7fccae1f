/*
 * Keeps a text document from growing past a fixed character count; an insert that would exceed it
 * is cut to the room left, and the system beep signals that text was dropped.
 */
package com.inet.report.config.datasource.swing;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A plain document with a specified length limit
 */
public class LimitedDocument extends PlainDocument
{

    private final int limit;

    public LimitedDocument( int limit )
    {
        this.limit = limit;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void insertString( int offs, String str, AttributeSet a ) throws BadLocationException
    {
        int len = getLength();
        // With limit 10 and 8 characters present, inserting abcd stores only ab and beeps; once
        // the limit is reached, nothing is stored and only the beep sounds.
        if( len + str.length() <= limit )
        {
            super.insertString( offs, str, a );
        }
        else
        {
            if( len < limit )
            {
                super.insertString( offs, str.substring( 0, limit - len ), a );
            }
            Toolkit.getDefaultToolkit().beep();
        }
    }
}
