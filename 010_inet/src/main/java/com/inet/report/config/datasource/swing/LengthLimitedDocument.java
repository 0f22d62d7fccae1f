package com.inet.report.config.datasource.swing;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

/**
 * Simple document model with limitation on number of characters. Additionally,
 * text containing a slash is rejected.
 */
public class LengthLimitedDocument extends LimitedDocument
{

    /**
     * Constructor
     * 
     * @param maxLength
     *            max number of characters that are accepted
     */
    public LengthLimitedDocument( int maxLength )
    {
        super( maxLength );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void insertString( int offs, String str, AttributeSet a ) throws BadLocationException
    {
        // An insert containing a slash anywhere, such as a pasted string, is rejected whole with a
        // beep. Other text goes on to the length limit in LimitedDocument.
        if( str.indexOf( '/' ) >= 0 )
        {
            Toolkit.getDefaultToolkit().beep();
        }
        else
        {
            super.insertString( offs, str, a );
            return;
        }
    }

}
