package com.inet.report.config.datasource.swing;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

/**
 * This class disallow the symbol '/' in datasource names
 * 
 * 
 */
public class DataSourceNameDocument extends LimitDocument
{

    /**
     * Creates a new instance of DataSourceNameDocument.
     * 
     * @param limit the allowed number of chars.
     */
    public DataSourceNameDocument( int limit )
    {
        super( limit );
    }

    /**
     * Rejects the inserted text with a beep if it contains '/'.
     */
    public void insertString( int offs, String str, AttributeSet a ) throws BadLocationException
    {
        // One '/' anywhere rejects the whole insertion, so pasted text containing a slash is
        // dropped completely.
        if( str.indexOf( '/' ) >= 0 )
        {
            Toolkit.getDefaultToolkit().beep();
            return;
        }

        // The length limit of LimitDocument applies only after the slash check has passed.
        super.insertString( offs, str, a );
    }
}
