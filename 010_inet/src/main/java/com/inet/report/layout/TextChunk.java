package com.inet.report.layout;

import com.inet.font.layout.LayoutFont;
import com.inet.font.layout.StyledFontKey;

/**
 * A TextChunk is a part of a paragraph Text, all is stored with the same font.
 *
 */
public class TextChunk extends LayoutElement
{
    private String text;

    // font to render this text
    private StyledFontKey font;

    /**
     * Construct a text chunk for the text
     * 
     * @param text the text of the chunk
     * @param font the font of the chunk
     */
    public TextChunk( String text, StyledFontKey font )
    {
        // Type 1 marks text and type 3 marks a bullet, as set in the constructors.
        this.elementType = 1;
        this.text = text;
        this.font = font;
    }

    @Override
    public String toString()
    {
        return text + '(' + getWidth() + ')';
    }

    /**
     * Get the text of the chunk.
     * 
     * @return the text
     */
    public String getText()
    {
        return text;
    }

    /**
     * Append a chunk to this
     * 
     * @param chunk the chunk to append
     */
    public void appendChunk( TextChunk chunk )
    {
        text = text.concat( chunk.text );
        // Only this form adds the width; appendText changes the text without updating the width.
        width += chunk.getWidth();
    }

    /**
     * Append a string to the text of this
     * 
     * @param text the string to append
     */
    public void appendText( String text )
    {
        // The width is left as it was; call setText to recompute it.
        this.text = this.text.concat( text );
    }

    /**
     * Checks if the chunk has the same font descriptor as this.
     * 
     * @param chunk the chunk to check
     * @return true if same font descriptor else false
     */
    public boolean hasSameFont( TextChunk chunk )
    {
        // Fonts are compared by identity, so equal but separate font keys count as different.
        return font == chunk.getFont();
    }

    /**
     * get the font of the chunk
     * 
     * @return the font
     */
    public LayoutFont getLayoutFont()
    {
        return font.getFont();
    }

    /**
     * Get the color for this text chunk
     * 
     * @return the color
     */
    public int getColor()
    {
        return font.getColor();
    }

    /**
     * Set the text and recalculate the width.
     * 
     * @param text the new text
     */
    public void setText( String text )
    {
        this.text = text;
        // The width is always recomputed from the unrotated font of the key.
        this.width = font.getFont().stringWidth( text );
    }

    /**
     * Get the font descriptor.
     *
     * @return the font descriptor.
     */
    public StyledFontKey getFont()
    {
        return font;
    }
}
