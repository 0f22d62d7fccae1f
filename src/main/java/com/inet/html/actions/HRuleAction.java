/*
 * Inserts a horizontal rule into an InetHtmlDocument at the selection start, after removing any
 * selected text. A read-only editor only gets error feedback. For other document types the
 * selection is still removed, and nothing else happens.
 */
package com.inet.html.actions;

import com.inet.html.InetHtmlDocument;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JEditorPane;
import javax.swing.UIManager;
import javax.swing.text.Document;

public class HRuleAction extends InetHtmlAction
{

    private static final long serialVersionUID = 1L;

    /**
     * Holds the editor from the most recent event and is overwritten on each call.
     */
    private JEditorPane editor;

    public HRuleAction()
    {
        super( "InsertHR" );
    }

    public Object getValue( String key )
    {
        if( key == Action.SHORT_DESCRIPTION )
        {
            // The tooltip comes from the "hr" resource key, or is the key itself when no
            // translation exists.
            return InetHtmlAction.getTranslation( "hr" );
        }
        return super.getValue( key );
    }

    public void actionPerformed( ActionEvent e )
    {
        editor = getHtmlEditor( e );
        if( editor != null )
        {
            if( !editor.isEditable() )
            {
                UIManager.getLookAndFeel().provideErrorFeedback( editor );
                return;
            }

            // The start is read before the selection is removed, so the rule goes where the
            // selection began.
            int p0 = editor.getSelectionStart();
            if( (editor.getSelectionEnd() - p0) > 0 )
            {
                editor.replaceSelection( "" );
            }

            Document doc = editor.getDocument();
            if( doc instanceof InetHtmlDocument )
            {
                ((InetHtmlDocument)doc).insertHRule( p0 );
                return;
            }
        }
    }

}
