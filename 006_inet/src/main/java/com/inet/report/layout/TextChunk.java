/*
 * A layout chunk of type 1 holding a text and its font. setText measures the text's width with the
 * font layout. appendChunk adds the other chunk's width, while appendText and trimLeadingSpace
 * leave the width unchanged.
 */
package com.inet.report.layout;

import com.inet.font.layout.FontLayout;
import com.inet.font.layout.TextFont;

/**
 * A chunk of plain text.
 */
public class TextChunk extends LayoutChunk {
    
    private String text;
    private TextFont font;

    /**
     * Constructor
     */
    public TextChunk( String text, TextFont font ) {
        type = 1;
        this.text = text;
        this.font = font;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return this.text + "(" + getWidth() + ")";
    }

    public String getText() {
        return this.text;
    }
    
    public void appendChunk( TextChunk chunk ) {
        // The widths are added rather than remeasured, so the combined width is the sum of both
        // chunk widths.
        text = text.concat( chunk.text );
        width += chunk.getWidth();
    }

    public void appendText(String s ) {
        // The width is left unchanged, so it no longer matches the longer text until setText is
        // called.
        text = text.concat(s);
    }

    public FontLayout getFontMetrics() {
        return font.getLayout();
    }

    public int getColor() {
        return font.getColor();
    }

    public void setText( String text ) {
        this.text = text;
        // Remeasures the whole text with the font layout, replacing any width that was summed
        // before.
        width = font.getLayout().stringWidth( text );
    }

    public TextFont getFont() {
        return font;
    }

    /**
     * Moves one leading space to the end, e.g. " ab" becomes "ab ", so the length and width stay
     * the same.
     */
    void trimLeadingSpace() {
        if( text.length() > 0 && text.charAt( 0 ) == ' ' ) {
            //move the leading ' ' to the end
            text = text.substring( 1 ) + " ";
        }
    }
}
