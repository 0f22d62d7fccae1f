/*
 * Sets the text alignment of the paragraphs touched by the selection in an HTML editor. The
 * StyleConstants value given at construction picks the tooltip text and is the default alignment.
 * When the event comes straight from the editor, a decimal action command can override it. The
 * alignment is stored as a CSS text-align attribute, and caret listeners are then told of the
 * current caret position.
 */
package com.inet.html.actions;

import com.inet.html.css.CSS;
import com.inet.html.parser.converter.TextAlign;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JEditorPane;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public class AlignmentAction extends InetHtmlAction
{

    private static final long serialVersionUID = 1L;

    private int               alignment;

    public AlignmentAction( String name, int alignment )
    {
        super( name );
        this.alignment = alignment; 
    }

    public Object getValue( String key )
    {
        if( key == Action.SHORT_DESCRIPTION )
        {
            // Any alignment value other than the four StyleConstants cases falls through to the
            // inherited value.
            switch( alignment )
            {
            case StyleConstants.ALIGN_LEFT:
                return InetHtmlAction.getTranslation( "font_align_left" );
            case StyleConstants.ALIGN_CENTER:
                return InetHtmlAction.getTranslation( "font_align_center" );
            case StyleConstants.ALIGN_RIGHT:
                return InetHtmlAction.getTranslation( "font_align_right" );
            case StyleConstants.ALIGN_JUSTIFIED:
                return InetHtmlAction.getTranslation( "font_align_justify" );
            }
        }
        return super.getValue( key );
    }

    public void actionPerformed( ActionEvent e )
    {
        JEditorPane editor = getHtmlEditor( e );
        if( editor != null )
        {
            int down = alignment;
            // Only an event whose source is the editor itself may carry the alignment as its
            // action command, for example "2". A command that is not numeric keeps the constructor
            // value.
            if( e != null && e.getSource() == editor )
            {
                String key = e.getActionCommand();
                try
                {
                    down = Integer.parseInt( key, 10 );
                }
                catch( NumberFormatException nfe )
                {
                }
            }

            MutableAttributeSet attr = new SimpleAttributeSet();
            // The int is narrowed to a byte, so a value outside -128..127 wraps around.
            attr.addAttribute( CSS.Attribute.TEXT_ALIGN, new TextAlign( (byte)down ) );
            // Passing false merges the alignment into the existing paragraph attributes instead of
            // replacing them.
            setParagraphAttributes( editor, attr, false );

            updateCaretListeners( editor );
        }
    }
}
