/*
 * Combo box whose editor's current item is read and written as plain text through getText and
 * setText.
 */
package com.inet.report.filechooser.keywords;

import javax.swing.JComboBox;

public class KeywordComboBox extends JComboBox
{
    public String getText()
    {
        return ( ( (Object)getEditor().getItem() ).toString() );
    }

    public void setText( String s )
    {
        getEditor().setItem( s );
    }
}
