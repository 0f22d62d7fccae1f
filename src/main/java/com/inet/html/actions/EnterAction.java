/*
 * Handles the insert-break key in an HTML editor. Any selection is removed first, and for an
 * InetHtmlDocument a paragraph break is made at the selection start. A read-only editor only gets
 * error feedback. For any other document, or when no editor is found, the optional wrapped default
 * action runs instead.
 */
package com.inet.html.actions;

import com.inet.html.InetHtmlDocument;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JEditorPane;
import javax.swing.UIManager;
import javax.swing.text.Document;
import javax.swing.text.StyledEditorKit;

public class EnterAction extends InetHtmlAction
{

    private static final long serialVersionUID = 1L;

    private final Action defaultAction;

    /**
     * Holds the editor from the most recent event and is overwritten on each call.
     */
    private JEditorPane editor;

    public EnterAction( Action defaultAction )
    {
        super( StyledEditorKit.insertBreakAction );
        this.defaultAction = defaultAction;
    }

    public EnterAction()
    {
        super( StyledEditorKit.insertBreakAction );
        defaultAction = null;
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

            // The start is read before the selection is removed, so the break lands where the
            // selection began.
            int p0 = editor.getSelectionStart();
            if( (editor.getSelectionEnd() - p0) > 0 )
            {
                editor.replaceSelection( "" );
            }

            Document doc = editor.getDocument();
            if( doc instanceof InetHtmlDocument )
            {
                ((InetHtmlDocument)doc).performParagraphBreak( p0 );
                return;
            }

        }
        // This is reached only without an InetHtmlDocument; a null defaultAction makes the key do
        // nothing.
        if( defaultAction != null )
        {
            defaultAction.actionPerformed( e );
        }
    }
}
