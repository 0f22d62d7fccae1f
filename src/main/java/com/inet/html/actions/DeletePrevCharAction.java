/*
 * Deletes backward in an editable editor. If there is a selection, it is removed; otherwise the
 * character before the caret is removed, and a UTF-16 surrogate pair counts as one character. The
 * caret then moves back over what was removed. When nothing is removed, the editor is read-only,
 * or a BadLocationException occurs, look-and-feel error feedback is given.
 */
package com.inet.html.actions;

import java.awt.event.ActionEvent;

import javax.swing.UIManager;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

public class DeletePrevCharAction extends InetHtmlAction
{
    private static final long serialVersionUID = 1L;

    public DeletePrevCharAction()
    {
        super( "delete-previous" );
    }

    public void actionPerformed( ActionEvent e )
    {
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
                else if( dot > 0 )
                {
                    int delChars = 1;

                    // The pair check needs two characters before the caret. For example, a dot of
                    // 5 reads offsets 3 and 4.
                    if( dot > 1 )
                    {
                        String dot2 = doc.getText( dot - 2, 2 );
                        char c0 = dot2.charAt( 0 );
                        char c1 = dot2.charAt( 1 );

                        // A high surrogate followed by a low surrogate is removed as one unit.
                        if( c0 >= '\uD800' && c0 <= '\uDBFF' && c1 >= '\uDC00' && c1 <= '\uDFFF' )
                        {
                            delChars = 2;
                        }
                    }

                    doc.remove( dot - delChars, delChars );
                    // The dot moves back by the removed count, so the lower of dot and mark
                    // becomes the start of the removed text.
                    dot -= delChars;
                    error = false;
                }
                else if( mark == 0 && dot == 0 && doc.getLength() == 1 )
                {
                    doc.remove( 0, 1 );
                    error = false;
                }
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
