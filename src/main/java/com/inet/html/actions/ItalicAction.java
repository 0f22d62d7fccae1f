/*
 * Toggles italic in an HTML editor backed by an InetHtmlDocument. With a selection, the style of
 * the character just inside the selection's anchor end decides the new style for the whole range.
 * For a JTextPane the input attributes are toggled as well, which styles the next typed text, and
 * caret listeners are notified. Without an editor or an InetHtmlDocument nothing happens.
 */
package com.inet.html.actions;

import com.inet.html.InetHtmlDocument;
import com.inet.html.css.CSS;
import com.inet.html.parser.converter.FontStyle;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JEditorPane;
import javax.swing.JTextPane;
import javax.swing.text.Caret;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;

public class ItalicAction extends InetHtmlAction
{
    private static final long serialVersionUID = 1L;

    public ItalicAction()
    {
        super( "font-italic" );
    }

    public Object getValue( String key )
    {
        if( key == Action.SHORT_DESCRIPTION )
        {
            return InetHtmlAction.getTranslation( "italic" );
        }
        return super.getValue( key );
    }

    public void actionPerformed( ActionEvent e )
    {
        JEditorPane editor = getHtmlEditor( e );
        Document doc = editor != null ? editor.getDocument() : null;
        if( editor == null || !(doc instanceof InetHtmlDocument) )
        {
            return;
        }

        Caret caret = editor.getCaret();
        // Only a non-empty selection changes the document. A bare caret only flips the input
        // attributes below.
        if( (caret.getDot() - caret.getMark()) != 0 )
        {
            // When the selection runs backwards, the mark is its exclusive end, so p steps back
            // onto a selected character. For example, mark 8 and dot 3 give p = 7.
            int p = caret.getMark();
            if( caret.getDot() < caret.getMark() )
            {
                p--;
            }

            Element paragraph = ((InetHtmlDocument)doc).getParagraphElement( p );
            // If p is the last offset of its paragraph, the character before it is used.
            if( (paragraph.getEndOffset() - 1) == p )
            {
                p--;
            }

            Element ch = ((InetHtmlDocument)doc).getCharacterElement( p );
            // The opposite of that one character's style is applied to the whole selection, so a
            // mixed selection becomes uniform.
            boolean italic = !CSS.isItalic( ch );
            SimpleAttributeSet sas = new SimpleAttributeSet();
            CSS.setFontStyle( sas, italic );
            int start = Math.min( caret.getDot(), caret.getMark() );
            int end = Math.max( caret.getDot(), caret.getMark() );
            ((InetHtmlDocument)doc).setCharacterAttributes( start, end - start, sas, false );
        }
        if( editor instanceof JTextPane )
        {
            MutableAttributeSet inputAttributes = ((JTextPane)editor).getInputAttributes();
            Object italic = inputAttributes.getAttribute( CSS.Attribute.FONT_STYLE );
            // Italic is switched on when the input attributes hold no style or a non-italic
            // FontStyle. Any other value switches it off.
            CSS.setFontStyle( inputAttributes, italic == null || (italic instanceof FontStyle && !((FontStyle)italic).isItalic()) );
            updateCaretListeners( editor );
        }
    }
}
