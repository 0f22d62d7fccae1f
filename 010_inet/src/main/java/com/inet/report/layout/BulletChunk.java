package com.inet.report.layout;

import com.inet.font.layout.StyledFontKey;

/**
 * A BulletChunk describes the formatting for a bullet, this will
 * be decoded later in the traversal!
 *
 */
public class BulletChunk extends LayoutElement
{

    /// the value of the enum for the bullet, or 0 for a bullet char
    private int value;

    /// the width of the bullet for intendent text
    private int defaultWidth = 360;

    // the size of the bullet, applied when positioning
    private int bulletSize;

    // the bullet font
    private StyledFontKey bulletFont;

    private int index;

    /**
     * Get the value of the chunk
     *
     * @return the value of the enum for the bullet, or 0 for a bullet char
     */
    public int getValue()
    {
        return value;
    }

    /**
     * Get the font descriptor.
     *
     * @return the font descriptor.
     */
    public StyledFontKey getFont()
    {
        return bulletFont;
    }

    /**
     * Get the size of the number of the bullet
     *
     * @return the size for the number, based on the fontsize
     */
    public int getBulletSize()
    {
        return bulletSize;
    }

    /**
     * Get the index of the chunk if multiple bullet elements are used
     *
     * @return the index
     */
    public int getIndex()
    {
        return index;
    }

    /**
     * Get the default width of this chunk.
     *
     * @return the default width
     */
    public int getDefaultWidth()
    {
        return defaultWidth;
    }

    /**
     * @param value the value of the bullet as enum of HTML format
     * @param index the index of the chunk, to handle mixed bullet/list items
     * @param fontSize the fontSize for the bullet
     * @param bulletFont bulletFont as a reference to build Metrics
     */
    public BulletChunk( int value, int index, int fontSize, StyledFontKey bulletFont )
    {
        this.elementType = 3;
        this.value = value;
        // Starts with the indent width, 360; it does not depend on the font or size.
        setWidth( defaultWidth );
        this.index = index;
        this.bulletFont = bulletFont;
        if( bulletFont != null )
        {
            // The bullet is sized at five ninths of the ascent, for example an ascent of 180 gives
            // 100, and 75 is used when there is no font.
            this.bulletSize = (int)( bulletFont.getFont().getAscent() * 5.0f / 9.0f );
        }
        else
        {
            this.bulletSize = 75;
        }
    }

    @Override
    public String toString()
    {
        return "BulletChunk, #" + value;
    }
}
