/*
 * Deletes forward in an editable editor. If there is a selection, it is removed; otherwise the
 * character after the caret is removed, and a UTF-16 surrogate pair counts as one character. A
 * read-only editor, a caret at the document end, or a BadLocationException leads to look-and-feel
 * error feedback. The caret ends at the lower of dot and mark.
 */
package com.inet.html.actions;

import java.awt.event.ActionEvent;

import javax.swing.UIManager;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

public class DeleteNextCharAction extends InetHtmlAction
{
    private static final long serialVersionUID = 1L;

    public DeleteNextCharAction()
    {
        super( "delete-next" );
    }

    public void actionPerformed( ActionEvent e )
    {
        // This stays true unless a removal succeeds, so an exception also ends in error feedback.
        boolean error = true;
        JTextComponent editor = getHtmlEditor( e );
        if( (editor != null) && (editor.isEditable()) )
        {
            try
            {
                Document doc = editor.getDocument();
                Caret caret = editor.getCaret();
                int dot = caret.getDot();
                int mark = caret.getMark();
                if( dot != mark )
                {
                    doc.remove( Math.min( dot, mark ), Math.abs( dot - mark ) );
                    error = false;
                }
                else if( dot < doc.getLength() )
                {
                    int delChars = 1;

                    // The pair check needs two characters after the caret, so it is skipped when
                    // the caret is at the last position.
                    if( dot < doc.getLength() - 1 )
                    {
                        String dot2 = doc.getText( dot, 2 );
                        char c0 = dot2.charAt( 0 );
                        char c1 = dot2.charAt( 1 );

                        // A high surrogate followed by a low surrogate is one code point, so both
                        // are removed. A lone surrogate is removed alone.
                        if( c0 >= '\uD800' && c0 <= '\uDBFF' && c1 >= '\uDC00' && c1 <= '\uDFFF' )
                        {
                            delChars = 2;
                        }
                    }

                    doc.remove( dot, delChars );
                    error = false;
                }
                // After a forward delete the caret stays at the same offset. After a selection
                // delete it moves to the selection start.
                editor.setCaretPosition( Math.min( dot, mark ) );
            }
            catch( BadLocationException bl )
            {
            }
        }
        if( error )
        {
            UIManager.getLookAndFeel().provideErrorFeedback( editor );
        }
    }
}
