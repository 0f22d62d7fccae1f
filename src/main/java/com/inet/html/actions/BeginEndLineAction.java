/*
 * Moves or extends the caret to the start or end of the visual row it sits on. getRowBeginEnd
 * steps one character at a time from the caret and maps each position to a rectangle through
 * modelToView. It stops at the first position whose rectangle no longer overlaps the caret's row
 * vertically. modelToView asks the first child of the root view, cast to HtmlRootView, using an
 * allocation that starts at the editor margin. On any exception it falls back to the editor's own
 * modelToView.
 */
package com.inet.html.actions;

import com.inet.html.views.HtmlRootView;

import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;

import javax.swing.UIManager;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.Position;

public class BeginEndLineAction extends InetHtmlAction
{

    private static final long serialVersionUID = 1L;

    /**
     * Returns the last position still on the caret's row, or -1 when the starting position has no
     * rectangle. Example: caret at 10 on a row covering 5..14 with begin true; positions 9 down to
     * 5 overlap the row, 4 lies on the row above, so 4 + 1 = 5 is returned.
     */
    public static int getRowBeginEnd( JTextComponent editor, int position, boolean begin ) throws BadLocationException
    {
        Rectangle proot = modelToView( editor, position );

        if( proot == null )
        {
            return -1;
        }

        int rowStart = proot.y;
        int rowEnd = rowStart + proot.height;

        int maxEnd = editor.getDocument().getLength();

        do
        {
            if( begin )
            {
                position--;
            }
            else
            {
                position++;
            }
            if( position <= maxEnd && position >= 0 )
            {
                proot = modelToView( editor, position );
            }
            else
            {
                proot = null;
            }
        }
        // The loop continues while a rectangle overlaps the row vertically, or while a position
        // inside 0..length has no rectangle. Stepping outside the document leaves proot null with
        // the position out of range, which ends the loop.
        while( (proot != null && rowEnd > proot.y && rowStart < (proot.y + proot.height))
               || (proot == null && position <= maxEnd && position >= 0) );
        // This undoes the final step, which landed off the row or outside the document. At the
        // document start the walk reaches -1, so 0 is returned.
        return position + (begin ? +1 : -1);
    }

    private final boolean begin;

    /**
     * When true, only the dot moves, which extends the selection from the mark. When false, the
     * caret is placed and the selection collapses.
     */
    private final boolean select;

    public BeginEndLineAction( String name, boolean begin, boolean select )
    {
        super( name );
        this.begin = begin;
        this.select = select;
    }

    public void actionPerformed( ActionEvent e )
    {
        JTextComponent editor = getHtmlEditor( e );
        if( editor != null )
        {
            try
            {
                int nguess = getRowBeginEnd( editor, editor.getCaretPosition(), begin );
                if( select )
                {
                    editor.moveCaretPosition( nguess );
                }
                else
                {
                    editor.setCaretPosition( nguess );
                }
            }
            catch( BadLocationException ble )
            {
                // An invalid position gives look-and-feel error feedback and leaves the caret
                // where it was.
                UIManager.getLookAndFeel().provideErrorFeedback( editor );
            }
        }
    }

    public static Rectangle modelToView( JTextComponent editor, int position ) throws BadLocationException
    {
        try
        {
            // A failed cast or a missing view lands in the catch below, which uses the editor's
            // standard mapping.
            HtmlRootView view = (HtmlRootView)(editor.getUI().getRootView( editor ).getView( 0 ));
            Insets insets = editor.getMargin();
            Rectangle alloc = null;
            if( insets == null )
            {
                alloc = new Rectangle( 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE );
            }
            else
            {
                alloc = new Rectangle( insets.left, insets.top, Integer.MAX_VALUE, Integer.MAX_VALUE );
            }
            return (Rectangle)view.nativeModelToView( position, alloc, Position.Bias.Forward );

        }
        catch( Exception ex )
        {
            return editor.modelToView( position );
        }
    }

}
