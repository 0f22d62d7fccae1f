/*
 * Toggles bold in an HTML editor backed by an InetHtmlDocument. With a selection, the weight of
 * the character just inside the selection's anchor end decides the new weight for the whole range.
 * For a JTextPane the input attributes are toggled as well, which sets the weight of the next
 * typed text, and caret listeners are notified.
 */
package com.inet.html.actions;

import com.inet.html.InetHtmlDocument;
import com.inet.html.css.CSS;
import com.inet.html.parser.converter.FontWeight;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JEditorPane;
import javax.swing.JTextPane;
import javax.swing.text.Caret;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;

public class BoldAction extends InetHtmlAction
{
    private static final long serialVersionUID = 1L;

    public BoldAction()
    {
        super( "font-bold" );
    }

    public Object getValue( String key )
    {
        if( key == Action.SHORT_DESCRIPTION )
        {
            return InetHtmlAction.getTranslation( "bold" );
        }
        return super.getValue( key );
    }

    public void actionPerformed( ActionEvent e )
    {
        JEditorPane editor = getHtmlEditor( e );
        Document doc = editor != null ? editor.getDocument() : null;

        if( editor != null && doc instanceof InetHtmlDocument )
        {
            Caret caret = editor.getCaret();
            // Only a non-empty selection changes the document. A bare caret only flips the input
            // attributes further below.
            if( (caret.getDot() - caret.getMark()) != 0 )
            {
                // Start at the mark. When the selection runs backwards, the mark is its exclusive
                // end, so p steps back onto a selected character. Example: mark 8 and dot 3 give p
                // = 7.
                int p = caret.getMark();
                if( caret.getDot() < caret.getMark() )
                {
                    p--;
                }
                Element paragraph = ((InetHtmlDocument)doc).getParagraphElement( p );
                // If p is the last offset of its paragraph, the character before it is used
                // instead.
                if( (paragraph.getEndOffset() - 1) == p )
                {
                    p--;
                }

                Element ch = ((InetHtmlDocument)doc).getCharacterElement( p );
                // The new weight is the opposite of that one character's weight, so a mixed
                // selection becomes uniform.
                boolean bold = !CSS.isBold( ch );
                SimpleAttributeSet sas = new SimpleAttributeSet();
                CSS.setFontWeight( sas, bold );
                int start = Math.min( caret.getDot(), caret.getMark() );
                int end = Math.max( caret.getDot(), caret.getMark() );
                ((InetHtmlDocument)doc).setCharacterAttributes( start, end - start, sas, false );
            }
            if( editor instanceof JTextPane )
            {
                MutableAttributeSet inputAttributes = ((JTextPane)editor).getInputAttributes();
                Object bold = inputAttributes.getAttribute( CSS.Attribute.FONT_WEIGHT );
                // Bold is switched on when the input attributes hold no weight or hold a non-bold
                // FontWeight. Any other value, including an object that is not a FontWeight,
                // switches it off.
                CSS.setFontWeight( inputAttributes, bold == null || (bold instanceof FontWeight && !((FontWeight)bold).isBold()) );
                updateCaretListeners( editor );

            }
        }
    }
}
