package com.inet.report.layout;

import com.inet.report.config.font.FontFace;

/**
 * Reference to a font with an id and a size.
 */
public class FontRef
{
    /** The font */
    public FontFace font;

    /** The unique font id */
    public int id;

    /** The font size */
    public int size;

    /**
     * @param font are font
     * @param id of the font
     * @param size of the font
     */
    public FontRef( FontFace font, int id, int size )
    {
        this.font = font;
        this.id = id;
        this.size = size;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals( Object obj )
    {
        // Equality depends on the id alone; two refs with the same id but different fonts or sizes
        // are equal.
        return obj instanceof FontRef ? ((FontRef)obj).id == id : false;
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode()
    {
        return id;
    }
}
