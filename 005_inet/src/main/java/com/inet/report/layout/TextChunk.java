package com.inet.report.layout;

import com.inet.font.layout.FontContext;
import com.inet.font.layout.FontLayout;

/**
 * a chunk object identifies items in a lines that have the same formatting
 * parameters
 * */
public class TextChunk extends LayoutChunk {

    private String text; // the text this chunk represents
    private FontContext context;

    // creates a new instance of a textchunk with the given fonts' metrics.
    public TextChunk( String _text, FontContext context ) {
        // Type 1 marks a text chunk. BulletChunk uses 3.
        type = 1;
        text = _text;
        this.context = context;
    }

    /**
     * returns a string description of this item for debug purposes
     * 
     * @return the String
     * */
    @Override
    public String toString() {
        return text + "(" + getWidth() + ")";
    }

    public String getText() {
        return text;
    }

    /**
     * Adds the other chunk's stored width without re-measuring the joined text.
     */
    public void append( TextChunk chunk ) {
        text = text.concat( chunk.text );
        width += chunk.getWidth();
    }

    /**
     * Only the text changes. The stored width is not updated.
     */
    public void appendText( String txt ) {
        text = text.concat( txt );
    }

    public FontLayout getFontLayout() {
        return context.getFontLayout();
    }

    public int getColor() {
        return context.getColor();
    }

    public void setText( String txt ) {
        text = txt;
        width = context.getFontLayout().stringWidth( txt );
    }

    public FontContext getContext() {
        return context;
    }

    /**
     * moves a leading space to the end of the chunk
     */
    void trimLeadingSpace() {
        if( text.length() > 0 && text.charAt( 0 ) == ' ' ) {
            text = text.substring( 1 ) + " ";
        }
    }

}
