/*
 * Passes the selected range of an InetHtmlDocument to its changeListStatus method, together with
 * whether a numbered list is meant. The flag given at construction also picks the action name and
 * the tooltip resource key.
 */
package com.inet.html.actions;

import com.inet.html.InetHtmlDocument;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JEditorPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

public class ListAction extends InetHtmlAction
{
    private static final long serialVersionUID = 1L;

    private boolean           numberedList;

    public ListAction( boolean numbered )
    {
        super( numbered ? "numberedListAction" : "bulletListAction" );
        numberedList = numbered;
    }

    public Object getValue( String key )
    {
        if( key == Action.SHORT_DESCRIPTION )
        {
            if( numberedList )
            {
                return InetHtmlAction.getTranslation( "numbered_list" );
            }
            // Bullet list actions look up the resource key "bulled_list" exactly as written.
            return InetHtmlAction.getTranslation( "bulled_list" );
        }
        return super.getValue( key );
    }

    public void actionPerformed( ActionEvent e )
    {
        JEditorPane editor = getHtmlEditor( e );
        Document doc = editor != null ? editor.getDocument() : null;
        if( editor != null && doc instanceof InetHtmlDocument )
        {
            // With no selection both offsets equal the caret, so a length of zero is passed.
            int pos0 = editor.getSelectionStart();
            int pos1 = editor.getSelectionEnd();
            try
            {
                ((InetHtmlDocument)doc).changeListStatus( pos0, pos1 - pos0, numberedList );
            }
            catch( BadLocationException ex )
            {
                // A bad offset only prints a stack trace and gives no error feedback.
                ex.printStackTrace();
            }
        }
    }
}
